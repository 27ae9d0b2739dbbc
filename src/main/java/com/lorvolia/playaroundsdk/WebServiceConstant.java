/*
 * Holds the service URLs and header names; every URL starts from a base endpoint read from the
 * system property playaround.endpoint, with a default when it is unset.
 */
package com.lorvolia.playaroundsdk;

class WebServiceConstant {
	private static String getApiEndpoint() {
		return System.getProperty("playaround.endpoint", "https://service.example");
	}

	/**
	 * Each URL constant is computed once when the class initializes, so setting the property later
	 * does not change it.
	 */
	static final String URL_SERVICE_AVAILABLE_USERS = getApiEndpoint()
			+ "/users/matching_users";
	static final String URL_SERVICE_EVENTS = getApiEndpoint() + "/events";
	static final String URL_SERVICE_PLAYED_WITH_ACQUAINTANCES = URL_SERVICE_EVENTS
			+ "/acquaintance";

	static final String URL_SERVICE_GUEST_AVAILABLE_USERS = getApiEndpoint()
			+ "/guests/matching_users";
	static final String URL_SERVICE_GUEST_EVENTS = getApiEndpoint()
			+ "/guest_events";
	static final String URL_SERVICE_GUEST_PLAYED_WITH_ACQUAINTANCES = URL_SERVICE_GUEST_EVENTS
			+ "/acquaintance";

	static final String URL_SERVICE_GUEST_BEHAVIOR = getApiEndpoint()
			+ "/guests/behaviour";

	static final String HEADER_SECRET_KEY = "PA-Secret-Key";
	static final String HEADER_APP_ID = "Application-Id";
	static final String HEADER_AUTHORIZATION = "Authorization";
	static final String HEADER_USER_AGENT = "User-Agent";
	static final String HEADER_HOST_USER = "PA-Host-User";
	static final String HEADER_SDK_VERSION = "PA-Sdk-Version";
	/**
	 * Read by WebViewUtil.getHeaders, not by PlayAroundWebService.addHeaders.
	 */
	static final String HEADER_LOCALE = "Locale";

}
