package com.lorvolia.playaroundsdk;

/**
 * Interface for the {@link PlayAround#openUserProfile} result.
 * 
 */
public interface OpenUserProfileListener {
	/**
	 * The callback for a successful method call {@link PlayAround#openUserProfile}.
	 */
	public void onSuccess();

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
