package app.imageloader.util;

import android.opengl.GLES10;

import app.imageloader.aware.ImageAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public final class ImageSizeUtils {

	public static ImageSize maxBitmapSize;


	static {
		// The array starts at 0. If the GL query writes nothing, the floor of 2048 below applies.
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		int maxWidth = maxTextureSize[0];
		int maxHeight = maxTextureSize[0];

		maxWidth = Math.max(maxWidth, 2048);
		maxHeight = Math.max(maxHeight, 2048);

		maxBitmapSize = new ImageSize(maxWidth, maxHeight);
	}

	/**
	 * Returns the decode sample size. Example: FIT_INSIDE, power of 2, source 4000x3000, target
	 * 500x500. The halves are 2000x1500, and scale doubles 1, 2, 4, stopping when 500 is no longer
	 * greater than 500. That decodes 1000x750.
	 */
	public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean powerOf2Scale) {
		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		int scale = 1;
		switch (viewScaleType) {
			case FIT_INSIDE:
				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);

				}
				break;
			case CROP:

				if (powerOf2Scale) {
					final int halfWidth = srcWidth / 2;
					final int halfHeight = srcHeight / 2;
					// CROP uses && so the loop stops once either side would reach the target,
					// which keeps both sides at least target size.
					while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
						scale *= 2;
					}
				} else {
					scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
				}
				break;
		}

		// Integer division gives 0 when the source is smaller than the target.
		if (scale < 1) {
			scale = 1;
		}

		// Keep the decoded image within the maximum texture size
		final int maxWidth = maxBitmapSize.getWidth();
		final int maxHeight = maxBitmapSize.getHeight();

		// The scale keeps growing until the decoded size fits maxBitmapSize, even if that goes
		// below the target.
		while ((srcWidth / scale) > maxWidth || (srcHeight / scale) > maxHeight) {
			if (powerOf2Scale) {
				scale *= 2;
			} else {
				scale++;
			}
		}

		return scale;
	}

	public static float computeImageScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType, boolean stretch) {
		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int targetWidth = targetSize.getWidth();
		final int targetHeight = targetSize.getHeight();

		final float widthScale = (float) srcWidth / targetWidth;
		final float heightScale = (float) srcHeight / targetHeight;

		final int destWidth;
		final int destHeight;
		// Pick the axis that must match the target. FIT_INSIDE matches the more oversized side,
		// and CROP matches the less oversized one.
		if (viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale || viewScaleType == ViewScaleType.CROP && widthScale < heightScale) {
			destWidth = targetWidth;
			destHeight = (int) (srcHeight / widthScale);
		} else {
			destWidth = (int) (srcWidth / heightScale);
			destHeight = targetHeight;
		}
		float scale = 1;
		// Without stretch the image is only ever scaled down. With stretch it is scaled whenever
		// both sides differ. Example: source 1000x500, target 200x200, FIT_INSIDE gives 200x100
		// and a scale of 0.2.
		if (!stretch && destWidth < srcWidth && destHeight < srcHeight || stretch && destWidth != srcWidth && destHeight != srcHeight) {
			scale = (float) destWidth / srcWidth;
		}

		return scale;
	}

	public static int computeMinSampleSize(ImageSize srcSize) {
		final int srcWidth = srcSize.getWidth();
		final int srcHeight = srcSize.getHeight();
		final int maxWidth = maxBitmapSize.getWidth();
		final int maxHeight = maxBitmapSize.getHeight();

		// Round up so the result always fits. Example: 5000 wide with a max of 2048 gives
		// ceil(2.44) = 3.
		final int widthScale = (int) Math.ceil((float) srcWidth / maxWidth);
		final int heightScale = (int) Math.ceil((float) srcHeight / maxHeight);

		return Math.max(widthScale, heightScale);
	}

	public static ImageSize getTargetSize(ImageAware imageAware, ImageSize maxImageSize) {
		int targetWidth = imageAware.getWidth();
		int targetHeight = imageAware.getHeight();

		// Unknown (non-positive) view sizes take the given maximum.
		if (targetWidth <= 0) targetWidth = maxImageSize.getWidth();

		if (targetHeight <= 0) targetHeight = maxImageSize.getHeight();

		return new ImageSize(targetWidth, targetHeight);
	}

}
