/*
 * Edits one stored timesheet entry selected by TimesheetActivity.entryId. onCreate loads the
 * entry, fills the form from it and wires the controls. Date and times are written into the entry
 * as soon as they are picked. The three hour/minute pairs live in the hours and minutes arrays
 * until saveEntry copies them and the other fields back. The back button, the system back key and
 * confirm all run saveEntry before closing. Delete asks for confirmation and removes the entry
 * without saving pending edits.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.roscopeco.ormdroid.Query;

import java.util.Calendar;
import java.util.Date;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.StepTimePickerDialog;

/**
 * Edits the entry TimesheetActivity.entryId: date, type of work, starting and ending time, normal
 * and overtime hours, the service details (customer, project, invoicing) and other details. Confirm
 * and back store it; delete removes it.
 */
public class TimesheetEntryActivity extends BaseHSEQActivity
{
	/** Type of work whose entries have customer, project and invoicing, as the PDF prints them. */
	private static final int TYPE_SERVICE = 2;
	/**
	 * Minute steppers move by this amount and stop at 60 minus it, which is 45.
	 */
	private static final int MINUTES_STEP = 15;

	/**
	 * Index i in each id array is the same row as hours[i] and minutes[i].
	 */
	private static final int[] HOURS_IDS = { R.id.normalHours, R.id.overtime50Hours, R.id.overtime100Hours };
	private static final int[] HOURS_MINUS_IDS = { R.id.normalHoursMinus, R.id.overtime50HoursMinus, R.id.overtime100HoursMinus };
	private static final int[] HOURS_PLUS_IDS = { R.id.normalHoursPlus, R.id.overtime50HoursPlus, R.id.overtime100HoursPlus };
	private static final int[] MINUTES_IDS = { R.id.normalMinutes, R.id.overtime50Minutes, R.id.overtime100Minutes };
	private static final int[] MINUTES_MINUS_IDS = { R.id.normalMinutesMinus, R.id.overtime50MinutesMinus, R.id.overtime100MinutesMinus };
	private static final int[] MINUTES_PLUS_IDS = { R.id.normalMinutesPlus, R.id.overtime50MinutesPlus, R.id.overtime100MinutesPlus };

	/**
	 * Loaded once in onCreate; saveEntry writes the form back into this same object before saving
	 * it.
	 */
	private TimesheetItem entry;
	/**
	 * Language code used to format the date field.
	 */
	private String lang;

	private EditText etDate, etStartingTime, etEndingTime, etCustomer, etProject, etMaterial, etDriving, etComments, etOtherDetails;
	private Spinner spinnerTypeOfWork;
	private CheckBox checkboxInvoiced;

