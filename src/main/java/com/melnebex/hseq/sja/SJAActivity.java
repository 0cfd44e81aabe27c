/*
 * Edits and submits one SJA record with its list of sub-task risks. onCreate fills the form from
 * an SJA passed in the intent, or creates a new one with the user's name and today's date. saveSJA
 * copies the form back into the entity and stores it. Risks are loaded into a drag-sort list in
 * their stored order, and in edit mode they can be reordered or deleted. Sending validates the
 * form, then a background runnable saves, optionally posts to a server and optionally writes a
 * PDF, and mHandler turns the outcome into a dialog, an email chooser or finishing the screen.
 */
package com.melnebex.hseq.sja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * sph and hideKeyboard are not declared here, so they come from BaseReportActivity or one of its
 * ancestors. Screen state lives in the fields below and is shared by the click handlers, the
 * worker runnables, the PDF writer and the list adapter.
 */
public class SJAActivity extends BaseReportActivity {

	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextProjectName;
	private EditText editTextLocation;
	private EditText editTextMaintask;
	private EditText editTextConclusion;
	private RadioGroup radioGroup;
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	private TextView dateTV;
	private TextView nameTV;
	private TextView projectNameTV;
	private TextView locationTV;
	private TextView mainTaskTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView signatureTV;
	private ImageView fv1;
	private ImageView fv2;
	private ImageButton removeSign1;
	private ImageButton removeSign2;
	private ImageButton addSign1;
	private ImageButton addSign2;
	private Button sendButton;
	
	/**
	 * isOpen is true while the main form section is visible. The push button flips it each time it
	 * collapses or expands that section.
	 */
	private Button pushButton;
	private ScrollView mainSection;
	private boolean isOpen = true;
	
	/**
	 * Package-private, unlike the other views; it is bound in onCreate like the rest.
	 */
	ASImageButton addSubTaskButton;
	private Button editButton;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on these, and on
	 * GET_LARGETEXT1 and GET_LARGETEXT2, so all five values must stay distinct.
	 */
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;
	public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;
	/**
	 * While true, list rows show their remove and drag handles and ignore row clicks. The edit
	 * button toggles it.
	 */
	private boolean isEdit = false;
	
	/**
	 * Request codes for the two large-text editors: the participants field uses GET_LARGETEXT1 and
	 * the conclusion field uses GET_LARGETEXT2.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	
	/**
	 * Base PDF font is Times Roman at 12 pt. Every font below copies the family and style of this
	 * font or its bold twin and only changes the size.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12.0F, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
	
	/**
	 * Used only by generaterPDF and the Watermark page events: 22 pt for the title, 12 pt bold for
	 * page numbers, 10 pt for labels and values, and 8 pt for the footer.
	 */
	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16, baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * The record being edited. onCreate always sets it, either from the intent or as a new SJA, so
	 * later code reads it without null checks.
	 */
	private SJA sja;
	/**
	 * Holds the same rows, in the same order, as the adapter's cursor, so a list position indexes
	 * both. It stays null until updateRiskList runs with a saved id.
	 */
	private List<Risk> riskList;
	private DragSortListView dslv;
	private RiskDragSortCursorAdapter adapter;
	
	/**
	 * When true, saveSJA writes the record even if every text field is empty and the record is
	 * new. Most field clicks set it.
	 */
	private boolean needSave = false;
	/**
	 * Shown before a worker runnable starts. mHandler dismisses it first thing, whatever the
	 * outcome.
	 */
	private AlertDialog mProgressDialog;
	
