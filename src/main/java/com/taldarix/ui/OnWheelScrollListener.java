/*
 * Callback pair for when a wheel starts and stops scrolling.
 */
package com.taldarix.ui;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
