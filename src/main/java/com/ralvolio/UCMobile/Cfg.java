/*
 * Holds the application settings as public fields and moves them between memory and the app's
 * private SharedPreferences file. loadEx reads each key with the field's current value as its
 * default. save clears the file and writes every persistent field again, so a key that save does
 * not write is gone after the next save. The nested types (location definitions, widget bindings,
 * recent lists, protocol flags) each write their own keys under a prefix that Cfg hands them. The
 * load, save and mailbox-set methods synchronize on the Cfg instance; the location list and the
 * recent lists also lock themselves.
 */
package com.ralvolio.UCMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.esna.log.UcLog;
import com.ralvolio.UCMobile.sys.SysUtils;
import com.ralvolio.UCMobile.ucobjects.UCCurrentLocation;
import com.ralvolio.UCMobile.ucobjects.UCLocation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

// The application settings, kept in the app's private SharedPreferences. load() reads them,
// save() writes all of them back.
public class Cfg
{
	private static final String strIdentity = "UC.Cfg";
	private static final String PREFS = "cfg";

	/**
	 * Used only to reach the preferences file and the debug-build check.
	 */
	private final Context context;

	// connection and account
	public String umstServer = "";
	public int umstPort = 0;
	public String userMailbox = "";
	public String userCompany = "";
	public String userPassword = "";
	public boolean useSso = false;
	public String tmpUcTokenNonPersistent = null; // never saved
	public String ownPhone = "";
	public String ownPhoneDetected = "";
	public String installationId = "";
	public int langCurrent = -1; // -1: none chosen
	public boolean loggedIn = false;
	public boolean startOnBoot = false;
	public boolean widgetDisabled = false;
	public String oem = "";
	public String seachCacheBuiltFor = "";
	public long searchCacheLastUpdate = 0;
	public String smartCallsKey = "", smartCallsHash = ""; // never saved
	/**
	 * The account last logged in with; checkResetConnectionSpecific compares against it, and it is
	 * saved with the rest.
	 */
	private String connectionKey = "";

	// dialing: callBackKind 0 registered phone, 1 specified number, 2 own phone, 4 current location
	public int callBackKind = 4;
	public boolean callBackShowEachTime = true;
	public boolean callBackAllowDirect = false;
	public long callBackRegistered = 0;
	public String callBackSpecified = "";
	public boolean callBackAutoanswer = false;
	public String callBackAutoanswerFrom = "";
	public boolean callOutboundControl = false;
	public String tmpPhone = "";
	public int callHistoryMask = 0;

	// voice mail
	public boolean aaAskPassword = false;
	public boolean aaShowSettings = true;
	public String aaNumber = "";

	// notifications
	public boolean ntfLantalk = true;
	public boolean ntfNewCall = true;
	public boolean ntfMwi = true;
	public boolean notificationPopup = true;
	public boolean statusBarIcon = true;

	// positioning: gpsProviders bits 1 GPS, 2 network; gpsPollPeriod in minutes
	public boolean gps = false;
	public int gpsProviders = 2;
	public int gpsPollPeriod = 1;
	public float gpsAccuracy = Float.MAX_VALUE;
	public boolean gpsVerbose = false;
	public boolean gpsLogAutorefresh = false;
	public boolean suppressSpatialTrackingNotice = false;
	/**
	 * save and getLocationIntersections lock the Vector itself, while loadEx refills it under the
	 * Cfg lock alone.
	 */
	public final Vector<LocationDefinition> locations = new Vector<LocationDefinition>();
	// What to set when no definition matches the fix ("other")
	public final LocationDefinition locationUndefined = new LocationDefinition();

	public final RecentItems recentDials = new RecentItems();
	public final RecentItems recentMailboxes = new RecentItems();
	public final ProtoMobileExtensions protoMobileExtensions = new ProtoMobileExtensions();

