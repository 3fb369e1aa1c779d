package app.imageloader.listener;

import android.view.View;

public interface ProgressListener {

	/**
	 * Reports the amount loaded so far (current) and the full amount (total) for imageUri.
	 */
	void onProgressUpdate(String imageUri, View view, int current, int total);
}
