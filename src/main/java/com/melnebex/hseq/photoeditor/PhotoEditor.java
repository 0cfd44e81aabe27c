/*
 * Lets the user finger-paint over a JPEG whose path arrives in the launching intent's "filepath"
 * extra, then save the result beside it. loadImage decodes an earlier edit if one exists, or else
 * the original, and copies it into a mutable bitmap. That bitmap backs both the Canvas and the
 * ImageView, so strokes show up after an invalidate. onWindowFocusChanged works out the scale
 * factor and offsets that onTouch uses to turn touch points into bitmap pixels. The stroke and
 * colour dialogs report back through the listener callbacks, which change the shared Paint, and
 * the save button writes the bitmap as a JPEG and closes the activity.
 */
package com.melnebex.hseq.photoeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import no.melnebex.hseq.ilc.R;

public class PhotoEditor extends Activity implements View.OnTouchListener, ColorPickerDialog.OnColorPickedListener,
		StrokePickerDialog.OnStrokePickedListener {

	/**
	 * Starting brush width, kept in step with the Paint so the stroke dialog opens at the current
	 * value.
	 */
	private int currentStrokeWidth = 5;

	private ImageView imageView;
	private LinearLayout mainLayout;
	private LinearLayout buttonsLayout;
	private Button strokeButton, colorButton, clearButton, saveButton;
	/**
	 * bmp holds the decoded source image, while alteredBitmap is the mutable copy that is painted
	 * on, displayed and saved.
	 */
	Bitmap bmp, alteredBitmap;
	Canvas canvas;
	Paint paint;
	Matrix matrix;
	BitmapFactory.Options bmpFactoryOptions;
	private String filePath, editedFilePath;

	/**
	 * Bitmap-to-screen size ratios, never below 1. fix, the larger of the two, maps touch
	 * positions onto bitmap pixels; once the view is laid out it is taken from the view's size
	 * instead (onWindowFocusChanged).
	 */
	private double horizontalFix = 1, verticalFix = 1, fix = 1;
	private int screenWidth, screenHeight;
	/**
	 * Width of the empty band left and above the centred image inside the view, in view pixels;
	 * onTouch subtracts these before scaling.
	 */
	private int horizontalOffset = 0, verticalOffset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);
		
		Button backButton = (Button) findViewById(R.id.buttonBack);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		filePath = getIntent().getExtras().getString("filepath");
		// String.replace changes every ".jpg", so "dir/photo.jpg" becomes "dir/photo_edit.jpg"; a
		// path without ".jpg" stays unchanged and saving writes back to it.
		editedFilePath = filePath.replace(".jpg", "_edit.jpg");

		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		buttonsLayout = (LinearLayout) findViewById(R.id.fingerpaint_commands);
		strokeButton = (Button) findViewById(R.id.fingerpaint_stroke);
		colorButton = (Button) findViewById(R.id.fingerpaint_color);
		clearButton = (Button) findViewById(R.id.fingerpaint_clear);
		saveButton = (Button) findViewById(R.id.fingerpaint_save);

		strokeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				StrokePickerDialog dialog = new StrokePickerDialog(v.getContext(), PhotoEditor.this, currentStrokeWidth);
				dialog.show();
			}
		});

		colorButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(), PhotoEditor.this);
				dialog.show();
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Redraws the original file over the canvas, which discards all strokes and any
				// earlier saved edit shown on screen.
				if (canvas != null) {
					bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
					canvas.drawBitmap(bmp, new Matrix(), paint);
					imageView.invalidate();
				}
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (alteredBitmap != null) {
					try {
						File file = new File(editedFilePath);
						OutputStream fOut = new FileOutputStream(file);

						try {
							// Quality 90 JPEG; the finally block closes the stream even if
							// compress or flush throws.
							alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
						// Reached only after a successful write, so on failure the editor stays
						// open with the strokes intact.
						finish();
					}
					catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(v.getContext(), "Error while saving", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		imageView = (ImageView) findViewById(R.id.imageView);

		loadImage();
	}

	@SuppressLint("NewApi")
	private void loadImage() {
		try {
			bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;

			// Bounds-only pass: with inJustDecodeBounds set, only the size fields of the options
			// are filled.
			bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);

			bmpFactoryOptions.inJustDecodeBounds = false;

			// Prefer the previously edited image, fall back to the original
			bmp = BitmapFactory.decodeFile(editedFilePath, bmpFactoryOptions);
			// Null when no edited file exists or it cannot be decoded; if the original also fails,
			// bmp.getWidth below throws and the catch closes the editor.
			if (bmp == null) {
				bmpFactoryOptions.inJustDecodeBounds = true;
				bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);

				bmpFactoryOptions.inJustDecodeBounds = false;
				bmp = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
			}

			// A bitmap made from width, height and config is mutable, which a Canvas needs; the
			// source pixels are then drawn into it.
			alteredBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			canvas = new Canvas(alteredBitmap);

			paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(currentStrokeWidth);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			matrix = new Matrix();

			canvas.drawBitmap(bmp, matrix, paint);

			imageView.setImageBitmap(alteredBitmap);
			imageView.setOnTouchListener(this);

			Display display = this.getWindowManager().getDefaultDisplay();

			Point size = new Point();
			// Display.getSize is missing on old API levels, so the NoSuchMethodError falls back to
			// the older width and height getters.
			try {
				display.getSize(size);
				screenWidth = size.x;
				screenHeight = size.y;
			} catch (NoSuchMethodError ignore) { // Older device
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			if (bmp.getWidth() > screenWidth) {
				horizontalFix = (double) (bmp.getWidth()) / screenWidth;
			}

			if (bmp.getHeight() > screenHeight) {
				verticalFix = (double) (bmp.getHeight()) / screenHeight;
			}

			fix = horizontalFix > verticalFix ? horizontalFix : verticalFix;
			Log.i("Screen size", screenWidth + " x " + screenHeight);
			Log.i("Fix", horizontalFix + " - " + verticalFix);
		}
		catch (Exception e) {
			e.printStackTrace();
			// Nothing can be drawn on, so the editor closes rather than run on without a bitmap.
			Toast.makeText(this, "Error while loading", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		int layW = imageView.getWidth();
		int layH = imageView.getHeight();

		float ratioW = (float) bmpW / layW;
		float ratioH = (float) bmpH / layH;
		// Replaces the screen-based fix with the view's actual size, and is never below 1, so
		// images smaller than the view are not enlarged under the finger.
		fix = Math.max(1, Math.max(ratioW, ratioH));

		if (ratioW > 1 && ratioW > ratioH) {
			// The image is width-limited. For 3264x2448 in a 1080x1500 view the rendered height is
			// 810, giving verticalOffset 345.
			int renderedBmpH = layW * bmpH / bmpW;
			verticalOffset = (imageView.getHeight() - renderedBmpH) / 2;
		}
		else if (ratioH > 1 && ratioH > ratioW) {
			// Height-limited case: a 1000x2000 bitmap in a 1080x1500 view renders 750 wide
			// (integer math), giving horizontalOffset 165.
			int renderedBmpW = layH * bmpW / bmpH;
			horizontalOffset = (imageView.getWidth() - renderedBmpW) / 2;
		}
		else if (ratioW <= 1 && ratioH <= 1) {
			// Unscaled image centred in the view: 800x600 in 1080x1500 gives offsets 140
			// horizontally and 450 vertically.
			verticalOffset = (imageView.getHeight() - bmpH) / 2;
			horizontalOffset = (imageView.getWidth() - bmpW) / 2;
		}

		Log.i("MainLayout", mainLayout.getWidth() + " x " + mainLayout.getHeight());
		Log.i("ImageView", imageView.getWidth() + " x " + imageView.getHeight());
		Log.i("ButtonsLayout", buttonsLayout.getWidth() + " x " + buttonsLayout.getHeight());
		Log.i("OFFSETS", horizontalOffset + " - " + verticalOffset);
		Log.i("bmp", bmp.getWidth() + " x " + bmp.getHeight());
	}

	float downx = 0;
	float downy = 0;
	float upx = 0;
	float upy = 0;

	/**
	 * Draws a polyline as straight segments: DOWN records the start, each MOVE draws from the last
	 * point to the new one, and UP draws the final segment.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			// With the 3264x2448 example, fix is 3264/1080, about 3.022; a touch at (540, 750)
			// becomes ((540-0)*3.022, (750-345)*3.022), truncated to (1632, 1224), the bitmap's
			// centre.
			case MotionEvent.ACTION_DOWN:
				// Touch coordinates are shifted by the offsets, then scaled by fix, to reach
				// bitmap coordinates.
				downx = (int) ((event.getX() - horizontalOffset) * fix);
				downy = (int) ((event.getY() - verticalOffset) * fix);

				break;
			case MotionEvent.ACTION_MOVE:
				upx = (int) ((event.getX() - horizontalOffset) * fix);
				upy = (int) ((event.getY() - verticalOffset) * fix);

				canvas.drawLine(downx, downy, upx, upy, paint);
				imageView.invalidate();
				// The new point becomes the start of the next segment, so consecutive moves join
				// without gaps.
				downx = upx;
				downy = upy;
				break;
			case MotionEvent.ACTION_UP:
				upx = (int) ((event.getX() - horizontalOffset) * fix);
				upy = (int) ((event.getY() - verticalOffset) * fix);

				canvas.drawLine(downx, downy, upx, upy, paint);
				imageView.invalidate();
				break;
			default:

				break;
		}
		// Consuming every event keeps MOVE and UP coming to this listener after DOWN.
		return true;
	}

	@Override
	public void OnColorChoosed(int colorId) {
		// Affects only strokes drawn afterwards; pixels already on the canvas keep their colour.
		paint.setColor(colorId);
	}

	@Override
	public void OnStrokeChoosed(int stroke) {
		currentStrokeWidth = stroke;
		// Stored as well, so the next stroke dialog opens at this width.
		paint.setStrokeWidth(stroke);
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees: 90, 180 or 270, and 0 for normal, any
	 * other value, or when reading the file throws.
	 */
	public static int getOrientation(String imagePath) {
		int result = 0;

		try {
			File imageFile = new File(imagePath);
			ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					result = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					result = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					result = 90;
					break;
			}
			Log.v("", "Exif orientation: " + orientation);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns a new bitmap of the given region rotated by the angle; the true argument turns on
	 * filtering while transforming.
	 */
	private Bitmap rotateImage(Bitmap b, int orientation, int width, int height) {
		Matrix m = new Matrix();
		m.postRotate(orientation);
		return Bitmap.createBitmap(b, 0, 0, width, height, m, true);
	}
}
