package com.ralvolio.UCMobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The geo match of a fix with the saved places (about 111 m to 0.001 degree of latitude). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocationMatchInfoTest
{
	private static Location fix(double lat)
	{
		Location l = new Location("network");
		l.setLatitude(lat);
		l.setLongitude(13.4);
		l.setAccuracy(20);
		return l;
	}

	private static Cfg.LocationDefinition place(double lat, float radius)
	{
		Cfg.LocationDefinition d = new Cfg.LocationDefinition(fix(lat));
		d.distance = radius;
		return d;
	}

	@Test
	public void insideTheRadiusWithTheAccuraciesOutsideNot()
	{
		Cfg.LocationDefinition office = place(52.5, 150);
		// 178 m away, less 20 + 20 m of accuracy: 138 m, inside 150 m
		assertNotNull(LocationMatchInfo.getMatch(office, fix(52.5016), true));
		assertNull(LocationMatchInfo.getMatch(office, fix(52.5016), false));
		// 278 m away: 238 m, outside
		assertNull(LocationMatchInfo.getMatch(office, fix(52.5025), true));
	}

	@Test
	public void nearerOfTwoPlacesWinsUnlessTooClose()
	{
		Cfg.LocationDefinition a = place(52.5, 800), b = place(52.503, 800);
		Location nearA = fix(52.5005);
		LocationMatchInfo ma = LocationMatchInfo.getMatch(a, nearA, true), mb = LocationMatchInfo.getMatch(b, nearA, true);
		assertSame(a, ma.refine(mb).locDef);
		assertSame(a, mb.refine(ma).locDef);
		// halfway: the distances differ by less than the fix accuracy
		Location between = fix(52.5015);
		assertNull(LocationMatchInfo.getMatch(a, between, true).refine(LocationMatchInfo.getMatch(b, between, true)));
	}
}
