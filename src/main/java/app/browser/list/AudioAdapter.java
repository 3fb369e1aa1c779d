package app.browser.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnovio.free.R;

import java.util.List;

/**
 * ListView adapter for audio items. dark picks the launcher logo variant for every row.
 */
public class AudioAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<AudioItem> items;
    public boolean dark;

    public AudioAdapter(Context context, List<AudioItem> items, boolean dark) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.dark = dark;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The row index is the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        AudioViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.galleryaudiolistlistviewrow, parent, false);

            //set up a ViewHolder
            holder = new AudioViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.AudioLogo);
            holder.number = (TextView) convertView.findViewById(R.id.AudioNo);
            holder.name = (TextView) convertView.findViewById(R.id.AudioName);
            holder.description = (TextView) convertView.findViewById(R.id.Description);
            holder.url = (TextView) convertView.findViewById(R.id.AudioUrl);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (AudioViewHolder) convertView.getTag();
        }

        // The logo is set on every bind, before the null check, so a recycled row always gets the
        // current theme's logo.
        if(dark){
            holder.logo.setImageResource(R.drawable.ic_launcher_dark);
        }
        else{
            holder.logo.setImageResource(R.drawable.ic_launcher);
        }

        AudioItem file = this.items.get(position);

        // A null item leaves the text a recycled row already had.
        if (file != null) {
            holder.number.setText(file.number);
            holder.name.setText(file.name);
            holder.description.setText(file.description);
            holder.url.setText(file.url);
        }

        return convertView;
    }

    public static class AudioViewHolder {
        public ImageView logo;
        public TextView number;
        public TextView name;
        public TextView description;
        public TextView url;
    }
}
