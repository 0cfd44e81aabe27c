/*
 * Decides on each launch whether to ask for a store rating. app_launched is meant to be called
 * once per launch: it counts launches and records the first launch time in the apprater
 * preferences, then shows the dialog once both thresholds are met. The dialog's buttons write back
 * to the same preferences: Rate and No, thanks stop all further counting, while Later resets the
 * count.
 */
package com.melnebex.hseq.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import no.melnebex.hseq.ilc.R;

/**
 * Asks the user to rate the app in the store once it has been used for a while (at least
 * DAYS_UNTIL_PROMPT days and LAUNCHES_UNTIL_PROMPT launches); "Later" asks again after as many
 * launches, "No, thanks" and "Rate" never again.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	private static final String PREFS = "apprater";
	private static final String DONT_SHOW_AGAIN = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, nothing is counted or shown again.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		// The stored count starts at 0, so the first launch stores 1.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launchCount);
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		// The first launch time is written only once and never reset, not even by Later.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		// The delay is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, with 24L keeping the product in
		// long arithmetic. For example, launch 7 within the first three days shows nothing, and
		// launch 8 after three days shows the dialog. Closing it without a button changes nothing,
		// so it shows again on the next launch.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.start_rate_title, appName))
				.setMessage(context.getString(R.string.start_rate_message, appName))
				.setPositiveButton(R.string.start_rate_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is saved before the store opens, so the prompt stays off even
						// if the store cannot be reached.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton(R.string.start_rate_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Later sets the count back to 0 but keeps the first launch time. The day
						// condition is then already met, so the prompt returns after
						// LAUNCHES_UNTIL_PROMPT more launches.
						prefs.edit().putLong(LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton(R.string.start_rate_never, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
