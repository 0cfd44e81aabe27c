package no.melnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melnebex.hseq.LoginActivity;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Base of the fragments shown in MasterActivity: the shared preferences helper, the login
 * check before creating a report and the "fill in the settings first" dialog.
 */
public class BaseHSEQFragment extends Fragment {

	public interface LoginListener {
		void onLoginSucceeded();
	}

	protected SharedPreferencesHelper sph;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sph = new SharedPreferencesHelper(getActivity());
	}

	/**
	 * Applies the stored language, if any, so texts loaded next come in it.
	 */
	protected void setLanguage() {
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if (lang != null && lang.length() > 0)
			LanguageUtil.setDefaultLocale(getActivity(), lang);
	}

	/**
	 * Runs the listener when login is off or the user is logged in; otherwise opens LoginActivity.
	 */
	public void checkLogin(LoginListener listener) {
		if (!AppConfiguration.LOGIN_ENABLED || sph.getBoolean(SharedPreferencesHelper.LOGIN, false)) {
			listener.onLoginSucceeded();
		} else {
			startActivity(new Intent(getActivity(), LoginActivity.class));
		}
	}

	/**
	 * Tells the user to fill in the settings; "Open settings" asks MasterActivity to show them.
	 */
	public void showSettingsDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.PleaseSettingFirst)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, null)
				.setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getActivity().sendBroadcast(new Intent("OPEN_SETTINGS"));
					}
				})
				.create().show();
	}
}