	// Normal, overtime 50% and overtime 100%, in this order.
	private int[] hours = new int[3];
	private int[] minutes = new int[3];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_entry);

		// entryId must name a stored entry, because the lines below read from it without a null
		// check.
		entry = TimesheetItem.query(TimesheetItem.class).where(Query.eql("id", TimesheetActivity.entryId)).execute();
		lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		etDate = (EditText) findViewById(R.id.editTextDate);
		etStartingTime = (EditText) findViewById(R.id.editTextStartingTime);
		etEndingTime = (EditText) findViewById(R.id.editTextEndingTime);
		etCustomer = (EditText) findViewById(R.id.editTextCustomer);
		etProject = (EditText) findViewById(R.id.editTextProject);
		etMaterial = (EditText) findViewById(R.id.editTextMaterial);
		etDriving = (EditText) findViewById(R.id.editTextDriving);
		etComments = (EditText) findViewById(R.id.editTextComments);
		etOtherDetails = (EditText) findViewById(R.id.editTextOtherDetails);
		spinnerTypeOfWork = (Spinner) findViewById(R.id.spinnerTypeOfWork);
		checkboxInvoiced = (CheckBox) findViewById(R.id.checkboxInvoiced);

		// The date is kept as a string of epoch milliseconds; null means unset and leaves the
		// field empty.
		if (entry.getDate() != null)
			etDate.setText(Utils.formatDate(lang, new Date(Long.parseLong(entry.getDate()))));
		etStartingTime.setText(entry.getStartingTimeString());
		etEndingTime.setText(entry.getEndingTimeString());
		etCustomer.setText(entry.getCustomer());
		etProject.setText(entry.getProject());
		checkboxInvoiced.setChecked(entry.getShouldBeInvoiced() != 0);
		// A value of zero leaves the field blank instead of showing "0"; a blank field parses back
		// to 0 on save, so zero survives the round trip.
		if (entry.getMaterialCosts() != 0)
			etMaterial.setText(String.valueOf(entry.getMaterialCosts()));
		if (entry.getDriving() != 0)
			etDriving.setText(String.valueOf(entry.getDriving()));
		etComments.setText(entry.getComments());
		etOtherDetails.setText(entry.getOtherDetails());

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timesheet_type_of_work, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTypeOfWork.setAdapter(adapter);
		// The stored type of work is a position in the timesheet_type_of_work array, so it maps
		// directly to the spinner's selection.
		spinnerTypeOfWork.setSelection(entry.getTypeOfWork());
		spinnerTypeOfWork.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateVisibility();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		checkboxInvoiced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				updateVisibility();
			}
		});
		// Applied at once so the form opens with the right rows shown, without waiting for a
		// listener to fire.
		updateVisibility();

		etDate.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showDateDialog();
			}
		});

		etStartingTime.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showTimeDialog(true);
			}
		});

		etEndingTime.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showTimeDialog(false);
			}
		});

		// Working copies of the durations: the steppers change only these arrays, and the entry
		// sees them only in saveEntry.
		hours[0] = entry.getNormalWorkingHours().intValue();
		minutes[0] = entry.getNormalWorkingMinutes().intValue();
		hours[1] = entry.getOvertime50WorkingHours().intValue();
		minutes[1] = entry.getOvertime50lWorkingMinutes().intValue();
		hours[2] = entry.getOvertime100WorkingHours().intValue();
		minutes[2] = entry.getOvertime100WorkingMinutes().intValue();
		for (int i = 0; i < 3; i++)
		{
			// Hours move by 1 within 0..24; minutes move by 15 within 0..45, so 45 + 15 stays 45
			// instead of carrying into an hour.
			setupStepper(hours, i, HOURS_IDS[i], HOURS_MINUS_IDS[i], HOURS_PLUS_IDS[i], 1, 24);
			setupStepper(minutes, i, MINUTES_IDS[i], MINUTES_MINUS_IDS[i], MINUTES_PLUS_IDS[i], MINUTES_STEP, 60 - MINUTES_STEP);
		}

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Back and confirm do the same thing, so closing the screen this way always keeps
				// the edits.
				saveEntry();
				finish();
			}
		});

		findViewById(R.id.buttonConfirm).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				saveEntry();
				finish();
			}
		});

		findViewById(R.id.buttonDelete).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				new AlertDialog.Builder(TimesheetEntryActivity.this)
						.setTitle(R.string.delete_alert_title)
						.setMessage(R.string.delete_alert_message)
						.setNegativeButton(R.string.delete_no_message, null)
						.setPositiveButton(R.string.delete_yes_message, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Pending form edits are not saved; the entry is removed as it was
								// last stored.
								entry.delete();
								finish();
							}
						})
						.show();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// The system back key saves as well, matching the on-screen back button.
		saveEntry();
		super.onBackPressed();
	}

	/**
	 * Customer, project and invoicing belong to service work only; material costs, driving and
	 * comments only to invoiced service work.
	 */
	private void updateVisibility()
	{
		boolean service = spinnerTypeOfWork.getSelectedItemPosition() == TYPE_SERVICE;
		int serviceVisibility = service ? View.VISIBLE : View.GONE;
		// True only for service work that is marked invoiced. Hiding these rows does not clear
		// them: saveEntry still stores whatever the hidden fields hold.
		int invoicedVisibility = service && checkboxInvoiced.isChecked() ? View.VISIBLE : View.GONE;

		findViewById(R.id.LinearLayoutCustomer).setVisibility(serviceVisibility);
		findViewById(R.id.separatorCustomer).setVisibility(serviceVisibility);
		findViewById(R.id.LinearLayoutProject).setVisibility(serviceVisibility);
		findViewById(R.id.separatorProject).setVisibility(serviceVisibility);
		findViewById(R.id.LinearLayoutInvoiced).setVisibility(serviceVisibility);
		findViewById(R.id.separatorInvoiced).setVisibility(serviceVisibility);
		findViewById(R.id.LinearLayoutMaterial).setVisibility(invoicedVisibility);
		findViewById(R.id.separatorMaterial).setVisibility(invoicedVisibility);
		findViewById(R.id.LinearLayoutDriving).setVisibility(invoicedVisibility);
		findViewById(R.id.separatorDriving).setVisibility(invoicedVisibility);
		findViewById(R.id.LinearLayoutComments).setVisibility(invoicedVisibility);
		findViewById(R.id.separatorComments).setVisibility(invoicedVisibility);
	}

	/**
	 * A value shown between minus and plus buttons that move it by step within 0..max.
	 */
	private void setupStepper(final int[] values, final int index, int textId, int minusId, int plusId, final int step, final int max)
	{
		final TextView text = (TextView) findViewById(textId);
		// The listeners below write to the caller's array element, so saveEntry reads the latest
		// value.
		text.setText(String.valueOf(values[index]));

		findViewById(minusId).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Floors at 0; e.g. 0 - 15 stays 0.
				values[index] = Math.max(0, values[index] - step);
				text.setText(String.valueOf(values[index]));
			}
		});

		findViewById(plusId).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Caps at max; e.g. hours 24 + 1 stays 24.
				values[index] = Math.min(max, values[index] + step);
				text.setText(String.valueOf(values[index]));
			}
		});
	}

	private void showDateDialog()
	{
		// The dialog opens on the stored date, or on today when the entry has none.
		final Calendar calendar = Calendar.getInstance();
		if (entry.getDate() != null)
			calendar.setTimeInMillis(Long.parseLong(entry.getDate()));

		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// Kept as midnight of the chosen day, as TimesheetItem.init dates a new entry.
				Calendar c = Calendar.getInstance();
				// Without clear, the current time of day from getInstance would stay in the
				// result; e.g. picking a date at 14:30 would store 14:30 on that day.
				c.clear();
				c.set(year, monthOfYear, dayOfMonth);
				entry.setDate(Long.toString(c.getTimeInMillis()));
				etDate.setText(Utils.formatDate(lang, c.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void showTimeDialog(final boolean starting)
	{
		// Times are minutes since midnight; e.g. 450 opens the picker at 450 / 60 = 7 and 450 % 60
		// = 30, that is 7:30.
		int value = starting ? entry.getStartingTime() : entry.getEndingTime();

		new StepTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				// Inverse of the split above; e.g. 16:45 becomes 16 * 60 + 45 = 1005.
				int time = hourOfDay * 60 + minute;
				if (starting)
				{
					entry.setStartingTime(time);
					etStartingTime.setText(entry.getStartingTimeString());
				}
				else
				{
					entry.setEndingTime(time);
					etEndingTime.setText(entry.getEndingTimeString());
				}
			}
		}, value / 60, value % 60, true).show();
	}

	private void saveEntry()
	{
		// Every field is copied, including those hidden by updateVisibility.
		entry.setTypeOfWork(spinnerTypeOfWork.getSelectedItemPosition());
		entry.setCustomer(etCustomer.getText().toString());
		entry.setProject(etProject.getText().toString());
		entry.setShouldBeInvoiced(checkboxInvoiced.isChecked() ? 1 : 0);
		entry.setMaterialCosts(parseNumber(etMaterial));
		// Parsed as a decimal and then truncated; e.g. "12.7" stores 12.
		entry.setDriving((int) parseNumber(etDriving));
		entry.setComments(etComments.getText().toString());
		entry.setOtherDetails(etOtherDetails.getText().toString());
		entry.setNormalWorkingHours(hours[0]);
		entry.setNormalWorkingMinutes(minutes[0]);
		entry.setOvertime50WorkingHours(hours[1]);
		entry.setOvertime50lWorkingMinutes(minutes[1]);
		entry.setOvertime100WorkingHours(hours[2]);
		entry.setOvertime100WorkingMinutes(minutes[2]);
		// Date and times were already set on the entry when they were picked, so this save
		// persists them as well.
		entry.save();
	}

	/** The field's number, or 0 when it holds none (e.g. empty). */
	private double parseNumber(EditText editText)
	{
		try
		{
			return Double.parseDouble(editText.getText().toString());
		}
		catch (NumberFormatException e)
		{
			// Empty text, or text such as "12,5" that parseDouble rejects, gives 0.
			return 0;
		}
	}
}
