/*
 * Hosts six quick-report form buttons plus archive and menu buttons, and keeps the server's form
 * definitions and any pending offline reports in sync. On first view with no stored "HSEQIAEditor"
 * JSON, loadProgress shows a progress dialog while LoadThread fetches both type definitions (and
 * the mail list when automail is on) into sph; mHandlerEditor then dismisses the dialog. Each time
 * the fragment is shown, onHiddenChanged(false) refreshes both definitions in background threads
 * and, when online with sync and database sending on, UploadOfflineReportsThread posts each
 * pending report built by postString, marks it sent, then sends up to three images. A form button
 * stores its number in index, checks login and opens QuickReportActivity with it once setup is
 * done.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportsFragment extends BaseHSEQFragment
{

	private ASButton button1;
	private ASButton button2;
	private ASButton button3;
	private ASButton button4;
	private ASButton button5;
	private ASButton button6;
	private ImageButton archiveButton;
	private ImageButton menuButton;
	

	/**
	 * Number of the last tapped form button, 1 to 6; set before the login check and read later by
	 * open, which passes it as the "index" extra.
	 */
	private int index;
	/**
	 * Raw JSON from the readTypes endpoint, also stored under "HSEQEditor", which postString reads
	 * back to map spinner choices.
	 */
	private String hseqEditorJson;
	/**
	 * Raw JSON from the readIaTypes endpoint, also stored under "HSEQIAEditor"; an empty stored
	 * value is what onCreateView treats as first launch.
	 */
	private String hseqIAEditorJson;
	
	/**
	 * Used both by the first-launch load and by the offline upload; each handler dismisses the
	 * dialog currently held here.
	 */
	private AlertDialog mProgressDialog;

	private void loadProgress()
	{
		mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), "Loading...");
		// The dialog is shown before the thread starts so it stays up for the whole fetch;
		// LoadThread's message to mHandlerEditor dismisses it on success or failure alike.
		mProgressDialog.show();
		new Thread(new LoadThread()).start();
	}
	
    @Override
    public void onHiddenChanged(boolean hidden)
    {
    	super.onHiddenChanged(hidden);
    	if(!hidden)
    	{
    		// Both definitions are refreshed on every show, separately from the first-launch
    		// LoadThread and without a progress dialog; if a fetch throws, the stored JSON stays
    		// as it was.
    		new Thread(new LoadIAEditorTypeThread()).start();
			new Thread(new LoadHSEQEditorTypeThread()).start();
			
			// submit offline-reports to server
			// check offline-reports exists, then send
			if(CommonUtil.isConnecting(getActivity()) && AppConfiguration.SYNC && AppConfiguration.SEND_TO_DB)
			{
				// Reports with upload == 2 are the ones still waiting to be sent; uploadReport
				// sets 1 once the server accepts the form.
				offLineReports = Entity.query(Report.class)
						.where(Query.eql("upload", 2)).execute200OrderByIdDesc();
				// The progress dialog and upload thread only start when something is pending, so
				// an empty result shows nothing.
				if(offLineReports != null && offLineReports.size()>0)
				{
					mProgressDialog = CommonUtil.loadProgressDialog(getActivity(), getResources().getString(R.string.sentingToDatabase));
					mProgressDialog.show();
					new Thread(new UploadOfflineReportsThread()).start();
				}
			}
    	}
    }
	
	/**
	 * Assigned on the UI thread in onHiddenChanged and read by UploadOfflineReportsThread, so it
	 * has to be set before that thread starts.
	 */
	private List<Report> offLineReports;
	private class UploadOfflineReportsThread implements Runnable
	{
		@Override
		public void run()
		{
			Message message = new Message();
			try
			{
				// Reports go one at a time in list order; the first exception ends the loop, so
				// earlier reports are already marked 1 while later ones keep upload == 2 and are
				// picked up again on the next show.
				for (int i = 0; i < offLineReports.size(); i++)
				{
					Report report = offLineReports.get(i);
					uploadReport(report);
				}
				message.what = 1;
			}
			catch (Exception e)
			{
				message.what = 0;
			}
			// what is 1 when every report posted and 0 when one threw; mHandler dismisses the
			// progress dialog in both cases.
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * A Handler built with no arguments is bound to the looper of the thread that creates it, so
	 * the upload thread's message is handled there, where the dialog is dismissed.
	 */
	Handler mHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	if(msg.what == 1)
	        {
	        	// done with uploading
	        }
	        else if(msg.what == 0)
	        {
	        }
	        if(mProgressDialog!=null)
				mProgressDialog.dismiss();
	 }
	};

	/**
	 * Posts one report, then its images. The response must be JSON whose id parses as an int; a
	 * bad or missing id throws before the report is marked, so it stays pending. Example: server
	 * id "57" with only imagePath2 set sends one file named 57_2.jpg.
	 */
	private void uploadReport(Report report) throws Exception
	{
		try
		{
			String response = new HttpsURLConnectionHelper().getPostData(
					AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString(report));
			
			// check response
			Gson gson = new Gson();
            ReturnModel returnModel = gson.fromJson(response, ReturnModel.class);
            int rId = Integer.parseInt(returnModel.getId());
            
            // The report is marked sent as soon as the form is accepted, before any image;
            // exceptions in the image block below are caught and leave this mark in place.
            report.setUpload(1);
			report.save();
            
            // send attach file aswell
            if((report.getImagePath1() != null && report.getImagePath1().length()>0)
            		|| (report.getImagePath2() != null && report.getImagePath2().length()>0)
            		|| (report.getImagePath3() != null && report.getImagePath3().length()>0))
            {
	            // Image paths are stored without folder or extension, so the file read is
	            // FILE_PATH + path + ".jpg"; the same form params, carrying the server id, go with
	            // each file.
	            String mBaseFolderPath = AppConfiguration.FILE_PATH;
				List<String[]> formParams = new ArrayList<String[]>();
		        formParams.add(new String[]{"uid", AppConfiguration.UID});
		        formParams.add(new String[]{"id", rId + ""});
		        formParams.add(new String[]{"report", "quick"});
		        formParams.add(new String[]{"sub_report", "enclosure"});
	            try
	            {
	            	String fileName = "";
					if(report.getImagePath1() != null && report.getImagePath1().length() > 0)
					{
						fileName = mBaseFolderPath + report.getImagePath1() + ".jpg";
						byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileName)));
						// The upload name uses the slot number, not the local name: server id 57
						// gives 57_1.jpg here, 57_2.jpg and 57_3.jpg below.
						response = new HttpsURLConnectionHelper().uploadFile(pictureData, rId + "_" + "1.jpg", formParams, "filename");
						Log.d("upload picture", response);
					}
	            	
					if(report.getImagePath2() != null && report.getImagePath2().length() > 0)
					{
						fileName = mBaseFolderPath + report.getImagePath2() + ".jpg";
						byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileName)));
						response = new HttpsURLConnectionHelper().uploadFile(pictureData, rId + "_" + "2.jpg", formParams, "filename");
						Log.d("upload picture", response);
					}
	            	
					if(report.getImagePath3() != null && report.getImagePath3().length() > 0)
					{
						fileName = mBaseFolderPath + report.getImagePath3() + ".jpg";
						byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileName)));
						response = new HttpsURLConnectionHelper().uploadFile(pictureData, rId + "_" + "3.jpg", formParams, "filename");
						Log.d("upload picture", response);
					}
	            }
	            catch (Exception e)
	            {
	            }
            }
            
		}
		catch (Exception e)
		{
			// Any failure is rethrown wrapped, which UploadOfflineReportsThread turns into what =
			// 0.
			throw new Exception(e);
		}
	}
	
	/**
	 * Builds the body as name=value pairs joined by "&", in the order they were added. Names and
	 * values are URL-encoded as UTF-8.
	 */
	private String postString(Report report) throws UnsupportedEncodingException
    {
    	StringBuffer sb = new StringBuffer();
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("uid", AppConfiguration.UID));
        nvp.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey()));
        nvp.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
        // Form numbers start at 1, so form 1 maps to QUICK_REPORT_TYPE_ID itself; for example, a
        // base of 10 and form 3 give type_id 12.
        nvp.add(new BasicNameValuePair("HrReport[type_id]", "" + (AppConfiguration.QUICK_REPORT_TYPE_ID + report.getIndexOfReport() - 1)));
        nvp.add(new BasicNameValuePair("HrReport[status]", "Open"));
        // The reporter field's name comes from REPORTBY_ID and its value is SETTING1 and SETTING2
        // joined by one space.
        nvp.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));
        
        if (AppConfiguration.AUTOMAIL_ENABLED)
        {
            nvp.add(new BasicNameValuePair("HrReport[receiver_mail]", report.getReceiverMailAddress()));
            nvp.add(new BasicNameValuePair("HrReport[setting_id]", report.getReceiverMailSettingId()));
            nvp.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
        }
        
        List<ReportItem> reportItemList = new ArrayList<ReportItem>();
    	Gson gson = new Gson();
    	JsonParser parser = new JsonParser();
		// The report JSON is expected to be an array of ReportItem objects; any other top-level
		// element adds no item fields, but the fixed fields above are still sent.
		JsonElement el = parser.parse(report.getJson());
		if (el.isJsonArray())
		{
			JsonArray jsonArray = el.getAsJsonArray();
			for (int i = 0; i < jsonArray.size(); i++)
			{
				ReportItem item = gson.fromJson(jsonArray.get(i), ReportItem.class);
				reportItemList.add(item);
			}
		}
		
		// Field definitions for this form from the stored "HSEQEditor" JSON, keyed by database id;
		// needed only to turn spinner positions into option ids.
		Map<String, HSEQField> editorMap = HSEQEditorUtils.getHSEQFieldMap(sph.getValue("HSEQEditor"), report.getIndexOfReport());

        for(int i = 0; i<reportItemList.size() ; i++ )
        {
        	ReportItem item = reportItemList.get(i);
        	// Text and large-text fields send their value as entered; field types other than these
        	// and spinner add nothing.
        	if(item.getFieldType() == ReportItem.FieldTypeEnum.textfield || item.getFieldType() == ReportItem.FieldTypeEnum.largetext)
			{
        		nvp.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", item.getValue()));
        	}
        	else if(item.getFieldType() == ReportItem.FieldTypeEnum.spinner)
        	{
				HSEQField field = editorMap.get(item.getDbId());
				// spinner index is 1-based against the field's options
				int indexOfSpinner = item.getIndex();
				if(field != null)
				{
					ArrayList<HSEQOption> options = field.getOptions();
					// Position 0 and positions past the end are skipped; with 3 options, index 3
					// passes (3 + 1 > 3) and sends the id of options.get(2).
					if(options != null && indexOfSpinner > 0 && options.size() + 1 > indexOfSpinner)
					{
						HSEQOption option = options.get(indexOfSpinner-1);
						nvp.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", option.getId()));
					}
				}
        	}
        }
		
        for (int i = 0; i < nvp.size(); i++)
        {
            NameValuePair valuePair = nvp.get(i);
            // The separator goes before every pair but the first, so the body has no leading or
            // trailing "&".
            if (i != 0)
                sb.append("&");
            sb.append(URLEncoder.encode(valuePair.getName(), "UTF-8"));
            sb.append("=");
            // String.valueOf turns a null value into the text "null" before it is encoded.
            sb.append(URLEncoder.encode(String.valueOf(valuePair.getValue()), "UTF-8"));
        }
        return sb.toString();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// An empty "HSEQIAEditor" value is taken as first launch, so the blocking load with its
		// progress dialog runs only then; later shows refresh quietly in onHiddenChanged.
		if(sph.getValue("HSEQIAEditor").length() == 0)
		{
			// first launch and there is no json
			// load from server
			loadProgress();
		}

		View view = inflater.inflate(R.layout.quick_reports_fragment, container, false);
		
		button1 = (ASButton) view.findViewById(R.id.form1);
		button2 = (ASButton) view.findViewById(R.id.form2);
		button3 = (ASButton) view.findViewById(R.id.form3);
		button4 = (ASButton) view.findViewById(R.id.form4);
		button5 = (ASButton) view.findViewById(R.id.form5);
		button6 = (ASButton) view.findViewById(R.id.form6);
		
		archiveButton = (ImageButton) view.findViewById(R.id.archiveButton);
		
		menuButton = (ImageButton) view.findViewById(R.id.buttonMenu);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Each number is the form index later handed to QuickReportActivity, matching views form1
		// to form6.
		onButtonClickListener(button1, 1);
		onButtonClickListener(button2, 2);
		onButtonClickListener(button3, 3);
		onButtonClickListener(button4, 4);
		onButtonClickListener(button5, 5);
		onButtonClickListener(button6, 6);
		
		archiveButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), ReportsArchiveActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MasterActivity)getActivity()).toggle();
			}
		});
		
		// onHiddenChanged is only called when the hidden state changes, not for the first display,
		// so it is called here to start the first refresh and offline upload.
		onHiddenChanged(false);
	}

	private void onButtonClickListener(ASButton button, final int i)
	{
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// index is stored before the login check because open runs later, in the callback,
				// and reads it from there.
				QuickReportsFragment.this.index = i;
				checkLogin(new BaseHSEQFragment.LoginListener()
				{
					@Override
					public void onLoginSucceeded()
					{
						open();
					}
				});
			}
		});
	}
	
	private void open()
	{
		// Until setup is complete the settings dialog is shown instead, and no report screen
		// opens.
		if(!sph.alreadySetup())
		{
			showSettingsDialog();
		}
		else
		{
			Intent intent = new Intent(getActivity(), QuickReportActivity.class);
			intent.putExtra("index", index);
			getActivity().startActivity(intent);
		}
	}
		
    /**
     * Receives LoadThread's result; what 1 and what 0 are handled the same, by dismissing the
     * dialog.
     */
    private Handler mHandlerEditor = new Handler()
	{
	   @Override
	    public void handleMessage(Message msg)
	   {
            if(mProgressDialog!=null)
				mProgressDialog.dismiss();
	    }
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Either orientation re-applies the saved language through LanguageUtil; a null or empty
		// language leaves the locale alone.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if (lang == null || lang.length() < 1)
				return;

			LanguageUtil.setDefaultLocale(getActivity(), lang);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if (lang == null || lang.length() < 1)
				return;

			LanguageUtil.setDefaultLocale(getActivity(), lang);
		}
	}
	
	private class LoadIAEditorTypeThread implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				// load from server
				hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(
						AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQIAEditor", hseqIAEditorJson);
				sph.commit();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private class LoadHSEQEditorTypeThread implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				// load from server
				hseqEditorJson = new HttpsURLConnectionHelper().getPostData(
						AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQEditor", hseqEditorJson);
				sph.commit();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private class LoadThread implements Runnable
	{

		@Override
		public void run()
		{
			Message message = new Message();
			
			try
			{
				// load from server
				hseqIAEditorJson = new HttpsURLConnectionHelper().getPostData(
						AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + AppConfiguration.UID, "");
				// Both definitions and the optional mail list are committed together once every
				// fetch succeeds; if any fetch throws, commit is skipped and what is 0.
				sph.putValue("HSEQIAEditor", hseqIAEditorJson);
				
				hseqEditorJson = new HttpsURLConnectionHelper().getPostData(
						AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + AppConfiguration.UID, "");
				sph.putValue("HSEQEditor", hseqEditorJson);
				
				if (AppConfiguration.AUTOMAIL_ENABLED)
		        {
					String emailJson = new HttpsURLConnectionHelper().getPostData(
							"https://www.reports.example/sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");
					// save email list to sph
					sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
		        }
				sph.commit();
				message.what = 1;
			}
			catch (Exception e)
			{
				message.what = 0;
				e.printStackTrace();
			}
			mHandlerEditor.sendMessage(message);
		}
	}
}
