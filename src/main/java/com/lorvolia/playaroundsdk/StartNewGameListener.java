package com.lorvolia.playaroundsdk;

/**
 * Gets a game URL, or an error when none can be started.
 */
public interface StartNewGameListener {
	void onStartNewGame(String gameUrl);

	void onError(PlayAroundError error);
}
