package com.lorvolia.playaroundsdk;

/**
 * Abstract version of all the requests result objects.
 * 
 *
 */
interface PlayAroundRequestResult {
	/**
	 * Called when a request was performed and a result was received
	 * @param code			The {@link PlayAroundError.PlayStatus} of the request
	 * @param result		The {@link String} use as result
	 */
	 void onRequestResult(PlayAroundError.PlayStatus code, final String result); 
}
