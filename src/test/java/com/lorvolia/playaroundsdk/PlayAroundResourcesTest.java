/*
 * Checks that the install popup body, used as a format string, puts the app's name into its
 * French, German and English versions.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class PlayAroundResourcesTest {

    @Test
    public void installPopupBodyNamesTheAppInEachLanguage() {
        Locale locale = Locale.getDefault();
        try {
            for (Locale language : new Locale[] {Locale.FRENCH, Locale.GERMAN, Locale.ENGLISH}) {
                Locale.setDefault(language);
                assertTrue(String.format(PlayAroundResources.installPopupBody(), "Dice Duel").contains("Dice Duel"));
            }
        } finally {
            // Restoring the default locale keeps later tests in the same JVM from running in the
            // last language set.
            Locale.setDefault(locale);
        }
    }
}
