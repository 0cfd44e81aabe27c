/*
 * Edits one inspection record and its checkpoint list, keeps them in the local ORM database, and
 * sends the finished report by posting JSON to a server, uploading images, writing a PDF and
 * opening an email chooser. onCreate takes the record from the intent, or builds a new one from
 * the IAEditor template, fills the form, and calls updateCheckpointList to fill the ListView
 * through SlowAdapter. saveIA copies the form into the record and stores every checkpoint; back,
 * sign and send paths all go through it. The Send button runs sentEmail, then loadProgress, which
 * picks LoadThread or LoadOfflineThread on a worker thread; the result comes back as a Message to
 * mHandler, which finishes with sendMailOrBackToHome or sendEmail. The needSave flag,
 * checkpointList and pageNumberForPDF are shared across these steps, and pageNumberForPDF is reset
 * before each PDF.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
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
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.roscopeco.ormdroid.Entity;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HSEQUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class IAActivity extends BaseHSEQActivity {

	/**
	 * True while the main form section is visible; the push button flips it on each tap.
	 */
	private boolean isOpen = true;
	/**
	 * Request codes for the LargeTextActivity results for participants (11) and conclusion (12);
	 * they differ from SIGNATURE1, SIGNATURE2 and CHECKPOINTS (1 to 3), so onActivityResult can
	 * tell all five apart.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	/**
	 * Runs on the thread that built the activity and receives the worker threads' results: what 1
	 * is a finished online send, 2 a finished offline save, 0 a failure. The progress dialog is
	 * dismissed first in every case, so the dialog never stays open after a worker ends.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			if (msg.what == 1) {
				// The upload flag is stored as 1 after a server send and as 0 after an offline
				// save, and saveIA persists it before any email step starts.
				ia.setUpload(1);
				saveIA();
				sendMailOrBackToHome();
			} else if (msg.what == 2) {
				ia.setUpload(0);
				saveIA();
				if (AppConfiguration.EMAIL_ENABLED) {
					sendEmail();
				} else {
					finish();
				}
			} else if (msg.what == 0) {
				// sending failed, nothing more to do
			}
		}
	};
	private ScrollView mainSection;
	/**
	 * The same list object is held by SlowAdapter, so checkpoint taps in a row and saveIA see each
	 * other's changes; whenever the field gets a new list, a new adapter is built for it.
	 */
	private List<Checkpoint> checkpointList = new ArrayList<Checkpoint>();
	private ListView listView;
	private IA ia;
	private IAEditor iaEditor;
	/**
	 * Set by field taps, signature changes, Clear and checkpoint taps, and cleared by saveIA. Back
	 * only saves when it is set, and saveIA also uses it to decide whether an empty new record is
	 * worth storing.
	 */
	private boolean needSave = false;
	private ImageView fv1;
	private ImageView fv2;
	private Button pushButton;
	private Button clearButton;
	private Button saveButton;
	private Button sendButton;
	private TextView titleTV;
	private TextView dateTV;
	private TextView nameTV;
	private TextView partiTV;
	private TextView isTotalTV;
	private TextView conclusionTV;
	private TextView companyTV;
	private TextView locationTV;
	private TextView signatureTV;

	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextConclusion;
	private EditText editTextCompany;
	private EditText editTextLocation;

	private ImageButton helpButton;
	private ImageButton removeSign1;
	private ImageButton removeSign2;
	private ImageButton addSign1;
	private ImageButton addSign2;

	private SlowAdapter slowAdapter;

	/**
	 * Shown by loadProgress or loadOfflineProgress just before a worker thread starts; mHandler
	 * dismisses it.
	 */
	private AlertDialog mProgressDialog;
	private Spinner receiverOfEmailSpinner;
	private String emailJson;
	/**
	 * saveIA and sendData index this array by the receiver spinner position, so its order is
	 * expected to match the spinner entries, with a blank entry at 0.
	 */
	private Mails[] mailArray;

	/**
	 * Request codes for SignActivity (one per signature) and CheckpointActivity.
	 */
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;
	public static final int CHECKPOINTS = 3;

	/**
	 * Page event that iText calls each time a page is finished.
	 */
	class Watermark extends PdfPageEventHelper {

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			try {
				// Writes the current page number centred at x 290, y 18 on the layer under the
				// page content, then advances the counter that generaterPDF resets to 1 before
				// each document.
				ColumnText.showTextAligned(writer.getDirectContentUnder(),
						Element.ALIGN_CENTER, new Phrase(pageNumberForPDF + "",
								boldFont12), 290, 18, 0);
				pageNumberForPDF++;

				Image imageWatermark = Image.getInstance(getImageStream(
						getResources(), R.drawable.logo_watermark)
						.toByteArray());
				float imageWidth = imageWatermark.getWidth();
				int startX = (int) (document.getPageSize().getWidth() - imageWidth) / 2;
				imageWatermark.setAbsolutePosition(startX, 500);
				imageWatermark.setAlignment(Image.ALIGN_CENTER);

				Image imageWatermark2 = Image.getInstance(getImageStream(
						getResources(), R.drawable.logo_watermark)
						.toByteArray());
				imageWatermark2.setAbsolutePosition(startX, 200);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills mailArray from the stored receiver JSON array, with an empty entry in slot 0 and the
	 * parsed receivers shifted up by one. For example, three receivers give an array of length 4
	 * with the receivers at 1 to 3. An empty array leaves mailArray unchanged, which is null on a
	 * fresh activity, and saveIA then skips the receiver fields.
	 */
	private void parseJson(String json) {
		Gson gson = new Gson();
		JsonParser parser = new JsonParser();
		JsonArray jsonArray = parser.parse(json).getAsJsonArray();

		if (jsonArray.size() > 0) {
			mailArray = new Mails[jsonArray.size() + 1];

			Mails mailFirst = new Mails();
			mailFirst.setEmail("");
			mailFirst.setSetting_id("");
			mailFirst.setFull_name("");
			mailArray[0] = mailFirst;

			for (int i = 0; i < jsonArray.size(); i++) {
				Mails mails = gson.fromJson(jsonArray.get(i), Mails.class);
				mailArray[i + 1] = mails;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ai_activity);

		// Receivers are read only when automatic mail is on; otherwise mailArray stays null.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			if (emailJson != null && emailJson.length() > 0) {
				parseJson(emailJson);
			}
		}

		// A record passed in the intent wins; it is marked non-transient because it has already
		// been stored.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("ia") != null) {
			ia = (IA) getIntent().getExtras().get("ia");
			ia.setTransient(false);
		}
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("iaEditor") != null) {
			iaEditor = (IAEditor) getIntent().getExtras().get("iaEditor");
		}

		// A new record needs the template: when neither ia nor iaEditor is in the extras, iaEditor
		// is null here and this fails. The title, server id and help text come from the template
		// label that matches the current language.
		if (ia == null) {
			ia = new IA();
			ia.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(this,
					iaEditor.getLabels()).getValue());
			ia.setDbId(iaEditor.getId());
			ia.setComment(HSEQEditorUtils.getLanguageLabelByLabels(this,
					iaEditor.getLabels()).getComment());
		}

		mainSection = (ScrollView) findViewById(R.id.scroll);
		// Back from the toolbar saves only when something changed, then closes the screen.
		findViewById(R.id.buttonBack).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (needSave) {
							saveIA();
						}
						IAActivity.this.finish();
					}
				});
		titleTV = (TextView) findViewById(R.id.TextViewTitle);
		titleTV.setText(ia.getTitle() != null ? ia.getTitle() : "");

		pushButton = (Button) findViewById(R.id.buttonPush);
		// Collapses or expands the main form. The layout rule moves the button below the top bar
		// when the form is hidden, and centres it vertically when the form is shown.
		pushButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (isOpen) {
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
				isOpen = !isOpen ? true : false;
			}
		});

		saveButton = (Button) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveIA();
				Toast.makeText(IAActivity.this, R.string.SaveSuccess,
						Toast.LENGTH_LONG).show();
			}
		});

		clearButton = (Button) findViewById(R.id.buttonClear);
		// The confirm dialog puts Yes on the negative button and No on the positive one. Yes
		// resets every checkpoint to value 0 and clears its description, comment and image path,
		// then rebuilds the adapter and list height. Nothing reaches the database here; needSave
		// makes the next save store it.
		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(IAActivity.this)
						.setTitle(R.string.clear_warning_message)
						.setNegativeButton(R.string.Yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										for (int i = 0; i < checkpointList
												.size(); i++) {
											Checkpoint cp = checkpointList
													.get(i);
											cp.setCheckpoint(0);
											cp.setDesc(null);
											cp.setComment(null);
											cp.setImagePath(null);
											
											checkpointList.remove(i);
											checkpointList.add(i, cp);
										}
										slowAdapter = new SlowAdapter(
												checkpointList);
										listView.setAdapter(slowAdapter);
										setListSize();
										needSave = true;
									}
								})
						.setPositiveButton(R.string.No,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();
			}
		});
		

		
		
		helpButton = (ImageButton) findViewById(R.id.buttonHelp);
		// The help button is shown only when the template carries help text, and that text is
		// opened as HTML in WebActivity.
		if(ia.getComment() != null && ia.getComment().length() > 0){
			helpButton.setVisibility(View.VISIBLE);
		}
		helpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IAActivity.this, WebActivity.class);
				intent.putExtra("html", ia.getComment());
				startActivity(intent);
			}
		});
		dateTV = (TextView) findViewById(R.id.tvDate);
		editTextDate = (EditText) findViewById(R.id.editTextDate);
		// A null input type keeps the soft keyboard closed, so the date is entered only through the
		// picker.
		editTextDate.setInputType(InputType.TYPE_NULL);
		// Opens the date picker; needSave is set on the tap even if the picker is then cancelled.
		editTextDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDateDialog(editTextDate);
				needSave = true;
			}
		});

		nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
		editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
		// Taps on these fields only mark the form as changed; the text itself is read by saveIA.
		editTextName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
			}
		});

		partiTV = (TextView) findViewById(R.id.tvPartiSJA);
		editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
		editTextParti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
			}
		});
		// setOnClickListener keeps only the last listener, so this one replaces the one above: a
		// tap opens LargeTextActivity with the current participants text, and GET_LARGETEXT1
		// brings the edited text back.
		editTextParti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IAActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(R.string.IA15));
				intent.putExtra("value", editTextParti.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
				needSave = true;
			}
		});


		// Fills the receiver spinner with full names. A stored record (id above 0) restores the
		// receiver by its saved setting id; a new record uses the receiver saved in preferences.
		// An index of -1 means not found and leaves the default selection.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			receiverOfEmailSpinner = (Spinner) findViewById(R.id.spinner_receiver);
			HSEQReportsUtils.getReceiverList(sph);

			List<String> fullNameList = HSEQReportsUtils
					.getReceiverFullNameList(sph);
			ArrayAdapter<String> adapterReceiver = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					fullNameList.toArray(new String[fullNameList.size()]));

			adapterReceiver
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			receiverOfEmailSpinner.setAdapter(adapterReceiver);
			int indexOfReceiver;
			if (ia != null && ia.getId() > 0) {
				indexOfReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(
						ia.getSettingIdReceiver(), sph);
			} else {
				indexOfReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(
						sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph);
			}
			if (indexOfReceiver > -1) {
				receiverOfEmailSpinner.setSelection(indexOfReceiver);
			}
		} else {
			// Without automatic mail the whole receiver row is hidden.
			findViewById(R.id.ll_receiver).setVisibility(View.GONE);
		}

		companyTV = (TextView) findViewById(R.id.tvProjectName);
		editTextCompany = (EditText) findViewById(R.id.editTextProjectName);
		editTextCompany.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
			}
		});

		locationTV = (TextView) findViewById(R.id.tvLocation);
		editTextLocation = (EditText) findViewById(R.id.editTextLocation);
		editTextLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
			}
		});

		isTotalTV = (TextView) findViewById(R.id.tvIsTotal);


		conclusionTV = (TextView) findViewById(R.id.tvConclusion);
		editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
		// While a finger is on the conclusion field, the cursor goes to the end and the parent is
		// asked not to take the touch, so the field can scroll its own text inside the ScrollView;
		// ACTION_UP releases this. Returning false lets the click listener below still fire.
		editTextConclusion.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				final int action;
				if (view.getId() == R.id.editTextConclusion) {
					Spannable spanText = editTextConclusion.getText();
					Selection.setSelection(spanText, editTextConclusion
							.getText().length());
					view.getParent().requestDisallowInterceptTouchEvent(true);
					action = event.getAction() & MotionEvent.ACTION_MASK;
					switch (action) {
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(
								false);
						break;
					}
				}
				return false;
			}
		});
		// Conclusion is edited in LargeTextActivity; the text comes back through GET_LARGETEXT2.
		editTextConclusion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IAActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title",
						getResources().getString(R.string.Conclusion));
				intent.putExtra("value", editTextConclusion.getText()
						.toString());
				startActivityForResult(intent, GET_LARGETEXT2);
				needSave = true;
			}
		});

		signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);
		// setSignsSize runs after both image views are found, because it sets their layout params.
		fv1 = (ImageView) findViewById(R.id.signature1);
		fv1.setDrawingCacheEnabled(true);
		fv2 = (ImageView) findViewById(R.id.signature2);
		fv2.setDrawingCacheEnabled(true);
		setSignsSize();

		removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
		removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
		addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
		addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);
		// Clearing a signature empties the view and drops the file name from the record, so the
		// PDF and the upload then treat that signature as absent.
		removeSign1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
				fv1.setImageBitmap(null);
				ia.setSignature1(null);
			}
		});
		removeSign2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
				fv2.setImageBitmap(null);
				ia.setSignature2(null);
			}
		});
		// needSave is set before saveIA so the empty-record skip in saveIA cannot apply, and the
		// record always has a database id before the file name is built. For example, id 42 gives
		// the file name ai142.jpg, which onActivityResult rebuilds the same way.
		addSign1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
				saveIA();
				Intent intent = new Intent(IAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "ai1" + ia.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE1);
			}
		});
		addSign2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				needSave = true;
				saveIA();
				Intent intent = new Intent(IAActivity.this, SignActivity.class);
				intent.putExtra("signatureName", "ai2" + ia.getId() + ".jpg");
				startActivityForResult(intent, SIGNATURE2);
			}
		});

		// A new record (id 0) is prefilled: name from SETTING1 and SETTING2 joined by a space,
		// company from SETTING3, and today's date as dd.MM.yyyy.
		hideKeyboard();
		if (ia.getId() == 0) {
			String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
			String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
			ia.setName(firstName + " " + lastName);
			editTextName.setText(ia.getName());

			String company = sph.getValue(SharedPreferencesHelper.SETTING3);
			ia.setCompany(company);
			editTextCompany.setText(company);

			sph.getValue(SharedPreferencesHelper.LANGUAGE);
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			editTextDate.setText(df.format(new Date()));
		} else {
			// A stored record fills the form from its saved values.
			editTextDate.setText(ia.getDate());
			editTextName.setText(ia.getName());
			editTextParti.setText(ia.getParti());
			editTextCompany.setText(ia.getCompany());
			editTextLocation.setText(ia.getLocation());
			editTextConclusion.setText(ia.getConclusion());

			if (AppConfiguration.AUTOMAIL_ENABLED) {
				try {
					// The saved spinner index is restored only when it is below the adapter's item
					// count.
					if (receiverOfEmailSpinner.getAdapter().getCount() > ia
							.getIndexOfReceiver()) {
						receiverOfEmailSpinner.setSelection(ia
								.getIndexOfReceiver());
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// Signature files live under FILE_PATH by the file name stored on the record; a file
			// that cannot be read is only logged and leaves the view empty.
			String mBaseFolderPath = AppConfiguration.FILE_PATH;
			if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
				String mFilePath = mBaseFolderPath + ia.getSignature1();

				File file = new File(mFilePath);
				try (InputStream in = file.toURL().openStream()) {
					fv1.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
				String mFilePath = mBaseFolderPath + ia.getSignature2();
				File file = new File(mFilePath);
				try (InputStream in = file.toURL().openStream()) {
					fv2.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}

		

		// Send starts with the checks in sentEmail; nothing is sent unless they pass.
		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sentEmail();
			}
		});

		listView = (ListView) findViewById(R.id.ListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		// Runs last, after listView has been found.
		updateCheckpointList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A new record builds checkpoints from the template, with sort 1, 2, 3 in template order and
	 * ai_id 0 until the first save. A stored record loads its checkpoints from the database
	 * ordered by sort, keeping only rows with an id above 0. Both paths then install a fresh
	 * adapter and size the list.
	 */
	private void updateCheckpointList() {
		if (ia.getId() == 0) {
			for (int i = 0; i < iaEditor.getCheckpoints().size(); i++) {
				IACheckpoint iaCheckpoint = iaEditor.getCheckpoints().get(i);
				Checkpoint checkpoint = new Checkpoint();
				checkpoint.setAi_id(ia.getId());
				checkpoint.setTitle(HSEQEditorUtils.getLanguageLabelByLabels(
						this, iaCheckpoint.getTexts()).getValue());
				checkpoint.setDbId(iaCheckpoint.getId());
				checkpoint.setTooltip(HSEQEditorUtils.getLanguageLabelByLabels(
						this, iaCheckpoint.getTexts()).getTooltip());
				checkpoint.setSort(i + 1);
				checkpointList.add(checkpoint);
			}
		} else {
			checkpointList = Entity
					.query(Checkpoint.class)
					.executeCheckpointOrderBySort(ia.getId());
			for (int i = 0; i < checkpointList.size(); i++) {
				Checkpoint cp = checkpointList.get(i);
				cp.setTransient(false);
				checkpointList.remove(i);
				if (cp != null && cp.getId() > 0) {
					checkpointList.add(i, cp);
				}
			}
			ia.setTransient(false);

		}

		slowAdapter = new SlowAdapter(checkpointList);
		listView.setAdapter(slowAdapter);
		setListSize();
	}

    /**
     * The list sits inside a ScrollView, so it is given its full height instead of scrolling on
     * its own. Each row is built and measured unconstrained, and the heights are summed with one
     * divider between rows. For example, three rows of 60 px with 2 px dividers give 184 px.
     */
    private void setListSize() {   
    	int totalHeight = 0;
        for (int i = 0; i < slowAdapter.getCount(); i++) {
            View listItem = slowAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                        + (listView.getDividerHeight() * (slowAdapter.getCount() - 1));
        listView.setLayoutParams(params); 
    }
	
	/**
	 * Sending needs a non-blank date, name, conclusion, company and location (blank after trim
	 * fails), and, with automatic mail, a receiver other than the blank first entry. It also needs
	 * every checkpoint to report isFinished. Each failure shows its own toast; passing all checks
	 * hands over to loadProgress.
	 */
	private void sentEmail() {
		boolean allCheckpointsFinished = true;
		if (!(editTextDate.getText().toString() == null || editTextDate
				.getText().toString().trim().length() == 0)
				&& !(editTextName.getText().toString() == null || editTextName
						.getText().toString().trim().length() == 0)
				&& !(editTextConclusion.getText().toString() == null || editTextConclusion
						.getText().toString().trim().length() == 0)
				&& !(editTextCompany.getText().toString() == null || editTextCompany
						.getText().toString().trim().length() == 0)
				&& !(editTextLocation.getText().toString() == null || editTextLocation
						.getText().toString().trim().length() == 0)
				&& !(AppConfiguration.AUTOMAIL_ENABLED && receiverOfEmailSpinner
						.getSelectedItemPosition() == 0)) {
			// Stops at the first unfinished checkpoint; one is enough to block the send.
			Iterator<Checkpoint> iterator = checkpointList.iterator();
			while (iterator.hasNext()) {
				Checkpoint checkpoint = iterator.next();
				if (!checkpoint.isFinished()) {
					allCheckpointsFinished = false;
					break;
				}
			}

			if (allCheckpointsFinished) {
				loadProgress();
			} else {
				Toast.makeText(this, getResources().getString(R.string.empty_ai_message), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.empty_message, "*"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the report JSON by hand. Company, location, name, participants, conclusion and
	 * comments pass through HSEQUtils.string2Json, and line breaks in participants, conclusion and
	 * comments become <Br/>. Any exception is rethrown wrapped, so LoadThread reports failure.
	 */
	private void sendData() throws Exception {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			sb.append("\"uid\":\"");
			sb.append(AppConfiguration.UID);
			sb.append("\",");

			// The receiver's address and setting id are added only when the spinner position is
			// inside mailArray.
			if (AppConfiguration.AUTOMAIL_ENABLED) {
				int indexReceiver = receiverOfEmailSpinner
						.getSelectedItemPosition();
				if (mailArray.length > indexReceiver) {
					Mails mail = mailArray[indexReceiver];

					sb.append("\"receiver_mail\":\"");
					sb.append(mail.getEmail());
					sb.append("\",");
					sb.append("\"setting_id\":\"");
					sb.append(mail.getSetting_id());
					sb.append("\",");
				}
			}

			sb.append("\"ia_date\":\"");
			sb.append(ia.getDate());
			sb.append("\",");

			sb.append("\"company\":\"");
			sb.append(HSEQUtils.string2Json(ia.getCompany()));
			sb.append("\",");

			sb.append("\"location\":\"");
			sb.append(HSEQUtils.string2Json(ia.getLocation()));
			sb.append("\",");

			sb.append("\"performed_by\":\"");
			sb.append(HSEQUtils.string2Json(ia.getName()));
			sb.append("\",");

			sb.append("\"participants\":\"");
			// Line breaks are turned into <Br/> before string2Json escapes the text.
			sb.append(HSEQUtils.string2Json(ia.getParti().replaceAll("\n", "<Br/>")));
			sb.append("\",");

			sb.append("\"conclusion\":\"");
			sb.append(HSEQUtils.string2Json(ia.getConclusion().replaceAll("\n", "<Br/>")));
			sb.append("\",");

			
			sb.append("\"inspection\":\"");
			sb.append(iaEditor.getId());
			sb.append("\",");

			// The status is In Progress as soon as one checkpoint has value 2, and Completed
			// otherwise. For example, values 1, 3, 2 give In Progress.
			sb.append("\"status\":\"");
			String status = "Completed"; 
			for(int i = 0; i < checkpointList.size(); i++){
				Checkpoint checkpoint = checkpointList.get(i);
				if (checkpoint.getCheckpoint() == 2) {
					status = "In Progress"; 
					break;
				}
			}
			sb.append(status);
			sb.append("\",");
			
			// The checkpoints array is left out when the list is empty. Every entry after the
			// first gets a leading comma, so the array stays valid JSON.
			if (checkpointList.size() > 0) {
				sb.append("\"checkpoints\": [");
				for (int i = 0; i < checkpointList.size(); i++) {
					Checkpoint checkpoint = checkpointList.get(i);
					if (i == 0) {
						sb.append("{");
					} else {
						sb.append(",{");
					}

					sb.append("\"uid\":\"");
					sb.append(AppConfiguration.UID);
					sb.append("\",");

					sb.append("\"cp_id\":\"");
					sb.append(checkpoint.getDbId());
					sb.append("\",");

					sb.append("\"cp_value\":\"");
					// The server gets getCheckpointDBValue here, not the raw 0 to 4 state used on
					// screen.
					sb.append(checkpoint.getCheckpointDBValue());
					sb.append("\",");

					// A cause is sent only for value 2, as "cause" followed by the checkpoint's
					// cpIndex; cpIndex 3 gives cause3.
					sb.append("\"cause\":\"");
					if (checkpoint.getCheckpoint() == 2) {
						sb.append("cause" + checkpoint.getCpIndex());
					} else {
						sb.append("");
					}
					sb.append("\",");
					
					sb.append("\"comments\":\"");
					if (checkpoint.getComment() != null) {
						sb.append(HSEQUtils.string2Json(checkpoint.getComment().replaceAll("\n", "<Br/>")));
					}else{
						sb.append("");
					}
					sb.append("\"");						
					
					sb.append("}");
				}
				sb.append("]");
			}
			sb.append("}");
			
			String response = new HttpsURLConnectionHelper().getPostData(
					"https://www.api-host.example/sja/api/index.php?do=add_ia", sb.toString());
			Log.d("submit", response);
			
			// When the response contains "id", the number is taken from after the last colon up
			// to, but not including, the final character. For example, a response ending in ":57}"
			// gives 57. Without "id" it stays -1, and a text that is not a number throws, so the
			// send fails.
			int rId = -1;
			if(response != null && response.contains("id")){
				rId = Integer.parseInt(response.substring(response.lastIndexOf(":") + 1, response.length() - 1));
			}
			
			if ((ia.getSignature1() != null && ia.getSignature1().length() > 0)
					|| (ia.getSignature2() != null && ia.getSignature2()
							.length() > 0)) {
				// Form fields sent with each signature upload; they tie the file to the server
				// record rId.
				List<String[]> l = new ArrayList<String[]>();
				l.add(new String[] { "uid", AppConfiguration.UID });
				l.add(new String[] { "id", rId + "" });
				l.add(new String[] { "report", "ia" });
				l.add(new String[] { "sub_report", "sign" });
				String mBaseFolderPath = AppConfiguration.FILE_PATH;
				// Upload errors are caught and logged here, so a failed image upload does not turn
				// the whole send into a failure.
				try {
					if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
						// With rId 57 the server file name is ia_57_sign1.jpg; the local file is
						// FILE_PATH plus the stored signature name.
						String fileName = "ia_" + rId + "_sign1.jpg";
						String fileNameLocal = mBaseFolderPath
								+ ia.getSignature1();
						byte[] pictureData = CommonUtil
								.inputStream2Byte(new FileInputStream(new File(
										fileNameLocal)));
						String uploadResponse = new HttpsURLConnectionHelper().uploadFile(
								pictureData, fileName, l, "filename");
						Log.d("submit", uploadResponse);
					}
					if (ia.getSignature2() != null
							&& ia.getSignature2().length() > 0) {
						String fileName = "ia_" + rId + "_sign2.jpg";

						String fileNameLocal = mBaseFolderPath
								+ ia.getSignature2();
						byte[] pictureData = CommonUtil
								.inputStream2Byte(new FileInputStream(new File(
										fileNameLocal)));

						String uploadResponse = new HttpsURLConnectionHelper().uploadFile(
								pictureData, fileName, l, "filename");
						Log.d("submit", uploadResponse);
					}
					
					
					// Checkpoint photos use the same record id with sub_report checkpoint. Each
					// one is named after the record and the checkpoint's server id, for example
					// ia_57_checkpoint_8.jpg, and is read from FILE_PATH plus the image path plus
					// .jpg.
					List<String[]> l1 = new ArrayList<String[]>();
					l1.add(new String[] { "uid", AppConfiguration.UID });
					l1.add(new String[] { "id", rId + "" });
					l1.add(new String[] { "report", "ia" });
					l1.add(new String[] { "sub_report", "checkpoint" });
					for (int i = 0; i < checkpointList.size(); i++) {
						Checkpoint checkpoint = checkpointList.get(i);
						
						if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
							String fileName = "ia_" + rId + "_checkpoint_" + checkpoint.getDbId() + ".jpg";
							String fileNameLocal = mBaseFolderPath
									+ checkpoint.getImagePath() + ".jpg";
							byte[] pictureData = CommonUtil
									.inputStream2Byte(new FileInputStream(new File(
											fileNameLocal)));
							String uploadResponse = new HttpsURLConnectionHelper()
									.uploadFile(pictureData, fileName, l1,
											"filename");
							Log.d("submit", uploadResponse);
						}
	        		}
					
				} catch (Exception e) {
					Log.d("upload picture", e.getMessage());
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Order matters. The save runs first, so that the JSON and the PDF are built from the current
	 * field values; a network error then skips the PDF and the handler gets what = 0.
	 */
	private class LoadThread implements Runnable {
		/**
		 * Runs on a worker thread. Any exception from saving, sending or the PDF becomes what 0;
		 * otherwise what is 1.
		 */
		public void run() {
			Message message = new Message();
			try {
				saveIA();
				if (AppConfiguration.SEND_TO_DB) {
					sendData();
				}

				if (AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}
				message.what = 1;
			} catch (Exception e) {
				message.what = 0;
				e.printStackTrace();
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Used when there is no connection and sync is on: it saves and, when email is on, writes the
	 * PDF, without any network call. It reports what 2, or what 0 on any exception.
	 */
	private class LoadOfflineThread implements Runnable {
		public void run() {
			Message message = new Message();
			try {
				saveIA();
				if (AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}
				message.what = 2;
			} catch (Exception e) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Three cases. No connection with SYNC and SEND_TO_DB asks to save offline. No connection with
	 * SEND_TO_DB but no SYNC only shows an error. Any other case, connected or not sending to the
	 * server, shows a progress dialog and starts LoadThread.
	 */
	private void loadProgress() {
		if (!CommonUtil.isConnecting(this) 
				&& AppConfiguration.SYNC
				&& AppConfiguration.SEND_TO_DB) {
			offline();
		} else if (!CommonUtil.isConnecting(this)
				&& AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet)
					.setNegativeButton(
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else {
			mProgressDialog = CommonUtil
					.loadProgressDialog(
							this,
							getResources()
									.getString(
											AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase
													: R.string.send));
			mProgressDialog.show();
			new Thread(new LoadThread()).start();
		}
	}

	/**
	 * OK starts the offline save; Cancel closes the dialog and leaves the record as it is.
	 */
	private void offline() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.offline_upload_title)
				.setMessage(
						getResources().getString(R.string.offline_upload_message))
				.setNegativeButton(
						getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								loadOfflineProgress();
							}
						}).show();
	}

	/**
	 * Same pattern as the online path: the dialog is shown before the thread starts, so mHandler
	 * always has one to dismiss.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Builds a multi-attachment send intent. The subject template has its «APP NAME» placeholder
	 * replaced. Recipients come from SETTING5, and a value with semicolons is split, so "a;b"
	 * gives two recipients. The text body comes from getEmailBody, and the PDF is attached. The
	 * screen finishes right after the chooser opens.
	 */
	private void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		intent.setType("text/plain");
		
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.subject_custom)
				.replace("«APP NAME»", AppConfiguration.APP_NAME));

		String emails = sph
				.getValue(SharedPreferencesHelper.SETTING5);
		if (emails != null && emails.length() > 0) {
			if (emails.indexOf(";") > -1) {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,
						emails.split(";"));
			} else {
				intent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { emails });
			}
		}
		intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
		// The path is rebuilt from the current location and date fields, so it names the same file
		// generaterPDF wrote as long as those fields did not change in between.
		File file = new File(getFileName());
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
	 * With email off, a success dialog that cannot be cancelled closes the screen on OK; with
	 * email on, the mail chooser opens instead.
	 */
	private void sendMailOrBackToHome() {
		if (!AppConfiguration.EMAIL_ENABLED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.successToDatabase)
					.setCancelable(false)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			sendEmail();
		}
	}

	/**
	 * Plain-text mail body: a heading, a line with the report title and date, then date, name,
	 * company, location, participants and conclusion, each as "label : value". The date is read
	 * from the field and the rest from the record saved just before, followed by the footer with
	 * the app name filled in.
	 */
	private String getEmailBody() {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sbXml.append("<HSEQ>\n");
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.mailHead));
		sb.append("\n");
		sb.append("\n");

		
		sb.append(getResources().getString(R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString() + " - " + editTextDate.getText().toString());
		sb.append("\n");
		
		sb.append(getResources().getString(R.string.Date));
		sb.append(" : ");
		sb.append(editTextDate.getText().toString());
		sb.append("\n");
		sb.append(getResources().getString(R.string.IA12));
		sb.append(" : ");
		sb.append(ia.getName());
		sb.append("\n");

		sb.append(getResources().getString(R.string.Company));
		sb.append(" : ");
		sb.append(ia.getCompany());
		sb.append("\n");
		sb.append(getResources().getString(R.string.location));
		sb.append(" : ");
		sb.append(ia.getLocation());
		sb.append("\n");

		sb.append(getResources().getString(R.string.IA15));
		sb.append(" : ");
		sb.append(ia.getParti());
		sb.append("\n");
		sb.append(getResources().getString(R.string.Conclusion));
		sb.append(" : ");
		sb.append(ia.getConclusion());
		sb.append("\n");
		sb.append("\n");
		sb.append(getResources().getString(R.string.bottomMail).replace(
				"«APP NAME»", AppConfiguration.APP_NAME));

		return sb.toString();
	}

	/**
	 * The large-text results replace the participants or conclusion text. A signature result sets
	 * the file name from the record id, the same name SignActivity was given, and shows the new
	 * image. A checkpoint result replaces the whole list. Results other than RESULT_OK leave
	 * everything unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String mBaseFolderPath = AppConfiguration.FILE_PATH;

		if(requestCode == GET_LARGETEXT1 && resultCode == Activity.RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
		}else if(requestCode == GET_LARGETEXT2 && resultCode == Activity.RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
		}else{

			if (requestCode == SIGNATURE1) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					ia.setSignature1("ai1" + ia.getId() + ".jpg");

					String mFilePath = mBaseFolderPath + ia.getSignature1();

					File file = new File(mFilePath);
					try (InputStream in = file.toURL().openStream()) {
						fv1.setImageBitmap(BitmapFactory.decodeStream(in));
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					needSave = true;
					break;
				}
			} else if (requestCode == SIGNATURE2) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					ia.setSignature2("ai2" + ia.getId() + ".jpg");
					String mFilePath = mBaseFolderPath + ia.getSignature2();
					File file = new File(mFilePath);
					try (InputStream in = file.toURL().openStream()) {
						fv2.setImageBitmap(BitmapFactory.decodeStream(in));
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					needSave = true;
					break;
				}
			} else if (requestCode == CHECKPOINTS) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					if (data.getExtras() != null
							&& data.getExtras().get("checkpoints") != null) {
						Checkpoints checkpoints = (Checkpoints) data
								.getExtras().get("checkpoints");
						// A new adapter is needed because the old one still holds the previous
						// list object.
						checkpointList = checkpoints.getCheckpoints();
						slowAdapter = new SlowAdapter(checkpointList);
						listView.setAdapter(slowAdapter);
						setListSize();
					}

					break;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	

	/**
	 * Adapter over the activity's checkpoint list. It inflates a new row on every call and never
	 * reuses convertView, which is also what setListSize expects when it passes null.
	 */
	protected class SlowAdapter extends BaseAdapter {

		private List<Checkpoint> allList = new ArrayList<Checkpoint>();
		private final LayoutInflater mInflater;

		public SlowAdapter(List<Checkpoint> allList) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.allList = allList;
		}

		public int getCount() {
			return allList.size();
		}

		public Object getItem(int position) {
			return allList.get(position);
		}

		/**
		 * The position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		

		private class ViewHolder {
			TextView title;
			ImageButton imageButton;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Checkpoint checkpoint = allList.get(position);

			View vi = mInflater.inflate(R.layout.list_checkpoint_item_click,
					parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.imageButton = (ImageButton) vi.findViewById(R.id.checkpoint);
			vi.setTag(holder);

			holder.title.setText(checkpoint.getTitle());

			// Icon per stored value: 0 shows yes, 1 yes_selected, 2 no_selected, 3 na_selected, 4
			// yesno_selected, and any other value falls back to yes.
			if (checkpoint.getCheckpoint() == 0) {
				holder.imageButton.setImageResource(R.drawable.yes);
			} else if (checkpoint.getCheckpoint() == 1) {
				holder.imageButton.setImageResource(R.drawable.yes_selected);
			} else if (checkpoint.getCheckpoint() == 2) {
				holder.imageButton.setImageResource(R.drawable.no_selected);
			} else if (checkpoint.getCheckpoint() == 3) {
				holder.imageButton.setImageResource(R.drawable.na_selected);
			} else if (checkpoint.getCheckpoint() == 4) {
				holder.imageButton.setImageResource(R.drawable.yesno_selected);
			} else {
				holder.imageButton.setImageResource(R.drawable.yes);
			}

			// Each tap moves the value 0 to 1, then 4, 2, 3 and back to 1, so 0 is left on the
			// first tap and only Clear sets it again. For example, a fresh checkpoint tapped three
			// times ends at 2. The checkpoint is then stored at once with its row position as sort
			// and the record id, which is 0 while the record is unsaved.
			holder.imageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (checkpoint.getCheckpoint() == 0) {
						holder.imageButton
								.setImageResource(R.drawable.yes_selected);
						checkpoint.setCheckpoint(1);
					} else if (checkpoint.getCheckpoint() == 1) {
						holder.imageButton
								.setImageResource(R.drawable.yesno_selected);
						checkpoint.setCheckpoint(4);
					} else if (checkpoint.getCheckpoint() == 4) {
						holder.imageButton
								.setImageResource(R.drawable.no_selected);
						checkpoint.setCheckpoint(2);
					} else if (checkpoint.getCheckpoint() == 2) {
						holder.imageButton
								.setImageResource(R.drawable.na_selected);
						checkpoint.setCheckpoint(3);
					}  else if (checkpoint.getCheckpoint() == 3) {
						holder.imageButton
								.setImageResource(R.drawable.yes_selected);
						checkpoint.setCheckpoint(1);
					}
					checkpoint.setSort(position);
					checkpoint.setAi_id(ia.getId());
					if(checkpoint.getId() > 0){
						checkpoint.setTransient(false);
					}
					checkpoint.save();
					
					// Puts the changed checkpoint back at the same position in the shared list.
					checkpointList.remove(position);
					checkpointList.add(position, checkpoint);
					needSave = true;
				}
			});
			// Tapping the row, not the icon, opens CheckpointActivity with the whole list and this
			// position, plus the record, the template, the date and the title. Its result comes
			// back under CHECKPOINTS.
			vi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(IAActivity.this,
							CheckpointActivity.class);
					intent.putExtra("checkpoints", new Checkpoints(
							checkpointList, position));					
					intent.putExtra("ai", ia);
					intent.putExtra("iaEditor", iaEditor);
					intent.putExtra("date", editTextDate.getText().toString());
					intent.putExtra("title", titleTV.getText().toString());
					startActivityForResult(intent, CHECKPOINTS);
				}
			});

			return vi;
		}

		
	}

	/**
	 * The picker opens on today's date. The chosen date goes through Utils.formatDate with the
	 * saved language, or "no" when none is saved. DatePicker months start at 0, the same as
	 * Calendar.MONTH, so monthOfYear is passed straight through.
	 */
	private void showDateDialog(final EditText editText) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int curMonth = calendar.get(Calendar.MONTH);
		int curYear = calendar.get(Calendar.YEAR);
		int curDay = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						String lang = sph
								.getValue(SharedPreferencesHelper.LANGUAGE);
						if (lang == null || lang.length() < 1) {
							lang = "no";
						}

						String monthOther = Utils.months[monthOfYear];
						monthOther = monthOther.substring(0,
								monthOther.length() - 1);
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Date newDate = c.getTime();
						editText.setText(Utils.formatDate(lang, newDate));
					}
				}, curYear, curMonth, curDay);
		datePickerDialog.show();
	}

	/**
	 * Both signature views get the screen width minus 16 px and a third of that as height, each
	 * placed below its clear button. For example, a 720 px wide screen gives 704 by 234 px.
	 */
	private void setSignsSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 16;
		int height = width / 3;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
				height);
		lp.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
		fv1.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				width, height);
		lp2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
		fv2.setLayoutParams(lp2);

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
		}
		// Re-sizing after a configuration change keeps the signatures matched to the new screen
		// width.
		setSignsSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first press of Back, not a key repeat, saves changes before the default back
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (needSave) {
				saveIA();
			}
			result = super.onKeyDown(keyCode, event);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Returns -2 and stores nothing for a new record that is unchanged and has empty participants,
	 * company, location and conclusion. Name and date are not checked because they are prefilled.
	 * Otherwise it copies the form into the record, saves it, stores every checkpoint, saves again
	 * with the completion flag, and returns the record id.
	 */
	private int saveIA() {
		if (editTextParti.getText().toString().length() == 0
				&& editTextCompany.getText().toString().length() == 0
				&& editTextLocation.getText().toString().length() == 0
				&& editTextConclusion.getText().toString().length() == 0
				&& ia.getId() == 0
				&& !needSave) {
			return -2;
		}
		// Cleared before the copy, so the form counts as saved even if a later step throws.
		needSave = false;

		ia.setDate(editTextDate.getText().toString());
		ia.setName(editTextName.getText().toString());
		ia.setParti(editTextParti.getText().toString());
		ia.setCompany(editTextCompany.getText().toString());
		ia.setLocation(editTextLocation.getText().toString());
		ia.setConclusion(editTextConclusion.getText().toString());
		
		// The spinner position is stored, and the matching mailArray entry supplies the receiver's
		// setting id and address.
		if (AppConfiguration.AUTOMAIL_ENABLED && mailArray != null) {
			ia.setIndexOfReceiver(receiverOfEmailSpinner
					.getSelectedItemPosition());
			Mails mail = mailArray[receiverOfEmailSpinner
					.getSelectedItemPosition()];
			ia.setSettingIdReceiver(mail.getSetting_id());
			ia.setEmailAddressReceiver(mail.getEmail());
		}

		
		// The first save gives a new record its id, which each checkpoint then stores as its
		// ai_id.
		ia.save();

		boolean isCompleted = true;
		// Walks from the last checkpoint to the first and sets each one's sort to its index. Any
		// checkpoint still at 0 makes the record incomplete: for values 1, 0, 2 the complete flag
		// becomes 0, and only a list with no 0 gives 1.
		for (int i = checkpointList.size() - 1; i >= 0; i--) {
			Checkpoint cp = checkpointList.get(i);
			if (cp.getCheckpoint() == 0
					&& isCompleted) {
				isCompleted = false;
			}
			cp.setSort(i);
			cp.setAi_id(ia.getId());
			// Only rows that already have an id are marked non-transient; new rows are saved with
			// the flag as it stands.
			if (cp.getId() > 0) {
				cp.setTransient(false);
			}else{
				System.out.print("");
			}
			cp.save();
			
			checkpointList.remove(i);
			checkpointList.add(i, cp);
		}

		if (isCompleted) {
			ia.setComplete(1);
		} else {
			ia.setComplete(0);
		}

		// The second save stores the completion flag found in the loop.
		ia.setTransient(false);
		ia.save();
		return ia.getId();
	}

	/**
	 * Writes an A4 PDF to getFileName in this order: a header with title and logo, a table with
	 * date, name, company, location and participants, and one table per checkpoint. Then come the
	 * conclusion, both signatures, the footer text and, when any checkpoint has a photo, a
	 * numbered photo appendix. Document and image read errors are only logged, and the document is
	 * closed in all of those cases.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);
		try {
			PdfWriter writer = PdfWriter.getInstance(document,
					new FileOutputStream(getFileName()));

			Watermark watermark = new Watermark();
			writer.setPageEvent(watermark);

			// Reset before open, so each document's page numbers start at 1 in the Watermark
			// event.
			pageNumberForPDF = 1;

			document.open();

			// Tables are 72 points narrower than the page; A4 is 595 points wide, which gives 523.
			float tableWith = document.getPageSize().getWidth() - 72;
			// Header column ratio 25 to 7 between title and logo.
			float[] topWidths = new float[2];
			topWidths[0] = 25;
			topWidths[1] = 7;
			
			PdfPTable table0 = new PdfPTable(topWidths);
			table0.setTotalWidth(tableWith);
			table0.setLockedWidth(true);

			Phrase phrase = new Phrase(getResources().getString(R.string.Inspections_and_Audits) + " - " + titleTV.getText().toString(), new Font(baseBoldFont.getFamily(), 18, baseBoldFont.getStyle()));
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table0.addCell(cell);

			Image img = Image.getInstance(getImageStream(getResources(),
					R.drawable.logo300_normal).toByteArray());

			PdfPCell cell1 = new PdfPCell(img, true);
			cell1.setPadding(CELL_PADDING_WIDTH);
			cell1.setBorder(Rectangle.NO_BORDER);
			table0.addCell(cell1);
			document.add(table0);

			
			
			PdfPTable table = new PdfPTable(2);
			table.setTotalWidth(tableWith);
			table.setLockedWidth(true);

			Phrase phrase1 = new Phrase();
			phrase1.add(new Chunk(getResources().getString(R.string.Date)
					.toString() + " : ", boldFont10));
			phrase1.add(new Chunk(ia.getDate(), font10));
			PdfPCell cell2 = new PdfPCell(phrase1);
			cell2.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell2);

			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getResources().getString(R.string.IA12)
					.toString() + " : ", boldFont10));
			phrase2.add(new Chunk(ia.getName(), font10));
			PdfPCell cell3 = new PdfPCell(phrase2);
			cell3.setColspan(2);
			cell3.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell3);

			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getResources().getString(R.string.Company)
					.toString() + " : ", boldFont10));
			phrase3.add(new Chunk(ia.getCompany(), font10));
			PdfPCell cell4 = new PdfPCell(phrase3);
			cell4.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell4);

			Phrase phrase4 = new Phrase();
			phrase4.add(new Chunk(getResources().getString(R.string.location)
					.toString() + " : ", boldFont10));
			phrase4.add(new Chunk(ia.getLocation(), font10));
			PdfPCell cell5 = new PdfPCell(phrase4);
			cell5.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell5);

			Phrase phrase5 = new Phrase();
			phrase5.add(new Chunk(getResources().getString(R.string.IA15)
					.toString() + " : ", boldFont10));
			phrase5.add(new Chunk(ia.getParti(), font10));
			PdfPCell cell6 = new PdfPCell(phrase5);
			cell6.setColspan(2);
			cell6.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell6);

			document.add(table);
			document.add(new Paragraph("  "));

			int value;
			Chunk chunk;
			Chunk chunk1;
			Chunk chunk2;
			// The shared static fonts are recolored, so every later user of fontBlue gets blue text
			// and every later user of the red fonts red text.
			fontBlue.setColor(Color.BLUE);			
			boldRedFont10.setColor(Color.RED);
			fontRed.setColor(Color.RED);
			// Counts checkpoints with a photo in list order to label them [1], [2] and so on; the
			// appendix loop counts the same way, so each label matches its picture.
			int pictureNumber = 0;
			for (int i = 0; i < checkpointList.size(); i++) {
				Checkpoint checkpoint = checkpointList.get(i);
				value = checkpoint.getCheckpoint();

				PdfPTable tableCheckpoint = new PdfPTable(2);
				tableCheckpoint.setTotalWidth(tableWith); 
				tableCheckpoint.setLockedWidth(true); 

				Phrase phrase6 = new Phrase();
				// A checkpoint with value 2 gets its title in the red bold font.
				phrase6.add(chunk = new Chunk(checkpoint.getTitle(), value == 2 ? boldRedFont10 : boldFont10));
				if(checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0){
					pictureNumber++;
					phrase6.add(new Chunk("  [" + pictureNumber + "]", fontBlue));	
				}
				PdfPCell cell7 = new PdfPCell(phrase6);
				cell7.setPadding(CELL_PADDING_WIDTH);
				tableCheckpoint.addCell(cell7);

				// Eight equal columns over half the table width: a blank cell, the state icon,
				// then one blank cell spanning the last six, which keeps the icon small and near
				// the left.
				PdfPTable tableCPIcons = new PdfPTable(8);
				tableCPIcons.setTotalWidth(tableWith/2); 
				tableCPIcons.setLockedWidth(true); 
				
				Phrase phrase7 = new Phrase();
				phrase7.add(new Chunk(" ", boldFont10));
				PdfPCell cell8 = new PdfPCell(phrase7);
				cell8.setColspan(1);
				cell8.setPadding(CELL_PADDING_WIDTH);
				cell8.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell8.setBorder(Rectangle.NO_BORDER);
				tableCPIcons.addCell(cell8);
				
				PdfPCell cell9;
				if (value == 1) {
					Image imgRiskValue = Image.getInstance(getImageStream(
							getResources(), R.drawable.yes_selected).toByteArray());
					cell9 = new PdfPCell(imgRiskValue, true);
				} else if(value == 2) {
					Image imgRiskValue = Image.getInstance(getImageStream(
							getResources(), R.drawable.no_selected).toByteArray());
					cell9 = new PdfPCell(imgRiskValue, true);
				}else if(value == 3){
					Image imgRiskValue = Image.getInstance(getImageStream(
							getResources(), R.drawable.na_selected).toByteArray());
					cell9 = new PdfPCell(imgRiskValue, true);
				}else if(value == 4){
					Image imgRiskValue = Image.getInstance(getImageStream(
							getResources(), R.drawable.yesno_selected).toByteArray());
					cell9 = new PdfPCell(imgRiskValue, true);
				}else {
					// Value 0, or any value outside 1 to 4, gets an empty cell instead of an icon.
					cell9 = new PdfPCell(new Phrase(""));

				}
				cell9.setBorder(Rectangle.NO_BORDER);
				tableCPIcons.addCell(cell9);
				
				PdfPCell cell10 = new PdfPCell(new Phrase(""));
				cell10.setColspan(6);
				cell10.setBorder(Rectangle.NO_BORDER);
				tableCPIcons.addCell(cell10);
				
				tableCheckpoint.addCell(tableCPIcons);   
                                
				// The cause row appears only for value 2 with a non-empty description.
				if (checkpoint.getDesc() != null
						&& checkpoint.getDesc().length() > 0
						&& value == 2) {
					Phrase phrase8 = new Phrase();
					phrase8.add(chunk1 = new Chunk(getResources()
							.getString(R.string.AI_Desc_Cause).toString(), value == 2 ? boldRedFont10 : boldFont10));
					PdfPCell cell11 = new PdfPCell(phrase8);
					cell11.setPadding(CELL_PADDING_WIDTH);
					tableCheckpoint.addCell(cell11);

					Phrase phrase9 = new Phrase();
					phrase9.add(chunk2 = new Chunk(checkpoint.getDesc(), value == 2 ? fontRed : font10));
					PdfPCell cell12 = new PdfPCell(phrase9);
					cell12.setPadding(CELL_PADDING_WIDTH);
					tableCheckpoint.addCell(cell12);
				}
				// The comment row appears when there is a comment, and always for value 2, where
				// an empty comment prints as a blank cell.
				if ((checkpoint.getComment() != null
						&& checkpoint.getComment().length() > 0)
						|| value == 2) {
					Phrase phrase8 = new Phrase();
					phrase8.add(chunk1 = new Chunk(getResources()
							.getString(R.string.Comments).toString(), value == 2 ? boldRedFont10 : boldFont10));
					PdfPCell cell11 = new PdfPCell(phrase8);
					cell11.setPadding(CELL_PADDING_WIDTH);
					tableCheckpoint.addCell(cell11);

					Phrase phrase9 = new Phrase();
					phrase9.add(chunk2 = new Chunk(
							checkpoint.getComment() == null ? "" : checkpoint
									.getComment(),
									value == 2 ? fontRed : font10));
					PdfPCell cell12 = new PdfPCell(phrase9);
					cell12.setPadding(CELL_PADDING_WIDTH);
					tableCheckpoint.addCell(cell12);
				}
				document.add(tableCheckpoint);
			}
			document.add(new Paragraph("  "));

			PdfPTable tableBottom = new PdfPTable(1);
			tableBottom.setTotalWidth(tableWith);
			tableBottom.setLockedWidth(true);

			Phrase phrase6 = new Phrase();
			phrase6.add(new Chunk(getResources().getString(R.string.Conclusion)
					.toString() + " : ", boldFont10));
			phrase6.add(new Chunk("\n\n"));
			phrase6.add(new Chunk(ia.getConclusion(), font10));
			PdfPCell cell7 = new PdfPCell(phrase6);
			cell7.setPadding(CELL_PADDING_WIDTH);
			tableBottom.addCell(cell7);
			document.add(tableBottom);

			// Two equal columns: the labels on the first row, the signature images below them.
			float[] signWidths = new float[2];
			signWidths[0] = 15;
			signWidths[1] = 15;
			PdfPTable tableSign = new PdfPTable(signWidths);
			tableSign.setTotalWidth(tableWith);
			tableSign.setLockedWidth(true);

			Phrase phrase7 = new Phrase();
			phrase7.add(new Chunk(getResources()
					.getString(R.string.AI_Signature).toString(), font10));
			PdfPCell cell8 = new PdfPCell(phrase7);
			cell8.setPadding(CELL_PADDING_WIDTH);
			cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell8.setBorder(Rectangle.NO_BORDER);
			tableSign.addCell(cell8);

			Phrase phrase8 = new Phrase();
			phrase8.add(new Chunk(getResources()
					.getString(R.string.AI_SignatureOther).toString(), font10));
			PdfPCell cell9 = new PdfPCell(phrase8);
			cell9.setPadding(CELL_PADDING_WIDTH);
			cell9.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell9.setBorder(Rectangle.NO_BORDER);
			tableSign.addCell(cell9);

			Image imgRiskValue;
			// The signature is taken from the bitmap shown in the ImageView and re-encoded as PNG,
			// not read from its file. Without a signature the empty drawable fills the cell, so
			// the two-column row stays complete.
			if (ia.getSignature1() != null && ia.getSignature1().length() > 0) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				((BitmapDrawable) fv1.getDrawable()).getBitmap().compress(
						Bitmap.CompressFormat.PNG, 100, stream); 
				imgRiskValue = Image.getInstance(stream.toByteArray());
			} else {
				imgRiskValue = Image.getInstance(getImageStream(getResources(),
						R.drawable.empty).toByteArray());
			}
			PdfPCell cell10 = new PdfPCell(imgRiskValue, true);
			cell10.setPadding(CELL_PADDING_WIDTH);
			cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell10.setBorder(Rectangle.NO_BORDER);
			tableSign.addCell(cell10);

			if (ia.getSignature2() != null && ia.getSignature2().length() > 0) {
				ByteArrayOutputStream stream1 = new ByteArrayOutputStream();

				((BitmapDrawable) fv2.getDrawable()).getBitmap().compress(
						Bitmap.CompressFormat.PNG, 100, stream1); 

				imgRiskValue = Image.getInstance(stream1.toByteArray());
				PdfPCell cell11 = new PdfPCell(imgRiskValue, true);
				cell11.setPadding(CELL_PADDING_WIDTH);
				cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell11.setBorder(Rectangle.NO_BORDER);
				tableSign.addCell(cell11);
			} else {
				Image imgEmpty = Image.getInstance(getImageStream(getResources(),
						R.drawable.empty).toByteArray());
				PdfPCell cell11 = new PdfPCell(imgEmpty, true);
				cell11.setPadding(CELL_PADDING_WIDTH);
				cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell11.setBorder(Rectangle.NO_BORDER);
				tableSign.addCell(cell11);
			}
			document.add(tableSign);
			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			
			document.add(new Paragraph(getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME), font8));
			
			
			// The appendix is added only when at least one checkpoint has a photo. Label and image
			// columns are sized 0.4 to 2, and each image is read from FILE_PATH plus the image
			// path plus .jpg.
			if(pictureNumber > 0){
				document.add(new Paragraph("  "));
				document.add(new Paragraph("  "));
				float[] tableImageWidths = new float[2];
				tableImageWidths[0] = 0.4f;
				tableImageWidths[1] = 2;
				PdfPTable tableImage = new PdfPTable(tableImageWidths);
 

				int pictureNumberDraw = 0;
				for (int i = 0; i < checkpointList.size(); i++) {
					Checkpoint checkpoint = checkpointList.get(i);
					
					if (checkpoint.getImagePath() != null && checkpoint.getImagePath().length() > 0) {
						pictureNumberDraw++;
						Phrase phrase9 = new Phrase();
						phrase9.add(new Chunk("   [" + pictureNumberDraw + "] : ", fontBlue));	
						PdfPCell cell11 = new PdfPCell(phrase9);
						cell11.setPadding(CELL_PADDING_WIDTH);
						cell11.setHorizontalAlignment(Element.ALIGN_LEFT);
						cell11.setBorder(Rectangle.NO_BORDER);
						tableImage.addCell(cell11);
						
						

						Image image = Image.getInstance(AppConfiguration.FILE_PATH + checkpoint.getImagePath() + ".jpg");
					
						PdfPCell cell12 = new PdfPCell(image, true);
						cell12.setPadding(3);
						cell12.setBorder(Rectangle.NO_BORDER);
						cell12.setVerticalAlignment(Element.ALIGN_MIDDLE);

						tableImage.addCell(cell12);
					}
				}
				document.add(tableImage);
			}
			
			
			

		} catch (DocumentException e) {
			Log.d("PDF", e.getMessage());
		} catch (IOException e) {
			Log.d("PDF", e.getMessage());
		}
		// Runs after the try and catch, so the file is closed whether or not a document or image
		// error was logged.
		document.close();
	}

	/**
	 * Fonts are static and shared by every instance. boldRedFont10, fontRed and fontBlue start
	 * uncoloured, and generaterPDF gives them their colours.
	 */
	private static final Font baseFont = FontFactory.getFont(
			FontFactory.TIMES_ROMAN, 12, Font.NORMAL);

	private static final Font baseBoldFont = new Font(baseFont.getFamily(),
			baseFont.getSize(), Font.BOLD);

	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22,
			baseBoldFont.getStyle());

	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16,
			baseBoldFont.getStyle());
	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12,
			baseBoldFont.getStyle());
	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());
	static final Font boldRedFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());
	static final Font font10 = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font fontBlue = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font fontRed = new Font(baseFont.getFamily(), 10,
			baseFont.getStyle());
	static final Font font8 = new Font(baseFont.getFamily(), 8,
			baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5,
			baseFont.getStyle());

	/**
	 * Padding in points used for most PDF cells.
	 */
	private static int CELL_PADDING_WIDTH = 9;

	
	
	/**
	 * Page counter used by Watermark.onEndPage; generaterPDF sets it back to 1 before each
	 * document.
	 */
	private int pageNumberForPDF = 1;

	
	/**
	 * Returns the PDF path in an "HSEQ Report" folder on external storage, creating the folder
	 * when it is missing. The file name is location and date joined by an underscore, passed
	 * through CommonUtil.filenameFilter, with _ai.pdf appended; for location Dock this gives Dock_
	 * followed by the filtered date and _ai.pdf.
	 */
	private String getFileName() {
		String fileName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/HSEQ Report/";
		File file = new File(fileName);
		if (!file.exists()) {
			file.mkdirs();
		}

		String fileNameStr = CommonUtil
				.filenameFilter(editTextLocation.getText().toString() + "_" + editTextDate.getText().toString());
		return fileName + fileNameStr
				+ "_ai.pdf";
	}

	private String getXMLFileName() {
		String fileName = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/HSEQ Report/";
		File file = new File(fileName);
		if (!file.exists()) {
			file.mkdirs();
		}

		return fileName
				+ editTextLocation.getText().toString() + "_" + editTextDate.getText().toString()
				+ "_ai.xml";
	}

	/**
	 * Decodes a drawable and re-encodes it as PNG bytes that iText's Image.getInstance can read;
	 * the PNG format ignores the quality value of 100.
	 */
	private static ByteArrayOutputStream getImageStream(Resources resources,
			int key) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, key);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream;
	}
}
