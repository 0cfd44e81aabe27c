/*
 * Holds the app's settings as static fields with built-in defaults, and `init(Context)` overwrites
 * a subset of them when the running package name equals one specific value. The fields are plain
 * mutable statics, so every reader sees whatever value was assigned last. `FILE_PATH` is derived
 * from `CommonUtil.getDefaultCaremaPath()` and `CUSTOMER_NAME`. For that reason it is computed
 * once at class load and again inside `init`.
 */
package no.melnebex.utils;

import android.content.Context;

import java.io.File;

//Configuration which can be different by different app
public class AppConfiguration {
	public static String GOOGLE_PUSH_KEY = "";
	public static String BASE_DOMAIN = "http://www.incidentlog.example/";
	public static String GOOGLE_DRIVE_URL = "https://drive.google.com/folderview?id=YOUR_FOLDER_ID&usp=sharing";

	public static boolean TIMESHEETS_ENABLED = true; 
	public static boolean APP_RATE_ENABLED = false;
	public static boolean PUSH_ENABLED = false;
	public static boolean HSEQEDITOR_ENABLED = false;
	public static boolean CUSTOM_MAIL_PDF = true;
	
	public static boolean LOGIN_ENABLED = true;
	
	public static boolean AUTOMAIL_ENABLED = false;
	public static boolean EMAIL_ENABLED = true;
	public static boolean ENCLOSED_XML_TO_MAIL = false;
	public static boolean HAS_MULTIPLE_LANGS = false;
	public static boolean CREATE_QUICKRPORT_FROMSJAIA = true;
	public static boolean TIME_DEFAULT_NOW_QUICKREPORT = true;
	public static boolean SEND_TO_DB = true;
	public static boolean SYNC = false;
	public static boolean LOGIN_BY_HSEQREPORTS = false;

	public static String LOGIN_USERNAME = "";
	public static String LOGIN_PASSWORD = "";
	public static String DEFAULT_LANG = "no";
	public static String APP_NAME = "HSEQ";
	public static String CUSTOMER_NAME = "Acme";
	/**
	 * Static initializers run in textual order, so this reads the `CUSTOMER_NAME` assigned just
	 * above and yields "<camera path>.hseq/Acme/". It does not follow later changes to
	 * `CUSTOMER_NAME`, which is why `init` rebuilds it.
	 */
	public static String FILE_PATH = CommonUtil.getDefaultCaremaPath() + ".hseq" + File.separator + AppConfiguration.CUSTOMER_NAME + File.separator;
	public static String UID = "138";
	public static String REPORTBY_ID = "t11";
	public static int QUICK_REPORT_TYPE_ID = 5;

	/**
	 * This is the only final field in the class; every other setting can be reassigned at run
	 * time.
	 */
	public static final int PHOTO_SIZE = 600;

	private static AppConfiguration single = null;
	private AppConfiguration(){
	}
	/**
	 * Creates the instance on the first call and returns that same object afterwards. Because
	 * `init` writes static fields, the effect is the same whichever instance it is called on.
	 */
	public static AppConfiguration getInstance(){
		if(single == null)
			single = new AppConfiguration();
		return single;
	}

	/**
	 * `init` must run before other code reads these fields, or that code sees the defaults.
	 * `getPackname` returns "" when the lookup fails, so in that case, as for any other package
	 * name, nothing is changed.
	 */
	public void init(Context context){
		String packname = CommonUtil.getPackname(context);
		if(packname.equals("no.melnebex.hseq.ilc")){
			GOOGLE_DRIVE_URL = "https://drive.google.com/folderview?id=YOUR_FOLDER_ID&usp=sharing";
			TIMESHEETS_ENABLED = true; 
			AUTOMAIL_ENABLED = true;

			SEND_TO_DB = true;
			EMAIL_ENABLED = false;
			ENCLOSED_XML_TO_MAIL = false;
			HAS_MULTIPLE_LANGS = true;

			SYNC = false;

			LOGIN_USERNAME = "demo_user";
			LOGIN_PASSWORD = "YOUR_PASSWORD";
			
			DEFAULT_LANG = "no";
			APP_NAME = "Northwind HSEQ";
			CUSTOMER_NAME = "Northwind";
			UID = "468";
			REPORTBY_ID = "t11";
			QUICK_REPORT_TYPE_ID = 361;
			// `CUSTOMER_NAME` was just set to "Northwind", so the path becomes "<camera
			// path>.hseq/Northwind/".
			FILE_PATH = CommonUtil.getDefaultCaremaPath() + ".hseq" + File.separator + CUSTOMER_NAME + File.separator;

		}

	}
}
