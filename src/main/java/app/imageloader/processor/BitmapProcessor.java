package app.imageloader.processor;

import android.graphics.Bitmap;

public interface BitmapProcessor {

	/**
	 * Returns the bitmap to use in place of the given one.
	 */
	Bitmap process(Bitmap bitmap);

}
