package com.ralvolio.UCMobile;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.util.Log;

import com.esna.log.UcLog;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The java class which provides access to Location services.
 */
class PositioningServices {
	
	/**
	 * Holds up to three provider wrappers (GPS, network, passive). Any of them may stay null, so
	 * every method checks before using it.
	 */
	static final private String strIdentity = "UC.Positioning";
	private LocationManager locman=null;
	private PositioningServiceProvider providerGps=null,
									   providerNet=null,
									   providerPas=null;
	private Location locationLastReported; 
	/**
	 * Float.MAX_VALUE means there is no limit. The value is passed to each provider on every
	 * refresh().
	 */
	private float accuracyMax=Float.MAX_VALUE;
		
	/**
	 * 60*1000 = 60000 ms. This is the refresh period of the network and passive providers; GPS
	 * uses the caller's period instead.
	 */
	private static final long TIME_SHIFT=60*1000L;
	private static final String debugProviderPrefix="test";
	private final boolean debug;
	
	/**
	 * Class constructor
	 */
	public PositioningServices(Rt rt, Context ctx, boolean debugMode, long gpsPollingPeriod) {
		// Everything below runs in one try block. A failure part way through leaves the later
		// providers null, and the object stays usable with fewer sources.
		locationLastReported=null;		
		this.debug=debugMode;
		
		try {
			// get the location manager service
			locman = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

			dumpProviders(rt);
		
			// Debug mode registers mock providers named "testnetwork" and "testgps" instead of the
			// real ones, and creates no passive provider.
			if(debugMode) {
				// debug mode
				providerNet=addTestProvider(rt, debugProviderPrefix+LocationManager.NETWORK_PROVIDER,
						Criteria.POWER_LOW,Criteria.ACCURACY_COARSE,TIME_SHIFT);
				providerGps=addTestProvider(rt, debugProviderPrefix+LocationManager.GPS_PROVIDER,
						Criteria.POWER_MEDIUM,Criteria.ACCURACY_FINE,gpsPollingPeriod);
			} else {
				// normal mode
				providerNet=PositioningServiceProvider.create(rt, locman, LocationManager.NETWORK_PROVIDER,
					null, TIME_SHIFT, 50);
				
				providerGps=PositioningServiceProvider.create(rt, locman, LocationManager.GPS_PROVIDER,
					null, gpsPollingPeriod, 50);

				// The passive provider is enabled at once. enable() and disable() never switch it,
				// and isEnabled() ignores it too.
				providerPas=PositioningServiceProvider.create(rt, locman, LocationManager.PASSIVE_PROVIDER,
					new String[]{LocationManager.NETWORK_PROVIDER}, TIME_SHIFT, 50);
				if(providerPas!=null) {
					providerPas.enable(true); // enable the passive provider at once
				}
			}
			
			// Only the GPS wrapper is allowed to report fixes.
			if (providerGps!=null) {
				providerGps.canReportFixes=true;
			}
		}
		
		catch (Exception x) {
			Log.e(strIdentity, ".ctor() Exception: "+x.toString());
		}
	}
	
	public void scheduler() {
		if (providerGps!=null)
			providerGps.scheduler();
	}

	public void updateGpsPollPeriod(long nPeriod) {		
		if (providerGps!=null)
			providerGps.updateRefreshPeriod(nPeriod);
	}
	
	/**
	 * Cancel any limit on how bad the location may be.
	 */
	public void unsetMaxAccuracy() {
		setMaxAccuracy(Float.MAX_VALUE);
	}
	
	/**
	 * Set an absolute limit on how bad the location may be (provide Float.MAX_VALUE
	 * as a parameter to drop the limit).
	 * @param value Absolute limit (in meters) on accuracy.
	 */
	public void setMaxAccuracy(float value) {
		this.accuracyMax=value;
	}

	public float getMaxAccuracy() {
		return this.accuracyMax;
	}
	
