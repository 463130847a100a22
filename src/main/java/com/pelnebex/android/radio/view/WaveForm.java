/*
 * Ties a drawing thread to the life of the surface. surfaceCreated starts a new DrawThread, and
 * surfaceDestroyed stops it and waits for it before returning, so no frame is drawn to a surface
 * that is gone. Each frame is painted black with a line across the middle.
 */
package com.pelnebex.android.radio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Live wave form surface: a drawing thread repaints it while the surface exists. Nothing feeds it
 * samples, so it shows the silent (centre) line.
 */
public class WaveForm extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null while no surface exists, so getThread can return null.
	 */
	private DrawThread mThread;

	public WaveForm(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public WaveForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public DrawThread getThread() {
		return mThread;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mThread = new DrawThread(holder);
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mThread != null) {
			mThread.setRunning(false);
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
	}

	/**
	 * Repaints the surface every 50 ms while running.
	 */
	public static class DrawThread extends Thread {
		private final SurfaceHolder mHolder;
		private final Paint mPaint = new Paint();
		/**
		 * Volatile so the loop sees a stop request made on the UI thread.
		 */
		private volatile boolean mRunning;

		DrawThread(SurfaceHolder holder) {
			mHolder = holder;
			mPaint.setColor(0xff33b5e5);
		}

		public void setRunning(boolean running) {
			mRunning = running;
		}

		@Override
		public void run() {
			while (mRunning) {
				Canvas canvas = mHolder.lockCanvas();
				// lockCanvas returns null while the surface is not ready; that frame is skipped.
				if (canvas != null) {
					try {
						canvas.drawColor(Color.BLACK);
						float y = canvas.getHeight() / 2f;
						canvas.drawLine(0, y, canvas.getWidth(), y, mPaint);
					} finally {
						// Posting in finally always releases the lock, even when drawing throws.
						mHolder.unlockCanvasAndPost(canvas);
					}
				}
				try {
					sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
