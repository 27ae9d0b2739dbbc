package com.lorvolia.playaroundsdk;

/**
 * Interface for the {@link PlayAroundSDK#getGuestBehavior(GetGuestBehaviorListener)} result.<br />
 * 
 * 
 */
public interface GetGuestBehaviorListener {
	 /**
	 * The callback for a successful method call {@link PlayAroundSDK#getGuestBehavior(GetGuestBehaviorListener)}.
	 * 
	 * @param guestBehavior The JSON formatted string containing the behavior.
	 */
	public void onSuccess(String guestBehavior);

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
