package app.imageloader.aware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Display target for the loader. A width or height of zero or less means unknown.
 */
public interface ImageAware {

  	ViewScaleType getScaleType();

  	View getWrappedView();

  	boolean isCollected();

  	int getId();

	int getWidth();

	int getHeight();

	boolean setDrawable(Drawable drawable);

    boolean setBitmap(Bitmap bitmap);
}
