package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog that hands the chosen time to its listener once per showing, however many
 * times the platform reports it (some versions report it again when the dialog stops).
 */
public class FixTimePickerDialog extends TimePickerDialog {

	private final OnceListener once;

	public FixTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView) {
		this(context, new OnceListener(listener), hourOfDay, minute, is24HourView);
	}

	private FixTimePickerDialog(Context context, OnceListener once, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, once, hourOfDay, minute, is24HourView);
		this.once = once;
	}

	@Override
	protected void onStart() {
		super.onStart();
		once.delivered = false;
	}

	private static class OnceListener implements OnTimeSetListener {
		private final OnTimeSetListener listener;
		private boolean delivered;

		OnceListener(OnTimeSetListener listener) {
			this.listener = listener;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (!delivered && listener != null) {
				delivered = true;
				listener.onTimeSet(view, hourOfDay, minute);
			}
		}
	}
}
