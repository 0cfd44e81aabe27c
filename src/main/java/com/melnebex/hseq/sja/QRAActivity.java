/*
 * Edits one QRA report, held as an SJA model flagged with setQRA, together with its ordered list
 * of Risk sub tasks, then checks it, saves it and sends it. Sending can render an A4 PDF, post the
 * record to a server and open a mail chooser. onCreate fills the form from an SJA passed in the
 * intent, or from defaults for a new record. saveSJA copies the form back into the shared sja
 * object, which must be stored before sub tasks or signatures are attached because both use its
 * id. Sending runs on a worker thread that reports through mHandler, and the risk list is reloaded
 * in sort order on each resume and renumbered after deletes and drags.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.provider.BaseColumns;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Holds the form state shared by the click listeners, the list adapter, the worker threads and the
 * handler; sja is the one model object all of them read and write.
 */
public class QRAActivity extends BaseReportActivity {
	/**
	 * Request codes for the two signature captures; onActivityResult tells the returns apart by
	 * them, and each stores its image under a file name built from sja's id.
	 */
	public static final int SIGNATURE1 = 1;
	public static final int SIGNATURE2 = 2;

	private ScrollView mainSection;
	private Button sendButton;
	private EditText editTextDate;
	private EditText editTextName;
	private EditText editTextParti;
	private EditText editTextProjectName;
	private EditText editTextConclusion;
	private EditText etComments;

	private Button pushButton;
	private Button editButton;
	private RadioGroup radioGroup;

	private ImageButton addSign1;
	private ImageButton addSign2;
	private ImageButton removeSign1;
	private ImageButton removeSign2;

	private ImageView fv1;
	private ImageView fv2;
	private ASImageButton addSubTaskButton;

	/**
	 * isOpen tracks whether the form section is shown; isEdit switches list rows between
	 * open-on-tap mode and delete/drag mode.
	 */
	private boolean isOpen = true;
	private boolean isEdit = false;

	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;

	private DragSortListView dslv;
	private RiskDragSortCursorAdapter adapter;
	/**
	 * riskList mirrors the rows of the list cursor in the same order, so one row position indexes
	 * both; deletes and drags change both together.
	 */
	private List<Risk> riskList;
	private SJA sja;

