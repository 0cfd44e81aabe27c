package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/**
 * Cursor adapter of the risk rows of an SJA or QRA: like the report lists' adapter, it keeps the
 * list order apart from the cursor order, and rows can also be moved by a drag (drop) without a
 * new cursor. The subclasses keep their risk list in step: drop moves a row and remove drops
 * one.
 */
public class RiskDragSortCursorAdapter extends ReportDragSortCursorAdapter implements DragSortListView.DragSortListener {

	public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	/**
	 * Moves the row at the first list position to the second; the rows between shift by one.
	 */
	@Override
	public void drop(int from, int to) {
		if (from != to) {
			listMapping.add(to, listMapping.remove(from));
			notifyDataSetChanged();
		}
	}

	/**
	 * Takes the row at the list position out of the list; the cursor stays as it is.
	 */
	@Override
	public void remove(int which) {
		super.remove(which);
		notifyDataSetChanged();
	}
}
