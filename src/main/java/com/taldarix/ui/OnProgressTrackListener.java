/*
 * Callback pair that reports an integer progress value and its completion.
 */
package com.taldarix.ui;

public interface OnProgressTrackListener {
	void onProgressUpdate(int progress);
	void onProgressFinish();
}
