/*
 * Supplies a wheel's item count, the item text by index, and the maximum length.
 */
package com.taldarix.ui;

public interface WheelAdapter {
	int getItemsCount();
	String getItem(int index);
	int getMaximumLength();
}
