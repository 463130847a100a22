/*
 * Turns durations into styled "mm:ss" spans and dates into locale-formatted text.
 */
package com.pelnebex.android.app.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import com.pelnebex.android.app.radio.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Display texts of durations and dates.
 */
public class TimeUtils {
	/**
	 * Formats a duration as "mm:ss", rounded to the nearest second, in the TimeTextDark style
	 * (TimeTextLight when dark is false).
	 */
	public static SpannableString createStyledSpannableString(Context ctx, long millis, boolean dark) {
		// Adding 500 before the integer division rounds half up: 61,499 ms gives 61 s ("01:01")
		// and 61,500 ms gives 62 s ("01:02"). Minutes are not folded into hours, so 3,700,000 ms
		// shows 61 minutes 40 seconds.
		long seconds = (millis + 500) / 1000;
		String text = StringUtils.leftPad("" + seconds / 60, 2, '0') + ":" + StringUtils.leftPad("" + seconds % 60, 2, '0');
		SpannableString span = new SpannableString(text);
		span.setSpan(new TextAppearanceSpan(ctx, dark ? R.style.TimeTextDark : R.style.TimeTextLight), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * Date and time in the default locale, e.g. "Dec 16, 2013 5:32 AM".
	 */
	public static String formatCreateDate(Date date) {
		// A new formatter is built on every call, using the default locale and time zone in effect
		// at that moment.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
