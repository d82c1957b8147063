/*
 * A list-view screen base that hands every UI message to handleMessage and, on a stack pop, closes
 * the one tracked dialog. Dismissal unregisters the dialog from rt and clears the tracked
 * reference only when it matches. It also holds an autoremove flag for callers.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrListView extends UcListView implements UCScreen.IView, DialogInterface.OnDismissListener {
	protected ActivityMain activity;
	protected Rt rt;

	public ScrListView(ActivityMain activity) {
		super(activity);
		this.activity = activity;
		this.rt = activity.rt;
	}
	
	/**
	 * Only stored and returned here; this class never reads it itself.
	 */
	protected boolean needAutoremove = false;
	public boolean getAutoremove() {
		return needAutoremove;
	}
	
	public void setAutoremove(boolean needAutoremove) {
		this.needAutoremove = needAutoremove;
	}
	
	public void onMessage(Message message) {
		// Runs before the pop handling below, so handleMessage sees the message while any dialog
		// is still open.
		handleMessage(message);
		if (message instanceof MessageUiStackPop) {
			if (dlgActive!=null) {
				try { dlgActive.dismiss(); } catch (Exception ex) {}
				dlgActive = null;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		try {
			// Exceptions thrown during layout are swallowed, and that layout pass is skipped.
			super.onLayout(changed, l, t, r, b);
		} catch (Exception ex) {}
	}

	protected Dialog dlgActive = null;
	public void onDismiss(DialogInterface dialog) {
		// The dismissed dialog itself is unregistered, also when dlgActive was already cleared
		// (a button handler, a stack pop) or holds a newer dialog.
		rt.uiDialogUnregister(dialog);
		if (dlgActive==dialog) dlgActive = null;
	}
	
	@Override public void onReleaseView() { }
	@Override public Activity getActivity() { return activity; }
	@Override public View asView() { return this; }
}
