package app.cast;

/**
 * Holds the listener type that the rating dialog reports its threshold through.
 */
public final class ProgressMonitor {

    public static final class Callbacks {

        public interface ProgressListener {
            void onProgress(float percent, boolean complete);
        }
    }
}
