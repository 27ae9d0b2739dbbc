/*
 * Stand-in for the PlayAround application (package com.lorvolia.playaround), another program that
 * the SDK talks to by broadcasts; it lives in the Robolectric host. install() puts the package,
 * with a launcher activity, into the host's package manager and answers the SDK's ACTION_LOGIN
 * with ACTION_LOGIN_COMPLETED: a new access token, or UserCancelled once a test's own call to
 * userCancels() says so. The broadcasts that the app sends by itself (DID_LOGOUT, START_NEW_GAME,
 * ACTION_PLAYAROUND_FIRST_LAUNCHED) a test sends as that app would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public class PlayAroundApp {
    public static final String PACKAGE_NAME = "com.lorvolia.playaround";
    public static final String ACTION_PREFIX = PACKAGE_NAME + ".ACTION_";

    private volatile boolean userCancels;
    private volatile int logins;

    private PlayAroundApp() {}

    /** Installs the app in the host of the given context, from where it answers logins. */
    public static PlayAroundApp install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE_NAME;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE_NAME;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launcherFilter);

        PlayAroundApp app = new PlayAroundApp();
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                app.logins++;
                context.sendBroadcast(new Intent(ACTION_PREFIX + "LOGIN_COMPLETED")
                        .putExtra(PACKAGE_NAME + ".EXTRA_LOGIN_COMPLETED_INFORMATION", app.loginAnswer()));
            }
        }, new IntentFilter(ACTION_PREFIX + "LOGIN"));
        return app;
    }

    /** From now on the user cancels each login. */
    public void userCancels() {
        userCancels = true;
    }

    /** How many logins the SDK asked for. */
    public int logins() {
        return logins;
    }

    private String loginAnswer() {
        try {
            if (userCancels) {
                return new JSONObject().put("error", new JSONObject().put("code", "UserCancelled")).toString();
            }
            return new JSONObject().put("data", new JSONObject()
                    .put("accessToken", UUID.randomUUID().toString())
                    .put("userId", String.valueOf(logins))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
