package com.lorvolia.playaroundsdk;

/**
 * Interface for the {@link PlayAroundSDK#openUserDetails} result.
 * 
 */
public interface OpenUserDetailsListener {
	/**
	 * The callback for a successful method call {@link PlayAroundSDK#openUserDetails}.
	 */
	public void onSuccess();

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
