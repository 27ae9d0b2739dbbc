package com.lorvolia.playaroundsdk;

/**
 * Interface for the result of {@link InstallMessageListener#displayInstallMessage(InstallMessageDisplayedListener)} <br />
 * 
 *
 */
public interface InstallMessageDisplayedListener {
	
	/**
	 * Callback to handle when the user cancelled the installation process
	 * 
	 */
	public void didRefuseToInstallPlayAround();
	
	/**
	 * Callback to handle when the user launched the installation process
	 * 
	 */
	public void didAcceptToInstallPlayAround();
	
}
