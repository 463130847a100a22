/*
 * Draws a full background ring, then the progress arc from the top, then the marker line, all
 * centred in the padded area and sized from the stroke width.
 */
package de.passsy.holocircularprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelnebex.android.app.radio.R;

/**
 * A small replacement of the HoloCircularProgressBar library's view: a ring whose arc shows the
 * progress (0..1, clockwise from the top) with a marker line at the marker progress. Reads the
 * stroke_width, progress, marker_progress, progress_color and progress_background_color
 * attributes.
 */
public class HoloCircularProgressBar extends View {
	private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private float mStrokeWidth;
	private float mProgress;
	private float mMarkerProgress;

	public HoloCircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HoloCircularProgressBar);
		mStrokeWidth = a.getDimension(R.styleable.HoloCircularProgressBar_stroke_width, 10 * getResources().getDisplayMetrics().density);
		mProgress = a.getFloat(R.styleable.HoloCircularProgressBar_progress, 0f);
		mMarkerProgress = a.getFloat(R.styleable.HoloCircularProgressBar_marker_progress, 0f);
		mProgressPaint.setColor(a.getColor(R.styleable.HoloCircularProgressBar_progress_color, 0xff33b5e5));
		mBackgroundPaint.setColor(a.getColor(R.styleable.HoloCircularProgressBar_progress_background_color, 0xffd3d3d3));
		a.recycle();
		mMarkerPaint.setColor(0xffff8800);
		for (Paint paint : new Paint[] { mBackgroundPaint, mProgressPaint, mMarkerPaint }) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mStrokeWidth);
		}
		mMarkerPaint.setStrokeWidth(mStrokeWidth / 3);
	}

	public float getProgress() {
		return mProgress;
	}

	public void setProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	public void setMarkerProgress(float markerProgress) {
		mMarkerProgress = markerProgress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = (Math.min(width, height) - mStrokeWidth) / 2;
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + height / 2;
		if (radius <= 0) {
			return;
		}
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		canvas.drawArc(mRect, 0, 360, false, mBackgroundPaint);
		canvas.drawArc(mRect, -90, 360 * mProgress, false, mProgressPaint);
		double angle = Math.toRadians(360 * mMarkerProgress - 90);
		float inner = radius - mStrokeWidth;
		float outer = radius + mStrokeWidth / 2;
		canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
				cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, mMarkerPaint);
	}
}
