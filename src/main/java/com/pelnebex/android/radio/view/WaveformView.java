/*
 * Overlays a selection band and a playback line on the image. All positions are pixels on a
 * 50-pixels-per-second scale, shifted left by the scroll offset.
 */
package com.pelnebex.android.radio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Spectrogram image with a time scale of PIXELS_PER_SECOND, a shaded selection (start..end) and
 * a playback line, all scrolled by the offset.
 */
public class WaveformView extends ImageView {
	private static final int PIXELS_PER_SECOND = 50;

	private final Paint mSelectionPaint = new Paint();
	private final Paint mPlaybackPaint = new Paint();
	private int mStart;
	private int mEnd;
	private int mOffset;
	private int mPlayback = -1;

	public WaveformView(Context context) {
		super(context);
		init();
	}

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mSelectionPaint.setColor(0x4033b5e5);
		mPlaybackPaint.setColor(0xffffbb33);
		mPlaybackPaint.setStrokeWidth(2);
	}

	/**
	 * The scale is fixed, so it is always ready.
	 */
	public boolean isInitialized() {
		return true;
	}

	public double pixelsToSeconds(int pixels) {
		return (double) pixels / PIXELS_PER_SECOND;
	}

	public int millisecsToPixels(int msecs) {
		// Widening to long keeps msecs * 50 from overflowing int past about 42.9 million ms.
		// Example: 1,500 ms gives 75 px, and pixelsToSeconds(75) gives 1.5 back.
		return (int) ((long) msecs * PIXELS_PER_SECOND / 1000);
	}

	public void setPlayback(int pos) {
		mPlayback = pos;
	}

	/**
	 * Only stores the values; they appear after the view's next invalidate.
	 */
	public void setParameters(int start, int end, int offset) {
		mStart = start;
		mEnd = end;
		mOffset = offset;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// An empty or inverted range draws no band.
		if (mEnd > mStart) {
			canvas.drawRect(mStart - mOffset, 0, mEnd - mOffset, getHeight(), mSelectionPaint);
		}
		// The initial -1 hides the line.
		if (mPlayback >= 0) {
			canvas.drawLine(mPlayback - mOffset, 0, mPlayback - mOffset, getHeight(), mPlaybackPaint);
		}
	}
}
