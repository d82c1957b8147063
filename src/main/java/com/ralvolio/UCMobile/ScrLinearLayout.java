/*
 * A vertical LinearLayout that serves as a screen view and tracks at most one open dialog. On a UI
 * stack pop it dismisses that dialog, and dismiss or cancel callbacks clear the reference.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrLinearLayout extends LinearLayout implements UCScreen.IView, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
	protected ActivityMain activity;

	public ScrLinearLayout(ActivityMain activity) {
		// Built on the application context rather than the activity, while the activity is kept
		// for getActivity.
		super(activity.getApplicationContext());
		this.activity = activity;
		setOrientation(VERTICAL);
	}
	
	protected Dialog dlgActive = null;
	public void onDismiss(DialogInterface dialog) { dlgActive = null; }
	public void onCancel(DialogInterface dlg) { dlgActive = null; }
	
	public void onMessage(Message message) {
		if (message instanceof MessageUiStackPop) {
			if (dlgActive!=null) {
				// Errors from dismissing are swallowed so that a pop still completes.
				try { dlgActive.dismiss(); } catch (Exception ex) {}
				dlgActive = null;
			}
		}
	}

	@Override
	public void onReleaseView() {
		
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Any exception thrown during layout is swallowed, and that pass is simply skipped.
		try {
			super.onLayout(changed, l, t, r, b);
		} catch (Exception ex) {}
	}
	
	@Override public Activity getActivity() { return	activity; }
	@Override public View asView() { return this; }
}
