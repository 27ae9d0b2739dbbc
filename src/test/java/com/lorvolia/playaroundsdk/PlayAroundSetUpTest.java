/*
 * Checks that setup mistakes (no INTERNET permission, an empty or malformed secret key, an empty
 * user id) do not throw from the constructor. Each one instead comes back as the error status of
 * the first getAvailableUsers call.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayAroundSetUpTest {

    /**
     * Builds a fresh PlayAround for each case and returns whatever its first call answers.
     */
    private static Object firstAnswer(Activity activity, String secretKey, String userId) {
        Answer answer = new Answer();
        new PlayAround(activity, secretKey, userId).getAvailableUsers(answer);
        return answer.await();
    }

    @Test
    public void badSetUpComesBackFromTheFirstCall() {
        // setup() takes the activity through create, start and resume; INTERNET is not granted
        // yet.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PlayAround.isCompatible());
        // Without the permission, the permission error is reported even though the key and user id
        // are well formed.
        assertEquals(PlayAroundError.PlayStatus.ERROR_INTERNET_PERMISSION_MISSING,
                firstAnswer(activity, "abcdefghijklmnopqrstuv", "setup-1"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals(PlayAroundError.PlayStatus.ERROR_INIT_EMPTY_SECRET_KEY, firstAnswer(activity, "", "setup-2"));
        // The key has the valid key's length and differs only in its last character. It is
        // reported as incorrect, not as empty.
        assertEquals(PlayAroundError.PlayStatus.ERROR_INIT_INCORRECT_SECRET_KEY,
                firstAnswer(activity, "abcdefghijklmnopqrstu.", "setup-3"));
        // With the permission granted and a valid key, only the empty user id is left to report.
        assertEquals(PlayAroundError.PlayStatus.ERROR_INIT_EMPTY_USER_ID,
                firstAnswer(activity, "abcdefghijklmnopqrstuv", ""));
    }
}
