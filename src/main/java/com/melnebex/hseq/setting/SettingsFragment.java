/*
 * Shows and edits the app's user settings on one screen, with values kept in the shared
 * preferences helper sph. onCreateView binds the views and hides sections switched off in
 * AppConfiguration. When automail is on, it also starts a background fetch of receiver emails into
 * preferences. onActivityCreated then fills the fields through showData and attaches a click
 * listener to each one. Most listeners open a dialog that commits its value to sph at once and
 * refreshes the fields, through showData or directly, while a language change restarts
 * MasterActivity instead.
 */
package com.melnebex.hseq.setting;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.ilc.R;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

public class SettingsFragment extends BaseHSEQFragment {

	private ASImageButton menuButton, saveButton;

	private EditText etLanguage, etFirstName, etLastName, etCompany, etEmail,
			etCountry, etEmployee, etDepartment, etTabVisibility, etReceiver,
			etYourEmail;
	private EditText etEmailIA, etEmailQuickReports, etEmailSJA,
			etEmailTimesheets;
	private EditText etTimesheetsStartDay, etTimesheetsEndDay;
	private TextView tvVersion;
	private Button buttonTimesheetsSchedule;

	private LinearLayout layoutDefaultEmails, layoutTimesheets;

	/**
	 * Country names from R.array.countries, loaded in onActivityCreated; the country dialog stores
	 * both the name at the chosen position and the position itself.
	 */
	private String[] countries;

	private String[] receiverArray;

	/**
	 * Latest receiver-email JSON, seeded from the cached preference in onCreateView and
	 * overwritten by LoadEmailsThread on a background thread when the fetch succeeds.
	 */
	private String emailJson;

	/**
	 * Fetches the receiver-email list for the current AppConfiguration.UID and caches it under
	 * EMAILS_JSON. It runs off the UI thread because it does network I/O; if the request throws,
	 * the put is never reached and the previously cached value stays in place.
	 */
	private class LoadEmailsThread implements Runnable
	{