	/**
	 * Mailbox ids switched on for notifications and for the widget. They are stored as
	 * comma-joined text, e.g. {12, 7} becomes "12,7" in whatever order the set yields.
	 */
	private final HashSet<Long> mailboxesNotify = new HashSet<Long>();
	private final HashSet<Long> mailboxesWidget = new HashSet<Long>();
	/**
	 * Set-location widget bindings keyed by widget id; the id list goes under "widgets" and each
	 * entry under "widget<id>.".
	 */
	private final Hashtable<Integer, LocationWidget> widgets = new Hashtable<Integer, LocationWidget>();

	public Cfg(Context context)
	{
		this.context = context;
	}

	/**
	 * Looked up on each use rather than kept in a field.
	 */
	private SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void load()
	{
		// Drops loadEx's result; a failure is only logged.
		loadEx(false);
	}

	// Fields keep their defaults where nothing is stored. Returns false if reading failed;
	// quiet leaves the failure unlogged.
	public synchronized boolean loadEx(boolean quiet)
	{
		// Any exception ends the load early, such as a stored value of another type than the
		// getter expects or a non-numeric id in a comma list. Fields read so far keep their new
		// values, and the rest keep what they had.
		try
		{
			SharedPreferences p = prefs();
			// Each getter takes the field's current value as its default, so a missing key leaves
			// the field as it is: the declared default on a fresh Cfg, or the previous value on a
			// reload.
			umstServer = p.getString("umstServer", umstServer);
			umstPort = p.getInt("umstPort", umstPort);
			userMailbox = p.getString("userMailbox", userMailbox);
			userCompany = p.getString("userCompany", userCompany);
			userPassword = p.getString("userPassword", userPassword);
			useSso = p.getBoolean("useSso", useSso);
			ownPhone = p.getString("ownPhone", ownPhone);
			ownPhoneDetected = p.getString("ownPhoneDetected", ownPhoneDetected);
			installationId = p.getString("installationId", installationId);
			langCurrent = p.getInt("langCurrent", langCurrent);
			loggedIn = p.getBoolean("loggedIn", loggedIn);
			startOnBoot = p.getBoolean("startOnBoot", startOnBoot);
			widgetDisabled = p.getBoolean("widgetDisabled", widgetDisabled);
			oem = p.getString("oem", oem);
			seachCacheBuiltFor = p.getString("seachCacheBuiltFor", seachCacheBuiltFor);
			searchCacheLastUpdate = p.getLong("searchCacheLastUpdate", searchCacheLastUpdate);
			connectionKey = p.getString("connectionKey", connectionKey);

			callBackKind = p.getInt("callBackKind", callBackKind);
			callBackShowEachTime = p.getBoolean("callBackShowEachTime", callBackShowEachTime);
			callBackAllowDirect = p.getBoolean("callBackAllowDirect", callBackAllowDirect);
			callBackRegistered = p.getLong("callBackRegistered", callBackRegistered);
			callBackSpecified = p.getString("callBackSpecified", callBackSpecified);
			callBackAutoanswer = p.getBoolean("callBackAutoanswer", callBackAutoanswer);
			callBackAutoanswerFrom = p.getString("callBackAutoanswerFrom", callBackAutoanswerFrom);
			callOutboundControl = p.getBoolean("callOutboundControl", callOutboundControl);
			tmpPhone = p.getString("tmpPhone", tmpPhone);
			callHistoryMask = p.getInt("callHistoryMask", callHistoryMask);

			aaAskPassword = p.getBoolean("aaAskPassword", aaAskPassword);
			aaShowSettings = p.getBoolean("aaShowSettings", aaShowSettings);
			aaNumber = p.getString("aaNumber", aaNumber);

			ntfLantalk = p.getBoolean("ntfLantalk", ntfLantalk);
			ntfNewCall = p.getBoolean("ntfNewCall", ntfNewCall);
			ntfMwi = p.getBoolean("ntfMwi", ntfMwi);
			notificationPopup = p.getBoolean("notificationPopup", notificationPopup);
			statusBarIcon = p.getBoolean("statusBarIcon", statusBarIcon);

			gps = p.getBoolean("gps", gps);
			gpsProviders = p.getInt("gpsProviders", gpsProviders);
			gpsPollPeriod = p.getInt("gpsPollPeriod", gpsPollPeriod);
			gpsAccuracy = p.getFloat("gpsAccuracy", gpsAccuracy);
			gpsVerbose = p.getBoolean("gpsVerbose", gpsVerbose);
			gpsLogAutorefresh = p.getBoolean("gpsLogAutorefresh", gpsLogAutorefresh);
			suppressSpatialTrackingNotice = p.getBoolean("suppressSpatialTrackingNotice", suppressSpatialTrackingNotice);

			// Cleared before refilling so a reload does not append duplicates; entries sit under
			// "location0.", "location1." and so on, counted by the "locations" key.
			locations.clear();
			int n = p.getInt("locations", 0);
			for (int i = 0; i < n; i++)
			{
				LocationDefinition d = new LocationDefinition();
				d.load(p, "location" + i + ".");
				locations.add(d);
			}
			locationUndefined.load(p, "locationUndefined.");

			recentDials.load(p, "recentDials");
			recentMailboxes.load(p, "recentMailboxes");
			protoMobileExtensions.load(p);

			loadIds(p.getString("mailboxesNotify", ""), mailboxesNotify);
			loadIds(p.getString("mailboxesWidget", ""), mailboxesWidget);

			// Ids come back as Long from the shared parser and are narrowed to int keys, matching
			// the Integer keys that save wrote them from.
			widgets.clear();
			HashSet<Long> ids = new HashSet<Long>();
			loadIds(p.getString("widgets", ""), ids);
			for (Long id : ids)
			{
				LocationWidget w = new LocationWidget();
				w.load(p, "widget" + id + ".");
				widgets.put(id.intValue(), w);
			}
			return true;
		}
		catch (Exception ex)
		{
			if (!quiet)
				UcLog.e(strIdentity, "load() failed: " + ex.toString());
			return false;
		}
	}

