package com.lorvolia.playaroundsdk;

/**
 * Interface for the {@link PlayAround#isUserAcquaintance} result<br />
 * 
 * 
 */
public interface IsUserAcquaintanceListener {
	 /**
	 * The callback for an success in checking if the current user is an acquaintance of the User object
	 * 
	 * @param isAcquaintance True if the current user is an acquaintance of the User object, false otherwise
	 * @see PlayAroundUser
	 */
	public void onSuccess(boolean isAcquaintance);

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
