/*
 * Shows one smart call as a screen. The title is the call's display name, and the view holds the
 * other party's picture, a status line and up to two buttons whose labels and visibility follow
 * the call's status. Messages about this call are moved to the UI thread, where they either
 * rebuild the status view or change the publisher and subscriber areas. The buttons pass the call
 * to rt to answer or hang up. Once the call reaches an ending status, a shared timer pops the
 * screen, and removing the screen cancels any pending task and disconnects the call.
 */
package com.ralvolio.UCMobile.screens;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.ActivityMain;
import com.ralvolio.UCMobile.R;
import com.ralvolio.UCMobile.Rt;
import com.ralvolio.UCMobile.UCScreen;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageSmartCall;
import com.ralvolio.UCMobile.pict.UmPictureLoader;
import com.ralvolio.UCMobile.smartcalls.SmartCalls;

import java.util.TimerTask;
import com.ralvolio.UCMobile.UCMobileRCBase;

public class ScrNwSmartCall extends ScrNw {
	private SmartCalls.UcSmartCall call;
	/**
	 * Pending close task. The inner Ui sets it only while it is null, and it is cleared either by
	 * the task itself or by onRemove.
	 */
	private TimerTask timerTask = null; 
	
	public ScrNwSmartCall(Rt rt, SmartCalls.UcSmartCall call) { 
		super(rt);
		
		this.call = call;
	}
	
	@Override
	protected IView createView(ActivityMain activity) {
		return new Ui(activity);
	}

	@Override
	public String title() { 
		return call.displayName;
	}
	
	@Override
	protected void onRemove() {
		super.onRemove();
		
		// The field is copied to a local and nulled before cancelling. A run that has already
		// started then sees timerTask != this and returns without popping the screen.
		TimerTask t = timerTask;
		timerTask = null;
		
		if (t != null) 
			t.cancel();
		
		// The call is disconnected on every removal, including the one the timer triggers after
		// the call has already ended.
		call.disconnect();
	}
	
	protected class Ui extends UCScreen.Ui implements View.OnClickListener, UmPictureLoader.IUmPicureConsumer {
		private static final int PIC_SIZE = 128; 
		
		private RelativeLayout publisher, subscriber;
		private TextView textStatus; 
		private Button button1, button2;
		private ImageView viewOther;
		private View outer;
		private RelativeLayout.LayoutParams viewOtherParams;
		
		protected Ui(ActivityMain activity) {
			super(activity);

			LayoutInflater inflater = LayoutInflater.from(activity);
			
			viewOther = new ImageView(activity);
			viewOther.setAdjustViewBounds(true);

			// Picture cap in pixels, scaled from 128 dp by display density; for example, density
			// 2.0 gives 256 px.
			int size = (int)(PIC_SIZE * activity.density());
			
			viewOther.setMaxHeight(size);
			viewOther.setMaxWidth(size);			
			viewOtherParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// -1 equals RelativeLayout.TRUE, so this rule centres the picture in its parent.
			viewOtherParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

			// This Ui is passed as the picture consumer, so a bitmap delivered later through
			// onPicture replaces whatever is shown now.
			Bitmap bmp = rt.getImageSized(
					1, 
					String.valueOf(call.optMailbox.MailboxID), 
					call.optMailbox.toString(), 
					PIC_SIZE, 
					2, 
					true, 
					this, 
					null, 
					null);
			
			// A null result leaves the generic people icon as a placeholder.
			if (bmp != null)
				viewOther.setImageBitmap(bmp);
			else
				viewOther.setImageResource(R.drawable.nw_people32);

			outer = inflater.inflate(R.layout.layout_smartcall, null, false);
			
			publisher = (RelativeLayout)outer.findViewById(R.id.publisher);
			subscriber = (RelativeLayout)outer.findViewById(R.id.subscriber);
			
			textStatus = (TextView)outer.findViewById(R.id.textStatus);
			button1 = (Button)outer.findViewById(R.id.button1);
			button2 = (Button)outer.findViewById(R.id.button2);
			
			button1.setOnClickListener(this);
			button2.setOnClickListener(this);
			
			// setUi runs once here, so the current status and buttons are shown before any message
			// arrives.
			addSubscriber(true);
			addPublisher();
			setUi();
		}

		@Override public View asView() { return outer; }
		