	/**
	 * Creates a debug (or "test") location provider
	 * @param prvName Name (in Android terms - provider token)
	 * @param prvPower Stub power requirement level
	 * @param prvAccuracy Stub accuracy level
	 */
	private PositioningServiceProvider addTestProvider(Rt rt, String prvName, int prvPower, int prvAccuracy,
			long refreshPeriod) {
		try {
			// Any failure here is ignored. The calls below are not guarded, so an exception from
			// them reaches the constructor's catch.
			locman.addTestProvider(prvName,
					false, false, false, false, false, false, false,
					prvPower,prvAccuracy);
		}
		
		catch (Exception x) {
			// already created? Fine, be tolerant here
		}
		
		locman.setTestProviderEnabled(prvName, true);
		locman.setTestProviderStatus(prvName, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
		
		return PositioningServiceProvider.create(rt, locman, prvName, null, refreshPeriod, 50);
	}
	
	/**
	 * Counts only network and GPS; the passive provider does not make a choice.
	 */
	public boolean hasChoice() {
		return (this.providerNet!=null && this.providerGps!=null);
	}
	
	/**
	 * Dumps positioning system providers
	 */
	private void dumpProviders(Rt rt) {

		try {
			// This is logging only. Exceptions are caught here so that provider creation in the
			// constructor still runs.
			if (locman==null) return;
			
			// get the list of all the providers
			List<String> allprv=locman.getAllProviders();
			if(allprv==null) return;

			// iterate through them
			for(int i=0; i<allprv.size(); ++i) {

				String prvName = allprv.get(i);
				LocationProvider prvInfo=locman.getProvider(prvName);
				if (prvInfo==null) continue;
				
				String strAcc,strPwr;
				
				// translate accuracy to human-readable (if known)
				switch (prvInfo.getAccuracy()) {
				case Criteria.ACCURACY_COARSE: strAcc="coarse"; break;
				case Criteria.ACCURACY_FINE: strAcc="fine"; break;
				default: strAcc=("unknown, "+Integer.toString(prvInfo.getAccuracy())); break;
				}
				
				// translate power requirements to human-readable (if known)
				switch (prvInfo.getPowerRequirement()) {
				case Criteria.POWER_HIGH: strPwr="high"; break;
				case Criteria.POWER_LOW: strPwr="low"; break;
				case Criteria.POWER_MEDIUM: strPwr="medium"; break;
				default: strPwr=("unknown, "+Integer.toString(prvInfo.getPowerRequirement())); break;
				}
				
				// create translations for each flag
				Vector<String> flags=new Vector<String>();
				
				if (prvInfo.hasMonetaryCost()) {
					flags.add("monetary");
				}
				
				if (prvInfo.requiresCell()) {
					flags.add("reqCell");
				}
				
				if (prvInfo.requiresNetwork()) {
					flags.add("reqNet");
				}
				
				if (prvInfo.requiresSatellite()) {
					flags.add("reqSatellite");
				}
				
				if (prvInfo.supportsAltitude()) {
					flags.add("canAltitude");
				}
				
				if (prvInfo.supportsBearing()) {
					flags.add("canBearing");
				}
				
				if (prvInfo.supportsSpeed()) {
					flags.add("canSpeed");
				}
				
				// compose the dump message
				StringBuilder sb=new StringBuilder();
				sb.append("Provider: "); sb.append(prvInfo.getName());
				sb.append("\n   Accuracy: "); sb.append(strAcc);
				sb.append("\n   Power req: "); sb.append(strPwr);
				// The "Flags:" line is added only when at least one flag is set, with the flags
				// joined by ", ".
				if (flags.size()>0) {
					sb.append("\n   Flags: ");
					sb.append(flags.elementAt(0));
					for(int j=1; j<flags.size(); ++j) {
						sb.append(", ");
						sb.append(flags.elementAt(j));
					}
				}
				
				// dump to log
				rt.gpsLog(sb.toString());
			}
		}
		
		catch (Exception x) {
			Log.e(strIdentity, "dumpProviders() "+x.toString());
			return;
		}
	}

	/**
	 * Returns a boolean value indicating whether any provider is enabled
	 * @return false if none of the providers is enabled, true otherwise
	 */
	public boolean isEnabled() {
		// true if ( at least one of them is enabled )
		return ( (providerGps!=null && providerGps.isEnabled())
				|| (providerNet!=null && providerNet.isEnabled()) ); 
	}
	
	/**
	 * Enabling or disabling either or both providers
	 * @param enGps If true then enables GPS provider, otherwise disables it
	 * @param enNet If true then enables network provider, otherwise disables it
	 * @return true if at least one provider has been started
	 */
	public boolean enable(boolean enGps, boolean enNet) {
		// enable or disable either of them (or both)
		boolean enGpsReal=false, enNetReal=false;
		
		// attempt providers
		if(providerGps!=null) {
			// A successful disable does not count as started, so enable(false, false) always
			// returns false and logs the warning.
			if(providerGps.enable(enGps)) {
				if (enGps) enGpsReal=true;
			}
			
			if(enGpsReal)
				Log.d(strIdentity, "enable() GPS provider started");
		}
		
		if(providerNet!=null) {
			if(providerNet.enable(enNet)) {
				if (enNet) enNetReal=true;
			}
			
			if(enNetReal)
				Log.d(strIdentity, "enable() Network provider started");
		}
		
		// log a warning in case of ALL of them rejected us
		if( !(enGpsReal || enNetReal) ) {
			Log.w(strIdentity, "enable() No providers started");
			return false; // meaning "rejected"
		}
		
		return true; // means "started" or "would have started"
	}
	
	/**
	 * Disabling all positioning services
	 */
	public void disable() {
		Log.d(strIdentity, "disable()");
		if (providerGps!=null)
			providerGps.enable(false);
		if (providerNet!=null)
			providerNet.enable(false);
	}
	
	/**
	 * Returns the latest location reported
	 */
	public Location getLastReported() { return locationLastReported; }

	/**
	 * Artificially updating the debug providers
	 * @param p Provider to be updated
	 * @param ratioLat
	 * @param ratioLng
	 */
	private void updateDebugInfo(PositioningServiceProvider p, float ratioLat, float ratioLng) {
		
		// Expects a registered test provider. A null p or an unknown name throws, and refresh()
		// catches it.
		final String prvName = p.getName(); 
		LocationProvider lp = locman.getProvider(prvName);
		long tmUtcMs=(new Date().getTime());
		
		// The sine and cosine terms swing each coordinate by up to 0.001 degrees, with a period of
		// 2*pi/0.0001 ms, about 63 s. Random jitter adds up to ratioLat or ratioLng more.
		double latBase=60.01024, lngBase=30.3564;
		
		// simulation nonlinearity generator
		double dLat = 0.001*Math.sin(tmUtcMs*0.0001);
		double dLng = 0.001*Math.cos(tmUtcMs*0.0001);
		
		Location loc = new Location(prvName);
		// Fine providers get 10 m and others 50 m, which decides how refine() ranks them.
		loc.setAccuracy( (lp.getAccuracy()==Criteria.ACCURACY_FINE)? 10.0f:50.0f );
		loc.setTime(tmUtcMs);
		loc.setLatitude(latBase+dLat+(ratioLat*Math.random()));
		loc.setLongitude(lngBase+dLng+(ratioLng*Math.random())); 
		locman.setTestProviderLocation(prvName, loc);
	}
	
	private void updateDebugInfo() {
		if(!debug) return;
		// force change the location data provided by the "test" providers
		updateDebugInfo(providerGps,1.0E-6f,0.0E0f);
		// GPS jitters only in latitude (1e-6); the network provider jitters more and on both axes.
		updateDebugInfo(providerNet,2.0E-6f,1.0E-5f);
	}
	
	private void debugDumpLocatinShort(Location l, String preamble) {
		if(l==null)
			UcLog.d(strIdentity, preamble+" is null");
		else {
			Date dt=new Date(l.getTime());
			UcLog.d(strIdentity, preamble+" "+l.getProvider()+
					", acc "+java.lang.String.valueOf(l.getAccuracy())+
					", "+dt.toString());
		}
	}
	
	/**
	 * The logic of choosing the most accurate location report
	 * @param loc1
	 * @param loc2
	 * @return
	 */
	private Location refine(Location loc1, Location loc2) {
		
		if(true) {
			debugDumpLocatinShort(loc1,"refine() loc1");
			debugDumpLocatinShort(loc2,"refine() loc2");
		}
		
		// Picks one of two fixes; a null argument yields the other one. If the fixes are within
		// 180 s (180000 ms) and both accuracies are valid, a fix more than twice as accurate wins,
		// so 10 m beats 25 m, while 10 m against 15 m falls back to recency. Otherwise the newer
		// fix wins, and equal times keep loc1, so argument order matters.
		if(loc1==null)
			// nothing to compare with
			return loc2;
		
		if(loc2==null)
			// nothing to compare with
			return loc1;
		
		// only if time difference from winner is within a *controlled* limit 
		if((Math.abs(loc2.getTime()-loc1.getTime()))<(180*1000)) {
			// An accuracy that is NaN or not above 0.001 m counts as unknown and turns off the
			// accuracy rule.
			final boolean loc1AccOk = !Float.isNaN(loc1.getAccuracy()) &&
										loc1.getAccuracy()>0.001f;
			final boolean loc2AccOk = !Float.isNaN(loc2.getAccuracy()) &&
										loc2.getAccuracy()>0.001f;
			
			if(loc1AccOk && loc2AccOk) {
				if( (loc1.getAccuracy()>(loc2.getAccuracy()*2.0f)) ||
						(loc2.getAccuracy()>(loc1.getAccuracy()*2.0f)) )
				{
					// choose the more accurate meanwhile
					return (loc2.getAccuracy()<loc1.getAccuracy()? loc2 : loc1);
				} else {
					; // fall back to the general time-based comparison
				}
			} else {
				; // fall back to the general time-based comparison
			}
		}

		// break the tie: is one of 'em the more recent one?
		if(loc2.getTime()>loc1.getTime())
			return loc2;
		else
			return loc1;
	}
	
	/**
	 * Refreshing the location information
	 * @return
	 */
	public Location refresh() {		
		// Order: feed the mock providers, read each source, refine GPS against network, then
		// refine the winner against passive. Any exception clears the last reported location and
		// returns null.
		try {
			// fill the latest information in the "test" providers
			if(debug) updateDebugInfo();

			Location locGps;
			if(providerGps==null)
				locGps=null;
			else // this call will enforce the refresh if needed
				locGps=providerGps.lastLocation(accuracyMax);

			Location locNet;
			if(providerNet==null)
				locNet=null;
			else // this call will enforce the refresh if needed
				locNet=providerNet.lastLocation(accuracyMax);

			Location locPas;
			if(providerPas==null)
				locPas=null;
			else // this call returns location received *by* whatever components
					// happen to use those providers - or "whatever has been
					// reported to this one"
				locPas=providerPas.lastLocation(accuracyMax);
			
			// choose between "net" and "gps"
			Location cur=refine(locGps,locNet);
			
			UcLog.d(strIdentity,"after refine #1"+
					" (gps"+(locGps==null?"=null":"")+" and network"+
					(locNet==null?"=null":"")+") : "+
					(cur==null?"null":cur.getProvider()));
	
			// choose between given "current winner" and whatever is in passive provider
			cur=refine(cur,locPas);
			
			UcLog.d(strIdentity,"after refine #2 (prev.winner and passive"+
					(locPas==null?"=null":"")+") : "+
					(cur==null?"null":cur.getProvider()));

			// Overwritten on every call, including with null, which getDistance() then reports as
			// NaN.
			locationLastReported=cur;
			return cur;
		} catch (Exception x) {
			Log.e(strIdentity,"refresh() Ex: "+x.toString());
			locationLastReported=null;
			return null;
		}
	}
	
	/**
	 * Distance to given location in meters.
	 * @param locRef
	 * @return Distance from the current location to given one, in meters.
	 */
	public float getDistance(Cfg.LocationDefinition locRef) {
		// Returns NaN until refresh() has produced a fix. The reference is built for the same
		// provider as that fix, and the result is in meters.
		if(locationLastReported==null)
			return Float.NaN;
		
		// create a Location object on the basis of
		// data specified in the configuration
		Location config=locRef.getSystemLocation(locationLastReported.getProvider());
		return locationLastReported.distanceTo(config);
	}
}
