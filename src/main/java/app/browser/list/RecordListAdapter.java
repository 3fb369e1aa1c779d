/*
 * Lists RecordItem rows in a ListView, with a thumbnail per row and a search on names. allRecords
 * holds every item and filteredRecords holds the ones shown; getCount, getItem and getView all
 * read filteredRecords. RecordFilter searches allRecords and replaces filteredRecords with a new
 * list, so filtering never changes the full list.
 */
package app.browser.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.pelnovio.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter {
    public List<RecordItem> allRecords;
    public List<RecordItem> filteredRecords;
    public LayoutInflater inflater;
    public boolean isDarkTheme;
    public Filter filter;
    /**
     * Shared by every row: loaded thumbnails are cached in memory and on disk and rotated
     * according to their EXIF data.
     */
    public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

    public RecordListAdapter(Activity activity, List<RecordItem> items, boolean isDarkTheme) {
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        // Both fields start as the same reference until a filter result replaces filteredRecords.
        this.filteredRecords = items;
        this.allRecords = items;
        this.isDarkTheme = isDarkTheme;
    }

    public int getCount() {
        return this.filteredRecords.size();
    }

    public Object getItem(int position) {
        return this.filteredRecords.get(position);
    }

    /**
     * Ids are positions, so they change whenever the filter changes the shown list.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.recordlistlistviewrow, parent, false);
            holder = new RecordHolder();
            holder.numberView = (TextView) convertView.findViewById(R.id.RecordNo);
            holder.nameView = (TextView) convertView.findViewById(R.id.RecordName);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.Description);
            holder.logoView = (ImageView) convertView.findViewById(R.id.RecordLogo);
            holder.dateView = (TextView) convertView.findViewById(R.id.RecordDate);
            holder.thumbUrlView = (TextView) convertView.findViewById(R.id.ThumbUrl);
            holder.playlistUrlView = (TextView) convertView.findViewById(R.id.PlaylistUrl);
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }
        // The logo is reset to the themed launcher icon on every bind, so a recycled row does not
        // keep the previous record's thumbnail when the file for this record is missing.
        if (this.isDarkTheme) {
            holder.logoView.setImageResource(R.drawable.ic_launcher_dark);
        } else {
            holder.logoView.setImageResource(R.drawable.ic_launcher);
        }

        RecordItem item = this.filteredRecords.get(position);
        if (item != null) {
            holder.numberView.setText(item.number);
            holder.nameView.setText(item.name);
            holder.descriptionView.setText(item.description);
            // filePath must be non-null, because the File constructor throws on null.
            File thumb = new File(item.filePath);
            if (thumb.exists()) {
                ImageLoader.getInstance().displayImage(new StringBuilder().append("file://").append(thumb.getAbsolutePath()).toString(), holder.logoView, imageOptions);
            }
            holder.dateView.setText(item.date);
            holder.thumbUrlView.setText(item.filePath);
            holder.playlistUrlView.setText(item.playlistUrl);
        }
        return convertView;
    }

    public class RecordFilter extends Filter {
        public RecordFilter() {
        }

        /**
         * Case-insensitive substring match on name only. It searches allRecords, and a null or
         * empty query returns them all.
         */
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<RecordItem> listFound = new ArrayList<RecordItem>();
                String string = constraint.toString().toLowerCase();
                for (RecordItem item : RecordListAdapter.this.allRecords) {
                    // name must be non-null. Example: with the names Clip One, clip two and Song,
                    // the query CLIP keeps the first two.
                    if (item.name.toLowerCase().contains(string)) {
                        listFound.add(item);
                    }
                }
                results.values = listFound;
                results.count = listFound.size();
            } else {
                results.values = RecordListAdapter.this.allRecords;
                results.count = RecordListAdapter.this.allRecords.size();
            }
            return results;
        }

        /**
         * Android calls this on the main thread. Only RecordItem instances are copied into a new
         * list, so a result that is not a List leaves no rows shown; allRecords is not touched.
         */
        public void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<RecordItem> list = new ArrayList<>();
            Object results2 = results.values;
            if (results2 instanceof List) {
                for (Object item : (List) results2) {
                    if (item instanceof RecordItem) {
                        list.add((RecordItem) item);
                    }
                }
            }
            RecordListAdapter.this.filteredRecords = list;
            RecordListAdapter.this.notifyDataSetChanged();
        }
    }

    public static class RecordHolder {
        public TextView numberView;
        public TextView nameView;
        public TextView descriptionView;
        public ImageView logoView;
        public TextView dateView;
        public TextView thumbUrlView;
        public TextView playlistUrlView;

        public RecordHolder() {
        }
    }
}
