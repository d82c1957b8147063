package com.ralvolio.UCMobile.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.UCScreen;

/**
 * Section pager of the main field. It holds three screens, left, current and right (either side
 * may be null), and shows the current one's view. A horizontal swipe over more than a quarter of
 * the width moves to the neighbour on that side and reports it through Callback.afterScroll; the
 * activity then recharges the pager around the new screen.
 */
public class ViewPager extends FrameLayout {
	public interface Callback {
		// pos: index of the new current screen in getScreens().
		public void afterScroll(ViewPager vp, int pos, UCScreen current);
	}

	private final ActivityMain activity;
	private final Callback callback;
	private UCScreen[] screens = new UCScreen[3];
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging = false;

	public ViewPager(ActivityMain activity, Callback callback) {
		super(activity);
		this.activity = activity;
		this.callback = callback;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	// Screens held: {left, current, right}.
	public UCScreen[] getScreens() {
		return screens;
	}

	public void recharge(UCScreen left, UCScreen current, UCScreen right) {
		screens = new UCScreen[] { left, current, right };
		show(current);
	}

	private void show(UCScreen scr) {
		View v = scr.getView(activity).asView();
		if (getChildCount() == 1 && getChildAt(0) == v)
			return;
		removeAllViews();
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
		addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void switchTo(int pos) {
		UCScreen scr = screens[pos];
		show(scr);
		callback.afterScroll(this, pos, scr);
	}

	// Index of the neighbour a swipe by dx leads to, or -1 when there is none.
	private int target(float dx) {
		int pos = dx < 0 ? 2 : 0;
		return screens[pos] != null ? pos : -1;
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		return Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy) && target(dx) >= 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging)
				dragging = startsDrag(ev);
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View page = getChildCount() > 0 ? getChildAt(0) : null;
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging)
				dragging = startsDrag(ev);
			if (dragging && page != null)
				page.setTranslationX(target(dx) >= 0 ? dx : 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (page != null)
				page.setTranslationX(0);
			boolean swiped = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4;
			dragging = false;
			int pos = target(dx);
			if (swiped && pos >= 0)
				switchTo(pos);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
