/*
 * Shows a bitmap through one Matrix behind a square frame centred in the view, darkens everything
 * outside the frame, and cuts the framed part out in bitmap pixels. One-finger drags translate the
 * matrix and pinches scale it about the fingers; after either, keepFrameCovered nudges it so the
 * picture still fills the frame. resetMatrix runs on every new bitmap and every size change, so
 * any pan or zoom is lost then. clip maps the frame back through the inverse matrix to find the
 * pixels.
 */
package com.dorratra.yhg.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 图片裁剪：中间一个正方形框，图片可拖动、双指缩放，clip() 取框内的图片。
 */
public class ClipImageLayout extends View {

	private Bitmap mBitmap;
	private final Matrix mMatrix = new Matrix();
	private final RectF mFrame = new RectF();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX, mLastY;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadePaint.setColor(0xAA000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				keepFrameCovered();
				invalidate();
				return true;
			}
		});
	}

	public void setImageDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			setImageBitmap(((BitmapDrawable) drawable).getBitmap());
			return;
		}
		// Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
		// both edges are clamped to at least 1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		setImageBitmap(bitmap);
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		resetMatrix();
		invalidate();
	}

	/**
	 * 返回框内的正方形图片（原图像素）；还没有布局时取原图中间的正方形。
	 */
	public Bitmap clip() {
		if (mBitmap == null) return null;
		RectF src = new RectF();
		Matrix inverse = new Matrix();
		if (mFrame.isEmpty() || !mMatrix.invert(inverse)) {
			float side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
			// Example: a 400x300 bitmap gives side 300 and source rect (50,0,350,300).
			src.set((mBitmap.getWidth() - side) / 2, (mBitmap.getHeight() - side) / 2,
					(mBitmap.getWidth() + side) / 2, (mBitmap.getHeight() + side) / 2);
		} else {
			inverse.mapRect(src, mFrame);
		}
		// Rounding can push the square past the bitmap, so the side is kept between 1 and the
		// shorter edge and the corner within [0, edge - side]; with width 400 and side 300, a left
		// of 120 becomes 100.
		int side = Math.max(1, Math.round(Math.min(src.width(), src.height())));
		side = Math.min(side, Math.min(mBitmap.getWidth(), mBitmap.getHeight()));
		int left = Math.min(Math.max(0, Math.round(src.left)), mBitmap.getWidth() - side);
		int top = Math.min(Math.max(0, Math.round(src.top)), mBitmap.getHeight() - side);
		return Bitmap.createBitmap(mBitmap, left, top, side, side);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float margin = 20 * getResources().getDisplayMetrics().density;
		// Example: 1080x1920 at density 3 gives margin 60, side 960 and frame (60,480,1020,1440);
		// a view narrower than the two margins leaves the frame empty.
		float side = Math.min(w, h) - 2 * margin;
		if (side <= 0) {
			mFrame.setEmpty();
		} else {
			mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		}
		resetMatrix();
	}

	// 图片最短边铺满裁剪框并居中
	private void resetMatrix() {
		mMatrix.reset();
		if (mBitmap == null || mFrame.isEmpty()) return;
		// The larger ratio makes the shorter edge exactly fill the frame: a 400x300 bitmap in a
		// 960 frame centred at (540,960) gets scale 3.2, becoming 1280x960, shifted by (540-640,
		// 960-480).
		float scale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2,
				mFrame.centerY() - mBitmap.getHeight() * scale / 2);
	}

	// 缩放和拖动后图片仍要盖满裁剪框
	private void keepFrameCovered() {
		if (mBitmap == null || mFrame.isEmpty()) return;
		RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(r);
		// A pinch that left the picture smaller than the frame is undone about the frame centre by
		// the factor that restores full cover.
		if (r.width() < mFrame.width() || r.height() < mFrame.height()) {
			float s = Math.max(mFrame.width() / r.width(), mFrame.height() / r.height());
			mMatrix.postScale(s, s, mFrame.centerX(), mFrame.centerY());
			r.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(r);
		}
		float dx = 0, dy = 0;
		// Once the picture is at least as wide and tall as the frame, only one side of each pair
		// can lie inside it, so the later check never overrides a needed shift.
		if (r.left > mFrame.left) dx = mFrame.left - r.left;
		if (r.right < mFrame.right) dx = mFrame.right - r.right;
		if (r.top > mFrame.top) dy = mFrame.top - r.top;
		if (r.bottom < mFrame.bottom) dy = mFrame.bottom - r.bottom;
		mMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				keepFrameCovered();
				invalidate();
			}
			// Updated even while scaling, so the drag resumes from the current finger without a
			// jump.
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 抬起一指后以剩下的手指继续拖动
			int rest = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(rest);
			mLastY = event.getY(rest);
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) return;
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
		if (mFrame.isEmpty()) return;
		// 框外变暗
		canvas.drawRect(0, 0, getWidth(), mFrame.top, mShadePaint);
		canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShadePaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame, mBorderPaint);
	}
}
