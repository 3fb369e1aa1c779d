package app.imageloader.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Target with no view. It reports a fixed size and scale type, and accepts every image without
 * showing it.
 */
public class NonViewAware implements ImageAware {

	public final String uri;

	public final ImageSize size;

	public final ViewScaleType scaleType;

	public NonViewAware(String uri, ImageSize imageSize, ViewScaleType scaleType) {
		this.uri = uri;
		this.size = imageSize;
		this.scaleType = scaleType;
	}

	@Override
	public View getWrappedView() {
		return null;
	}

	@Override
	public ViewScaleType getScaleType() {
		return scaleType;
	}

	@Override
	public int getHeight() {
		return size.getHeight();
	}

	@Override
	public int getWidth() {
		return size.getWidth();
	}

	@Override
	public boolean setDrawable(Drawable drawable) {
		return true;
	}

	@Override
	public boolean setBitmap(Bitmap bitmap) {
		return true;
	}

	@Override
	public boolean isCollected() {
		// There is no view that could be reclaimed, so this is never collected.
		return false;
	}

	@Override
	public int getId() {
		// Instances with the same uri share an id. An empty or null uri falls back to the identity
		// hash, so two such instances never share an id.
		return TextUtils.isEmpty(uri) ? super.hashCode() : uri.hashCode();
	}
}
