/*
 * Builds one child per adapter item whenever the data has changed, measures the children side by
 * side and lays them out in unscrolled content coordinates. Scrolling moves the view's own scrollX
 * between 0 and mMaxScrollX, which each layout pass sets. A GestureDetector that sees every touch
 * event drives drags directly and flings through a Scroller, which computeScroll advances each
 * frame. Children are never recycled, so a child's index always equals its adapter position, which
 * taps and getSelectedView rely on.
 */
package com.pelnebex.android.radio.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays the adapter's views out side by side and scrolls them horizontally by drag and fling. A
 * tap on a cell is reported as onItemSelected(this, cell, position, id) to the
 * OnItemSelectedListener; nothing is reported during layout.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * Starts true so the first measure pass builds the children; the observer sets it again on
	 * every data change.
	 */
	private boolean mDataChanged = true;
	private int mMaxScrollX;
	private int mSelectedPosition = INVALID_POSITION;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling at touch-down; returning true keeps the detector receiving
				// the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps the parent from intercepting the remaining events of this drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is the previous x minus the current x, so a finger moving left gives a
				// positive value and scrolls further into the content.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because the content moves opposite to the finger; the
				// Scroller bounds the result to 0..mMaxScrollX.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adds the scroll offset because children keep their unscrolled positions; y needs
				// no offset since the vertical scroll stays 0.
				int x = (int) e.getX() + getScrollX();
				int y = (int) e.getY();
				for (int i = 0; i < getChildCount(); i++) {
					View cell = getChildAt(i);
					if (x >= cell.getLeft() && x < cell.getRight() && y >= cell.getTop() && y < cell.getBottom()) {
						mSelectedPosition = i;
						OnItemSelectedListener listener = getOnItemSelectedListener();
						if (listener != null) {
							listener.onItemSelected(HorizontalListView.this, cell, i, mAdapter.getItemId(i));
						}
						return true;
					}
				}
				return false;
			}
		});
		mGesture.setIsLongpressEnabled(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mSelectedPosition = INVALID_POSITION;
		scrollTo(0, 0);
		// Marks the data changed and requests layout even when the adapter is null, which leaves
		// the view with no children.
		mDataObserver.onChanged();
	}

	@Override
	public View getSelectedView() {
		return (mSelectedPosition >= 0 && mSelectedPosition < getChildCount()) ? getChildAt(mSelectedPosition) : null;
	}

	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			// Every child is rebuilt with a null convertView, so a change costs one getView per
			// item. Passing true to addViewInLayout avoids requesting another layout while
			// measuring.
			removeAllViewsInLayout();
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				View cell = mAdapter.getView(i, null, this);
				LayoutParams params = cell.getLayoutParams();
				addViewInLayout(cell, -1, params != null ? params : generateDefaultLayoutParams(), true);
			}
			mDataChanged = false;
		}
		int width = 0;
		int height = 0;
		int padding = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			LayoutParams params = cell.getLayoutParams();
			// A fixed width is honoured exactly, while MATCH_PARENT and WRAP_CONTENT both become
			// UNSPECIFIED, letting each cell take its natural width.
			int cellWidthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			cell.measure(cellWidthSpec, getChildMeasureSpec(heightMeasureSpec, padding, params.height));
			width += cell.getMeasuredWidth();
			height = Math.max(height, cell.getMeasuredHeight());
		}
		// The width is the sum of cell widths and the height the tallest cell, each with padding
		// added and then resolved against the parent's spec.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + padding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			cell.layout(x, getPaddingTop(), x + cell.getMeasuredWidth(), getPaddingTop() + cell.getMeasuredHeight());
			x += cell.getMeasuredWidth();
		}
		// Example: three 100 px cells without padding in a 250 px view end at 300, so the maximum
		// scroll is 50; content narrower than the view gives 0.
		mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
		// Reclamping after a data or size change keeps a shrunken list from staying scrolled past
		// its end.
		scrollTo(clamp(getScrollX()), 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, yet the detector still sees every event, so drags and taps
		// work even over clickable cells.
		boolean handled = super.dispatchTouchEvent(ev);
		return mGesture.onTouchEvent(ev) || handled;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Clamping also covers a maximum that shrank during a fling.
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, mMaxScrollX));
	}
}
