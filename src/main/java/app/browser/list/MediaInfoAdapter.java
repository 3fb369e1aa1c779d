/*
 * Fills a ListView with MediaInfo rows. getView builds a MediaInfoHolder once for each new row and
 * stores it as the view's tag, so later calls reuse the TextViews already looked up. Quality, size
 * and type are optional. Each is either shown with a value or cleared and hidden, which stops a
 * recycled row from showing the previous item's value.
 */
package app.browser.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import b.d.b.c.i.a.bn;

import com.pelnovio.free.R;

import java.util.List;

public class MediaInfoAdapter extends BaseAdapter {
    public List<MediaInfo> items;
    public LayoutInflater inflater;

    public MediaInfoAdapter(Activity activity, List<MediaInfo> items) {
        // This string is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Ids are positions, so they shift whenever the list changes.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MediaInfoHolder holder;
        // A null convertView means there is no row to reuse. Otherwise its tag is the holder built
        // in this branch on an earlier call.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.mediainfolistlistviewrow, parent, false);
            holder = new MediaInfoHolder();
            holder.dateView  = (TextView) convertView.findViewById(R.id.DateTime);
            holder.nameView  = (TextView) convertView.findViewById(R.id.MediaName);
            holder.urlView   = (TextView) convertView.findViewById(R.id.MediaUrl);
            holder.headersView = (TextView) convertView.findViewById(R.id.Headers);
            holder.userAgentView = (TextView) convertView.findViewById(R.id.UserAgent);
            holder.qualityView = (TextView) convertView.findViewById(R.id.MediaQuality);
            holder.sizeView  = (TextView) convertView.findViewById(R.id.MediaSize);
            holder.typeView  = (TextView) convertView.findViewById(R.id.MediaType);
            convertView.setTag(holder);
        } else {
            holder = (MediaInfoHolder) convertView.getTag();
        }
        MediaInfo item = this.items.get(position);
        // A null entry binds nothing and leaves the row's views as they were.
        if (item != null) {
            holder.dateView.setText(item.dateTime);
            holder.nameView.setText(item.name);
            holder.urlView.setText(item.url);
            // Null headers clear the text, so a recycled row shows none of its previous headers.
            holder.headersView.setText(item.headers != null ? item.headers : "");
            holder.userAgentView.setText(item.userAgent);
            // quality must be non-null, since equals is called on it; an empty string hides the
            // view.
            if (!item.quality.equals("")) {
                holder.qualityView.setText(item.quality);
                holder.qualityView.setVisibility(View.VISIBLE);
            } else {
                holder.qualityView.setText("");
                holder.qualityView.setVisibility(View.GONE);
            }
            // Zero still shows; any negative size, such as -1, hides the view. A shown size is
            // passed to bn.formatFileSize for its text.
            if (item.size >= 0) {
                holder.sizeView.setText(bn.formatFileSize(item.size));
                holder.sizeView.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setText("");
                holder.sizeView.setVisibility(View.GONE);
            }
            // Unlike quality, a null type is allowed and hides the view just as an empty one does.
            if (item.type != null && !item.type.equals("")) {
                holder.typeView.setText(item.type);
                holder.typeView.setVisibility(View.VISIBLE);
            } else {
                holder.typeView.setText("");
                holder.typeView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public static class MediaInfoHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView urlView;
        public TextView headersView;
        public TextView userAgentView;
        public TextView qualityView;
        public TextView sizeView;
        public TextView typeView;

        public MediaInfoHolder() {
        }
    }
}
