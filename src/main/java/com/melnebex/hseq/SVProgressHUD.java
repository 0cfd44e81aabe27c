package com.melnebex.hseq;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import no.melnebex.hseq.ilc.R;

/**
 * A small heads-up box over the screen that shows a status text for a while and then goes away.
 */
public class SVProgressHUD {

	public enum Style {
		SUCCESS
	}

	/**
	 * Shows the text with the style's mark (no spinning indicator) and closes it after duration
	 * milliseconds.
	 */
	public static void showInViewWithoutIndicator(Context context, Style style, String text, int duration) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.svprogresshud);
		((TextView) dialog.findViewById(R.id.svprogresshud_mark)).setText(style == Style.SUCCESS ? "\u2713" : "");
		((TextView) dialog.findViewById(R.id.svprogresshud_text)).setText(text);
		dialog.show();

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, duration);
	}
}
