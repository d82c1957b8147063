package com.ralvolio.UCMobile;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

// Runtime permissions: checks, request codes and the routing of request results.
public final class App
{
	public interface IPermissionCallbackSimple
	{
		void onPermissionResult(boolean allGranted);
	}

	public interface IPermissionRequest
	{
		void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	private static int permissionRequestCode = 0;

	private App()
	{
	}

	public static boolean checkPermissionsGranted(Context context, String[] permissions)
	{
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	// A new code for each request; the support library accepts only the lower 16 bits.
	public static synchronized int getPermissionRequestCode()
	{
		permissionRequestCode = (permissionRequestCode % 0xffff) + 1;
		return permissionRequestCode;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void onRequestPermissionsResult(IPermissionRequest request, int requestCode, String[] permissions, int[] grantResults)
	{
		request.onPermissionsResult(requestCode, permissions, grantResults);
	}

	// An empty result means the request was cancelled, which counts as not granted.
	public static boolean arePermissionResultsAllGranted(int[] grantResults)
	{
		if (grantResults == null || grantResults.length == 0)
			return false;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
}
