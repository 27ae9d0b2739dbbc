/*
 * Receives the result of an event post: success, or a PlayAroundError.
 */
package com.lorvolia.playaroundsdk;

public interface PostEventListener {
	void onSuccess();

	void onError(PlayAroundError error);
}
