package no.melnebex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: app version, network, storage, report field checks and
 * the formatting of dates and hours.
 */
public class Utils {

	/** Folder where the generated PDF files are written. */
	public static final String TARGET_BASE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/HSEQ Report/";

	/** Month names, indexed like Calendar.MONTH. */
	public static final String[] months = { "January", "February", "March", "April", "May",
			"June", "July", "August", "September", "October", "November", "December" };

	public static String getAppVersionString(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getAppVersionInt(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isWifiNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * An empty EditText or a Spinner still on its first (prompt) entry is a bad field.
	 */
	public static boolean badReportField(Object field) {
		if (field instanceof EditText)
			return ((EditText) field).getText().toString().trim().length() == 0;
		if (field instanceof Spinner)
			return ((Spinner) field).getSelectedItemPosition() == 0;
		return false;
	}

	/**
	 * Formats a date for the given language: "dd.MM.yyyy" for Norwegian, "dd/MM/yyyy" otherwise.
	 */
	public static String formatDate(String lang, Date date) {
		boolean norwegian = lang == null || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("nb");
		String pattern = norwegian ? "dd.MM.yyyy" : "dd/MM/yyyy";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** A duration in minutes as hours and minutes, e.g. 555 gives "9h 15m". */
	public static String getHoursAndMinutesString(int minutes) {
		return (minutes / 60) + "h " + (minutes % 60) + "m";
	}

	/** Minutes since midnight as a clock time, e.g. 510 gives "08:30". */
	public static String getHoursAndMinutesStringClock(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
