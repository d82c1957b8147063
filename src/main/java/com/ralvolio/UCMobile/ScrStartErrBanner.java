/*
 * Shows a login error caption and text with a Close button and, when Rt reports that reconnection
 * is possible, a login button that counts down and then retries by itself. The constructor
 * registers a receiver for a private keep-alive broadcast and arms a one-shot AlarmManager alarm.
 * Each broadcast is one tick: it re-arms the alarm, updates the button label through Ui on the UI
 * thread and, once the count runs out, logs in when the device is online. stopTimer runs before
 * the screen is left or a login is started by hand, so the chain of alarms ends.
 */
package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.messages.Message;
import com.ralvolio.UCMobile.messages.MessageBackPressed;

/** 
 * Login error banner screen
 */

class ScrStartErrBanner extends UCScreen
{
	/**
	 * Alarm payload for the countdown; null means stopped, and a receiver that sees null
	 * unregisters itself instead of re-arming.
	 */
	private volatile PendingIntent countdownTimer = null;
	private volatile BroadcastReceiver broadcastReceiver = null;
	/**
	 * The first tick brings this to 10, so the button shows 10 down to 1; at zero and below it
	 * shows a spinner and checks connectivity on every tick.
	 */
	private volatile int ticks = 11;
	/**
	 * Milliseconds until the next alarm: 1000 during the countdown, then 4000 or 3000 once the
	 * countdown is over.
	 */
	private long interval = 1000;

	private static final String ACTION_KEEPALIVE = "com.ralvolio.UCMobile.KEEP_ALIVE";
	/**
	 * Written by the receiver and read by Ui.run on the UI thread.
	 */
	private String connectButtonText;
	
	private final static String strIdentity = "UC.ScrStartErrBanner";

