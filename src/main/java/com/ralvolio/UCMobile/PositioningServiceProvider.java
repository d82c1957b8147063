package com.ralvolio.UCMobile;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.esna.log.UcLog;

/**
 * Provider of positioning services
 */
public class PositioningServiceProvider {
	/**
	 * Conventional validity time
	 */
	public static final long VALIDITY_TIME = 180000l;
	/**
	 * Log tag. The constructor appends the provider name to it.
	 */
	private String strIdentity = "UC.PosSvcProv.";
	// / Provider name
	private String providerName;
	// / Location manager the provider is registered at
	private LocationManager locman;
	// / Parent Rt structure
	private Rt rt;
	// / Minimum time interval between receiving fixes (just refresh period)
	private long minTime;
	// / Minimum distance (the lowest precision actually)
	private float minDistance;

	// / The "states" of provider correspond to enabled/disable in settings
	private boolean enabled = false;
	// / Last known location, "cache" for all users till acquired
	private Location locationLastKnown = null;
	// / The listener that handles the events of provider
	private LocationListener listener = null;

	/**
	 * Cleared by onProviderDisabled. Together with providerEnabledSince it measures how long the
	 * provider has been off.
	 */
	private boolean providerIsEnabled = true;
	// / The moment when provider turned this state last time
	private long providerEnabledSince = 0l;

	/**
	 * Any status other than AVAILABLE sets this to false.
	 */
	private boolean providerIsAvailable = true;
	// / The moment when provider turned this state last time
	private long providerAvailableSince = 0l;
	/**
	 * Reliable stuff - can notify and log events
	 */
	public boolean canReportFixes = false;
	/** Names of system providers whose fixes are ignored */
	private String[] providerFilter;

	/**
	 * Create the provider of positioning services
	 */
	private PositioningServiceProvider(String $providerName, String[] providerFilter) {
		this.providerFilter = providerFilter;
		providerName = $providerName;
		strIdentity += providerName;
	}

	/**
	 * @param _rt
	 *            - parent Rt structure
	 * @param $locman
	 *            - location manager to create providers on
	 * @param providerName
	 *            - provider name
	 * @param providerFilter
	 * @param _minTime
	 * @param minDistance
	 * @return created provider or null
	 */
	public static PositioningServiceProvider create(Rt _rt, LocationManager $locman,
			String providerName, String[] providerFilter, long _minTime, float minDistance) {
		
		String strIdentityCreate = "UC.PosSvcProv::" + providerName;
		try {
			// Returns null when the location manager does not know the provider, or when any call
			// here throws.
			if (null == $locman.getProvider(providerName)) {
				Log.w(strIdentityCreate, "create() Can't create");
				return null;
			}
			PositioningServiceProvider provider = new PositioningServiceProvider(
					providerName, providerFilter);
			provider.rt = _rt;
			provider.locman = $locman;
			provider.minTime = _minTime;
			provider.minDistance = minDistance;
			Log.d(strIdentityCreate, "create() Provider acquired");
			return provider;

		} catch (Exception ex1) {
			Log.e(strIdentityCreate, "create() Exception: " + ex1.toString());
			return null;
		}
	}

	/**
	 * @return provider name
	 */
	public String getName() {
		return providerName;
	}

	/**
	 * @param overheadMax - maximal acceptable accuracy radius
	 * @return - last known location (stamped internally by system) if possible
	 *         or NULL
	 */
	public Location lastLocation(float overheadMax) {
		if (!enabled)
			return null;
		// A provider that has been disabled or unavailable for over VALIDITY_TIME, 180000 ms,
		// gives null. Disabled 200 s ago gives null, while disabled 100 s ago still returns the
		// cached fix.
		if (!providerIsEnabled || !providerIsAvailable) {
			final long timeNow = System.currentTimeMillis();
			if (!providerIsEnabled
					&& (timeNow - providerEnabledSince) > VALIDITY_TIME)
				return null;
			if (!providerIsAvailable
					&& (timeNow - providerAvailableSince) > VALIDITY_TIME)
				return null;
		}
	    if (null != locationLastKnown) {
			float overhead = locationLastKnown.getAccuracy();
			// A NaN accuracy skips the limit, so the fix is returned.
			if (!Float.isNaN(overhead))
			if (overhead > overheadMax) {
			    UcLog.d(strIdentity,
				    "lastLocation("
					    + java.lang.Float.toString(overheadMax)
					    + ") Limit overhead: "
					    + java.lang.Float.toString(overhead));
			    return null;
			}
	    }
	    
	    return locationLastKnown;
	}

