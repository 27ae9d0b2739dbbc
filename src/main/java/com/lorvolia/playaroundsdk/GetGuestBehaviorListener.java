package com.lorvolia.playaroundsdk;

/**
 * Interface for the {@link PlayAroundWebService#getGuestBehavior} result.<br />
 * 
 * 
 */
public interface GetGuestBehaviorListener {
	 /**
	 * The callback for a successful method call {@link PlayAroundWebService#getGuestBehavior}.
	 * 
	 * @param guestBehavior The "data" string of the reply, "webview" or "get_matching_users".
	 */
	public void onSuccess(String guestBehavior);

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
