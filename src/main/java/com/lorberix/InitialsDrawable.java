/*
 * Draws a filled circle in one colour with an initials string centred on it, scaled to the
 * drawable's bounds. onBoundsChange works out the centre, radius and text origin ahead of time,
 * and draw only reads those fields. Bounds must therefore be set before drawing, or everything
 * lands at the origin with radius 0. The initials must be non-null, because their length is
 * measured.
 */
package com.lorberix;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

//custom drawable used to generate initials views
public class InitialsDrawable extends Drawable {
	Paint mPaint = new Paint();
	Paint mTextPaint = new Paint();
	private String mInitials = null;
	private int mCx, mCy, mRadius, mTextX, mTextY;

	public InitialsDrawable(String initials, float textSize, int textColor, Typeface typeface, int color) {
		mInitials = initials;
		
		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		
		mTextPaint.setTypeface(typeface);
		mTextPaint.setColor(textColor);
		mTextPaint.setTextSize(textSize);
		mTextPaint.setAntiAlias(true);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		int width = bounds.width();
		int height = bounds.height();

		mCx = width / 2;
		mCy = height / 2;
		// The radius is half the shorter side so the circle fits: bounds of 100x60 give a radius
		// of 30.
		mRadius = width < height ? width / 2 : height / 2;

		Rect textBounds = new Rect();
		mTextPaint.getTextBounds(mInitials, 0, mInitials.length(), textBounds);
		// The text bounds are measured once here, so the text size and initials are fixed after
		// construction.
		mTextX = mCx - textBounds.width() / 2;
		// drawText treats y as the baseline, so adding half the text height centres the glyphs
		// vertically. A centre of 50 with text 20 tall puts the baseline at 60.
		mTextY = mCy + textBounds.height() / 2;
	}

	@Override
	public int getOpacity() {
		// Always returns PixelFormat.UNKNOWN, and alpha and colour filters are ignored.
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
	}

	@Override
	public void draw(Canvas c) {
		c.drawCircle(mCx, mCy, mRadius, mPaint);
		c.drawText(mInitials, mTextX, mTextY, mTextPaint);
	}
}
