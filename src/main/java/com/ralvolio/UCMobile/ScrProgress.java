/*
 * Shows the connection progress screen: a centered status line, a cancel button and, when a
 * MessageBannerCheck arrives, a full-screen web banner. ScrProgress stores the status text so that
 * a Ui created later shows it, and setStatus forwards new text to an existing Ui on the UI thread.
 * For a banner URL, the Ui starts an HTTP test request and a hidden web page together. A good
 * status shows the page, while a failed request, a page error, the skip button, or five seconds
 * passing without the page finishing all lead to canContinue. canContinue removes the banner and
 * calls rt.afterBannerCheck(true) at most once per banner, and it does nothing after cancel.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBannerCheck;

import util.UCHTTPRequest;

class ScrProgress extends UCScreen {
	
	/**
	 * Builds the status text and cancel button in its constructor, and adds the banner views on
	 * top later, only when a banner URL arrives.
	 */
	class Ui extends RelativeLayout implements IView {

        UCHTTPRequest req;
        /**
         * Set by the cancel button, after which HTTP results, page errors and canContinue are all
         * ignored.
         */
        boolean cancelled = false;
        /**
         * Set when the page finishes loading, and the timeout leaves the banner alone only when it
         * is true.
         */
        boolean webLoaded = false;
        /**
         * Non-null only while a banner is on screen. Clearing it in canContinue is what stops
         * afterBannerCheck from being called twice.
         */
        RelativeLayout webContainer = null;
        ActivityMain activity;
        TextView textStatus;

        public Ui(ActivityMain activity_) {
            super(activity_);
            activity = activity_;
            // Horizontal padding is one twentieth of the screen width on each side, for example 36
            // px per side on a 720 px wide screen.
            setPadding(activity_.screenWidth / 20, getPaddingTop(), activity_.screenWidth / 20, getPaddingBottom());

            textStatus = new TextView(activity_);
            textStatus.setId(genId());
            textStatus.setText(status);
            textStatus.setGravity(Gravity.CENTER);
            LayoutParams prms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            prms.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.addView(textStatus, prms);

            RelativeLayout rlButtons = new RelativeLayout(activity_);
            // A height of 0 together with BELOW and ALIGN_PARENT_BOTTOM stretches the button area
            // from under the status text down to the bottom, and the cancel button is centered in
            // that space.
            prms = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
            prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
            prms.addRule(RelativeLayout.BELOW, textStatus.getId());
            prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.addView(rlButtons, prms);


            ButtonExt btnCancel = new ButtonExt(activity_);
            btnCancel.setMinimumWidth(dpSize(160));
            btnCancel.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_CANCEL));
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancelled is set before anything can throw, so the banner paths stop even if
                    // the disconnect fails.
                    cancelled = true;
                    try {
                        // Reconnection is turned off and the socket is detached from rt before
                        // being disconnected, so rt no longer refers to it. The start screen then
                        // becomes the new stack, and any exception ends the handler silently.
                        rt.reconnectionPossible = false;
                        ThreadSocket oldSocket = rt.threadSocket;
                        rt.threadSocket = null;
                        oldSocket.ForceDisconnect(rt.rc.str(UCMobileRCBase.IDS_ERR_CONNINTERRUPTED));
                        rt.uiStackInitPush(new ScrStart(rt));
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });
            prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            prms.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlButtons.addView(btnCancel, prms);

        }

        /**
         * Converts dp to pixels by the display density and truncates, so 160 dp at density 1.5
         * gives 240 px.
         */
        private int dpSize(int size) {
            final float scale = getResources().getDisplayMetrics().density;
            return (int) (size * scale);
        }

        public void setStatus(String status) {
            textStatus.setText(status);
        }

        /**
         * The banner views are built on the UI thread, whatever thread the message arrived on.
         */
        private void startWebView(final String url) {
        	UcLog.d(this.toString(),"startWebView() "+url);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startWebViewMainThread(url);
                }
            });
        }

        /**
         * The checks before posting avoid needless posts. The check inside the runnable makes the
         * removal and afterBannerCheck happen only once, even when skip, timeout and errors all
         * fire.
         */
        private void canContinue(boolean continueConnection) {
            if (cancelled) return;
            if (webContainer == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webContainer != null) {
                        removeView(webContainer);
                        webContainer = null;
                        rt.afterBannerCheck(true);
                    }
                }

            });
        }

        /**
         * Each call starts a new request and builds a new container. webLoaded is reset so that
         * the timeout applies to this page.
         */
        private void startWebViewMainThread(String url) {

            req = UCHTTPRequest.create(url);
            webLoaded = false;
            req.callback = new UCHTTPRequest.UCHTTPRequestCallback() {
                @Override
                public void onHttpResult(final UCHTTPRequest req) {
                    if (cancelled) return;
                    final int httpStatusCode = req.responseHttpStatusCode;
                    UcLog.d(this.toString(),"startWebView() Test request status: "+httpStatusCode);
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Statuses from 1 to 399 reveal the banner, while a status of 0 or
                            // below, or 400 and above, skips it.
                            if (httpStatusCode > 0 && httpStatusCode < 400) {
                                if (webContainer != null) webContainer.setVisibility(View.VISIBLE);
                            } else {
                                canContinue(true);
                            }
                        }
                    });
                }
            };

            req.start();

            webContainer = new RelativeLayout(getContext());
            // The container is added invisible and is shown only by a successful HTTP test.
            webContainer.setVisibility(View.INVISIBLE);
            // A zero size with all four parent alignments makes the container fill this layout,
            // covering the status text and cancel button.
            LayoutParams prms = new LayoutParams(0, 0);
            prms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            prms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.addView(webContainer, prms);

            ButtonExt btnSkip = new ButtonExt(getContext());
            btnSkip.setMinimumWidth(dpSize(160));
            // The skip button carries the login label and simply continues the connection.
            btnSkip.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_LOGIN));
            btnSkip.setId(genId());
            btnSkip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    canContinue(true);
                }
            });
            prms = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            prms.addRule(RelativeLayout.CENTER_HORIZONTAL);
            prms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            webContainer.addView(btnSkip, prms);

            final WebView web = new WebView(getContext());
            prms = new LayoutParams(0, 0);
            prms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            prms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            prms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The web view takes the space above the skip button.
            prms.addRule(RelativeLayout.ABOVE, btnSkip.getId());
            webContainer.addView(web, prms);

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    UcLog.d(this.toString(), "onPageFinished()");
                    webLoaded = true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    UcLog.d(this.toString(), "onReceivedError() "+errorCode+" "+description);
                    if (cancelled) return;
                    // The web view's own error codes (network, host, ...) are negative; they and
                    // codes of 400 or more end the banner here.
                    if (errorCode < 0 || errorCode >= 400) {
                        canContinue(true);
                    }
                }
            });
            web.loadUrl(url);

            // Runs for five seconds, ticking each second with nothing done per tick. When it ends,
            // the banner is dropped unless the page has finished loading, even if the banner is
            // already visible.
            CountDownTimer cdt = new CountDownTimer(5000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (webLoaded) return;
                    UcLog.d(this.toString(), "timeout");
                    canContinue(true);
                }
            };
            cdt.start();

        }


        /**
         * Only MessageBannerCheck is handled, and its URL starts the banner flow.
         */
        public void onMessage(Message msg) {
            if (msg instanceof MessageBannerCheck) {
            	UcLog.d(this.toString(), "MessageBannerCheck");
                startWebView(((MessageBannerCheck) msg).getUrl());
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

    /**
     * Read by each new Ui's constructor, so text set before the view exists still shows.
     */
    private String status;

    public ScrProgress(Rt rt
    ) {
        super(rt);
        status = this.rt.rc.str(UCMobileRCBase.IDS_STA_CONNECTING);
    }

    @Override
    public String boundButton() {
        return null;
    }

    @Override
    protected IView createView(ActivityMain activity) {
        return new Ui(activity);
    }

    /**
     * Stores the text for later views. If a view exists and has an activity, it also updates the
     * label on the UI thread.
     */
    public void setStatus(final String status_) {
        status = status_;
        if (this.screenView != null) {
            final Ui ui = (Ui) this.screenView;
            if (ui.activity == null) return;
            ui.activity.runOnUiThread(new Runnable() {
                public void run() {
                    ui.setStatus(status_);
                }
            });
        }
    }
}
