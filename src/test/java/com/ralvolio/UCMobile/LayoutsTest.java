/*
 * Checks that each layout resource the app inflates holds views with the expected ids and of the
 * expected types. A table pairs each layout with two parallel arrays, one of ids and one of
 * classes. The single test inflates every layout against an ActivityMain context and tests each
 * found view with Class.isInstance, so a missing id fails just as a wrong type does. Two layouts
 * whose root is itself the checked view are tested on their own after the loop.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Every layout the code inflates holds the views the code finds in it, of the types it casts to. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LayoutsTest
{
	/**
	 * Each row is {layout id, int[] view ids, Class<?>[] types}, and the two arrays must have the
	 * same length and order because the test indexes them together. For example, layout_title_part
	 * needs title_text to be a TextView, while back_button and menu_button need only be some View.
	 */
	private static final Object[][] VIEWS = {
		{ R.layout.layout_main, new int[] { R.id.free_field, R.id.main_image_availability, R.id.main_image_location, R.id.main_image_chat_unread,
				R.id.main_image_callman, R.id.main_image_voicemail, R.id.main_section_chat, R.id.main_section_location, R.id.dummy_focus },
				new Class<?>[] { ViewGroup.class, ImageView.class, ImageButton.class, ImageView.class, ImageView.class, ImageView.class, View.class, View.class, View.class } },
		{ R.layout.layout_main_h, new int[] { R.id.free_field, R.id.main_image_availability, R.id.main_image_location },
				new Class<?>[] { ViewGroup.class, ImageView.class, ImageButton.class } },
		{ R.layout.layout_title_part, new int[] { R.id.title_text, R.id.back_button, R.id.menu_button }, new Class<?>[] { TextView.class, View.class, View.class } },
		{ R.layout.layout_list, new int[] { R.id.list, R.id.top_section }, new Class<?>[] { ListView.class, RelativeLayout.class } },
		{ R.layout.layout_list_n_search, new int[] { R.id.list, R.id.search_section, R.id.button_search, R.id.button_clear, R.id.my_mailbox },
				new Class<?>[] { ListView.class, RelativeLayout.class, ImageButton.class, ImageButton.class, ViewGroup.class } },
		{ R.layout.simple_list_item, new int[] { R.id.picture, R.id.description, R.id.checked }, new Class<?>[] { ImageView.class, TextView.class, View.class } },
		{ R.layout.item_group, new int[] { R.id.item_title, R.id.checked }, new Class<?>[] { TextView.class, View.class } },
		{ R.layout.layout_sso, new int[] { R.id.auth_text, R.id.restart_auth }, new Class<?>[] { TextView.class, Button.class } },
		{ R.layout.layout_smartcall, new int[] { R.id.subscriber, R.id.publisher, R.id.textStatus, R.id.button1, R.id.button2 },
				new Class<?>[] { RelativeLayout.class, RelativeLayout.class, TextView.class, Button.class, Button.class } },
		{ R.layout.geolocation_wait_, new int[] { R.id.label_wait_for_location, R.id.label_wait_for_location_use_net, R.id.button_wait_for_location_use_net },
				new Class<?>[] { TextView.class, TextView.class, Button.class } },
		{ R.layout.lantalk_conv_, new int[] { R.id.listMessageView, R.id.textToSend, R.id.btnSend }, new Class<?>[] { ListView.class, EditText.class, Button.class } },
	};

	@Test
	public void inflatedLayoutsHoldTheViewsTheCodeFinds()
	{
		// The activity is only built and not driven through onCreate. It serves here as the
		// inflater's context and as the source of resource entry names.
		ActivityMain a = Robolectric.buildActivity(ActivityMain.class).get();
		LayoutInflater inflater = LayoutInflater.from(a);
		for (Object[] c : VIEWS) {
			// Inflating with no parent makes the root the layout's own top view, and findViewById
			// searches from there.
			View root = inflater.inflate((Integer) c[0], null);
			int[] ids = (int[]) c[1];
			Class<?>[] types = (Class<?>[]) c[2];
			// isInstance returns false for null, so an id absent from the layout also fails here.
			// The failure message is the id's resource entry name, for example
			// main_image_location.
			for (int i = 0; i < ids.length; i++)
				assertTrue(a.getResources().getResourceEntryName(ids[i]), types[i].isInstance(root.findViewById(ids[i])));
		}
		// These two layouts are checked by the type of their root rather than by ids inside them.
		assertTrue(inflater.inflate(R.layout.mailbox_list_item, null) instanceof com.ralvolio.UCMobile.ui.MailboxListItem);
		assertTrue(inflater.inflate(R.layout.layout_locations_header, null) instanceof TextView);
	}
}
