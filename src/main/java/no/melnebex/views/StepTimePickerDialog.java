package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker whose result moves to the nearest step of STEP minutes, e.g. 08:37 gives 08:30
 * and 08:53 gives 09:00.
 */
public class StepTimePickerDialog extends TimePickerDialog {

	public static final int STEP = 15;

	public StepTimePickerDialog(Context context, final OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context, new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int stepped = Math.round(minute / (float) STEP) * STEP;
				if (stepped == 60) {
					stepped = 0;
					hourOfDay = (hourOfDay + 1) % 24;
				}
				callBack.onTimeSet(view, hourOfDay, stepped);
			}
		}, hourOfDay, minute, is24HourView);
	}
}
