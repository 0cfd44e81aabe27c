/*
 * Stand-in for UITableView (br.com.dina.ui, the library is not served): a vertical LinearLayout
 * that shows the added items as tappable rows once commit() is called, written from this
 * project's calls.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.dina.ui.model.Item;

public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final List<Item> items = new ArrayList<Item>();
	private ClickListener clickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setClickListener(ClickListener listener) {
		this.clickListener = listener;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * Builds one row per item, in the order added; a tap reports the row's index.
	 */
	public void commit() {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			Item item = items.get(i);

			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			row.setBackgroundColor(Color.WHITE);

			TextView title = new TextView(getContext());
			title.setText(item.getTitle());
			title.setTextColor(Color.BLACK);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			row.addView(title);

			if (item.getSummary() != null) {
				TextView summary = new TextView(getContext());
				summary.setText(item.getSummary());
				summary.setTextColor(Color.DKGRAY);
				row.addView(summary);
			}

			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(index);
					}
				}
			});

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = (int) density;
			addView(row, params);
		}
	}
}
