package app.browser.list;

import android.app.Activity;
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
 * ListView adapter for the file chooser. It keeps the caller's list and uses the row index as the
 * item id.
 */
public class FileChooserAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<ChooserFile> files;

    public FileChooserAdapter(Activity context, List<ChooserFile> files) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
    }

    @Override
    public int getCount() {
        return this.files.size();
    }

    @Override
    public Object getItem(int position) {
        return this.files.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        FileViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.filechooserlistlistviewrow, parent, false);

            //set up a ViewHolder
            holder = new FileViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.Icon);
            holder.name = (TextView) convertView.findViewById(R.id.Name);
            holder.path = (TextView) convertView.findViewById(R.id.Path);
            holder.type = (TextView) convertView.findViewById(R.id.Type);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (FileViewHolder) convertView.getTag();
        }

        ChooserFile file = this.files.get(position);

        // A null entry is skipped, so a recycled row keeps its old contents.
        if (file != null) {
            // type picks the icon. Any value other than Up, Directory or File leaves the icon a
            // recycled row already had, and a null type throws from the string switch.
            switch (file.type) {
                case "Up":
                    holder.icon.setImageResource(R.drawable.baseline_arrow_upward_black_48);
                    break;
                case "Directory":
                    holder.icon.setImageResource(R.drawable.baseline_folder_black_48);
                    break;
                case "File":
                    holder.icon.setImageResource(R.drawable.baseline_description_black_48);
                    break;
            }
            // The text fields are set for every non-null entry, whatever its type.
            holder.name.setText(file.name);
            holder.path.setText(file.path);
            holder.type.setText(file.type);
        }

        return convertView;
    }

    public static class FileViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView path;
        public TextView type;
    }
}
