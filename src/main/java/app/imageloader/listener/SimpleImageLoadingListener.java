package app.imageloader.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * No-op base, so subclasses override only the callbacks they need.
 */
public class SimpleImageLoadingListener {

	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}
}
