package com.ralvolio.UCMobile.ui;

import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * View helpers. Layouts mark views with a String tag of ';'-separated entries, each a name or a
 * name=value pair, e.g. android:tag="button;act=people".
 */
public class Ui {
	// Views in the tree of root (root included) whose tag has an entry of that name.
	public static ArrayList<View> getViewsByTag(View root, String name) {
		ArrayList<View> result = new ArrayList<View>();
		collectByTag(root, name, result);
		return result;
	}

	private static void collectByTag(View v, String name, ArrayList<View> result) {
		if (hasTagEntry(v, name))
			result.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				collectByTag(vg.getChildAt(i), name, result);
		}
	}

	private static boolean hasTagEntry(View v, String name) {
		Object tag = v.getTag();
		if (!(tag instanceof String))
			return false;
		for (String entry : ((String) tag).split(";")) {
			int eq = entry.indexOf('=');
			if ((eq < 0 ? entry : entry.substring(0, eq)).trim().equals(name))
				return true;
		}
		return false;
	}

	// The value of the entry key=value in the tag of v, or null.
	public static String getTagValue(View v, String key) {
		Object tag = v.getTag();
		if (!(tag instanceof String))
			return null;
		for (String entry : ((String) tag).split(";")) {
			int eq = entry.indexOf('=');
			if (eq >= 0 && entry.substring(0, eq).trim().equals(key))
				return entry.substring(eq + 1).trim();
		}
		return null;
	}

	public static void setVisibilityByTag(View root, String name, int visibility) {
		ArrayList<View> views = getViewsByTag(root, name);
		for (int i = 0; i < views.size(); i++)
			views.get(i).setVisibility(visibility);
	}

	// Time of day of a timestamp (ms), with the date in front when date is true.
	public static String formatTime(long timestamp, boolean date) {
		DateFormat df = date ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) : DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(new Date(timestamp));
	}
}
