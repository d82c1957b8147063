package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvolio.UCMobile.screens.ScrNwLocationMain;
import com.ralvolio.UCMobile.screens.ScrNwPeople;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GpsTest
{
	private AppHarness h;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception
	{
		// The host's part: location allowed, the network provider on, and a debug build (the
		// package signed with the debug key, SysUtils.DEBUG_SIGNATURE_HASH), which shows the log.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		pi.signatures = new Signature[] { new Signature(new byte[] { 2, 19, 2, 7, 12, 21, 22 }) };
		h = AppHarness.start();
	}

	@After
	public void tearDown()
	{
		h.stop();
	}

	private int minutes;

	/** A minute on, the device has moved to a fix; Rt takes it at its minute's poll. */
	private void moveTo(double lat, double lon)
	{
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++minutes * 61000000000L);
		shadowOf(lm).simulateLocation(l);
		h.pump(() -> true, 0);
		h.rt.doPositioning();
		h.pump(() -> false, 500);
	}

	/**
	 * Positioning on from the location screen, a place added at the fix and given a name and a
	 * location and size (campus), a fix inside it sets that location on the server, the log shows the match; with
	 * tracking (201) the position goes to the server, again after a move; the place is deleted.
	 */
	@Test
	public void placeAtFixSetsLocationAndPositionIsReported() throws Exception
	{
		h.signIn("201", "1234");
		h.await(ScrNwPeople.class, 15000);
		moveTo(52.5200, 13.4050);
		h.section("location");
		h.await(ScrNwLocationMain.class, 2000);
		h.clickMenu("Positioning");
		h.click("Yes");
		assertTrue(h.rt.cfg.gps);
		h.rt.uiStackBackPressed();
		h.await(ScrLocationServices.class, 2000);
		assertTrue(h.server.awaitReceived("REPORTPOSITION", 3000).contains("<POSITION>1002;52.52;13.405;20.0;"));

		h.clickItem("Add location");
		h.await(ScrLocationServicesEdit.class, 1000);
		h.views(EditText.class).get(0).setText("Office");
		h.views(Spinner.class).get(0).setSelection(1);
		h.views(UcImageButton.class).get(0).performClick();
		h.pump(() -> true, 0);
		h.dialogClick("At home");
		h.rt.uiStackBackPressed();
		h.await(ScrLocationServices.class, 1000);
		assertEquals("Office", h.rt.cfg.locations.get(0).name);
		assertEquals(22, h.rt.cfg.locations.get(0).locationId);
		assertEquals(800, h.rt.cfg.locations.get(0).distance, 0);

		moveTo(52.5209, 13.4050);
		assertTrue(h.pump(() -> h.server.directory().mailbox("201").locationId == 22 && h.rt.currentLocation.LocationId == 22, 3000));
		h.clickMenu("Logs");
		h.await(ScrLocationServicesLog.class, 1000);
		assertTrue(h.texts().toString(), h.texts().stream().anyMatch(t -> t.contains("Match: \"Office\"")));
		h.rt.uiStackBackPressed();

		moveTo(52.5400, 13.4050);
		assertTrue(h.pump(() -> h.server.received("REPORTPOSITION").size() == 2, 3000));
		assertTrue(h.server.directory().mailbox("201").position.startsWith("52.54;"));
		assertEquals(22, h.server.directory().mailbox("201").locationId);

		h.await(ScrLocationServices.class, 1000);
		h.clickItem("Office");
		h.clickMenu("Delete");
		h.dialogClick("Delete");
		h.await(ScrLocationServices.class, 1000);
		assertTrue(h.rt.cfg.locations.isEmpty());
		assertTrue(h.texts().toString(), !h.texts().contains("Office"));
	}
}