	public synchronized void save()
	{
		// clear() drops every stored key first, so only what is written below survives the commit;
		// tmpUcTokenNonPersistent, smartCallsKey and smartCallsHash are not among them.
		SharedPreferences.Editor e = prefs().edit().clear();
		e.putString("umstServer", umstServer);
		e.putInt("umstPort", umstPort);
		e.putString("userMailbox", userMailbox);
		e.putString("userCompany", userCompany);
		e.putString("userPassword", userPassword);
		e.putBoolean("useSso", useSso);
		e.putString("ownPhone", ownPhone);
		e.putString("ownPhoneDetected", ownPhoneDetected);
		e.putString("installationId", installationId);
		e.putInt("langCurrent", langCurrent);
		e.putBoolean("loggedIn", loggedIn);
		e.putBoolean("startOnBoot", startOnBoot);
		e.putBoolean("widgetDisabled", widgetDisabled);
		e.putString("oem", oem);
		e.putString("seachCacheBuiltFor", seachCacheBuiltFor);
		e.putLong("searchCacheLastUpdate", searchCacheLastUpdate);
		e.putString("connectionKey", connectionKey);

		e.putInt("callBackKind", callBackKind);
		e.putBoolean("callBackShowEachTime", callBackShowEachTime);
		e.putBoolean("callBackAllowDirect", callBackAllowDirect);
		e.putLong("callBackRegistered", callBackRegistered);
		e.putString("callBackSpecified", callBackSpecified);
		e.putBoolean("callBackAutoanswer", callBackAutoanswer);
		e.putString("callBackAutoanswerFrom", callBackAutoanswerFrom);
		e.putBoolean("callOutboundControl", callOutboundControl);
		e.putString("tmpPhone", tmpPhone);
		e.putInt("callHistoryMask", callHistoryMask);

		e.putBoolean("aaAskPassword", aaAskPassword);
		e.putBoolean("aaShowSettings", aaShowSettings);
		e.putString("aaNumber", aaNumber);

		e.putBoolean("ntfLantalk", ntfLantalk);
		e.putBoolean("ntfNewCall", ntfNewCall);
		e.putBoolean("ntfMwi", ntfMwi);
		e.putBoolean("notificationPopup", notificationPopup);
		e.putBoolean("statusBarIcon", statusBarIcon);

		e.putBoolean("gps", gps);
		e.putInt("gpsProviders", gpsProviders);
		e.putInt("gpsPollPeriod", gpsPollPeriod);
		e.putFloat("gpsAccuracy", gpsAccuracy);
		e.putBoolean("gpsVerbose", gpsVerbose);
		e.putBoolean("gpsLogAutorefresh", gpsLogAutorefresh);
		e.putBoolean("suppressSpatialTrackingNotice", suppressSpatialTrackingNotice);

		// Locking the Vector's monitor keeps out its own synchronized methods, so the stored count
		// and the written entries match.
		synchronized (locations)
		{
			e.putInt("locations", locations.size());
			for (int i = 0; i < locations.size(); i++)
				locations.get(i).save(e, "location" + i + ".");
		}
		locationUndefined.save(e, "locationUndefined.");

		recentDials.save(e, "recentDials");
		recentMailboxes.save(e, "recentMailboxes");
		protoMobileExtensions.save(e);

		e.putString("mailboxesNotify", joinIds(mailboxesNotify));
		e.putString("mailboxesWidget", joinIds(mailboxesWidget));

		e.putString("widgets", joinIds(widgets.keySet()));
		for (java.util.Map.Entry<Integer, LocationWidget> w : widgets.entrySet())
			w.getValue().save(e, "widget" + w.getKey() + ".");

		// commit writes synchronously and returns false on failure; the fields in memory stay as
		// they are either way.
		if (!e.commit())
			UcLog.e(strIdentity, "save() failed");
	}

