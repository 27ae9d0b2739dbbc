/*
 * Exercises guest users, with no PlayAround application installed, against PlayAroundService in
 * get_matching_users mode. Each user's first getAvailableUsers makes the service record that user,
 * so later users see the earlier ones. The tests cover listing, posting an acquaintance event,
 * reading acquaintances back, the preconditions for posting, and the status reported when the
 * service is unreachable.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user-list and event calls of a guest (PlayAround not installed), against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayAroundServiceTest {
    private IntegrationApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void guestListsTheOtherUsersOfTheApp() throws Exception {
        app = new IntegrationApp("get_matching_users");
        // Alice is the first user the service sees, so her list is empty. Bob then sees only
        // alice, because the service leaves the caller out.
        assertEquals(List.of(), Answer.ids(app.availableUsers(app.playAround("list-alice"))));
        assertEquals(List.of("list-alice"), Answer.ids(app.availableUsers(app.playAround("list-bob"))));
    }

    @Test
    public void postedAcquaintanceIsListedAndRecognised() throws Exception {
        app = new IntegrationApp("get_matching_users");
        // Alice and carol list first so the service knows them; bob lists too, so that his list is
        // loaded before he posts.
        app.availableUsers(app.playAround("post-alice"));
        app.availableUsers(app.playAround("post-carol"));
        PlayAround bob = app.playAround("post-bob");
        app.availableUsers(bob);

        Answer posted = new Answer();
        bob.postAcquaintanceEvent("post-alice", posted);
        assertEquals(Answer.OK, posted.await());
        Answer acquaintances = new Answer();
        bob.getAcquaintances(acquaintances);
        // Only the posted user comes back. Carol is known but was never posted, so
        // isUserAcquaintance answers false for her.
        assertEquals(List.of("post-alice"), Answer.ids(acquaintances.await()));
        Answer alice = new Answer();
        bob.isUserAcquaintance("post-alice", alice);
        assertEquals(true, alice.await());
        Answer carol = new Answer();
        bob.isUserAcquaintance("post-carol", carol);
        assertEquals(false, carol.await());
    }

    @Test
    public void postNeedsLoadedAndKnownUsers() throws Exception {
        app = new IntegrationApp("get_matching_users");
        app.availableUsers(app.playAround("known-alice"));
        PlayAround bob = app.playAround("known-bob");
        Answer beforeList = new Answer();
        bob.postAcquaintanceEvent("known-alice", beforeList);
        // Bob has not listed users yet, so posting fails with ERROR_AVAILABLE_USERS_NOT_LOADED.
        assertEquals(PlayAroundError.PlayStatus.ERROR_AVAILABLE_USERS_NOT_LOADED, beforeList.await());

        app.availableUsers(bob);
        Answer unknown = new Answer();
        bob.postAcquaintanceEvent("known-nobody", unknown);
        // Once bob's list is loaded, an id that is not in it gives ERROR_USER_DOES_NOT_EXIST.
        assertEquals(PlayAroundError.PlayStatus.ERROR_USER_DOES_NOT_EXIST, unknown.await());
    }

    @Test
    public void acquaintancesWithTheServiceUnreachableSayPlayAroundIsMissing() throws Exception {
        // A null behaviour leaves nothing listening on the port. The test expects the SDK to
        // report the PlayAround application as not installed.
        app = new IntegrationApp(null);
        Answer answer = new Answer();
        app.playAround("offline-bob").getAcquaintances(answer);
        assertEquals(PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, answer.await());
    }
}
