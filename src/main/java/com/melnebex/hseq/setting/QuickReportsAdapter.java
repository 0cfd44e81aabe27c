/*
 * Backs a ListView with a list of quick report names, one built-in single-line row per name. The
 * list is kept by reference, so changes to it show only after the list is redrawn.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists quick report names, one line each.
 */
public class QuickReportsAdapter extends BaseAdapter {

	private Context context;
	private List<String> quickreports;

	public QuickReportsAdapter(Context context, List<String> quickreports) {
		this.context = context;
		this.quickreports = quickreports;
	}

	@Override
	public int getCount() {
		return quickreports.size();
	}

	@Override
	public Object getItem(int position) {
		return quickreports.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a row only when there is none to recycle; a recycled row keeps its old text
		// until the next line overwrites it.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(quickreports.get(position));
		return convertView;
	}
}