	/**
	 * Takes both the Long sets and the Integer key set of widgets; an empty collection yields "".
	 */
	private static String joinIds(Iterable<? extends Number> ids)
	{
		StringBuilder s = new StringBuilder();
		for (Number id : ids)
		{
			if (s.length() > 0)
				s.append(',');
			s.append(id.longValue());
		}
		return s.toString();
	}

	private static void loadIds(String joined, HashSet<Long> ids)
	{
		ids.clear();
		// Splitting "" yields one empty piece, which the length check skips, so an empty string
		// gives an empty set; any other non-number makes Long.valueOf throw, and loadEx catches
		// that.
		for (String id : joined.split(","))
		{
			if (id.length() > 0)
				ids.add(Long.valueOf(id));
		}
	}

	// A login under another mailbox@company drops what refers to the previous account's
	// mailboxes and phones.
	public synchronized void checkResetConnectionSpecific(String key)
	{
		// The first call on a fresh config, with connectionKey still "", resets for any non-empty
		// key.
		if (key.equals(connectionKey))
			return;
		UcLog.i(strIdentity, "New connection " + key + ", resetting connection specific settings");
		connectionKey = key;
		recentDials.items.clear();
		recentMailboxes.items.clear();
		mailboxesNotify.clear();
		mailboxesWidget.clear();
		// Zero drops the registered phone chosen under the previous account.
		callBackRegistered = 0;
		// Written at once so a restart does not bring back the old account's entries.
		save();
	}

	public synchronized boolean mailboxShouldNotify(long mailboxId)
	{
		return mailboxesNotify.contains(mailboxId);
	}

	public synchronized boolean mailboxCanWorkWithWidget(long mailboxId)
	{
		return mailboxesWidget.contains(mailboxId);
	}

	// Flips the setting; returns the new state.
	public synchronized boolean mailboxSwitchNotifications(long mailboxId)
	{
		return switchId(mailboxesNotify, mailboxId);
	}

	// Flips the setting; returns the new state.
	public synchronized boolean mailboxSwitchWidget(long mailboxId)
	{
		return switchId(mailboxesWidget, mailboxId);
	}

	private static boolean switchId(HashSet<Long> ids, long id)
	{
		// remove reports whether the id was there: if it was, the setting is now off (false); if
		// not, it is added and now on (true).
		if (ids.remove(id))
			return false;
		ids.add(id);
		return true;
	}

	// An unknown widget gets an unconfigured entry.
	public LocationWidget getWidgetLocation(int widgetId)
	{
		// The fallback is not stored: changes to it are lost unless passed back through
		// setWidgetLocation before save.
		LocationWidget w = widgets.get(widgetId);
		return w != null ? w : new LocationWidget();
	}

