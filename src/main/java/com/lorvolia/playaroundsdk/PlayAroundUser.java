package com.lorvolia.playaroundsdk;

/**
 * The PlayAround application user which can be played with or challenged.
 * 
 *
 */
public class PlayAroundUser {

	private String mNickname;
	private String mName;
	private int mAge;
	private String mDistance;
	private String mPhoto;
	private String mId;
	
	/**
	 * 
	 * Get the nickname of this user as his integration application knows it (could be the name for ex)
	 * @return The nickname
	 */
	public String getNickname() {
		return mNickname;
	}
	
	/**
	 * Get the name of this user as his integration application knows it
	 * @return The name
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Get this user's age as his integration application knows it
	 * @return The age
	 */
	public int getAge() {
		return mAge;
	}
	
	/**
	 * The distance to him
	 * @return The distance
	 */
	public String getDistance() {
		return mDistance;
	}
	
	/**
	 * The user's photo URL
	 * @return The photo
	 */
	public String getPhoto() {
		return mPhoto;
	}
	
	/**
	 * Identifier of this user in the integration application
	 * @return The identifier
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Setters are package-private, so only SDK code fills these fields and integration apps can
	 * only read them.
	 */
	void setNickname(final String nickname) {
		mNickname = nickname;
	}
	
	void setName(final String name) {
		mName = name;
	}
	
	void setAge(final int age) {
		mAge = age;
	}
	
	void setDistance(final String distance) {
		mDistance = distance;
	}
	
	void setPhoto(final String photoURL) {
		mPhoto = photoURL;
	}
	
	void setId(final String id) {
		mId = id;
	}
}
