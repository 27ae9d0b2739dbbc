package com.lorvolia.playaroundsdk;

/**
 * Interface for all the events that can happen that has a side-effect.
 * <br />
 * ex: new game, blocked user, new acquaintance...
 * 
 *
 */
public interface PlayAroundEventsListener {
	
	/**
	 * Callback called when the responses to 'Available users' request need to be refreshed.
	 */
	void needsAvailableUsersRefresh();
	
	/**
	 * Callback called when the responses to 'Acquaintances' request need to be refreshed.
	 */
	void needsAcquaintancesRefresh();
}
