package com.ralvolio.UCMobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.util.HashMap;
import java.util.Vector;

/**
 * Posts notifications and tracks the ones it posted, each with an expiry time. Ids up to
 * NTFID_RESERVED__LAST are reserved, so generated ids start at 11.
 */
public class NtfEngine {
	private static final String strIdentity = "UC.NtfEngine";
	// / Service to contain
	private Service service;
	// / The notification manager
	private NotificationManager nm;
	// / List of currently active notifications
	private Vector<Integer> notifications = new Vector<Integer>();
	// / The map of lifetime of corresponding notifications. Long 1st 0 - means
	// infinite i.a. ongoing
	private HashMap<Integer, Long> notificationsLifeTime = new HashMap<Integer, Long>();
	// / Notification id for the button on Notification Panel
	public static final int NTFID_RESERVED_APPICON = 1;
	// / Id's below are reserved
	public static final int NTFID_RESERVED__LAST = 10;
	// / Seed for new notifications IDs. Don't change till
	// NTFID_RESERVED__LAST!
	private static int ntfseed = NTFID_RESERVED__LAST + 1;
	// / This is a color is used as advisable for all status bar related icons
	private final static int APP_COLOR = 0xf6921f;
	// / Life time of notifications
	public static long NTF_LIFETIME = 65000l;
	// / Set in case we've been asked to create IMG button
	private int idAppIcon = 0;
	// / Thread cleanup lock object
	private Object threadCleanupLock = new Object();
	// / Thread cleans all notifications that has lifetime
	private volatile Thread threadCleanup = null;
		
	/**
	 *  The handler to run some jobs in UI thread 
	 *  (from Toast and stuff)
	 */
	private Handler handlerRunUi = null;
	/**
	 * Starts the cleanup thread unless it is already running
	 */
	private void threadCleanupCheckCreate() {
		// Records whether a thread was started so the log call can run outside the lock.
		boolean startRun = false;
		synchronized (threadCleanupLock) {
			// The check and the start happen under one lock, so two callers can never both start a
			// cleanup thread.
			if (threadCleanup == null) {
				startRun = true;
				// Not started, start now
				threadCleanup = new Thread() {
					public void run() {
						UncaughtExHandler.set(NtfEngine.this.service);
						threadCleanupLoop();
					}
				};
				threadCleanup.start();
			}
		}
		if( startRun )
			UcLog.d(strIdentity,"threadCleanupCheckCreate() New thread has been created");
	}
	/**
	 * Periodically removes expired notifications while this thread is the
	 * current cleanup thread and there is something to expire
	 */
	private void threadCleanupLoop() {
		UcLog.d(strIdentity, "threadCleanupLoop() Started");
		boolean released = false;
		int inactivityCount = 0;
		// The loop runs only while this thread is the registered one. Replacing or clearing
		// threadCleanup stops it at the next check.
		while (threadCleanup == Thread.currentThread()) {
			try {
				// Integer.MAX_VALUE turns off the count limit, so only expired entries are
				// removed. The call returns true while entries with a finite expiry remain.
				if( !clearNotifications(Integer.MAX_VALUE) ) {
					inactivityCount++;
					// 60 idle passes with a 10 s sleep each gives about 10 minutes with nothing
					// left to expire before the thread exits.
					if( inactivityCount > 60 ) {
						// No notifications for 10 mins
						UcLog.i(strIdentity, "threadCleanupLoop() Nothing to do");
						break;
					}
				} else {
					inactivityCount=0;
				}
				// Thread sleeps for 10 seconds
				Thread.sleep(10000);
			}
			catch( Exception ex ) {
				UcLog.e(strIdentity, "threadCleanupLoop() Ex: "+ex.toString());
				// Any exception, including an interrupt during sleep, ends the loop, and the
				// thread then releases itself below.
				break;
			}
		}
		// The thread releases itself under the lock, so a later threadCleanupCheckCreate can start
		// a fresh thread.
		synchronized (threadCleanupLock) {
			if (threadCleanup == Thread.currentThread()) {
				threadCleanup = null;
				released = true;
			}
		}
		if( released )
			try {
				// Re-check shortly once more after the thread has been released. A notification
				// posted meanwhile found this thread still registered, so a new one is started for it.
				Thread.sleep(500);
				if( clearNotifications(Integer.MAX_VALUE) )
					threadCleanupCheckCreate();
			} catch (Exception ex1) {}
		UcLog.d(strIdentity, "threadCleanupLoop() Finished");
	}

