/*
 * Binds one Stream to a list-row layout and handles its touches and its border drawing. configure
 * looks up child views by id and fills in the name and URL text. It sizes the description text
 * from the current status-size setting, picks a favourite/shared indicator and loads the stream
 * image through the host's loader. Touch listeners pass events to one shared GestureDetector,
 * which reports single taps and long presses to Callbacks with the position from the latest
 * configure call. dispatchDraw draws the children first, then thin border lines along the left
 * edge of the message block, plus a top line for conversation items.
 */
package com.pelnebex.android.radio.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnebex.android.app.radio.R;
import com.pelnebex.android.app.radio.beans.Stream;
import com.pelnebex.android.app.util.AppSettings;
import com.pelnebex.android.radio.util.LazyImageLoader;

public class StreamItemView extends LinearLayout {
	
	private Stream   mStream;
	private int         mPosition;
	
	private QuickContactDivot       mAvatar;
	
	private ImageView   mStatusIndicatorImageView;
	
	private View        mMessageBlock;
	
	private RelativeLayout  mPreviewImageContainer;
	private ImageView       mPreviewImageView;
	private ImageView       mPreviewPlayImageView;
	
	private TextView    mStreamNameTextView;
	private TextView    mStatusTextView;
	private Context     mContext;
	
	private Path        mPath = new Path();
	private Paint       mPaint = new Paint();
	
	private ImageView   mConversationToggle;
	
	private Callbacks   mCallbacks;
	private boolean     mIsConversationItem;
	private boolean     mConversationExpanded;
	private boolean     mLoadsTweetSpotlight;
	
	/**
	 * Hooks supplied by the host through configure; the view asks them for the image loader and
	 * reports taps, long presses and link touches through them.
	 */
	public interface Callbacks {
		public LazyImageLoader getProfileImageLoader();
		public LazyImageLoader getPreviewImageLoader();
		public LayoutInflater getLayoutInflater();
		public Activity getActivity();
		public void onConversationViewToggle(long conversationId, boolean showConversation);
		public boolean onSingleTapConfirmed(View streamView, int position);
		public void onLongPress(View view, int position);
		public void onUrlClicked(Stream stream);
	}

	public StreamItemView(Context context) {
		super(context);
		init(context);
	}
	
	public StreamItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StreamItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Keeps the context so configure can resolve dimension resources.
	 */
	public void init(Context context) {
		mContext = context;
	}
	
