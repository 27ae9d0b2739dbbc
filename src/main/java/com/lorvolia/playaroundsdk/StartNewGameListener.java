package com.lorvolia.playaroundsdk;

/**
 * Gets the host user id of the player to start a new game with, or an error when none is given.
 */
public interface StartNewGameListener {
	void onStartNewGame(String hostUserId);

	void onError(PlayAroundError error);
}
