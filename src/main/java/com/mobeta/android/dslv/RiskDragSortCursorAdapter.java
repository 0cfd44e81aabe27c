package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Cursor adapter of the risk rows of an SJA or QRA: binds the columns "from" to the views "to"
 * like SimpleCursorAdapter and keeps the list order apart from the cursor order, so that rows can
 * be swapped by a drag (drop) or taken out (remove) without a new cursor. The subclasses keep
 * their risk list in step: drop swaps the two rows and remove drops one.
 */
public class RiskDragSortCursorAdapter extends SimpleCursorAdapter implements DragSortListView.DragSortListener {

	/** List position to cursor position. */
	private ArrayList<Integer> mListMapping = new ArrayList<Integer>();

	public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		resetMapping(c);
	}

	private void resetMapping(Cursor c) {
		mListMapping.clear();
		if (c != null) {
			for (int i = 0; i < c.getCount(); i++) {
				mListMapping.add(i);
			}
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		resetMapping(newCursor);
		return old;
	}

	@Override
	public int getCount() {
		return getCursor() == null ? 0 : mListMapping.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(mListMapping.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mListMapping.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mListMapping.get(position), convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(mListMapping.get(position), convertView, parent);
	}

	/**
	 * Swaps the rows at the two list positions.
	 */
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			Collections.swap(mListMapping, from, to);
			notifyDataSetChanged();
		}
	}

	/**
	 * Takes the row at the list position out of the list; the cursor stays as it is.
	 */
	@Override
	public void remove(int which) {
		mListMapping.remove(which);
		notifyDataSetChanged();
	}
}
