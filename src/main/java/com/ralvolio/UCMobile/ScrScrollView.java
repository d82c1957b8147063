/*
 * Provides a scrolling base view for screens, optionally with a padded vertical LinearLayout as
 * its child. It tracks one open dialog, which is forgotten when dismissed or cancelled and is
 * closed when a MessageUiStackPop arrives.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageUiStackPop;

class ScrScrollView extends ScrollView implements UCScreen.IView, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    protected ActivityMain activity;
    /**
     * Stored and returned by the accessors, and nothing here acts on it.
     */
    protected boolean needAutoremove = false;
    protected Dialog dlgActive = null;
    /**
     * Null unless the constructor was asked to create the root layout.
     */
    protected LinearLayout layout;

    public ScrScrollView(ActivityMain activity_, boolean createRootLayout) {
        super(activity_);
        activity = activity_;
        if (createRootLayout) {
            layout = new LinearLayout(activity_);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(10, 10, 10, 10);
            this.addView(layout);
        }
    }

    public boolean getAutoremove() {
        return needAutoremove;
    }

    public void setAutoremove(boolean val) {
        needAutoremove = val;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        dlgActive = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dlgActive = null;
    }

    @Override
    public void onMessage(Message msg) {
        if (msg instanceof MessageUiStackPop) {
            if (dlgActive != null) {
                // Dismiss errors are ignored, and the field is cleared either way.
                try {
                    dlgActive.dismiss();
                } catch (Exception e) {
                    // do nothing
                }
                dlgActive = null;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Any exception from the layout pass is swallowed, and the pass simply ends.
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void onReleaseView() {
    }

}
