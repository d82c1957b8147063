/*
 * Gets one device location and reports it once through IResult, on the UI thread, while a wait
 * dialog is shown. start registers GPS updates, network updates, or both, depending on which
 * providers are enabled, then shows the dialog. When GPS is active, a network fix is held back and
 * the user is offered it through a label and button. A GPS fix, a network fix when GPS is off, or
 * a press on that button is reported as the final result. The callback field is a one-shot guard:
 * whichever of report, cancel or failure clears it first wins, and later fixes are dropped.
 */
package com.ralvolio.UCMobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LocationPuller {

	/**
	 * In this class the result is only ever delivered with success set to true, and always on the
	 * UI thread.
	 */
	public interface IResult {
		public void onLocationPullerResult(LocationPuller puller, Location location, boolean success);
	}
	
	private Activity activity;
	private Rt rt;
	private LocationManager locman;
	private boolean locProviderGps = false;
	private boolean locProviderNet = false;
	/**
	 * Set in showDialog and cleared on the UI thread inside stop; volatile because stop reads it
	 * from whatever thread calls it.
	 */
	private volatile AlertDialog dialog = null;
	private TextView labelUseNet = null;
	private Button buttonUseNet = null;
	
	/**
	 * Network fixes go to onLocationPre, where they may be held. GPS fixes go straight to
	 * onLocationFinal.
	 */
	private LocationListener	listenerNet = new LocationListener() {
		@Override
		public void onLocationChanged (Location location) { onLocationPre(location); }
		@Override
		public void onProviderDisabled (String provider) { }
		@Override
		public void onProviderEnabled (String provider) { }
		@Override
		public void onStatusChanged (String provider, int status, Bundle extras) { }
	};
	
	private LocationListener	listenerGps = new LocationListener() {
		@Override
		public void onLocationChanged (Location location) { onLocationFinal(location); }
		@Override
		public void onProviderDisabled (String provider) { }
		@Override
		public void onProviderEnabled (String provider) { }
		@Override
		public void onStatusChanged (String provider, int status, Bundle extras) { }
	};
	
	private volatile IResult callback;
	/**
	 * Holds the network fix kept while waiting for GPS; forceNetLocation reports it.
	 */
	private volatile Location locationNet = null;

	/**
	 * No location work happens here; start must be called to register listeners and show the
	 * dialog.
	 */
	public LocationPuller(Activity activity, Rt rt, final IResult callback) {
		this.rt = rt;
		this.activity = activity;
		this.callback = callback;
	}
	
	/**
	 * Clearing the callback under the lock makes any later onLocationFinal or onLocationPre return
	 * without reporting, and both listeners are removed. The dismiss listener calls stop again;
	 * the null check inside the runnable turns that repeated dismissal into a no-op.
	 */
	private void stop() {
		synchronized(this) { callback = null; }
		try { locman.removeUpdates(listenerGps); } catch (Exception e) { }
		try { locman.removeUpdates(listenerNet); } catch (Exception e) { }
		if (dialog != null) activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog == null) return;
				try { dialog.dismiss(); } catch(Exception d) { }
				dialog = null;
			}
		});
	}
	
	private void onLocationPre(final Location locationNet) {
		// We got location from network,
		// now lets wait for GPS for few seconds
		if (!locProviderGps) { 
			onLocationFinal(locationNet);
			return;
		}
		
		// Network updates stop after the first fix, so later network fixes never replace the held
		// one.
		try { locman.removeUpdates(listenerNet); } catch (Exception e) { }
		
		// A null callback means the puller already reported or was cancelled, so the fix is
		// dropped.
		synchronized (this) { if (this.callback == null) return; this.locationNet = locationNet; }
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// At this point we won't be polling for network location
				try {
					// These views exist only after showDialog, and the catch swallows the case
					// where they don't. The button starts out hidden.
					labelUseNet.setVisibility(View.VISIBLE);
					if (buttonUseNet != null) buttonUseNet.setVisibility(View.VISIBLE);
				} catch (Exception e1) { }
			}
		});
	
	}
	
	/**
	 * Both listeners are removed first. Then the callback is taken and cleared under the lock, so
	 * only the first caller reports; any GPS fix, network fix or button press arriving later
	 * returns at the null check.
	 */
	private void onLocationFinal(final Location location) {
		// Making sure
		try { locman.removeUpdates(listenerGps); } catch (Exception e) { }
		try { locman.removeUpdates(listenerNet); } catch (Exception e) { }
		
		final IResult callbackReportTmp;
		synchronized(this) { 
			if (callback == null) return;
			callbackReportTmp = callback;
			callback = null;
		}
		
		if (callbackReportTmp != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callbackReportTmp.onLocationPullerResult(LocationPuller.this, location, true);
				}
			});
		}
		
		// stop tears down the dialog; the callback is already null by this point.
		stop();
	}
	
	/**
	 * The button only becomes visible after onLocationPre has stored locationNet.
	 */
	private void forceNetLocation() { onLocationFinal(locationNet); }
	
	public boolean start() {
		// Once the callback has been cleared by a report, cancel or failed start, the puller
		// cannot be started again.
		if (callback == null) return false;
		
		synchronized(this) {
			try {
				locman = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// GPS updates arrive at most every 10000 ms and after at least 1 m of
					// movement. Network updates use 4000 ms and 5 m.
					locman.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1f, listenerGps);
					locProviderGps = true;
				}
				
				if (locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locman.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 5f, listenerNet);
					locProviderNet = true;
				}
				
				// With neither provider enabled, the method returns false without a dialog and
				// leaves the callback set.
				if ((!locProviderGps)&&(!locProviderNet)) return false;

				// Show "Wait" dialog
				showDialog();
				return true;
				
			} catch (Exception e) { 
				System.out.println(e.toString());
				// Clearing the callback here makes later start calls return false.
				stop();
				return false;
			}
		}
	}
	
	private void showDialog() {
		LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = layoutInflater.inflate(R.layout.geolocation_wait_, null);
	    ((TextView) view.findViewById(R.id.label_wait_for_location)).setText(rt.rc.str(UCMobileRCBase.IDS_GEO_DETECTING));
	    labelUseNet = (TextView) view.findViewById(R.id.label_wait_for_location_use_net);
	    labelUseNet.setText(rt.rc.str(UCMobileRCBase.IDS_GEO_NETWORK_READY));
	    buttonUseNet = (Button) view.findViewById(R.id.button_wait_for_location_use_net);
	    buttonUseNet.setVisibility(View.GONE);
	    buttonUseNet.setText(rt.rc.str(UCMobileRCBase.IDS_GEO_USE_NETWORK));
	    buttonUseNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forceNetLocation();
			}
		});
	    // Both the Cancel button and the dismiss listener end in stop. Dismissal can come from
	    // stop itself, from back or from an outside touch.
	    dialog = new AlertDialog.Builder(activity)
							.setTitle(rt.rc.str(1011))
							.setView(view)
							.setIcon(R.drawable.nw_map32)
							.setNegativeButton(android.R.string.cancel, 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											stop();
										}
							})
							.create();
	    
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stop();
			}
		});
	    	    	
	    dialog.show();
	}
	
}