	/**
	 * The view can be reconfigured for another row; each call replaces the stored stream, position
	 * and callbacks. The name view is null-checked, but the toggle and description views are used
	 * unchecked, so the layout must contain them.
	 */
	public void configure(Stream stream, int position, Callbacks callbacks, boolean loadsTweetSpotlight, boolean showFavoriteCount, boolean showConversationView, boolean isConversationItem, boolean scaleFont) {
		final AppSettings.StatusSize statusSize = AppSettings.get().getCurrentStatusSize();
		mStream = stream;
		mIsConversationItem = isConversationItem;
		mPosition = position;
		mCallbacks = callbacks;
		mLoadsTweetSpotlight = loadsTweetSpotlight;
		
		mStreamNameTextView = (TextView) findViewById(R.id.streamName);
		if (mStreamNameTextView != null) {
			mStreamNameTextView.setText(mStream.getName());
		}
		
		mConversationToggle = (ImageView) findViewById(R.id.conversationToggle);
		mConversationToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConversationToggle.setVisibility(GONE);
			}
		});
		
		mStatusTextView = (TextView) findViewById(R.id.stream_description);
		// Boxed so that null can mean "no matching size"; then, or when scaleFont is false, the
		// description keeps the size set by its layout.
		Integer fontSizeRes = null;
		switch (statusSize) {
			case ExtraSmall:
				fontSizeRes = R.dimen.font_size_extra_small;
				break;
			case Small:
				fontSizeRes = R.dimen.font_size_small;
				break;
			case Medium:
				fontSizeRes = R.dimen.font_size_medium;
				break;
			case Large:
				fontSizeRes = R.dimen.font_size_large;
				break;
			case ExtraLarge:
				fontSizeRes = R.dimen.font_size_extra_large;
				break;
		}
		if (fontSizeRes != null && scaleFont) {
			// getDimensionPixelSize already gives whole pixels, so the size is set in
			// COMPLEX_UNIT_PX to avoid scaling it a second time.
			int fontSize = mContext.getResources().getDimensionPixelSize(fontSizeRes);
			mStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
		mStatusTextView.setText(mStream.getUrl());
		// With LinkMovementMethod set, taps on any ClickableSpan in the description trigger that
		// span.
		mStatusTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		mStatusIndicatorImageView = (ImageView) findViewById(R.id.status_indicator);
		if (mStatusIndicatorImageView != null) {
			// The combined case is tested first; otherwise a stream that is both favourited and
			// shared would take the favourite-only branch. The indicator is hidden when neither
			// holds, so a reused row does not keep an old icon.
			if (mStream.isFavorited() && mStream.isShared()) {
				mStatusIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.status_indicator_rt_fav));
				mStatusIndicatorImageView.setVisibility(VISIBLE);
			} else if (mStream.isFavorited()) {
				mStatusIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.status_indicator_fav));
				mStatusIndicatorImageView.setVisibility(VISIBLE);
			} else if (mStream.isShared()) {
				mStatusIndicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.status_indicator_rt));
				mStatusIndicatorImageView.setVisibility(VISIBLE);
			} else {
				mStatusIndicatorImageView.setVisibility(GONE);
			}
		}
		// The image is loaded only when the download setting is on, but the click listener is
		// attached whenever an image URL exists.
		if (mStream.getImageUrl() != null) {
			if (AppSettings.get().downloadFeedImages()) {
				final LazyImageLoader profileImageLoader = callbacks.getProfileImageLoader();
				if (profileImageLoader != null) {
					final String profileImageUrl = mStream.getImageUrl();
					profileImageLoader.displayImage(profileImageUrl, mAvatar);
				}
			}
			mAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onProfileImageClick();
				}
			});
		}
	}
	
	public Stream getStream() {
		return mStream;
	}

	public void onProfileImageClick() {
		;
	}

	public void configureConversationView() {
		;
	}
	
	/**
	 * Turns the touch point into a character offset: subtract the total padding, then add the
	 * scroll. For example, x=120 with 16 px left padding and no scroll gives x=104. When a
	 * ClickableSpan covers that offset, it reports the URL click and returns false. The TextView
	 * then handles the event itself, and the gesture detector never sees it.
	 */
	View.OnTouchListener mStatusOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			TextView widget = (TextView) v;
		    CharSequence text = widget.getText();
		    if (text instanceof Spanned) {
		    	final int action = event.getAction();

		        if (action == MotionEvent.ACTION_UP ||
		            action == MotionEvent.ACTION_DOWN) {
		            int x = (int) event.getX();
		            int y = (int) event.getY();

		            x -= widget.getTotalPaddingLeft();
		            y -= widget.getTotalPaddingTop();

		            x += widget.getScrollX();
		            y += widget.getScrollY();

		            Layout layout = widget.getLayout();
		            int line = layout.getLineForVertical(y);
		            int off = layout.getOffsetForHorizontal(line, x);

		            Spanned buffer = (Spanned) text;
		            // A zero-length range at off finds the spans that cover that character.
		            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

		            if (link.length != 0) {
		            	if (mCallbacks != null) {
		            		mCallbacks.onUrlClicked(mStream);
		            	}
		            	return false;
		            }
		        }
		    }
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	View.OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};
	
	/**
	 * onDown returns true so that the detector claims the gesture and keeps receiving its events;
	 * without this, neither tap nor long-press detection could complete.
	 */
	GestureDetector mGestureDetector = new GestureDetector(
		new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mCallbacks != null) {
					return mCallbacks.onSingleTapConfirmed(StreamItemView.this, mPosition);
				}
				return false;
			}
		
			@Override
			public void onLongPress(MotionEvent e) {
				if (mCallbacks != null) {
					mCallbacks.onLongPress(StreamItemView.this, mPosition);
				}
			}
		}
	);
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		// The left edge is drawn as two segments that leave a gap between the avatar's close and
		// far offsets. For example, with startY 10, close offset 4 and far offset 40, the segments
		// run from 10 to 14 and from 50 to the bottom.
		View v = mMessageBlock;
		if (v != null) {
			final float startX = v.getX() + getPaddingLeft();
			final float startY = v.getY();
			final float endY = v.getY() + v.getHeight();
			// The children are drawn first so the border lines appear on top of them.
			super.dispatchDraw(canvas);
			
			Path p = mPath;
			
			Paint paint = mPaint;

			// draw the left side lines
			paint.setColor(AppSettings.get().getCurrentBorderColor());
			// The shared Path and Paint fields are reset and reused on every frame instead of
			// being allocated while drawing.
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.STROKE);
			p.reset();
			p.moveTo(startX, endY);
			p.lineTo(startX, startY + mAvatar.getFarOffset());
			canvas.drawPath(p, paint);
			p.reset();
			p.moveTo(startX, startY);
			p.lineTo(startX, startY + mAvatar.getCloseOffset());
			canvas.drawPath(p, paint);

			// draw the top line for conversation items only
			if (mIsConversationItem) {
				p.reset();
				p.moveTo(startX, startY);
				p.lineTo(startX + v.getWidth(), startY);
				canvas.drawPath(p, paint);
			}
		} else {
			// When there is no message block, the row draws only its children.
			super.dispatchDraw(canvas);
		}
	}
}
