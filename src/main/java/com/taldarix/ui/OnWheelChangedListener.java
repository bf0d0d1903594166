/*
 * Callback for when a wheel's value changes, given the old and new values.
 */
package com.taldarix.ui;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
