/*
 * Runs one background job per start: either it refreshes the widget with the user's current
 * location, or it sets the location chosen for a specific widget. Each start runs on a worker
 * thread. That thread either reuses the app's logged-in UMST session from Rt.rt or opens its own
 * ThreadSocket, logs in, and drives the work from the server sentences handled in
 * ThreadSocketSentence. handleWidget builds and sends the location. The first call to success or
 * err, guarded by workDone, posts the widget redraw and user notification to the main thread and
 * stops the service.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.sys.StringExt;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;
import com.ralvolio.UCMobile.sys.VersionVerification;
import com.ralvolio.UCMobile.ucobjects.Map;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;
import com.ralvolio.UCMobile.umst.Umst;

import java.util.Date;
import java.util.Vector;

public class UCAppWidgetSetLocService extends UCWidgetService {

  private static final String strIdentity = "UC.WidgetSetLocSvc";

  /**
   * Volatile because the worker thread, the socket callbacks and the main-thread runnables in
   * success and err all read it; 0 means refresh mode with no widget to act on.
   */
  private volatile int widgetId = 0;
  /**
   * Filled from Rt.rt when the session is reused, or rebuilt between LOCATIONSSTARTED and
   * LOCATIONSFINISHED on an own connection.
   */
  private Vector<UCLocation> locations = null;
  private UCCurrentLocation currentLocation = null;
  /**
   * Baseline copy of Rt.rt.currentLocationAge, used only on the reused-session path to detect that
   * a fresh current location arrived.
   */
  private int currentLocationAge = 0;

  /**
   * The intent carries no WDGID extra, so handleCommandInt reads widgetId as 0 and the run only
   * refreshes the widgets.
   */
  public static void refreshWidgets(Context c) {
    c.startService(new Intent(
        "com.ralvolio.UCMobile.ACT_WDG_SETLOC_RUN", null, c,
        UCAppWidgetSetLocService.class));
  }

  @Override
  public void onStart(Intent intent, int startId) {
    UcLog.i(strIdentity, "onStart()");
    handleCommand(intent, startId);
  }

  /**
   * Not sticky, so the system does not restart a killed job; a null intent is still tolerated
   * later and treated as refresh mode.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    UcLog.i(strIdentity, "onStartCommand()");
    handleCommand(intent, startId);
    return START_NOT_STICKY;
  }

  private void handleCommand(final Intent intent, final int startId) {
    UcLog.init(this, "iLinkPro");
    UcLog.l(strIdentity, "handleCommand, startId = " + String.valueOf(startId));

    // The work runs off the main thread because it may block on the network or sleep in
    // handleWidget's polling loop.
    new Thread() {
      @Override
      public void run() {
        UncaughtExHandler.set(UCAppWidgetSetLocService.this);
        handleCommandInt(intent);
      }
    }.start();
  }

  /**
   * Returns the app's shared session only if Rt.rt exists, is logged in and initialized, and holds
   * a UMST; otherwise null, which makes handleCommandInt open its own connection.
   */
  private Umst reuseUmst() {
    if (Rt.rt == null) return null;
    if (!Rt.rt.loggedIn) return null;
    if (!Rt.rt.initialized) return null;

    if (Rt.rt.umst == null) return null;

    UcLog.i(strIdentity, "Reusing UMST");
    return Rt.rt.umst;
  }

  /**
   * Linear search by LocationId; returns null when the list was never loaded or no entry matches.
   */
  private UCLocation translateLocation(long id) {
    if (locations == null) return null;

    int i = 0;
    UCLocation loc = null;

    for (i = 0; i < locations.size(); i++) {
      loc = locations.get(i);
      if (loc.LocationId == id) return loc;
    }

    return null;
  }

  private void handleWidget() {
    // In refresh mode there is nothing to set; success(true) redraws the widget with the current
    // location.
    if (widgetId == 0) {
      // Widget update.
      // Nothing to do.
      success(true);
      return;
    }

    Cfg.LocationWidget w = cfg.getWidgetLocation(widgetId);
    
    UCCurrentLocation loc = null;
    // locationId 0 selects a fresh manual location, a positive value a predefined one, and a
    // negative value reuses the current location with the widget's availability (0 means
    // unavailable, above 0 available).
    if (w.locationId == 0) {
      // Manual location
      loc = new UCCurrentLocation();
    }
    else if (w.locationId > 0) {
      // Predefined locations      
      UCLocation src = translateLocation(w.locationId);
      if (src == null) {
        err(922); // Location does not exist.
        return;
      }

      // A scheduled location built from the widget's time option inherits the ID and default
      // availability of the matching predefined entry.
      loc = UCCurrentLocation.createScheduled(w.timeOption, umst);
      loc.LocationId = src.LocationId;
      loc.Available = src.AvailableByDefault;

      // Temporary locations carry no extension of their own here, so the extension fields come
      // from the current location.
      if (src.LocationType == UCLocation.LOCT_TEMPORARY) {
        loc.ExtId = currentLocation.ExtId;
        loc.Ext = currentLocation.Ext;
        loc.ExtType = currentLocation.ExtType;
      }
    }
    else if (w.availability >= 0) {
      // Current location
      loc = new UCCurrentLocation(currentLocation);
      // Starts from a copy of the current location so its other fields are kept while
      // prepareManual and the availability override apply.
      loc.prepareManual();
      loc.Available = (w.availability > 0);
    }

    // Set the location.
    // On success will fetch the current location.
    // On success will report success.
    //

    // When reusing the existing session, establish a baseline for the current location age.
    //
    if (threadSocket == null) currentLocationAge = Rt.rt.currentLocationAge;

    // On an own connection the outcome arrives later as SETCURRENTLOCATIONOK or
    // SETCURRENTLOCATIONFAILED in ThreadSocketSentence.
    umst.UCSetLocation(loc);

    // Reusing the existing session: wait for the refreshed current location here.
    if (threadSocket == null) {
      umst.UCGetCurrentLocation();

      // Wait until we see a new value for Rt.currentLocationAge
      //
      int attempt = 0;
      // Polls every 100 ms up to 200 times, about 20 seconds, and stops early on a changed age or
      // a logout.
      for (attempt = 0; attempt < 200; attempt++) {
        if (currentLocationAge != Rt.rt.currentLocationAge) break;
        if (!Rt.rt.loggedIn) break;   // Something happened.
        SystemClock.sleep(100L);
      }

      // No new value (a timeout, or the shared session logged out): the change is not confirmed.
      if (currentLocationAge == Rt.rt.currentLocationAge) err(923);
      else success(false);
    }

  }

  /**
   * Thin wrapper that passes this service and a null second argument to the provider's widget
   * setup.
   */
  private void setupWidgetSetLoc(int id, Cfg cfg, boolean wait, UCCurrentLocation loc, String err) {
    UCAppWidgetProviderSetLoc.setupWidgetSetLoc(this, null, id, cfg, wait, loc, err);
  }

  private void handleCommandInt(Intent intent) {
    UcLog.l(strIdentity, "handleCommandInt");

    try {
      String act = intent == null ? null :intent.getAction();
      UcLog.l(strIdentity, "doStart() Action: " + act);

      cfg = getCfg(this);

      // With a widget ID the widget is first drawn in its waiting state, before any connection is
      // tried.
      widgetId = intent == null ? 0 : intent.getIntExtra("com.ralvolio.UCMobile.WDGID", 0);


      // Widget ID is not set in widget update mode
      //
      if (widgetId != 0) {
        UcLog.l(strIdentity, "doStart() Widget ID: " + String.valueOf(widgetId));
        setupWidgetSetLoc(widgetId, cfg, true, null, null);
      } else {
        UcLog.l(strIdentity, "doStart() Widget update mode");
      }

      rc = getRc(cfg);
      umst = reuseUmst();

      if (!canAutoconnect()) {
        UcLog.l(strIdentity, "Not configured");
        err(866);
        return;
      }
  
      if (cfg.widgetDisabled) {
        UcLog.l(strIdentity, "Widget disabled");
        err(199);
        return;
      }

      // The reused session already holds locations and the current location, so the work completes
      // synchronously without a login.
      if (umst != null) {
        locations = Rt.rt.locations;
        currentLocation = Rt.rt.currentLocation;

        handleWidget();
        return;
      }
  
      // From here the flow is asynchronous: connect, then ThreadSocketConnected, the SSL test,
      // onSslStagePassed and login, then the sentences.
      threadSocket = new ThreadSocket(this, null, cfg.umstServer, cfg.umstPort, true);
      UcLog.d(strIdentity, "threadSocket created");
  
      if (cfg.useSso) {
        runSso();
      }
      else {
        connectChangePasswordFinish();
      }
    }
    catch (Exception ex) {
      UcLog.e(strIdentity, "Ex: " + ex.toString());
      err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "01"));
    }    
  }

  @Override
  protected void onSslStagePassed() {
    try {
      String aps = Integer.valueOf(VersionVerification.apiLevel()).toString();
      String platform = VersionVerification.platform(true);
      // If the package info lookup fails, version name and code stay empty and login still
      // proceeds, sending just "/".
      String ver = "";
      String vc = "";

      try {
        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        ver = pi.versionName;
        vc = String.valueOf(pi.versionCode);
      }
      catch (Exception ex2) {}
  
      // Client ID has the form AndroidWidgetSetLoc/<API level>/<platform>, and the version has the
      // form name/code.
      umst.UCLogin("AndroidWidgetSetLoc/" + aps + "/" + platform, ver + "/" + vc, cfg.ownPhone);
    }
    catch (Exception ex) {
      err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "02"));
    }
  }

  @Override
  public void ThreadSocketConnected(ThreadSocket threadSocket) {
    UcLog.i(strIdentity, "ThreadSocketConnected");
    doSslTest();
  }

  @Override
  public void ThreadSocketDisconnected(ThreadSocket threadSocket, int reason, String messageRaw) {
    String message = messageRaw == null ? "/null/" : messageRaw;
    UcLog.l(strIdentity, "ThreadSocketDisconnected, reason " + String.valueOf(reason) + ": " + message);
    // A disconnect after workDone comes from shutdownWidgetService's forced disconnect and is not
    // an error.
    if (workDone) return;
    err(741);
    return;
  }

  @Override
  public void ThreadSocketSentence(ThreadSocket socket, String cmdRaw) {
    if (stopped || workDone) {
      UcLog.l(strIdentity, "ThreadSocketSentence not connected");
      return;
    }
    
    try {
      Map mapPtrs = umst.UCResponseParse(cmdRaw);
      String cmd = mapPtrs.Get("CMD");

      UcLog.d(strIdentity, "< Cmd: " + cmd);
      
      // Before login only SSL test replies and LOGGEDIN are acted on; any other sentence is logged
      // and dropped.
      if (!authorized) {
        if (isSslTestCommand(cmd, mapPtrs)) return;

        if (cmd.equals("LOGGEDIN")) {
          UcLog.d(strIdentity, cmdRaw);
          String st = mapPtrs.Get("LOGGEDSTATUS");

          if (st.equals("PASSWORDOK")) {
            UcLog.i(strIdentity, "Logged in");
            authorized = true;

            try {
              Date dtServer = StringExt.UCDateToDate(mapPtrs.Get("SERVERTIME"), false);
              umst.timeServerSet(dtServer);
            } 
            catch (Exception ae) {
              // In case we can't parse date, ignore this. Not important.
              ;
            }

            umst.mailboxId = Long.parseLong(mapPtrs.Get("MBXID"));
            umst.setCpy(mapPtrs.Get("CPY"));
            umst.setMbx(mapPtrs.Get("MBX"));

            // The current location is always requested; all locations only when a widget is being
            // acted on, whose LOCATIONSFINISHED then calls handleWidget.
            umst.UCGetCurrentLocation();
            if (widgetId != 0) umst.UCGetAllLocations();
          }
          else if (st.equals("WRONGPASSWORD")) {
            UcLog.l(strIdentity, "Not logged in - wrong password");
            // Ban the widget until the user fixes the situation.
            cfg.widgetDisabled = true;
            // Persisting the flag makes later starts stop at the widgetDisabled check in
            // handleCommandInt until it is cleared.
            cfg.save();
            err(199);
          }
          else {
            UcLog.l(strIdentity, "Not logged in");
            err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", st));
          }
        }
        else {
          UcLog.l(strIdentity, "ThreadSocketSentence while not authorized: " + cmdRaw);
        }
        return;
      }

      // A new list on every start marker discards any earlier partial list.
      if (cmd.equals("LOCATIONSSTARTED")) {
        locations = new Vector<UCLocation>();
      }
      else if (cmd.equals("LOCATION")) {
        UCLocation loc = new UCLocation(mapPtrs);
        loc.LocationName = UCLocation.TranslateLocation(loc.LocationType, loc.LocationName, rc);
        locations.add(loc);
      }
      else if (cmd.equals("LOCATIONSFINISHED")) {
        UcLog.l(strIdentity, "Locations fetched");
        handleWidget();
      }
      else if (cmd.equals("LOCATIONCHANGED")) {
        // Location changes for other contacts are ignored; only the own mailbox's changes matter.
        long id = Long.parseLong(mapPtrs.Get("CONTACTID"));

        if (id == umst.mailboxId) {
          // A null currentLocation marks the first read-out after login; a later read-out is the
          // confirmation requested after SETCURRENTLOCATIONOK and finishes the job.
          if (currentLocation == null) {
            currentLocation = new UCCurrentLocation(mapPtrs, rc, null);
            UcLog.l(strIdentity, "Current location fetched");
            // With a widget ID the first read-out only stores the value; handleWidget waits for
            // LOCATIONSFINISHED.
            if (widgetId == 0) {
              handleWidget();
            }
          }
          else {
            currentLocation = new UCCurrentLocation(mapPtrs, rc, null);
            UcLog.l(strIdentity, "Updated location fetched");
            success(true);
            return;
          }
        }
      }
      else if (cmd.equals("SETCURRENTLOCATIONOK")) {
        // Success now depends on the actual read-out.
        umst.UCGetCurrentLocation();
      }
      else if (cmd.equals("SETCURRENTLOCATIONFAILED")) {
        err(923);
      }
    }
    catch (Exception ex) {
      UcLog.e(strIdentity, ex.toString());
      // Disconnect failures are ignored so the error is still reported.
      try{ threadSocket.ForceDisconnect(null); } catch (Exception ex2) {};
      err(rc.str(UCMobileRCBase.IDS_WIDGET_ERROR).replace("%s", "03"));
    }
  }

  private void runUi(Runnable r) {
    new Handler(getMainLooper()).post(r);
  }
  
  private void success(final boolean updateWidget) {
    // Reports only once; a later success or err call in the same run is ignored.
    if (workDone) return;
    workDone = true;

    runUi(new Runnable() {
      public void run() {
        UncaughtExHandler.set(UCAppWidgetSetLocService.this);
        UcLog.d(strIdentity, "Reporting success, widget ID: " + String.valueOf(widgetId));

        // Only a widget action notifies the user; refresh mode just redraws.
        if (widgetId != 0) {
          UCAppWidgetProvider.ntfUser(
            rc.str(UCMobileRCBase.IDS_WIDGET_LOC_SET),
            R.drawable.uccm_64, true, UCAppWidgetSetLocService.this);
        }

        if (updateWidget) {
          setupWidgetSetLoc(0, cfg, false, currentLocation, null);
        }

        shutdownWidgetService();
      }
    });
  }

  private void err(final String message) {
    if (workDone) return;
    workDone = true;

    runUi(new Runnable() {
      public void run() {
        UncaughtExHandler.set(UCAppWidgetSetLocService.this);
        UcLog.d(strIdentity, "Reporting error: " + message);

        if (widgetId != 0) {
          UCAppWidgetProvider.ntfUser(
            message, 
            R.drawable.nw_delete32, false, UCAppWidgetSetLocService.this);
        }

        // Redraws the widget out of its waiting state using the last known current location, which
        // may be null.
        setupWidgetSetLoc(widgetId, cfg, false, currentLocation, null);
        shutdownWidgetService();
      }
    });
  }

  private void shutdownWidgetService() {
    // Set again so the disconnect callback triggered just below is ignored.
    workDone = true;

    if (threadSocket != null) try {
      threadSocket.ForceDisconnect("Work done");
    }
    catch (Exception ex3) {}

    stopSelf();
  }

  /**
   * Resolves a resource ID to text through rc before reporting, so rc must already be loaded.
   */
  private void err(int err) {
    err(rc.str(err));
  }
}
