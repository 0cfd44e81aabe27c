package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

/**
 * The report lists' adapter for a DragSortListView: binds cursor columns to row views like a
 * SimpleCursorAdapter, and lets a row be removed from the list (remove) without touching the
 * cursor. List positions are mapped onto the remaining cursor rows, so the rows after a removed
 * one move up; changing the cursor shows all of its rows again.
 */
public class ReportDragSortCursorAdapter extends SimpleCursorAdapter {

	/** List position to cursor position. */
	protected ArrayList<Integer> listMapping;

	public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
			int flags) {
		super(context, layout, c, from, to, flags);
		resetMapping(c);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		resetMapping(newCursor);
		return old;
	}

	private void resetMapping(Cursor c) {
		listMapping = new ArrayList<Integer>();
		int count = c == null ? 0 : c.getCount();
		for (int i = 0; i < count; i++) {
			listMapping.add(i);
		}
	}

	/**
	 * Takes the row at this list position out of the list.
	 */
	public void remove(int which) {
		listMapping.remove(which);
	}

	@Override
	public int getCount() {
		return getCursor() == null ? 0 : listMapping.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(listMapping.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(listMapping.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(listMapping.get(position), convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(listMapping.get(position), convertView, parent);
	}
}
