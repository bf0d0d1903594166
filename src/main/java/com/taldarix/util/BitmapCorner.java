/*
 * Returns a new ARGB_8888 copy of a bitmap with rounded corners by drawing a rounded mask and then
 * drawing the bitmap through it with SRC_IN.
 */
package com.taldarix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Rounds the corners of a bitmap: type 0 all four, type 1 only the top two.
 */
public class BitmapCorner {
	public static Bitmap fillet(int type, Bitmap bitmap, int roundPx) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(0, 0, w, h), roundPx, roundPx, paint);
		// Type 1 fills the lower half of the mask as a plain rectangle, which hides the bottom
		// rounding; any other type keeps all four corners round.
		if (type == 1) {
			// 下半部分保持直角
			canvas.drawRect(0, h / 2, w, h, paint);
		}
		// SRC_IN keeps the bitmap's pixels only where the mask was drawn and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
		return output;
	}
}