		/**
		 * Maps call.status to labels. An incoming Calling shows the status with Answer and Reject,
		 * an outgoing Calling shows only Hangup, and Connected shows only Hangup with no status
		 * text. Finished, NotAnswered and Rejected show their text and start the close timer.
		 */
		private void setUi() {
			String statusText = null;
			String button1Text = null;
			String button2Text = null; 
			boolean setTimer = false;
			
			switch (call.status) {
			case Calling:
				statusText = rt.rc.str(UCMobileRCBase.IDS_STA_CALLING);
				
				if (call.incoming) {
					button1Text = rt.rc.str(UCMobileRCBase.IDS_ACT_ANSWER);
					button2Text = rt.rc.str(UCMobileRCBase.IDS_ACT_REJECT);
				} else  
					button2Text = rt.rc.str(UCMobileRCBase.IDS_ACT_HANGUP);

				break;
			case Connected:
				button2Text = rt.rc.str(UCMobileRCBase.IDS_ACT_HANGUP);
				break;
			case Finished:
				statusText = rt.rc.str(UCMobileRCBase.IDS_STA_FINISHED);
				setTimer = true;
				break;
			case NotAnswered:
				statusText = rt.rc.str(UCMobileRCBase.IDS_STA_NOT_ANSWERED);
				setTimer = true;
				break;
			case Rejected:
				statusText = rt.rc.str(UCMobileRCBase.IDS_STA_REJECTED);
				setTimer = true;
				break;
			default:
				break;
			}
			
			// A null label hides its button with GONE, so the button takes no space.
			button1.setVisibility(button1Text != null ? View.VISIBLE : View.GONE);
			button2.setVisibility(button2Text != null ? View.VISIBLE : View.GONE);
			
			if (button1Text != null)
				button1.setText(button1Text);
			if (button2Text != null)
				button2.setText(button2Text);
			
			if (statusText != null)
				textStatus.setText(statusText);
				
			// INVISIBLE rather than GONE keeps the status line's space, so the layout does not
			// shift when text appears.
			textStatus.setVisibility(statusText == null ? View.INVISIBLE : View.VISIBLE);
			
			// call has ended: close the screen after a short delay
			if (setTimer && timerTask == null) {
				// The timerTask == null guard stops repeated setUi calls in an ending status from
				// scheduling a second task.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// The task repeats every 2000 ms. The first run clears timerTask and
						// cancels the task, as onRemove then finds none to cancel, so the pop
						// happens at most once.
						if (timerTask != this)
							return;
						
						timerTask = null;
						cancel();
						rt.uiStackPop(ScrNwSmartCall.this);
					}
				};
				
				// First run after 2000 ms on the shared timer's thread, not the UI thread.
				rt.timerShared.schedule(timerTask, 2000, 2000);
			}
		}
		
		private void addSubscriber(boolean cam) { 
		}
		
		private void addPublisher() {
		}
		
		/**
		 * Replaces the layout's contents with v. A null layout does nothing, a null v leaves the
		 * layout empty and GONE, and a null p makes v fill the layout.
		 */
		private void addView(View v, RelativeLayout layout, RelativeLayout.LayoutParams p) {
			if (layout == null)
				return;
			
			layout.removeAllViews();

			if (v == null) {
				layout.setVisibility(View.GONE); 
				return;
			} 
			
			{
				// detach the view from any previous parent before adding it here
				ViewGroup vg = (ViewGroup)v.getParent();
				
				if (vg != null)
					vg.removeView(v);
			}
			
			layout.addView(v, p != null ? p : new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.MATCH_PARENT));
			layout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onMessage(Message msg) {
			if (msg instanceof MessageSmartCall) {
				final MessageSmartCall m = (MessageSmartCall)msg;
				
				// Messages are matched to this screen by call identity; updates for other calls
				// are dropped.
				if (m.call != ScrNwSmartCall.this.call)
					return;
				
				// Views may only be changed on the UI thread, so handling is posted there instead
				// of running on the sender's thread.
				activity.runOnUiThread(new Runnable() {
					
					@Override public void run() { processMessage(m); }
				});
			}
		}

		private void processMessage(MessageSmartCall msg) {
			// Code 3 re-runs setUi, 7 rebuilds the publisher area, 5 and 6 rebuild the subscriber
			// area, 8 empties and hides the publisher area, and any other code is ignored.
			switch (msg.message) {
			case 3:
				setUi();
				break;
			case 7:
				addPublisher();
				break;
			case 8:
				publisher.removeAllViews();
				publisher.setVisibility(View.GONE);
				break;
			case 5:
				addSubscriber(true);
				break;
			case 6:
				addSubscriber(false);
				break;
				default:
					break;
			}
		}
		
		@Override
		public void onReleaseView() {
			publisher.removeAllViews();
			subscriber.removeAllViews();
		}
		
		@Override
		public void onClick(View v) {
			// button1 is visible only for an incoming call in Calling status, so it always
			// answers. button2 hangs up whether its label reads Reject or Hangup.
			if (v == button1) {
				rt.answerSmartCall(call);
			} else if (v == button2) {
				rt.hangupSmartCall(call);
			}
		}
		
		@Override
		public void onPicture(UmPictureLoader loader, int pictureType, String ID, Bitmap bmp, Object tag1, Object tag2) {
			// The loader's type, ID and tags are not checked; any delivered bitmap replaces the
			// current picture.
			viewOther.setImageBitmap(bmp);
		}
	}
}