	/**
	 * @param service
	 */
	public NtfEngine(Service service) {
		this.service = service;
		this.nm = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * @param title
	 * @param text
	 * @param iconID
	 */
	@SuppressLint("NewApi")
	public void appIcon(String title, String text, int iconID) {
		UcLog.i(strIdentity, "appIcon() " + title + "|" + text 
				+ "|" + iconID +"|"+ idAppIcon);
		// A non-positive id means no app icon is set, so the reserved id 1 is used.
		if( idAppIcon <=0 ) {
			idAppIcon = NTFID_RESERVED_APPICON;
		}
		
		PendingIntent pintConfig = PendingIntent.getActivity(service, 0,
				new Intent(service, ActivityMain.class), 0);
		// new Notification builder
		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(service);
		builder.setSmallIcon(iconID)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(pintConfig)
			.setOngoing(true)
			.setColor(APP_COLOR);
		service.startForeground(idAppIcon, builder.build());
	}
	
	/**
	 * Removes app 
	 */
	public void appIconRemove() {
		UcLog.i(strIdentity, "appIconRemove() " + idAppIcon );
		// With no app icon id there is nothing to remove. stopForeground(true) also removes the
		// foreground notification.
		if( idAppIcon<=0 )
			return;
		service.stopForeground(true);
		idAppIcon = 0;
	}	

	/**
	 * Clears all notifications
	 */
	public void clearNotifications() {
		// A limit of 0 removes every tracked notification, ongoing ones included.
		clearNotifications(0);
	}

	/**
	 * @param maxCount
	 *            - clears if more notifications than this
	 * @return true if notifications with limited lifetime are left
	 */
	private boolean clearNotifications(int maxCount) {
		// Negative limits are treated as 0.
		if(maxCount<0)
			maxCount = 0;
		boolean bLeftLimitedLifetime = false;
		// current time in this instant
		long msNow = System.currentTimeMillis();
		Vector<Integer> tmpexpired = null;
		synchronized (notifications) {
			for (int i = 0; i < notifications.size(); i++) {
				final Integer id = notifications.elementAt(i);
				// Every id in notifications has a lifetime entry. Both collections are changed
				// together under the notifications lock.
				final long timeExpire = notificationsLifeTime.get(id);
				// A lifetime of 0 means the notification never expires.
				if( timeExpire!=0 && timeExpire<msNow ) {
					if( tmpexpired==null )
						tmpexpired = new Vector<Integer>();
					tmpexpired.add(id);
					
					// Removing an element shifts the later ones down, so i steps back to avoid
					// skipping the next entry.
					notifications.remove(i);
					notificationsLifeTime.remove(id);
					--i;
				}
			}
			// Index 0 holds the oldest entry, so the oldest are dropped first until at most
			// maxCount remain.
			while( notifications.size() > maxCount ) {
				Integer id = notifications.remove(0);
				notificationsLifeTime.remove(id);
				if( tmpexpired==null )
					tmpexpired = new Vector<Integer>();
				tmpexpired.add(id);
			}
			// The result is true if any remaining entry has a finite expiry, and that keeps the
			// cleanup thread running.
			for (int i = 0; i < notifications.size(); i++) {
				final Integer id = notifications.elementAt(i);
				final long timeExpire = notificationsLifeTime.get(id);
				if(timeExpire!=0) {
					bLeftLimitedLifetime = true;
					break;
				}
			}
		}
		// Cancelling happens outside the lock, so system calls do not hold up other callers.
		if(tmpexpired!=null) {
			for (Integer hid: tmpexpired) {
				nm.cancel(hid);
			}
		}
		return bLeftLimitedLifetime;
	}

	/**
	 * @param idToRemove
	 */
	public boolean hideNotification(int idToRemove) {
		// showNotification never issues ids of 0 or below.
		if( idToRemove<=0 )
			return false;
		final Integer id = idToRemove;
		nm.cancel(id);
		synchronized (notifications) {
			// The result is false when the id was not tracked. The cancel above runs anyway.
			boolean ret = notifications.removeElement(id);
			notificationsLifeTime.remove(id);
			return ret;
		}
	}

	/**
	 * @param idToReuse		- should be as constant as possible in case of reuse
	 * @param iconSmall
	 * @param iconLarge
	 * @param sound
	 * @param contentTitle
	 * @param contentText
	 * @param light
	 * @param ongoing
	 * @param contentIntent
	 * @param category
	 * @param vibro
	 * @param soundRes		- raw resource id of the sound, 0 for none
	 * @return id that can be used to close (hide) notification on demand
	 */
	public int showNotification(int idToReuse, int iconSmall,
			Bitmap iconLarge, String sound, String contentTitle,
			String contentText, 
			boolean light, boolean ongoing, 
			PendingIntent contentIntent, 
			String category, boolean vibro, int soundRes) {
		int n;
		
		// A non-positive idToReuse takes a fresh id from the seed. A positive one replaces the
		// earlier notification with that id.
		if( idToReuse <= 0 ) {
			n = ntfseed;
			ntfseed++;
		} else {
			n = idToReuse;
		}
		nm.cancel(n);
		final Integer id = n;
		Uri uriSound = null;
		if (soundRes != 0) {
			uriSound = Uri.parse("android.resource://" 
					+ service.getPackageName()+ "/" + soundRes);
		}
		NotificationCompat.Builder ntf 
				= new NotificationCompat.Builder(service);
		ntf.setDefaults(vibro?Notification.DEFAULT_VIBRATE:0)
			.setSound(uriSound)
			.setWhen(System.currentTimeMillis())
			.setColor(APP_COLOR)
			.setCategory(category);
		if( uriSound!=null)
			ntf.setSound(uriSound);
		// Without contentText, no title, text, intent or icons are set. soundVibro relies on this
		// to give only sound, vibration and category.
		if (contentText != null) {
			PendingIntent pintConfig;
			if (contentIntent == null) {
				pintConfig = PendingIntent.getActivity(service, 0,
						new Intent(service, ActivityMain.class), 0);
			} else {
				pintConfig = contentIntent;
			}
			// Default to the application icon
			if (iconSmall == 0)
				iconSmall = R.drawable.uccm_icon;
			Bitmap  bmpLarge;
			if( iconLarge==null ) {
				// Without a large icon, the small icon resource is decoded. If that gives null, no
				// large icon is set.
				bmpLarge = BitmapFactory.decodeResource(service.getResources(),iconSmall);
			} else {
				bmpLarge = iconLarge;
			}
			
			ntf.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setTicker(contentText)
				.setContentIntent(pintConfig)
				.setSmallIcon(iconSmall);
			if(ongoing)
				ntf.setOngoing(true);
			if (bmpLarge!=null) {
				ntf.setLargeIcon(bmpLarge);
			}
			if (light) {
				// ARGB colour, light on for 700 ms and off for 300 ms.
				ntf.setLights(0xffff8040, 700, 300);
			}
			
		}

		final Notification notification = ntf.build();
		// Lifetime - 0 (infinite) for ongoing notifications
		final Long lifetime = ongoing?0l:System.currentTimeMillis()+NTF_LIFETIME;
		// Removing the id and adding it again moves a reused id to the end, so it counts as newest
		// for the limit of 5 below.
		synchronized (notifications) {
			// Remove if already exists
			notifications.remove(id);
			// Add new or updated
			notifications.add(id);
			// Reconfig lifetime
			notificationsLifeTime.put(id, lifetime);
		}
		nm.notify(n, notification);
		// Clear oldest
		clearNotifications(5);
		// Create thread to remove
		if ( !ongoing ) {
			// Create cleanup thread in case it is not yet exists
			threadCleanupCheckCreate();
		}
		return n;
	}


	/**
	 * @param shortToast    - true to create short toast 
	 * @param view          - view to display in Toast
	 */
	public void showToast(final boolean shortToast, final View view) {
		// The toast views are built on the main thread. Calls from other threads post the same
		// call there and return at once.
		if ( isNonUiThread() ) {
			runUi(new Runnable() {
				@Override
				public void run() {
					showToast(shortToast, view);
				}
			});
			return;
		}		
		FrameLayout   frame = new FrameLayout(service); 
		
		frame.setBackgroundResource(android.R.drawable.toast_frame); 
		frame.addView(view);
		
		Toast toast = new Toast(service); 
		toast.setView(frame);
		
		toast.setDuration(shortToast ? Toast.LENGTH_SHORT:Toast.LENGTH_LONG); 
        toast.show();
	}

	/**
	 * @param shortToast
	 * @param text - either int/resource reference or plain string
	 * @param icon - either int/resource reference, drawable or bitmap object
	 */
	public void showToast(final boolean shortToast, final Object text, final Object icon) {
		if ( isNonUiThread() ) {
			runUi(new Runnable() {
				@Override
				public void run() {
					showToast(shortToast, text, icon);
				}
			});
			return;
		}
		
    	LinearLayout llframe = new LinearLayout(service);
 	   	// Just define horizontal grid
 	   	llframe.setOrientation(LinearLayout.HORIZONTAL);
 	   	llframe.setGravity(Gravity.CENTER_VERTICAL);
 	
 	   	ImageView imgSht = new ImageView(this.service);
 	   	// An icon that is not a Drawable, Integer or Bitmap, null included, leaves the image
 	   	// empty.
 	   	if( icon instanceof Drawable ) {
 	   		imgSht.setImageDrawable((Drawable) icon);
 	   	} else if( icon instanceof Integer ) {
 	   		imgSht.setImageResource( (Integer)icon );
 	   	} else if( icon instanceof Bitmap ) {
 	   		imgSht.setImageBitmap( (Bitmap)icon );
 	   	}
 	   	llframe.addView(imgSht);  				

 	   	TextView tvframe = new TextView(service); 
 	    // An Integer is taken as a string resource id. Anything else is shown through toString.
 	    if( text instanceof Integer ) {
 	 	   tvframe.setText( (Integer)text);
 	    } else {
 	 	   	tvframe.setText(text.toString());
 	    }
        tvframe.setPadding(8, 0, 0, 0);
        llframe.addView(tvframe);
 	   	
 	   	showToast(shortToast, llframe);
	}
	/**
	 * Posts the runnable to the UI thread
	 * @param runnable
	 */
	private void runUi(Runnable runnable) {
		// The handler is created on first use and bound to the main looper.
		if (handlerRunUi==null) {
		    handlerRunUi = new Handler(service.getMainLooper());
		}
		handlerRunUi.post(runnable);
	}
	/**
	 * @return true if called outside of the UI thread
	 */
	private boolean isNonUiThread() {
		return service.getMainLooper().getThread().getId()!=Thread.currentThread().getId();
	}
	/**
	 * @param soundRes
	 * @param isVibro
	 * @param nCategory
	 */
	public void soundVibro(int soundRes,
			boolean isVibro, String nCategory) {
			// Posts a notification with no text, only sound, vibration and category. Like any
			// non-ongoing one, it expires after NTF_LIFETIME.
			showNotification(0, 0,
					null, 
					null,
					null, null, 
					false, false, 
					null, 
					nCategory,	// category
					isVibro, soundRes);
	}
}
