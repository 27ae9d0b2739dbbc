/*
 * Tests the SDK calls that go through the PlayAround application, with stubs.PlayAroundApp
 * installed in the Robolectric package manager to answer logins. The test itself sends the
 * broadcasts that app would send. Most tests first let a guest list users, so the service in
 * get_matching_users mode knows one user. They then install the app and check login counts, cached
 * lists, the profile broadcast and start-new-game delivery.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayAroundApp;

/** The calls that talk to the PlayAround application, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayAroundAppTest {
    /**
     * Each test sets this field; tearDown closes it, which stops the service if one was started.
     */
    private IntegrationApp app;

    @After
    public void tearDown() {
        app.close();
    }

    /** Lets a guest use the app first, so that the service knows one other user. */
    private PlayAroundApp installAfterGuest(String guestId) throws Exception {
        // The guest lists users before the app is installed, so the guest goes the guest route and
        // the service records it. Only users who list later log in through the app.
        app = new IntegrationApp("get_matching_users");
        app.availableUsers(app.playAround(guestId));
        return PlayAroundApp.install(app.activity);
    }

    @Test
    public void loginThroughTheAppListsUsersAndServesTheCacheNext() throws Exception {
        PlayAroundApp playAroundApp = installAfterGuest("login-alice");
        PlayAround bob = app.playAround("login-bob");
        AtomicInteger acquaintancesRefreshes = new AtomicInteger();
        bob.registerForPlayAroundEvents(new PlayAroundEventsListener() {
            @Override public void needsAvailableUsersRefresh() {}
            @Override public void needsAcquaintancesRefresh() { acquaintancesRefreshes.incrementAndGet(); }
        });
        // Bob's first list leads to exactly one login through the app and one
        // acquaintances-refresh notice.
        assertEquals(List.of("login-alice"), Answer.ids(app.availableUsers(bob)));
        assertEquals(1, playAroundApp.logins());
        assertEquals(1, acquaintancesRefreshes.get());

        // The service is now stopped, yet the list comes back the same and logins stays at 1, so
        // the answer is served from the cache without a new login.
        app.close();
        assertEquals(List.of("login-alice"), Answer.ids(app.availableUsers(bob)));
        assertEquals(1, playAroundApp.logins());

        // Carol is a new user, so she needs a login. It is answered with UserCancelled, and the
        // test expects that to come back as WARNING_USER_CANCELLED.
        playAroundApp.userCancels();
        assertEquals(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED, app.availableUsers(app.playAround("login-carol")));
    }

    @Test
    public void profileOpensInTheAppForLoadedUsersOnly() throws Exception {
        installAfterGuest("profile-alice");
        PlayAround bob = app.playAround("profile-bob");
        app.broadcastFromPlayAround(new Intent(PlayAroundApp.ACTION_PREFIX + "DID_LOGOUT"));
        Answer beforeList = new Answer();
        bob.openUserProfile("profile-alice", beforeList);
        // Bob has not listed users yet, so opening a profile by id fails with
        // ERROR_AVAILABLE_USERS_NOT_LOADED.
        assertEquals(PlayAroundError.PlayStatus.ERROR_AVAILABLE_USERS_NOT_LOADED, beforeList.await());

        // The unchecked cast holds because Answer keeps the user list as given. Alice is bob's
        // only other user, so she is at index 0.
        PlayAroundUser alice = ((List<PlayAroundUser>) app.availableUsers(bob)).get(0);
        Answer opened = new Answer();
        bob.openUserProfile(alice, opened);
        assertEquals(Answer.OK, opened.await());
        // Looks for the profile broadcast among every broadcast the shadow recorded; get() throws
        // if none was sent.
        Intent details = shadowOf(app.activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(PlayAroundApp.ACTION_PREFIX + "OPEN_USER_DETAILS"))
                .findFirst().get();
        assertEquals(PlayAroundApp.PACKAGE_NAME, details.getPackage());
        // The extra carries alice's numeric service id as a long. It is 1 because the service
        // numbers users in the order it first sees them, and alice came first.
        assertEquals(1L, details.getLongExtra(PlayAroundApp.PACKAGE_NAME + ".EXTRA_USER_PLAY_AROUND_ID", 0));

        Answer unknown = new Answer();
        // An id that is not in the loaded list gives ERROR_USER_DOES_NOT_EXIST.
        bob.openUserProfile("profile-nobody", unknown);
        assertEquals(PlayAroundError.PlayStatus.ERROR_USER_DOES_NOT_EXIST, unknown.await());
    }

    @Test
    public void startNewGameReachesTheRegisteredListenerOnly() throws Exception {
        // Neither a service nor the app is needed here, since start-new-game arrives only by
        // broadcast.
        app = new IntegrationApp(null);
        PlayAround playAround = app.playAround("game-bob");
        Intent startNewGame = new Intent(PlayAroundApp.ACTION_PREFIX + "START_NEW_GAME");
        Intent withHostId = new Intent(startNewGame).putExtra(PlayAroundApp.PACKAGE_NAME + ".EXTRA_USER_HOST_ID", "host-7");
        Answer withHost = new Answer();
        playAround.registerForStartNewGame(withHost);
        app.broadcastFromPlayAround(withHostId);
        // peek is enough because broadcastFromPlayAround idles the main looper, which delivers the
        // broadcast before returning.
        assertEquals("host-7", withHost.peek());
        playAround.unregisterForStartNewGame();

        Answer withoutHost = new Answer();
        playAround.registerForStartNewGame(withoutHost);
        app.broadcastFromPlayAround(startNewGame);
        // Without the host id extra, the listener gets onError with UNKNOWN_ERROR instead of
        // onStartNewGame.
        assertEquals(PlayAroundError.PlayStatus.UNKNOWN_ERROR, withoutHost.peek());
        playAround.unregisterForStartNewGame();
        app.broadcastFromPlayAround(withHostId);
        // After unregistering, the broadcast with a host id does not reach this listener: its
        // value stays UNKNOWN_ERROR instead of becoming host-7.
        assertEquals(PlayAroundError.PlayStatus.UNKNOWN_ERROR, withoutHost.peek());
    }

    @Test
    public void logoutDropsTheTokenAndTheCaches() throws Exception {
        PlayAroundApp playAroundApp = installAfterGuest("logout-alice");
        PlayAround bob = app.playAround("logout-bob");
        app.availableUsers(bob);
        app.broadcastFromPlayAround(new Intent(PlayAroundApp.ACTION_PREFIX + "DID_LOGOUT"));
        // After the logout broadcast, listing again needs a second login, so logins reaches 2, and
        // alice is still listed.
        assertEquals(List.of("logout-alice"), Answer.ids(app.availableUsers(bob)));
        assertEquals(2, playAroundApp.logins());
    }
}
