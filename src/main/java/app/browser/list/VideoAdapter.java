/*
 * Binds VideoItem rows into a ListView: each bind shows a launcher icon for the theme, fills the
 * text fields, and starts a background task that reuses or builds a JPEG thumbnail in a Cache
 * folder, then loads it into the row's logo through Universal Image Loader. Thumbnail tasks run
 * only when the constructor obtained a cache path. One DisplayImageOptions built in the
 * constructor is shared by all loads.
 */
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

public class VideoAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List<VideoItem> files;
    public DisplayImageOptions options;
    public boolean dark;
    public String cachePath;

    public VideoAdapter(Context context, List<VideoItem> files, boolean dark) {
        // Display options shared by all thumbnail loads
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Memory and disk caching let rows scrolled back into view reload without rereading the
        // file, and considerExifParams makes the loader honour EXIF orientation.
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        this.options = builder.build();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
        this.dark = dark;
        // If bn.getStoragePath returns "error", cachePath stays null; getView then starts no
        // thumbnail tasks and rows keep the launcher icon.
        String path = bn.getStoragePath(context);
        if(!path.equals("error")){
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

        // The position is the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        VideoViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.galleryvideolistlistviewrow, parent, false);

            //set up a ViewHolder
            holder = new VideoViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.VideoLogo);
            holder.number = (TextView) convertView.findViewById(R.id.VideoNo);
            holder.name = (TextView) convertView.findViewById(R.id.VideoName);
            holder.description = (TextView) convertView.findViewById(R.id.Description);
            holder.url = (TextView) convertView.findViewById(R.id.VideoUrl);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (VideoViewHolder) convertView.getTag();
        }

        // The launcher icon is set on every bind, so a recycled row drops its previous thumbnail
        // until a new one loads.
        if(dark){
            holder.logo.setImageResource(R.drawable.ic_launcher_dark);
        }
        else{
            holder.logo.setImageResource(R.drawable.ic_launcher);
        }

        VideoItem file = this.files.get(position);

        if (file != null) {
            // A task starts on every bind, including rebinds while scrolling; when the thumbnail
            // file already exists, doInBackground does not build it again.
            if(this.cachePath != null && !this.cachePath.equals("error")) {
                // execute() queues the task on AsyncTask's default serial executor, so thumbnails
                // are produced one after another.
                new VideoThumbnailTask(this.cachePath, this.options, file, holder).execute();
            }
            holder.number.setText(file.number);
            holder.name.setText(file.name);
            holder.description.setText(file.description);
            holder.url.setText(file.url);
        }

        return convertView;
    }

    public static class VideoViewHolder {
        public ImageView logo;
        public TextView number;
        public TextView name;
        public TextView description;
        public TextView url;
    }

    /**
     * Keeps the holder captured at bind time; the finished thumbnail is loaded into that holder's
     * logo.
     */
    public static class VideoThumbnailTask extends AsyncTask<Void, Void, Object> {

        public String cachePath;
        public DisplayImageOptions options;
        public VideoItem item;
        public VideoViewHolder holder;

        public VideoThumbnailTask(String cachePath, DisplayImageOptions options, VideoItem item, VideoViewHolder holder) {
            this.cachePath = cachePath;
            this.options = options;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public Object doInBackground(Void... params) {
            // The cache file name depends only on the URL, through bn.hash, plus ".jpg", inside
            // the cachePath folder.
            String output = this.cachePath + "/" + bn.hash(this.item.url) + ".jpg";
            File thumbnail = new File(output);
            // Create the thumbnail only if it is not cached yet
            if (!thumbnail.exists()) {
                bn.createThumbnail(this.item.url, thumbnail.getAbsolutePath());
            }
            // The absolute path is returned whether or not the file now exists, and the loader is
            // then asked to show it.
            return thumbnail.getAbsolutePath();
        }

        @Override
        public void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            if (!obj.equals("")) {
                ImageLoader.getInstance().displayImage("file://" + obj, this.holder.logo, this.options);
            }
        }
    }
}