	public void setWidgetLocation(int widgetId, LocationWidget widget)
	{
		widgets.put(widgetId, widget);
	}

	// Pairs of definitions whose areas overlap, as the given provider places them.
	public Vector<LocationDefinition[]> getLocationIntersections(String provider)
	{
		Vector<LocationDefinition[]> rv = new Vector<LocationDefinition[]>();
		synchronized (locations)
		{
			// Each unordered pair is tested once, since j starts after i. Two circles overlap when
			// their centres are closer than the radii added: radii 150 and 150 with centres 250 m
			// apart give 250 < 300, a pair, while 300 m apart does not count. Accuracy plays no
			// part in distanceTo.
			for (int i = 0; i < locations.size(); i++)
			{
				LocationDefinition a = locations.get(i);
				for (int j = i + 1; j < locations.size(); j++)
				{
					LocationDefinition b = locations.get(j);
					if (a.getSystemLocation(provider).distanceTo(b.getSystemLocation(provider)) < a.distance + b.distance)
						rv.add(new LocationDefinition[] { a, b });
				}
			}
		}
		return rv;
	}

	// The OEM the server reported at login; null for the default ("0") or none.
	public String getOemName()
	{
		// Examples: null, "" and "0" give null; any other text is returned as it is.
		return (oem == null || oem.length() == 0 || oem.equals("0")) ? null : oem;
	}

	public boolean testingExtensions()
	{
		// Follows SysUtils.isDebugBuild for this context; no stored setting is involved.
		return SysUtils.isDebugBuild(context);
	}

	// A GPS geo-location: a circle (centre, radius "distance" in meters) and the location to set
	// inside it (locationId: -1 none, 0 follow the schedule, else a location id).
	public static class LocationDefinition
	{
		public String name = "";
		public double latitude = 0;
		public double longitude = 0;
		public float accuracy = 0;
		public float distance = 150;
		public long locationId = -1;

		public LocationDefinition()
		{
		}

		/**
		 * Takes centre and accuracy from the fix; name, radius and locationId keep their defaults
		 * ("", 150, -1).
		 */
		public LocationDefinition(Location fix)
		{
			latitude = fix.getLatitude();
			longitude = fix.getLongitude();
			accuracy = fix.getAccuracy();
		}

		public Location getSystemLocation(String provider)
		{
			// The provider only labels the new Location; distanceTo uses the coordinates.
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setAccuracy(accuracy);
			return l;
		}

		public static String fixDescription(Location fix)
		{
			if (fix == null)
				return "no fix";
			return String.format(Locale.US, "%s %.6f, %.6f +-%.0f m", fix.getProvider(), fix.getLatitude(), fix.getLongitude(), fix.getAccuracy());
		}

		// The definition, and with a fix its distance from it.
		public String locationDescription(Location fix)
		{
			// Locale.US keeps the decimal point a dot whatever the device language; the distance
			// uses a Location built with the fix's own provider.
			String s = String.format(Locale.US, "%.6f, %.6f +-%.0f m, radius %.0f m", latitude, longitude, accuracy, distance);
			if (fix != null)
				s += String.format(Locale.US, ", distance %.0f m", fix.distanceTo(getSystemLocation(fix.getProvider())));
			return s;
		}

		@Override
		public String toString()
		{
			return "\"" + name + "\" " + locationDescription(null) + ", location " + locationId;
		}

		void save(SharedPreferences.Editor e, String key)
		{
			e.putString(key + "name", name);
			// SharedPreferences has no double type; the raw bits in a long keep full precision
			// where a float would lose digits, and load reverses them with longBitsToDouble.
			e.putLong(key + "latitude", Double.doubleToRawLongBits(latitude));
			e.putLong(key + "longitude", Double.doubleToRawLongBits(longitude));
			e.putFloat(key + "accuracy", accuracy);
			e.putFloat(key + "distance", distance);
			e.putLong(key + "locationId", locationId);
		}

