/*
 * Stand-in for SlidingMenu's SlidingMenu view (the library is not served): a ViewGroup holding
 * the menu ("behind") view and the content ("above") view. Closed, the content fills the view and
 * the menu is hidden; shown, the menu sits on the left and the content is moved right, keeping
 * the behind offset of it visible, with the shadow drawn at its edge. A swipe to the right (from
 * the left margin, or anywhere in TOUCHMODE_FULLSCREEN) opens the menu; a tap on the content
 * while the menu shows closes it. Called members only; no slide animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View menu;
	private View content;
	private boolean menuShowing;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private float downX, downY;
	/** The gesture began on the content while the menu showed: lifting closes the menu. */
	private boolean tapOnContent;

	public SlidingMenu(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public void setMenu(View view) {
		if (menu != null)
			removeView(menu);
		menu = view;
		menu.setVisibility(menuShowing ? VISIBLE : GONE);
		addView(menu, 0);
	}

	public void setContent(View view) {
		if (content != null)
			removeView(content);
		content = view;
		addView(content);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** The menu fades only while sliding, which this stand-in does not animate: nothing to do. */
	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	private void setMenuShowing(boolean showing) {
		menuShowing = showing;
		if (menu != null)
			menu.setVisibility(showing ? VISIBLE : GONE);
		requestLayout();
		invalidate();
	}

	private int menuWidth(int width) {
		return Math.max(0, width - behindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (content != null)
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		if (menu != null && menu.getVisibility() != GONE)
			menu.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int shift = menuShowing ? menuWidth(width) : 0;
		if (menu != null && menu.getVisibility() != GONE)
			menu.layout(0, 0, menuWidth(width), height);
		if (content != null)
			content.layout(shift, 0, shift + width, height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && content != null && shadowDrawable != null && shadowWidth > 0) {
			int left = content.getLeft();
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (menuShowing) {
			// A touch on the content closes the menu instead of reaching the content.
			return content != null && ev.getX() >= content.getLeft();
		}
		return swipeOpens(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			tapOnContent = menuShowing && content != null && ev.getX() >= content.getLeft();
		if (!menuShowing)
			swipeOpens(ev);
		else if (ev.getActionMasked() == MotionEvent.ACTION_UP && tapOnContent)
			setMenuShowing(false);
		return true;
	}

	/** Follows a gesture; opens the menu once it is a swipe to the right from an allowed start. */
	private boolean swipeOpens(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float margin = 48 * getResources().getDisplayMetrics().density;
			boolean startOk = touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= margin;
			float dx = ev.getX() - downX;
			if (startOk && dx > margin && dx > Math.abs(ev.getY() - downY)) {
				setMenuShowing(true);
				return true;
			}
			break;
		}
		return false;
	}
}
