package com.lorberix;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Draws a bitmap cropped to a circle (centre-cropped to the bounds), with an optional border ring.
 */
public class CircleDrawable extends Drawable {
    /**
     * The loader hands over the bitmap it decoded; this drawable scales it only through the shader
     * matrix and never changes it.
     */
    private Bitmap mBitmap;
    private Paint mPaint = new Paint();
    private Paint mBorderPaint = new Paint();
    private BitmapShader mShader;
    private Matrix mShaderMatrix = new Matrix();
    private int mBorderSize;
    /**
     * Circle centre and radii are worked out in onBoundsChange.
     */
    private float mCx, mCy, mImageRadius, mBorderRadius;

    /**
     * Shows each image the loader delivers as a borderless circle.
     */
    public static final BitmapDisplayer DISPLAYER = new BitmapDisplayer() {
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            // Only ImageView wrappers are accepted. Any other ImageAware throws instead of being
            // left blank.
            if (!(imageAware instanceof ImageViewAware)) {
                throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
            }
            imageAware.setImageDrawable(new CircleDrawable(bitmap));
        }
    };

    public CircleDrawable(Bitmap bitmap) {
        this(bitmap, 0, 0);
    }

    /**
     * A borderSizePx of 0 or less draws no ring.
     */
    public CircleDrawable(Bitmap bitmap, int borderColor, int borderSizePx) {
        mBitmap = bitmap;
        // A negative size counts as 0, so no ring is drawn and the image fills the whole circle.
        mBorderSize = borderSizePx > 0 ? borderSizePx : 0;

        // CLAMP only reaches past the bitmap edges, and onBoundsChange scales the bitmap to cover
        // the circle, so those edges stay out of sight.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setShader(mShader);

        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(borderColor);
        mBorderPaint.setStrokeWidth(mBorderSize);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int width = bounds.width();
        int height = bounds.height();
        // Example: 100x80 bounds with a 4 px border give an outer radius of 40, an image radius of
        // 36 and a ring radius of 38. The 4 px stroke then covers 36 to 40.
        float outerRadius = Math.min(width, height) / 2f;

        mCx = bounds.left + width / 2f;
        mCy = bounds.top + height / 2f;
        mImageRadius = Math.max(0f, outerRadius - mBorderSize);
        // The ring's stroke is centred on its radius, so it sits between the image and the edge.
        mBorderRadius = Math.max(0f, outerRadius - mBorderSize / 2f);

        // Scale the bitmap so it covers the image circle, and centre it.
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        mShaderMatrix.reset();
        // A zero-sized bitmap keeps the identity matrix, which avoids dividing by zero.
        if (bw > 0 && bh > 0) {
            float diameter = mImageRadius * 2f;
            // Taking the larger ratio centre-crops. A 200x100 bitmap in a 72 px circle gets scale
            // 0.72, is drawn 144x72, and loses its left and right edges.
            float scale = Math.max(diameter / bw, diameter / bh);
            mShaderMatrix.setScale(scale, scale);
            mShaderMatrix.postTranslate(mCx - bw * scale / 2f, mCy - bh * scale / 2f);
        }
        mShader.setLocalMatrix(mShaderMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(mCx, mCy, mImageRadius, mPaint);
        if (mBorderSize > 0) {
            canvas.drawCircle(mCx, mCy, mBorderRadius, mBorderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints get the alpha, so the ring fades along with the image.
        mPaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        mBorderPaint.setColorFilter(cf);
        invalidateSelf();
    }
}
