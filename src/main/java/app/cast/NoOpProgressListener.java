/*
 * Progress listener that ignores every progress report, shared through one instance.
 */
package app.cast;

import app.cast.ProgressMonitor.Callbacks.ProgressListener;

public final class NoOpProgressListener implements ProgressListener {
    public static final NoOpProgressListener INSTANCE = new NoOpProgressListener();

    private NoOpProgressListener() {}

    @Override
    public final void onProgress(float percent, boolean complete) {}
}
