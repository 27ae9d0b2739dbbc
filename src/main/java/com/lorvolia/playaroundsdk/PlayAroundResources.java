package com.lorvolia.playaroundsdk;

import java.util.Locale;

/**
 * Install popup strings picked by the default locale's language: French and German get
 * translations, every other language gets English.
 */
class PlayAroundResources {

	public PlayAroundResources() {}

	/**
	 * Getting the popup title in the user's locale language
	 */
    public static String installPopupTitle(){
        String title = null;
    	// Compares ISO language codes, e.g. "fr" for Locale.FRENCH, so regional variants such as
    	// fr_CA also match.
    	if (getLanguage().equals(Locale.FRENCH.getLanguage())) {
    		title = "Installer PlayAround";
    	} else if(getLanguage().equals(Locale.GERMAN.getLanguage())) {
        	title = "PlayAround installieren";
    	} else {
    		title = "Challenge a stranger nearby";
    	}
    	return title;
    }
	
	/**
	 * Getting the popup body in the user's locale language
	 */
	public static String installPopupBody() {
    	// Each body carries a %s for String.format, filled with the integration app's name.
    	String body = null;
		if (getLanguage().equals(Locale.FRENCH.getLanguage())) {
			body = "Installez PlayAround et en quelques secondes défiez des célibataires sur %s !!";
		} else if (getLanguage().equals(Locale.GERMAN.getLanguage())) {
			body = "Installieren Sie PlayAround und in wenigen Sekunden können Sie Singles auf %s herausfordern!!";
		} else {
			body = "Install PlayAround and in a few seconds start playing with strangers nearby on %s!!";
		}
		return body;
	}

	/**
	 * Getting the popup button label in the user's locale language
	 */
	public static String installPopupButton() {
    	String buttonLabel = null;
		if (getLanguage().equals(Locale.FRENCH.getLanguage())) {
			buttonLabel = "Installer l’application";
		} else if (getLanguage().equals(Locale.GERMAN.getLanguage())) {
			buttonLabel = "App installieren";
		} else {
			buttonLabel = "Install application";
		}
		return buttonLabel;
	}

	/**
	 * Getting the user's locale language
	 * @return the language code of the default locale for this host.
	 */
	private static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	
}
