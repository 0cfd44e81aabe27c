/*
 * Shows a title-less dialog with four checkboxes that decide which tabs appear, each backed by a
 * boolean preference that defaults to true. Each toggle writes and commits its preference at once
 * and raises the somethingChanged flag, so the save button only confirms with a toast and closes
 * the dialog. The text label beside each box forwards its clicks to that checkbox. The timesheets
 * row is hidden unless the feature flag is on and the stored language is English or Norwegian.
 * After the dialog closes, a caller can read isSomethingChanged to decide whether to refresh its
 * tabs.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class TabChoiceDialog extends Dialog {
    /**
     * Set by any checkbox listener once the user toggles a box and never reset, so it stays true
     * even when a box is toggled back to its starting state.
     */
    private boolean somethingChanged;
    /**
     * Kept from the constructor to build the preferences helper and to read the success string.
     */
    private Context context;
    private SharedPreferencesHelper sph;
    private CheckBox checkboxQuickReports, checkboxSJA, checkboxIA, checkboxTimesheets;
    private TextView tvQuickReports, tvSJA, tvIA, tvTimesheets;
    private LinearLayout llTimesheets;
    private ASImageButton saveButton;

    public TabChoiceDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Reports whether any tab preference was written while the dialog was open; for example,
     * toggling SJA off and then on again still returns true.
     */
    public boolean isSomethingChanged() {
        return somethingChanged;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_choice_dialog);

        checkboxQuickReports = (CheckBox) findViewById(R.id.checkboxQuickReports);
        checkboxSJA = (CheckBox) findViewById(R.id.checkboxSJA);
        checkboxIA = (CheckBox) findViewById(R.id.checkboxIA);
        checkboxTimesheets = (CheckBox) findViewById(R.id.checkboxTimesheets);

        tvQuickReports = (TextView) findViewById(R.id.tvQuickReports);
        tvSJA = (TextView) findViewById(R.id.tvSJA);
        tvIA = (TextView) findViewById(R.id.tvIA);
        tvTimesheets = (TextView) findViewById(R.id.tvTimesheets);

        llTimesheets = (LinearLayout) findViewById(R.id.llTimesheets);

        saveButton = (ASImageButton) findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written here: every checkbox change was already committed, so this
                // only confirms and closes.
                Toast.makeText(v.getContext(), context.getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        /*
         * Prepare Shared Preferences file.
         * All tabs are visible as default.
         */
        sph = new SharedPreferencesHelper(context);

        // Timesheets is only available in english or norwegian
        String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
        // Matches "en", "no" and "nb" without regard to case; for example "NB" passes, while "sv"
        // hides the row.
        boolean supportedLang = lang.equalsIgnoreCase("en") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb");
        // Only the row is hidden; the timesheets checkbox is still loaded from preferences below,
        // so its stored value is kept.
        if (!AppConfiguration.TIMESHEETS_ENABLED || !supportedLang)
            llTimesheets.setVisibility(View.GONE);

        // Initial states are set before the listeners are attached, so restoring saved values
        // neither writes preferences nor marks the dialog as changed.
        checkboxQuickReports.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true));
        checkboxSJA.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true));
        checkboxIA.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true));
        checkboxTimesheets.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true));

        checkboxQuickReports.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Commits right away, so the choice persists even if the dialog is dismissed
                // without pressing save.
                sph.putBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, isChecked);
                sph.commit();
                somethingChanged = true;
            }
        });

        checkboxSJA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sph.putBoolean(SharedPreferencesHelper.TAB_SJA, isChecked);
                sph.commit();
                somethingChanged = true;
            }
        });

        checkboxIA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sph.putBoolean(SharedPreferencesHelper.TAB_IA, isChecked);
                sph.commit();
                somethingChanged = true;
            }
        });

        checkboxTimesheets.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sph.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, isChecked);
                sph.commit();
                somethingChanged = true;
            }
        });

        tvQuickReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the box, which fires its change listener and so saves the
                // new state.
                checkboxQuickReports.performClick();
            }
        });

        tvSJA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxSJA.performClick();
            }
        });

        tvIA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxIA.performClick();
            }
        });

        tvTimesheets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxTimesheets.performClick();
            }
        });

    }
}
