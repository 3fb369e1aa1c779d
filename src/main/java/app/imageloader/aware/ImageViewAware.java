package app.imageloader.aware;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

public class ImageViewAware extends ViewAware {

	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}

	@Override
	public View getWrappedView() {
		return (ImageView) super.getWrappedView();
	}

	@Override
	public ViewScaleType getScaleType() {
		// CROP is the default for every scale type not listed, and also when the view has been
		// reclaimed.
		ViewScaleType result = ViewScaleType.CROP;
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			switch (imageView.getScaleType()) {
			case FIT_CENTER:
			case FIT_XY:
			case FIT_START:
			case FIT_END:
			case CENTER_INSIDE:
				result = ViewScaleType.FIT_INSIDE;
				break;
			default:
				break;
			}
		}
		return result;
	}

	@Override
	public int getHeight() {
		int height = super.getHeight();
		// If the layout size is not known yet, fall back to the ImageView's max height. The result
		// stays 0 or less when that is unset too.
		if (height <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				height = getImageViewFieldValue(imageView, "mMaxHeight");
			}
		}
		return height;
	}

	@Override
	public int getWidth() {
		int width = super.getWidth();
		if (width <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				width = getImageViewFieldValue(imageView, "mMaxWidth");
			}
		}
		return width;
	}

	// Reads a private int field of ImageView via reflection; 0 when unset or unavailable.
	public static int getImageViewFieldValue(Object imageView, String fieldName) {
		int value = 0;
		try {
			Field field = ImageView.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			int fieldValue = (Integer) field.get(imageView);
			// Non-positive values and Integer.MAX_VALUE count as unset, so the result stays 0. Any
			// reflection failure is logged and also gives 0.
			if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
				value = fieldValue;
			}
		} catch (Exception e) {
            L.e(e);
		}
		return value;
	}
}
