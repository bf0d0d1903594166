/*
 * Custom view that draws an on/off switch from bitmaps given to setImageResource and flips its
 * state on each tap, passing the new state to the listener. Nothing is drawn until the current
 * background and the slider bitmap are set.
 */
package com.taldarix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch drawn from two background images and a slider; a tap toggles it and tells the
 * OnSwitchListener.
 */
public class MySlipSwitch extends View {
	private Bitmap switch_on_bkg, switch_off_bkg, slip_btn;
	private boolean isSwitchOn = false;
	private OnSwitchListener onSwitchListener;

	public MySlipSwitch(Context context) {
		super(context);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResource(int switchOnBkg, int switchOffBkg, int slipBtn) {
		switch_on_bkg = BitmapFactory.decodeResource(getResources(), switchOnBkg);
		switch_off_bkg = BitmapFactory.decodeResource(getResources(), switchOffBkg);
		slip_btn = BitmapFactory.decodeResource(getResources(), slipBtn);
		invalidate();
	}

	public void setSwitchState(boolean switchState) {
		// Changes the state without calling the listener, so setting an initial state does not
		// trigger it.
		isSwitchOn = switchState;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bkg = isSwitchOn ? switch_on_bkg : switch_off_bkg;
		if (bkg == null || slip_btn == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		canvas.drawBitmap(bkg, null, new Rect(0, 0, w, h), null);
		// 滑块：开在右边，关在左边
		int left = isSwitchOn ? w / 2 : 0;
		canvas.drawBitmap(slip_btn, null, new Rect(left, 0, left + w / 2, h), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Returning true for every event keeps the gesture on this view, so ACTION_UP arrives.
		return true;
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener runs, so the listener receives the new value.
		isSwitchOn = !isSwitchOn;
		invalidate();
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(isSwitchOn);
		}
		return super.performClick();
	}

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}
}
