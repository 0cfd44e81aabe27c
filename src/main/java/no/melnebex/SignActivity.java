/*
 * Collects a handwritten signature and stores it as an image file for the calling screen.
 * SignatureView keeps the strokes in a single Path plus an empty flag, and the activity's Clear
 * and Save buttons reach the drawing only through clear, isEmpty and getBitmap. Save sets the
 * result before finish so the caller receives it in onActivityResult.
 */
package no.melnebex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;

/**
 * Signature pad: the user draws with the finger, Save writes the drawing as a JPEG (black on
 * white) to AppConfiguration.FILE_PATH + the extra "signatureName" and returns RESULT_OK, where
 * the caller loads it from the same name. Back, or Save with nothing drawn, returns
 * RESULT_CANCELED.
 */
public class SignActivity extends BaseHSEQActivity {

	private SignatureView signatureView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sign_activity);

		signatureView = (SignatureView) findViewById(R.id.signatureView);

		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.buttonClear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});

		findViewById(R.id.buttonSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file name comes from the launching intent; without it nothing is written and
				// the caller gets a cancel.
				String name = getIntent().getStringExtra("signatureName");
				if (signatureView.isEmpty() || name == null) {
					setResult(Activity.RESULT_CANCELED);
				} else if (save(AppConfiguration.FILE_PATH + name)) {
					setResult(Activity.RESULT_OK);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	/**
	 * Any exception, such as an unwritable folder, yields false, so the Save handler reports
	 * RESULT_CANCELED instead of OK.
	 */
	private boolean save(String path) {
		try {
			File file = new File(path);
			// Creates the missing folders first, because FileOutputStream fails when the parent
			// directory does not exist.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			signatureView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return true;
		} catch (Exception e) {
			Log.d("signature", "" + e.getMessage());
			return false;
		}
	}

	/**
	 * The drawing surface: every finger stroke is added to one path drawn in black.
	 */
	public static class SignatureView extends View {

		private final Path path = new Path();
		private final Paint paint = new Paint();
		/**
		 * Only a touch-down clears this flag, and only clear sets it again, so Save can refuse a
		 * pad that was never touched.
		 */
		private boolean empty = true;

		public SignatureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// The stroke is 4 dp wide, scaled by screen density: on a density-3 screen that is 12
			// px.
			paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				// A tap alone leaves a dot.
				path.lineTo(x + 1, y);
				empty = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Replays the batched points since the last event first, so a fast stroke keeps
				// its curve instead of jumping to the newest point.
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				break;
			default:
				return false;
			}
			// Stops an enclosing scroll container from taking over the gesture mid-stroke.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
		}

		public void clear() {
			path.reset();
			empty = true;
			invalidate();
		}

		public boolean isEmpty() {
			return empty;
		}

		/** The drawing, black on white, at the size of the view. */
		public Bitmap getBitmap() {
			// Width and height are clamped to at least 1 pixel because createBitmap rejects a zero
			// size, which a view not yet laid out reports.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