	/**
	 * @return the internal enable state flag (might be disabled if not reacts
	 *         to wake ups)
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Configure system refreshing frequency
	 * 
	 * @param millis
	 */
	public void updateRefreshPeriod(final long millis) {
		try {
			Log.d(strIdentity, "updateRefreshPeriod(" + Long.toString(millis)
					+ ") [" + providerName + "]");
			minTime = millis;
			// Re-register with the new period
			if (this.enabled) {
				locman.removeUpdates(listener);
				locman.requestLocationUpdates(providerName, minTime, minDistance,
						listener);
			}
		} catch (Exception ex) {
			Log.e(strIdentity, "updateRefreshPeriod() " + ex.toString());
		}
	}

	/**
	 * According to settings - enable GPS location and/stop it
	 * 
	 * @param enable
	 * @return true if operation succeeded
	 */
	public boolean enable(boolean enable) {
		try {
			Log.d(strIdentity,
					"enable(" + Boolean.toString(enable) + ") ["
							+ providerName + "]");
			// Already set?
			if (this.enabled == enable) {
				Log.w(strIdentity, "enable() Already set");
				return true;
			}
			if (enable) {
				// The listener is created once and reused, so removeUpdates always gets the
				// instance that was registered.
				if (null == listener) {
					listener = new LocationListener() {
						public void onLocationChanged(Location location) {
							try {
								String providerNameSystem;
								if (null == location) {
									providerNameSystem = null;
								} else {
									providerNameSystem = location.getProvider();
								}
								// Check filter
								if ( providerFilter!=null) {
									if( providerNameSystem!=null ) {
										for (int idx=0; idx<providerFilter.length;idx++) {
											if( providerNameSystem.equals(providerFilter[idx])) {
												// Just do nothing with this, 
												// out of consideration only
												return;
											}
										}
									}
								}
								// Update last known location
								locationLastKnown = location;
								// Update provider name highlighting combined
								// location
								if(locationLastKnown!=null && !providerName.equalsIgnoreCase(providerNameSystem))
									locationLastKnown.setProvider(providerNameSystem
											+ "/" + providerName);

								Log.d(strIdentity,
										"On fix: "
												+ Cfg.LocationDefinition
														.fixDescription(locationLastKnown));
								if (canReportFixes) {
									rt.gpsLog("System reports a new fix for "
											+ providerName);
								}

							} catch (Exception ex1) {
								UcLog.e(strIdentity, ex1.toString());
							}
						}

						public void onProviderDisabled(String provider) {
							Log.d(strIdentity, "Provider disabled: " + provider);
							rt.gpsLog("Provider disabled: " + provider);
							// The timestamp changes only on a real transition, so repeated
							// callbacks do not restart the validity window.
							if (providerIsEnabled) {
								providerIsEnabled = false;
								providerEnabledSince = System
										.currentTimeMillis();
							}
						}

						public void onProviderEnabled(String provider) {
							Log.d(strIdentity, "Provider enabled: " + provider);
							rt.gpsLog("Provider enabled: " + provider);
							if (!providerIsEnabled) {
								providerIsEnabled = true;
								providerEnabledSince = System
										.currentTimeMillis();
							}
						}

						public void onStatusChanged(String provider, int status,
								Bundle extras) {
							String providerStatus = "";
							boolean newAvail = false;
							switch (status) {
							case LocationProvider.OUT_OF_SERVICE: {
								rt.gpsLog("Provider is out of service: "
										+ provider);
								providerStatus = "/OUT_OF_SERVICE";
							}
								break;
							case LocationProvider.TEMPORARILY_UNAVAILABLE: {
								rt.gpsLog("Temporarily unavailble: " + provider);
								providerStatus = "/TEMPORARILY_UNAVAILABLE";
							}
								break;
							case LocationProvider.AVAILABLE: {
								rt.gpsLog("Provider now available: " + provider);
								providerStatus = "/AVAILABLE";
								newAvail = true;
							}
								break;
							}
							// As with enabling, only a change of availability resets the
							// timestamp.
							if (newAvail != providerIsAvailable) {
								providerIsAvailable = newAvail;
								providerAvailableSince = System
										.currentTimeMillis();
							}

							Log.d(strIdentity, "Provider status: " + provider
									+ ", " + Integer.toString(status)
									+ providerStatus);
						}
					};
				}
				locman.requestLocationUpdates(providerName, minTime, minDistance,
						listener);
			} else {
				locman.removeUpdates(listener);
			}
			// The flag is set only after the location manager call succeeded. An exception leaves
			// it unchanged and returns false.
			this.enabled = enable;
			return true;
		} catch (Exception ex1) {
			Log.d(strIdentity, "enable() [" + providerName + "] Ex: "
					+ ex1.toString());
			return false;
		}
	}
	
	public void scheduler() {
	}
}
