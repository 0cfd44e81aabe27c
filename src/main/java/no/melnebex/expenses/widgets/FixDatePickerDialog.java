package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * A DatePickerDialog that hands the chosen date to its listener once per showing, however many
 * times the platform reports it (some versions report it again when the dialog stops).
 */
public class FixDatePickerDialog extends DatePickerDialog {

	private final OnceListener once;

	public FixDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		this(context, new OnceListener(listener), year, monthOfYear, dayOfMonth);
	}

	private FixDatePickerDialog(Context context, OnceListener once, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, once, year, monthOfYear, dayOfMonth);
		this.once = once;
	}

	@Override
	protected void onStart() {
		super.onStart();
		once.delivered = false;
	}

	private static class OnceListener implements OnDateSetListener {
		private final OnDateSetListener listener;
		private boolean delivered;

		OnceListener(OnDateSetListener listener) {
			this.listener = listener;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (!delivered && listener != null) {
				delivered = true;
				listener.onDateSet(view, year, monthOfYear, dayOfMonth);
			}
		}
	}
}
