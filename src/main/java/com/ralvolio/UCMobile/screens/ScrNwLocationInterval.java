package com.ralvolio.UCMobile.screens;

import android.view.View;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;

/**
 * Picks how long the location set now is kept: a tap sends a ScrNwLocationMain.MessageTimeInterval
 * with the interval's UCCurrentLocation.LPT_EXT_* code and the tag this screen was opened with.
 * The screen closes when the new current location arrives.
 */
public class ScrNwLocationInterval extends ScrNwLocation {
	private final Object tag;

	public ScrNwLocationInterval(Rt rt, Object tag) {
		super(rt);
		this.tag = tag;
	}

	@Override
	public String title() {
		return rt.rc.str(1019);
	}

	/**
	 * Texts 1020 to 1026 name the intervals from 5 minutes to 4 hours, codes LPT_EXT_NEXT_05_MIN
	 * to LPT_EXT_NEXT_4_HOUR in the same order.
	 */
	@Override
	protected void refreshItems() {
		items.clear();
		items.add(rt.rc.str(560));
		for (int code = UCCurrentLocation.LPT_EXT_NEXT_05_MIN; code <= UCCurrentLocation.LPT_EXT_NEXT_4_HOUR; code++) {
			String text = rt.rc.str(1020 + code - UCCurrentLocation.LPT_EXT_NEXT_05_MIN);
			items.add(new Description(code, R.drawable.nw_timeline32, 0, text, false, Integer.valueOf(code)));
		}
	}

	@Override
	protected void onListItemClick(View item, int position) {
		ScrNwLocationMain.MessageTimeInterval msg = new ScrNwLocationMain.MessageTimeInterval();
		msg.timeInterval = (Integer) ((Description) item.getTag()).tag;
		msg.tag = tag;
		rt.uiStackSendMessage(msg);
	}
}