	/**
	 * Built with the no-argument constructor while the activity is created, so it uses the main
	 * thread's looper. handleMessage therefore runs on the UI thread and can show dialogs and
	 * finish the activity for the worker runnables.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();

			// what 1 comes from LoadThread and marks the SJA as uploaded, what 2 comes from
			// LoadOfflineThread and marks it as not uploaded. 0 from a thrown exception says the
			// send failed and leaves the screen open.
			if (msg.what == 1) {
				// The upload flag is set and then saved at once, so the stored record shows it was
				// sent.
				sja.setUpload(1);
				saveSJA();
				// With email off, a non-cancelable dialog confirms the upload and its OK button is
				// the only way to close the screen.
				if(!AppConfiguration.EMAIL_ENABLED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							SJAActivity.this);
					builder.setTitle(R.string.successToDatabase)
							.setCancelable(false)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											SJAActivity.this.finish();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}else {
					// LoadThread has already written the PDF when EMAIL_ENABLED is set, so
					// sendMail can attach it.
					sendMail();
				}
			} else if(msg.what == 2) {
				sja.setUpload(0);
				saveSJA();
				if(AppConfiguration.EMAIL_ENABLED) {
					sendMail();
				} else {
					SJAActivity.this.finish();
				}
			} else if(msg.what == 0) {
				// The screen stays open with all its data, so the user can press send again.
				Toast.makeText(SJAActivity.this, getResources().getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sja_activity);

		// An existing record arrives as the "sja" extra. It is changed with setTransient(false)
		// before any save happens.
		if (getIntent().getExtras()!=null && getIntent().getExtras().get("sja")!=null) {
			sja = (SJA) getIntent().getExtras().get("sja");
			sja.setTransient(false);
		}

		mainSection = (ScrollView) findViewById(R.id.scroll);
		
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSJA();
				finish();				
			}
		});
		
		pushButton = (Button) findViewById(R.id.buttonPush);
		pushButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fresh layout params are built on every click. When the form collapses, the
				// button moves below R.id.Top. When it expands, the button is centred vertically.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				if(isOpen) {
					pushButton.setBackgroundResource(R.drawable.push_down);
					mainSection.setVisibility(View.GONE);
					
					lp.addRule(RelativeLayout.BELOW, R.id.Top);
					pushButton.setLayoutParams(lp);
				} else {
					pushButton.setBackgroundResource(R.drawable.push_up);
					mainSection.setVisibility(View.VISIBLE);
					
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					pushButton.setLayoutParams(lp);
				}
								
				isOpen = !isOpen;	
			}
		});
		
		addSubTaskButton = (ASImageButton)findViewById(R.id.buttonAddSubTask);
		addSubTaskButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The form is saved before the sub-task screen opens, so the parent id passed as
				// "pid" is read after that save.
				needSave = true;
				saveSJA();
				 
				Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
				intent.putExtra("pid", sja.getId());
				// The new risk is placed after the existing ones. With 3 risks loaded the sort is
				// 4, and when the list was never loaded (riskList null) it is 1.
				intent.putExtra("sort", (riskList!=null?riskList.size() + 1:1));
				// The sub-task screen receives the current date and main task text as shown in the
				// form, not as stored in the entity.
				intent.putExtra("date", editTextDate.getText().toString());
				intent.putExtra("mainTask", editTextMaintask.getText().toString());
				startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
			}
		});
		
		editButton = (Button) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The label flips here, but the redraw requested by notifyDataSetChanged happens
				// after this handler returns. By then isEdit has already flipped, so getView sees
				// the new mode.
				if(isEdit) {
					editButton.setText(R.string.Edit);					
				} else {
					editButton.setText(R.string.Done);
				}
				
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				isEdit = !isEdit;
			}
		});
		
		
		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// TYPE_NULL keeps the soft keyboard from opening. The date can only change through the
		// picker that the click opens.
		editTextDate.setInputType(InputType.TYPE_NULL);
		editTextDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});
		
		editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
		editTextName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		
		editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
		// On every touch the cursor moves to the end and the scrolling parent is told not to steal
		// the gesture, so the field itself can take the drag. ACTION_UP hands scrolling back to
		// the parent. Returning false lets the EditText handle the touch as usual, including the
		// click below.
		editTextParti.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextPartiSJA) {
					Spannable spanText = editTextParti.getText();
					Selection.setSelection(spanText, editTextParti.getText().length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		// Opens the full-screen editor with the current text. The edited text comes back as
		// GET_LARGETEXT1 in onActivityResult and replaces the field.
		editTextParti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJAActivity.this, LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.PartiSJA));
				intent.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
				
				needSave = true;
			}
		});
		
		editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
		editTextProjectName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});

		editTextLocation = (EditText) findViewById(R.id.editTextLocation);
		editTextLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		
		editTextMaintask = (EditText) findViewById(R.id.editTextMainTask);
		editTextMaintask.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
			}
		});
		
		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
		// Same touch handling as the participants field: cursor to the end, and the parent may not
		// intercept until the finger lifts.
		editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.editTextConclusion) {
					Spannable spanText = editTextConclusion.getText();
					Selection.setSelection(spanText, editTextConclusion.getText().length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		// The conclusion round-trips through the large-text editor under GET_LARGETEXT2.
		editTextConclusion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SJAActivity.this, LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.Conclusion));
				intent.putExtra("value", editTextConclusion.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT2);
				
				needSave = true;
			}
		});
		
		radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);
		// Yes stores 1 and No stores 2 directly on the entity. sentEmail refuses any value of 0 or
		// less, so an unanswered question blocks sending.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				needSave = true;
				switch(checkedId) { 
					case R.id.YesRadioButton:
						sja.setIsTotal(1);
						break;
					case R.id.NoRadioButton:
						sja.setIsTotal(2);
						break;
				}
			}
		});
		
		radioButtonYes = (RadioButton)findViewById(R.id.YesRadioButton);
		radioButtonNo = (RadioButton)findViewById(R.id.NoRadioButton);
		
		dateTV = (TextView)findViewById(R.id.tvDate);
		nameTV = (TextView)findViewById(R.id.tvNameOfPerson);
		projectNameTV = (TextView)findViewById(R.id.tvProjectName);		
		locationTV = (TextView)findViewById(R.id.tvLocation);
		mainTaskTV = (TextView)findViewById(R.id.tvMainTask);
		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
		conclusionTV = (TextView) findViewById(R.id.tvConclusion);
		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);
		
		// Both signature views are sized by setSignsSize as soon as they are bound, and again on
		// every configuration change.
		fv1 = (ImageView)findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView)findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		setSignsSize();
		
		removeSign1 = (ImageButton)findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton)findViewById(R.id.buttonClear2);
		
		addSign1 = (ImageButton)findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton)findViewById(R.id.buttonAdd2);
		
	

		// Only the shown image and the stored file name are cleared. Without a first signature,
		// sentEmail refuses to send.
		removeSign1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				fv1.setImageBitmap(null);
				 
				sja.setSignature1(null);
			}
		});
		
		removeSign2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				needSave = true;
				fv2.setImageBitmap(null);
				
				sja.setSignature2(null);
			}
		});
		
		addSign1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved first so the signature file name uses the id read after that save. With id
				// 7 the file is "sja1_7.jpg". onActivityResult rebuilds exactly this name on
				// RESULT_OK, so both places must build it the same way.
				needSave = true;
				saveSJA();

				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja1_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});
		
		addSign2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second signature follows the same pattern under the prefix "sja2_" and
				// request code SIGNATURE2.
				needSave = true;
				saveSJA();
				
				Intent intent = new Intent(SJAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "sja2_" + sja.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});
		

		hideKeyboard();
		
		// A new record gets the two name settings joined by a space. The date is written as
		// two-digit day, two-digit month and four-digit year separated by dots, while dates picked
		// later use Utils.formatDate.
		if(sja == null) {
			sja = new SJA();
			
			String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
			String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(firstName + " " + lastName);
			editTextName.setText(sja.getName());
			
			String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			editTextDate.setText(df.format(new Date()));			
		} else {
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			editTextLocation.setText(sja.getLocation());
			editTextMaintask.setText(sja.getMainTask());
			editTextConclusion.setText(sja.getConclusion());
			// Only 1 and 2 check a button. Any other value leaves both unchecked, which matches an
			// unanswered question.
			if (sja.getIsTotal() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if (sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}
			
			// Signature fields hold a file name relative to AppConfiguration.FILE_PATH.
			// BitmapFactory.decodeFile returns null for a missing or unreadable file, and then the
			// view is simply left empty.
			String mBaseFolderPath = AppConfiguration.FILE_PATH;
			String mFilePath;
			File file;
			if(sja.getSignature1()!=null && sja.getSignature1().length()>0) {
				mFilePath = mBaseFolderPath+sja.getSignature1();
				file = new File(mFilePath);
				try {
					fv1.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			if(sja.getSignature2()!=null && sja.getSignature2().length()>0) {
				mFilePath = mBaseFolderPath+sja.getSignature2();
				file = new File(mFilePath);
				try {
					fv2.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}
		
		// Send runs the checks in sentEmail, which then calls loadProgress.
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sentEmail();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume. Risks added or edited in SJASubTaskActivity,
		// including rows opened with plain startActivity, therefore show up on return.
		updateRiskList();
	}
	
	/**
	 * Nothing happens while the record has no id above 0, so a new, unsaved form keeps riskList as
	 * it was. Each call builds a new adapter and a new MatrixCursor whose "_id" column holds each
	 * risk's id.
	 */
	private void updateRiskList() {
		if (sja.getId() > 0) {
			String[] cols = new String[] {
					"subtask", "desc", "whichActions", "riskValue", "newRiskValue"
			};
			adapter = new MAdapter(
					this,
					R.layout.list_risk_item_click,
					null,
					cols,
					new int[] { R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2 },
					0);
	
			dslv = (DragSortListView) findViewById(android.R.id.list);
			dslv.setAdapter(adapter);					
			MatrixCursor cursor = new MatrixCursor(new String[]{ "_id", cols[0], cols[1], cols[2], cols[3], cols[4] });
			// Risks are fetched by this record's id. The loop fills the cursor in list order,
			// which keeps riskList positions and cursor positions aligned for getView, remove and
			// drop.
			riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
			for (Risk risk : riskList) {
				cursor.newRow().add(risk.getId())
						.add(risk.getSubtask())
						.add(risk.getDesc())
						.add(risk.getWhichActions())
						.add(risk.getRiskValue())
						.add(risk.getNewRiskValue());
			}
			adapter.changeCursor(cursor);
		}
	}
	
