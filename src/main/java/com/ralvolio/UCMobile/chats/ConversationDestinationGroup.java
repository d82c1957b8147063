/*
 * Stands for a chat with one group and stores it in recent items as the prefix followed by the
 * group Id, which recover turns back into a number.
 */
package com.ralvolio.UCMobile.chats;

import com.ralvolio.UCMobile.Cfg;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.base.Convert;
import com.ralvolio.UCMobile.ucobjects.UCGroup;

public class ConversationDestinationGroup extends ConversationDestination {

	private static final String PREFIX = "grp|"; 
	
	/**
	 * @return group Id or 0
	 */
	public static final long recover(Cfg.RecentItem ri) {
		// Example: "grp|42" gives 42, while "grp|x", a null data or data without the prefix gives
		// 0, so 0 means no group.
		if (ri.data != null && ri.data.startsWith(PREFIX)) {
			return Convert.tryParseLong(ri.data.substring(PREFIX.length()), 0L);
		} else {
			return 0L;
		}
	}
	
	public static final int IMAGE = R.drawable.nw_group32;
	
	public UCGroup group;
	
	public ConversationDestinationGroup(Rt rt, UCGroup group) {
		super(rt);
		this.group = group;
	}
	
	public String getId() {
		return PREFIX + group.Id;
	}
	
	public String toString() {
		return group.Name;
	}

	@Override
	public int getImageId() {
		return R.drawable.nw_group32;
	}
}
