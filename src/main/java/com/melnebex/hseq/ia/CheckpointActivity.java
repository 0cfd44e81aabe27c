/*
 * Lets the user step through a list of checkpoints passed in the launching intent, answer each
 * one, and attach a comment, a cause and a photo, then return the edited list to the caller.
 * onCreate reads the extras, wires the views and calls initUI, which repaints everything from the
 * checkpoint at index. Navigation and back first copy the on-screen fields into that checkpoint
 * with saveEditView, then save. Photos pass through a chain of activity results: a camera shot or
 * gallery pick goes to a crop request, and the cropped file is decoded and written into the
 * archive folder. The handlers share index, current and checkpointList and assume current is the
 * entry at index.
 */
package com.melnebex.hseq.ia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Checkpoints;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.reports.QuickReportActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class CheckpointActivity extends BaseHSEQActivity implements
		View.OnClickListener {

	/**
	 * checkpointList holds the list from the "checkpoints" extra, and index is the position of
	 * current in it; total is the list size at creation and is only used in the title counter.
	 */
	private List<Checkpoint> checkpointList;
	private Checkpoint current;
	private int index;
	private int total;
	/**
	 * Supplies the title prefix and the id used in image file names; initUI dereferences it.
	 */
	private IA ai;
	private int aiType;

	private ImageButton buttonYes;
	private ImageButton buttonYesNo;
	private ImageButton buttonNo;
	private ImageButton buttonNa;
	private ImageButton buttonPre;
	private ImageButton buttonNext;
	private ImageButton buttonHelp;

	private TextView titleTV;
	private TextView checkpointTitleTV;

	private Checkpoints checkpoints;

	private EditText commentET;
	private LinearLayout linearLayoutCause;
	private String iaDate;
	private String iaTitle;

	private ImageButton imageButton;
	/**
	 * Request codes that onActivityResult uses to tell apart the results of the camera, gallery,
	 * crop, photo editor and text editor.
	 */
	private final int CAPTURE_IMAGE = 1;
	private final int SELECT_IMAGE = 2;
	private final int PHOTORESOULT = 5;
	private final int EDIT_PHOTO = 6;
	private final int GET_LARGETEXT1 = 11;
	private ImageView imageView;
	private Spinner spinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ai_checkpoint_activity);

		// Each extra is checked before it is read, but initUI dereferences current and ai, so the
		// "checkpoints" and "ai" extras are effectively required.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("checkpoints") != null) {
			checkpoints = (Checkpoints) getIntent().getExtras().get(
					"checkpoints");

			checkpointList = checkpoints.getCheckpoints();
			// The starting position comes from the wrapper, so opening at index 2 of a 5-item list
			// shows "(3/5)" in the title.
			index = checkpoints.getIndex();
			total = checkpointList.size();
			current = checkpointList.get(index);
		}
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("ai") != null) {
			ai = (IA) getIntent().getExtras().get("ai");
		}
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("aiType") != null) {
			aiType = (Integer) getIntent().getExtras().get("aiType");
		}
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("date")) {
			iaDate = getIntent().getStringExtra("date");
		}
		
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("title")) {
			iaTitle = getIntent().getStringExtra("title");
		}

		findViewById(R.id.buttonBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// back() runs before finish() so that the saved list is set as the result
						// before the activity closes.
						back();
						finish();
					}
				});

		titleTV = (TextView) findViewById(R.id.TextViewTitle);
		checkpointTitleTV = (TextView) findViewById(R.id.tvCheckpointTitle);

		linearLayoutCause = (LinearLayout) findViewById(R.id.LinearLayoutCause);

		spinner = (Spinner) findViewById(R.id.spinnerCause);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.Cause, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		commentET = (EditText) findViewById(R.id.editTextComments);
		// Tapping the comment field opens a full-screen editor seeded with the current text; its
		// reply arrives under GET_LARGETEXT1 and replaces the field.
		commentET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CheckpointActivity.this,
						LargeTextActivity.class);
				intent.putExtra("title", getResources().getString(
						R.string.Comments));
				intent.putExtra("value", commentET.getText().toString());
				startActivityForResult(intent, GET_LARGETEXT1);
			}
		});

		buttonYes = (ImageButton) findViewById(R.id.checkpointYes);
		buttonYesNo = (ImageButton) findViewById(R.id.checkpointYesNo);
		buttonNo = (ImageButton) findViewById(R.id.checkpointNo);
		buttonNa = (ImageButton) findViewById(R.id.checkpointNa);

		buttonPre = (ImageButton) findViewById(R.id.ImageButtonPre);
		buttonNext = (ImageButton) findViewById(R.id.ImageButtonNext);

		imageButton = (ImageButton) findViewById(R.id.ImageButton1);
		buttonHelp = (ImageButton) findViewById(R.id.buttonHelp);

		buttonYes.setOnClickListener(this);
		buttonYesNo.setOnClickListener(this);
		buttonNo.setOnClickListener(this);
		buttonNa.setOnClickListener(this);
		buttonPre.setOnClickListener(this);
		buttonNext.setOnClickListener(this);
		imageButton.setOnClickListener(this);
		buttonHelp.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setOnClickListener(this);
		
		Button quickReportsButton = (Button) findViewById(R.id.buttonQuickReports);
		// The quick report button is shown only when the configuration flag is set.
		quickReportsButton.setVisibility(AppConfiguration.CREATE_QUICKRPORT_FROMSJAIA ? View.VISIBLE : View.GONE);
		quickReportsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                QuickreportDialog dialog = new QuickreportDialog(v.getContext());
                dialog.setListener(new QuickreportDialog.QuickreportListener() {
                    @Override
                    public void onQuickreportSelected(int position) {
                        // The description joins the audit title, checkpoint title and comment, one
                        // per line; if the "title" extra was missing, string concatenation puts
                        // the text "null" on the first line.
                        String describe = iaTitle + "\n";
                        describe += checkpointTitleTV.getText().toString() + "\n";
                        describe += commentET.getText().toString();
                        Intent intent = new Intent(getApplicationContext(), QuickReportActivity.class);
                        intent.putExtra("index", position);
                        intent.putExtra("date", iaDate);
                        intent.putExtra("describe", describe);
                        startActivity(intent);
                    }
                });
                dialog.show();

               
            }
        });

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The thumbnail is a square one third of the screen width minus 30 px, using integer
		// division: a 1080 px screen gives 360 - 30 = 330 px.
		int imageWith = dm.widthPixels / 3 - 30;
		imageView.setLayoutParams(new FrameLayout.LayoutParams(imageWith, imageWith));

		initUI();

		hideKeyboard();

	}

	/**
	 * initUI paints every per-checkpoint view from current: the answer buttons, the cause section,
	 * the title counter, the thumbnail and the prev/next state.
	 */
	private void initUI() {

		buttonHelp.setVisibility(current.getTooltip() != null
				&& current.getTooltip().length() > 0 ? View.VISIBLE : View.GONE);

		checkpointTitleTV.setText(current.getTitle());
		commentET.setText(current.getComment());
		// Restores the cause that saveEditView stored as a spinner position.
		spinner.setSelection(current.getCpIndex());

		// Answer code 1 highlights buttonYes, 2 buttonNo, 3 buttonNa and 4 buttonYesNo; any other
		// value highlights none. Only code 2 shows the cause section.
		if (current.getCheckpoint().intValue() == 1) {
			buttonYes.setImageResource(R.drawable.yes_selected);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		} else if (current.getCheckpoint().intValue() == 2) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no_selected);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);
		} else if (current.getCheckpoint().intValue() == 3) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);
		} else if (current.getCheckpoint().intValue() == 4) {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno_selected);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		} else {
			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);
		}

		// Builds the header as the audit title plus a one-based counter, e.g. "Audit (3/5)".
		StringBuffer titleSB = new StringBuffer();
		titleSB.append(ai.title);
		titleSB.append(" (");
		titleSB.append(index + 1);
		titleSB.append("/");
		titleSB.append(total);
		titleSB.append(")");

		titleTV.setText(titleSB.toString());

		// The stored image path is a bare name; the file read is FILE_PATH + name + ".jpg". An
		// exception while opening or decoding is only logged.
		if (current.getImagePath() != null
				&& current.getImagePath().length() > 0) {

			imageView.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);

			// 从文件中加载图片
			String mFilePath = AppConfiguration.FILE_PATH
					+ current.getImagePath() + ".jpg";
			
			File file = new File(mFilePath);
			
			try (InputStream in = file.toURL().openStream()) {
				imageView.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (Exception e) {
				Log.d("getBitmap", e.getMessage());
			}

		} else {
			// With no image, the add button replaces the thumbnail and the previous bitmap is
			// cleared.
			imageView.setVisibility(View.GONE);
			imageView.setImageBitmap(null);
			imageButton.setVisibility(View.VISIBLE);
		}

		checkPreNextButtons();

		// Checkpoints with a positive id are marked not transient; the same step runs in back()
		// and in both navigation branches before save().
		if(current.getId()>0)
		{
			current.setTransient(false);			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) saves and sets the result; the default
		// handling that follows finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Commits the on-screen fields to current, saves it, and returns the whole list wrapped in
	 * Checkpoints with index 0 as RESULT_OK. The list carries the in-memory edits of every
	 * checkpoint shown so far.
	 */
	private void back() {
		
		if(current.getId()>0)
		{
			current.setTransient(false);			
		}
		
		saveEditView();
		current.save();

		Intent intent = new Intent();
		intent.putExtra("checkpoints", new Checkpoints(checkpointList, 0));
		setResult(RESULT_OK, intent);
	}

	/**
	 * Keeps index within the list by disabling the buttons at the ends: with 1 item both are
	 * disabled, and with 3 items at index 2 only Previous is enabled.
	 */
	private void checkPreNextButtons() {
		if (index == 0) {
			buttonPre.setEnabled(false);
			buttonNext.setEnabled(checkpointList.size() > 1);
		} else if (index == checkpointList.size() - 1) {
			buttonPre.setEnabled(true);
			buttonNext.setEnabled(false);
		} else {
			buttonPre.setEnabled(true);
			buttonNext.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonHelp:
			Intent intent = new Intent(this, WebActivity.class);
			// Help passes the checkpoint's tooltip to WebActivity under "html"; initUI shows the
			// button only when the tooltip is non-empty.
			intent.putExtra("html", current.tooltip);

			startActivity(intent);
			break;
		case R.id.ImageButtonPre:

			// The fields must be copied before index moves, because afterwards current points at
			// the new entry and the values would land on the wrong checkpoint.
			saveEditView();

			index--;
			current = checkpointList.get(index);

			if(current.getId()>0)
			{
				current.setTransient(false);			
			}
			current.save();
			
			
			// Removing and reinserting at the same index puts current back at its position,
			// leaving the list order and size unchanged.
			checkpointList.remove(index);
			checkpointList.add(index, current);
			
			initUI();
			break;
		case R.id.ImageButtonNext:

			saveEditView();

			index++;
			current = checkpointList.get(index);
			if(current.getId()>0)
			{
				current.setTransient(false);			
			}
			current.save();
			
			checkpointList.remove(index);
			checkpointList.add(index, current);

			initUI();
			break;

		case R.id.checkpointYes:

			// Answer code 1. The cause is hidden and the spinner is reset to its first entry so no
			// earlier cause stays selected; codes 4 and 3 below do the same.
			current.setCheckpoint(1);

			buttonYes.setImageResource(R.drawable.yes_selected);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);

			spinner.setSelection(0);

			break;

		case R.id.checkpointYesNo:

			current.setCheckpoint(4);

			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno_selected);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.GONE);

			spinner.setSelection(0);

			break;
		case R.id.checkpointNo:

			// Code 2 is the only answer that shows the cause section, and it keeps whatever cause
			// was already selected.
			current.setCheckpoint(2);

			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no_selected);
			buttonNa.setImageResource(R.drawable.na);
			linearLayoutCause.setVisibility(View.VISIBLE);

			break;
		case R.id.checkpointNa:
			current.setCheckpoint(3);

			buttonYes.setImageResource(R.drawable.yes);
			buttonYesNo.setImageResource(R.drawable.yesno);
			buttonNo.setImageResource(R.drawable.no);
			buttonNa.setImageResource(R.drawable.na_selected);
			linearLayoutCause.setVisibility(View.GONE);

			spinner.setSelection(0);

			break;

		// The add button is visible only when there is no image; tapping the thumbnail opens
		// editImage instead.
		case R.id.ImageButton1:
			addImage();
			break;
		case R.id.imageView1:
			editImage();
			break;
		default:
			break;

		}
	}

	/**
	 * The cause is stored both as spinner text (Desc) and as spinner position (CpIndex); initUI
	 * restores the selection from the position.
	 */
	private void saveEditView() {
		current.setDesc(spinner.getSelectedItem().toString());
		current.setCpIndex(spinner.getSelectedItemPosition());
		current.setComment(commentET.getText().toString());
	}

	/**
	 * With an image, offers delete, edit or replace; with none, goes straight to addImage.
	 */
	private void editImage() {

		if (current.getImagePath() != null
				&& current.getImagePath().length() > 0) {
			new AlertDialog.Builder(this)
					.setNegativeButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// 这里做删除操作

									imageButton.setVisibility(View.VISIBLE);
									// Clears the path on the list entry at index, which is the
									// same object as current, and blanks the preference keyed by
									// PIC_PATH1 plus the index.
									imageView.setImageBitmap(null);
									checkpointList.get(index).setImagePath(null);
									imageView.setVisibility(View.GONE);

									sph.putValue(
											SharedPreferencesHelper.PIC_PATH1
													+ index, "");
									sph.commit();

								}
							})
					.setNeutralButton(R.string.editImage,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// 这里做编辑操作

									String mFilePath = AppConfiguration.FILE_PATH
											+ current.getImagePath() + ".jpg";
									// The editor gets the archive file path; its result is read
									// back in onActivityResult under EDIT_PHOTO.
									Intent intent = new Intent(
											CheckpointActivity.this,
											PhotoEditor.class);
									intent.putExtra("filepath", mFilePath);
									startActivityForResult(intent, EDIT_PHOTO);

								}
							})

					.setPositiveButton(R.string.change,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									addImage();

								}
							}).show();
		} else {
			addImage();
		}

	}

	// 往activity里面添加照片
	private void addImage() {

		// Offers a gallery pick (SELECT_IMAGE) or a camera capture (CAPTURE_IMAGE);
		// onActivityResult sends either one on to startPhotoZoom.
		new AlertDialog.Builder(this)
				.setNegativeButton(R.string.select_picture,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(intent, SELECT_IMAGE);
							}
						})
				.setPositiveButton(R.string.take_picture,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 检测是否拥有camera,如果没有就提示不可用
								if (getPackageManager().hasSystemFeature(
										PackageManager.FEATURE_CAMERA)) {
									// 说明有camera
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes to a fixed Pic.jpg in the hidden .hseq
									// folder on external storage; the folder and file are created
									// first if missing, and a failure to create the file is only
									// logged.
									File imageDir = new File(
											Environment
													.getExternalStorageDirectory()
													+ "/.hseq");
									File imageFile = new File(
											imageDir.getPath(), "Pic.jpg");

									if (!imageDir.exists())
										imageDir.mkdirs();
									
									if (!imageFile.exists())
										try {
											imageFile.createNewFile();
										} catch (IOException e) {
											Log.d("", e.getMessage());
										}

									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(imageFile));
									startActivityForResult(intent,
											CAPTURE_IMAGE);
								} else {
									// 如果没有camera的话就提示不可用，没有处理设置了FEATURE_CAMERA_FRONT的情况
									Toast.makeText(getBaseContext(),
											"Camera is not available",
											Toast.LENGTH_LONG).show();
								}
							}
						}).show();
	}

	/**
	 * Requests a square crop of the given image, written to Temp.jpg in the .hseq folder. The
	 * output side is the screen width minus 20, e.g. 1060 px on a 1080 px screen. The result
	 * arrives as PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		File imageDir = new File(Environment.getExternalStorageDirectory()
				+ "/.hseq");
		File cutFile = new File(imageDir.getPath(), "Temp.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cutFile));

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 照片编辑
		if (requestCode == EDIT_PHOTO) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPurgeable = true;
			o.inJustDecodeBounds = false;
			// RGB_565 stores 2 bytes per pixel instead of 4, halving the decoded bitmap's memory.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			o.inInputShareable = true;

			try {
				String mFilePath = AppConfiguration.FILE_PATH
						+ current.getImagePath() + ".jpg";
				Bitmap bmp = null;
				bmp = BitmapFactory.decodeFile(
						mFilePath.replace(".jpg", "_edit.jpg"), o);
				if (bmp == null) {
					bmp = BitmapFactory.decodeFile(mFilePath, o);
				}
				
				imageView.setImageBitmap(bmp);
				// Rewriting under the original name also deletes the _edit file, so the edited
				// image becomes the archived one.
				saveBitmapForArchive(bmp, current.getImagePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} // 文本画面
		else if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
			// The text editor returns the edited comment under "value".
			commentET.setText(data.getExtras().get("value").toString());
		} else {
			// The capture result is handled before the null check on data, because the photo is
			// read from Pic.jpg and not from the returned intent.
			if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
				File imageDir = new File(Environment.getExternalStorageDirectory()
						+ "/.hseq");
				File imageFile = new File(imageDir.getPath(), "Pic.jpg");
				startPhotoZoom(Uri.fromFile(imageFile));
			}

			if (data != null) {
				Uri uriImage;
				if (requestCode == SELECT_IMAGE
						&& resultCode == RESULT_OK) {
					uriImage = data.getData();
					startPhotoZoom(uriImage);

				} else if (requestCode == PHOTORESOULT) {

					try {
						File imageDir = new File(Environment.getExternalStorageDirectory()
								+ "/.hseq");
						File cutTempFile = new File(imageDir.getPath(), "Temp.jpg");
						FileInputStream is = new FileInputStream(cutTempFile);
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();

						// The image name combines the audit id and the checkpoint's database id,
						// e.g. audit 7 and checkpoint 12 give "ai_7_12", so replacing a
						// checkpoint's photo overwrites the same file.
						current.setImagePath("ai_" + ai.getId() + "_"
								+ current.getDbId());

						saveBitmapForArchive(bitmap, current.getImagePath());

						imageView.setImageBitmap(bitmap);
						
						imageView.setVisibility(View.VISIBLE);
						imageButton.setVisibility(View.GONE);

					} catch (Exception e) {
						Log.d("", e.getMessage());
					}
				}
			}
		}

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG to FILE_PATH/name.jpg, creating the folder if
	 * needed. Any exception, including a null bitmap, is only logged.
	 */
	private void saveBitmapForArchive(Bitmap bm, String imageName) {

		try {
			File dir = new File(AppConfiguration.FILE_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			String mFilePath = dir.getPath() + File.separator + imageName
					+ ".jpg";
			// 如果编辑图像存在，删除
			File bmpFile = new File(mFilePath.replace(".jpg", "_edit.jpg"));
			bmpFile.delete();

			try (FileOutputStream stream = new FileOutputStream(new File(mFilePath))) {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				stream.flush();
			}

		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}

}