	/**
	 * Shown only when there is no connection and both SEND_TO_DB and SYNC are on. Cancel does
	 * nothing. OK saves locally through LoadOfflineThread.
	 */
	private void offline() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.offline_upload_title)
		.setMessage(
		getResources().getString(R.string.offline_upload_message))
		.setNegativeButton(
		getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadOfflineProgress();						
						}
					}).show();
	}
	
	/**
	 * Shows the progress dialog with an empty message, then starts the offline runnable, which
	 * reports back to mHandler with what 2 or 0.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(SJAActivity.this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}
	
	/**
	 * All checks show the same "*" toast and return early. The six text fields must be non-blank
	 * after trimming, the total question must be answered, the first signature must be present,
	 * and there must be at least one risk, each finished. The second signature is optional.
	 */
	private void sentEmail() {

		if (editTextDate.getText().toString() == null ||
				editTextDate.getText().toString().trim().length() == 0 ||
				editTextName.getText().toString() == null ||
				editTextName.getText().toString().trim().length() == 0 ||
				editTextMaintask.getText().toString() == null ||
				editTextMaintask.getText().toString().trim().length() == 0 ||
				editTextConclusion.getText().toString() == null ||
				editTextConclusion.getText().toString().trim().length() == 0 ||
				editTextProjectName.getText().toString() == null ||
				editTextProjectName.getText().toString().trim().length() == 0 ||
				editTextLocation.getText().toString() == null ||
				editTextLocation.getText().toString().trim().length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (sja.isTotal <= 0 || 
			sja.getSignature1() == null || sja.getSignature1().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		
		// riskList is null when the record had no id on the last resume, so a never-saved form
		// cannot be sent.
		if (riskList == null || riskList.size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		for (Risk risk : riskList) {
			if (!risk.isFinished()) {
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;			
			}
		}
		
		loadProgress();
	}
	
	/**
	 * With no connection, sending to the database with SYNC offers an offline save, and without
	 * SYNC shows an error. In every other case LoadThread runs. For example, offline with
	 * SEND_TO_DB off still runs LoadThread, which then skips sendData.
	 */
	private void loadProgress() {				

		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();					
		} else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this).setTitle(R.string.failToDatabase)
			.setMessage(R.string.noInternet)
			.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();			
		} else {
			// The progress text says it is sending to the database only when SEND_TO_DB is on.
			mProgressDialog = CommonUtil.loadProgressDialog(SJAActivity.this, getResources().getString(
					(AppConfiguration.SEND_TO_DB?R.string.sentingToDatabase:R.string.send)));
			mProgressDialog.show();
			new Thread(new LoadThread()).start();
		}
	}
	
	/**
	 * Builds a send intent with subject, recipients, text body and the PDF as an attachment. The
	 * activity finishes right after the chooser starts, so the user does not return to this
	 * screen.
	 */
	private void sendMail() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));

		// Recipients come from a setting. A value with semicolons is split into several addresses,
		// so two addresses joined by ";" become a two-element array. An empty or missing value
		// adds no recipients.
		String emails = sph.getValue(SharedPreferencesHelper.SETTING6);
		if(emails != null && emails.length() > 0) {
			if(emails.indexOf(";") > -1) {
			    intent.putExtra(Intent.EXTRA_EMAIL, emails.split(";"));
			} else {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emails});
			}
		}

		intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
		
		// getFileName is recomputed from the current project name, so it points to the file
		// generaterPDF wrote as long as that field has not changed in between.
		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri uri = Uri.fromFile(file);
		uris.add(uri);
		
		if (uris.size() > 0) {
			intent.putExtra(Intent.EXTRA_STREAM, uris);
		}
		
		startActivity(Intent.createChooser(intent, "Email:"));
		finish();
	}
	
	/**
	 * Posts the record as JSON, reads the server id from the reply, then uploads each stored
	 * signature under that id. Every failure is rethrown, so LoadThread reports what 0.
	 */
	private void sendData() throws Exception {
		try {
			HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
			String url = "https://www.reports-server.example/sja/api/index.php?do=add_sja";
			// getSJAJson reads the entity, which LoadThread has just refreshed with saveSJA before
			// calling this method.
			String content = HSEQReportsUtils.getSJAJson(sja, this);
			
			String res = helper.getPostData(url, content);
			Log.d("submit", res);
			
			// rId takes the text after the last colon, minus the final character. A reply of
			// {"id":42} gives "42" and so 42. A reply without "id" leaves rId at -1, and the
			// uploads still run with that value. Non-numeric text makes parseInt throw.
			int rId = -1;
			if (res != null && res.contains("id")) {
				rId = Integer.parseInt(res.substring(res.lastIndexOf(":") + 1, res.length() - 1));
			}

			// Signatures are uploaded one by one, each with its own helper. A failure in either is
			// logged and fails the send.
			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)
					|| (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
				// The same four form parameters go with both uploads. Only the uploaded file name
				// differs: with rId 42 the names are "sja_42_sign1.jpg" and "sja_42_sign2.jpg".
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[]{"uid", AppConfiguration.UID});
				params.add(new String[]{"id", "" + rId});
				params.add(new String[]{"report", "sja"});
				params.add(new String[]{"sub_report", "sign"});
				
				String fileName = null;
				String mBaseFolderPath = AppConfiguration.FILE_PATH;
				try {
					if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
						fileName = "sja_" + rId + "_sign1.jpg";
						String fileNameLocal = mBaseFolderPath+sja.getSignature1();
						
						// The local signature file is read fully into memory before the upload. A
						// missing file throws here and fails the send.
						byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
						
						helper = new HttpsURLConnectionHelper();
						res = helper.uploadFile(pictureData, fileName, params, "filename");					
						Log.d("submit", res);
					}
					
					if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
						fileName = "sja_" + rId + "_sign2.jpg";
						String fileNameLocal = mBaseFolderPath+sja.getSignature2();
						
						byte[] pictureData = CommonUtil.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
						
						helper = new HttpsURLConnectionHelper();
						res = helper.uploadFile(pictureData, fileName, params, "filename");					
						Log.d("submit", res);
					}
				} catch (Exception e) {
					Log.d("upload picture", e.getMessage());
					throw e;
				}
			}
		} catch (Exception e) {
			// Wraps whatever failed, and LoadThread turns it into what 0.
			throw new Exception(e);
		}
	}
	
	/**
	 * Builds the plain-text email body as "label : value" lines between a header and a footer. The
	 * date comes from the field and the rest from the entity, which LoadThread saved just before.
	 */
	private String getEmailBody() {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sbXml.append("<HSEQ>\n");
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.mailHead));
		sb.append("\n");
		sb.append("\n");
		sb.append(getResources().getString(R.string.SJATitle));
		sb.append("\n");
		sb.append(getResources().getString(R.string.Date));
		sb.append(" : ");
		sb.append(editTextDate.getText().toString());
		sb.append("\n");
		sb.append(getResources().getString(R.string.NameOfPerson));
		sb.append(" : ");
		sb.append(sja.getName());
		sb.append("\n");
		sb.append(getResources().getString(R.string.ProjectName));
		sb.append(" : ");
		sb.append(sja.getProjectName());
		sb.append("\n");
		sb.append(getResources().getString(R.string.IsTotal));
		sb.append(" : ");
		// Only 2 prints No. Every other value prints Yes, and sentEmail has already ensured the
		// value is above 0.
		sb.append(sja.isTotal==2?getResources().getString(R.string.No):getResources().getString(R.string.Yes));
		sb.append("\n");
		sb.append(getResources().getString(R.string.Conclusion));
		sb.append(" : ");
		sb.append(sja.getConclusion());
		sb.append("\n");
		
		sb.append("\n");
		// The footer text has its app-name placeholder replaced with AppConfiguration.APP_NAME.
		sb.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
		return sb.toString();
	}
	

	/**
	 * Large-text results replace their field only on RESULT_OK. Signature results rebuild the same
	 * file name the request used and reload the image. Sub-task results reload the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String mBaseFolderPath = AppConfiguration.FILE_PATH;
		String mFilePath;
		File file;
		if (requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
			// The edited text is read from the "value" extra of the result intent.
			editTextParti.setText(data.getExtras().get("value").toString());
		} else if(requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
		} else {
			if (requestCode == SIGNATURE1) {
				switch (resultCode) {
				case RESULT_OK:
					// With id 7 this is "sja1_7.jpg", the same name addSign1 passed to
					// SignActivity.
					sja.setSignature1("sja1_" + sja.getId() + ".jpg");

					mFilePath = mBaseFolderPath+sja.getSignature1();
					file = new File(mFilePath);
					try {
						fv1.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					break;
				case RESULT_CANCELED:
					break;
				}
			} else if (requestCode == SIGNATURE2) {
				switch (resultCode) {
				case RESULT_OK:
					sja.setSignature2("sja2_" + sja.getId() + ".jpg");
					
					mFilePath = mBaseFolderPath+sja.getSignature2();
					file = new File(mFilePath);
					try {
						fv2.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					break;
				case RESULT_CANCELED:
					break;
				}
			} else if (requestCode == ADD_OR_UPDATE_SUBTASKLIST) {
				switch (resultCode) {
				case RESULT_OK:
					// Reloads the list so the risk just added or changed appears in its sort
					// position.
					updateRiskList();				
					break;
				case RESULT_CANCELED:				
					break;
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The picker opens on today's date. The chosen day is formatted by Utils.formatDate in the
	 * language from settings, and "no" is used when that setting is unset or empty.
	 */
	private void showDateDialog(final EditText editText) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int curMonth = calendar.get(Calendar.MONTH);
		int curYear = calendar.get(Calendar.YEAR);
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						if(lang==null || lang.length()<1) {
							lang = "no";
						}
						String monthOther = Utils.months[monthOfYear];
						monthOther = monthOther.substring(0, monthOther.length() - 1);
						// A fresh Calendar keeps the current time of day and only takes the chosen
						// year, month and day. monthOfYear is 0-based, just like Calendar.MONTH.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DATE, dayOfMonth);
						Date newDate = cal.getTime();
						editText.setText(Utils.formatDate(lang, newDate));
					}
				}, curYear, curMonth, curDay);
		datePickerDialog.show();
	}

	/**
	 * Returns -2 without writing when the five free-text fields are empty, the record has no id
	 * and needSave is false, so an untouched new form is never stored. Name and date are not
	 * checked because a new form fills them in. Otherwise needSave is cleared, the form is copied
	 * into the entity, and the result of sja.save() is returned.
	 */
	private int saveSJA() {		
		
		if(editTextParti.getText().toString().length()==0 && editTextProjectName.getText().toString().length()==0
				&& editTextLocation.getText().toString().length()==0 && editTextMaintask.getText().toString().length()==0
				&& editTextConclusion.getText().toString().length()==0 && sja.getId()==0 && !needSave) {		
			return -2;
		} else {
			needSave = false;
			
			sja.setDate(editTextDate.getText().toString());
			sja.setName(editTextName.getText().toString());
			sja.setParti(editTextParti.getText().toString());
			sja.setProjectName(editTextProjectName.getText().toString());
			sja.setLocation(editTextLocation.getText().toString());
			sja.setMainTask(editTextMaintask.getText().toString());
			sja.setConclusion(editTextConclusion.getText().toString());
			// The complete flag is worked out from the entity's own isCompleted and stored as 1 or
			// 0.
			sja.setComplete((sja.isCompleted()?1:0));
			return sja.save();
		}
	}
	
	/**
	 * Each signature view is as wide as the screen minus 16 px and one third as tall, placed below
	 * its clear button. A 1080 px wide screen gives 1064 by 354, since integer division drops the
	 * fraction.
	 */
	private void setSignsSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 16;
		int height = width / 3;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
		fv1.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
		lp2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
		fv2.setLayoutParams(lp2);
	}

	/**
	 * Sizes are recomputed after rotation because widthPixels changes with orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
		
		setSignsSize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves before the default handling closes the screen. Repeated key events
		// skip the save.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			int result = saveSJA();
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs off the UI thread. It saves first so the upload and PDF use the current form, then
	 * sends to the server and writes the PDF only if their settings are on. Any exception becomes
	 * what 0, and full success becomes what 1.
	 */
	private class LoadThread implements Runnable {		
		@Override
		public void run() {
			Message message = new Message();
			try
			{
				saveSJA();
			
				if(AppConfiguration.SEND_TO_DB) {
					sendData();
				}
				
				if(AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}			
				
				message.what = 1;
			}
			catch(Exception e)
			{
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}		
	}
	
	/**
	 * The offline path skips the server and only saves and optionally writes the PDF. what 2 makes
	 * mHandler store the record as not uploaded.
	 */
	private class LoadOfflineThread implements Runnable {
		@Override
		public void run() {
			Message message = new Message();
			try
			{
				saveSJA();
			
				if(AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}
				
				message.what = 2;
			}
			catch(Exception e)
			{
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}		
	}

	/**
	 * Padding in points, applied to most PDF cells.
	 */
	private static int CELL_PADDING_WIDTH = 2;
	/**
	 * Writes an A4 PDF to getFileName in this order: header with title and logo, record details,
	 * one table per risk in list order, total answer and conclusion, signatures, and a footer.
	 * Both exception types are logged and rethrown to the calling runnable.
	 */
	private void generaterPDF() throws DocumentException, IOException {
		//Create pdf
		Document document = new Document(PageSize.A4);
		try {
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
			// Watermark draws page numbers. Resetting the counter before open makes each new PDF
			// start at 1.
			writer.setPageEvent(new Watermark());
			
			pageNumberForPDF = 1;
			
			document.open();
			
			// A4 is 595 points wide, so every table is 523 points wide and locked to that width.
			float tableWith = document.getPageSize().getWidth() - 72;
			
			// Relative widths 25:7 give the title about 408.6 points and the logo about 114.4
			// points of the 523.
			PdfPTable table0 = new PdfPTable(new float[] { 25, 7 });
			table0.setTotalWidth(tableWith);
			table0.setLockedWidth(true);
			
			Phrase phrase = new Phrase(getResources().getString(R.string.SJATitle), boldFont22);
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table0.addCell(cell);

			Image img = Image.getInstance(getImageStream(getResources(), R.drawable.logo300_normal).toByteArray());
			cell = new PdfPCell(img, true);			
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(PdfPCell.NO_BORDER);			
			table0.addCell(cell);
			
			document.add(table0);
			
			// Two columns. Date and company share a row, name and participants each span both
			// columns, project and location share a row, and main task spans both. Company comes
			// from a setting, not from the entity.
			PdfPTable table = new PdfPTable(2);
			table.setTotalWidth(tableWith);
			table.setLockedWidth(true);
			
			Phrase phrase1 = new Phrase();
			phrase1.add(new Chunk(getResources().getString(R.string.Date).toString()+" : ", boldFont10));
			phrase1.add(new Chunk(sja.getDate(), font10));
			cell = new PdfPCell(phrase1);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getResources().getString(R.string.Company).toString()+" : ", boldFont10));
			String name = sph.getValue(SharedPreferencesHelper.SETTING3);
			phrase2.add(new Chunk(name, font10));
			cell = new PdfPCell(phrase2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getResources().getString(R.string.NameOfPerson).toString()+" : ", boldFont10));
			phrase3.add(new Chunk(sja.getName(), font10));
			cell = new PdfPCell(phrase3);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase4 = new Phrase();
			phrase4.add(new Chunk(getResources().getString(R.string.PartiSJA).toString()+" : ", boldFont10));
			// Participants may be null and are replaced with an empty string. The other fields are
			// passed as they are.
			phrase4.add(new Chunk(sja.getParti()!=null?sja.getParti():"", font10));
			cell = new PdfPCell(phrase4);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase5 = new Phrase();
			phrase5.add(new Chunk(getResources().getString(R.string.ProjectName).toString()+" : ", boldFont10));
			phrase5.add(new Chunk(sja.getProjectName(), font10));
			cell = new PdfPCell(phrase5);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase6 = new Phrase();
			phrase6.add(new Chunk(getResources().getString(R.string.Location).toString()+" : ", boldFont10));
			phrase6.add(new Chunk(sja.getLocation(), font10));
			cell = new PdfPCell(phrase6);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			Phrase phrase7 = new Phrase();
			phrase7.add(new Chunk(getResources().getString(R.string.MainTask).toString()+" : ", boldFont10));
			phrase7.add(new Chunk(sja.getMainTask(), font10));
			cell = new PdfPCell(phrase7);
			cell.setColspan(2);
			cell.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell);
			
			document.add(table);
			document.add(new Paragraph("  "));
	
			// Each risk gets its own two-column table. The left cell holds the sub-task name, and
			// the right cell holds a nested half-width table of 10 columns, filled by a label over
			// 5 columns, one coloured marker cell and 4 blank columns, so the spans add up to 10.
			for (int i = 0; i < riskList.size(); i++) {
				Risk risk = riskList.get(i);
				PdfPTable tableSubTask = new PdfPTable(2);
				tableSubTask.setTotalWidth(tableWith);
				tableSubTask.setLockedWidth(true);
				
				Phrase phraseSubTask = new Phrase();
				phraseSubTask.add(new Chunk(getResources().getString(R.string.Subtask).toString()+" : ", boldFont10));
				phraseSubTask.add(new Chunk(risk.getSubtask(), font10));
				PdfPCell cellSubTask = new PdfPCell(phraseSubTask);
				cellSubTask.setPadding(CELL_PADDING_WIDTH);
				cellSubTask.setVerticalAlignment(Element.ALIGN_MIDDLE);
				tableSubTask.addCell(cellSubTask);
				
				PdfPTable tableRiskValue = new PdfPTable(10);
				// Half of 523 is 261.5 points, so each of the 10 columns, including the marker
				// image cell, is about 26 points wide.
				tableRiskValue.setTotalWidth(tableWith / 2);
				tableRiskValue.setLockedWidth(true);
				Phrase phraseRiskValue = new Phrase();
				phraseRiskValue.add(new Chunk(getResources().getString(R.string.RiskVale).toString()+" : ", boldFont10));
				cellSubTask = new PdfPCell(phraseRiskValue);
				cellSubTask.setColspan(5);
				cellSubTask.setPadding(CELL_PADDING_WIDTH);
				cellSubTask.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellSubTask.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(cellSubTask);
				
				// Risk values 1, 2 and 3 map to the green, yellow and red marker images. Any other
				// value leaves the marker cell blank.
				int value = risk.getRiskValue();				
				if(value == 1) {
					img = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
					cellSubTask = new PdfPCell(img, true);
				} else if(value == 2) {
					img = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
					cellSubTask = new PdfPCell(img, true);
				} else if (value == 3) {
					img = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
					cellSubTask = new PdfPCell(img, true);
				} else {
					cellSubTask = new PdfPCell(new Phrase(""));
				}
				cellSubTask.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(cellSubTask);
				
				cellSubTask = new PdfPCell(new Phrase(""));
				cellSubTask.setColspan(4);
				cellSubTask.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(cellSubTask);
				tableSubTask.addCell(tableRiskValue);
				
				phraseSubTask = new Phrase();
				phraseSubTask.add(new Chunk(getResources().getString(R.string.SubtaskDesc).toString(), boldFont10));
				phraseSubTask.add(new Chunk("\n\n"));
				phraseSubTask.add(new Chunk(risk.getDesc(), font10));
				cellSubTask = new PdfPCell(phraseSubTask);
				cellSubTask.setColspan(2);
				cellSubTask.setPadding(CELL_PADDING_WIDTH);
				tableSubTask.addCell(cellSubTask);
				
				// Only risk values 2 or 3 add the actions, responsible person, actions-performed
				// answer and new risk value. Value 1 stops after the description.
				if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
					phraseSubTask = new Phrase();
					phraseSubTask.add(new Chunk(getResources().getString(R.string.whichActions), boldFont10));
					phraseSubTask.add(new Chunk("\n\n"));
					phraseSubTask.add(new Chunk(risk.getWhichActions(), font10));
					cellSubTask = new PdfPCell(phraseSubTask);
					cellSubTask.setColspan(2);
					cellSubTask.setPadding(CELL_PADDING_WIDTH);
					tableSubTask.addCell(cellSubTask);
					
					phraseSubTask = new Phrase();
					phraseSubTask.add(new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10));
					phraseSubTask.add(new Chunk(risk.attr1, font10));
					cellSubTask = new PdfPCell(phraseSubTask);
					cellSubTask.setColspan(2);
					cellSubTask.setPadding(CELL_PADDING_WIDTH);
					tableSubTask.addCell(cellSubTask);
					
					phraseSubTask = new Phrase();
					phraseSubTask.add(new Chunk(getResources().getString(R.string.ActionsPerformed).toString()+" : ", boldFont10));
					// An actions-performed value of 2 prints No and anything else prints Yes. This
					// cell shares its row with the nested new-risk table.
					phraseSubTask.add(new Chunk(risk.getActionPerformed()==2?getResources().getString(R.string.No):getResources().getString(R.string.Yes), font10));
					cellSubTask = new PdfPCell(phraseSubTask);					
					cellSubTask.setPadding(CELL_PADDING_WIDTH);
					cellSubTask.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableSubTask.addCell(cellSubTask);
					
					tableRiskValue = new PdfPTable(10);
					tableRiskValue.setTotalWidth(tableWith / 2);
					tableRiskValue.setLockedWidth(true);
					phraseRiskValue = new Phrase();
					phraseRiskValue.add(new Chunk(getResources().getString(R.string.NewRiskVale).toString()+" : ", boldFont10));
					cellSubTask = new PdfPCell(phraseRiskValue);
					cellSubTask.setColspan(5);
					cellSubTask.setPadding(CELL_PADDING_WIDTH);
					cellSubTask.setBorder(PdfPCell.NO_BORDER);
					cellSubTask.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableRiskValue.addCell(cellSubTask);
					
					value = risk.getNewRiskValue();				
					if(value == 1) {
						img = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
						cellSubTask = new PdfPCell(img, true);
					} else if(value == 2) {
						img = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
						cellSubTask = new PdfPCell(img, true);
					} else if (value == 3) {
						img = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
						cellSubTask = new PdfPCell(img, true);
					} else {
						cellSubTask = new PdfPCell(new Phrase(""));
					}
					cellSubTask.setBorder(PdfPCell.NO_BORDER);
					tableRiskValue.addCell(cellSubTask);
					
					cellSubTask = new PdfPCell(new Phrase(""));
					cellSubTask.setColspan(4);
					cellSubTask.setBorder(PdfPCell.NO_BORDER);
					tableRiskValue.addCell(cellSubTask);
					tableSubTask.addCell(tableRiskValue);
				}
				
				document.add(tableSubTask);
				document.add(new Paragraph("  "));
			}
			
			document.add(new Paragraph("  "));
			
			PdfPTable tableBottom = new PdfPTable(1);
			tableBottom.setTotalWidth(tableWith);
			tableBottom.setLockedWidth(true);
			
			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.IsTotal).toString()+" : ", boldFont10));
			// This cell uses literal "No" and "Yes", while the email body uses the translated
			// strings.
			phrase.add(new Chunk(sja.getIsTotal()==2?"No":"Yes", font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			tableBottom.addCell(cell);
			
			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.Conclusion).toString()+" : ", boldFont10));
			phrase.add(new Chunk("\n\n"));
			phrase.add(new Chunk(sja.getConclusion()!=null?sja.getConclusion():"", font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			tableBottom.addCell(cell);
			
			document.add(tableBottom);
			
			// Two equal columns: a row of signature labels, then a row of signature images.
			PdfPTable tableSign = new PdfPTable(new float[] { 15, 15 });
			tableSign.setTotalWidth(tableWith);
			tableSign.setLockedWidth(true);
			
			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.SJASignatrue).toString(), font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cell);
			
			phrase = new Phrase();
			phrase.add(new Chunk(getResources().getString(R.string.SJASignatrueOther).toString(), font10));
			cell = new PdfPCell(phrase);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cell);
			
			// The first signature is taken from the image view's current bitmap and re-encoded as
			// PNG, not read from its file. sentEmail guarantees it is set before this runs.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			((BitmapDrawable)fv1.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
			img = Image.getInstance(stream.toByteArray());	
			cell = new PdfPCell(img, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cell);
			
			// When there is no second signature, the empty drawable fills its cell so the row
			// still has two cells.
			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				stream = new ByteArrayOutputStream();
				((BitmapDrawable)fv2.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
				img = Image.getInstance(stream.toByteArray());					
				cell = new PdfPCell(img, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(PdfPCell.NO_BORDER);
				tableSign.addCell(cell);
			} else {
				img = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
				cell = new PdfPCell(img, true);
				cell.setPadding(CELL_PADDING_WIDTH);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setBorder(PdfPCell.NO_BORDER);
				tableSign.addCell(cell);
			}
			
			document.add(tableSign);
			
			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			// The footer text gets the app name in place of its placeholder and is set in the 8 pt
			// font.
			document.add(new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font8));
		}
		catch(DocumentException de) {
			Log.d("PDF", de.getMessage());
			throw de;
		}
		catch(IOException ioe) {
			Log.d("PDF", ioe.getMessage());
			throw ioe;
		}
		finally {
			// close() runs even after a DocumentException or IOException, which are passed on, so
			// the file is closed whatever was written to it.
			document.close();
		}
	}
	
	/**
	 * The path is "<external storage>/HSEQ Report/<filtered project name> sja.pdf", and the folder
	 * is created if it is missing. Two records with the same project name map to the same file, so
	 * the later PDF replaces the earlier one.
	 */
	private String getFileName() {
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HSEQ Report/";
		File file = new File(fileName);
		if (!file.exists()) {
			file.mkdirs();
		}
		String fileNameStr = CommonUtil.filenameFilter(editTextProjectName.getText().toString());
		return (fileName + fileNameStr + " sja.pdf");
	}

	/**
	 * Decodes a drawable resource and re-encodes it as PNG so iText's Image.getInstance can read
	 * the bytes. PNG is lossless, so the quality value of 100 has no effect.
	 */
	public static ByteArrayOutputStream getImageStream(Resources resources, int key) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, key);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}
	
	/**
	 * Read and incremented by Watermark for each finished page. generaterPDF resets it before
	 * opening the document.
	 */
	private int pageNumberForPDF = 1;
	
	/**
	 * At the end of each page the current number is drawn under the page content, centred at x 290
	 * and y 18 points from the bottom-left corner, and then the counter goes up. Errors are
	 * printed and swallowed, so a failed number does not abort the PDF.
	 */
	class Watermark extends PdfPageEventHelper {
		
        public void onEndPage(PdfWriter writer, Document document) {
            try {
            	ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER, 
            			new Phrase(pageNumberForPDF + "", boldFont12), 290, 18, 0);
            	pageNumberForPDF++;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Adds per-row behaviour on top of the bound cursor columns: the edit-mode controls, colouring
	 * of unfinished risks, opening a risk, and deleting or reordering with the changes saved to
	 * the database.
	 */
	private class MAdapter extends RiskDragSortCursorAdapter {

		public MAdapter(Context ctxt, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(ctxt, layout, c, from, to, flags);
			mContext = ctxt;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			View removeButton = v.findViewById(R.id.click_remove);
			View dragView = v.findViewById(R.id.drag_handle);
			View chevron = v.findViewById(R.id.chevron);
			View itemCount = v.findViewById(R.id.itemCount);
			TextView title = (TextView)v.findViewById(R.id.title);
			TextView subTitle = (TextView)v.findViewById(R.id.subtitle);
			// The risk is taken from riskList by position, which relies on riskList and the cursor
			// having the same order.
			final Risk risk = riskList.get(position);

			// A row click opens the risk only outside edit mode. It uses plain startActivity, so
			// the list is reloaded by onResume rather than onActivityResult.
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!isEdit) {
						Risk risk = riskList.get(position);					
						Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
						intent.putExtra("risk", risk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);
					}
				}
			});
			
			
			// Edit mode shows the remove and drag controls, hides the count and chevron, and makes
			// the row not clickable. Normal mode shows the count only for unfinished risks.
			if(isEdit) {
				removeButton.setVisibility(View.VISIBLE);
				dragView.setVisibility(View.VISIBLE);
				itemCount.setVisibility(View.GONE);
				chevron.setVisibility(View.GONE);
				
				v.setClickable(false);
			} else {			
				removeButton.setVisibility(View.GONE);
				dragView.setVisibility(View.GONE);
				itemCount.setVisibility((risk.isFinished()?View.GONE:View.VISIBLE));
				chevron.setVisibility(View.VISIBLE);
				
				v.setClickable(true);
			}
			
			// Unfinished risks are drawn in the band colour and finished ones in black, which
			// shows which rows still block sending.
			if(!risk.isFinished()) {
				title.setTextColor(getResources().getColor(R.color.bandColor));
				subTitle.setTextColor(getResources().getColor(R.color.bandColor));
			} else {
				title.setTextColor(getResources().getColor(R.color.black));
				subTitle.setTextColor(getResources().getColor(R.color.black));
			}
			
			// The delete action sits on the dialog's negative button and cancel on its positive
			// button. Deleting only acts if edit mode is still on when the button is pressed.
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SJAActivity.this)
					.setNegativeButton( R.string.delete,  new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {					
							if(isEdit) {
								adapter.remove(position);
								adapter.notifyDataSetChanged();
								
								// The risk is read by position before riskList.remove shifts the
								// rows, so the deleted entity is the one that was shown.
								Risk risk = riskList.get(position);
								risk.delete();
								riskList.remove(position);
								// The rows below move up, and so do their sorts.
								for (int i = position; i < riskList.size(); i++) {
									riskList.get(i).setSort(i + 1);
									riskList.get(i).save();
								}
							}
						}
					})
			         .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int id) {
			                 // User cancelled the dialog
			             }
			         })
			         .show();
				}
			});			
			return v;
		}

		/**
		 * super.drop moves the row in the adapter's display. The code below makes the same move in
		 * riskList and saves the new sort values.
		 */
		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			
			// The dragged row moves from one index to the other and the rows between shift by one;
			// each row in that range gets sort = index + 1, so sort values are 1-based. For
			// example, dropping row 2 onto row 0 stores sorts 1, 2 and 3 on the rows now at 0 to 2.
			riskList.add(to, riskList.remove(from));
			
			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				Risk risk = riskList.get(i);
				risk.setSort(i + 1);
				risk.save();
			}
		}
	}
}
