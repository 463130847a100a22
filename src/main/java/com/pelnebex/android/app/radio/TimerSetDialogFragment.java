/*
 * Builds the sleep-timer dialog. A NumberPicker holds the values 1..24, each shown as a 5-minute
 * label, and two buttons call back into the hosting MainActivity: one passes the picked step
 * count, the other cancels the timer.
 */
package com.pelnebex.android.app.radio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Sleep timer: the picker offers 5, 10, ... 120 minutes; "Set" hands the number of 5-minute
 * steps to MainActivity.setPlayTimer, "Cancel timer" calls cancelPlayTimer. The host must be
 * MainActivity.
 */
public class TimerSetDialogFragment extends DialogFragment {
	/**
	 * Number of picker steps; at 5 minutes a step this caps the timer at 120 minutes.
	 */
	private static final int MAX_STEPS = 24;

	public static DialogFragment newInstance() {
		return new TimerSetDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View timerView = getActivity().getLayoutInflater().inflate(R.layout.timer_dialog, null);
		final NumberPicker timerPicker = (NumberPicker) timerView.findViewById(R.id.timer_edit);
		// Label i belongs to value i + 1, so value 1 shows "5 min" and value 24 shows "120 min";
		// with fewer labels than values, setDisplayedValues would throw.
		String[] labels = new String[MAX_STEPS];
		for (int i = 0; i < MAX_STEPS; i++) {
			labels[i] = (5 * (i + 1)) + " min";
		}
		timerPicker.setMinValue(1);
		timerPicker.setMaxValue(MAX_STEPS);
		timerPicker.setDisplayedValues(labels);
		timerPicker.setWrapSelectorWheel(false);
		// Blocking descendant focus keeps the picker's text field from taking focus, so the value
		// changes only through the wheel.
		timerPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		return new AlertDialog.Builder(getActivity())
				.setTitle("Sleep timer")
				.setView(timerView)
				.setPositiveButton("Set", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).setPlayTimer(timerPicker.getValue());
					}
				})
				.setNegativeButton("Cancel timer", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).cancelPlayTimer();
					}
				})
				.create();
	}
}
