/*
 * Wraps one private SharedPreferences file, "hseq" unless another name is given, and one Editor
 * created in the constructor. The `put` methods and `remove` only stage changes on that shared
 * editor. They reach the file, and the getters, only after `commit()` or `apply()`. `removeAll`
 * commits by itself, so it also writes any other staged changes. The string constants are the
 * stored key names, and several serve as prefixes that `removeAll` combines with a record number.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

public class SharedPreferencesHelper {

	/**
	 * The one-argument constructor reads this when it runs. Because the field is not final,
	 * reassigning it changes which file later helpers open.
	 */
	public static String DEFAULT_PREFERENCE_NAME = "hseq";
	
	/**
	 * `removeAll` uses `DATE` and several keys below it as prefixes, appending a record number,
	 * for example "date3".
	 */
	public static String DATE = "date";
	public static String LOCATION = "location";
	public static String DEPARTMENT = "department";
	public static String TYPE_OF_INCIDENT = "typeOfIncident";
	public static String PROJECT_NAME = "projectName";
	public static String DESC = "desc";
	public static String DOIT = "doit";
	public static String PIC_PATH1 = "picPath1";
	public static String PIC_PATH2 = "picPath2";
	public static String PIC_PATH3 = "picPath3";
	public static String PIC_PATH4 = "picPath4";
	public static String PIC_PATH5 = "picPath5";
	public static String PIC_PATH6 = "picPath6";
	public static String PIC_PATH7 = "picPath7";
	public static String PIC_PATH8 = "picPath8";
	public static String EMAIL = "email";
	public static String CONTACT_NAME = "contactName";
	
	/**
	 * The stored key is the string as written, not the constant's name. Changing the string leaves
	 * values saved under the old key unreachable.
	 */
	public static String LANGUAGE = "lanuage";
	
	public static String PHONE_LOCALE = "locale";
	
	public static String TAB_QUICKREPORTS = "tab_quickreports";
	public static String TAB_SJA = "tab_sja";
	public static String TAB_IA = "tab_ia";
	public static String TAB_TIMESHEETS = "tab_timesheets";
	
	//reporting
	public static String SETTING1 = "setting1";
	public static String SETTING2 = "setting2";
	public static String SETTING3 = "setting3";// reportLocation
	//SETTING3 save other infomation if SETTING3 location choose other
	//SETTING3_OTHER= reportLocation + "_string"
	public static String SETTING4 = "setting4";
	public static String SETTING5 = "setting5";
	public static String SETTING6 = "setting6";
	public static String SETTING7 = "setting7";
	public static String SETTING8 = "setting8";
	public static String SETTING9 = "setting9";// reportCompanyName
	public static String SETTING9_INDEX = "setting9_index";// reportCompanyName_index
	//SETTING9_OTHER= reportCompanyName + "_string"
	public static String SETTING10 = "setting10";
	public static String SETTING11 = "setting11";
	public static String SETTING12 = "setting12";
	public static String SETTING13 = "setting13";
	public static String SETTING_LOGO = "settingLogo";
	public static String SETTING_STARTING_ENDING_SET = "setting_starting_ending_set";
	/**
	 * This constant is stored as "setting14". Renaming the constant is harmless, but changing the
	 * string is not.
	 */
	public static String SETTING_EMAIL = "setting14";
	public static String SETTING_COUNTRY = "settingCountry";
	public static String SETTING_COUNTRY_INT = "settingCountryInt";
	
	//Timesheets Schedule
	public static String SETTING_SCHEDULE_SET = "setting_schedule_set"; //if this set, then the following wages will be set else no
	/**
	 * The two digits after "setting_schedule_" follow the constant names. The first digit picks
	 * regular (0), overtime 50 (1) or lunch (2). The second picks Mon–Fri (0), Sat (1) or Sun (2).
	 * For example, overtime 50 on Sunday is "setting_schedule_12".
	 */
	public static String SETTING_REGULAR_MONFRI = "setting_schedule_00"; 
	public static String SETTING_REGULAR_SAT = "setting_schedule_01"; 
	public static String SETTING_REGULAR_SUN = "setting_schedule_02"; 
	public static String SETTING_OVERTIME50_MONFRI = "setting_schedule_10"; 
	public static String SETTING_OVERTIME50_SAT = "setting_schedule_11"; 
	public static String SETTING_OVERTIME50_SUN = "setting_schedule_12"; 
	public static String SETTING_LUNCH_MONFRI = "setting_schedule_20"; 
	public static String SETTING_LUNCH_SAT = "setting_schedule_21"; 
	public static String SETTING_LUNCH_SUN = "setting_schedule_22"; 
	
	//Timesheets Free Credit
	public static String TIMESHEETS_FREE_CREDITS_SET = "timesheets_free_credits_set";
	public static String TIMESHEETS_FREE_CREDITS = "timesheets_free_credits";
	public static String TIMESHEETS_LAST_RESET_TIMESTAMP = "timesheets_last_reset_timestamp";
	public static String EMAILS_JSON = "EMAILS_JSON";
	public static String PREFERENCE_RECEIVER = "PREFERENCE_RECEIVER";
	
	public static String LOGIN = "login";
	// Setting Backup Email
	public static String PREFERENCE_YOUR_EMAIL = "setting61";

	public static String SETTING_LOCATION1 = "setting_locaion1";
	public static String SETTING_LOCATION2 = "setting_locaion2";
	public static String SETTING_LOCATION3 = "setting_locaion3";
	public static  String SETTING_LOCATION1_STRING = "setting_locaion1_str";
	public static String SETTING_LOCATION2_STRING = "setting_locaion2_str";
	public static String SETTING_LOCATION3_STRING = "setting_locaion3_str";
	public static String IA_HELPDIALOG_NEVERSHOWAGAIN = "ia_helpdialog_nevershowagain";


	Context context;
	SharedPreferences sp;
	/**
	 * A single editor serves the whole helper, so staged changes from every `put` call accumulate
	 * until one `commit` or `apply`.
	 */
	SharedPreferences.Editor editor;
	public SharedPreferencesHelper(Context context, String preference_name) {
		if(context==null)
			throw new IllegalArgumentException("The context should be not null");
		
		this.context = context;
		// `MODE_PRIVATE` keeps the file readable only by this app.
		sp = this.context.getSharedPreferences(preference_name,Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public SharedPreferencesHelper(Context context) {
		this(context, DEFAULT_PREFERENCE_NAME);
	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
	}

	/**
	 * These methods take boxed values, so a null passed to `putInt`, `putFloat`, `putBoolean` or
	 * `putLong` throws a NullPointerException when it is unboxed.
	 */
	public void putInt(String key, Integer value) {
		editor.putInt(key, value);
	}

	public void putFloat(String key, Float value) {
		editor.putFloat(key, value);
	}

	public void putBoolean(String key, Boolean value) {
		editor.putBoolean(key, value);
	}

	public void putLong(String key, Long value) {
		editor.putLong(key, value);
	}

	/**
	 * A missing key returns "". A key stored with another type throws ClassCastException, as
	 * SharedPreferences getters do.
	 */
	public String getValue(String key) {
		return sp.getString(key, "");
	}

	/**
	 * `getInt`, `getlong` and `getFloat` return zero for a missing key, which cannot be told apart
	 * from a stored zero.
	 */
	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public long getlong(String key) {
		return sp.getLong(key, 0L);
	}

	public boolean getBoolean(String key, boolean defaut) {
		return sp.getBoolean(key, defaut);
	}

	public float getFloat(String key) {
		return sp.getFloat(key, 0);
	}

	/**
	 * `commit()` writes synchronously and reports success. `apply()` writes in the background and
	 * returns nothing.
	 */
	public boolean commit() {
		return editor.commit();
	}
	
	public void apply() {
		editor.apply();
	}

	public void remove(String key) {
		// Only checks the committed file. A key that was only staged with a `put` stays staged and
		// is not cancelled by this call.
		if (sp.contains(key))
			editor.remove(key);
	}
	public Map<String,?> getAll() {
		return sp.getAll();
	}
	
	/**
	 * For a record number such as 2, this removes "date2", "location2", "department2" and the
	 * other suffixed keys that are present. It then commits at once.
	 */
	public void removeAll(int count) {
		if (sp.contains(DATE + count))
			editor.remove(DATE + count);
		if (sp.contains(LOCATION + count))
			editor.remove(LOCATION+ count);
		if (sp.contains(DEPARTMENT+ count))
			editor.remove(DEPARTMENT+ count);
		if (sp.contains(TYPE_OF_INCIDENT+ count))
			editor.remove(TYPE_OF_INCIDENT+ count);
		if (sp.contains(PROJECT_NAME+ count))
			editor.remove(PROJECT_NAME+ count);
		if (sp.contains(DESC+ count))
			editor.remove(DESC+ count);
		if (sp.contains(PIC_PATH1+ count))
			editor.remove(PIC_PATH1+ count);
		if (sp.contains(PIC_PATH2+ count))
			editor.remove(PIC_PATH2+ count);
		if (sp.contains(PIC_PATH3+ count))
			editor.remove(PIC_PATH3+ count);
		if (sp.contains(EMAIL+ count))
			editor.remove(EMAIL+ count);
		if (sp.contains(CONTACT_NAME+ count))
			editor.remove(CONTACT_NAME+ count);
		if (sp.contains(DOIT+ count))
			editor.remove(DOIT+ count);
		editor.commit();
	}


	public boolean alreadySetup(){
		String setting1 = getValue(SETTING1);
		String setting2 = getValue(SETTING2);
		getValue(SETTING3+"_string");

		// Setup counts as done only when both `SETTING1` and `SETTING2` are non-blank after
		// trimming. A missing key reads as "" and so gives false.
		if(setting1.trim().length() == 0 || setting2.trim().length() == 0){
			return false;
		}else{
			return true;
		}
	}
	
	public byte[] getSettingLogo(){
		byte[] logo = null;
		try{
		   // Decodes the Base64 text stored under `SETTING_LOGO`. If decoding throws, the method
		   // returns null instead.
		   logo = Base64.decode(getValue(SETTING_LOGO), Base64.DEFAULT);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return logo;
	}

}
