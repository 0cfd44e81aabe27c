/*
 * Stand-in for DragSortListView (the library is not served): a ListView whose rows can be
 * dragged to a new place. A drag starts when a row that shows its drag handle (the view with the
 * app's id "drag_handle") is touched on the handle or long-pressed; when the finger lifts over another row
 * the drop listener gets drop(from, to). An adapter that is itself a listener is registered by
 * setAdapter, as the callers rely on.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	public interface DragSortListener extends DropListener, RemoveListener {
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	private final int mDragHandleId;
	private boolean mDragging = false;
	private int mFrom = INVALID_POSITION;
	private int mDownPosition = INVALID_POSITION;
	private float mDownY;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			if (mDownPosition != INVALID_POSITION && mDropListener != null) {
				startDrag(mDownPosition);
			}
		}
	};

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DropListener) {
			setDropListener((DropListener) adapter);
		}
		if (adapter instanceof RemoveListener) {
			setRemoveListener((RemoveListener) adapter);
		}
	}

	/**
	 * Removes the row at the given position through the remove listener.
	 */
	public void removeItem(int which) {
		if (mRemoveListener != null) {
			mRemoveListener.remove(which);
		}
	}

	private void startDrag(int position) {
		mDragging = true;
		mFrom = position;
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * The visible drag handle of the row at the position, or null when the row shows none.
	 */
	private View dragHandle(int position) {
		if (mDragHandleId == 0) {
			return null;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mDragHandleId);
		return handle != null && handle.getVisibility() == View.VISIBLE ? handle : null;
	}

	private boolean onDragHandle(int position, int x, int y) {
		View handle = dragHandle(position);
		if (handle == null) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		Rect r = new Rect();
		handle.getHitRect(r);
		View p = (View) handle.getParent();
		while (p != null && p != row) {
			r.offset(p.getLeft(), p.getTop());
			p = p.getParent() instanceof View ? (View) p.getParent() : null;
		}
		r.offset(row.getLeft(), row.getTop());
		return r.contains(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (mDownPosition != INVALID_POSITION && mDropListener != null) {
				if (onDragHandle(mDownPosition, (int) ev.getX(), (int) ev.getY())) {
					startDrag(mDownPosition);
					return true;
				}
				if (dragHandle(mDownPosition) != null) {
					postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				removeCallbacks(mLongPress);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			mDownPosition = INVALID_POSITION;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				removeCallbacks(mLongPress);
			}
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				// Released above or below the rows: the nearest end of the list.
				to = ev.getY() < 0 || (getChildCount() > 0 && ev.getY() < getChildAt(0).getTop())
						? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			int from = mFrom;
			stopDrag();
			if (to != INVALID_POSITION && to != from && mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	private void stopDrag() {
		mDragging = false;
		mFrom = INVALID_POSITION;
		mDownPosition = INVALID_POSITION;
	}
}
