package com.lorvolia.playaroundsdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PlayAround application user which can be played with or challenged.
 * 
 */
class PlayAroundSDKUser extends PlayAroundUser {

	/**
	 * Numeric id in PlayAround's database, distinct from the host user id stored through setId.
	 */
	private int mPlayAroundId; 
	
	/**
	 * Parses the users listed in the "data" array of the given JSON source.
	 */
	public static ArrayList<PlayAroundSDKUser> fromJSONToken(String source) throws JSONException {
		ArrayList<PlayAroundSDKUser> result = new ArrayList<PlayAroundSDKUser>();
		JSONObject json = new JSONObject(source);
		// A missing or non-array "data" throws, failing the whole parse; an empty array yields an
		// empty list.
		JSONArray data = json.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject jUser = data.getJSONObject(i);
			PlayAroundSDKUser user = fromJSON(jUser);
			result.add(user);
		}

		return result;
	} 

	/**
	 * Parses the users found under the "user" key of each entry of the "data" array
	 * of the given JSON source; entries without a "user" key are skipped.
	 */
	public static ArrayList<PlayAroundSDKUser> fromJSONTokenPlayedWith(String source) throws JSONException {
		ArrayList<PlayAroundSDKUser> result = new ArrayList<PlayAroundSDKUser>();
		JSONObject json = new JSONObject(source);
		JSONArray data = json.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (data.getJSONObject(i).has("user")) {
				JSONObject jUser = data.getJSONObject(i).getJSONObject("user");
				PlayAroundSDKUser user = fromJSON(jUser);	
				result.add(user);
			}
		}

		return result;
	}

	
	/**
	 * <ul>
	 * <li> $key["id"] = PlayAround id, </li>
	 * <li> $key["host_user_id"] = Integration app user id, </li>
	 * <li> $key["age"] = age, </li>
	 * <li> $key["name"] = name, </li>
	 * <li> $key["nickname"] = nickname, </li>
	 * <li> $key["distance"] = Distance, </li>
	 * <li> $key["photo_host"] = host prefixed to the photo path, </li>
	 * <li> $key["photos"][0]["large"] = photo path </li>
	 * </ul>
	 * 
	 * @throws JSONException 
	 */
	private static PlayAroundSDKUser fromJSON(JSONObject json) throws JSONException {
		PlayAroundSDKUser user = new PlayAroundSDKUser();
		// age, nickname and distance are optional and default to 0 or an empty string; id, name
		// and host_user_id are required and throw JSONException when absent.
		user.setAge(json.optInt("age"));
		user.mPlayAroundId = json.getInt("id");
		user.setName(json.getString("name"));
		user.setId(json.getString("host_user_id"));
		user.setNickname(json.optString("nickname"));
		user.setDistance(json.optString("distance"));
		
		String photoHost = json.optString("photo_host");
		// The photo is set only when "photos" exists and is non-empty, using the first entry:
		// photo_host "H/" with large "a.jpg" gives "H/a.jpg". Otherwise getPhoto returns null.
		if (photoHost != null && json.has("photos")) {
			JSONArray photos = json.getJSONArray("photos");
			if (photos.length() > 0) {
				user.setPhoto(photoHost + photos.getJSONObject(0).getString("large"));
			}
		}
		return user;
	}

	/**
	 * Constructor
	 */
	PlayAroundSDKUser(){}

	/**
	 * Get PlayAround Id of this user in PlayAround's database
	 * @return The PlayAround ID
	 */
	protected int getPlayAroundId()
	{
		return mPlayAroundId;
	}

}
