/*
 * Lets the user set scheduled minutes for three kinds of hours across three day groups, shown as a
 * grid of nine steppers. onCreate walks the row layouts and, inside each row, the column steppers.
 * It gives each stepper a preference key built from its row and column index. setupStepper shows
 * the stored value and wires minus and plus to step. step clamps the new value, stores it, marks
 * the schedule as set and commits before it refreshes the text.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/**
 * The work schedule: hours of regular work, overtime 50% and overtime 100% for Monday to Friday,
 * Saturday and Sunday. Each value is kept in minutes under "setting_schedule_" + row + column and
 * is committed on every step.
 */
public class SettingsScheduleActivity extends BaseHSEQActivity
{
	private static final int STEP_MINUTES = 30;
	/**
	 * Upper bound of one cell is a whole day, 1440 minutes.
	 */
	private static final int MAX_MINUTES = 24 * 60;

	/**
	 * ROWS[i] and ROW_TITLES[i] belong together, and the positions in ROWS and COLUMNS form the
	 * stored key, so reordering either array moves saved values to other cells.
	 */
	private static final int[] ROWS = { R.id.settings_schedule_regular_layout,
			R.id.settings_schedule_overtime50_layout, R.id.settings_schedule_overtime100_layout };
	private static final int[] ROW_TITLES = { R.string.settings_schedule_regular,
			R.string.settings_schedule_overtime50, R.string.settings_schedule_overtime100 };
	private static final int[] COLUMNS = { R.id.settings_schedule_mon_fri_stepper,
			R.id.settings_schedule_sat_stepper, R.id.settings_schedule_sun_stepper };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_schedule);

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		for (int row = 0; row < ROWS.length; row++)
		{
			View rowView = findViewById(ROWS[row]);
			((TextView) rowView.findViewById(R.id.settings_schedule_type_header)).setText(ROW_TITLES[row]);

			for (int column = 0; column < COLUMNS.length; column++)
			{
				// For example, row 1 (overtime 50%) and column 2 give "setting_schedule_12"; with
				// single-digit indexes every cell gets its own key.
				setupStepper(rowView.findViewById(COLUMNS[column]), "setting_schedule_" + row + column);
			}
		}
	}

	private void setupStepper(View stepper, final String key)
	{
		final TextView text = (TextView) stepper.findViewById(R.id.settings_schedule_stepper_text);
		text.setText(Utils.getHoursAndMinutesString(sph.getInt(key)));

		stepper.findViewById(R.id.settings_schedule_stepper_minus).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				step(key, text, -STEP_MINUTES);
			}
		});

		stepper.findViewById(R.id.settings_schedule_stepper_plus).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				step(key, text, STEP_MINUTES);
			}
		});
	}

	private void step(String key, TextView text, int change)
	{
		// Starts from the stored value rather than the shown text; e.g. 1420 + 30 gives 1440 and 0
		// - 30 gives 0.
		int value = Math.max(0, Math.min(MAX_MINUTES, sph.getInt(key) + change));
		sph.putInt(key, value);
		// Set on every tap, even when clamping leaves the value unchanged.
		sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
		sph.commit();
		text.setText(Utils.getHoursAndMinutesString(value));
	}
}
