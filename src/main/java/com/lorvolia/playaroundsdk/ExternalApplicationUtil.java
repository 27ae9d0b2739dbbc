package com.lorvolia.playaroundsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Static helpers for checking and launching other installed applications by package name.
 */
public class ExternalApplicationUtil {
	
	/**
	 * Opens the launch activity of the application with the given package name; does nothing when
	 * the package has no launch activity.
	 * @param context The application context
	 * @param packageName The package name of the application to open
	 */
	public static void openAppMainActivity(final Context context, final String packageName) {
	    Log.e("PlayAround", (packageName == null?"No package name":packageName));

		final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			context.startActivity(launchIntent);
		}
	}
	
	/**
	 * Returns true if the application is installed, false else
	 * @param context The application context
	 * @param packageName The package name of the application to know if it is installed
	 */
	public static boolean isAppInstalled(final Context context, final String packageName){
		final PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try{
			// Only whether this lookup throws matters; the returned PackageInfo is discarded, and
			// NameNotFoundException means the package is not installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
}
