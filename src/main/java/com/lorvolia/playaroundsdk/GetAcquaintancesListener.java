package com.lorvolia.playaroundsdk;

import java.util.ArrayList;

/**
 * Interface for the {@link PlayAround#getAcquaintances(GetAcquaintancesListener)} result.
 * 
 */
public interface GetAcquaintancesListener {
	/**
	 * The callback for a successful method call {@link PlayAround#getAcquaintances(GetAcquaintancesListener)}
	 * @param users The list of acquaintances
	 * @param userIds The host user ids of these acquaintances.
	 * @see PlayAroundUser
	 */
	public void onSuccess(ArrayList<PlayAroundUser> users, ArrayList<String> userIds);

	 /**
	 * The callback for an error while calling the SDK.
	 * @param error The error causing the failure.
	 */
	public void onError(PlayAroundError error);
}
