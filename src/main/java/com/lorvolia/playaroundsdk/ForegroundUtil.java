package com.lorvolia.playaroundsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the application's activities and tells its listeners when the app comes to the
 * foreground (one of its activities becomes visible) and when it goes to the background (its
 * last visible activity is stopped).
 */
class ForegroundUtil implements Application.ActivityLifecycleCallbacks {

    interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static ForegroundUtil sInstance;

    private final Application mApplication;
    private final List<Listener> mListeners = new ArrayList<>();
    private int mStartedActivities;

    private ForegroundUtil(Application application) {
        mApplication = application;
    }

    static void init(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new ForegroundUtil(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
    }

    static ForegroundUtil get(Context context) {
        init((Application) context.getApplicationContext());
        return sInstance;
    }

    void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before init is not counted, so the count never goes below zero.
        mStartedActivities = Math.max(0, mStartedActivities - 1);
        if (mStartedActivities == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
