/*
 * Draws the badge as usual, then fills a grey triangle on its right edge between two
 * density-scaled offsets from the top.
 */
package com.pelnebex.android.radio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * Avatar with a speech-bubble notch on its right edge, pointing at the message next to it. The
 * notch spans getCloseOffset() to getFarOffset() from the top.
 */
public class QuickContactDivot extends QuickContactBadge {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private float mDensity;

	public QuickContactDivot(Context context) {
		super(context);
		init(context);
	}

	public QuickContactDivot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		mPaint.setColor(0xff888888);
		mPaint.setStyle(Paint.Style.FILL);
	}

	public float getCloseOffset() {
		// Converts 12 and 24 dp to pixels by density; at density 2 they become 24 and 48.
		return 12 * mDensity;
	}

	public float getFarOffset() {
		return 24 * mDensity;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn after the badge, so the notch sits on top of the image.
		super.onDraw(canvas);
		float right = getWidth();
		float close = getCloseOffset();
		float far = getFarOffset();
		mPath.reset();
		mPath.moveTo(right, close);
		// The apex sits half the notch height in from the right edge, at the notch's vertical
		// middle; with offsets 24 and 48 that is 12 px in, at y 36.
		mPath.lineTo(right - (far - close) / 2, (close + far) / 2);
		mPath.lineTo(right, far);
		mPath.close();
		canvas.drawPath(mPath, mPaint);
	}
}
