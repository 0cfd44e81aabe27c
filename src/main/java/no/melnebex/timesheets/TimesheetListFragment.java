/*
 * Builds the list of timesheets, with in-progress sheets first and sent sheets after. On each
 * resume, updateList clears the container and reads all sheets ordered by id. It then calls
 * addSection twice, and each pass keeps only the sheets whose sent state matches. Tapping a row,
 * or creating a new sheet, goes through openTimesheet. A new sheet is filled from the stored
 * settings, saved, then found again as the last row by id and opened.
 */
package no.melnebex.timesheets;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Lists the stored timesheets, those in progress first and then those sent. A tap opens one in
 * TimesheetActivity; the new button makes a sheet filled from the settings and opens it.
 */
public class TimesheetListFragment extends BaseHSEQFragment
{
	/**
	 * Holds the section headers and rows; it is rebuilt on each resume.
	 */
	private LinearLayout container;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, parent, savedInstanceState);
		View view = inflater.inflate(R.layout.timesheet_list, parent, false);

		container = (LinearLayout) view.findViewById(R.id.viewsContainer);

		view.findViewById(R.id.buttonMenu).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				((MasterActivity) getActivity()).toggle();
			}
		});

		view.findViewById(R.id.newTimesheet).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Timesheet timesheet = new Timesheet();
				// The name joins two settings with a single space between them.
				timesheet.setName(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
				timesheet.setCompany(sph.getValue(SharedPreferencesHelper.SETTING3));
				timesheet.setEmployeeNo(sph.getValue(SharedPreferencesHelper.SETTING8));
				timesheet.setDepartment(sph.getValue(SharedPreferencesHelper.SETTING9));
				timesheet.save();

				// The newest sheet has the highest id, as TimesheetActivity assumes for entries.
				List<Timesheet> timesheets = Timesheet.query(Timesheet.class).orderBy("id").executeMulti();
				openTimesheet(timesheets.get(timesheets.size() - 1));
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Rebuilding here means sheets that were added, sent or deleted elsewhere show up on
		// return.
		updateList();
	}

	private void updateList()
	{
		// Without this, each resume would append a second copy of every row.
		container.removeAllViews();

		List<Timesheet> timesheets = Timesheet.query(Timesheet.class).orderBy("id").executeMulti();
		// The same id-ordered list is walked twice, so rows in each section keep id order.
		addSection(timesheets, 0, R.string.timesheet_list_inprogress);
		addSection(timesheets, 1, R.string.timesheet_list_completed);
	}

	private void addSection(List<Timesheet> timesheets, int sent, int titleId)
	{
		// Uses the host activity, so the fragment must be attached when this runs.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View header = inflater.inflate(R.layout.timesheet_list_header, container, false);
		((TextView) header.findViewById(R.id.title)).setText(titleId);
		container.addView(header);

		for (final Timesheet timesheet : timesheets)
		{
			// Any nonzero sent value counts as 1; e.g. a value of 2 lands in the completed
			// section.
			if ((timesheet.getSent() != 0 ? 1 : 0) != sent)
				continue;

			View row = inflater.inflate(R.layout.timesheet_list_item, container, false);
			((TextView) row.findViewById(R.id.title)).setText(timesheet.getName());
			// A sheet with no period leaves these views as the layout inflated them.
			setDay(row, R.id.day_start, R.id.month_start, timesheet.getPeriodStart());
			setDay(row, R.id.day_end, R.id.month_end, timesheet.getPeriodEnd());
			((ImageView) row.findViewById(R.id.icon)).setImageResource(sent == 1 ? R.drawable.timesheet_checkmark : R.drawable.timesheet_disclosure);

			row.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					openTimesheet(timesheet);
				}
			});
			container.addView(row);
		}
	}

	/**
	 * Shows the day of month and short month name of a date kept as a millisecond string; an unset
	 * date leaves both empty.
	 */
	private void setDay(View row, int dayId, int monthId, String millis)
	{
		if (millis == null || millis.length() == 0)
			return;

		// Parsed as epoch milliseconds and formatted in the device locale; in English, a date in
		// March shows its day number and "Mar".
		Date date = new Date(Long.parseLong(millis));
		((TextView) row.findViewById(dayId)).setText(new SimpleDateFormat("d", Locale.getDefault()).format(date));
		((TextView) row.findViewById(monthId)).setText(new SimpleDateFormat("MMM", Locale.getDefault()).format(date));
	}

	private void openTimesheet(Timesheet timesheet)
	{
		Intent intent = new Intent(getActivity(), TimesheetActivity.class);
		// The cast makes the extra a long, whatever type getId returns.
		intent.putExtra("timesheetId", (long) timesheet.getId());
		startActivity(intent);
	}
}
