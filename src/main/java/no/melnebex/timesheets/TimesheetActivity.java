/*
 * Edits one timesheet record and its entries, then exports it as a landscape PDF and hands it to
 * an email app. onCreate loads the Timesheet whose id arrives in the intent, fills the header
 * fields, and wires date pickers, the entry list, the signature image and the buttons. Header
 * edits stay in the views and in mPeriodStart, mPeriodEnd and mDate until saveTimesheet copies
 * them into the record. Back, add-signature and send all call saveTimesheet first. Sending
 * validates the form, shows a progress dialog and runs LoadThread, which saves, writes the PDF and
 * posts a result code to mHandler; on success mHandler builds the email intent on the UI thread
 * and marks the record as sent.
 */
package no.melnebex.timesheets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.roscopeco.ormdroid.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class TimesheetActivity extends BaseReportActivity
{
	/**
	 * Static so the id outlives this instance; onCreate overwrites it from the intent extra, and
	 * the add-entry handler filters its query by it.
	 */
	public static long timesheetId;
	/**
	 * Set just before each start of TimesheetEntryActivity, either from a tapped row or from the
	 * newest saved item; that intent carries no extras of its own.
	 */
	public static long entryId;
	/**
	 * True while the list is in edit mode, where each row shows its remove button; toggled by
	 * buttonEdit and cleared by buttonAddEntry.
	 */
	public boolean isEdit = false;
	
	/**
	 * Times Roman at 12pt is the base; every PDF font below copies its family and either its style
	 * or the bold style, changing only the size.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font boldFont9 = new Font(baseBoldFont.getFamily(), 9, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());
    /**
     * Padding for the header, detail and signature cells of the PDF; the summary and entry tables
     * use the smaller value below.
     */
    private static int CELL_PADDING_WIDTH = 9;
    private static int CELL_SMALL_PADDING_WIDTH = 5;
	
	/**
	 * Labels for work types from a string array, indexed by TimesheetItem.getTypeOfWork() both in
	 * the list rows and in the PDF.
	 */
	private String[] typeOfWorks;
	
	private TextView tvSummaryNormal, tvSummaryOvertime50, tvSummaryOvertime100;
    
	private LinearLayout entriesContainer;
	private EditText etName, etCompany, etEmployee, etDepartment, etPeriodStart, etPeriodEnd, etDate;
	private ImageView fv1;
	private ImageButton removeSign1, addSign1;
	private	Button buttonSend, buttonAddEntry, buttonEdit, buttonViewDetails, buttonClear;
	private ASImageButton buttonBack;
	
	private Timesheet timesheet;
	/**
	 * Dates kept as strings of epoch milliseconds, the same form the record stores and that
	 * Long.parseLong reads back when formatting for display or the PDF.
	 */
	private String mPeriodStart, mPeriodEnd, mDate;
	
	public final static int SIGNATURE1 = 1;
	
    /**
     * Created in loadProgress before the worker thread starts, so it is already set when
     * handleMessage dismisses it.
     */
    private AlertDialog mProgressDialog;
    /**
     * Bound to the thread that creates the activity, so messages from LoadThread are handled on
     * the UI thread, where starting an activity and showing a Toast are allowed.
     */
    Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg)
    	{
    		// Dismissed for both outcomes; what is 1 when LoadThread saved and wrote the PDF, and
    		// 0 when either step threw.
    		mProgressDialog.dismiss();
    		if (msg.what == 1)
    		{
    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    			emailIntent.setType("text/plain");
    			
    			//Title
    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getName());

    			//To
    			String emailTo = sph.getValue(SharedPreferencesHelper.SETTING13);
    			// A missing or empty setting adds no recipient, leaving the address for the user
    			// to fill in the email app.
    			if (emailTo != null && emailTo.length() > 0)
    			{
    				if (emailTo.indexOf(";") > -1)
    					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo.split(";"));
    				else
    					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
    			}
    			
    			//Body
    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());
    			
    			// getFileName rebuilds the path from the current field texts, so it matches the
    			// file generatePDF just wrote only while those fields are unchanged.
    			File file = new File(getFileName());
    		
    			Log.d("file", file.getAbsolutePath());
    			
    			// ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of Uri, even for one
    			// attachment.
    			ArrayList<Uri> uris = new ArrayList<Uri>();
    			Uri uri = Uri.fromFile(file);
    			uris.add(uri);
    			
    			if (uris.size() > 0)
    			{
    				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uris);
    			}
    			
    			// The chooser returns at once; the record below is marked sent when the chooser
    			// opens, not when an email is actually sent.
    			startActivity(Intent.createChooser(emailIntent, "Email:"));
    			
    			timesheet.setSent(1);
    			// The timestamp is stored as a string of epoch milliseconds, like the other dates
    			// on the record.
    			timesheet.setSentTimestamp(Long.toString(System.currentTimeMillis()));
    			timesheet.save();
    		}
    		else if (msg.what == 0)
    		{
    			Toast.makeText(TimesheetActivity.this, getString(no.melnebex.hseq.ilc.R.string.failToDatabase), Toast.LENGTH_LONG).show();
    		}
    	}
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_details);
        
        // The caller must pass the id as a long extra named "timesheetId"; getExtras() returns
        // null when the intent has no extras at all.
        timesheetId = getIntent().getExtras().getLong("timesheetId");
        // execute() returns a single Timesheet; every later use of timesheet relies on this lookup
        // finding the row.
        timesheet = Timesheet.query(Timesheet.class).where(Query.eql("id", timesheetId)).execute();
        
    	typeOfWorks = getResources().getStringArray(R.array.timesheet_type_of_work);
        
        tvSummaryNormal = (TextView) findViewById(R.id.summaryNormal);
        tvSummaryOvertime50 = (TextView) findViewById(R.id.summaryOvertime50);
        tvSummaryOvertime100 = (TextView) findViewById(R.id.summaryOvertime100);
        etName = (EditText)findViewById(R.id.editTextName);
        etCompany = (EditText)findViewById(R.id.editTextCompany);
        etEmployee = (EditText)findViewById(R.id.editTextEmployee);
        etDepartment = (EditText)findViewById(R.id.editTextDepartment);
        etPeriodStart = (EditText)findViewById(R.id.editTextPeriodStart);
        etPeriodEnd = (EditText)findViewById(R.id.editTextPeriodEnd);
        etDate = (EditText)findViewById(R.id.editTextDate);
        buttonBack = (ASImageButton)findViewById(R.id.buttonBack);
        buttonAddEntry = (Button)findViewById(R.id.addNewEntry);
        buttonViewDetails = (Button)findViewById(R.id.viewDetails);
        buttonClear = (Button)findViewById(R.id.buttonClear);
        buttonSend = (Button) findViewById(R.id.buttonSent);
        buttonEdit = (Button)findViewById(R.id.buttonEdit);
        entriesContainer = (LinearLayout)findViewById(R.id.entriesContainer);
        
        // TYPE_NULL keeps the soft keyboard from opening, so these fields are set only through the
        // date picker their click listeners open.
        etPeriodStart.setInputType(InputType.TYPE_NULL);
        etPeriodEnd.setInputType(InputType.TYPE_NULL);
        etDate.setInputType(InputType.TYPE_NULL);
        
        etPeriodStart.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showDateDialog(etPeriodStart);
			}
		});
        
        etPeriodEnd.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showDateDialog(etPeriodEnd);
			}
		});
        
        etDate.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				showDateDialog(etDate);
			}
		});
        
        buttonBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Saves the header before closing so edits made on this screen are not lost.
				saveTimesheet();
				finish();
			}
		});
        
        buttonClear.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(v.getContext());
		    	builder.setTitle(getString(R.string.clear_alert_title));
		    	builder.setMessage(getString(R.string.clear_alert_message));
                
				builder.setNegativeButton(getString(R.string.clear_no_message), null);
				
				builder.setPositiveButton(getString(R.string.clear_yes_message), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing restores the name, company, employee number and department from
						// the stored settings rather than blanking them; the name joins two
						// settings with a space.
						etName.setText(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2));
						etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
						etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
						etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
						etPeriodStart.setText("");
						etPeriodEnd.setText("");
						etDate.setText("");
						// The three dates are reset to the current time in milliseconds while
						// their text fields are emptied, so the stored values and the visible text
						// differ until a date is picked again.
						mPeriodStart = Long.toString(new Date().getTime());
						mPeriodEnd = Long.toString(new Date().getTime());
						mDate = Long.toString(new Date().getTime());
						
						// Runs the remove-signature listener, clearing both the image and the
						// signature file name on the record.
						removeSign1.performClick();
						
						entriesContainer.removeAllViews();
						
						// Entries are deleted from the database at once, while the header changes
						// reach the database only at the next saveTimesheet.
						for (TimesheetItem item : TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti())
						{
							item.delete();
						}
					}
				});
				
				builder.setCancelable(false);
				builder.show();
			}
		});
        
        buttonAddEntry.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Leaving edit mode first redraws the list without remove buttons; buttonEdit
				// keeps whatever label it last showed.
				if (isEdit)
				{
					isEdit = false;
					updateEntries();
				}
				
				TimesheetItem entry = new TimesheetItem();
				entry.init(timesheet.getId(), sph.getValue(SharedPreferencesHelper.LANGUAGE), TimesheetActivity.this);
				// The item must be saved so the database assigns its id before the query below can
				// find it.
				entry.save();
				
				// Ordered by id and the last element taken, so this relies on the new item having
				// the highest id among this timesheet's items; e.g. ids 4, 7, 12 give entryId 12.
				List<TimesheetItem> timesheetItemList = TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheetId)).orderBy("id").executeMulti();
				entryId = timesheetItemList.get(timesheetItemList.size()-1).getId();
				
				Intent intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
				startActivity(intent);
				
				// Runs before the started activity is visible, so the list already shows the new
				// blank item; onResume redraws it again on return.
				updateEntries();
			}
		});
        
        buttonViewDetails.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(TimesheetActivity.this, TimesheetRecapActivity.class);
				startActivity(intent);
			}
		});
        
        buttonEdit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The label shows the action the next tap performs: "Done" while edit mode is on,
				// "Edit" while it is off.
				if (isEdit)
					buttonEdit.setText(R.string.Edit);
				else
					buttonEdit.setText(R.string.Done);
				
				isEdit = !isEdit;
				
				updateEntries();
			}
		});
        
        fv1 = (ImageView)findViewById(R.id.signature);
		// Drawing cache lets the view's current bitmap be read back later.
		fv1.setDrawingCacheEnabled(true);
		// Must run after fv1 is looked up, since it sets that view's layout parameters.
		setSignsSize();
		
		removeSign1 = (ImageButton)findViewById(R.id.buttonClearSignature);
		addSign1 = (ImageButton)findViewById(R.id.buttonAddSignature);
		
		removeSign1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Clears the record's signature in memory only; it reaches the database with the
				// next save.
				fv1.setImageBitmap(null);
				timesheet.setSignature(null);
			}
		});
		
		addSign1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Saved first so header edits survive while SignActivity is in front.
				saveTimesheet();
				Intent intent = new Intent(TimesheetActivity.this, SignActivity.class);
				// SignActivity is given the file name to write; onActivityResult sets the same
				// "timesheet_<id>.jpg" name on the record, so the two must stay in sync.
				intent.putExtra("signatureName", "timesheet_" + timesheet.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
			}
		});
		
        hideKeyboard();
        
        // These three are copied before the text fields are filled, so saveTimesheet writes back
        // the stored values when no date is picked.
        mPeriodStart = timesheet.getPeriodStart();
        mPeriodEnd = timesheet.getPeriodEnd();
        mDate = timesheet.getDate();
        etName.setText(timesheet.getName());
        etCompany.setText(timesheet.getCompany());
        etEmployee.setText(timesheet.getEmployeeNo());
        etDepartment.setText(timesheet.getDepartment());
        
        // A null date leaves its field empty; a non-null value must parse as epoch milliseconds or
        // Long.parseLong throws here.
        if (timesheet.getPeriodStart() != null)
        	etPeriodStart.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getPeriodStart()))));
        
        if (timesheet.getPeriodEnd() != null)
        	etPeriodEnd.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getPeriodEnd()))));
        
        if (timesheet.getDate() != null)
        	etDate.setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(timesheet.getDate()))));
		
        String mBaseFolderPath = AppConfiguration.FILE_PATH;
        // The stored signature is a file name relative to AppConfiguration.FILE_PATH; an
        // unreadable file only logs the exception and leaves the image empty.
        if (timesheet.getSignature() != null && timesheet.getSignature().length() > 0)
        {
        	String mFilePath = mBaseFolderPath + timesheet.getSignature();
        	File file = new File(mFilePath);
        	// try-with-resources closes the stream after decoding; decodeStream returns null for
        	// data it cannot decode, which leaves the view without an image.
        	try (InputStream in = file.toURL().openStream())
        	{
        		fv1.setImageBitmap(BitmapFactory.decodeStream(in));
        	}
        	catch (Exception e)
        	{
        		Log.d("getBitmap", e.getMessage());
        	}
        }
        
        buttonSend.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				sendEmail();
			}
		});
	}
	
	/**
	 * Each call queries the database again; all items whose indexOfTimesheet equals this
	 * timesheet's id are returned, sorted by String.compareTo on their stored date values.
	 */
	private List<TimesheetItem> getEntries()
	{
		List<TimesheetItem> items = TimesheetItem.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti();
		Collections.sort(items, new Comparator<TimesheetItem>()
		{
			public int compare(final TimesheetItem entry1, final TimesheetItem entry2)
			{
				return entry1.getDate().compareTo(entry2.getDate());
			}
		});
		
		return items;
	}
	
	/**
	 * Rebuilds the list from scratch, so rows never pile up across calls, and recomputes the three
	 * totals in the same pass.
	 */
	private void updateEntries()
	{
		entriesContainer.removeAllViews();
		// Totals are kept in minutes and formatted at the end; e.g. entries of 7h30 and 1h45
		// normal time give 450 + 105 = 555 minutes.
		int normalMinutes = 0;
		int overtime50Minutes = 0;
		int overtime100Minutes = 0;
		
		List<TimesheetItem> entries = getEntries();
		
		for (final TimesheetItem entry : entries)
		{
			LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.timesheet_entry_item, null);
			((TextView) row.findViewById(R.id.date)).setText(Utils.formatDate(sph.getValue(SharedPreferencesHelper.LANGUAGE), new Date(Long.parseLong(entry.getDate()))));
			((TextView) row.findViewById(R.id.hours)).setText(entry.getHoursRecap());
			
			// An index outside typeOfWorks throws here; the exception is printed and the row keeps
			// the department text from its layout.
			try
			{
				((TextView) row.findViewById(R.id.department)).setText(typeOfWorks[entry.getTypeOfWork()]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			ImageView accessory = ((ImageView) row.findViewById(R.id.accessory));
			// The checkmark marks a completed entry and the disclosure arrow an incomplete one;
			// sendEmail refuses to send while any entry is incomplete.
			accessory.setImageDrawable(entry.isCompleted() ? getResources().getDrawable(R.drawable.timesheet_checkmark) : getResources().getDrawable(R.drawable.timesheet_disclosure));

			ImageButton removeButton = (ImageButton)row.findViewById(R.id.remove);
			removeButton.setVisibility(isEdit ? View.VISIBLE : View.GONE);
			removeButton.setOnClickListener(new OnClickListener()
            {
	            public void onClick(View v)
	            {
	            	// Deletes straight from the database with no confirmation, then redraws the
	            	// list and totals.
	            	entry.delete();
	            	updateEntries();
	            }
            });
			
			row.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Passes the tapped entry's id to TimesheetEntryActivity through the static
					// field.
					entryId = entry.getId();
					Intent intent = new Intent(TimesheetActivity.this, TimesheetEntryActivity.class);
					startActivity(intent);
				}
			});
			
			entriesContainer.addView(row);
			
			// Hours are converted to minutes and added to the minutes part, so an entry of 2h and
			// 15m adds 135.
			normalMinutes += entry.getNormalWorkingMinutes().intValue() + entry.getNormalWorkingHours().intValue() * 60;
			overtime50Minutes += entry.getOvertime50lWorkingMinutes().intValue() + entry.getOvertime50WorkingHours().intValue() * 60;
			overtime100Minutes += entry.getOvertime100WorkingMinutes().intValue() + entry.getOvertime100WorkingHours().intValue() * 60;
		}
		
		tvSummaryNormal.setText(Utils.getHoursAndMinutesString(normalMinutes));
		tvSummaryOvertime50.setText(Utils.getHoursAndMinutesString(overtime50Minutes));
		tvSummaryOvertime100.setText(Utils.getHoursAndMinutesString(overtime100Minutes));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refreshes after returning from TimesheetEntryActivity so edited or completed entries and
		// their totals appear.
		updateEntries();
	}
	
	/**
	 * Sending needs non-empty name, company, both period dates and date, as judged by
	 * Utils.badReportField, a stored signature file name, at least one entry and every entry
	 * completed.
	 */
	private void sendEmail()
	{
		boolean error = false;
		if (Utils.badReportField(etName) || Utils.badReportField(etCompany) || Utils.badReportField(etPeriodStart) || Utils.badReportField(etPeriodEnd) || Utils.badReportField(etDate) || timesheet.getSignature() == null || timesheet.getSignature().length() == 0)
			error = true;
		
		if (getEntries().size() == 0)
			error = true;
		
		if (!error)
		{
			// Only reached when the header checks passed, so the query is skipped when the form is
			// already known to be invalid.
			List<TimesheetItem> entries = getEntries();
			
			for (TimesheetItem entry : entries)
			{
				if (!entry.isCompleted())
				{
					error = true;
					break;
				}
			}
		}
		
		if (error)
        {
    		// One message covers all failure cases; the argument "*" is inserted into the
    		// empty_message string.
    		Toast.makeText(TimesheetActivity.this, getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
        }
        else
        {
        	// Validation passed; the rest of the send happens off the UI thread.
        	loadProgress();
        }
	}
	
	private void loadProgress()
	{
		// show progressdialog
        mProgressDialog = CommonUtil.loadProgressDialog(this, getString(R.string.send)
                + "...");
        mProgressDialog.show();
        
        // A new thread on every call; the dialog stays up until mHandler receives the result.
        new Thread(new LoadThread()).start();
	}
	
	private String getEmailBody()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(getResources().getString(R.string.timesheet_email_body));
        return sb.toString();
    }
	
	/**
	 * Only SIGNATURE1 with RESULT_OK changes anything; other request codes and a cancelled signing
	 * fall through to the default break.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String mBaseFolderPath = AppConfiguration.FILE_PATH;
        switch (requestCode)
		{
            case SIGNATURE1:
                switch (resultCode)
				{
                    case Activity.RESULT_OK:
                    	// The name matches the "signatureName" extra given to SignActivity, and
                    	// the image is reloaded from that path to show the new signature.
                    	timesheet.setSignature("timesheet_" + timesheet.getId() + ".jpg");
                    	
                        String mFilePath = mBaseFolderPath + timesheet.getSignature();
                    	File file = new File(mFilePath);
                    	try (InputStream in = file.toURL().openStream())
                    	{
                    		fv1.setImageBitmap(BitmapFactory.decodeStream(in));
                    	}
                    	catch (Exception e)
                    	{
                    		Log.d("getBitmap", e.getMessage());
                    	}
                        break;
                }
            default:
                break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showDateDialog(final EditText editText)
	{
		// The picker opens on today's date, not on the date already in the field.
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
	    int curMonth = calendar.get(Calendar.MONTH);
	    int curYear = calendar.get(Calendar.YEAR);
	    int curDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				// A missing language setting falls back to "en" for formatting the chosen date.
				if (lang == null || lang.length() < 1)
					lang = "en";
				
				String monthOther = Utils.months[monthOfYear];
				monthOther = monthOther.substring(0, monthOther.length() - 1);
				
				// The calendar keeps the current time of day, so the stored millisecond value
				// includes the hour and minutes the date was picked.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date newDate = c.getTime();
				
				editText.setText(Utils.formatDate(lang, newDate));
				
				// The field is identified by reference; any field other than the two period fields
				// sets mDate.
				if (editText.equals(etPeriodStart))
					mPeriodStart = Long.toString(newDate.getTime());
				else if (editText.equals(etPeriodEnd))
					mPeriodEnd = Long.toString(newDate.getTime());
				else
					mDate = Long.toString(newDate.getTime());
			}
		}, curYear, curMonth, curDay);
		datePickerDialog.show();
	}
	
	/**
	 * The signature view takes the screen width minus 16 pixels with a 3:1 ratio, e.g. 1080 pixels
	 * wide gives 1064 by 354, placed below signatureTop.
	 */
	private void setSignsSize()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 16;
		int height = width/3;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.BELOW, R.id.signatureTop);
		fv1.setLayoutParams(lp);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		//Landscape mode
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			
		}
		//Portrait mode
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			
		}
		
		// widthPixels changes on rotation, so the signature view is resized for the new width.
		setSignsSize();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b = false; 

        // Saves only on the first back press event, not on auto-repeats, then lets the base class
        // handle the key like any other.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
        	saveTimesheet();
        	b = super.onKeyDown(keyCode, event);
        }
        else
        {
        	b = super.onKeyDown(keyCode, event);
        }

        return b;
    }
	
	/**
	 * Copies the current field texts and the three millisecond strings into the record and writes
	 * it; the signature name is already set on the record by its own listeners.
	 */
	private void saveTimesheet()
	{
		timesheet.setName(etName.getText().toString());
		timesheet.setCompany(etCompany.getText().toString());
		timesheet.setEmployeeNo(etEmployee.getText().toString());
		timesheet.setDepartment(etDepartment.getText().toString());
		timesheet.setPeriodStart(mPeriodStart);
		timesheet.setPeriodEnd(mPeriodEnd);
		timesheet.setDate(mDate);
		timesheet.save();
	}
	
	/**
	 * Builds the PDF at getFileName(): a title and logo, the header details, a summary of minutes
	 * per work type, then a new page with one row pair per entry and the signature block.
	 */
	private void generatePDF() throws com.lowagie.text.DocumentException, IOException
	{
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		
		SparseIntArray normalTotal = new SparseIntArray();
		SparseIntArray overtime50Total = new SparseIntArray();
		SparseIntArray overtime100Total = new SparseIntArray();
		int normalSums = 0;
		int overtime50Sums = 0;
		int overtime100Sums = 0;
		
		//Pre-calculate all totals
		for (TimesheetItem entry : getEntries())
		{
			int normalAdd = entry.getNormalWorkingMinutes().intValue() + entry.getNormalWorkingHours().intValue() * 60;
			// SparseIntArray.get returns 0 for a missing key, so the first entry of a type starts
			// from zero; e.g. two type-1 entries of 60 and 90 minutes leave normalTotal[1] = 150.
			normalTotal.put(entry.getTypeOfWork(), normalTotal.get(entry.getTypeOfWork()) + normalAdd);
			normalSums += normalAdd;
			int overtime50Add = entry.getOvertime50lWorkingMinutes().intValue() + entry.getOvertime50WorkingHours().intValue() * 60;
			overtime50Total.put(entry.getTypeOfWork(), overtime50Total.get(entry.getTypeOfWork()) + overtime50Add);
			overtime50Sums += overtime50Add;
			int overtime100Add = entry.getOvertime100WorkingMinutes().intValue() + entry.getOvertime100WorkingHours().intValue() * 60;
			overtime100Total.put(entry.getTypeOfWork(), overtime100Total.get(entry.getTypeOfWork()) + overtime100Add);
			overtime100Sums += overtime100Add;
		}
		
		// A4 rotated gives landscape pages, which the 16-column entry table needs for width.
		com.lowagie.text.Document document = new com.lowagie.text.Document(com.lowagie.text.PageSize.A4.rotate());
		try
		{
			// Any existing file at this path is overwritten.
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
			writer.setPageEvent(new Watermark());
			// Reset before document.open so page numbering starts at 1 for each generated file.
			pageNumberForPDF = 1;
	    		
			document.open();
	    		
			// Every table uses the same locked width, the page width minus 54 points, so their
			// edges line up.
			float tableWith = document.getPageSize().getWidth() - 54;
			//1st table: title and logo
			PdfPTable table0 = new PdfPTable(new float[] { 25, 7 });
	    		
			table0.setTotalWidth(tableWith);
			table0.setLockedWidth(true);
			//Heading
			Phrase phrase = new Phrase(getResources().getString(R.string.timesheet_list_title), boldFont22);
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table0.addCell(cell);
	    		
			//logo
			com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(getImageStream(getResources(), R.drawable.logo300).toByteArray());
        	
			// The true argument scales the logo to fit the cell width.
			PdfPCell cell1 = new PdfPCell(img, true);
			cell1.setPadding(CELL_PADDING_WIDTH);
			cell1.setBorder(PdfPCell.NO_BORDER);
			table0.addCell(cell1);
	    		
			document.add(table0);
	    		
			//2nd Table: details
			PdfPTable table = new PdfPTable(4);
			table.setTotalWidth(tableWith);
			table.setLockedWidth(true);
			
			Phrase phrase1 = new Phrase();
			phrase1.add(new Chunk(getString(R.string.timesheet_details_name) + " : ", boldFont10));
			phrase1.add(new Chunk(timesheet.getName(), font10));
			PdfPCell cell2 = new PdfPCell(phrase1);
			cell2.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell2);

			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getString(R.string.timesheet_details_company) + " : ", boldFont10));
			phrase2.add(new Chunk(timesheet.getCompany(), font10));
			PdfPCell cell3 = new PdfPCell(phrase2);
			cell3.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell3);
	    		
			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getString(R.string.timesheet_details_employee) + " : ", boldFont10));
			phrase3.add(new Chunk(timesheet.getEmployeeNo(), font10));
			PdfPCell cell4 = new PdfPCell(phrase3);
			cell4.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell4);
	    		
			Phrase phrase4 = new Phrase();
			phrase4.add(new Chunk(getString(R.string.timesheet_details_department) + " : ", boldFont10));
			phrase4.add(new Chunk(timesheet.getDepartment(), font10));
			PdfPCell cell5 = new PdfPCell(phrase4);
			cell5.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell5);
	    		
			Phrase phrase5 = new Phrase();
			phrase5.add(new Chunk(getString(R.string.timesheet_details_periodstart) + " : ", boldFont10));
			// Long.parseLong throws if the period start is null, which aborts the PDF and reaches
			// LoadThread as a failure.
			phrase5.add(new Chunk(Utils.formatDate(lang, new Date(Long.parseLong(timesheet.getPeriodStart()))), font10));
			PdfPCell cell6 = new PdfPCell(phrase5);
			cell6.setPadding(CELL_PADDING_WIDTH);
			cell6.setColspan(2);
			table.addCell(cell6);
	    		
			Phrase phrase6 = new Phrase();
			phrase6.add(new Chunk(getString(R.string.timesheet_details_periodend) + " : ", boldFont10));
			phrase6.add(new Chunk(Utils.formatDate(lang, new Date(Long.parseLong(timesheet.getPeriodEnd()))), font10));
			PdfPCell cell7 = new PdfPCell(phrase6);
			cell7.setPadding(CELL_PADDING_WIDTH);
			cell7.setColspan(2);
			table.addCell(cell7);
	    		
			document.add(table);
	    		
			//Summary info
			document.add(new Paragraph(new com.lowagie.text.Chunk("\n\n\n", boldFont12)));
			
			document.add(new Paragraph(new com.lowagie.text.Chunk(getString(R.string.timesheet_pdf_summary_header) + " : ", boldFont12)));
			document.add(new Paragraph(new com.lowagie.text.Chunk("\n", boldFont12)));
				    	
			// Ten columns; the header row below has one cell per work type plus the total, so each
			// row fills the table when typeOfWorks has nine labels.
			PdfPTable tableSummary = new PdfPTable(10);
			tableSummary.setTotalWidth(tableWith);
			tableSummary.setLockedWidth(true);
			
			for (String typeOfWork : typeOfWorks)
			{
				Phrase phraseType = new Phrase();
				phraseType.add(new Chunk(typeOfWork, boldFont9));
				PdfPCell cellType = new PdfPCell(phraseType);
				cellType.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellType.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellType.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableSummary.addCell(cellType);
			}
			
			Phrase phraseTotal = new Phrase();
			phraseTotal.add(new Chunk(getString(R.string.timesheet_pdf_total), boldFont10));
			PdfPCell cellTotal = new PdfPCell(phraseTotal);
			cellTotal.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellTotal.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellTotal.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellTotal);
			
			//Normal
			Phrase phraseNormal = new Phrase();
			phraseNormal.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			PdfPCell cellNormal = new PdfPCell(phraseNormal);
			cellNormal.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellNormal.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellNormal.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellNormal);
			
			// Counters start at index 1, so type 0 gets no counter and the row label takes the
			// first column; a row has 1 + (length - 1) + 1 = length + 1 cells.
			for (int i = 1; i < typeOfWorks.length; i++)
			{
				Phrase phraseNormalCounter = new Phrase();
				phraseNormalCounter.add(new Chunk(Utils.getHoursAndMinutesString(normalTotal.get(i)), font10));
				PdfPCell cellNormalCounter = new PdfPCell(phraseNormalCounter);
				cellNormalCounter.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellNormalCounter.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellNormalCounter.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableSummary.addCell(cellNormalCounter);
			}
			
			Phrase phraseNormalSum = new Phrase();
			// normalSums covers all entries, including type 0, which has no counter cell of its
			// own.
			phraseNormalSum.add(new Chunk(Utils.getHoursAndMinutesString(normalSums), boldFont10));
			PdfPCell cellNormalSum = new PdfPCell(phraseNormalSum);
			cellNormalSum.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellNormalSum.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellNormalSum.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellNormalSum);
			
			//Overtime50
			Phrase phraseOvertime50 = new Phrase();
			phraseOvertime50.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			PdfPCell cellOvertime50 = new PdfPCell(phraseOvertime50);
			cellOvertime50.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime50.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime50.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellOvertime50);
			
			for (int i = 1; i < typeOfWorks.length; i++)
			{
				Phrase phraseOvertime50Counter = new Phrase();
				phraseOvertime50Counter.add(new Chunk(Utils.getHoursAndMinutesString(overtime50Total.get(i)), font10));
				PdfPCell cellOvertime50Counter = new PdfPCell(phraseOvertime50Counter);
				cellOvertime50Counter.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellOvertime50Counter.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellOvertime50Counter.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableSummary.addCell(cellOvertime50Counter);
			}
			
			Phrase phraseOvertime50Sum = new Phrase();
			phraseOvertime50Sum.add(new Chunk(Utils.getHoursAndMinutesString(overtime50Sums), boldFont10));
			PdfPCell cellOvertime50Sum = new PdfPCell(phraseOvertime50Sum);
			cellOvertime50Sum.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime50Sum.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime50Sum.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellOvertime50Sum);
			
			//Overtime100
			Phrase phraseOvertime100 = new Phrase();
			phraseOvertime100.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			PdfPCell cellOvertime100 = new PdfPCell(phraseOvertime100);
			cellOvertime100.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime100.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime100.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellOvertime100);
			
			for (int i = 1; i < typeOfWorks.length; i++)
			{
				Phrase phraseOvertime100Counter = new Phrase();
				phraseOvertime100Counter.add(new Chunk(Utils.getHoursAndMinutesString(overtime100Total.get(i)), font10));
				PdfPCell cellOvertime100Counter = new PdfPCell(phraseOvertime100Counter);
				cellOvertime100Counter.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellOvertime100Counter.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellOvertime100Counter.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableSummary.addCell(cellOvertime100Counter);
			}
			
			Phrase phraseOvertime100Sum = new Phrase();
			phraseOvertime100Sum.add(new Chunk(Utils.getHoursAndMinutesString(overtime100Sums), boldFont10));
			PdfPCell cellOvertime100Sum = new PdfPCell(phraseOvertime100Sum);
			cellOvertime100Sum.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime100Sum.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime100Sum.setVerticalAlignment(Element.ALIGN_MIDDLE);
			tableSummary.addCell(cellOvertime100Sum);
			
	    	document.add(tableSummary);
			
			// The entry table starts on a fresh page after the summary.
			document.newPage();
			
			//Detailed info
			document.add(new Paragraph(new com.lowagie.text.Chunk("\n", boldFont12)));
			
			document.add(new Paragraph(new com.lowagie.text.Chunk(getString(R.string.timesheet_pdf_entries_header) + " : ", boldFont12)));
			document.add(new Paragraph(new com.lowagie.text.Chunk("\n", boldFont12)));
				    	
			// Sixteen columns; the header spans 2+1+1+2+4+2+2+2 = 16, so each header and entry row
			// fills exactly one table row.
			PdfPTable tableDetails = new PdfPTable(16);
			tableDetails.setTotalWidth(tableWith);
			tableDetails.setLockedWidth(true);
			
			//Date
			Phrase phraseDate = new Phrase();
			phraseDate.add(new Chunk(getString(R.string.timesheet_entry_date), boldFont9));
			PdfPCell cellDate = new PdfPCell(phraseDate);
			cellDate.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellDate.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDate.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellDate.setColspan(2);
			tableDetails.addCell(cellDate);
			
			//Starting
			Phrase phraseStarting = new Phrase();
			phraseStarting.add(new Chunk(getString(R.string.timesheet_entry_startingtime), boldFont9));
			PdfPCell cellStarting = new PdfPCell(phraseStarting);
			cellStarting.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellStarting.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellStarting.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellStarting.setColspan(1);
			tableDetails.addCell(cellStarting);
			
			//Ending
			Phrase phraseEnding = new Phrase();
			phraseEnding.add(new Chunk(getString(R.string.timesheet_entry_endingtime), boldFont9));
			PdfPCell cellEnding = new PdfPCell(phraseEnding);
			cellEnding.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellEnding.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellEnding.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellEnding.setColspan(1);
			tableDetails.addCell(cellEnding);
			
			//Work type
			Phrase phraseType = new Phrase();
			phraseType.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": " + getString(R.string.timesheet_pdf_work_type_subheader), boldFont9));
			PdfPCell cellType = new PdfPCell(phraseType);
			cellType.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellType.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellType.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellType.setColspan(2);
			tableDetails.addCell(cellType);
			
			//Work details
			Phrase phraseDetails = new Phrase();
			phraseDetails.add(new Chunk(getString(R.string.timesheet_pdf_work_header) + ": " + getString(R.string.timesheet_pdf_work_details_subheader), boldFont9));
			PdfPCell cellDetails = new PdfPCell(phraseDetails);
			cellDetails.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellDetails.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDetails.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellDetails.setColspan(4);
			tableDetails.addCell(cellDetails);
			
			//Hours
			Phrase phraseRecap = new Phrase();
			phraseRecap.add(new Chunk(getString(R.string.timesheet_entry_normalworkinghours), boldFont9));
			PdfPCell cellRecap = new PdfPCell(phraseRecap);
			cellRecap.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellRecap.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellRecap.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellRecap.setColspan(2);
			tableDetails.addCell(cellRecap);
			
			Phrase phraseOvertime50Recap = new Phrase();
			phraseOvertime50Recap.add(new Chunk(getString(R.string.timesheet_entry_overtime50), boldFont9));
			PdfPCell cellOvertime50Recap = new PdfPCell(phraseOvertime50Recap);
			cellOvertime50Recap.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime50Recap.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime50Recap.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellOvertime50Recap.setColspan(2);
			tableDetails.addCell(cellOvertime50Recap);
			
			Phrase phraseOvertime100Recap = new Phrase();
			phraseOvertime100Recap.add(new Chunk(getString(R.string.timesheet_entry_overtime100), boldFont9));
			PdfPCell cellOvertime100Recap = new PdfPCell(phraseOvertime100Recap);
			cellOvertime100Recap.setPadding(CELL_SMALL_PADDING_WIDTH);
			cellOvertime100Recap.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellOvertime100Recap.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellOvertime100Recap.setColspan(2);
			tableDetails.addCell(cellOvertime100Recap);
			
			//Loop
			for (TimesheetItem entry : getEntries())
			{
				Phrase phraseDate1 = new Phrase();
				phraseDate1.add(new Chunk(Utils.formatDate(lang, new Date(Long.parseLong(entry.getDate()))), font10));
				PdfPCell cellDate1 = new PdfPCell(phraseDate1);
				cellDate1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellDate1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellDate1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellDate1.setColspan(2);
				tableDetails.addCell(cellDate1);
				
				Phrase phraseStarting1 = new Phrase();
				phraseStarting1.add(new Chunk(entry.getStartingTimeString(), font10));
				PdfPCell cellStarting1 = new PdfPCell(phraseStarting1);
				cellStarting1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellStarting1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellStarting1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellStarting1.setColspan(1);
				tableDetails.addCell(cellStarting1);
				
				Phrase phraseEnding1 = new Phrase();
				phraseEnding1.add(new Chunk(entry.getEndingTimeString(), font10));
				PdfPCell cellEnding1 = new PdfPCell(phraseEnding1);
				cellEnding1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellEnding1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellEnding1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellEnding1.setColspan(1);
				tableDetails.addCell(cellEnding1);
				
				Phrase phraseType1 = new Phrase();
				// Unlike the on-screen list, an out-of-range type index is not caught here and
				// aborts the whole PDF.
				phraseType1.add(new Chunk(typeOfWorks[entry.getTypeOfWork()], font10));
				PdfPCell cellType1 = new PdfPCell(phraseType1);
				cellType1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellType1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellType1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellType1.setColspan(2);
				tableDetails.addCell(cellType1);
				
				Phrase phraseDetails1 = new Phrase();
				// Fills the phrase only for work type 2; other types leave the details cell empty.
				getEntryDescription(phraseDetails1, entry);
				PdfPCell cellDetails1 = new PdfPCell(phraseDetails1);
				cellDetails1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellDetails1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellDetails1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellDetails1.setColspan(4);
				tableDetails.addCell(cellDetails1);
				
				Phrase phraseRecap1 = new Phrase();
				phraseRecap1.add(new Chunk(entry.getNormalHoursRecap(), font10));
				PdfPCell cellRecap1 = new PdfPCell(phraseRecap1);
				cellRecap1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellRecap1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellRecap1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRecap1.setColspan(2);
				tableDetails.addCell(cellRecap1);
				
				Phrase phraseOvertime50Recap1 = new Phrase();
				phraseOvertime50Recap1.add(new Chunk(entry.getOvertime50HoursRecap(), font10));
				PdfPCell cellOvertime50Recap1 = new PdfPCell(phraseOvertime50Recap1);
				cellOvertime50Recap1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellOvertime50Recap1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellOvertime50Recap1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellOvertime50Recap1.setColspan(2);
				tableDetails.addCell(cellOvertime50Recap1);
				
				Phrase phraseOvertime100Recap1 = new Phrase();
				phraseOvertime100Recap1.add(new Chunk(entry.getOvertime100HoursRecap(), font10));
				PdfPCell cellOvertime100Recap1 = new PdfPCell(phraseOvertime100Recap1);
				cellOvertime100Recap1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellOvertime100Recap1.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellOvertime100Recap1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellOvertime100Recap1.setColspan(2);
				tableDetails.addCell(cellOvertime100Recap1);
				
				// A borderless two-column spacer plus the 14-column other-details cell make a
				// second row of 16 under each entry.
				Phrase phraseEmpty = new Phrase();
				phraseEmpty.add(new Chunk("", font10));
				PdfPCell cellEmpty = new PdfPCell(phraseEmpty);
				cellEmpty.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellEmpty.setColspan(2);
				cellEmpty.setBorder(PdfPCell.NO_BORDER);
				tableDetails.addCell(cellEmpty);
				
				Phrase phraseOtherDetails1 = new Phrase();
				phraseOtherDetails1.add(new Chunk(getString(R.string.timesheet_entry_otherdetails) + ":  ", boldFont9));
				phraseOtherDetails1.add(new Chunk(entry.getOtherDetails(), font10));
				PdfPCell cellOtherDetails1 = new PdfPCell(phraseOtherDetails1);
				cellOtherDetails1.setPadding(CELL_SMALL_PADDING_WIDTH);
				cellOtherDetails1.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellOtherDetails1.setColspan(14);
				tableDetails.addCell(cellOtherDetails1);
			}
			
	    	document.add(tableDetails);
	    	
	    	document.add(new Paragraph("  "));
	    	
	    	//Signs
	    	PdfPTable tableSign = new PdfPTable(new float[] { 12, 5 });
	    	tableSign.setTotalWidth(tableWith);
	    	tableSign.setLockedWidth(true);
	    			
	    	Phrase phrase22 = new Phrase();
    		phrase22.add(new Chunk("", font10));
    		PdfPCell cell23 = new PdfPCell(phrase22);
    		cell23.setPadding(CELL_PADDING_WIDTH);
    		cell23.setBorder(PdfPCell.NO_BORDER);
    		tableSign.addCell(cell23);
    		
    		Phrase phrase23 = new Phrase();
    		// The timesheet date sits directly above the signature image.
    		phrase23.add(new Chunk(Utils.formatDate(lang, new Date(Long.parseLong(timesheet.getDate()))), font10));
    		PdfPCell cell24 = new PdfPCell(phrase23);
    		cell24.setPadding(CELL_PADDING_WIDTH);
    		cell24.setBorder(PdfPCell.NO_BORDER);
    		cell24.setHorizontalAlignment(Element.ALIGN_LEFT);
    		tableSign.addCell(cell24);
    		
    		Phrase phrase24 = new Phrase();
    		phrase24.add(new Chunk("", font10));
    		PdfPCell cell25 = new PdfPCell(phrase24);
    		cell25.setPadding(CELL_PADDING_WIDTH);
    		cell25.setBorder(PdfPCell.NO_BORDER);
    		tableSign.addCell(cell25);
    		
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    ((BitmapDrawable) fv1.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
		    Image imgRiskValue = Image.getInstance(stream.toByteArray());
		    PdfPCell cell26 = new PdfPCell(imgRiskValue, true);
		    cell26.setPadding(CELL_PADDING_WIDTH);
		    cell26.setHorizontalAlignment(Element.ALIGN_LEFT);
		    cell26.setPaddingBottom(-7);
		    // Only the bottom border, drawing a line under the signature. The negative bottom
		    // padding pulls that line up against the image.
		    cell26.setBorder(PdfPCell.BOTTOM);
		    tableSign.addCell(cell26);
	    	
	    	document.add(tableSign);
	    		
			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			document.add(new Paragraph(getResources().getString(R.string.timesheet_pdf_bottom), font10));
		}
		catch (com.lowagie.text.DocumentException de)
		{
			// The exception is logged and rethrown so LoadThread reports failure.
			Log.d("PDF", de.getMessage());
			throw de;
		} catch (IOException e)
		{
			Log.d("PDF", e.getMessage());
			throw e;
		}
		finally
		{
			// Runs after any exception too, so the file is closed.
			document.close();
		}
	}
	
	private String getFileName()
	{
		// The folder under external storage is created on first use; getFileName is called both
		// when writing the PDF and when attaching it.
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HSEQ Report/";
		File file = new File(fileName);
		if (!file.exists())
		{
			file.mkdirs();
		}
		return fileName + getName() + ".pdf";
	}
	
	private String getName()
	{
		// Built from the visible text, e.g. name "Ola", periods "01.02" and "28.02" give
		// "Timesheet Ola 01.02 28.02", then passed through CommonUtil.filenameFilter; the result
		// is both the file name and the email subject.
		String name = "Timesheet " + etName.getText().toString() + " " + etPeriodStart.getText().toString() + " " + etPeriodEnd.getText().toString();
		return CommonUtil.filenameFilter(name);
	}
	
	private void getEntryDescription(Phrase phrase, TimesheetItem entry)
	{
		// Only type index 2 carries customer and project; invoicing details follow only when
		// getShouldBeInvoiced is non-zero.
		if (entry.getTypeOfWork() == 2)
		{
			phrase.add(new Chunk(getString(R.string.timesheet_entry_customer) + ": ", boldFont9));
			phrase.add(new Chunk(entry.getCustomer(), font10));
			phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_project) + ": ", boldFont9));
			phrase.add(new Chunk(entry.getProject(), font10));
			if (entry.getShouldBeInvoiced() != 0)
			{
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_invoiced) + ": ", boldFont9));
				phrase.add(new Chunk(getString(R.string.Yes), font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_materialcosts) + ": ", boldFont9));
				phrase.add(new Chunk("" + entry.getMaterialCosts(), font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_driving) + ": ", boldFont9));
				phrase.add(new Chunk("" + entry.getDriving(), font10));
				phrase.add(new Chunk("\n" + getString(R.string.timesheet_entry_comments) + ": ", boldFont9));
				phrase.add(new Chunk("" + entry.getComments(), font10));
			}
		}
	}
	
    /**
     * Runs the blocking save and PDF work off the UI thread and reports back through mHandler,
     * which owns the UI work.
     */
    private class LoadThread implements Runnable
    {
        public LoadThread()
        {
        }

        /**
         * Runs off the UI thread. Any exception, such as a PDF that cannot be written or parseLong
         * on a missing date, reports 0.
         */
        public void run()
        {
            Message message = new Message();
            try
            {
            	saveTimesheet();
            	generatePDF();
                message.what = 1;
			}
            catch (Exception e)
			{
                message.what = 0;
            }
            // Sent in every case, so the progress dialog is always dismissed.
            mHandler.sendMessage(message);
        }
    }
}