		void load(SharedPreferences p, String key)
		{
			name = p.getString(key + "name", name);
			latitude = Double.longBitsToDouble(p.getLong(key + "latitude", Double.doubleToRawLongBits(latitude)));
			longitude = Double.longBitsToDouble(p.getLong(key + "longitude", Double.doubleToRawLongBits(longitude)));
			accuracy = p.getFloat(key + "accuracy", accuracy);
			distance = p.getFloat(key + "distance", distance);
			locationId = p.getLong(key + "locationId", locationId);
		}
	}

	// A named location change: locationId 0 follows the schedule, > 0 sets that location,
	// otherwise availability (0/1, -1 unset) or an extension applies; timeOption is a
	// UCCurrentLocation.LPT_* value.
	public static class LocationSetBase
	{
		public String name = "";
		public long locationId = -1;
		public int availability = -1;
		public int timeOption = UCCurrentLocation.LPT_UNTIL_CHANGE;
		public long extensionId = 0;
		public UCLocation runtimeLocation = null; // never saved

		void save(SharedPreferences.Editor e, String key)
		{
			e.putString(key + "name", name);
			e.putLong(key + "locationId", locationId);
			e.putInt(key + "availability", availability);
			e.putInt(key + "timeOption", timeOption);
			e.putLong(key + "extensionId", extensionId);
		}

		void load(SharedPreferences p, String key)
		{
			name = p.getString(key + "name", name);
			locationId = p.getLong(key + "locationId", locationId);
			availability = p.getInt(key + "availability", availability);
			timeOption = p.getInt(key + "timeOption", timeOption);
			extensionId = p.getLong(key + "extensionId", extensionId);
		}
	}

	// The location change bound to a set-location widget.
	public static class LocationWidget extends LocationSetBase
	{
		public int imageId = 0;
		public boolean configured = false;

		/**
		 * Copies only the base fields: this widget's imageId and configured stay, and
		 * runtimeLocation ends up referring to the same object as in src.
		 */
		public void copyFrom(LocationSetBase src)
		{
			name = src.name;
			locationId = src.locationId;
			availability = src.availability;
			timeOption = src.timeOption;
			extensionId = src.extensionId;
			runtimeLocation = src.runtimeLocation;
		}

		@Override
		void save(SharedPreferences.Editor e, String key)
		{
			// Base keys first, then the two widget keys under the same prefix, e.g.
			// "widget5.imageId".
			super.save(e, key);
			e.putInt(key + "imageId", imageId);
			e.putBoolean(key + "configured", configured);
		}

		@Override
		void load(SharedPreferences p, String key)
		{
			super.load(p, key);
			imageId = p.getInt(key + "imageId", imageId);
			configured = p.getBoolean(key + "configured", configured);
		}
	}

	// A recent entry: data is what gets dialed or searched (a trailing ':' marks a mailbox
	// number), title what is shown.
	public static class RecentItem
	{
		public String data;
		public String title;
		public long mbxId;
		public long time;

		@Override
		public String toString()
		{
			return title;
		}
	}

	// Recent entries, one per data value.
	public static class RecentItems
	{
		public final Vector<RecentItem> items = new Vector<RecentItem>();

		// Moves the entry for data (a new one if missing) to the top as the latest.
		public synchronized void updateRecentItem(String data, String title, long mbxId)
		{
			// Linear search by equal data; a hit is removed so it can go back in at index 0.
			// Example: [A, B, C] updated with B becomes [B, A, C], and a new D gives [D, A, B, C].
			RecentItem item = null;
			for (int i = 0; i < items.size(); i++)
			{
				if (items.get(i).data.equals(data))
				{
					item = items.remove(i);
					break;
				}
			}
			if (item == null)
			{
				item = new RecentItem();
				item.data = data;
			}
			// An empty or null title falls back to the data, so the entry shows that instead of a
			// blank.
			item.title = title == null || title.length() == 0 ? data : title;
			item.mbxId = mbxId;
			item.time = System.currentTimeMillis();
			items.add(0, item);
		}