	/**
	 * Request code for QRASubTaskActivity; a RESULT_OK return reloads the risk list.
	 */
	public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;
	private AlertDialog mProgressDialog;
	/**
	 * Request codes handed to setupLargeTextField; onActivityResult writes the returned value
	 * extra into the matching field.
	 */
	private final int GET_LARGETEXT1 = 11;
	private final int GET_LARGETEXT2 = 12;
	private final int GET_LARGETEXT_COMMENTS = 13;
	/**
	 * Set by any edit, or by steps that need a stored id, so that saveSJA writes a record that is
	 * otherwise still empty and unsaved; saveSJA clears it after writing.
	 */
	private boolean needSave = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qra_activity);

		// An SJA in the extras means an existing record is being reopened; without one, sja stays
		// null until the defaults branch below.
		if (getIntent().getExtras() != null && getIntent().getExtras().get("sja") != null)
		{
			sja = (SJA) getIntent().getExtras().get("sja");
			sja.setTransient(false);
		}

		{
			mainSection = (ScrollView) findViewById(R.id.scroll);

			// back button
			findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSJA();
					finish();
				}
			});

			// push button
			pushButton = (Button) findViewById(R.id.buttonPush);
			pushButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Collapsing hides the form and moves the button under the top bar; expanding
					// shows the form and centres the button vertically again. Each press flips
					// isOpen.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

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
					isOpen = !isOpen;
				}
			});
			addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
			addSubTaskButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Forcing a save gives a new record its id, which the sub task screen receives
					// as pid. sort continues after the last row, so with 3 risks the new one gets
					// 4.
					needSave = true;
					saveSJA();
					Intent intent = new Intent(QRAActivity.this, QRASubTaskActivity.class);
					intent.putExtra("pid", sja.getId());
					intent.putExtra("sort", riskList != null ? riskList.size() + 1 : 1);
					intent.putExtra("date", editTextDate.getText().toString());
					intent.putExtra("processReference", editTextProjectName.getText().toString());
					startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
				}
			});

			// edit button
			editButton = (Button) findViewById(R.id.buttonEdit);
			editButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The label names the next action: leaving edit mode shows Edit, entering it
					// shows Done. notifyDataSetChanged makes getView redraw the rows for the new
					// mode.
					if (isEdit) {
						editButton.setText(R.string.Edit);
					} else {
						editButton.setText(R.string.Done);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					isEdit = !isEdit;

				}
			});

			editTextDate = (EditText) findViewById(R.id.editTextDate);
			editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
			editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
			editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
			etComments = (EditText) findViewById(R.id.etComments);
			editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);

			// TYPE_NULL keeps the soft keyboard off, so the date can only be set through the
			// picker dialog.
			editTextDate.setInputType(InputType.TYPE_NULL);
			editTextDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showDateDialog(editTextDate);
					needSave = true;
				}
			});

			editTextName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					needSave = true;
				}
			});
			// Each of these fields gets its own request code, and its edited text comes back
			// through onActivityResult.
			setupLargeTextField(editTextParti, getString(R.string.QRA_partecipants), GET_LARGETEXT1);
			setupLargeTextField(etComments, getString(R.string.QRA_comments), GET_LARGETEXT_COMMENTS);
			setupLargeTextField(editTextConclusion, getString(R.string.QRA_conclusion), GET_LARGETEXT2);

			editTextProjectName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					needSave = true;
				}
			});

			radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);
			radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					needSave = true;
					// Yes stores 1 and No stores 2; a value of 0 or lower counts as unanswered,
					// and sentEmail rejects it.
					switch (checkedId) {
					case R.id.YesRadioButton:
						sja.setIsTotal(1);
						break;
					case R.id.NoRadioButton:
						sja.setIsTotal(2);
						break;
					default:
						break;
					}
				}
			});

			radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
			radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);

			fv1 = (ImageView) findViewById(R.id.signature1);
			fv1.setDrawingCacheEnabled(true);

			fv2 = (ImageView) findViewById(R.id.signature2);
			fv2.setDrawingCacheEnabled(true);

			// Sizes the signature views from the screen width before any image is placed in them.
			setSignsSize();

			removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
			removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
			addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
			addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

			removeSign1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					needSave = true;
					// Clearing empties both the view and the stored file name. Once signature 1 is
					// cleared, sentEmail requires it again before sending.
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
					// Saving first makes sure sja has an id, since the signature file name is
					// built from it; id 7 gives sja17.jpg for the first signature.
					needSave = true;
					saveSJA();
					Intent intent = new Intent(QRAActivity.this, SignActivity.class);
					intent.putExtra("signatureName", "sja1" + sja.getId() + ".jpg");
					startActivityForResult(intent, SIGNATURE1);
				}
			});

			addSign2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					needSave = true;
					saveSJA();
					Intent intent = new Intent(QRAActivity.this, SignActivity.class);
					intent.putExtra("signatureName", "sja2" + sja.getId() + ".jpg");
					startActivityForResult(intent, SIGNATURE2);
				}
			});

			hideKeyboard();
		}
		// For a new record, the name joins the two stored settings with a space and the date is
		// set to today in dd.MM.yyyy form.
		if (sja == null) {
			sja = new SJA();
			sja.setQRA();

			String firstName = sph.getValue(SharedPreferencesHelper.SETTING1);
			String lastName = sph.getValue(SharedPreferencesHelper.SETTING2);
			sja.setName(firstName + " " + lastName);
			editTextName.setText(sja.getName());

			sph.getValue(SharedPreferencesHelper.LANGUAGE);
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			editTextDate.setText(df.format(new Date()));
		} else {
			editTextDate.setText(sja.getDate());
			editTextName.setText(sja.getName());
			editTextParti.setText(sja.getParti());
			editTextProjectName.setText(sja.getProjectName());
			etComments.setText(sja.mainTask);
			editTextConclusion.setText(sja.getConclusion());
			// Setting a radio here fires the listener attached above, which writes back the same
			// isTotal value and sets needSave. Any other isTotal value leaves both buttons
			// unchecked.
			if (sja.getIsTotal() == 1) {
				radioButtonYes.setChecked(true);
				radioButtonNo.setChecked(false);
			} else if (sja.getIsTotal() == 2) {
				radioButtonYes.setChecked(false);
				radioButtonNo.setChecked(true);
			}

			final String mBaseFolderPath = AppConfiguration.FILE_PATH;

			// Stored signature names are relative to AppConfiguration.FILE_PATH. decodeFile
			// returns null for an unreadable file, which leaves the view blank; other exceptions
			// are only logged.
			if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
				String mFilePath = mBaseFolderPath + sja.getSignature1();
				File file = new File(mFilePath);
				try {
					Bitmap bitmap = BitmapFactory
							.decodeFile(file.getPath());

					fv1.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}

			}

			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				String mFilePath = mBaseFolderPath + sja.getSignature2();
				File file = new File(mFilePath);
				try {
					Bitmap bitmap = BitmapFactory
							.decodeFile(file.getPath());

					fv2.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
		}

		// The send button runs the checks in sentEmail, which then starts the save, upload and
		// mail sequence.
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
		// Reloading on every resume picks up risks added or edited in QRASubTaskActivity,
		// including ones opened with startActivity, which return no result.
		updateRiskList();
	}

	/**
	 * Rebuilds the adapter and a MatrixCursor from this record's risks in sort order. A record
	 * without an id has not been saved and has no risks, so the list is left as it is.
	 */
	private void updateRiskList() {
		if (sja.getId() > 0) {
			
			String[] cols = new String[] { "subtask", "desc", "whichActions", "riskValue",
					"newRiskValue" };
			adapter = new MAdapter(QRAActivity.this, R.layout.list_risk_item_click, null,
					cols, new int[] { R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2 }, 0);
			dslv = (DragSortListView) findViewById(android.R.id.list);
			dslv.setAdapter(adapter);
			// CursorAdapter needs an _id column, so the risk id fills BaseColumns._ID, and the
			// other columns follow in the same order as the row values added below.
			MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, "subtask",
					"desc", "whichActions", "riskValue", "newRiskValue" });

			// riskList is refreshed from the same query that fills the cursor, which keeps list
			// positions and cursor rows aligned.
			riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
			for (Iterator<Risk> iterator = riskList.iterator(); iterator.hasNext();) {
				Risk risk = iterator.next();
				cursor.newRow().add(risk.getId()).add(risk.getSubtask()).add(risk.getDesc())
						.add(risk.getWhichActions())
						.add(risk.getRiskValue()).add(risk.getNewRiskValue());
			}
			adapter.changeCursor(cursor);
		}
	}

	/**
	 * Rejects the send with the same empty-field toast when a required field is blank, isTotal is
	 * unanswered, signature 1 is missing, there are no risks, or any risk is not finished. Only a
	 * fully complete record reaches loadProgress.
	 */
	private void sentEmail() {

		if (Utils.badReportField(editTextDate) || Utils.badReportField(editTextName)
				|| Utils.badReportField(editTextConclusion)
				|| Utils.badReportField(editTextProjectName)) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}

		if (sja.isTotal <= 0 || sja.getSignature1() == null || sja.getSignature1().equals("")) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}
		if (riskList == null || riskList.size() == 0) {
			Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
			return;
		}

		// check sub task is finished
		for (Iterator<Risk> iterator = riskList.iterator(); iterator.hasNext();) {
			Risk risk = iterator.next();
			if (!risk.isFinished()) {
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// save before gen pdf
		loadProgress();
	}

	/**
	 * Picks one of three paths. Offline with sync allowed offers a local save; offline without
	 * sync only reports the missing connection; otherwise (online, or not sending to the database)
	 * it shows progress and starts LoadThread.
	 */
	private void loadProgress() {
		if (!CommonUtil.isConnecting(QRAActivity.this)
				&& AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
		} else if (!CommonUtil.isConnecting(QRAActivity.this)
				&& AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(QRAActivity.this).setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet)
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase
					: R.string.send));
			mProgressDialog.show();

			new Thread(new LoadThread()).start();
		}
	}

	/**
	 * Cancel does nothing; OK starts the offline run, which saves and builds the PDF without
	 * posting.
	 */
	private void offline() {
		new AlertDialog.Builder(QRAActivity.this).setTitle(R.string.offline_upload_title)
				.setMessage(getResources().getString(R.string.offline_upload_message))
				.setNegativeButton(getResources().getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.setPositiveButton(getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadOfflineProgress();
							}
						}).show();
	}

	private void loadOfflineProgress() {
		// The dialog is stored in mProgressDialog so that mHandler can dismiss it when the thread
		// reports back.
		mProgressDialog = CommonUtil.loadProgressDialog(QRAActivity.this, "");
		mProgressDialog.show();
		new Thread(new LoadOfflineThread()).start();
	}

	/**
	 * Builds a multi-attachment send intent with the app name filled into the subject, recipients
	 * from SETTING6, the text body, and the PDF from getFileName as its stream. The activity
	 * finishes right after the chooser starts.
	 */
	private void sendEmail() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		i.setType("text/plain");

		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom)
				.replace("«APP NAME»", AppConfiguration.APP_NAME));
		String emails = sph.getValue(SharedPreferencesHelper.SETTING6);
		if (emails != null && emails.length() > 0) {
			// Several recipients are separated by semicolons, so x;y becomes two entries, and a
			// single recipient is wrapped in a one-element array. An empty setting adds no
			// recipients.
			if (emails.indexOf(";") > -1) {
				String[] emailList = emails.split(";");
				i.putExtra(Intent.EXTRA_EMAIL, emailList);
			} else {
				String[] emailList = new String[1];
				emailList[0] = emails;
				i.putExtra(Intent.EXTRA_EMAIL, emailList);
			}
		}

		i.putExtra(Intent.EXTRA_TEXT, getEmailBody());
		// getFileName reads the project field again, so this resolves to the file generaterPDF
		// wrote as long as that field has not changed.
		File file = new File(getFileName());
		Log.d("file", file.getAbsolutePath());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		Uri uri = Uri.fromFile(file);
		uris.add(uri);

		if (uris.size() > 0) {
			i.putExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(i, "Email:"));

		finish();
	}

	/**
	 * Posts the record as JSON, reads the new server id from the reply, then uploads each stored
	 * signature tagged with that id. Every failure is wrapped in a new Exception, so the caller
	 * sees a single type.
	 */
	private void sendData() throws Exception {
		try {
			HttpsURLConnectionHelper client = new HttpsURLConnectionHelper();
			String response = client.getPostData(
					"https://www.reports.example/sja/api/index.php?do=add_qra",
					HSEQReportsUtils.getSJAJson(sja, this));
			Log.d("submit", response);

			// rId stays -1 unless the reply contains id. The number is the text after the last
			// colon, minus the final character, so a reply ending in :42} yields 42; non-numeric
			// text there throws and the send counts as failed.
			int rId = -1;

			if (response != null && response.contains("id")) {
				rId = Integer
						.parseInt(response.substring(response.lastIndexOf(":") + 1,
								response.length() - 1));
			}

			if ((sja.getSignature1() != null && sja.getSignature1().length() > 0)
					|| (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
				// The same parameter list goes with both uploads; only the remote file name
				// differs, qra_ plus the id plus _sign1.jpg or _sign2.jpg.
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[] { "uid", AppConfiguration.UID });
				params.add(new String[] { "id", rId + "" });
				params.add(new String[] { "report", "sja" });
				params.add(new String[] { "sub_report", "sign" });
				String fileName;
				final String mBaseFolderPath = AppConfiguration.FILE_PATH;
				// A failed signature upload is logged and, like any other exception, wrapped and
				// rethrown, so LoadThread posts message 0.
				try {
					if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
						fileName = "qra_" + rId + "_sign1.jpg";
						String fileNameLocal = mBaseFolderPath + sja.getSignature1();
						byte[] pictureData = CommonUtil
								.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
						String uploadResponse = new HttpsURLConnectionHelper().uploadFile(pictureData,
								fileName, params, "filename");
						Log.d("submit", uploadResponse);
					}
					if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
						fileName = "qra_" + rId + "_sign2.jpg";
						String fileNameLocal = mBaseFolderPath + sja.getSignature2();
						byte[] pictureData = CommonUtil
								.inputStream2Byte(new FileInputStream(new File(fileNameLocal)));
						String uploadResponse = new HttpsURLConnectionHelper().uploadFile(pictureData,
								fileName, params, "filename");
						Log.d("submit", uploadResponse);
					}
				} catch (Exception ex) {
					Log.d("upload picture", ex.getMessage());
					throw ex;
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Builds the plain mail text as label : value lines from string resources. Most values come
	 * from sja, which saveSJA filled just before; the date is read from its field instead.
	 */
	private String getEmailBody() {
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sbXml.append("<HSEQ>\n");

		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.mailHead));
		sb.append("\n");
		sb.append("\n");
		sb.append(getString(R.string.QRATitle));
		sb.append("\n");

		// date
		sb.append(getString(R.string.QRA_date));
		sb.append(" : ");
		sb.append(editTextDate.getText().toString());
		sb.append("\n");

		// name
		sb.append(getString(R.string.QRA_name));
		sb.append(" : ");
		sb.append(sja.getName());
		sb.append("\n");

		// participants
		sb.append(getString(R.string.QRA_partecipants));
		sb.append(" : ");
		sb.append(sja.getParti());
		sb.append("\n");

		// process
		sb.append(getString(R.string.QRA_process));
		sb.append(" : ");
		sb.append(sja.getProjectName());
		sb.append("\n");

		// comments
		sb.append(getString(R.string.QRA_comments));
		sb.append(" : ");
		sb.append(sja.getMainTask());
		sb.append("\n");

		// total risk acceptable
		sb.append(getString(R.string.QRA_total_risk_acceptable));
		sb.append(" : ");
		// Only 2 prints No; since sentEmail requires isTotal above 0, the other case reaching here
		// is 1.
		sb.append(sja.isTotal == 2 ? getString(R.string.No) : getString(R.string.Yes));
		sb.append("\n");

		// conclusion
		sb.append(getString(R.string.QRA_conclusion));
		sb.append(" : ");
		sb.append(sja.getConclusion());
		sb.append("\n");
		sb.append("\n");

		sb.append(getString(R.string.website,
				"&nbsp;<a href=\"www.vendor.example\">" + getString(R.string.company_name) + "</a>&nbsp;"));
		sb.append("&nbsp;");
		sb.append(getString(R.string.appname));
		sb.append("\n");
		sb.append("\n");
		sb.append(getResources().getString(R.string.bottomMessage));
		return sb.toString();
	}

	/**
	 * Row adapter that adds edit-mode controls, colours rows by finished state and confirms
	 * deletes. It reads riskList at the same position as the cursor row.
	 */
	private class MAdapter extends RiskDragSortCursorAdapter {

		/**
		 * Created with a null cursor; updateRiskList supplies the rows later through changeCursor.
		 */
		public MAdapter(Context ctxt, int layout, Cursor c, String[] cols, int[] ids, int flags) {
			super(ctxt, layout, c, cols, ids, flags);

			this.mContext = ctxt;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			final View removeButton = v.findViewById(R.id.click_remove);
			final View dragView = v.findViewById(R.id.drag_handle);
			final View chevron = v.findViewById(R.id.chevron);
			final View itemCount = v.findViewById(R.id.itemCount);
			final TextView title = (TextView) v.findViewById(R.id.title);
			final TextView subTitle = (TextView) v.findViewById(R.id.subtitle);

			// risk is looked up by position, which relies on riskList matching the cursor order.
			final Risk risk = riskList.get(position);

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap opens the sub task only outside edit mode; in edit mode the row is
					// also made non-clickable below.
					if (!isEdit) {
						Risk risk = riskList.get(position);
						Intent intent = new Intent(QRAActivity.this, QRASubTaskActivity.class);
						intent.putExtra("risk", risk);
						intent.putExtra("pid", sja.getId());
						startActivity(intent);
					}
				}
			});
			// Edit mode shows the remove and drag controls and hides the count and chevron. Normal
			// mode shows the count only for unfinished risks.
			if (isEdit) {
				removeButton.setVisibility(View.VISIBLE);
				dragView.setVisibility(View.VISIBLE);
				itemCount.setVisibility(View.GONE);
				chevron.setVisibility(View.GONE);
				v.setClickable(false);
			} else {
				removeButton.setVisibility(View.GONE);
				dragView.setVisibility(View.GONE);
				itemCount.setVisibility(risk.isFinished()==true?View.GONE:View.VISIBLE);
				chevron.setVisibility(View.VISIBLE);
				v.setClickable(true);
			}

			// Unfinished risks are drawn in bandColor and finished ones in black, matching the
			// check sentEmail makes before sending.
			if (!risk.isFinished()) {
				title.setTextColor(getResources().getColor(R.color.bandColor));
				subTitle.setTextColor(getResources().getColor(R.color.bandColor));
			} else {
				title.setTextColor(getResources().getColor(R.color.black));
				subTitle.setTextColor(getResources().getColor(R.color.black));
			}

			removeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete action sits on the negative button and Cancel on the positive
					// one. The isEdit check skips the delete if edit mode was left while the
					// dialog was open.
					new AlertDialog.Builder(QRAActivity.this)
							.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (isEdit) {
										// The adapter row, the database record and the riskList
										// entry are all removed at the same position.
										adapter.remove(position);
										adapter.notifyDataSetChanged();
										Risk risk = riskList.get(position);
										risk.delete();
										riskList.remove(position);
										// The rows below move up, and so do their sorts.
										for (int i = position; i < riskList.size(); i++) {
											// With four risks and position 1 deleted, the former
											// third and fourth rows become indices 1 and 2 and get
											// sorts 2 and 3.
											riskList.get(i).setSort(i + 1);
											riskList.get(i).save();
										}
									}
								}
							})
							.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			});

			return v;
		}

		/**
		 * The dragged row moves from one position to the other and the rows between shift by one;
		 * each row in that range gets its 1-based sort rewritten. drop(0, 2) stores sorts 1, 2 and 3.
		 */
		@Override
		public void drop(int from, int to) {
			super.drop(from, to);

			// Moving the element mirrors super.drop on the cursor, so later getView lookups by
			// position still find the right risk.
			riskList.add(to, riskList.remove(from));

			for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
				Risk risk = riskList.get(i);
				risk.setSort(i + 1);
				risk.save();
			}
		}
	}

	/**
	 * Writes the A4 report to getFileName in this order: title and logo header, general table, one
	 * table per risk, total and conclusion, signatures. It reads sja, riskList, the shared fonts
	 * and the signature views, logs and rethrows document and IO errors, and closes the document
	 * in every case.
	 */
	private void generaterPDF() throws DocumentException, IOException {

		Document document = new Document(PageSize.A4);
		try {
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName()));
			writer.setPageEvent(new Watermark());
			pageNumberForPDF = 1;

			document.open();

			// Tables use the page width less 72 points, 523 of A4's 595, and lock it so column
			// widths follow from it.
			float tableWith = document.getPageSize().getWidth() - 72;

			// Relative widths of 25 and 7 give the title 25/32, about 78% of the row, and the logo
			// the rest.
			PdfPTable table0 = new PdfPTable(new float[] { 25, 7 });
			table0.setTotalWidth(tableWith);
			table0.setLockedWidth(true);

			Phrase phrase = new Phrase(getResources().getString(R.string.QRATitle), boldFont22);
			PdfPCell cell = new PdfPCell(phrase);
			cell.setBorder(PdfPCell.NO_BORDER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table0.addCell(cell);

			Image img = Image.getInstance(getImageStream(getResources(),
					R.drawable.logo300_normal).toByteArray());
			cell = new PdfPCell(img, true);
			cell.setPadding(CELL_PADDING_WIDTH);
			cell.setBorder(PdfPCell.NO_BORDER);
			table0.addCell(cell);
			document.add(table0);

			// first table
			PdfPTable table = new PdfPTable(2);
			table.setTotalWidth(tableWith);
			table.setLockedWidth(true);

			// date
			Phrase phrase1 = new Phrase();
			phrase1.add(new Chunk(getString(R.string.QRA_date).toString() + " : ", boldFont10));
			phrase1.add(new Chunk(sja.getDate(), font10));
			PdfPCell cell2 = new PdfPCell(phrase1);
			cell2.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell2);

			// company
			Phrase phrase21 = new Phrase();
			phrase21.add(new Chunk(getString(R.string.Company).toString() + " : ", boldFont10));
			// The company name comes from the SETTING3 preference, not from sja.
			String name = sph.getValue(SharedPreferencesHelper.SETTING3);
			phrase21.add(new Chunk(name, font10));
			PdfPCell cell21 = new PdfPCell(phrase21);
			cell21.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell21);

			// name
			Phrase phrase2 = new Phrase();
			phrase2.add(new Chunk(getString(R.string.QRA_name).toString() + " : ", boldFont10));
			phrase2.add(new Chunk(sja.getName() != null ? sja.getName() : "", font10));
			PdfPCell cell3 = new PdfPCell(phrase2);
			cell3.setColspan(2);
			cell3.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell3);

			// participants
			Phrase phrase9 = new Phrase();
			phrase9.add(new Chunk(getString(R.string.QRA_partecipants) + " : ", boldFont10));
			phrase9.add(new Chunk(sja.getParti() != null ? sja.getParti() : "", font10));
			PdfPCell cell_phrase9 = new PdfPCell(phrase9);
			cell_phrase9.setColspan(2);
			cell_phrase9.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell_phrase9);

			// process
			Phrase phrase3 = new Phrase();
			phrase3.add(new Chunk(getString(R.string.QRA_process).toString() + " : ", boldFont10));
			phrase3.add(new Chunk(sja.getProjectName(), font10));
			PdfPCell cell4 = new PdfPCell(phrase3);
			cell4.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell4);

			Phrase phrase10 = new Phrase();
			phrase10.add(new Chunk(getString(R.string.QRA_comments) + " : ", boldFont10));
			phrase10.add(new Chunk(sja.getMainTask() != null ? sja.getMainTask() : "", font10));
			PdfPCell cell_phrase10 = new PdfPCell(phrase10);
			cell_phrase10.setColspan(2);
			cell_phrase10.setPadding(CELL_PADDING_WIDTH);
			table.addCell(cell_phrase10);

			document.add(table);

			document.add(new Paragraph("  "));

			// sub task list
			for (int i = 0; i < riskList.size(); i++) {
				Risk risk = riskList.get(i);

				PdfPTable tableSubTask = new PdfPTable(2);
				tableSubTask.setTotalWidth(tableWith);
				tableSubTask.setLockedWidth(true);

				// subTask
				Phrase phraseSubTask = new Phrase();
				phraseSubTask.add(new Chunk(getString(R.string.QRA_subtask_process_steps)
						.toString()
						+ " : ", boldFont10));
				phraseSubTask.add(new Chunk(risk.getSubtask(), font10));
				PdfPCell cellSubTask = new PdfPCell(phraseSubTask);
				cellSubTask.setPadding(CELL_PADDING_WIDTH);
				tableSubTask.addCell(cellSubTask);

				// risk value
				PdfPTable tableRiskValue = new PdfPTable(10);
				tableRiskValue.setTotalWidth(tableWith / 2);
				tableRiskValue.setLockedWidth(true);

				Phrase phraseRiskValue = new Phrase();
				phraseRiskValue.add(new Chunk(getString(R.string.QRA_subtask_risk_value)
						.toString()
						+ " : ", boldFont10));
				PdfPCell cellRiskValue = new PdfPCell(phraseRiskValue);
				cellRiskValue.setColspan(5);
				cellRiskValue.setPadding(CELL_PADDING_WIDTH);
				cellRiskValue.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellRiskValue.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(cellRiskValue);

				PdfPCell celli0 = null;
				// Values 1, 2 and 3 pick the green, yellow and red icons; any other value leaves
				// the icon cell empty.
				int iValue = risk.getRiskValue();
				if (iValue == 1) {
					img = Image.getInstance(getImageStream(getResources(),
							R.drawable.green_selected).toByteArray());
					celli0 = new PdfPCell(img, true);
				} else if (iValue == 2) {
					img = Image.getInstance(getImageStream(getResources(),
							R.drawable.yellow_selected).toByteArray());
					celli0 = new PdfPCell(img, true);
				} else if (iValue == 3) {
					img = Image.getInstance(getImageStream(getResources(),
							R.drawable.red_selected).toByteArray());
					celli0 = new PdfPCell(img, true);
				} else {
					celli0 = new PdfPCell(new Phrase(""));
				}
				celli0.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(celli0);

				celli0 = new PdfPCell(new Phrase(""));
				celli0.setColspan(4);
				celli0.setBorder(PdfPCell.NO_BORDER);
				tableRiskValue.addCell(celli0);
				// end of risk value

				tableSubTask.addCell(tableRiskValue);

				//potential risk
				Phrase p = new Phrase();
				p.add(new Chunk(
						getString(R.string.QRA_subtask_describe_potential_risks).toString(),
						boldFont10));
				p.add(new Chunk("\n\n"));
				p.add(new Chunk(risk.getDesc(), font10));
				PdfPCell cp = new PdfPCell(p);
				cp.setColspan(2);
				cp.setPadding(CELL_PADDING_WIDTH);
				tableSubTask.addCell(cp);

				// The actions, responsible person, action performed and new risk value appear only
				// for risk values 2 and 3.
				if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {

					// which actions
					Phrase phraseWhichActions = new Phrase();
					phraseWhichActions.add(new Chunk(
							getString(R.string.QRA_subtask_preventive_actions), boldFont10));
					phraseWhichActions.add(new Chunk("\n\n"));
					phraseWhichActions.add(new Chunk(risk.getWhichActions(), font10));
					PdfPCell cellWhichActions3 = new PdfPCell(phraseWhichActions);
					cellWhichActions3.setColspan(2);
					cellWhichActions3.setPadding(CELL_PADDING_WIDTH);
					tableSubTask.addCell(cellWhichActions3);

					//responsible
					p = new Phrase();
					p.add(new Chunk(getString(R.string.sja_subsection_responsible)
							+ ": ", boldFont10));
					p.add(new Chunk(risk.attr1, font10));
					cp = new PdfPCell(p);
					cp.setColspan(2);
					cp.setPadding(CELL_PADDING_WIDTH);
					tableSubTask.addCell(cp);

					// actionPerformed
					Phrase phraseActionPerformed = new Phrase();
					phraseActionPerformed.add(new Chunk(getString(
							R.string.QRA_subtask_actions_performed).toString()
							+ " : ", boldFont10));
					// 2 prints No; any other value prints Yes.
					phraseActionPerformed.add(new Chunk((risk.getActionPerformed() == 2 ? getString(R.string.No)
							: getString(R.string.Yes)), font10));
					PdfPCell cellActionPerformed4 = new PdfPCell(phraseActionPerformed);
					cellActionPerformed4.setPadding(CELL_PADDING_WIDTH);
					cellActionPerformed4.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableSubTask.addCell(cellActionPerformed4);

					// end of action performed

					// new risk value
					tableRiskValue = new PdfPTable(10);
					// This table fills the second cell of the row that the action performed cell
					// opened, using the same 5/1/4 layout as the first risk value.
					tableRiskValue.setTotalWidth(tableWith / 2);
					tableRiskValue.setLockedWidth(true);

					phraseRiskValue = new Phrase();
					phraseRiskValue.add(new Chunk(getString(R.string.QRA_subtask_new_risk_value)
							.toString()
							+ " : ", boldFont10));
					cellRiskValue = new PdfPCell(phraseRiskValue);
					cellRiskValue.setColspan(5);
					cellRiskValue.setPadding(CELL_PADDING_WIDTH);
					cellRiskValue.setBorder(PdfPCell.NO_BORDER);
					cellRiskValue.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tableRiskValue.addCell(cellRiskValue);

					celli0 = null;
					iValue = risk.getNewRiskValue();
					if (iValue == 1) {
						img = Image.getInstance(getImageStream(getResources(),
								R.drawable.green_selected).toByteArray());
						celli0 = new PdfPCell(img, true);
					} else if (iValue == 2) {
						img = Image.getInstance(getImageStream(getResources(),
								R.drawable.yellow_selected).toByteArray());
						celli0 = new PdfPCell(img, true);
					} else if (iValue == 3) {
						img = Image.getInstance(getImageStream(getResources(),
								R.drawable.red_selected).toByteArray());
						celli0 = new PdfPCell(img, true);
					} else {
						celli0 = new PdfPCell(new Phrase(""));
					}
					celli0.setBorder(PdfPCell.NO_BORDER);
					tableRiskValue.addCell(celli0);

					celli0 = new PdfPCell(new Phrase(""));
					celli0.setColspan(4);
					celli0.setBorder(PdfPCell.NO_BORDER);
					tableRiskValue.addCell(celli0);
					// end of new risk value

					tableSubTask.addCell(tableRiskValue);
				}

				document.add(tableSubTask);

				document.add(new Paragraph("  "));
			}

			document.add(new Paragraph("  "));

			// is total
			PdfPTable tableBottom = new PdfPTable(1);
			tableBottom.setTotalWidth(tableWith);
			tableBottom.setLockedWidth(true);

			Phrase phraseTotal = new Phrase();
			phraseTotal.add(new Chunk(getResources().getString(R.string.IsTotal).toString()
					+ " : ", boldFont10));
			// Here the Yes/No text is fixed rather than taken from resources; 2 prints No.
			phraseTotal.add(new Chunk((sja.getIsTotal() == 2 ? "No" : "Yes"), font10));
			PdfPCell cellTotal = new PdfPCell(phraseTotal);
			cellTotal.setPadding(CELL_PADDING_WIDTH);
			tableBottom.addCell(cellTotal);

			//conclusion
			Phrase p1 = new Phrase();
			p1.add(new Chunk(getResources().getString(R.string.Conclusion).toString()
					+ " : ", boldFont10));
			p1.add(new Chunk("\n\n"));
			p1.add(new Chunk(sja.getConclusion(), font10));
			PdfPCell cp1 = new PdfPCell(p1);
			cp1.setPadding(CELL_PADDING_WIDTH);
			tableBottom.addCell(cp1);

			document.add(tableBottom);

			// signature

			PdfPTable tableSign = new PdfPTable(new float[] { 15, 15 });
			tableSign.setTotalWidth(tableWith);
			tableSign.setLockedWidth(true);

			Phrase phraseSign = new Phrase();
			phraseSign.add(new Chunk(getResources().getString(R.string.QRASignatrue).toString(),
					font10));
			PdfPCell cellSign = new PdfPCell(phraseSign);
			cellSign.setPadding(CELL_PADDING_WIDTH);
			cellSign.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellSign.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cellSign);

			Phrase phraseSignOther = new Phrase();
			phraseSignOther.add(new Chunk(getResources().getString(R.string.QRASignatrueOther)
					.toString(), font10));
			PdfPCell cellSignOther = new PdfPCell(phraseSignOther);
			cellSignOther.setPadding(CELL_PADDING_WIDTH);
			cellSignOther.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellSignOther.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cellSignOther);

			//sign image
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			((BitmapDrawable) fv1.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG,
					100, stream);
			// Signature 1 is taken from the image on screen and re-encoded as PNG. sentEmail has
			// already required its file name to be set.
			Image imgSign = Image.getInstance(stream.toByteArray());
			PdfPCell cellImgSign = new PdfPCell(imgSign, true);
			cellImgSign.setPadding(CELL_PADDING_WIDTH);
			cellImgSign.setHorizontalAlignment(Element.ALIGN_LEFT);
			cellImgSign.setBorder(PdfPCell.NO_BORDER);
			tableSign.addCell(cellImgSign);

			if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
				ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
				((BitmapDrawable) fv2.getDrawable()).getBitmap().compress(
						Bitmap.CompressFormat.PNG, 100, stream1);
				imgSign = Image.getInstance(stream1.toByteArray());
				cellImgSign = new PdfPCell(imgSign, true);
				cellImgSign.setPadding(CELL_PADDING_WIDTH);
				cellImgSign.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellImgSign.setBorder(PdfPCell.NO_BORDER);
				tableSign.addCell(cellImgSign);
			} else {
				// Without a second signature, the empty drawable fills the cell so the image row
				// still has two cells.
				imgSign = Image.getInstance(getImageStream(getResources(), R.drawable.empty)
						.toByteArray());
				cellImgSign = new PdfPCell(imgSign, true);
				cellImgSign.setPadding(CELL_PADDING_WIDTH);
				cellImgSign.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellImgSign.setBorder(PdfPCell.NO_BORDER);
				tableSign.addCell(cellImgSign);
			}
			// end of signature

			document.add(tableSign);

			document.add(new Paragraph("  "));
			document.add(new Paragraph("  "));
			// The footer text uses the bold family at 9 points.
			Font fontBottom9 = new Font(baseBoldFont.getFamily(),
					9, baseBoldFont.getStyle());
			document.add(new Paragraph(getResources().getString(R.string.pdf9),
					fontBottom9));
		} catch (DocumentException de) {
			Log.d("PDF", de.getMessage());
			throw de;
		} catch (IOException ex) {
			Log.d("PDF", ex.getMessage());
			throw ex;
		} finally {
			document.close();
		}
	}

	/**
	 * Builds the PDF path in an HSEQ Report folder on external storage, creating the folder when
	 * missing. The file is named after the filtered project name plus " qra.pdf"; a project called
	 * Pump gives .../HSEQ Report/Pump qra.pdf when the filter keeps the name.
	 */
	private String getFileName() {
		String fileName = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/HSEQ Report/";
		File file = new File(fileName);
		if (!file.exists()) {
			file.mkdirs();
		}

		String fileNameStr = CommonUtil.filenameFilter(editTextProjectName.getText().toString());
		return fileName + fileNameStr + " qra.pdf";
	}

	/**
	 * Online run: save, build the PDF if mail is enabled, post if database sending is enabled.
	 * Success sends 1 and any exception sends 0 to mHandler.
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			Message message = new Message();
			try {
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}
				if (AppConfiguration.SEND_TO_DB) {
					sendData();
				}
				message.what = 1;
			} catch (Exception ex) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Offline run: save and build the PDF only. Success sends 2, so the handler stores the record
	 * as not uploaded.
	 */
	private class LoadOfflineThread implements Runnable {
		@Override
		public void run() {
			Message message = new Message();
			try {
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED) {
					generaterPDF();
				}
				message.what = 2;
			} catch (Exception ex) {
				message.what = 0;
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * The handler is created with the activity, so handleMessage runs on the UI thread and may
	 * touch views and dialogs. Message 0 dismisses the progress dialog and says the send failed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgressDialog.dismiss();
			// Code 1 means the post succeeded, so the record is marked uploaded and saved. Without
			// mail, a confirmation dialog closes the screen on OK; with mail, the chooser opens.
			if (msg.what == 1) {
				sja.setUpload(1);
				saveSJA();
				if (!AppConfiguration.EMAIL_ENABLED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(QRAActivity.this);
					builder.setTitle(R.string.successToDatabase).setCancelable(false)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									QRAActivity.this.finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					sendEmail();
				}

			} else if (msg.what == 2) {
				// Code 2 means the record was saved locally with upload 0. With mail enabled the
				// PDF is sent; otherwise the screen closes.
				sja.setUpload(0);
				saveSJA();
				if (AppConfiguration.EMAIL_ENABLED) {
					sendEmail();
				} else {
					finish();
				}
			} else if (msg.what == 0) {
				Toast.makeText(QRAActivity.this, getResources().getString(R.string.failToDatabase), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Reset to 1 at the start of each PDF.
	 */
	private int pageNumberForPDF = 1;

	/**
	 * Opens a picker at today's date and writes the chosen date back, formatted by
	 * Utils.formatDate for the stored language, which defaults to no when none is set.
	 */
	private void showDateDialog(final EditText editText) {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		int curMonth = cal.get(Calendar.MONTH);
		int curYear = cal.get(Calendar.YEAR);
		int curDay = cal.get(Calendar.DATE);

		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {

						String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						if (lang == null || lang.length() < 1) {
							lang = "no";
						}
						String month = Utils.months[monthOfYear];
						String monthOther = month.substring(0, month.length() - 1);
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						// DatePicker months are 0-based like Calendar.MONTH, so monthOfYear is
						// passed through unchanged.
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DATE, dayOfMonth);
						Date newDate = cal.getTime();
						editText.setText(Utils.formatDate(lang, newDate));
					}
				}, curYear, curMonth, curDay);
		dateDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Large-text results apply only on RESULT_OK, and the signature and sub task branches also
		// ignore a cancel. Only those other request codes go on to the superclass.
		final String mBaseFolderPath = AppConfiguration.FILE_PATH;

		if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			editTextParti.setText(data.getExtras().get("value").toString());
		} else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
			editTextConclusion.setText(data.getExtras().get("value").toString());
		} else if (requestCode == GET_LARGETEXT_COMMENTS && resultCode == RESULT_OK) {
			etComments.setText(data.getExtras().get("value").toString());
		} else {
			if (requestCode == SIGNATURE1) {
				String mFilePath = null;
				switch (resultCode) {
				case RESULT_OK:
					// The file name matches the one passed to SignActivity, so the view loads the
					// file that screen wrote.
					sja.setSignature1("sja1" + sja.getId() + ".jpg");
					mFilePath = mBaseFolderPath + sja.getSignature1();
					File file = new File(mFilePath);
					try {
						Bitmap bitmap = BitmapFactory
								.decodeFile(file.getPath());

						fv1.setImageBitmap(bitmap);
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					break;
				case RESULT_CANCELED:
				default:
					break;
				}

			} else if (requestCode == SIGNATURE2) {
				String mFilePath = null;
				switch (resultCode) {
				case RESULT_OK:
					sja.setSignature2("sja2" + sja.getId() + ".jpg");
					mFilePath = mBaseFolderPath + sja.getSignature2();
					File file = new File(mFilePath);
					try {
						Bitmap bitmap = BitmapFactory
								.decodeFile(file.getPath());

						fv2.setImageBitmap(bitmap);
					} catch (Exception e) {
						Log.d("getBitmap", e.getMessage());
					}
					break;
				case RESULT_CANCELED:
				default:
					break;
				}

			} else if (requestCode == QRAActivity.ADD_OR_UPDATE_SUBTASKLIST) {
				switch (resultCode) {
				case RESULT_OK:
					// Only RESULT_OK reloads the list here; onResume reloads it as well.
					updateRiskList();
					break;
				default:
					break;
				}

			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Each signature view gets the screen width less 16 pixels, with a third of that as height; a
	 * 720-pixel-wide screen gives 704 by 234.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}

		// The width changes with rotation, so the signature views are resized.
		setSignsSize();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isOk = false;

		// Only the first back event (repeat count 0) saves, so a held key does not save again and
		// again; the default handling still runs either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			saveSJA();
			isOk = super.onKeyDown(keyCode, event);
		} else {
			isOk = super.onKeyDown(keyCode, event);
		}

		return isOk;
	}

	/**
	 * Copies the form into sja and saves it, returning the save result. A new record (id 0) with
	 * participants, project, comments and conclusion all empty and needSave unset is skipped with
	 * -2, so backing out of an untouched form stores nothing.
	 */
	private int saveSJA() {
		
		if (editTextParti.getText().toString().length() == 0 && editTextProjectName.getText().toString().length() == 0
				&& etComments.getText().toString().length() == 0 && editTextConclusion.getText().toString().length() == 0
				&& sja.getId() == 0 && !needSave)
		{
			return -2;
		}
		
		needSave = false;
		
		sja.setDate(editTextDate.getText().toString());
		sja.setName(editTextName.getText().toString());
		sja.setParti(editTextParti.getText().toString());
		sja.setProjectName(editTextProjectName.getText().toString());
		sja.setMainTask(etComments.getText().toString());
		sja.setConclusion(editTextConclusion.getText().toString());
		// Completion is recomputed on every save from the model's own check.
		sja.setComplete(sja.isCompleted() ? 1 : 0);
		return sja.save();
	}

	/**
	 * Static iText fonts shared by every PDF: Times Roman 12 as the base, bold variants at 22, 16,
	 * 12 and 10, and regular ones at 10, 8 and 5.
	 */
	private static final Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
	private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(),
			Font.BOLD);

	static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22,
			baseBoldFont.getStyle());

	static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16,
			baseBoldFont.getStyle());

	static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12,
			baseBoldFont.getStyle());

	static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10,
			baseBoldFont.getStyle());

	static final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());

	static final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
	static final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

	/**
	 * Padding in points applied to most PDF cells.
	 */
	private static int CELL_PADDING_WIDTH = 9;

}
