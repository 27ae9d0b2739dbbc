package com.lorvolia.playaroundsdk;

/**
 * Interface for the customization of the "Install PlayAround" message.<br />
 * 
 *
 */
public interface InstallMessageListener {
	
	/**
	 * Callback to display the message to the user.
	 * 
	 * @param listener	The listener to interact with when you open the window to install PlayAround.
	 * 					The listener must be called to mark it as accepted or refused by the user.
	 */
    public void displayInstallMessage(InstallMessageDisplayedListener listener);
}
