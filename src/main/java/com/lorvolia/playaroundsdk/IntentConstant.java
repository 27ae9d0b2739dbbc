package com.lorvolia.playaroundsdk;

/**
 * Action, extra and key names exchanged with the PlayAround application. Both sides must use
 * identical strings, so changing a value breaks the exchange even if the constant name stays.
 */
class IntentConstant {

	// Intent action constants
	static final String INTENT_ACTION_LOGIN = "com.lorvolia.playaround.ACTION_LOGIN";
	static final String INTENT_ACTION_PLAYAROUND_FIRST_LAUNCHED = "com.lorvolia.playaround.ACTION_PLAYAROUND_FIRST_LAUNCHED";
	static final String INTENT_ACTION_LOGIN_COMPLETED = "com.lorvolia.playaround.ACTION_LOGIN_COMPLETED";
	static final String INTENT_ACTION_DID_LOGOUT = "com.lorvolia.playaround.ACTION_DID_LOGOUT";
	static final String INTENT_ACTION_OPEN_USER_DETAILS = "com.lorvolia.playaround.ACTION_OPEN_USER_DETAILS";
	static final String INTENT_ACTION_START_NEW_GAME = "com.lorvolia.playaround.ACTION_START_NEW_GAME";
	
	// Intent extra constants
	static final String INTENT_EXTRA_LOGIN_COMPLETED_INFORMATION = "com.lorvolia.playaround.EXTRA_LOGIN_COMPLETED_INFORMATION";
	static final String INTENT_EXTRA_LOGIN_INFORMATION = "com.lorvolia.playaround.EXTRA_LOGIN_INFORMATION";
	static final String INTENT_EXTRA_LOGIN_SILENTLY = "com.lorvolia.playaround.EXTRA_LOGIN_SILENTLY";
	static final String INTENT_EXTRA_USER_PLAY_AROUND_ID = "com.lorvolia.playaround.EXTRA_USER_PLAY_AROUND_ID";
	static final String INTENT_EXTRA_USER_HOST_ID = "com.lorvolia.playaround.EXTRA_USER_HOST_ID";
	static final String INTENT_EXTRA_APP_ID = "com.lorvolia.playaround.EXTRA_APP_ID";

	// Intent extra login information keys
	static final String INTENT_LOGIN_EXTRA_KEY_APPID = "applicationId"; // Application id
	/**
	 * These keys name fields inside the login information extra, not intent extras themselves.
	 */
	static final String INTENT_LOGIN_EXTRA_KEY_APPSECRET = "paSecretKey"; // Application secret key
	static final String INTENT_LOGIN_EXTRA_KEY_SDKVERSION = "paSdkVersion"; // SDK version using to login
	/**
	 * "id" and "nickname" are keys inside the "hostUser" object, which describes the integration
	 * app's current user.
	 */
	static final String INTENT_LOGIN_EXTRA_KEY_USERID = "id"; // Host user Id of user to log into PA
	static final String INTENT_LOGIN_EXTRA_KEY_USERNICKNAME = "nickname"; // Nickname of user to log into PA
	static final String INTENT_LOGIN_EXTRA_KEY_HOSTUSER = "hostUser"; // Host user Id of current user in the integration app
	
	// Intent extra login information error messages
	static final String INTENT_LOGIN_EXTRA_ERROR_USER_CANCELLED = "UserCancelled"; // Login cancelled from PlayAround app
	
}
