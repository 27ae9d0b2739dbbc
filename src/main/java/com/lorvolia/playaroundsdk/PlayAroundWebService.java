/*
 * Sends the SDK's HTTP requests to the remote service with Apache HttpClient and reports each
 * outcome through a callback. fetchUsersFromService and getGuestBehavior each start a new thread
 * and call their callback on that thread. sendRequestPostEvent instead runs on the caller's thread
 * and blocks it until the response arrives. Every request gets the shared headers from addHeaders
 * plus a PA-Host-User header holding a JSON object with the host user id and, when set, the
 * nickname. A successful event post empties the user lists cached in PlayAround.
 */
package com.lorvolia.playaroundsdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayAroundWebService {

	/**
	 * Runs a GET on urlService on a new thread. On 200 the callback gets SUCCESS with the body,
	 * decoded with the platform default charset. Any other status gives ERROR_INTERNAL_SDK with
	 * null, and a thrown failure while sending or reading gives ERROR_NETWORK with null.
	 */
	public void fetchUsersFromService(final Context appContext,
			final PlayAroundConfig config, final String urlService,
			final PlayAroundRequestResult onRequestFinished) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(urlService);

				addHeaders(appContext, config, request);

				try {
					// If building the JSON throws JSONException, the PA-Host-User header is left
					// off and the request still goes out.
					JSONObject host = new JSONObject().put("id",
							config.mHostUserId);
					if (config.mUserNickname != null)
						host.put("nickname", config.mUserNickname);
					request.addHeader(WebServiceConstant.HEADER_HOST_USER,
							host.toString());
				} catch (JSONException ignore) {
					ignore.printStackTrace();
				}

				HttpResponse response;
				String responseString;
				try {
					response = httpclient.execute(request);

					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						responseString = out.toString();
						out.close();

					} else {
						// Closes the connection.
						response.getEntity().getContent().close();
						onRequestFinished.onRequestResult(
								PlayAroundError.PlayStatus.ERROR_INTERNAL_SDK, null);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					onRequestFinished.onRequestResult(
							PlayAroundError.PlayStatus.ERROR_NETWORK, null);
					return;
				}
				// Called outside the try, so an exception thrown by the callback does not run it a
				// second time with ERROR_NETWORK.
				onRequestFinished.onRequestResult(
						PlayAroundError.PlayStatus.SUCCESS, responseString);
			}
		}).start();
	}

	/**
	 * The guest events URL is chosen when no access token is set; the call blocks the current
	 * thread for the whole exchange.
	 */
	public void sendRequestPostEvent(final Context appContext,
			final PlayAroundConfig config, final int id,
			final PostEventListener listener) {

		HttpClient httpclient = new DefaultHttpClient();
		String urlService = config.mAccessToken == null ? WebServiceConstant.URL_SERVICE_GUEST_EVENTS
				: WebServiceConstant.URL_SERVICE_EVENTS;

		HttpPost httppost = new HttpPost(urlService);
		addHeaders(appContext, config, httppost);
		try {
			JSONObject host = new JSONObject().put("id", config.mHostUserId);
			if (config.mUserNickname != null)
				host.put("nickname", config.mUserNickname);

			// setHeader replaces any existing PA-Host-User header instead of adding a second one.
			httppost.setHeader(WebServiceConstant.HEADER_HOST_USER,
					host.toString());
		} catch (JSONException ignore) {
			ignore.printStackTrace();
		}

		HttpResponse response;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Form body, e.g. id 7 gives type=acquaintance&id=7.
			nameValuePairs.add(new BasicNameValuePair("type", "acquaintance"));
			nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(id)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			// Only 201 Created counts as success, and on it each cached list is cleared while
			// holding a lock on that list.
			if (statusLine.getStatusCode() == HttpStatus.SC_CREATED) {

				synchronized (PlayAround.mCachedUsersPlayedWith) {
					PlayAround.mCachedUsersPlayedWith.clear();
				}
				synchronized (PlayAround.mCachedAvailableUsers) {
					PlayAround.mCachedAvailableUsers.clear();
				}
			} else {
				response.getEntity().getContent().close();
				// Turning a non-201 status into an IOException with the reason phrase makes the
				// catch report it, like any thrown failure, as ERROR_NETWORK.
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_NETWORK));
			return;
		}
		// Reached only after a 201 response.
		listener.onSuccess();
	}

	/**
	 * GETs the guest behaviour URL on a new thread and hands the listener the data field of the
	 * JSON body; both callbacks run on that thread.
	 */
	public void getGuestBehavior(final Context appContext,
			final PlayAroundConfig config,
			final GetGuestBehaviorListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(
						WebServiceConstant.URL_SERVICE_GUEST_BEHAVIOR);

				addHeaders(appContext, config, request);

				try {
					JSONObject host = new JSONObject().put("id",
							config.mHostUserId);
					if (config.mUserNickname != null)
						host.put("nickname", config.mUserNickname);
					request.addHeader(WebServiceConstant.HEADER_HOST_USER,
							host.toString());
				} catch (JSONException ignore) {
					ignore.printStackTrace();
				}

				HttpResponse response;
				String guestBehavior;
				try {
					response = httpclient.execute(request);

					StatusLine statusLine = response.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						String responseString = out.toString();
						JSONObject json = new JSONObject(responseString);
						// A body that is not JSON or has no data field throws JSONException, which
						// the catch reports as ERROR_NETWORK.
						guestBehavior = json.getString("data");

					} else {
						// Closes the connection.
						response.getEntity().getContent().close();
						listener.onError(new PlayAroundError(
								PlayAroundError.PlayStatus.ERROR_INTERNAL_SDK));
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(new PlayAroundError(
							PlayAroundError.PlayStatus.ERROR_NETWORK));
					return;
				}
				// Outside the try, as in fetchUsersFromService.
				listener.onSuccess(guestBehavior);
			}
		}).start();
	}

	/**
	 * Adds the five headers shared by all three requests; e.g. access token abc gives
	 * Authorization: Token token=abc. Unlike WebViewUtil.getHeaders, it adds no Locale header.
	 */
	private void addHeaders(Context appContext, PlayAroundConfig config,
			AbstractHttpMessage http) {
		http.addHeader(WebServiceConstant.HEADER_SECRET_KEY,
				config.mSecretKey);
		http.addHeader(WebServiceConstant.HEADER_APP_ID, config.mAppId);
		http.addHeader(WebServiceConstant.HEADER_AUTHORIZATION, "Token token="
				+ config.mAccessToken);
		http.addHeader(WebServiceConstant.HEADER_USER_AGENT, PlayAroundConfig.getAppAgent(appContext));
		http.addHeader(WebServiceConstant.HEADER_SDK_VERSION, PlayAround.PLAYAROUND_SDK_VERSION);
	}

}
