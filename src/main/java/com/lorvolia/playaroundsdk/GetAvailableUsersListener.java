package com.lorvolia.playaroundsdk;

import java.util.ArrayList;

/**
 * Interface for the {@link PlayAround#getAvailableUsers(GetAvailableUsersListener)} result.
 * 
 */
public interface GetAvailableUsersListener {
	/**
	 * The callback for a successful method call {@link PlayAround#getAvailableUsers(GetAvailableUsersListener)}.
	 * 
	 * @param users The list of available users in the user's surrounding.
	 * @see PlayAroundUser
	 */
	public void onSuccess(ArrayList<PlayAroundUser> users);

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
