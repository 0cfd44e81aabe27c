/*
 * Totals the working time of the timesheet selected by TimesheetActivity.timesheetId, per type of
 * work and overall. onCreate converts each entry's three hour/minute pairs to minutes. It adds
 * them to arrays indexed by type of work and to three running sums. It then adds one row per type
 * and fills the totals.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roscopeco.ormdroid.Query;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.Utils;

/**
 * Recap of the timesheet open in TimesheetActivity: normal, overtime 50% and overtime 100% per
 * type of work, and the sums over all types.
 */
public class TimesheetRecapActivity extends BaseHSEQActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_recap);

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// The length of the type array sets the number of buckets, and a type value is an index
		// into it, as in the entry editor's spinner.
		String[] typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work);
		int[] normal = new int[typeOfWorks.length];
		int[] overtime50 = new int[typeOfWorks.length];
		int[] overtime100 = new int[typeOfWorks.length];
		int normalSum = 0, overtime50Sum = 0, overtime100Sum = 0;

		// Only entries whose indexOfTimesheet matches the open sheet are counted.
		for (TimesheetItem entry : TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", TimesheetActivity.timesheetId)).executeMulti())
		{
			int type = entry.getTypeOfWork();
			// Each duration is turned into minutes; e.g. 7 h 30 min gives 30 + 7 * 60 = 450.
			int normalAdd = entry.getNormalWorkingMinutes().intValue() + entry.getNormalWorkingHours().intValue() * 60;
			int overtime50Add = entry.getOvertime50lWorkingMinutes().intValue() + entry.getOvertime50WorkingHours().intValue() * 60;
			int overtime100Add = entry.getOvertime100WorkingMinutes().intValue() + entry.getOvertime100WorkingHours().intValue() * 60;
			// A type outside the array gets no row, but its minutes still reach the sums below, so
			// the sums can be larger than the rows added together.
			if (type >= 0 && type < typeOfWorks.length)
			{
				normal[type] += normalAdd;
				overtime50[type] += overtime50Add;
				overtime100[type] += overtime100Add;
			}
			normalSum += normalAdd;
			overtime50Sum += overtime50Add;
			overtime100Sum += overtime100Add;
		}

		LinearLayout container = (LinearLayout) findViewById(R.id.viewsContainer);
		// Every type gets a row, including types with no time.
		for (int i = 0; i < typeOfWorks.length; i++)
		{
			View row = getLayoutInflater().inflate(R.layout.timesheet_recap_row, container, false);
			((TextView) row.findViewById(R.id.title)).setText(typeOfWorks[i]);
			((TextView) row.findViewById(R.id.summaryNormal)).setText(Utils.getHoursAndMinutesString(normal[i]));
			((TextView) row.findViewById(R.id.summaryOvertime50)).setText(Utils.getHoursAndMinutesString(overtime50[i]));
			((TextView) row.findViewById(R.id.summaryOvertime100)).setText(Utils.getHoursAndMinutesString(overtime100[i]));
			container.addView(row);
		}

		((TextView) findViewById(R.id.normalHours)).setText(Utils.getHoursAndMinutesString(normalSum));
		((TextView) findViewById(R.id.overtime50Hours)).setText(Utils.getHoursAndMinutesString(overtime50Sum));
		((TextView) findViewById(R.id.overtime100Hours)).setText(Utils.getHoursAndMinutesString(overtime100Sum));
	}
}