		@Override
		public void run()
		{
			try {
				emailJson = new HttpsURLConnectionHelper().getPostData(
						"https://api.mobile-forms.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();

			} catch (Exception e) {
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.settings_fragment, container,
				false);

		// With automail on, the cached copy is loaded immediately and a refresh is started; with
		// it off, the whole automail block is hidden instead.
		if (AppConfiguration.AUTOMAIL_ENABLED)
		{
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			new Thread(new LoadEmailsThread()).start();
		} else
		{
			LinearLayout ll_automail = (LinearLayout) view.findViewById(R.id.ll_automail);
			ll_automail.setVisibility(View.GONE);
		}

		// Every view is looked up here so the listeners and showData, which run from
		// onActivityCreated, can use these fields.
		menuButton = (ASImageButton) view.findViewById(R.id.buttonMenu);
		saveButton = (ASImageButton) view.findViewById(R.id.saveButton);
		etLanguage = (EditText) view.findViewById(R.id.etLanguage);
		etFirstName = (EditText) view.findViewById(R.id.etFirstName);
		etLastName = (EditText) view.findViewById(R.id.etLastName);
		etCompany = (EditText) view.findViewById(R.id.etCompany);
		etEmail = (EditText) view.findViewById(R.id.etEmail);
		etCountry = (EditText) view.findViewById(R.id.etCountry);
		etEmployee = (EditText) view.findViewById(R.id.etEmployee);
		etDepartment = (EditText) view.findViewById(R.id.etDepartment);
		etTabVisibility = (EditText) view.findViewById(R.id.etTabVisibility);
		etReceiver = (EditText) view.findViewById(R.id.etReceiver);
		etYourEmail = (EditText) view.findViewById(R.id.etYourEmail);

		etEmailQuickReports = (EditText) view.findViewById(R.id.etEmailQuickReports);
		etEmailIA = (EditText) view.findViewById(R.id.etEmailIA);
		etEmailSJA = (EditText) view.findViewById(R.id.etEmailSJA);
		etEmailTimesheets = (EditText) view.findViewById(R.id.etEmailTimesheets);

		etTimesheetsStartDay = (EditText) view
				.findViewById(R.id.etTimesheetsStartDay);
		etTimesheetsEndDay = (EditText) view
				.findViewById(R.id.etTimesheetsEndDay);
		buttonTimesheetsSchedule = (Button) view
				.findViewById(R.id.buttonTimesheetsSchedule);

		layoutDefaultEmails = (LinearLayout) view
				.findViewById(R.id.defaultEmailsLayout);
		layoutTimesheets = (LinearLayout) view
				.findViewById(R.id.layoutTimesheets);

		tvVersion = (TextView) view.findViewById(R.id.tvVersion);

		// Single-language builds keep the language field visible but disabled, so its click
		// listener cannot open the language dialog.
		if (!AppConfiguration.HAS_MULTIPLE_LANGS) {
			etLanguage.setEnabled(false);
		}

		// Employee number and department rows, with their divider lines, are hidden when
		// timesheets are off.
		if (!AppConfiguration.TIMESHEETS_ENABLED) {
			view.findViewById(R.id.v_line_department).setVisibility(View.GONE);
			view.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
			view.findViewById(R.id.ll_employee).setVisibility(View.GONE);
			view.findViewById(R.id.ll_department).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be loaded before any country selection, since the country listener indexes into
		// this array.
		countries = getResources().getStringArray(R.array.countries);

		tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));

		// Fills every field from preferences before the listeners are attached.
		showData();

		etLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLanguageDialog();
			}
		});

		etFirstName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first argument picks the preference key the dialog edits: showSettingDialog
				// reads and writes "setting" + index, so 1 here edits "setting1".
				showSettingDialog(1,
						getString(R.string.Users_first_name));
			}
		});

		etLastName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(2,
						getString(R.string.Users_last_name));
			}
		});

		etCompany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(3,
						getString(R.string.Company));
			}
		});

		etEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(14,
						getString(R.string.SettingsEmail));
			}
		});

		etCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();
			}
		});

		etEmployee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(8,
						getString(R.string.SettingsEmployeeNo));
			}
		});

		etDepartment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showSettingDialog(9,
						getString(R.string.SettingsDepartment));
			}
		});

		etReceiver.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showReceiverDialog();
			}
		});

		etYourEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSettingDialog(61,
						getString(R.string.your_email));
			}
		});

		etEmailQuickReports.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingDialog(4,
						getString(R.string.Incident_Report));
			}
		});

		etEmailIA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSettingDialog(5,
						getString(R.string.Inspections_and_Audits));
			}
		});

		etEmailSJA.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(6,
						getString(R.string.Safe_Job_Analyse));
			}
		});

		etEmailTimesheets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingDialog(13,
						getString(R.string.Default_email));
			}
		});

		etTimesheetsStartDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 10 and 11 select the start and end time keys; the picker stores minutes since
				// midnight under "setting" + index.
				showTimePicker(10);
			}
		});

		etTimesheetsEndDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(11);
			}
		});

		buttonTimesheetsSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsScheduleActivity.class));
			}
		});

		etTabVisibility.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTabChoiceDialog();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is written here; each dialog commits its own value when it is confirmed,
				// so this button only gives feedback.
				Toast.makeText(v.getContext(),
						getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
						.show();
			}
		});

		// The cast requires the fragment to be hosted by MasterActivity; any other host throws
		// ClassCastException when the button is tapped.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});
	}

	/**
	 * Rereads the displayed values from sph and recomputes which sections are visible; the dialogs
	 * call it after committing so the screen reflects the change.
	 */
	private void showData()
	{
		showSelectedLanguage();

		etFirstName.setText(sph.getValue(SharedPreferencesHelper.SETTING1));
		etLastName.setText(sph.getValue(SharedPreferencesHelper.SETTING2));
		etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
		etEmail.setText(sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
		etCountry.setText(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
		etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
		etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));

		etTabVisibility.setText(getVisibleModules());

		// Receivers
		HSEQReportsUtils.getReceiverList(sph);
		HSEQReportsUtils.getReceiverFullNameList(sph);
		etReceiver
				.setText(HSEQReportsUtils.getFullNameBySettingId(
						sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER),
						sph));
		etYourEmail.setText(sph
				.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));

		etEmailQuickReports.setText(sph.getValue(SharedPreferencesHelper.SETTING4));
		etEmailIA.setText(sph.getValue(SharedPreferencesHelper.SETTING5));
		etEmailSJA.setText(sph.getValue(SharedPreferencesHelper.SETTING6));
		etEmailTimesheets.setText(sph.getValue(SharedPreferencesHelper.SETTING13));

		etTimesheetsStartDay.setText(Utils.getHoursAndMinutesStringClock(sph
				.getInt(SharedPreferencesHelper.SETTING10)));
		etTimesheetsEndDay.setText(Utils.getHoursAndMinutesStringClock(sph
				.getInt(SharedPreferencesHelper.SETTING11)));

		// Default report emails are hidden only when all three report tabs are turned off; a
		// missing tab flag counts as on because of the true default.
		if (!sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true)
				&& !sph.getBoolean(SharedPreferencesHelper.TAB_IA, true)
				&& !sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true))
		{
			layoutDefaultEmails.setVisibility(View.GONE);
		} else
		{

			layoutDefaultEmails.setVisibility(View.VISIBLE);
		}

		// Because this runs after the tab check, SEND_TO_DB hides the section regardless of the
		// tab flags.
		if (AppConfiguration.SEND_TO_DB) {
			layoutDefaultEmails.setVisibility(View.GONE);
		}

		// Timesheets are offered only for the codes en, no and nb, compared case-insensitively;
		// for example a stored "NO" passes and "de" hides the section.
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean timesheetsLanguageOK =
				lang.equalsIgnoreCase("en")	||
				lang.equalsIgnoreCase("no") ||
				lang.equalsIgnoreCase("nb");

		// The timesheet section needs all three: the feature flag, a supported language and the
		// timesheet tab not switched off.
		if (!AppConfiguration.TIMESHEETS_ENABLED
				|| !timesheetsLanguageOK
				|| !sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true))
		{
			layoutTimesheets.setVisibility(View.GONE);
		} else
		{

			layoutTimesheets.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The country index stored in SETTING_COUNTRY_INT, not the name, is what detects whether the
	 * selection really changed.
	 */
	private void showCountryDialog()
	{
		CountryDialog dialog = new CountryDialog(getActivity(), countries);
		dialog.setListener(new CountryDialog.CountryListener() {
			@Override
			public void onCountrySelected(int position) {
				// Clear country-specific content when the country changes.
				int oldCountryInt = sph.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT);

				// Choosing a different country wipes all local Event, Photo, Photogallery and
				// Infopage rows; picking the same position keeps them. Example: stored 3 and
				// chosen 5 clears all four tables, while stored 3 and chosen 3 clears nothing.
				if (oldCountryInt != position) {
					new Delete().from(Event.class).execute();
					new Delete().from(Photo.class).execute();
					new Delete().from(Photogallery.class).execute();
					new Delete().from(Infopage.class).execute();
				}

				sph.putValue(SharedPreferencesHelper.SETTING_COUNTRY,
						countries[position]);
				sph.putInt(SharedPreferencesHelper.SETTING_COUNTRY_INT, position);
				sph.commit();

				// Refreshes the country field from the name just stored.
				showData();

				// Push registration is repeated on every confirmed selection, whether or not the
				// country changed.
				NetworkService.getInstance().registerDeviceForPush(
						getActivity());

			}
		});
		dialog.show();
	}

	/**
	 * Maps the stored language code to a label in R.array.languages. Null, empty or "en" give
	 * entry 1, "no" gives entry 2, and any other code, "nb" included, falls back to entry 1. Entry
	 * 0 is never shown, in line with the language dialog ignoring position 0.
	 */
	private void showSelectedLanguage()
	{
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);

		String[] languages = getResources().getStringArray(R.array.languages);

		if (lang == null || lang.equals("") || lang.equals("en"))
		{
			lang = languages[1];
		} else
		{
			if (lang.equals("no"))
			{
				lang = languages[2];
			} else
			{
				lang = languages[1];
			}
		}

		etLanguage.setText(lang);
	}

	/**
	 * Opens a 24-hour stepped time picker seeded from the stored minutes for the given index and
	 * writes the picked time back in the same form.
	 */
	private void showTimePicker(final int settingIndex) {
		// Stored value is minutes since midnight
		int cValue = sph.getInt("setting" + settingIndex);
		// Example: 450 stored minutes gives 450 / 60 = 7 hours and 450 % 60 = 30 minutes, so the
		// picker opens at 07:30.
		int cHours = cValue / 60;
		int cMinutes = cValue % 60;

		StepTimePickerDialog dialog = new StepTimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Back to minutes since midnight: 17:45 becomes 17 * 60 + 45 = 1065.
						int nValue = (hourOfDay * 60) + (minute);
						sph.putInt("setting" + settingIndex, nValue);
						sph.commit();

						showData();
					}
				}, cHours, cMinutes, true);

		dialog.show();
	}

	/**
	 * Other screens learn of tab changes through the VISIBLE_TABS broadcast sent on dismiss, and
	 * nothing is sent when the dialog reports no change. The listener is attached after show(),
	 * which still works because dismissal only happens later.
	 */
	private void showTabChoiceDialog() {
		final TabChoiceDialog tabChoiceDialog = new TabChoiceDialog(
				getActivity());
		tabChoiceDialog.show();
		tabChoiceDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (tabChoiceDialog.isSomethingChanged()) {
							getActivity().sendBroadcast(
									new Intent("VISIBLE_TABS"));
							showData();
						}
					}
				});
	}

	/**
	 * Generic free-text editor for the preference "setting" + index. OK commits the text as typed,
	 * empty included, and refreshes the screen; Cancel discards it.
	 */
	private void showSettingDialog(final int index, String title) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.view_edittext, null);
		final EditText editText = (EditText) dialoglayout
				.findViewById(R.id.EditTextInput);
		editText.setText(sph.getValue("setting" + index));

		// Moves the cursor to the end of the prefilled text so editing continues from there.
		if (editText.getText() instanceof Spannable) {
			Spannable spanText = (Spannable) editText.getText();
			Selection.setSelection(spanText, editText.getText().length());
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder
				.setTitle(title)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sph.putValue("setting" + index, editText.getText().toString());
						sph.commit();

						showData();
					}
				}).setNegativeButton("Cancel", null);

		builder.setView(dialoglayout);
		final AlertDialog alert = builder.create();

		// Forces the soft keyboard open once the field gains focus; alert.getWindow() is only
		// usable after create(), which is why the dialog is built before this listener.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					alert.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
									| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});

		alert.show();
	}

	/**
	 * The language is saved as soon as a spinner item is picked, not on OK. The OK button then
	 * restarts MasterActivity with forceSettings=true so the new locale takes effect.
	 */
	private void showLanguageDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.language, null);
		final Spinner spinnerLanguage = (Spinner) dialoglayout
				.findViewById(R.id.spinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.languages,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(adapter);

		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is skipped, including the automatic selection the spinner makes when
				// first shown, so opening the dialog alone changes nothing. Position 1 maps to
				// "en", 2 to "no", and any later position falls back to "en".
				if (position != 0) {
					String lang = "en";
					if (position == 1) {
						lang = "en";
					} else if (position == 2) {
						lang = "no";
					}

					LanguageUtil.setDefaultLocale(getActivity(), lang);
					sph.putValue(SharedPreferencesHelper.LANGUAGE, lang);
					sph.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the only way out is OK, which always restarts the activity even when
		// no language was picked.
		builder
				.setTitle(getResources().getString(R.string.choose_language_title_dialog))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The current activity is finished and a new MasterActivity started with
						// NEW_TASK and CLEAR_TOP, so activities above an existing MasterActivity
						// are cleared.
						getActivity().finish();

						Intent intent = new Intent(getActivity(), MasterActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("forceSettings", true);
						getActivity().startActivity(intent);
					}
				});

		builder.setView(dialoglayout);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds the comma-separated list of enabled modules for the tab field. Each enabled tab
	 * appends its name plus ", ", and the trailing separator is cut at the end. With only two tabs
	 * on, "A, B, " becomes "A, B"; with all off, the result is empty.
	 */
	private String getVisibleModules() {
		String string = "";

		string += sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS,
				true) == true ? getString(R.string.settings_tab_choice_quickreports)
				+ ", "
				: "";
		string += sph.getBoolean(SharedPreferencesHelper.TAB_IA, true) == true ? getString(R.string.Inspections_and_Audits)
				+ ", "
				: "";
		string += sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true) == true ? getString(R.string.Safe_Job_Analyse)
				+ ", "
				: "";

		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean timesheetsLanguageOK =
				lang.equalsIgnoreCase("en")	||
				lang.equalsIgnoreCase("no") ||
				lang.equalsIgnoreCase("nb");

		// Timesheets is listed only under the same feature and language conditions that showData
		// uses for its section.
		if (AppConfiguration.TIMESHEETS_ENABLED && timesheetsLanguageOK) {
			string += sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true) == true ? getString(R.string.settings_timesheets_for_hseq_lowercase)
					+ ", "
					: "";
		}

		if (string.endsWith(", ")) {
			string = string.substring(0, string.length() - 2);
		}

		return string;
	}

	/**
	 * Lets the user pick one receiver. The name list and the Mails list must line up by index,
	 * because spinner position i saves the setting id of mailList entry i.
	 */
	private void showReceiverDialog()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.language, null);
		final Spinner spinnerReceiver = (Spinner) dialoglayout
				.findViewById(R.id.spinner);

		final List<Mails> mailList = HSEQReportsUtils.getReceiverList(sph);
		final List<String> fullNameList = HSEQReportsUtils
				.getReceiverFullNameList(sph);
		// With no receivers the spinner gets no adapter, so its selected position is invalid and
		// OK saves nothing.
		if (fullNameList.size() > 0)
		{
			ArrayAdapter<String> adapterReceiver = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, fullNameList.toArray(new String[fullNameList.size()])); 
			adapterReceiver
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerReceiver.setAdapter(adapterReceiver);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setTitle(
						getResources().getString(R.string.receiver_of_email))
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						int indexReciever = spinnerReceiver
								.getSelectedItemPosition();

						// The bounds check against the name list also rejects the -1 the spinner
						// returns when nothing is selected.
						if (indexReciever >= 0 && fullNameList.size() > indexReciever)
						{
							sph.putValue(
									SharedPreferencesHelper.PREFERENCE_RECEIVER,
									mailList.get(indexReciever).getSetting_id());
							sph.commit();

							// The field is updated directly here instead of through showData.
							etReceiver.setText(fullNameList.get(indexReciever));
						}
					}
				});

		builder.setView(dialoglayout);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
