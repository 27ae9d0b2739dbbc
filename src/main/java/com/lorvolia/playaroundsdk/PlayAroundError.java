package com.lorvolia.playaroundsdk;

/**
 * Contains the {@link PlayStatus} and error explanation (if not null) returned by the SDK.
 * <br />
 * ex:
 * <ul>
 *	<li> <b>PlayStatus.SUCCESS</b></li>
 * 	<li> <b>PlayStatus.ERROR_NETWORK</b><br />
 *	Error requiring network and user not connected </li>
 * </ul>
 */
public class PlayAroundError {

	/**
	 * SUCCESS and the WARNING_* values travel in this class too, so a PlayAroundError does not
	 * always mean a failure.
	 */
	public enum PlayStatus {
		/** Indicates that the request has been accepted. */
		SUCCESS,
		/** Warning status when trying to login silently with the user not logged in and using non prioritary methods. */
		WARNING_SILENT_LOGIN_USER_NOT_LOGGED_IN,
		/** Warning status when user has cancelled action */
		WARNING_USER_CANCELLED,
		/** Warning status when trying to call a SDK method that requires PlayAround with its application not installed. */
		WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, 
		/** Error status when trying to access to the network without internet permission. */
		ERROR_INTERNET_PERMISSION_MISSING, 
		/** Error status when providing a wrong secret key. */
		ERROR_INIT_INCORRECT_SECRET_KEY,
		/** Error status when providing an empty secret key. */
		ERROR_INIT_EMPTY_SECRET_KEY,
		/** Error status when providing an empty user id. */
		ERROR_INIT_EMPTY_USER_ID,
		/** Error status when trying to call a method that requires network. */
		ERROR_NETWORK, 
		/** Error status when trying to call a method that requires the availables users to be loaded. */
		ERROR_AVAILABLE_USERS_NOT_LOADED,
		/** Error status when trying to call a method that requires a user which has not been loaded. */
		ERROR_USER_DOES_NOT_EXIST,
		/** Error status caused by the SDK itself. */
		ERROR_INTERNAL_SDK,
		/** Error status when requiring an unknown behaviour. */
		UNKNOWN_ERROR
	}
	
	private PlayStatus mStatus;
	private String mMessage;
	
	/**
	 * Creates a new PlayAroundError with the given status.
	 * @param status The status leading to this error
	 */
	public PlayAroundError(final PlayStatus status) {
		// No custom message, so getMessage falls back to the per-status default.
		this(status, null);
	}
	
	/**
	 * Creates a new PlayAroundError with the given status and custom message
	 * @param status The status leading to this error
	 * @param message The custom message if any
	 */
	public PlayAroundError(final PlayStatus status, final String message) {
		mStatus = status;
		mMessage = message;
	}
	
	/**
	 * Returns the associated status
	 * @return the status
	 */
	public PlayStatus getStatus() {
		return mStatus;
	}
	
	/**
	 * Returns the custom message if any, else a default message for the status or its name.
	 * @return the custom message if any, else the default message for the status.
	 */
	public String getMessage() {
		// A non-null custom message always takes precedence over the status default.
		if (mMessage != null) {
			return mMessage;
		}
		
		// SUCCESS and WARNING_USER_CANCELLED have no case and fall to default, returning the enum
		// name, e.g. "SUCCESS". Add a case when a new status needs readable text.
		switch (mStatus) {
		case ERROR_AVAILABLE_USERS_NOT_LOADED:
			return "Error: You must first call the getAvailableUsers() method";
		case ERROR_INIT_EMPTY_SECRET_KEY:
			return "Error: Empty secret key in initialization";
		case ERROR_INTERNET_PERMISSION_MISSING:
			return "Error: Internet permission missing, add <uses-permission android:name=\"android.permission.INTERNET\"/> to your manifest";
		case ERROR_INTERNAL_SDK:
			return "Error: Error due to internal SDK, contact us at support@sdk-vendor.example";
		case ERROR_INIT_EMPTY_USER_ID:
			return "Error: Empty user ID in initialization";
		case ERROR_INIT_INCORRECT_SECRET_KEY:
			// This text mirrors the 22-character rule in PlayAroundConfig.isValidSecretKey; change
			// both together.
			return "Error: Incorrect secret key in initialization: must have 22 characters and must contain [azA-Z0-9-_] characters only";
		case ERROR_NETWORK:
			return "Error: Network error, check your internet connection";
		case ERROR_USER_DOES_NOT_EXIST:
			return "Error: You tried to perform an operation on a user that does not exist";
		case UNKNOWN_ERROR:
			return "Error: Unknown error, contact us at support@sdk-vendor.example";
		case WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED:
			return "Warning: PlayAround not installed";
		case WARNING_SILENT_LOGIN_USER_NOT_LOGGED_IN:
			return "Warning: User was not logged in, and tried to access non prioritary ";
		default:
			return mStatus.name();
		}
	}
}
