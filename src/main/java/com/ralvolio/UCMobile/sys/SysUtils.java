/*
 * Static helpers that run a Runnable on an AsyncTask background thread and decide whether the
 * running app counts as a debug build. One check uses the manifest debuggable flag plus the
 * version name; the other compares the hash codes of the signing certificates. The methods share
 * no state and need no call order.
 */
package com.ralvolio.UCMobile.sys;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.ralvolio.UCMobile.base.Convert;

public class SysUtils {
	
	/**
	 * Wraps the runnable in a one-off AsyncTask whose doInBackground only runs it and returns
	 * null, so nothing comes back to the caller.
	 */
	public static final void runAsync(final Runnable runnable) {
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				runnable.run();
				return null;
			}
		}.execute();
	}
	

	/**
	 * A null context or any exception while reading package info gives false. Example: version
	 * name 3.1.7 without the debuggable flag splits into three parts and build 7 is odd, so the
	 * result is true; 3.1.8 gives false, and a build of 0 or less leaves it false.
	 */
	public static boolean debuggable(Context baseContext) {
		if (baseContext == null) return false;
		try {
			PackageInfo packinfo = baseContext.getPackageManager().getPackageInfo(baseContext.getPackageName(), 0);
			boolean ret = (packinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
			if(!ret) {
				// An odd build number in the version name also marks a debug build
				final String [] versions = packinfo.versionName.split("\\.");
				if(versions.length >= 3) {
					int build = Convert.tryParseInt(versions[2], 0);
					if(build > 0) ret = (build & 1) > 0;
				}
			}
			return ret;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	protected final static int DEBUG_SIGNATURE_HASH = -231127946;
	
	/**
	 * @return true if app built using debug certificate, false otherwise
	 */
	public static boolean isDebugBuild(Context context) {
		try {
			final PackageManager pm = context.getPackageManager();
			final Signature[] signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (int i = 0; i < signatures.length; i++) {
				if (signatures[i].hashCode() == DEBUG_SIGNATURE_HASH) return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

}
