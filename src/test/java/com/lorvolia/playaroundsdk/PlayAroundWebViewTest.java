/*
 * Tests the web pages the SDK shows in an AlertDialog and the install flow. It runs against
 * PlayAroundService in webview or get_matching_users mode, or with no service at all. Each test
 * waits for the dialog's WebView, checks the URL and headers it was asked to load, and presses the
 * page's buttons by calling its "Android" JavaScript interface directly. Installing is played out
 * as the store intent being started, followed by installing stubs.PlayAroundApp into the package
 * manager.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlayAroundApp;

/** The web view and install calls; the page's buttons are its "Android" JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class PlayAroundWebViewTest {
    /**
     * Start of every page URL checked here; only prefixes are compared, because width parameters
     * follow.
     */
    private static final String PAGES = "https://service.example/";
    private IntegrationApp app;

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * The last URL the WebView was asked to load, as Robolectric's shadow records it.
     */
    private static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void guestWebViewContinuesCancelsOrInstalls() throws Exception {
        app = new IntegrationApp("webview");
        Answer alice = new Answer();
        app.playAround("web-alice").getAvailableUsers(alice);
        IntegrationApp.page(app.awaitWebView()).continueAsGuest();
        // Alice is the only user the service knows, so continuing as a guest gives her an empty
        // list.
        assertEquals(List.of(), Answer.ids(alice.await()));

        PlayAround bob = app.playAround("web-bob");
        bob.setUserNickname("Bob");
        Answer asGuest = new Answer();
        bob.getAvailableUsers(asGuest);
        WebView guestPage = app.awaitWebView();
        // The guest page path holds the user id and then the nickname set just before.
        assertTrue(url(guestPage).startsWith(PAGES + "guests/web-bob/Bob/?width="));
        // The page request carries the secret key and the application's package name as headers.
        Map<String, String> headers = shadowOf(guestPage).getLastAdditionalHttpHeaders();
        assertEquals(IntegrationApp.SECRET_KEY, headers.get("PA-Secret-Key"));
        assertEquals(app.activity.getPackageName(), headers.get("Application-Id"));
        IntegrationApp.page(guestPage).continueAsGuest();
        assertEquals(List.of("web-alice"), Answer.ids(asGuest.await()));

        Answer cancelled = new Answer();
        app.playAround("web-carol").getAvailableUsers(cancelled);
        IntegrationApp.page(app.awaitWebView()).refuseInstall();
        // Refusing to install on the guest page ends the call with WARNING_USER_CANCELLED.
        assertEquals(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED, cancelled.await());

        Answer installed = new Answer();
        app.playAround("web-dave").getAvailableUsers(installed);
        IntegrationApp.page(app.awaitWebView()).acceptInstall();
        // Accepting starts an ACTION_VIEW activity, which is the store.
        assertEquals(Intent.ACTION_VIEW, app.awaitStartedActivity().getAction());
        PlayAroundApp playAroundApp = PlayAroundApp.install(app.activity);
        // Takes the next started activity off the queue, so that later waits do not see it.
        app.awaitStartedActivity();
        app.broadcastFromPlayAround(new Intent(PlayAroundApp.ACTION_PREFIX + "PLAYAROUND_FIRST_LAUNCHED"));
        // The FIRST_LAUNCHED broadcast lets the waiting call finish through one login. Dave sees
        // alice, bob and carol, whom the service recorded before him.
        assertEquals(List.of("web-alice", "web-bob", "web-carol"), Answer.ids(installed.await()));
        assertEquals(1, playAroundApp.logins());
    }

    @Test
    public void installPromptOpensTheStoreAndWaitsForTheUserToComeBack() throws Exception {
        app = new IntegrationApp(null);
        PlayAround bob = app.playAround("prompt-bob");
        Handler main = new Handler(Looper.getMainLooper());
        // The listener posts its choice to the main looper instead of answering inline. A refusal
        // makes the call end with WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED.
        bob.registerForInstallPrompt(listener -> main.post(listener::didRefuseToInstallPlayAround));
        assertEquals(PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, app.availableUsers(bob));

        bob.registerForInstallPrompt(listener -> main.post(listener::didAcceptToInstallPlayAround));
        Answer accepted = new Answer();
        bob.getAvailableUsers(accepted);
        assertEquals(Intent.ACTION_VIEW, app.awaitStartedActivity().getAction());
        app.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The store is open and the activity is stopped; a second of looper time passes with no
        // answer.
        assertNull(accepted.peek());
        app.controller.start().resume();
        // Once the activity is back in the foreground with the app still not installed, the
        // waiting call ends with WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED.
        assertEquals(PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, accepted.await());

        bob.unregisterForInstallPrompt();
        Answer viaPage = new Answer();
        bob.getAvailableUsers(viaPage);
        WebView installPage = app.awaitWebView();
        // With no prompt listener, the SDK shows its own install page, whose path names
        // PlayAround's package and the default language.
        assertTrue(url(installPage).startsWith(PAGES + "apps/com.lorvolia.playaround/" + Locale.getDefault().getLanguage() + "?width="));
        IntegrationApp.page(installPage).refuseInstall();
        // Refusing on this page gives WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, not the
        // WARNING_USER_CANCELLED of the guest page.
        assertEquals(PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED, viaPage.await());

        bob.registerForInstallPrompt(listener -> main.post(listener::didAcceptToInstallPlayAround));
        bob.getAvailableUsers(new Answer());
        app.awaitStartedActivity();
        PackageInfo withoutLauncher = new PackageInfo();
        withoutLauncher.packageName = PlayAroundApp.PACKAGE_NAME;
        shadowOf(app.activity.getPackageManager()).installPackage(withoutLauncher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The package is installed without a launcher activity, and after a second no further
        // activity has been started.
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void profileWebViewCancelsOrInstallsAndOpensPlayAround() throws Exception {
        app = new IntegrationApp("get_matching_users");
        app.availableUsers(app.playAround("pweb-alice"));
        PlayAround bob = app.playAround("pweb-bob");
        // Alice is recorded first and bob lists users, so alice's profile can be opened from bob's
        // loaded list.
        app.availableUsers(bob);
        AtomicInteger availableUsersRefreshes = new AtomicInteger();
        bob.registerForPlayAroundEvents(new PlayAroundEventsListener() {
            @Override public void needsAvailableUsersRefresh() { availableUsersRefreshes.incrementAndGet(); }
            @Override public void needsAcquaintancesRefresh() {}
        });

        Answer cancelled = new Answer();
        bob.openUserProfile("pweb-alice", cancelled);
        WebView profilePage = app.awaitWebView();
        // The profile URL names the user being viewed, not the caller.
        assertTrue(url(profilePage).startsWith(PAGES + "guests/pweb-alice/profile/?width="));
        IntegrationApp.page(profilePage).refuseInstall();
        assertEquals(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED, cancelled.await());

        bob.openUserProfile("pweb-alice", new Answer());
        IntegrationApp.page(app.awaitWebView()).acceptInstall();
        assertEquals(Intent.ACTION_VIEW, app.awaitStartedActivity().getAction());
        PlayAroundApp.install(app.activity);
        assertEquals(new ComponentName(PlayAroundApp.PACKAGE_NAME, PlayAroundApp.PACKAGE_NAME + ".MainActivity"),
                app.awaitStartedActivity().getComponent());
        // Exactly one available-users refresh notice arrives after the install.
        assertEquals(1, availableUsersRefreshes.get());
    }
}
