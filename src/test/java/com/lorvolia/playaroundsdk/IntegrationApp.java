package com.lorvolia.playaroundsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.PlayAroundService;

/**
 * Plays the integration app's part (an activity, the INTERNET permission, http.agent as Android
 * sets it), with the PlayAround service stand-in on a free port of this machine.
 */
class IntegrationApp {
    static final String SECRET_KEY = "abcdefghijklmnopqrstuv";
    private static final int PORT = freePort();

    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    final Activity activity = controller.get();
    private PlayAroundService service;
    private boolean shown;
    private AlertDialog lastDialog;

    /** A null behaviour leaves the service unreachable. */
    IntegrationApp(String behaviour) throws IOException {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        if (behaviour != null) {
            service = new PlayAroundService(PORT, behaviour);
        }
    }

    /** A PlayAround created in the activity's onCreate, as an app does; the activity is then shown. */
    PlayAround playAround(String userId) {
        PlayAround playAround = new PlayAround(activity, SECRET_KEY, userId);
        if (!shown) {
            controller.start().resume().visible();
            shown = true;
        }
        return playAround;
    }

    /** The users that this user's getAvailableUsers lists. */
    Object availableUsers(PlayAround playAround) {
        Answer answer = new Answer();
        playAround.getAvailableUsers(answer);
        return answer.await();
    }

    /** Sends a broadcast as the PlayAround application would, and lets it arrive. */
    void broadcastFromPlayAround(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that was started, waited for. */
    Intent awaitStartedActivity() {
        Intent[] started = new Intent[1];
        Answer.idleUntil(() -> (started[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The web view that the SDK shows next, waited for. */
    WebView awaitWebView() {
        Answer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != lastDialog);
        lastDialog = ShadowAlertDialog.getLatestAlertDialog();
        return (WebView) shadowOf(lastDialog).getView();
    }

    /** The page's side of a web view: its "Android" JavaScript interface. */
    static WebViewUtil.WebAppInterface page(WebView webView) {
        return (WebViewUtil.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    void close() {
        if (service != null) {
            service.stop();
            service = null;
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("playaround.endpoint", "http://localhost:" + socket.getLocalPort());
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
