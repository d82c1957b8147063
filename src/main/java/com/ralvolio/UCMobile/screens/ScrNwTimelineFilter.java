package com.ralvolio.UCMobile.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.Timeline;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageTimelineFilterUpdate;

/**
 * Chooses which kinds of events a timeline shows. A tap switches a kind on the filter the
 * timeline passed in and sends MessageTimelineFilterUpdate with that same object, which the
 * timeline matches by identity and reloads.
 */
public class ScrNwTimelineFilter extends ScrNw {
	/**
	 * Kind masks of the rows, their texts and pictures, in row order. Chats cover both chat kinds
	 * and messages both message-waiting and new-message events, switched together.
	 */
	private static final int[] KINDS = { Timeline.Event.KIND_LOCATION, Timeline.Event.KIND_ONLINE,
			Timeline.Event.KIND_PHONE_STATUS, Timeline.Event.KIND__MASK_CHATS, Timeline.Event.KIND_CALLS,
			Timeline.Event.KIND_MWI | Timeline.Event.KIND_EMAIL };
	private static final int[] TEXTS = { 1003, 1004, 1005, 1006, 1007, 1008 };
	private static final int[] IMAGES = { R.drawable.nw_locations_office32, R.drawable.nw_people32,
			R.drawable.nw_calls_connected, R.drawable.nw_chat32, R.drawable.nw_call32, R.drawable.nw_mail32 };

	private final Timeline.Filter filter;

	public ScrNwTimelineFilter(Rt rt, Timeline.Filter filter) {
		super(rt);
		this.filter = filter;
	}

	@Override
	public String title() {
		return rt.rc.str(1001);
	}

	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	protected class Ui extends UCScreen.Ui {
		private ViewGroup viewGroup;
		private ListView list;

		/**
		 * One simple_list_item per kind; the check mark shows while every bit of the kind is on.
		 */
		private final BaseAdapter adapter = new BaseAdapter() {
			@Override public int getCount() { return KINDS.length; }
			@Override public Object getItem(int position) { return KINDS[position]; }
			@Override public long getItemId(int position) { return position; }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView != null ? convertView
						: LayoutInflater.from(activity).inflate(R.layout.simple_list_item, null, false);
				((ImageView) cell.findViewById(R.id.picture)).setImageResource(IMAGES[position]);
				((TextView) cell.findViewById(R.id.description)).setText(rt.rc.str(TEXTS[position]));
				cell.findViewById(R.id.checked).setVisibility(filter.hasAllKinds(KINDS[position]) ? View.VISIBLE : View.GONE);
				return cell;
			}
		};

		public Ui(ActivityMain activity) {
			super(activity);
			LayoutInflater inflater = LayoutInflater.from(activity);
			viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_list, null, false);
			RelativeLayout top = (RelativeLayout) viewGroup.findViewById(R.id.top_section);
			TextView header = (TextView) inflater.inflate(R.layout.layout_locations_header, top, false);
			header.setText(rt.rc.str(1002));
			top.addView(header);
			top.setVisibility(View.VISIBLE);

			list = (ListView) viewGroup.findViewById(R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The kind mask is shared by all timeline filters; the message reloads the
					// timeline that opened this screen.
					filter.switchKind(KINDS[position]);
					adapter.notifyDataSetChanged();
					rt.uiStackSendMessage(new MessageTimelineFilterUpdate(filter));
				}
			});
		}

		@Override
		public void onMessage(Message msg) {
		}

		@Override
		public View asView() {
			return viewGroup;
		}
	}
}