	class Ui extends ScrLinearLayout implements Runnable
	{
		public Ui(ActivityMain a)
		{
			super(a);
			setPadding(20, 40, 20, 20);

			TextView caption = new TextView(a);
			caption.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			caption.setTextSize(16);
			caption.setText(errorCaption);
			addView(caption);

			TextView descr = new TextView(a);
			descr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			descr.setText(errorText);
			descr.setMinimumHeight(90); 
			addView(descr);
			
			// Smaller screen side times 10/9 in integer maths, e.g. 480 and 800 give 533.
			int maxWidth = (Math.min (a.screenHeight, a.screenWidth) * 10 ) / 9;
			
			// Read once when the view is built; without it btnConnect stays null and run() does
			// nothing.
			if (rt.reconnectionPossible)
			{
				btnConnect = new ButtonExt(a);
				btnConnect.setMaxWidth(maxWidth);
				btnConnect.setText(connectButtonText);
				btnConnect.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Stopping first keeps the countdown from starting a second login.
						stopTimer ();
						doLogin();
					}
				});
				btnConnect.setPadding (0, 0, 0, 10);
				addView(btnConnect);
			}
			
			ButtonExt btnCancel = new ButtonExt(a);
			btnCancel.setMaxWidth(maxWidth);
			btnCancel.setText(rt.rc.str(UCMobileRCBase.IDS_MNU_CLOSE));
			btnCancel.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					// Cleared on Rt as well, so a broadcast still on its way unregisters the
					// receiver.
					rt.reconnectionPossible = false;
					stopTimer ();
					rt.uiStackInitPush(new ScrStart(rt));
				}
			});
			addView(btnCancel);
		}

		public ButtonExt btnConnect;
		
		/**
		 * Called from the receiver, off the UI thread; returns quietly when no activity is
		 * attached.
		 */
		public void updateConnectButton ()
		{
			if (activity == null)
				return;
	
			activity.runOnUiThread(this);
		}

		@Override
		public void run()
		{
			if (btnConnect != null)
				btnConnect.setText(connectButtonText);
		}
	}

	private String errorText, errorCaption;

	public ScrStartErrBanner(Rt irt, String iErrorCaption, String iErrorText)
	{
		super(irt);
		errorCaption = iErrorCaption;
		errorText = iErrorText;
		connectButtonText = rt.rc.str(UCMobileRCBase.IDS_MNU_LOGIN);
		if (rt.reconnectionPossible)
		{
			UcLog.l (strIdentity, "Adding timer...");
			// Request code 0 and no flags; the broadcast reaches the receiver that is registered
			// on rt further down.
			countdownTimer = PendingIntent.getBroadcast (rt, 0, new Intent (ACTION_KEEPALIVE), 0);
			final AlarmManager am = (AlarmManager) rt.getSystemService(Context.ALARM_SERVICE);
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive (Context context, Intent intent)
				{ 
					UcLog.l (strIdentity, "Timer broadcast");
					// stopTimer clears countdownTimer, so a broadcast already on its way removes
					// the receiver here instead of re-arming.
					if (countdownTimer == null) 
					{
						UcLog.l (strIdentity, "countdownTimer == null");
						rt.unregisterReceiver(broadcastReceiver);
						return;
					}
					if (!rt.reconnectionPossible)
					{
						UcLog.l (strIdentity, "reconnection not possible");
						rt.unregisterReceiver(broadcastReceiver);
						return;
					}			
					UcLog.l (strIdentity, "Tick!");
					ticks--;
					if (ticks <= 0)
					{
						UcLog.l (strIdentity, "Countdown timer fired");
						boolean online = Rt.checkConnectivity(rt, strIdentity);
						
						// The first check after the countdown runs with interval 1000, so if
						// online it logs in at once, otherwise it waits 4000. After that, an
						// online check at 4000 only switches to 3000 and counts as offline, so
						// login needs two online checks in a row: offline (wait 4000), online
						// (wait 3000), online again, then login.
						if (online && interval == 4000)
						{
							interval = 3000;
							online = false;
						}
						else
							interval = 4000;
						
						if (online) {
							// Unregister to prevent refire
							rt.unregisterReceiver(broadcastReceiver);
							countdownTimer = null;
							doLogin ();
							return;
						}
					}			
					// One-shot alarm, so the tick chain goes on only while each broadcast re-arms
					// it.
					am.set (AlarmManager.RTC_WAKEUP, 
							System.currentTimeMillis() + interval, 
							countdownTimer);
					
					// Update label on button
					
					if (screenView != null)
					{
						try	{
							// Spinner chosen by (-ticks) % 4: ticks 0 gives '|', -1 gives '/', -2
							// gives '-', -3 gives '\', then it repeats.
							String strTicks = 
								(ticks > 0) 
								? String.valueOf(ticks) 
								: String.valueOf("|/-\\".charAt((-ticks) % 4)); 
						
							// A failed cast or lookup is swallowed; the tick still counts.
							Ui screen = ((Ui) screenView);
							connectButtonText = rt.rc.str(UCMobileRCBase.IDS_MNU_LOGIN) + " (" + strTicks + ")";
							
							screen.updateConnectButton();
						} catch (Exception e)
						{
							// Ignore
						}					
					}
				}			
			};
			// Registered before the first alarm is armed, so no broadcast arrives without a
			// receiver.
			rt.registerReceiver (broadcastReceiver, new IntentFilter (ACTION_KEEPALIVE));
			am.set (AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis() + interval, 
				countdownTimer);
		}
	}

	/**
	 * Cancels the alarm and unregisters the receiver once; later calls find countdownTimer null
	 * and do nothing. Exceptions from either step are ignored.
	 */
	private void stopTimer ()
	{
		if (countdownTimer != null)
		{
			try {
				countdownTimer.cancel ();
			} catch (Exception e)
			{
			}
			// No broadcast comes after the cancel, so the receiver is unregistered here.
			try {
				rt.unregisterReceiver(broadcastReceiver);
			} catch (Exception e)
			{
			}
			countdownTimer = null;
		}
	}
	
	void doLogin()
	{
		rt.connect();
	}

	/**
	 * The back key is handled like Close, except that rt.reconnectionPossible is left as it is;
	 * the message is marked handled.
	 */
	@Override
	public void onMessage(Message message)
	{
		super.onMessage (message);
		
		if (message.handled)
			return;
		
		if (message instanceof MessageBackPressed)
		{
			((MessageBackPressed) message).ignore = true;
			stopTimer ();
			message.handled = true;
			rt.uiStackInitPush(new ScrStart (rt));
		}		
	}

	@Override
	protected IView createView(ActivityMain activity)
	{
		return new Ui(activity);
	}

	@Override
	public String boundButton()
	{
		return null;
	}
}
