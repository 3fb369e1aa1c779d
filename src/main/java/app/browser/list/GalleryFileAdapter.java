package app.browser.list;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import b.d.b.c.i.a.bn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.pelnovio.free.R;

import java.io.File;
import java.util.List;

/**
 * Gallery list adapter. Image files load straight from their path, and other files get a cached
 * jpg thumbnail that is built in the background.
 */
public class GalleryFileAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<GalleryFile> files;
    public DisplayImageOptions options;
    public String cachePath;

    public GalleryFileAdapter(Context context, List<GalleryFile> files) {
        // Display options shared by all thumbnail loads
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        this.options = builder.build();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
        String path = bn.getStoragePath(context);
        // If the lookup returns "error", cachePath stays null and only direct image loads happen.
        if (!path.equals("error")) {
            // Folder for cached thumbnails
            this.cachePath = bn.createDirectory(path, "Cache");
        }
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
        GalleryFileViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.galleryfilelistlistviewrow, parent, false);

            //set up a ViewHolder
            holder = new GalleryFileViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.FileLogo);
            holder.number = (TextView) convertView.findViewById(R.id.FileNo);
            holder.name = (TextView) convertView.findViewById(R.id.FileName);
            holder.description = (TextView) convertView.findViewById(R.id.Description);
            holder.url = (TextView) convertView.findViewById(R.id.FileUrl);
            holder.type = (TextView) convertView.findViewById(R.id.FileType);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (GalleryFileViewHolder) convertView.getTag();
        }

        GalleryFile file = this.files.get(position);

        if (file != null) {
            switch (file.type) {
                case "Up":
                    holder.logo.setImageResource(R.drawable.baseline_arrow_upward_black_48);
                    break;
                case "Directory":
                    holder.logo.setImageResource(R.drawable.baseline_folder_black_48);
                    break;
                case "File":
                    holder.logo.setImageResource(R.drawable.baseline_description_black_48);
                    // The extension test is case-sensitive, so a name ending in .JPG takes the
                    // thumbnail route instead.
                    if (file.name.endsWith(".gif") || file.name.endsWith(".jpg") ||
                            file.name.endsWith(".jpeg") || file.name.endsWith(".png")) {
                        ImageLoader.getInstance().displayImage("file://" + file.url, holder.logo, options);
                    } else if (this.cachePath != null && !this.cachePath.equals("error")) {
                        // A new task starts on every bind; the existence check inside the task
                        // keeps repeated binds from rebuilding the same thumbnail.
                        new GalleryThumbnailTask(this.cachePath, this.options, file, holder).execute();
                    }
                    break;
            }
            holder.number.setText(file.number);
            holder.name.setText(file.name);
            holder.description.setText(file.description);
            holder.url.setText(file.url);
            holder.type.setText(file.type);
        }

        return convertView;
    }

    public static class GalleryFileViewHolder {
        public ImageView logo;
        public TextView number;
        public TextView name;
        public TextView description;
        public TextView url;
        public TextView type;
    }

    /**
     * Looks up or builds a cached thumbnail off the main thread, then shows it in the logo of the
     * holder captured at bind time, if that row still shows the file.
     */
    public static class GalleryThumbnailTask extends AsyncTask<Void, Void, Object> {

        public String cachePath;
        public DisplayImageOptions options;
        public GalleryFile file;
        public GalleryFileViewHolder holder;

        public GalleryThumbnailTask(String cachePath, DisplayImageOptions options, GalleryFile file, GalleryFileViewHolder holder) {
            this.cachePath = cachePath;
            this.options = options;
            this.file = file;
            this.holder = holder;
        }

        @Override
        public Object doInBackground(Void... voids) {
            // The cache file name comes from url, so the same url always maps to the same .jpg
            // file.
            String output = this.cachePath + "/" + bn.hash(this.file.url) + ".jpg";
            File thumbnail = new File(output);
            // Create the thumbnail only if it is not cached yet
            if (!thumbnail.exists()) {
                bn.createThumbnail(this.file.url, thumbnail.getAbsolutePath());
            }
            // The path is returned whether or not a file now exists there.
            return thumbnail.getAbsolutePath();
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            // A row recycled for another file meanwhile keeps that file's icon.
            if (!obj.equals("") && this.holder.url.getText().toString().equals(this.file.url)) {
                ImageLoader.getInstance().displayImage("file://" + obj, this.holder.logo, this.options);
            }
        }
    }
}
