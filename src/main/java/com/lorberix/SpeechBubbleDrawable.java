/*
 * Draws a rounded-rectangle chat bubble with a tail at its bottom-left or bottom-right corner.
 * onBoundsChange precomputes every shape from the bounds, so draw depends on it having run. The
 * tail starts as a filled circle; a background-colored rectangle and oval then paint over most of
 * it, leaving a curved spur, and the bubble is drawn on top. getPadding keeps content away from
 * the corners and the tail side.
 */
package com.lorberix;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class SpeechBubbleDrawable extends Drawable {
    private RectF mBubbleBounds;
    private Rect mTopRect;
    private RectF mTailInside;
    private Paint mPaint = new Paint();
    private int mCornerRadius;
    private float mTailCX;
    private float mTailCY;
    private float mTailRadius;
    private int mTailOuterWidth;
    private Paint mClearPaint;

    public enum Direction {
        Left,
        Right
    }

    private Direction mDirection;

    /**
     * Defaults the tail to the left side.
     */
    public SpeechBubbleDrawable(int color, int backgroundColor, int cornerRadius) {
        this(color, backgroundColor, cornerRadius, Direction.Left);
    }

    public SpeechBubbleDrawable(int color, int backgroundColor, int cornerRadius, Direction direction) {
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);

        mCornerRadius = cornerRadius;
        mDirection = direction;

        mClearPaint = new Paint();
        mClearPaint.setAntiAlias(true);
        mClearPaint.setColor(backgroundColor);

        // Example with cornerRadius 20: tail radius 30 and tail outer width 10; getPadding then
        // gives 10 at the top and bottom, 20 on the tail side and 10 on the other side.
        mTailRadius = mCornerRadius * 1.5f;
        mTailOuterWidth = mCornerRadius / 2;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mBubbleBounds = new RectF(bounds);
        // Placing the circle's center one tail radius above the bottom makes the circle touch the
        // bottom edge.
        mTailCY = mBubbleBounds.bottom - mTailRadius;
        mTopRect = new Rect(bounds);
        // The clearing rectangle covers everything except the bottom corner-radius strip, so only
        // the lower part of the circle survives.
        mTopRect.bottom -= mCornerRadius;

        float tailOvalTop = mBubbleBounds.bottom - mCornerRadius * 2;
        if (mDirection == Direction.Left) {
            // For a left tail the bubble starts at x = mTailOuterWidth, leaving a strip left of it
            // where the tail shows.
            mBubbleBounds.left = mTailOuterWidth;

            // The oval is centered on x = 0 and spans the bottom two corner radii, cutting the
            // inside of the tail curve.
            mTailInside = new RectF(-mBubbleBounds.left, tailOvalTop, mBubbleBounds.left, mBubbleBounds.bottom);
            mTailCX = 0;
        } else if (mDirection == Direction.Right) {
            mBubbleBounds.right -= mTailOuterWidth;

            // For a right tail the oval runs from the bubble's new right edge to mTailOuterWidth
            // past the original bounds.
            mTailInside = new RectF(mBubbleBounds.right, tailOvalTop, bounds.right + mTailOuterWidth, mBubbleBounds.bottom);
            mTailCX = bounds.right;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Order matters: the circle first, then the clearing shapes, then the bubble, so the
        // bubble covers the clearing where they overlap.
        canvas.drawCircle(mTailCX, mTailCY, mTailRadius, mPaint);

        // clear
        canvas.drawRect(mTopRect, mClearPaint);
        canvas.drawOval(mTailInside, mClearPaint);

        canvas.drawRoundRect(mBubbleBounds, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because setAlpha can make the bubble partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter apply only to the bubble paint; the clearing paint keeps its
        // background color.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.left = mCornerRadius / 2 + (mDirection == Direction.Left ? mTailOuterWidth : 0);
        padding.top = padding.bottom = mCornerRadius / 2;
        padding.right = mCornerRadius / 2 + (mDirection == Direction.Right ? mTailOuterWidth : 0);
        return true;
    }
}
