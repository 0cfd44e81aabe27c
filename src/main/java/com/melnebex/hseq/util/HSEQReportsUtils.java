/*
 * Static helpers for an Android HSEQ reporting app: marking and checking form fields, formatting
 * text, finding and filling folders on external storage from bundled assets, and building JSON
 * request bodies by hand for SJA/QRA and inspection (IA) reports. Both JSON builders stamp every
 * object with the shared AppConfiguration.UID, pass free text through HSEQUtils.string2Json and
 * turn newlines into "<Br/>". The SJA builder loads its Risk rows from the ORMDroid store, while
 * the IA builder takes its checkpoints from the caller. Every receiver lookup parses the same
 * EMAILS_JSON preference and puts a blank entry at index 0. copyAssetsFilesToSdCard walks the
 * asset tree recursively, creating each folder under TARGET_BASE_PATH before copying the files
 * into it.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQReportsUtils {
	/**
	 * Root folder that assets are copied into and that getTtfName points at; it is computed once
	 * when the class loads and ends in a slash, so relative asset paths are appended directly.
	 */
	public static final String TARGET_BASE_PATH = (Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/HSEQ Report/");

	// Appends a red asterisk to the label text
	public static void setMandatory(TextView label) {
		// The current label text is wrapped in HTML with a non-breaking space and a red asterisk,
		// and Html.fromHtml turns it into styled text; each call adds one more asterisk, so call
		// it once per label.
		String mandatoryString = "<html>" + label.getText()
				+ "<font color=red>&nbsp;*</font></html>";
		label.setText(Html.fromHtml(mandatoryString));
	}
	
	// An empty EditText or a Spinner on its first entry counts as bad
	public static boolean badReportField(Object object){
		boolean badField = false;
		// The class is compared exactly, so subclasses of EditText or Spinner are not matched;
		// they reach the warning branch and return false, meaning valid. The object must not be
		// null.
		if (object.getClass() ==  EditText.class)
		{
			// Text made only of whitespace is empty after trim, so it counts as bad.
			if (((EditText)object).getText().toString().trim().length() == 0)
				badField = true;
		} else
		 if(object.getClass() ==  Spinner.class)
		{
			if (((Spinner)object).getSelectedItemPosition() == 0)
				badField =true;
		} else
		{
			Log.w(HSEQReportsUtils.class.getName(),"Unable to validate field");
		}
		
		return badField;
	}


	/**
	 * Splits only on single spaces and joins the proper-cased words with nothing between them,
	 * capitalising the first word as well; for example "non CONFORMANCE" becomes "Non" +
	 * "Conformance" = "NonConformance". Tabs are not split.
	 */
	public static String toCamelCase(String s) {
		String[] parts = s.split(" ");
		String camelCaseString = "";
		for (String part : parts) {
			camelCaseString = camelCaseString + toProperCase(part);
		}
		return camelCaseString;
	}

	/**
	 * Upper-cases the first character and lower-cases the rest, using the default locale.
	 */
	static String toProperCase(String s) {
		// An empty part (from leading or repeated spaces) stays empty. For example, "near miss"
		// becomes "NearMiss".
		return s.length() == 0 ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}
	
	/**
	 * Compares the external storage state with MEDIA_MOUNTED, so storage mounted read-only
	 * ("mounted_ro") gives false.
	 */
	public static boolean hasSDCard() {
		return android.os.Environment.MEDIA_MOUNTED
				.endsWith(android.os.Environment.getExternalStorageState());
	}

	/**
	 * Returns a hidden folder path under the external storage root, ending in a slash, or null
	 * when storage is not mounted; the folder is not created here, so callers must check for null.
	 */
	public static String getSavingPath() {
		StringBuffer sb = new StringBuffer();
		String path = null;
		if (hasSDCard()) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			sb.append(sdCardDir);
			sb.append("/data/.data/");
			path = sb.toString();
		}
		return path;
	}

	public static void showToast(Context context, String toastText) {
		Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The casts assume the default toast layout: a LinearLayout whose first child is the
		// message TextView.
		LinearLayout toastLayout = (LinearLayout) toast.getView();
		// Text toasts have no view of their own on newer platforms (and under Robolectric).
		if (toastLayout != null) {
			TextView toastTV = (TextView) toastLayout.getChildAt(0);
			// setTextSize with a plain float uses scaled pixels, so the size follows the user's
			// font scale.
			toastTV.setTextSize(23);
		}
		toast.show();
	}

	/**
	 * Each line ending is replaced by the platform separator, so a CRLF file comes back with that
	 * separator in place of CRLF.
	 */
	public static String getContents(File aFile) {
		StringBuilder contents = new StringBuilder();

		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line
				 * MINUS the newline. it returns null only for the END of the
				 * stream. it returns an empty String if two newlines appear in
				 * a row.
				 */
				while ((line = input.readLine()) != null) {
					contents.append(line);
					// Every line, including the last, gets a separator. An empty file gives "",
					// and a missing file or a failed read gives null.
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				// Closing in finally releases the file even when readLine throws, before the catch
				// returns null.
				input.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		return contents.toString();
	}

	/* Copies everything in the assets folder to TARGET_BASE_PATH */
	public static void copyAssetsFilesToSdCard(Context context) {
		// An empty path names the asset root, where the recursive walk starts.
		copyFileOrDir("", context);
	}

	/**
	 * An asset path is treated as a file when AssetManager.list returns no entries, and it is
	 * copied. Otherwise the matching folder is created and every child is visited. An empty asset
	 * folder therefore reaches copyFile, whose open fails and is logged.
	 */
	private static void copyFileOrDir(String path, Context context) {
		AssetManager assetManager = context.getAssets();
		String assets[] = null;
		try {
			Log.i("tag", "copyFileOrDir() ");
			assets = assetManager.list(path);
			if (assets.length == 0) {
				copyFile(path, context);
			} else {
				String fullPath = TARGET_BASE_PATH + path;
				Log.i("tag", "path=" + fullPath);
				File dir = new File(fullPath);
				// The images, sounds and webkit trees are matched by prefix, so a path such as
				// "imagesX" is skipped as well; no folder is made for them. At the root the path
				// is "", which passes every check.
				if (!dir.exists() && !path.startsWith("images")
						&& !path.startsWith("sounds")
						&& !path.startsWith("webkit"))
					if (!dir.mkdirs())
						Log.i("tag", "could not create dir " + fullPath);
				for (int i = 0; i < assets.length; ++i) {
					String p;
					// Children of the root get no leading slash: "" + "forms" gives "forms", while
					// "forms" + "/" + "a.pdf" gives "forms/a.pdf".
					if (path.equals(""))
						p = "";
					else
						p = path + "/";

					// The same prefix test stops the walk from descending into the skipped trees,
					// so none of their files are copied.
					if (!path.startsWith("images")
							&& !path.startsWith("sounds")
							&& !path.startsWith("webkit"))
						copyFileOrDir(p + assets[i], context);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	/**
	 * Writes one asset to the same relative path under TARGET_BASE_PATH; the parent folder must
	 * already exist, and the recursive walk creates it before visiting the files.
	 */
	private static void copyFile(String filename, Context context) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		String newFileName = null;
		try {
			Log.i("tag", "copyFile() " + filename);
			in = assetManager.open(filename);
			// ".jpg" is stripped from the target name
			if (filename.endsWith(".jpg"))
				newFileName = TARGET_BASE_PATH
						+ filename.substring(0, filename.length() - 4);
			else
				newFileName = TARGET_BASE_PATH + filename;
			// For example, "forms/logo.jpg" is written as ".../HSEQ Report/forms/logo".
			// FileOutputStream overwrites any target file that already exists.
			out = new FileOutputStream(newFileName);

			// Copies in 1 KB chunks and writes only the number of bytes each read returned.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
		} finally {
			// Set to null once closed above, so only a failed copy closes them here.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				// The copy has already failed and been logged.
			}
		}

	}

	/**
	 * Creates the base folder when it is missing and ignores the result of mkdirs. It only returns
	 * the font path and does not check that the file exists.
	 */
	public static String getTtfName() {
		File f = new File(TARGET_BASE_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
		return TARGET_BASE_PATH + "arialuni.ttf";
	}
	
	public static String getReportJson(Context context,Report reportObj, String expenseWoName,String your_id, String your_mail){
		String result = "";
	
		return result;
	}

	/**
	 * Maps type codes 1 to 6 to English titles; any other code gives "". The context is not read.
	 */
	private static String getReportTitle(int reportType,Context context) {
		String title = "";

		switch (reportType) {
		case 1:
			title = "Non conformance";
			break;
		case 2:
			title = "Observation";
			break;
		case 3:
			title = "Improvement";
			break;
		case 4:
			title = "Accident";
			break;
		case 5:
			title = "Near miss";
			break;
		case 6:
			title = "Prevention";
			break;
		}
		return title;
	}
	
	/**
	 * Builds one JSON object by string concatenation. isQRA switches four key pairs
	 * (comments/main_task, qra_date/sja_date, process_step/title,
	 * potential_risks/potential_hazards) so one model serves both report kinds. The status is
	 * always "Completed".
	 */
	public static String getSJAJson(SJA _sjaReport, Context context){
		
		StringBuffer result = new StringBuffer();
		
		result.append("{");
		result.append("\"uid\":\"");
		result.append(AppConfiguration.UID);
		result.append("\",");
		
		result.append("\"project_name\":\"");
		result.append(HSEQUtils.string2Json(_sjaReport.getProjectName()));
		result.append("\",");
		
		result.append( _sjaReport.isQRA()?"\"comments\":\"":"\"main_task\":\"");		
		result.append(HSEQUtils.string2Json(_sjaReport.getMainTask()));
		result.append("\",");
		result.append("\"location\":\"");
		result.append(HSEQUtils.string2Json(_sjaReport.getLocation()));
		result.append("\",");
		
		result.append("\"performed_by\":\"");
		result.append(HSEQUtils.string2Json(_sjaReport.getName()));
		result.append("\",");
		
		result.append("\"participants\":\"");
		// A null participants or conclusion value becomes "". Newlines become <Br/> before
		// escaping, so the receiver gets HTML line breaks.
		result.append(HSEQUtils.string2Json(_sjaReport.getParti() != null ? _sjaReport.getParti().replaceAll("\n","<Br/>"):""));   //participants
		result.append("\",");
		
		result.append("\"conclusion\":\"");
		result.append(HSEQUtils.string2Json(_sjaReport.getConclusion() != null ?_sjaReport.getConclusion().replaceAll("\n","<Br/>"):"")); //conclusion
		result.append("\",");
		
		result.append("\"risk_acceptable\":\"");
		// A value of 1 gives "Yes"; every other value gives "No".
		result.append(_sjaReport.getIsTotal() == 1 ? "Yes" : "No");   
		result.append("\",");
		
		result.append( _sjaReport.isQRA()?"\"qra_date\":\"":"\"sja_date\":\"");
		// The date is appended as it is, without escaping.
		result.append(_sjaReport.getDate());
		result.append("\",");

		result.append("\"status\":\"");
		result.append("Completed");
		// No comma follows the status. The subtasks block adds its own leading comma only when
		// there are risks, so with zero risks the object still closes cleanly.
		result.append("\"");
		
		// Risks are fetched by this report's id, and their position in the returned list becomes
		// task_order.
		List<Risk> lstRisk = Entity.query(Risk.class).executeOrderBySort(_sjaReport.getId());
		if(lstRisk.size() > 0)
		{
			result.append(",");
			result.append("\"subtasks\": [");
			for(int i = 0; i < lstRisk.size(); i++){
				Risk risk = lstRisk.get(i);
				// The first element gets no comma and every later one is prefixed with ",{", so
				// there is never a trailing comma.
				if(i == 0){
					result.append("{");
				}else{
					result.append(",{");
				}
				
				result.append("\"uid\":\"");
				result.append(AppConfiguration.UID);
				result.append("\",");
				
				result.append( _sjaReport.isQRA()?"\"process_step\":\"":"\"title\":\"");
				result.append(HSEQUtils.string2Json(risk.getSubtask()));
				result.append("\",");
				
				result.append( _sjaReport.isQRA()?"\"potential_risks\":\"":"\"potential_hazards\":\"");
				result.append(HSEQUtils.string2Json(risk.getDesc() != null ?risk.getDesc().replaceAll("\n", "<Br/>"):""));
				result.append("\",");
				
				result.append("\"action_need\":\"");
				result.append(HSEQUtils.string2Json(risk.getWhichActions() != null ? risk.getWhichActions().replaceAll("\n","<Br/>"):""));
				result.append("\",");
				
				result.append("\"action_performed\":\"");
				// A value of 0 gives "", 1 gives "Yes", and any other value gives "No".
				result.append(risk.getActionPerformed() == 0 ? "" : risk.getActionPerformed() == 1 ? "Yes" : "No");  
				result.append("\",");
				
				result.append("\"risk_value\":\"");                             //green yellow and red
				// 1 gives green, 2 yellow and 3 red; any other value gives "". new_risk_value uses
				// the same mapping.
				result.append(risk.getRiskValue() == 1 ? "green" : risk.getRiskValue() == 2 ? "yellow" : risk.getRiskValue() == 3 ? "red" :"");
				result.append("\",");
				
				result.append("\"new_risk_value\":\"");
				result.append(risk.getNewRiskValue() == 1 ? "green" : risk.getNewRiskValue() == 2 ? "yellow" : risk.getNewRiskValue() == 3 ? "red" :"");
				result.append("\",");
				
				result.append("\"comments\":\"");
				result.append(HSEQUtils.string2Json(risk.getAttr1() != null? risk.getAttr1().replaceAll("\n", "<Br/>"):""));
				result.append("\",");
				
				result.append("\"task_order\":\"");
				// task_order is the zero-based list index as a string; for example, the third risk
				// gets "2".
				result.append(""+i);
				result.append("\"");
				result.append("}");
			}
			result.append("]");
		}
		result.append("}");
		return result.toString();
	}

	/**
	 * Takes its checkpoints from the caller instead of querying them. The receiver fields appear
	 * only when AUTOMAIL_ENABLED is set, and a null receiver value is written as an empty string.
	 */
	public static String getIAJson(IA _iaReport, List<Checkpoint> lstCheckpoints, Context context){

		StringBuffer result = new StringBuffer();

		result.append("{");
		result.append("\"uid\":\"");
		result.append(AppConfiguration.UID);
		result.append("\",");

		if(AppConfiguration.AUTOMAIL_ENABLED == true){
			result.append("\"receiver_mail\":\"");
			if(_iaReport.getEmailAddressReceiver() != null)
				result.append(HSEQUtils.string2Json(_iaReport.getEmailAddressReceiver()));
			else
                result.append("");
			result.append("\",");

			result.append("\"setting_id\":\"");
			if(_iaReport.getSettingIdReceiver() != null)
				result.append(HSEQUtils.string2Json(_iaReport.getSettingIdReceiver()));
			else
                result.append("");
			result.append("\",");
		}

		result.append("\"company\":\"");
		result.append(HSEQUtils.string2Json(_iaReport.getCompany()));
		result.append("\",");

		result.append("\"location\":\"");
		result.append(HSEQUtils.string2Json(_iaReport.getLocation()));
		result.append("\",");

		result.append("\"performed_by\":\"");
		result.append(HSEQUtils.string2Json(_iaReport.getName()));
		result.append("\",");

		result.append("\"participants\":\"");
		result.append(HSEQUtils.string2Json(_iaReport.getParti().replaceAll("\n","<Br/>")));   //participants
		result.append("\",");

		result.append("\"conclusion\":\"");
		result.append(HSEQUtils.string2Json(_iaReport.getConclusion().replaceAll("\n","<Br/>"))); //conclusion
		result.append("\",");


		result.append("\"inspection\":\"");
		// The inspection is identified by its database id from getDbId.
		result.append(_iaReport.getDbId());
		result.append("\",");

		result.append("\"ia_date\":\"");
		result.append(_iaReport.getDate());
		result.append("\",");

		// Any checkpoint answered "no" leaves the inspection in progress
		Checkpoint _chk;
		// For example, checkpoint codes [1, 2, 1] stop the loop at the second entry and give "In
		// Progress". An empty list keeps "Completed".
		String _status = "Completed";
		for(int i = 0; i < lstCheckpoints.size(); i++){
				_chk = lstCheckpoints.get(i);
				if(_chk.getCheckpoint() == 2 ){
					_status = "In Progress";
					break;
				}
		}

		result.append("\"status\":\"");
		result.append(_status);
		result.append("\",");

		if(lstCheckpoints.size() > 0)
		{
			result.append("\"checkpoints\": [");
			Checkpoint chk;
			for(int i = 0; i < lstCheckpoints.size(); i++){
				chk = lstCheckpoints.get(i);
				if(i == 0){
					result.append("{");
				}else{
					result.append(",{");
				}

				result.append("\"uid\":\"");
				result.append(AppConfiguration.UID);
				result.append("\",");

				result.append("\"cp_id\":\"");
				result.append(chk.getDbId());
				result.append("\",");

				result.append("\"cp_value\":\"");
				// cp_value comes from getCheckpointDBValue, while the status and cause use the
				// getCheckpoint code.
				result.append(chk.getCheckpointDBValue());
				result.append("\",");

				result.append("\"cause\":\"");
				// Only code 2 gets a cause, built from the checkpoint index; for example, index 4
				// gives "cause4".
				if(chk.getCheckpoint() == 2){
					result.append("cause"+chk.getCpIndex());
				}else{
					result.append("");
				}
				result.append("\",");

				result.append("\"comments\":\"");
				if(chk.getComment() != null)
				result.append(HSEQUtils.string2Json(chk.getComment().replaceAll("\n","<Br/>")));
				else
                    result.append("");
				result.append("\"");

				result.append("}");
			}
			result.append("]");
		}
		result.append("}");
		return result.toString();
	}
	
	/**
	 * Returns a raw List of Mails. Index 0 is a blank Mails with an empty email, setting id and
	 * name, followed by one Gson-parsed entry per array element in stored order. If the preference
	 * holds something other than a JSON array, the parser or getAsJsonArray throws.
	 */
	public static List getReceiverList(SharedPreferencesHelper sharedPrefs){

		String strMailJson = sharedPrefs.getValue(SharedPreferencesHelper.EMAILS_JSON);
        List<Mails> listMails = new ArrayList<Mails>();;
		Mails mailFirst = new Mails();
		mailFirst.setEmail("");
		mailFirst.setSetting_id("");
        mailFirst.setFull_name("");
		listMails.add(mailFirst);
		if(strMailJson != null && strMailJson.length()> 0)
		{

			Gson gson2 = new Gson();
			JsonParser parser = new JsonParser();
			JsonArray jsonArray = parser.parse(strMailJson).getAsJsonArray();
			Mails[] mails = new Mails[jsonArray.size()+1];
			String[] emailNames = new String[jsonArray.size()+1];
			if(jsonArray.size() > 0){
				emailNames[0] = "";
				for (int i = 0; i < jsonArray.size(); i++) {
					Mails theMail = gson2.fromJson(jsonArray.get(i), Mails.class);
					listMails.add(theMail);
				}
			}
		}

		return listMails;
	}

    /**
     * Builds the same order as getReceiverList, so index i in both lists refers to the same
     * receiver, and index 0 is the blank entry.
     */
    public static List getReceiverFullNameList(SharedPreferencesHelper sharedPrefs){


        String strMailJson = sharedPrefs.getValue(SharedPreferencesHelper.EMAILS_JSON);

        List<String> listMails = new ArrayList<String>();
        listMails.add("");
        if(strMailJson != null && strMailJson.length()> 0)
        {

            Gson gson2 = new Gson();
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(strMailJson).getAsJsonArray();
            Mails[] mails = new Mails[jsonArray.size()+1];
            String[] emailNames = new String[jsonArray.size()+1];
            if(jsonArray.size() > 0){
                emailNames[0] = "";
                for (int i = 0; i < jsonArray.size(); i++) {
                    Mails theMail = gson2.fromJson(jsonArray.get(i), Mails.class);
                    listMails.add(theMail.getFull_name() );
                }
            }
        }
        return listMails;
    }

    /**
     * The preferences are parsed again on every call and the first matching setting id wins. Null
     * arguments or no match give "".
     */
    public static String getFullNameBySettingId(String setting_id, SharedPreferencesHelper sharedPrefs){
        String full_name = "";
        if(setting_id == null || sharedPrefs == null)
            return full_name;

        List<Mails> listMails = HSEQReportsUtils.getReceiverList(sharedPrefs);
        for(int i = 0; i < listMails.size(); i++){
            if(setting_id.equals(listMails.get(i).getSetting_id())){
                full_name = listMails.get(i).getFull_name();
                return full_name;
            }
        }
        return full_name;
    }

    /**
     * The index is a position in getReceiverList, so real receivers start at 1; for example, a
     * match on the second array element returns 2. Null arguments or no match give -1.
     */
    public static int getReceiverIndexBySettingId(String setting_id, SharedPreferencesHelper sharedPrefs){

        if(setting_id == null || sharedPrefs == null)
            return -1;

        List<Mails> listMails = HSEQReportsUtils.getReceiverList(sharedPrefs);
        for(int i = 0; i < listMails.size(); i++){
            if(setting_id.equals(listMails.get(i).getSetting_id())){
                return i;
            }
        }
        return -1;
    }
    
}
