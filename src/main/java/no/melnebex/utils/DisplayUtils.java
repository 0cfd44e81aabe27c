package no.melnebex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.InputStream;

import no.melnebex.hseq.ilc.R;

/**
 * Screen metrics (kept by init at start-up), the system bar colour and loading of picked photos,
 * decoded no larger than needed and scaled down to AppConfiguration.PHOTO_SIZE.
 */
public class DisplayUtils {
	private static DisplayUtils instance;

	private DisplayMetrics metrics;

	public static DisplayUtils getInstance() {
		if (instance == null)
			instance = new DisplayUtils();
		return instance;
	}

	public static void init(Context context) {
		getInstance().metrics = context.getResources().getDisplayMetrics();
	}

	/** Colours the status bar with the app's band colour where the system allows it. */
	public static void configSystemBarTint(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.bandColor));
	}

	/** The photo the camera wrote to file, or null when it cannot be read. */
	public Bitmap getBitmapFromCameraFile(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize(bounds);
		return scale(BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
	}

	/** The photo picked from the gallery, or null when it cannot be read. */
	public Bitmap getBitmapFromGalleryUri(Context context, Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize(bounds);
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return scale(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Halves the photo while it stays at least PHOTO_SIZE (or the screen, when larger) long. */
	private int sampleSize(BitmapFactory.Options bounds) {
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		int target = AppConfiguration.PHOTO_SIZE;
		if (metrics != null)
			target = Math.max(target, Math.max(metrics.widthPixels, metrics.heightPixels));
		int sample = 1;
		while (longest / (sample * 2) >= target)
			sample *= 2;
		return sample;
	}

	private static Bitmap scale(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest <= AppConfiguration.PHOTO_SIZE)
			return bitmap;
		float ratio = (float) AppConfiguration.PHOTO_SIZE / longest;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
				Math.round(bitmap.getHeight() * ratio), true);
	}
}
