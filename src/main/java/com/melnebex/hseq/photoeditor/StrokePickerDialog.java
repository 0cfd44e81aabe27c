/*
 * Dialog with a seek bar for choosing the brush width. It opens at the width passed in; OK
 * converts the bar's progress back to a width, hands it to the listener and closes, while Cancel
 * just closes.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import no.melnebex.hseq.ilc.R;

public class StrokePickerDialog extends Dialog {

	private OnStrokePickedListener listener;
	private int currentStroke;

	public StrokePickerDialog(Context context, OnStrokePickedListener listener, int currentStroke) {
		super(context);
		this.setTitle("StrokePickerDialog");
		this.listener = listener;
		this.currentStroke = currentStroke;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.fingerpaint_stroke_dialog);

		final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setProgress(getPercentageFromStrokeWidth(this.currentStroke));

		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.OnStrokeChoosed(getStrokeWidthFromPercentage(seekBar.getProgress()));
				dismiss();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private int getStrokeWidthFromPercentage(int percentage) {
		// Integer division: progress 50 gives width 15, and 52 also gives 15, so only multiples of
		// 5 change the width.
		return percentage / 5 + 5;
	}

	private int getPercentageFromStrokeWidth(int strokeWidth) {
		// Inverse of the mapping above: width 15 gives progress 50 and the default 5 gives 0, so
		// widths round-trip exactly.
		return (strokeWidth - 5) * 5;
	}

	public static interface OnStrokePickedListener {
		public void OnStrokeChoosed(int stroke);
	}
}