		// Latest first
		public synchronized void sortRecentItems()
		{
			Collections.sort(items, new Comparator<RecentItem>()
			{
				public int compare(RecentItem a, RecentItem b)
				{
					// Compares instead of subtracting, since the difference of two long times cast
					// to int could overflow. Collections.sort is stable, so entries with equal
					// times keep their order.
					return a.time == b.time ? 0 : (a.time > b.time ? -1 : 1);
				}
			});
		}

		public synchronized void truncate(int max)
		{
			// setSize keeps the first max entries and drops the tail, which after an update or
			// sort holds the oldest.
			if (items.size() > max)
				items.setSize(max);
		}

		// The count, at most max
		public int size(int max)
		{
			return Math.min(items.size(), max);
		}

		synchronized void save(SharedPreferences.Editor e, String key)
		{
			// With key "recentDials" the count is at "recentDials" and entry 0 at
			// "recentDials0.data", "recentDials0.title" and so on.
			e.putInt(key, items.size());
			for (int i = 0; i < items.size(); i++)
			{
				RecentItem item = items.get(i);
				String k = key + i + ".";
				e.putString(k + "data", item.data);
				e.putString(k + "title", item.title);
				e.putLong(k + "mbxId", item.mbxId);
				e.putLong(k + "time", item.time);
			}
		}

		synchronized void load(SharedPreferences p, String key)
		{
			// Cleared first so a reload replaces rather than appends; a missing entry key reads as
			// "" or 0.
			items.clear();
			int n = p.getInt(key, 0);
			for (int i = 0; i < n; i++)
			{
				RecentItem item = new RecentItem();
				String k = key + i + ".";
				item.data = p.getString(k + "data", "");
				item.title = p.getString(k + "title", "");
				item.mbxId = p.getLong(k + "mbxId", 0);
				item.time = p.getLong(k + "time", 0);
				items.add(item);
			}
		}
	}

	// Features the server offers after its PROTO sentence; umstGetCmd() tells it which are on.
	public static class ProtoMobileExtensions
	{
		public static class Flag
		{
			/**
			 * Both start true, so a flag that was neither loaded nor changed counts as on and as
			 * already sent.
			 */
			public boolean value = true;
			private boolean sent = true;
			private final String tag;

			Flag(String tag)
			{
				this.tag = tag;
			}
		}

		public final Flag mwi = new Flag("MWI");
		public final Flag ntfOnline = new Flag("NTFONLINE");
		public final Flag ntfPhone = new Flag("NTFPHONE");
		public final Flag ntfLocation = new Flag("NTFLOCATION");
		public final Flag ntfTyping = new Flag("NTFTYPING");
		public final Flag callman = new Flag("CALLMAN");
		/**
		 * This order fixes the order of tags in umstGetCmd and the flags that isChanged, save and
		 * load go through.
		 */
		private final Flag[] flags = { mwi, ntfOnline, ntfPhone, ntfLocation, ntfTyping, callman };

		// True when a flag differs from what was last sent.
		public boolean isChanged()
		{
			for (Flag f : flags)
			{
				// True from the moment a caller changes value until umstGetCmd marks it as sent.
				if (f.value != f.sent)
					return true;
			}
			return false;
		}

		// The command carrying all flags, e.g. <CMD>MOBILEEXTENSIONS</CMD><MWI>1</MWI>...; the
		// flags count as sent from here on.
		public String umstGetCmd()
		{
			StringBuilder s = new StringBuilder("<CMD>MOBILEEXTENSIONS</CMD>");
			for (Flag f : flags)
			{
				s.append('<').append(f.tag).append('>').append(f.value ? '1' : '0').append("</").append(f.tag).append('>');
				// Marked as sent while the text is built, so calling this without sending the
				// result makes isChanged miss the change.
				f.sent = f.value;
			}
			return s.toString();
		}

		void save(SharedPreferences.Editor e)
		{
			// Only value is stored, under "proto" plus the tag, e.g. "protoMWI".
			for (Flag f : flags)
				e.putBoolean("proto" + f.tag, f.value);
		}

		void load(SharedPreferences p)
		{
			// sent takes the loaded value too, so isChanged is false right after a load.
			for (Flag f : flags)
				f.sent = f.value = p.getBoolean("proto" + f.tag, f.value);
		}
	}
}
