/*
 * Stands for the single broadcast chat destination, whose recent-item id is the bare prefix and
 * whose name is a localized string.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;

public class ConversationDestinationBroadcast extends ConversationDestination {

	private static volatile ConversationDestinationBroadcast cached = null;
	/**
	 * Every call after the first returns the same instance, so the rt passed on later calls is not
	 * used.
	 */
	public static final ConversationDestinationBroadcast create(Rt rt) {
		if (cached == null) {
			cached = new ConversationDestinationBroadcast(rt);
		}
		return cached;
	}
	
	private static final String PREFIX = "bcast|"; 
	
	public static final boolean recover(Cfg.RecentItem ri) {
		// Only an exact match with the prefix counts, which is the same string getId returns.
		return PREFIX.equals(ri.data);
	}
	
	public static final int IMAGE = R.drawable.nw_audio_unmute32;
	
	private ConversationDestinationBroadcast(Rt rt) {
		super(rt);
	}

	public String toString() {
		return rt.rc.str(990);
	}
	
	@Override
	public String getId() {
		return PREFIX;
	}

	@Override
	public int getImageId() {
		return R.drawable.nw_audio_unmute32;
	}
}
