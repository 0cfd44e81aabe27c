/*
 * Lets a user fill in one of the quick report forms numbered 1 to 6, with two spinners, free-text
 * fields, a date and time and up to three photos, then save it or send it by email. A photo is
 * captured or picked, cropped, and written to a per-slot working copy hseq<slot><form>.jpg. A
 * non-empty preference flag under PIC_PATHn + form number marks that slot as waiting to be
 * archived. saveReport stores the Report, copies each flagged working copy to
 * .hseq/reportN_<id>.jpg and clears the flags. Sending saves first, then builds an HTML mail body,
 * an XML file and a PDF that reads the archived images, and attaches the PDF and the XML file.
 */
package com.melnebex.hseq.quickreports;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.photoeditor.PhotoEditor;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

/*
 * CLASS: ContentActivity
 * 
 * DESC: This is for create report detail
 * 
 */
public class ContentActivity extends BaseReportActivity implements
		View.OnClickListener {
	// text view
	private TextView title, descTitle, spinner2Title, dateTitle, doItTitle,tvLocation;
	// spinner for select option or type
	private Spinner spinnerLocation, spinnerAcident;
	// edit text for enter text
	private EditText editTextDate, editTextDepartment, editTextProjectName,
			editTextDesc, editTextDoIt;
	// button for add image, clear data , save button and send button
	private ImageButton imageButton1, imageButton2, imageButton3;
	private Button clearButton, saveButton, sendButton;
	// image view for show image selected
	private ImageView imageView1, imageView2, imageView3;
	/**
	 * Slot, 1 to 3, that the next add, change or edit acts on. onClick sets it before a picker,
	 * crop or editor is launched, and onActivityResult reads it when that activity returns, so it
	 * has to keep the same value in between.
	 */
	private int imageIndex = 1;
	// this parameter for control what type of report activity open
	private int index;
	// this for define title of report
	private String reportTitle;
	// this for define parameter
	private final int CAPTURE_IMAGE = 1;
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the returning activity
	 * apart by these values, so each one must stay distinct.
	 */
	private final int PHOTORESOULT = 5;
	private final int PICKER_EMAIL = 3;
	private final int SUCCESS_SEND_EMAIL = 4;
	private final int SELECT_IMAGE = 2;
	private final int EDIT_PHOTO = 6;
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	private final int REQ_CODE_EMAIL = 20;
	// define size of image
	private int imageWith;
	// check if have image or not
	private boolean haveImage = false;
	/**
	 * Highest filled slot, 0 to 3. onCreate sets it from the loaded report and saveReport sets it
	 * from the flagged slots. generaterPDF turns it into the page count, so it reflects the last
	 * of those two steps.
	 */
	private int imageNumber = 0;
	// define report
	private Report report;
	/**
	 * Label texts as they read after onCreate has relabelled them for the form. They are reused as
	 * the LargeTextActivity title and as headings in the mail, the XML text and the PDF.
	 */
	private String descTitleString, spinner2TitleString, doItString;
	// this variable for report padding size
	private static int CELL_PADDING_WIDTH = 9;

	/**
	 * Builds the form for one report. The intent must carry extras, holding either a Report under
	 * "report", whose form number is reused, or an Integer under "index" for a new report. The
	 * form number then picks the labels, the spinner lists and which fields are shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Each of the three thumbnails is a square one third of the screen width less 30 px. For
		// example, a 1080 px wide screen gives 1080 / 3 - 30 = 330 px.
		imageWith = (dm.widthPixels / 3 - 30);

		sph = new SharedPreferencesHelper(this);
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// A stored language code is applied before any string resource below is read, so that the
		// titles and spinner entries are loaded after the switch.
		if (lang != null && lang.length() >= 1) {
			LanguageUtil.setDefaultLocale(this, lang);
		}

		// get type of report
		if (getIntent().getExtras().get("report") != null) {
			report = (Report) getIntent().getExtras().get("report");
			report.setTransient(false);
			// A loaded report keeps its form number, so reopening it shows the same form and the
			// same lists.
			index = report.getIndexOfReport();
		} else {
			index = (Integer) getIntent().getExtras().get("index");
		}
		// set title of report on head of report
		title = (TextView) findViewById(R.id.formName);
		// The form number picks the header title and reportTitle. reportTitle becomes the heading
		// of the mail, the XML Type element and the PDF title. A number outside 1 to 6 leaves
		// reportTitle null and the header as the layout set it.
		switch (index) {
		case 1:
			title.setText(R.string.form1name);
			reportTitle = getResources().getString(R.string.form1);
			break;
		case 2:
			title.setText(R.string.form2name);
			reportTitle = getResources().getString(R.string.form2);
			break;
		case 3:
			title.setText(R.string.form3name);
			reportTitle = getResources().getString(R.string.form3);
			break;
		case 4:
			title.setText(R.string.form4name);
			reportTitle = getResources().getString(R.string.form4);
			break;
		case 5:
			title.setText(R.string.form5name);
			reportTitle = getResources().getString(R.string.form5);
			break;
		case 6:
			title.setText(R.string.form6name);
			reportTitle = getResources().getString(R.string.form6);
			break;
		}
		// get view and edit text s

		descTitle = (TextView) findViewById(R.id.tvDesc);
		spinner2Title = (TextView) findViewById(R.id.tvSpinner2);
		tvLocation = (TextView)findViewById(R.id.tvLocation);
		dateTitle = (TextView) findViewById(R.id.tvDate);
		doItTitle = (TextView) findViewById(R.id.tvDoIt);
        
		// All five labels show the required marker. The send check below tests the location, the
		// second spinner, the description and, outside forms 3 and 6, the action text, but it does
		// not test the date.
		findViewById(R.id.starDesc).setVisibility(View.VISIBLE);
		findViewById(R.id.starDate).setVisibility(View.VISIBLE);
		findViewById(R.id.starSpinner2).setVisibility(View.VISIBLE);
		findViewById(R.id.starLocation).setVisibility(View.VISIBLE);
		findViewById(R.id.starDoIt).setVisibility(View.VISIBLE);
		
		// Forms 3 and 6 take a proposal instead of an incident: the second spinner becomes an
		// improvement area, the description label changes, and the action section is hidden. The
		// same pair of numbers is tested again in the send check, the mail, the XML and the PDF.
		if (index == 3 || index == 6) {
			spinner2Title.setText(R.string.improvement_area);
			descTitle.setText(R.string.describe_the_proposal);
			findViewById(R.id.linearLayoutDoIt).setVisibility(View.GONE);
		}
		// These are read only after the relabelling above, so each stored string matches the
		// current form.
		spinner2TitleString = spinner2Title.getText().toString();
		descTitleString = descTitle.getText().toString();
		doItString = doItTitle.getText().toString();

		// get spinners
		spinnerLocation = (Spinner) findViewById(R.id.spinner1);
		// Forms 3 and 6 use their own location list. All other forms share the general one.
		if (index == 3 || index == 6) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.location36,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLocation.setAdapter(adapter);
		} else {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.location,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLocation.setAdapter(adapter);
		}

		spinnerAcident = (Spinner) findViewById(R.id.spinner2);
		// The second spinner list depends on the form: 1 and 2 each have their own list, 4 and 5
		// share one, and 3 and 6 share the improvement-area list. Its position 0 counts as no
		// choice in the send check.
		if (index == 1) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident1,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);
		} else if (index == 2) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident2,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);
		} else if (index == 4 || index == 5) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.typeOfIncident45,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);
		} else if (index == 3 || index == 6) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this, R.array.improvementArea36,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerAcident.setAdapter(adapter);
		}
		// edit text department
		editTextDepartment = (EditText) findViewById(R.id.editTextDepartment);
		// edit text project name
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		// edit text desc
		editTextDesc = (EditText) findViewById(R.id.editTextDesc);
		// On every touch, this moves the cursor to the end of the text and asks the parent not to
		// intercept the gesture until the finger lifts, so a scrolling parent does not steal it.
		// Returning false lets the normal click handling run, which opens LargeTextActivity.
		editTextDesc.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextDesc) {
					Spannable spanText = editTextDesc.getText();
					Selection.setSelection(spanText, editTextDesc.getText()
							.length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent()
								.requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// Text is edited full screen in LargeTextActivity, with the label as title and the current
		// text as the starting value. The result arrives in onActivityResult as GET_LARGETEXT1 and
		// replaces the field's text.
		editTextDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ContentActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title", descTitleString);
				intent.putExtra("value", editTextDesc.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
			}

		});

		// edit text do it
		editTextDoIt = (EditText) findViewById(R.id.editTextDoIt);
		// Same touch handling as the description field, for the action text.
		editTextDoIt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextDoIt) {
					Spannable spanText = editTextDoIt.getText();
					Selection.setSelection(spanText, editTextDoIt.getText()
							.length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent()
								.requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		// The edited action text comes back as GET_LARGETEXT2.
		editTextDoIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContentActivity.this,
						LargeTextActivity.class);

				intent.putExtra("title", doItString);

				intent.putExtra("value", editTextDoIt.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT2);
			}
		});
		// date edit text ret date selected
		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard from opening; the value is set only through the
		// date and time pickers.
		editTextDate.setInputType(InputType.TYPE_NULL);
		// Tapping the field runs the date picker and then the time picker. Only the completed pair
		// writes into the field.
		editTextDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDateDialog(editTextDate);
			}
		});

		// getting image button
		imageButton1 = (ImageButton) findViewById(R.id.ImageButton1);
		imageButton2 = (ImageButton) findViewById(R.id.ImageButton2);
		imageButton3 = (ImageButton) findViewById(R.id.ImageButton3);
		// getting image view
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		// set listener for each image button and Image views
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton3.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
		// set size of image view
		imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));
		imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));
		imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWith,
				imageWith));
		// define clear button
		clearButton = (Button) findViewById(R.id.buttonClear);
		// Clear asks for confirmation first. Yes sits on the negative button and No on the
		// positive one, and No does nothing.
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContentActivity.this);
				builder.setTitle(R.string.clear_warning_message).setNegativeButton(
						R.string.Yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int which) {

								// Drops what sph holds for this form number, then resets both
								// spinners to position 0 and empties every text field. It hides
								// all thumbnails and shows only the first add button, so the photo
								// slots start again from slot 1.
								sph.removeAll(index);
								// spinner location
								spinnerLocation.setSelection(0);
								spinnerAcident.setSelection(0);

								// edit text department
								editTextDepartment.setText("");
								editTextProjectName.setText("");
								editTextDesc.setText("");
								editTextDoIt.setText("");
								editTextDate.setText("");

								imageView1.setImageDrawable(null);
								imageView2.setImageDrawable(null);
								imageView3.setImageDrawable(null);
								imageView1.setVisibility(View.GONE);
								imageView2.setVisibility(View.GONE);
								imageView3.setVisibility(View.GONE);
								imageButton1.setVisibility(View.VISIBLE);
								imageButton2.setVisibility(View.GONE);
								imageButton3.setVisibility(View.GONE);
								haveImage = false;
								imageNumber = 0;
							}
						}).setPositiveButton(R.string.No,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int which) {

							}
						}).show();
			}
		});

		// save button
		saveButton = (Button) findViewById(R.id.buttonSave);
		// save button click
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving stores the fields and archives any flagged photos, but it does not check
				// the required fields. The send button does that.
				saveReport();
				Toast.makeText(ContentActivity.this,
						getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
						.show();
			}
		});
		// send button
		sendButton = (Button) findViewById(R.id.buttonSent);
		// set listener to send button
		sendButton.setOnClickListener(new View.OnClickListener() {
			// Position 0 of each spinner counts as nothing chosen, so both spinners need a
			// position of at least 1. A description made only of spaces fails after the trim.
			// Outside forms 3 and 6, the action text must also be non-blank. Each failure shows
			// the same message, with "*" pointing at the marked labels.
			public void onClick(View v) {
				// check that a location is selected
				// check for type of incidence
				// check if description of the incidence is not empty
				// check for need to do with it
				if (spinnerLocation.getSelectedItemPosition() < 1
						|| spinnerAcident.getSelectedItemPosition() < 1
						|| editTextDesc.getText().toString().trim().length() < 1) {
					Toast.makeText(
							ContentActivity.this,
							getResources().getString(R.string.empty_message,
									"*"), Toast.LENGTH_LONG).show();
				} else if (index != 3
						&& index!=6
						&& editTextDoIt.getText().toString().trim().length() < 1) {
					Toast.makeText(
							ContentActivity.this,
							getResources().getString(R.string.empty_message,
									"*"), Toast.LENGTH_LONG).show();
				} else {
					// Sending needs both a first and a last name in the settings, since the name
					// appears in the mail, the XML and the PDF. If either is blank after trimming,
					// a dialog is shown and nothing is sent.
					String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
					String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
					if (firstName.trim().length() != 0
							&& lastName.trim().length() != 0) {
						sentEmail();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ContentActivity.this);
						builder.setTitle(R.string.PleaseSettingFirst).setCancelable(false)
						        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
									}
						        })
						        .setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
								}
						        });
						AlertDialog alert = builder.create();
						alert.show();
					}
				}

			}
		});

		// check if report is not null
		if (report != null) {
			// Spinner selections are restored by position, so they match only while the array
			// resources keep the same order of entries.
			editTextDate.setText(report.getDate());
			spinnerLocation.setSelection(report.getLocation());
			spinnerAcident.setSelection(report.getTypeOfIncident());
			editTextDepartment.setText(report.getDepartment());
			editTextProjectName.setText(report.getProjectName());
			editTextDesc.setText(report.getDesc());
			editTextDoIt.setText(report.getDoIt());

			// Archived images are stored under the base camera path in .hseq/ as <name>.jpg. For
			// example, report2_17 becomes .hseq/report2_17.jpg.
			String mBaseFolderPath = CommonUtil.getDefaultCaremaPath();
			if (report.getImagePath1() != null
					&& report.getImagePath1().length() > 0) {
				// A filled slot shows its thumbnail, hides its own add button and shows the next
				// one. The next block hides that button again when its own slot is filled too, so
				// the add button ends up after the last filled slot.
				imageView1.setVisibility(View.VISIBLE);
				imageButton1.setVisibility(View.GONE);
				imageButton2.setVisibility(View.VISIBLE);
				haveImage = true;
				// Each later filled slot overwrites this, so imageNumber ends as the highest
				// filled slot.
				imageNumber = 1;
				String mFilePath = mBaseFolderPath + ".hseq/"
						+ report.getImagePath1() + ".jpg";
				File file = new File(mFilePath);
				try {
					// decodeFile returns null for a missing or undecodable file rather than
					// throwing, which leaves the thumbnail visible but empty.
					imageView1.setImageBitmap(BitmapFactory
							.decodeFile(file.getPath()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

			if (report.getImagePath2() != null
					&& report.getImagePath2().length() > 0) {
				imageView2.setVisibility(View.VISIBLE);
				imageButton2.setVisibility(View.GONE);
				imageButton3.setVisibility(View.VISIBLE);
				haveImage = true;
				imageNumber = 2;
				String mFilePath = mBaseFolderPath + ".hseq/"
						+ report.getImagePath2() + ".jpg";
				File file = new File(mFilePath);
				try {
					imageView2.setImageBitmap(BitmapFactory
							.decodeFile(file.getPath()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			if (report.getImagePath3() != null
					&& report.getImagePath3().length() > 0) {
				imageView3.setVisibility(View.VISIBLE);
				imageButton3.setVisibility(View.GONE);
				haveImage = true;
				imageNumber = 3;
				String mFilePath = mBaseFolderPath + ".hseq/"
						+ report.getImagePath3() + ".jpg";
				File file = new File(mFilePath);
				try {
					imageView3.setImageBitmap(BitmapFactory
							.decodeFile(file.getPath()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		} else {
			// A new report gets the form number and header title and is marked in progress. What
			// sph holds for this form number is dropped, so flags left by an earlier unsaved
			// report of the same form do not carry over. The department is prefilled from the
			// settings.
			report = new Report();
			report.setIndexOfReport(index);
			report.setType(title.getText().toString());
			report.setInProgress();
			sph.removeAll(index);
			editTextDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
			// Optional extras date, describe and actions prefill the fields. Only the presence of
			// "date" is tested.
			if (getIntent().hasExtra("date")) {
				String date = getIntent().getStringExtra("date");
				String describe = getIntent().getStringExtra("describe");
				String actions = getIntent().getStringExtra("actions");

				editTextDate.setText(date);
				editTextDesc.setText(describe);
				editTextDoIt.setText(actions);
			}

		}
		hideKeyboard();

	}

	/**
	 * Add buttons open the add dialog without an edit option, and thumbnails go to editImage. Each
	 * case sets imageIndex first, because every result handler later reads it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton1:
			imageIndex = 1;
			addImage(false);
			break;

		case R.id.imageView1:
			imageIndex = 1;
			editImage();

			break;
		case R.id.ImageButton2:
			imageIndex = 2;
			addImage(false);
			break;
		case R.id.imageView2:
			imageIndex = 2;
			editImage();

			break;
		case R.id.ImageButton3:
			imageIndex = 3;
			addImage(false);
			break;
		case R.id.imageView3:
			imageIndex = 3;
			editImage();

			break;
		}

	}

	/**
	 * Delete is offered only when the tapped slot equals getTheImagesCount, the highest filled
	 * slot. For example, with two images slot 2 offers delete, change and edit, while tapping slot
	 * 1 offers only the add dialog with change sources and edit. This keeps the filled slots
	 * contiguous from slot 1.
	 */
	private void editImage() {
		if (imageIndex == getTheImagesCount()) {
			new AlertDialog.Builder(this)
					.setNegativeButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dlg,
										int which) {

									// Deleting slot n shows add button n and hides add button n+1,
									// which leaves one add button at the first empty slot. The
									// flag and the report's archived path are cleared here; the
									// image files stay on disk.
									if (imageIndex == 3) {
										imageButton3.setVisibility(View.VISIBLE);
										imageView3.setImageBitmap(null);
										imageView3.setVisibility(View.GONE);
										report.setImagePath3(null);
										sph.putValue(SharedPreferencesHelper.PIC_PATH3+ 
												index, "");
										sph.commit();
									} else if (imageIndex == 2) {
										imageButton2.setVisibility(View.VISIBLE);
										imageButton3.setVisibility(View.GONE);
										imageView2.setImageBitmap(null);
										imageView2.setVisibility(View.GONE);
										report.setImagePath2(null);
										sph.putValue(SharedPreferencesHelper.PIC_PATH2
												+ index, "");
										sph.commit();
									} else if (imageIndex == 1) {
										imageButton1.setVisibility(View.VISIBLE);
										imageButton2.setVisibility(View.GONE);
										imageView1.setImageBitmap(null);
										imageView1.setVisibility(View.GONE);
										report.setImagePath1(null);
										sph.putValue(SharedPreferencesHelper.PIC_PATH1+ index, "");
										sph.commit();
									}
								}
							}).setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// edit image
							String mFilePath = "";
							// A saved report (id > 0) edits its archived copy under .hseq/ while
							// the slot's flag is empty. An unsaved one, or a slot whose newer image
							// waits to be archived, edits the working copy, e.g. slot 2 of form 4 is
							// hseq24.jpg. Slot and form are single digits, so the name is unique
							// per slot and form.
							if (report != null && report.getId() > 0
									&& sph.getValue(getImageFlagKey()).length() == 0) {
								mFilePath = CommonUtil.getDefaultCaremaPath()
										+ ".hseq/"
										+ (imageIndex == 1 ? report
												.getImagePath1()
												: imageIndex == 2 ? report
														.getImagePath2()
														: report
																.getImagePath3())
										+ ".jpg";
							} else {
								mFilePath = CommonUtil.getDefaultCaremaPath()
										+ "hseq" + imageIndex + index + ".jpg";
							}
							Intent intent = new Intent(ContentActivity.this,
									PhotoEditor.class);
							intent.putExtra("filepath", mFilePath);
							startActivityForResult(intent, EDIT_PHOTO);

						}
					})
					.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {

							// Change reopens the source dialog with the edit button as well. The
							// new crop result overwrites this slot's working copy and sets its
							// flag again.
							addImage(true);
						}
					}).show();

		} else {
			addImage(true);
		}
	}

	/**
	 * Returns the highest slot whose preference flag (key PIC_PATHn + index) is non-empty or
	 * whose archived path is set on the report, as a save clears the flags. For example, flags
	 * set for slots 1 and 2 give 2. Slots are filled in order 1, 2, 3, so this is also the image
	 * count. Any non-empty value counts, not only "YES".
	 */
	private int getTheImagesCount() {
		return sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0
				|| !TextUtils.isEmpty(report.getImagePath3()) ? 3
				: sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0
						|| !TextUtils.isEmpty(report.getImagePath2()) ? 2
						: sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0
								|| !TextUtils.isEmpty(report.getImagePath1()) ? 1
								: 0;

	}

	/**
	 * The preference key of the current slot's flag, e.g. PIC_PATH2 + index for slot 2.
	 */
	private String getImageFlagKey() {
		return (imageIndex == 1 ? SharedPreferencesHelper.PIC_PATH1
				: imageIndex == 2 ? SharedPreferencesHelper.PIC_PATH2
						: SharedPreferencesHelper.PIC_PATH3) + index;
	}

	/**
	 * Offers a gallery pick or a camera capture, plus an edit button when editOption is true. Both
	 * sources end in startPhotoZoom, and the crop result is stored for slot imageIndex.
	 */
	private void addImage(boolean editOption) {
		// capture image option
		// dialog for record image or select form phone
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.select_picture,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {

						// Any image content source may answer. The chosen image's Uri returns as
						// SELECT_IMAGE, which is handled only when the result carries data.
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);

						// Always show the chooser (if there are multiple
						// options available)
						startActivityForResult(Intent.createChooser(intent,
								"Select Picture"), SELECT_IMAGE);

					}
				});
		builder.setPositiveButton(R.string.take_picture,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dlg, int which) {
						// On a device without a camera feature, only a toast is shown and no
						// capture starts.
						if (getPackageManager().hasSystemFeature(
								PackageManager.FEATURE_CAMERA)) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to the fixed file .hseq/Pic.jpg under external
							// storage, and the folder and file are created first if needed. Each
							// capture overwrites it, and on RESULT_OK onActivityResult crops from
							// this same path.
							File imageDir = new File(
									Environment.getExternalStorageDirectory()
											+ "/.hseq");

							File imageFile = new File(imageDir.getPath(),
									"Pic.jpg");

							if (!imageDir.exists()) {
								imageDir.mkdirs();
							}

							if (!imageFile.exists()) {
								try {
									imageFile.createNewFile();
								} catch (IOException e) {
									Log.d("", e.getMessage());
								}
							}

							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(imageFile));
							startActivityForResult(intent, CAPTURE_IMAGE);
						} else {
							Toast.makeText(getBaseContext(),
									"Camera is not available", Toast.LENGTH_LONG).show();
						}
					}
				});
		// The edit button appears only when the slot already holds an image, that is, when called
		// from editImage.
		if (editOption) {
			builder.setNeutralButton(R.string.editImage,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// edit image
							String mFilePath = "";
							// Same choice of file as the edit button in editImage. A saved report
							// with no pending flag edits its archived copy, and otherwise the
							// working copy hseq<slot><form>.jpg is edited.
							if (report != null && report.getId() > 0
									&& sph.getValue(getImageFlagKey()).length() == 0) {
								mFilePath = CommonUtil.getDefaultCaremaPath()
										+ ".hseq/"
										+ (imageIndex == 1 ? report
												.getImagePath1()
												: imageIndex == 2 ? report
														.getImagePath2()
														: report
																.getImagePath3())
										+ ".jpg";
							} else {
								mFilePath = CommonUtil.getDefaultCaremaPath()
										+ "hseq" + imageIndex + index + ".jpg";
							}
							Intent intent = new Intent(ContentActivity.this,
									PhotoEditor.class);
							intent.putExtra("filepath", mFilePath);
							startActivityForResult(intent, EDIT_PHOTO);
						}
					});
		}
		builder.show();

	}

	/**
	 * Starts a crop activity on the image at uri with a square 1:1 frame and an output of screen
	 * width less 20 px on each side. For example, 1080 px gives 1060 x 1060. The result is written
	 * to .hseq/Temp.jpg and returns as PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		File imageDir = new File(Environment.getExternalStorageDirectory()
				+ "/.hseq");

		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(imageDir.getPath(), "Temp.jpg")));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 20;
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", width);

		intent.putExtra("scale", true);
		startActivityForResult(intent, PHOTORESOULT);

	}

	// ----------------- Save report --------------
	private void saveReport() {

		// Copies every field into report and saves it once. The int returned by that first save
		// names the archive files, so it must come before the image steps below.
		report.setDate(editTextDate.getText().toString());
		report.setDepartment(editTextDepartment.getText().toString());
		report.setProjectName(editTextProjectName.getText().toString());
		report.setDesc(editTextDesc.getText().toString());
		report.setDoIt(editTextDoIt.getText().toString());
		// The location is stored both as a position, which restores the spinner on reopening, and
		// as its text.
		report.setLocation(spinnerLocation.getSelectedItemPosition());
		report.setLocationStr(spinnerLocation
				.getSelectedItem().toString());
		report.setTypeOfIncident(spinnerAcident.getSelectedItemPosition());

		// The returned id names the archive files. For example, id 17 gives report1_17, report2_17
		// and report3_17.
		int id = report.save();
		// haveImage and imageNumber are recomputed from the pending flags only. A save without
		// flagged slots leaves them false and 0, even when the report already carries archived
		// paths.
		haveImage = false;
		imageNumber = 0;
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
			haveImage = true;
			imageNumber = 1;
			report.setImagePath1("report1_" + id);
			// Reads the working copy hseq1<form>.jpg and writes it as JPEG to
			// .hseq/report1_<id>.jpg. If the working copy does not decode, nothing is written, but
			// the path is still set on the report.
			saveBitmapForArchive(getBitmap(1), report.getImagePath1());
			// Clearing the flag means a later save without new or edited images archives nothing
			// and keeps the path already set on the report.
			sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
			sph.apply();
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
			haveImage = true;
			imageNumber = 2;
			report.setImagePath2("report2_" + id);
			saveBitmapForArchive(getBitmap(2), report.getImagePath2());
			sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
			sph.apply();
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			haveImage = true;
			imageNumber = 3;
			report.setImagePath3("report3_" + id);
			saveBitmapForArchive(getBitmap(3), report.getImagePath3());
			sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
			sph.apply();
		}
		// A second save stores the image paths set above. They could only be set after the first
		// save produced the id.
		if (haveImage) {
			report.save();

		}

	}

	// ---------------- Send email -------------------
	private void sentEmail() {
		// Saving first gives the report its id and archived image paths, which generaterPDF reads.
		// It also sets imageNumber, which generaterPDF uses for the page count.
		saveReport();
		// The report is marked as sent and saved again before the mail app opens, so it counts as
		// sent even if the user then cancels the mail.
		report.setSent();
		report.save();
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/html");
		// The single recipient is the address stored in the settings under SETTING4.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {sph.getValue(SharedPreferencesHelper.SETTING4)});
		// The subject resource carries the «APP NAME» placeholder, which is replaced with
		// AppConfiguration.APP_NAME.
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getResources()
						.getString(R.string.subject)
						.replace(
								"«APP NAME»",
								AppConfiguration.APP_NAME));

		ArrayList<Uri> uris = new ArrayList<Uri>();
		// getEmailBody also writes the PDF and the XML file, so it must run before those two files
		// are attached below.
		intent.putExtra(Intent.EXTRA_TEXT,
				Html.fromHtml(getEmailBody()));

		// The PDF path comes from getFileName, which is TARGET_BASE_PATH followed by the header
		// title and .pdf.
		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		Uri uri = Uri.fromFile(file);
		uris.add(uri);

		String fileName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/HSEQ Report/";
		File filePath = new File(fileName);
		if (!filePath.exists())
			filePath.mkdirs();
		// This is the same XML path that getEmailBody writes to: HSEQ Report/<header title>.xml on
		// external storage. A later report of the same form overwrites it.
		String mFilePath = fileName + title.getText().toString() + ".xml";
		File fileXml = new File(mFilePath);
		Uri uriXml = Uri.fromFile(fileXml);
		uris.add(uriXml);

		if (uris.size() > 0)
			intent.putExtra(Intent.EXTRA_STREAM, uris);
		startActivityForResult(Intent.createChooser(intent, "Email:"),
				REQ_CODE_EMAIL);
	}

	/**
	 * Builds two documents in one pass: the HTML mail body in sb and an XML record in sbXml. Each
	 * field is appended to both in the same order. Only the HTML is returned, and the XML and the
	 * PDF are written to files before returning.
	 */
	private String getEmailBody() {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sbXml.append("<HSEQ>\n");
		StringBuffer sb = new StringBuffer();

		// add HTML
		sb.append("<html>");
		sb.append(getResources().getString(R.string.mailHead)
				.replace("\n", "<br>"));
		sb.append("<br><br><br>");
		sb.append("<h4><b>").append(reportTitle).append("</b></h4><br>");
		sbXml.append("<Type>").append(reportTitle).append("</Type>\n");

		sb.append("<b>").append(getResources().getString(R.string.date))
				.append("</b> : ");
		sb.append(editTextDate.getText().toString()).append("<br>");
		sbXml.append("<DateAndTime>")
				.append(editTextDate.getText().toString())
				.append("</DateAndTime>\n");

		// The name and the free-text fields are HTML-escaped. Spinner texts and labels come from
		// resources and are appended as they are.
		String name = TextUtils.htmlEncode(sph.getValue(SharedPreferencesHelper.SETTING1)
				+ " " + sph.getValue(SharedPreferencesHelper.SETTING2));
		sb.append("<b>").append(getResources().getString(R.string.ReportBy))
				.append("</b> : ");
		sb.append(name).append("<br>");
		// The XML gets the same escaped text. For example, a name containing & is written as &amp;
		// in both outputs.
		sbXml.append("<ReportBy>").append(name).append("</ReportBy>\n");

		sb.append("<b>").append(getResources().getString(R.string.location))
				.append("</b> : ");
		sb.append(spinnerLocation.getSelectedItem().toString())
				.append("<br>");
		sbXml.append("<Location>")
				.append(spinnerLocation.getSelectedItem().toString())
				.append("</Location>\n");

		sb.append("<b>").append(getResources().getString(R.string.department))
				.append("</b> : ");
		sb.append(TextUtils.htmlEncode(editTextDepartment.getText().toString())).append("<br>");
		sbXml.append("<Department>")
				.append(TextUtils.htmlEncode(editTextDepartment.getText().toString()))
				.append("</Department>\n");

		sb.append("<b>").append(spinner2TitleString).append("</b> : ");
		sb.append(spinnerAcident.getSelectedItem().toString())
				.append("<br>");
		// The second spinner's element name depends on the form: ImprovementArea for forms 3 and
		// 6, and TypeOfIncident for all others.
		if (index == 3 || index==6) {
			sbXml.append("<ImprovementArea>")
					.append(spinnerAcident.getSelectedItem()
							.toString())
					.append("</ImprovementArea>\n");
		} else {
			sbXml.append("<TypeOfIncident>")
					.append(spinnerAcident.getSelectedItem()
							.toString())
					.append("</TypeOfIncident>\n");
		}

		sb.append("<b>").append(getResources().getString(R.string.project_name_reference))
		.append("</b> : ");
		sb.append(TextUtils.htmlEncode(editTextProjectName.getText().toString()))
				.append("<br>");
		sbXml.append("<ProjectNameOrReference>")
				.append(TextUtils.htmlEncode(editTextProjectName.getText().toString()))
				.append("</ProjectNameOrReference>\n");
		
		sb.append("<b>").append(descTitleString).append("</b> : ");
		// In the HTML the text is escaped first and newlines then become <br>, so the tag stays a
		// line break. In the XML newlines become <br> first and are then escaped, so a two-line
		// text contains &lt;br&gt; between its lines.
		sb.append(TextUtils.htmlEncode(editTextDesc.getText().toString())
				.replaceAll("\n", "<br>")).append("<br>");
		sbXml.append("<DescribeTheIncident>")
				.append(TextUtils.htmlEncode(editTextDesc.getText().toString()
						.replaceAll("\n", "<br>")))
				.append("</DescribeTheIncident>\n");

		// Forms 3 and 6 hide the action field, so the mail and the XML leave it out.
		if (index != 6 &&index != 3) {
			sb.append("<b>").append(doItString).append("</b> : ");
			sb.append(TextUtils.htmlEncode(editTextDoIt.getText().toString())
					.replaceAll("\n", "<br>")).append("<br>");
			sbXml.append("<WhatDidYouDoAboutIt>")
					.append(TextUtils.htmlEncode(editTextDoIt.getText().toString()
							.replaceAll("\n", "<br>")))
					.append("</WhatDidYouDoAboutIt>\n");
		}

		sb.append("<br><br>");

		// CUSTOM_MAIL_PDF selects either a configurable footer with the app name placeholder or
		// the built-in footer with the website line and a red bottom message.
		if (AppConfiguration.CUSTOM_MAIL_PDF) {
			sb.append(getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
		} else {
			sb.append(getString(R.string.website, "&nbsp;<a href=\"www.reports.example\">"
					+ getString(R.string.company_name) + "</a>&nbsp;"));
			sb.append("&nbsp;");
			sb.append(getResources().getString(R.string.appname));
			sb.append("<br><br>");
			sb.append("<font color=red><b>");
			sb.append(getResources().getString(R.string.bottomMessage, "&nbsp;<a href=\"www.reports.example\">" 
					+ getResources().getString(R.string.melnebexUrl) + "</a>&nbsp;"));
			sb.append("</b></font>");
		}

		sb.append("</html>");

		// The PDF is regenerated on every call from the current field values, before the XML file
		// is written.
		generaterPDF();
		sbXml.append("</HSEQ>");
		try {
			// The folder is created if it is missing. A FileNotFoundException is only logged, and
			// the mail body is still returned without the XML file being written.
			String fileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/HSEQ Report/";
			File filePath = new File(fileName);
			if (!filePath.exists())
				filePath.mkdirs();

			String mFilePath = fileName + title.getText().toString() + ".xml";
			File file = new File(mFilePath);

			PrintWriter pfp = new PrintWriter(file);
			pfp.print(sbXml.toString());
			pfp.close();

		} catch (FileNotFoundException e) {
			Log.d("FileNotFoundException", e.getMessage());
		}
		return sb.toString();

	}

	// -----------------onActivityResult Functionality
	// -----------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chooser returns whether or not mail was actually sent, so every return shows the
		// success message. Finishing is delayed 2500 ms to match the message's display time, and
		// RES_CODE_FINISH is handed back to the caller.
		if (requestCode == REQ_CODE_EMAIL) {
			SVProgressHUD.showInViewWithoutIndicator(this,
					SVProgressHUD.Style.SUCCESS,
					getString(R.string.reportSent),
					2500);
			new Handler().postDelayed(new Runnable() {

				public void run() {
					setResult(ReportsArchiveActivity.RES_CODE_FINISH);
					finish();

				}
			}, 2500);

		} else if (requestCode == EDIT_PHOTO) {
			// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
			// decoded size. inPurgeable and inInputShareable are older hints that newer Android
			// versions ignore.
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPurgeable = true;
			o.inJustDecodeBounds = false;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inInputShareable = true;

			try {
				String mFilePath = "";
				// This is the same choice of file as when the editor was launched. It gives the
				// same path only while imageIndex and the slot's flag are unchanged since then.
				if (report != null && report.getId() > 0
						&& sph.getValue(getImageFlagKey()).length() == 0) {
					mFilePath = CommonUtil.getDefaultCaremaPath()
							+ ".hseq/"
							+ (imageIndex == 1 ? report.getImagePath1()
									: imageIndex == 2 ? report.getImagePath2()
											: report.getImagePath3()) + ".jpg";
				} else {
					mFilePath = CommonUtil.getDefaultCaremaPath() + "hseq"
							+ imageIndex + index + ".jpg";
				}
				// The editor's output is looked for first as <name>_edit.jpg, for example
				// hseq24_edit.jpg. If that does not decode, the unedited file is shown again.
				Bitmap bmp = BitmapFactory.decodeFile(mFilePath.replace(
						".jpg", "_edit.jpg"), o);
				if (bmp == null) {
					bmp = BitmapFactory.decodeFile(mFilePath, o);
				}
				// This branch runs for any result code, so returning from the editor without
				// changes still reloads the image, rewrites the working copy and flags the slot.
				haveImage = true;
				switch (imageIndex) {
				case 1:
					imageView1.setImageBitmap(bmp);
					break;
				case 2:
					imageView2.setImageBitmap(bmp);
					break;
				case 3:
					imageView3.setImageBitmap(bmp);
					break;
				}
				// Writes the shown bitmap to this slot's working copy hseq<slot><form>.jpg, even
				// for a saved report, and flags the slot so that the next save archives it. It
				// also removes any _edit.jpg, so the next edit starts from this result.
				saveBitmap(bmp);
				new File(mFilePath.replace(".jpg", "_edit.jpg")).delete();
				sph.putValue(getImageFlagKey(), "YES");
				sph.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			// A capture that uses EXTRA_OUTPUT may return no data Intent, so this test sits
			// outside the data != null check below and crops the fixed Pic.jpg.
			if (requestCode == CAPTURE_IMAGE) {
				if (resultCode == Activity.RESULT_OK) {
					File imageDir = new File(
							Environment.getExternalStorageDirectory()
									+ "/.hseq");

					File imageFile = new File(imageDir.getPath(), "Pic.jpg");
					startPhotoZoom(Uri.fromFile(imageFile));
				}
			}

			// Replaces the field with the text returned under "value" by LargeTextActivity.
			if (requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
				editTextDesc.setText(data.getExtras().get("value")
						.toString());
			} else if (requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
				editTextDoIt.setText(data.getExtras().get("value")
						.toString());
			} else if (data != null) {
				// A gallery pick is cropped straight from the chosen Uri, with the crop writing to
				// Temp.jpg just as for a capture.
				if (requestCode == SELECT_IMAGE) {
					if (resultCode == Activity.RESULT_OK) {
						Uri uriImage = data.getData();
						startPhotoZoom(uriImage);
					}

				}
				if (requestCode == PICKER_EMAIL) {
					if (resultCode == Activity.RESULT_OK) {

					}
				}
				if (requestCode == SUCCESS_SEND_EMAIL) {
					if (resultCode == Activity.RESULT_OK) {
						String mBaseFolderPath = CommonUtil
								.getDefaultCaremaPath();
						File dir = new File(mBaseFolderPath);
						if (!dir.exists())
							dir.mkdirs();

					}
				} else if (requestCode == PHOTORESOULT) {

					// Reads the crop output .hseq/Temp.jpg and writes it as this slot's working
					// copy. It then flags the slot with "YES", so that the next saveReport
					// archives it.
					try {
						File imageDir = new File(
								Environment.getExternalStorageDirectory()
										+ "/.hseq");
						File cutTempFile = new File(imageDir.getPath(),
								"Temp.jpg");
						FileInputStream is = new FileInputStream(cutTempFile);
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();

						saveBitmap(bitmap);
						haveImage = true;
						// Showing slot n also shows add button n+1. For example, after slot 1 the
						// slot 2 button appears. Slot 3 has no next button, so at most three
						// images can be added.
						switch (imageIndex) {
						case 1:
							imageView1.setImageBitmap(bitmap);

							imageView1.setVisibility(View.VISIBLE);
							imageButton1.setVisibility(View.GONE);
							imageButton2.setVisibility(View.VISIBLE);
							sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index,
									"YES");
							sph.commit();
							break;

						case 2:
							imageView2.setImageBitmap(bitmap);
							imageView2.setVisibility(View.VISIBLE);
							imageButton2.setVisibility(View.GONE);
							imageButton3.setVisibility(View.VISIBLE);
							sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index,
									"YES");
							sph.commit();
							break;

						case 3:
							imageView3.setImageBitmap(bitmap);
							imageView3.setVisibility(View.VISIBLE);
							imageButton3.setVisibility(View.GONE);
							sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index,
									"YES");
							sph.commit();
							break;
						}
					} catch (Exception e) {
						Log.d("", e.getMessage());
					}
				}
			}
		}

	}

	/**
	 * Writes bm as a quality-100 JPEG to the working copy hseq<imageIndex><form>.jpg under the
	 * base camera path. For example, slot 3 of form 1 is hseq31.jpg. It relies on imageIndex still
	 * being the slot that was just picked or edited.
	 */
	private void saveBitmap(Bitmap bm) {
		// A bitmap that could not be decoded leaves the working copy as it is.
		if (bm == null)
			return;
		try {
			String mBaseFolderPath = CommonUtil.getDefaultCaremaPath();
			File dir = new File(mBaseFolderPath);
			if (!dir.exists())
				dir.mkdirs();
			String mFilePath = "";
			mFilePath = mBaseFolderPath + "hseq" + imageIndex + index + ".jpg";
			// Removing the matching _edit.jpg keeps an older editor output from taking the place
			// of this image when the next EDIT_PHOTO result looks for _edit.jpg first.
			new File(mFilePath.replace(".jpg", "_edit.jpg")).delete();
			FileOutputStream stream = new FileOutputStream(
					new File(mFilePath));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();

		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}

	/**
	 * Writes bm as a quality-100 JPEG to <base>/.hseq/<imageName>.jpg, where onCreate and
	 * generaterPDF read archived images from. A null bitmap writes nothing, and write errors are
	 * only logged.
	 */
	private void saveBitmapForArchive(Bitmap bm, String imageName) {
		if (bm == null)
			return;
		try {
			String mBaseFolderPath = CommonUtil.getDefaultCaremaPath();
			File dir = new File(mBaseFolderPath + "/.hseq");
			if (!dir.exists())
				dir.mkdirs();
			String mFilePath = "";
			mFilePath = dir.getPath() + File.separator + imageName + ".jpg";

			FileOutputStream stream = new FileOutputStream(
					new File(mFilePath));
			bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			stream.flush();
			stream.close();

		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}

	/**
	 * Decodes the working copy of the given slot for the current form, for example hseq25.jpg for
	 * slot 2 of form 5. It returns null when the file is missing or cannot be decoded.
	 */
	private Bitmap getBitmap(int imageIndexInner) {
		String mBaseFolderPath = CommonUtil.getDefaultCaremaPath();
		Bitmap bitmap = null;
		String mFilePath = mBaseFolderPath + "hseq" + imageIndexInner + index
				+ ".jpg";
		File file = new File(mFilePath);

		try {

			bitmap = BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.d("getBitmap", e.getMessage());
		}
		return bitmap;

	}

	// -----------------------------
	private void generaterPDF() {

		// Lays out an A4 PDF at getFileName in this order: a title and logo row, a two-column
		// field table, the description and action boxes, a follow-up table, signature lines, a
		// footer text and then the archived images. The footer shows "Page: " followed by the page
		// number.
		Document document = new Document(PageSize.A4);
		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont),
				true);
		footer.setBorder(Rectangle.NO_BORDER);
		document.setFooter(footer);

		try {
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(getFileName()));
			writer.setPageEvent(new Watermark());

			pageNumberForPDF = 1;
			document.open();

			// imageNumber 0 gives a count of 1, 1 or 2 give 2, and 3 gives 3. Any other value
			// leaves the count unchanged.
			if (imageNumber == 0) {
				document.setPageCount(1);
			} else if (imageNumber <= 2) {
				document.setPageCount(2);
			} else if (imageNumber == 3) {
				document.setPageCount(3);
			}
			// Every table spans the page width less 72 points. On A4, which is 595 points wide,
			// that gives 523 points.
			float tableWith = document.getPageSize().getWidth() - 72;
			// The title takes 25 of 34 parts of the width and the logo 9, so about 385 and 138
			// points of the 523.
			float[] topWidths = { 25f, 9f }; // relative column widths
			PdfPTable table0 = new PdfPTable(topWidths);
			table0.setTotalWidth(tableWith);
			table0.setLockedWidth(true);

			Phrase phrase = new Phrase(reportTitle, boldFont22);
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			table0.addCell(cell);

			Image img = Image.getInstance(getImageStream(getResources(),
					R.drawable.logo300).toByteArray());
			PdfPCell cell1 = new PdfPCell(img, true);
			cell1.setPadding(CELL_PADDING_WIDTH);
			cell1.setBorder(Rectangle.NO_BORDER);

			table0.addCell(cell1);
			document.add(table0);

			// Cells fill the two columns row by row: date and reporter, location and department,
			// then the second spinner and project. The six cells make three full rows.
			PdfPTable table = new PdfPTable(2);
			table.setTotalWidth(tableWith);
			table.setLockedWidth(true);

			// Column 1: Date
			Phrase phrase1 = new Phrase();
			phrase1.add(new Chunk(getString(R.string.date) + " : ", boldFont10));
			phrase1.add(new Chunk(editTextDate.getText().toString(), font10));

			PdfPCell cell2 = new PdfPCell(phrase1);
			cell2.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell2);

			// Column 2: reported by
			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getString(R.string.ReportBy)
					+ " : ", boldFont10));
			String name = sph.getValue(SharedPreferencesHelper.SETTING1)
					+ " " + sph.getValue(SharedPreferencesHelper.SETTING2);
			phrase2.add(new Chunk(name, font10));

			PdfPCell cell3 = new PdfPCell(phrase2);
			cell3.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell3);

			// Column 3: location
			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getString(R.string.location) + " : ",
					boldFont10));
			phrase3.add(new Chunk(
					spinnerLocation.getSelectedItem()
							.toString(),
					font10));

			PdfPCell cell4 = new PdfPCell(phrase3);
			cell4.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell4);

			// Column 4: department
			Phrase phrase4 = new Phrase();
			phrase4.add(new Chunk(
					getString(R.string.department).trim() + " : ", boldFont10));
			phrase4.add(new Chunk(editTextDepartment.getText()
					.toString(), font10));

			PdfPCell cell5 = new PdfPCell(phrase4);
			cell5.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell5);

			// Column 5: Type of incidence
			Phrase phrase5 = new Phrase();
			phrase5.add(new Chunk(spinner2TitleString + " : ",
					boldFont10));
			phrase5.add(new Chunk(spinnerAcident
					.getSelectedItem().toString(), font10));

			PdfPCell cell6 = new PdfPCell(phrase5);
			cell6.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell6);
			
			// Column 6: project name or reference
			Phrase phrase6 = new Phrase();
			phrase6.add(new Chunk(getResources().getString(R.string.project_name_reference)+ " : ",
					boldFont10));
			phrase6.add(new Chunk(editTextProjectName.getText()
					.toString(), font10));

			PdfPCell cell7 = new PdfPCell(phrase6);
			cell7.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell7);

			document.add(table);
			document.add(new Paragraph("  "));

			// ---------------------------------------------

			PdfPTable table2 = new PdfPTable(1);
			table2.setTotalWidth(tableWith);
			table2.setLockedWidth(true);
			// desc
			Phrase phrase7 = new Phrase();
			phrase7.add(new Chunk(descTitleString, boldFont10));
			phrase7.add(new Chunk("\n\n"));
			phrase7.add(new Chunk(editTextDesc.getText()
					.toString(), font10));

			PdfPCell cell8 = new PdfPCell(phrase7);
			cell8.setPadding(CELL_PADDING_WIDTH);
			table2.addCell(cell8);
			// do it
			Phrase phrase8 = new Phrase();
			// Forms 3 and 6 have no action text, so their second box gets only blank lines and
			// keeps some height.
			if (index == 6 || index == 3) {
				phrase8.add(new Chunk("\n\n\n\n"));
			} else {
				phrase8.add(new Chunk(doItString, boldFont10));
				phrase8.add(new Chunk("\n\n"));
				phrase8.add(new Chunk(editTextDoIt.getText()
						.toString(), font10));
			}
			PdfPCell cell9 = new PdfPCell(phrase8);
			cell9.setPadding(CELL_PADDING_WIDTH);
			table2.addCell(cell9);

			document.add(table2);
			document.add(new Paragraph(" "));

			// -------------------------------------------

			Phrase phrase9 = new Phrase(getString(R.string.pdf10),
					boldFont12);
			document.add(phrase9);
			PdfPTable table3 = new PdfPTable(2);
			table3.setTotalWidth(tableWith);
			table3.setLockedWidth(true);
			// The follow-up table has a full-width first cell, whose heading depends on the form,
			// then pdf2 and pdf3 side by side, then a full-width pdf4 cell. The newline chunks
			// give each cell empty room below its label.
			phrase8 = new Phrase();
			if (index == 6 || index == 3) {
				phrase8.add(new Chunk(getString(R.string.pdf12), boldFont10));
			} else {
				phrase8.add(new Chunk(getString(R.string.pdf1), boldFont10));
			}

			phrase8.add(new Chunk("\n\n\n\n\n\n\n\n"));

			PdfPCell cell10 = new PdfPCell(phrase8);
			cell10.setColspan(2);
			cell10.setPadding(CELL_PADDING_WIDTH);
			table3.addCell(cell10);
			Phrase phrase10 = new Phrase();
			phrase10.add(new Chunk(getString(R.string.pdf2), boldFont10));
			phrase10.add(new Chunk("\n\n\n\n"));

			PdfPCell cell11 = new PdfPCell(phrase10);
			cell11.setPadding(CELL_PADDING_WIDTH);
			table3.addCell(cell11);
			Phrase phrase11 = new Phrase();
			phrase11.add(new Chunk(getString(R.string.pdf3), boldFont10));
			phrase11.add(new Chunk("\n\n\n\n"));

			PdfPCell cell12 = new PdfPCell(phrase11);
			cell12.setPadding(CELL_PADDING_WIDTH);
			table3.addCell(cell12);
			Phrase phrase12 = new Phrase();
			phrase12.add(new Chunk(getString(R.string.pdf4), boldFont10));
			phrase12.add(new Chunk("\n\n\n\n\n\n\n\n"));

			PdfPCell cell13 = new PdfPCell(phrase12);
			cell13.setColspan(2);
			cell13.setPadding(CELL_PADDING_WIDTH);
			table3.addCell(cell13);

			document.add(table3);
			document.add(new Paragraph("  "));

			// There are five columns: label, line, a narrow gap, label, line. The gap is 0.5 of
			// 8.5 parts, about 31 of 523 points.
			float[] signTableWidths = { 2f, 2f, 0.5f, 2f, 2f };
			PdfPTable signTable = new PdfPTable(signTableWidths);

			// Cells added as plain phrases take this bottom border and print as underlined blanks.
			// Label cells set NO_BORDER to drop it.
			signTable.getDefaultCell().setBorder(Rectangle.BOTTOM);
			signTable.setTotalWidth(tableWith);
			signTable.setLockedWidth(true);
			signTable.setHorizontalAlignment(Element.ALIGN_LEFT);

			PdfPCell cell14 = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf5), boldFont10));
			cell14.setBorder(Rectangle.NO_BORDER);
			cell14.setVerticalAlignment(Element.ALIGN_BOTTOM);
			signTable.addCell(cell14);
			signTable.addCell(new Phrase("\n", font8));

			PdfPCell cell15 = new PdfPCell(new Phrase("  ", boldFont10));
			cell15.setBorder(Rectangle.NO_BORDER);
			cell15.setVerticalAlignment(Element.ALIGN_BOTTOM);
			signTable.addCell(cell15);

			PdfPCell cell16 = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf6), boldFont10));
			cell16.setBorder(Rectangle.NO_BORDER);
			cell16.setVerticalAlignment(Element.ALIGN_BOTTOM);
			signTable.addCell(cell16);

			signTable.addCell(new Phrase("\n", font8));

			// A borderless cell spanning all five columns separates the two signature rows.
			PdfPCell cell17 = new PdfPCell(new Phrase("  ", font5));
			cell17.setColspan(5);
			cell17.setBorder(Rectangle.NO_BORDER);
			signTable.addCell(cell17);

			PdfPCell cell18 = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf7), boldFont10));
			cell18.setBorder(Rectangle.NO_BORDER);
			cell18.setVerticalAlignment(Element.ALIGN_BOTTOM);

			signTable.addCell(cell18);
			signTable.addCell(new Phrase("\n", font10));

			PdfPCell cell19 = new PdfPCell(new Phrase("  ", boldFont10));
			cell19.setBorder(Rectangle.NO_BORDER);
			cell19.setVerticalAlignment(Element.ALIGN_BOTTOM);

			signTable.addCell(cell19);

			PdfPCell cell20 = new PdfPCell(new Phrase(getResources().getString(
					R.string.pdf8), boldFont10));
			cell20.setBorder(Rectangle.NO_BORDER);
			cell20.setVerticalAlignment(Element.ALIGN_BOTTOM);

			signTable.addCell(cell20);
			signTable.addCell(new Phrase("\n", font10));

			document.add(signTable);
			document.add(new Paragraph("  "));

			// The PDF footer text follows the same CUSTOM_MAIL_PDF switch as the mail. The
			// built-in text is printed in red at 9 points in the bold family.
			if (AppConfiguration.CUSTOM_MAIL_PDF) {
				document.add(new Paragraph(getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font10));
			} else {
				Font fontBottom = new Font(baseBoldFont.getFamily(), 9.0f,
						baseBoldFont.getStyle());
				fontBottom.setColor(Color.RED);
				document.add(new Paragraph(getResources().getString(R.string.pdf9),
						fontBottom));
			}

			// -------------------------------------------
			if ((report.imagePath1 != null && report.imagePath1.length() > 0)
					|| (report.imagePath2 != null && report.imagePath2.length() > 0)
					|| (report.imagePath3 != null && report.imagePath3.length() > 0)) {

				// Images are read from the archive paths on the report, not from the working
				// copies, so only images archived by a save appear. Each image gets its own row,
				// with a narrow empty cell on both sides and the image scaled to fit the middle
				// column.
				document.add(new Paragraph(" \n\n"));

				String mBaseFolderPath = CommonUtil.getDefaultCaremaPath();

				// add image
				float[] tableImageWidths = { 0.2f, 2.0f, 0.2f }; // relative column widths
				PdfPTable tableImage = new PdfPTable(tableImageWidths);
				PdfPCell emptyCell = new PdfPCell(new Phrase(" ", boldFont10));
				emptyCell.setBorder(Rectangle.NO_BORDER);
				Image image;
				if (report.imagePath1 != null && report.imagePath1.length() > 0) {
					// A missing archive file makes getInstance throw an IOException. The catch
					// below then prints the message, and the image table is not added.
					image = Image
							.getInstance(mBaseFolderPath + ".hseq/"
									+ report.imagePath1 + ".jpg");

					tableImage.addCell(emptyCell);
					PdfPCell cell21 = new PdfPCell(image, true);
					cell21.setPadding(3);
					cell21.setBorder(Rectangle.NO_BORDER);
					cell21.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableImage.addCell(cell21);
					tableImage.addCell(emptyCell);
				}
				if (report.imagePath2 != null && report.imagePath2.length() > 0) {

					image = Image
							.getInstance(mBaseFolderPath + ".hseq/"
									+ report.imagePath2 + ".jpg");

					tableImage.addCell(emptyCell);
					PdfPCell cell21 = new PdfPCell(image, true);
					cell21.setPadding(3);
					cell21.setBorder(Rectangle.NO_BORDER);
					cell21.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableImage.addCell(cell21);
					tableImage.addCell(emptyCell);

				}

				if (report.imagePath3 != null && report.imagePath3.length() > 0) {
					image = Image
							.getInstance(mBaseFolderPath + ".hseq/"
									+ report.imagePath3 + ".jpg");

					tableImage.addCell(emptyCell);
					PdfPCell cell21 = new PdfPCell(image, true);
					cell21.setPadding(3);
					cell21.setBorder(Rectangle.NO_BORDER);
					cell21.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableImage.addCell(cell21);
					tableImage.addCell(emptyCell);

				}

				document.add(tableImage);
			}

		} catch (DocumentException de) {
			System.err.println(de.getMessage());
		} catch (java.io.IOException ioe) {
			System.err.println(ioe.getMessage());
		}
		// Closing writes out the PDF, and it also runs after either catch has printed its message.
		document.close();
	}

	/**
	 * Creates TARGET_BASE_PATH if it is missing and returns that path followed by the header title
	 * and .pdf. Every report of the same form therefore shares one file name, and each send
	 * overwrites the previous PDF.
	 */
	private String getFileName() {
		File file = new File(Utils.TARGET_BASE_PATH);
		if (!file.exists())
			file.mkdirs();
		return Utils.TARGET_BASE_PATH + title.getText().toString() + ".pdf";
	}

	// choose date
	private void showDateDialog(final EditText editText) {

		// Chains two pickers. The date picker opens at today, and choosing a date opens a 24-hour
		// time picker at the current time. Only setting both writes "<formatted date> HH:mm" into
		// editText, and cancelling either one leaves the field unchanged.
		final java.util.Calendar calendar = java.util.Calendar
				.getInstance(Locale.getDefault());

		final int curMonth = calendar.get(java.util.Calendar.MONTH);
		final int curYear = calendar.get(java.util.Calendar.YEAR);
		final int curDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		final int curHour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
		final int curMinute = calendar.get(java.util.Calendar.MINUTE);

		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, final int year,
					final int monthOfYear, final int dayOfMonth) {

				// The stored language, or "en" when none is set, is passed to Utils.formatDate
				// together with the chosen date.
				String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				if (lang == null || lang.length() < 1) {
					lang = "en";
				}
				Calendar c = Calendar.getInstance();
				// monthOfYear from the picker is zero-based, like Calendar.MONTH, so it is passed
				// in unchanged.
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				Date newDate = c.getTime();

				final String dateOnlyString = Utils.formatDate(lang, newDate);

				TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						// Hours and minutes are padded to two digits. For example, 9 and 5 become
						// "09:05", while 14 and 30 stay "14:30".
						String resultHours = Integer.toString(hourOfDay);
						if (resultHours.length() == 1) {
							resultHours = "0" + resultHours;
						}
						String resultMinutes = Integer.toString(minute);
						if (resultMinutes.length() == 1) {
							resultMinutes = "0" + resultMinutes;
						}

						String dateTimeString = dateOnlyString + " "
								+ resultHours + ":" + resultMinutes;

						editText.setText(dateTimeString);
					}
				};

				// The last argument true selects the 24-hour view, which matches the HH:mm text
				// built above.
				FixTimePickerDialog timePickerDialog = new FixTimePickerDialog(
						view.getContext(), timeListener, curHour, curMinute,
						true);

				timePickerDialog.show();
			}
		};

		FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(this,
				dateListener, curYear, curMonth, curDay);
		datePickerDialog.show();

	}
}
