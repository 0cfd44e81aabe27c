/*
 * Lets the user pick a drawing colour. onCreate builds one tappable swatch per entry of COLORS in
 * the colorSwatches row. A tap reports that colour to the listener given to the constructor and
 * closes the dialog, while Cancel closes it without calling the listener.
 */
package com.melnebex.hseq.photoeditor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import no.melnebex.hseq.ilc.R;

/**
 * Lets the user pick the drawing colour from a row of swatches. Cancel leaves the colour as it
 * was.
 */
public class ColorPickerDialog extends Dialog {

	/**
	 * Swatches appear left to right in this order; adding a colour here adds a swatch and narrows
	 * the others.
	 */
	private static final int[] COLORS = { Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK,
			Color.WHITE };

	private OnColorPickedListener listener;

	public ColorPickerDialog(Context context, OnColorPickedListener listener) {
		super(context);
		this.setTitle("ColorPickerDialog");
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.color_picker);

		LinearLayout swatches = (LinearLayout) findViewById(R.id.colorSwatches);
		for (final int color : COLORS) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			// Width 0 with weight 1 splits the row evenly, six ways for six colours; the height 96
			// and the margins of 4 are in pixels, not dp.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 96, 1);
			params.setMargins(4, 4, 4, 4);
			swatch.setLayoutParams(params);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// color is final per loop pass, so each click handler reports its own swatch's
					// colour; the listener is called before the dialog is dismissed.
					listener.OnColorChoosed(color);
					dismiss();
				}
			});
			swatches.addView(swatch);
		}

		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel closes the dialog without calling the listener, so the caller's colour
				// stays unchanged.
				dismiss();
			}
		});
	}

	public static interface OnColorPickedListener {
		public void OnColorChoosed(int color);
	}
}
