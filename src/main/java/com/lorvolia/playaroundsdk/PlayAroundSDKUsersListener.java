package com.lorvolia.playaroundsdk;

import java.util.ArrayList;

/**
 * Interface for the "getAvailablesUsers" method result.
 * <br />
 * <b>Pre-condition:</b> the user is available to play<br />
 * <b>Post-condition:</b> the list of available users is available
 * 
 */
interface PlayAroundSDKUsersListener {

	/**
	 * Callback for the success response
	 * @param users The list of available users to play around the user's location
	 */
	public void onUsersReceived(final ArrayList<PlayAroundSDKUser> users);
	
	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
