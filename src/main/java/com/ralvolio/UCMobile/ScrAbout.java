package com.ralvolio.UCMobile;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageScreenShown;

/**
 * The class represents the "About..." window.
 */
public final class ScrAbout extends UCScreen {
	
	/**
	 * The class constructor.
	 * @param rt Run-time environment object. 
	 */
	public ScrAbout(Rt rt) {
		super(rt);
	}
	
	@Override
	public String boundButton() { return null; }
	
	///////

	class Ui extends ScrLinearLayout {
		
		// user interface elements
		ImageView iv;
		TextView labelVersion, labelCopyright, sep;
		ButtonExt btn;
		/**
		 * Stays true here, so the background is white and addText paints every label black; the
		 * two steps go together to keep the text readable.
		 */
		boolean colorControl=true;
		
		public Ui(ActivityMain activity) { 
			super(activity);

			if(colorControl) {
				setBackgroundColor(Color.WHITE);
			}

			// align the controls to the middle
			setGravity(Gravity.CENTER);

			// top icon image
			iv=new ImageView(activity); // create the ImageView to contain the picture
			iv.setImageResource(R.drawable.uccm_64); // set the image source from resources
			iv.setFocusable(false);
			addView(iv);
			
			// program name and version
		
			sep=addText(" ",20);

			// A spacer label with a height of 20 comes just before, so the name and version sit
			// below the icon with a gap.
			labelVersion=addText(rt.appName() + " " + rt.appVersion(),0);

			String oemName=rt.cfg.getOemName();
			// labelCopyright stays null when the configuration returns no OEM name, so any later
			// use of it must allow for null.
			if(oemName!=null)
				labelCopyright=addText("2009-2019 \u00a9 "+oemName,0);

			addText(" ",20);
			
			btn=new ButtonExt(activity);
			// The button is half the activity's screen width and sits in its own horizontally
			// centered row.
			btn.setWidth(activity.screenWidth/2);
			btn.setText(rt.rc.str(UCMobileRCBase.IDS_DISMISS));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					rt.uiStackPop(ScrAbout.this);
				}
			});
			LinearLayout distBox=new LinearLayout(activity);
			distBox.setGravity(Gravity.CENTER_HORIZONTAL);
			distBox.addView(btn);
			addView(distBox);

			// SessionID

			try {
				// Any exception here, such as a null sessionId, is swallowed so the rest of the
				// screen still shows, just without the session line.
				if(rt.sessionId.length()>0) {
					addText(" ",10);
					addText(rt.rc.str(UCMobileRCBase.IDS_SUPPORT_SESSION_ID).trim() + " " + rt.sessionId, 0);
				}
			} catch(Exception x) {
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		/**
		 * Makes a centered label and appends it as the last child; a height of 0 or less leaves
		 * the default height, which is how the text rows are made.
		 */
		TextView addText(String text, int nHeight) {
			TextView lbl;

			lbl=new TextView(this.getContext());

			if(nHeight>0) lbl.setHeight(nHeight);
			if(colorControl) lbl.setTextColor(Color.BLACK);
			lbl.setText(text);

			lbl.setGravity(Gravity.CENTER);
			
			addView(lbl);
			
			return lbl;
		}

		@Override
		public
		void onMessage(Message msg) {
			// Focusing the button when the screen is shown lets a single key press dismiss it.
			if(msg instanceof MessageScreenShown) {
				btn.requestFocus();
			}
		}

	}

	@Override
	protected IView createView(ActivityMain activity) { return new Ui(activity); }
}
