package com.lorvolia.playaroundsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains the complete integration configuration used for the pairing.
 * <br />
 * This information is used from any interaction between the integration app and PlayAround SDK.
 * 
 */
class PlayAroundConfig {
	// Public attributes
	public String mAppId;
	public String mSecretKey;
	public String mUserId;
	public String mHostUserId;
	public String mUserNickname;
	public String mAccessToken;
	
	/**
	 * Creates a new configuration based on the provided 'application id', 'application secret key' and 'user id'
	 * @param appId			the PlayAround 'application id' to use.
	 * @param secretKey		the PlayAround 'secret key' used to identify the app that started the initialization.
	 * @param userId		the 'user id' that will be used for the pairing and requests. This 'user id' should be unique
	 * in order to safely compare and filter <tt>PlayAroundUser</tt> objects in the proper context
	 */
	public PlayAroundConfig(String appId, String secretKey, String userId) {
		mAppId = appId;
		mSecretKey = secretKey;
		// The given user id is stored as the host user id; mUserId, mUserNickname and mAccessToken
		// stay null in this constructor.
		mHostUserId = userId;
	}
	
	/**
	 * Generates a {@link PlayAroundError} indicating any problem the configuration might have.
	 * @param c			Application context
	 * @return			the {@link PlayAroundError} of the configuration, or null if it is valid
	 */
	public PlayAroundError getError(final Context c) {
		// Checks run in this order and only the first failure is reported, e.g. an empty key
		// without INTERNET permission yields ERROR_INTERNET_PERMISSION_MISSING. The empty check
		// must precede the pattern check, since matching a null key throws.
		if (!hasInternetPermission(c)) {
			return new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INTERNET_PERMISSION_MISSING);
		} else if (TextUtils.isEmpty(mSecretKey)) {
			return new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INIT_EMPTY_SECRET_KEY);
		}
		else if (!isValidSecretKey(mSecretKey)) {
			return new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INIT_INCORRECT_SECRET_KEY);
		} else if (TextUtils.isEmpty(mHostUserId)) {
			return new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INIT_EMPTY_USER_ID);
		}
		
		return null;
	}
	

	/**
	 * Return a string that looks like "AppName/VersionName (system user agent details)"
	 * @return			App Agent string.
	 */
	public static String getAppAgent(Context c)
	{
		String appName = c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
		PackageInfo pInfo = null;
		// Stays empty if the package lookup fails, giving "AppName/ (...)".
		String appVersion = "";
		try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String userAgent = System.getProperty("http.agent");
		
		// Keeps http.agent from its first '(' onward: agent "VM/1.0 (Linux; U)" with app "Demo"
		// version "2.3" gives "Demo/2.3 (Linux; U)".
		String appAgent = String.format("%s/%s %s", appName, appVersion, userAgent.substring(userAgent.indexOf("(")));
		return appAgent;
	}
	
	/**
	 * Return user friendly version name
	 */
	public static String getVersion(Context c)
	{
		PackageInfo pInfo = null;
		try {
			pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Fallback text when the app's own package cannot be found.
		return "n/a"; 
	}
	
	/**
	 * Checks whether the secret key matches our expected pattern.
	 * @param secretKey			App's secret key to check
	 * @return					true if the secret key is valid, false otherwise
	 */
	public static boolean isValidSecretKey(String secretKey) {
		// Exactly 22 characters, each a letter, digit, '-' or '_'; 21 or 23 characters, or any
		// '.', fail.
		Pattern p = Pattern.compile("^[-_a-zA-Z0-9]{22}$");
		Matcher m = p.matcher(secretKey);
		
		return m.matches();
	}
	
	/**
	 * Checks whether the integration application has the "INTERNET" permission, without which
	 * SDK methods won't be able to fetch data.
	 * @param c					current application context
	 * @return					true if the application has the "INTERNET" permission, false otherwise
	 */
	public static boolean hasInternetPermission(Context c) {
		String permission = "android.permission.INTERNET";
		// INTERNET is a normal permission, so this reflects the integration app's manifest without
		// any runtime prompt.
		if (c.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

}
