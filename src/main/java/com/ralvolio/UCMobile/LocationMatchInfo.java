package com.ralvolio.UCMobile;

import android.location.Location;

// A geo location definition a GPS fix was matched with (or bound to), and how far the fix is
// from its centre. Rt keeps the current one and applies its location once (locDefApplied).
public class LocationMatchInfo {
	public Cfg.LocationDefinition locDef;
	public String description;
	public boolean reportAsMatched = false;
	public boolean locDefApplied = false;

	private float distance;
	private float fixAccuracy;

	private LocationMatchInfo(Cfg.LocationDefinition locDef, Location fix, String description) {
		this.locDef = locDef;
		this.description = description;
		this.distance = fix.distanceTo(locDef.getSystemLocation(fix.getProvider()));
		this.fixAccuracy = fix.getAccuracy();
	}

	// The match of the fix with the definition, or null when the fix is outside its radius. With
	// withAccuracy the fix and definition accuracies widen the radius.
	public static LocationMatchInfo getMatch(Cfg.LocationDefinition locDef, Location fix, boolean withAccuracy) {
		if (locDef == null || fix == null)
			return null;
		LocationMatchInfo lmi = new LocationMatchInfo(locDef, fix, "\"" + locDef.name + "\" " + locDef.locationDescription(fix));
		float d = lmi.distance;
		if (withAccuracy)
			d -= fix.getAccuracy() + locDef.accuracy;
		return d <= locDef.distance ? lmi : null;
	}

	// The definition bound to the fix without matching, e.g. 'other' when nothing matched.
	public static LocationMatchInfo getBound(Cfg.LocationDefinition locDef, Location fix, String name) {
		return new LocationMatchInfo(locDef, fix, name + ": " + Cfg.LocationDefinition.fixDescription(fix));
	}

	// Of two matches of one fix, the one whose centre is nearer; null when the difference is
	// within the fix accuracy, so the two cannot be told apart.
	public LocationMatchInfo refine(LocationMatchInfo other) {
		if (Math.abs(distance - other.distance) <= Math.max(fixAccuracy, other.fixAccuracy))
			return null;
		return distance < other.distance ? this : other;
	}
}
