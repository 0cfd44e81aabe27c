package no.melnebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Base of the app's activities: gives every screen the shared preferences helper, the
 * keyboard hiding, the large text fields and the first-run defaults of the settings.
 */
public class BaseHSEQActivity extends Activity {

	protected SharedPreferencesHelper sph;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sph = new SharedPreferencesHelper(this);
	}

	/**
	 * Hides the soft keyboard from whatever view holds the window now.
	 */
	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null)
			view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Stores the defaults of the settings that have never been set: the working day of the
	 * timesheets runs from 08:00 to 16:00 (minutes since midnight, as SettingsFragment keeps them).
	 */
	public void initSPHValues() {
		SharedPreferencesHelper helper = new SharedPreferencesHelper(this);
		if (!helper.getBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, false)) {
			helper.putInt(SharedPreferencesHelper.SETTING10, 8 * 60);
			helper.putInt(SharedPreferencesHelper.SETTING11, 16 * 60);
			helper.putBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, true);
			helper.commit();
		}
	}

	/**
	 * Makes the field open LargeTextActivity (with the title and the field's text) when tapped;
	 * the edited text comes back to onActivityResult under requestCode as the extra "value".
	 */
	public void setupLargeTextField(final EditText field, final String title, final int requestCode) {
		field.setFocusable(false);
		field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseHSEQActivity.this, LargeTextActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("value", field.getText().toString());
				startActivityForResult(intent, requestCode);
			}
		});
	}
}
