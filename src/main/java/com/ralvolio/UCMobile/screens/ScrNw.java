package com.ralvolio.UCMobile.screens;

import android.view.Menu;
import android.view.MenuItem;

import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.ScrAbout;
import com.ralvolio.UCMobile.ScrSettings;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageOptionMenu;
import com.ralvolio.UCMobile.UCMobileRCBase;

/**
 * Base of the section screens (people, chats, calls, mail, timeline, location) and of the screens
 * opened from them. After the screen's own options menu items it adds the app-wide ones: about,
 * settings and logout.
 */
public abstract class ScrNw extends UCScreen
{
	public ScrNw(Rt rt)
	{
		super(rt);
	}

	@Override
	protected void onMessage(Message msg)
	{
		super.onMessage(msg);
		if (msg instanceof MessageOptionMenu)
			addAppMenuItems(((MessageOptionMenu) msg).menu);
	}

	private void addAppMenuItems(Menu menu)
	{
		menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_ABOUT)).setIcon(R.drawable.about)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.uiStackPush(new ScrAbout(rt), false);
						return true;
					}
				});
		menu.add(rt.rc.str(UCMobileRCBase.IDS_SETTINGS)).setIcon(R.drawable.preferences)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.uiStackPush(new ScrSettings(rt, ScrSettings.SettingsSet.All), false);
						return true;
					}
				});
		menu.add(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGOUT)).setIcon(R.drawable.plug_delete)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						rt.disconnect();
						return true;
					}
				});
	}
}
