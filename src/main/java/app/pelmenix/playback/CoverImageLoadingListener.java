package app.pelmenix.playback;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import com.pelnovio.free.R;
import com.pelnovio.free.activity.PlaybackController;

/**
 * Shows the loaded cover and swaps in the app's default cover when loading fails.
 */
public class CoverImageLoadingListener extends SimpleImageLoadingListener
{
    public final PlaybackController controller;

    public CoverImageLoadingListener(PlaybackController controller)
    {
        this.controller = controller;
    }
    
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        controller.coverView.setImageBitmap(loadedImage);
    }
    
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        // Fall back to the default cover image
        ImageLoader.getInstance().loadImage(controller.getString(R.string.app_cover_video), new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                controller.coverView.setImageBitmap(loadedImage);
            }
        });
    }
}
