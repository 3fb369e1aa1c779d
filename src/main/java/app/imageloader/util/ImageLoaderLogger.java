package app.imageloader.util;

import android.util.Log;

/**
 * The image loader's log.
 */
public final class ImageLoaderLogger {

    public static void error(Throwable e) {
        Log.e("ImageLoader", "", e);
    }
}
