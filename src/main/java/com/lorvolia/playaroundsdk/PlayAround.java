/*
 * Lets a host Android app list nearby available users and acquaintances, open a user's profile,
 * post an acquaintance event and receive start-new-game requests, by working with a companion app
 * and a web service. The constructor keeps static config and user caches tied to the host user id,
 * and registers lifecycle, foreground and logout listeners. User requests run on a worker thread
 * gated by a one-permit semaphore per list type. getUsers then serves from cache, or chooses guest
 * mode, an install prompt or a login broadcast before fetching from the web service. Results are
 * posted to the main thread only while the activity is alive and not finishing.
 */
package com.lorvolia.playaroundsdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayAround {
    public static final String PLAYAROUND_SDK_VERSION = "0.2.2";
    /**
     * Package of the companion app. It is used for install checks, for launching the app, and as
     * the explicit target of the login and open-user-details broadcasts.
     */
    protected final static String PLAYAROUND_PACKAGE_NAME = "com.lorvolia.playaround";

    private final static String DEBUG_TAG = "PlaySDK";
    /**
     * With one permit, at most one request per list type (available users or acquaintances) runs
     * at a time; later callers block on their worker threads until the permit is released.
     */
    private final static int SIZE_SEMAPHORES = 1;

    /**
     * Only controls whether log() writes anything; it defaults to false, so nothing is logged
     * until setDebug(true) is called.
     */
    private boolean mDebug;
    private InstallMessageListener mPromptListener;
    private PlayAroundEventsListener mPlayAroundEventsListener;
    private StartNewGameListener mStartNewGameListener;
    private BroadcastReceiver mStartNewGameBroadcastReceiver;
    /**
     * Held weakly so the SDK does not keep the activity alive. Result callbacks check it for null
     * or finishing before delivering anything.
     */
    private WeakReference<Activity> mActivity;
    private Handler mHandler;
    private Context mAppContext;
    private PlayAroundWebService mPlayAroundWebService;
    /**
     * Static, so these caches are shared by every instance. They are cleared when the constructor
     * sees a different host user id, on a logout broadcast, and (available users only) once the
     * companion app is found installed.
     */
    protected static ArrayList<PlayAroundSDKUser> mCachedAvailableUsers;
    protected static ArrayList<PlayAroundSDKUser> mCachedUsersPlayedWith;
    /**
     * Null means no guest behaviour is chosen. getUsers resets it to null on every request, so the
     * web service is asked again each time the user is a guest without the companion app.
     */
    private GuestAction mGuestAction;
    /**
     * Last activity that was resumed, kept weakly. After a login completes while the app is in the
     * background, it is brought back to the front.
     */
    private WeakReference<Activity> currentActivity;

    /**
     * The two guest modes that the strings returned by the guest-behavior web service map to in
     * getGuestAction.
     */
    enum GuestAction {
        GET_MATCHING_USERS,
        WEB_VIEW
    }

    /**
     * Static, so the permits are shared across instances. Permits are acquired in
     * getUsersSynchronized and released by getUsers' listener callbacks or by the install-accept
     * path in promptUserForAppInstall.
     */
    private static Semaphore mSemaphoreAvailableUsers = new Semaphore(SIZE_SEMAPHORES);
    private static Semaphore mSemaphoreAcquaintances = new Semaphore(SIZE_SEMAPHORES);

    private static PlayAroundConfig mConfig;
    /**
     * Union of every user list ever received, with duplicates merged by PlayAroundSDKUser's equals
     * and hashCode. Unlike the two list caches, only a logout clears it. getPlayAroundId searches
     * it to turn host ids into numeric ids.
     */
    private static HashSet<PlayAroundSDKUser> mPersistentCacheUsers;

    /**
     * Kept current by the ForegroundUtil listener registered in setupForegroundUtil; the install
     * polling loop reads it.
     */
    private boolean isForeground;
    /**
     * Reset to false when an install flow starts and set to true once a poll sees the app in the
     * background. A missing install is reported only after the user left the app and came back.
     */
    private boolean didPassBackgroundSinceInstallFlowStart;

    /**
     * Polling loop for the install flow and the handler that re-posts it. m_Handler is created
     * with new Handler(), so it uses the looper of whichever thread runs the accept runnable.
     */
    protected Runnable mRunnable;
    protected Handler m_Handler;

    /**
     * The app id is taken from the activity's package name, so it always identifies the host app,
     * not the companion app.
     */
    public PlayAround(Activity activity, String secretKey, String userId) {
        String appId = activity.getPackageName();

        // mActivity is an instance field and is still null at this point, so each new instance
        // registers its own lifecycle, foreground and logout listeners.
        if (mActivity == null) {
            registerActivityLifecycleCallbacks(activity);
            setupForegroundUtil(activity);
            registerLogoutBroadcastReceiver(activity);
        }

        mActivity = new WeakReference<>(activity);
        // Bound to the main looper, so every runnable posted to it delivers results on the UI
        // thread, whatever thread the request ran on.
        mHandler = new Handler(Looper.getMainLooper());
        mAppContext = activity.getApplicationContext();

        if(mPlayAroundWebService == null) {
            mPlayAroundWebService = new PlayAroundWebService();
        }
        if(mCachedAvailableUsers == null) {
            mCachedAvailableUsers = new ArrayList<>();
        }

        if(mCachedUsersPlayedWith == null) {
            mCachedUsersPlayedWith = new ArrayList<>();
        }

        if(mPersistentCacheUsers == null) {
            mPersistentCacheUsers = new HashSet<>();
        }

        // For the same host user, the existing static config (token, nickname) is kept and only
        // the secret key is refreshed. For a different user, both list caches and the config are
        // dropped. Example: built with "u1" and then with "u2", the lists are emptied and a fresh
        // config for "u2" is created below. The persistent id cache is not touched here.
        if (mConfig != null) {
            if (!mConfig.mHostUserId.equals(userId)) {
                synchronized (mCachedAvailableUsers) {
                    mCachedAvailableUsers.clear();
                }
                synchronized (mCachedUsersPlayedWith) {
                    mCachedUsersPlayedWith.clear();
                }
                mConfig = null;
            } else {
                mConfig.mSecretKey = secretKey;
            }
        }

        if (mConfig == null) mConfig = new PlayAroundConfig(appId, secretKey, userId);
    }

    /**
     * True on API level 14 (Ice Cream Sandwich) and above, false below.
     */
    public static boolean isCompatible() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        }
        return false;
    }

    /**
     * Registered on the application context, so it outlives the activity. A logout clears all
     * three caches and removes the access token, so the next request goes back through the guest
     * or login path.
     */
    private void registerLogoutBroadcastReceiver(Activity activity) {
        BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
             @Override
             public void onReceive(Context context, Intent intent) {
                 log("onReceive IntentConstant.INTENT_ACTION_DID_LOGOUT");
                 synchronized (mCachedAvailableUsers) {
                     mCachedAvailableUsers.clear();
                 }

                 synchronized (mCachedUsersPlayedWith) {
                     mCachedUsersPlayedWith.clear();
                 }

                 synchronized (mPersistentCacheUsers) {
                     mPersistentCacheUsers.clear();
                 }

                 mConfig.mAccessToken = null;
             }
        };

        activity.getApplicationContext().registerReceiver(logoutBroadcastReceiver, new IntentFilter(IntentConstant.INTENT_ACTION_DID_LOGOUT));
    }

    /**
     * Only onActivityResumed does anything: it records the most recently resumed activity for the
     * login-completed receiver.
     */
    private void registerActivityLifecycleCallbacks(Activity activity) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Connects the app-wide foreground state to isForeground, which the install polling loop
     * depends on.
     */
    private void setupForegroundUtil(Activity activity) {
        ForegroundUtil.init(activity.getApplication());
        ForegroundUtil.get(activity.getApplicationContext()).addListener(new ForegroundUtil.Listener() {
            @Override
            public void onBecameForeground() {
                isForeground = true;
            }

            @Override
            public void onBecameBackground() {
                isForeground = false;
            }
        });
    }

    /**
     * <p>
     *      user's nickname, passed along in guest mode and in the login request
     * <p/>
     */
    public void setUserNickname(String nickname) {
        // Writes to the static config, so the constructor must have run first. The value is sent
        // in the login broadcast and to the guest-mode web view.
        mConfig.mUserNickname = nickname;
    }

    /**
     * <p>
     *      enables or disables the debug log
     * <p/>
     */
    public void setDebug(boolean debug) { this.mDebug = debug; }

    /**
     * Adapts the public listener to the internal one and drops the ids list. The request is not
     * silent, so a login started from here can be interactive.
     */
    public void getAvailableUsers(final GetAvailableUsersListener listener) {
        GetAcquaintancesListener listenerOriginal = new GetAcquaintancesListener() {
            @Override
            public void onError(PlayAroundError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(ArrayList<PlayAroundUser> acquaintances, ArrayList<String> acquaintancesIds) {
                listener.onSuccess(acquaintances);
            }
        };
        getUsersSynchronized(false, false, listenerOriginal);
    }

    /**
     * The public acquaintances call always asks the companion app for a silent login.
     */
    public void getAcquaintances(GetAcquaintancesListener listener) {
        getAcquaintances(true, listener);
    }

    private void getAcquaintances(boolean silently, GetAcquaintancesListener listener) {
        getUsersSynchronized(true, silently, listener);
    }

    /**
     * Fetches acquaintances (from cache if loaded) and checks linearly for a matching id; a null
     * list counts as no match. Errors are re-wrapped with only their status.
     */
    public void isUserAcquaintance(final String userId, final IsUserAcquaintanceListener listener) {
        getAcquaintances(true, new GetAcquaintancesListener() {
            @Override
            public void onError(PlayAroundError error) {
                listener.onError(new PlayAroundError(error.getStatus()));
            }

            @Override
            public void onSuccess(ArrayList<PlayAroundUser> acquaintances, ArrayList<String> acquaintancesIds) {
                if (acquaintances != null) {
                    boolean matched = false;
                    for (PlayAroundUser friend : acquaintances) {
                        if (friend.getId().equals(userId)) {
                            matched = true;
                            break;
                        }
                    }
                    listener.onSuccess(matched);
                } else {
                    listener.onSuccess(false);
                }
            }
        });
    }

    public void openUserProfile(final PlayAroundUser user, final OpenUserProfileListener listener) {
        openUserProfile(user.getId(), listener);
    }

    /**
     * Needs a previous users call to have filled the persistent id cache; an empty cache gives
     * ERROR_AVAILABLE_USERS_NOT_LOADED. An id lookup result of 0 means the user is unknown.
     */
    public void openUserProfile(final String userId, final OpenUserProfileListener listener) {
        if (mPersistentCacheUsers.size() > 0) {
            int userPlayAroundId = getPlayAroundId(userId);
            if (userPlayAroundId != 0) {
                // With the companion app installed, the profile is opened there by a broadcast and
                // success is reported immediately. Otherwise a profile web view is shown, and
                // accepting it starts the install flow below.
                if (isPlayAroundInstalled()) {
                    Intent intentBroadcast = getIntentBroadcastActionOpenUserDetails(userPlayAroundId);
                    mAppContext.sendBroadcast(intentBroadcast);
                    log("sendBroadcast IntentConstant.INTENT_ACTION_OPEN_USER_DETAILS");
                    listener.onSuccess();
                } else {
                    WebViewUtil.openWebView(mActivity.get(), mConfig, WebViewUtil.WebViewType.PROFILE, new Runnable() {
                        @Override
                        public void run() {
                            // This receiver only unregisters itself on the first-launch broadcast;
                            // nothing else in this profile flow reacts to the first launch.
                            BroadcastReceiver firstLaunchBroadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    mAppContext.unregisterReceiver(this);
                                }
                            };
                            mAppContext.registerReceiver(
                                    firstLaunchBroadcastReceiver,
                                    new IntentFilter(IntentConstant.INTENT_ACTION_PLAYAROUND_FIRST_LAUNCHED));

                            // Reset before polling starts so a background period from earlier
                            // cannot end this flow early.
                            didPassBackgroundSinceInstallFlowStart = false;
                            Runnable accept = new Runnable() {
                                @Override
                                public void run() {
                                    m_Handler = new Handler();
                                    // polls every 300 ms until the app is installed or the user came back without installing
                                    mRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any poll that finds the app in the background marks
                                            // that the user has left, for example to the store.
                                            if (!isForeground) {
                                                didPassBackgroundSinceInstallFlowStart = true;
                                            }

                                            // Once installed, the available-users cache and guest
                                            // mode are reset so the next request uses the
                                            // installed app. The events listener is asked to
                                            // refresh, and the companion app is launched. Nothing
                                            // is re-posted, so polling stops here.
                                            if (ExternalApplicationUtil.isAppInstalled(
                                                    mAppContext, PLAYAROUND_PACKAGE_NAME)) {
                                                synchronized (mCachedAvailableUsers) {
                                                    mCachedAvailableUsers.clear();
                                                }
                                                mGuestAction = null;

                                                if (mPlayAroundEventsListener != null) {
                                                    mPlayAroundEventsListener.needsAvailableUsersRefresh();
                                                }
                                                ExternalApplicationUtil.openAppMainActivity(mAppContext, PLAYAROUND_PACKAGE_NAME);
                                            } else {
                                                // Example: the user opens the store (a poll sees the
                                                // app in the background, flag set), then returns
                                                // without installing (foreground, flag true), so an
                                                // error is reported and polling stops. While the
                                                // user has not yet left, polls repeat every 300 ms.
                                                if (isForeground && didPassBackgroundSinceInstallFlowStart) {
                                                    PlayAroundError errorResult = new PlayAroundError(
                                                            PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED);
                                                    if (listener != null) {
                                                        listener.onError(errorResult);
                                                    }
                                                } else {
                                                    m_Handler.postDelayed(mRunnable, 300);
                                                }
                                            }
                                        }
                                    };
                                    // The first check runs at once, on the calling thread, before
                                    // the store link is opened.
                                    mRunnable.run();

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Builds the install link with the host app id as both the pid
                                    // and the source parameter. It is opened as a view intent from
                                    // the stored activity.
                                    String link = "http://go.onelink.me/ONELINK_ID?pid=" + mConfig.mAppId + "&af_dp=playaround%3A%2F%2Finstall?source=" + mConfig.mAppId;
                                    intent.setData(Uri.parse(link));
                                    mActivity.get().startActivity(intent);
                                }
                            };
                            accept.run();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Closing the profile web view without accepting is reported as a user
                            // cancellation.
                            listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED));
                        }
                    }, mHandler, userId);
                }
            } else {
                listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_USER_DOES_NOT_EXIST));
            }
        } else {
            listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_AVAILABLE_USERS_NOT_LOADED));
        }
    }

    /**
     * Chooses the semaphore by list type and waits for it on a new thread, so the caller never
     * blocks. If the wait is interrupted, the exception is only printed and the request goes on
     * without a permit.
     */
    private void getUsersSynchronized(final boolean acquaintancesOnly, final boolean silently, final GetAcquaintancesListener listenerOriginal) {
        final Semaphore semaphore = acquaintancesOnly ? mSemaphoreAcquaintances : mSemaphoreAvailableUsers;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                getUsers(acquaintancesOnly, silently, listenerOriginal);
            }
        }).start();
    }

    /**
     * Runs on the worker thread from getUsersSynchronized. Every path should end in the listener
     * below, which releases the permit and posts the outcome to the main thread.
     */
    private void getUsers(final boolean acquaintancesOnly, final boolean silently, final GetAcquaintancesListener listenerOriginal) {
        // Cleared before each request so the guest behaviour is decided again below, unless an
        // access token or an installed companion app makes it unneeded.
        mGuestAction = null;
        PlayAroundSDKUsersListener listener = new PlayAroundSDKUsersListener() {
            @Override
            public void onError(PlayAroundError error) {
                // The permit is released before posting, so the next queued request can start
                // while this result is still waiting on the main thread.
                Semaphore semaphore = acquaintancesOnly ? mSemaphoreAcquaintances : mSemaphoreAvailableUsers;
                semaphore.release();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results are dropped silently if the activity was collected or is
                        // finishing, or if no listener was given.
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                listenerOriginal != null) {
                            listenerOriginal.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onUsersReceived(ArrayList<PlayAroundSDKUser> users) {
                // Every received list, whether from cache or from the network, is added to the id
                // lookup set used by openUserProfile and postAcquaintanceEvent.
                synchronized (mPersistentCacheUsers) {
                    mPersistentCacheUsers.addAll(users);
                }

                Semaphore semaphore = acquaintancesOnly ? mSemaphoreAcquaintances : mSemaphoreAvailableUsers;
                semaphore.release();

                // Copies into new lists, so later cache changes do not reach the caller. ids
                // follows the same order: users [A, B] gives result [A, B] and ids [A.getId(),
                // B.getId()].
                final ArrayList<PlayAroundUser> result = new ArrayList<>();
                final ArrayList<String> ids = new ArrayList<>();
                for (PlayAroundSDKUser sdkUser : users) {
                    result.add(sdkUser);
                    ids.add(sdkUser.getId());
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                listenerOriginal != null) {
                            listenerOriginal.onSuccess(result, ids);
                        }
                    }
                });
            }
        };

        // A non-empty cache answers at once without validation or network; an empty list is
        // treated the same as not loaded.
        ArrayList<PlayAroundSDKUser> cachedUsers = acquaintancesOnly ? mCachedUsersPlayedWith : mCachedAvailableUsers;
        if (cachedUsers.size() > 0) {
            listener.onUsersReceived(cachedUsers);
            return;
        }

        // The config is checked for errors before the web or login flow; any error returned is
        // passed to the listener unchanged at the end.
        PlayAroundError error = mConfig.getError(mAppContext);

        if(mConfig != null && error == null) {
            // Runs once login or guest mode is settled. It picks the parser, cache and endpoint
            // for the list type, and then fetches.
            final Runnable callbackLoginCompleted = new Runnable() {
                @Override
                public void run() {
                    PlayAroundRequestResult onResult;
                    if (acquaintancesOnly) {
                        onResult = new PlayAroundRequestResult() {
                            @Override
                            public void onRequestResult(PlayAroundError.PlayStatus status, String result) {
                                if (status == PlayAroundError.PlayStatus.SUCCESS) {
                                    ArrayList<PlayAroundSDKUser> users = null;
                                    try {
                                        // For acquaintances, a JSON parse failure and any
                                        // non-SUCCESS status are both reported as ERROR_NETWORK.
                                        users = PlayAroundSDKUser.fromJSONTokenPlayedWith(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_NETWORK));
                                        return;
                                    }

                                    // The cache is replaced, not merged, so it mirrors the last
                                    // server response.
                                    synchronized (mCachedUsersPlayedWith) {
                                        mCachedUsersPlayedWith.clear();
                                        mCachedUsersPlayedWith.addAll(users);
                                    }
                                    listener.onUsersReceived(mCachedUsersPlayedWith);

                                } else {
                                    listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_NETWORK));
                                }
                            }
                        };
                    } else {
                        onResult = new PlayAroundRequestResult() {
                            @Override
                            public void onRequestResult(PlayAroundError.PlayStatus status, String result) {
                                if (status == PlayAroundError.PlayStatus.SUCCESS) {
                                    ArrayList<PlayAroundSDKUser> users = null;
                                    try {
                                        // For available users, a parse failure is reported as
                                        // ERROR_INTERNAL_SDK and a failed request passes its own
                                        // status through.
                                        users = PlayAroundSDKUser.fromJSONToken(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INTERNAL_SDK));
                                        return;
                                    }

                                    synchronized (mCachedAvailableUsers) {
                                        mCachedAvailableUsers.clear();
                                        mCachedAvailableUsers.addAll(users);
                                        // The listener runs while the cache lock is held, so its
                                        // copy loop sees a stable list.
                                        listener.onUsersReceived(mCachedAvailableUsers);
                                    }
                                } else {
                                    listener.onError(new PlayAroundError(status));
                                }
                            }
                        };
                    }

                    String urlService;
                    // With no access token the guest endpoints are used; with one, the logged-in
                    // endpoints.
                    if (mConfig.mAccessToken == null) {
                        urlService = acquaintancesOnly ? WebServiceConstant.URL_SERVICE_GUEST_PLAYED_WITH_ACQUAINTANCES : WebServiceConstant.URL_SERVICE_GUEST_AVAILABLE_USERS;
                    } else {
                        urlService = acquaintancesOnly ? WebServiceConstant.URL_SERVICE_PLAYED_WITH_ACQUAINTANCES : WebServiceConstant.URL_SERVICE_AVAILABLE_USERS;
                    }

                    mPlayAroundWebService.fetchUsersFromService(
                            mAppContext, mConfig, urlService, onResult);
                }
            };

            // With a token or a chosen guest mode, it fetches directly. Otherwise it asks the
            // companion app to log in and waits for its login-completed broadcast before fetching.
            final Runnable callbackPlayAroundInstalled = new Runnable() {
                @Override
                public void run() {
                    if ((mConfig != null && mConfig.mAccessToken != null) || mGuestAction != null) {
                        callbackLoginCompleted.run();
                    } else {
                        Intent intentBroadcast = getIntentBroadcastActionLogin(silently);
                        BroadcastReceiver broadcastLoginCompletedListener = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {
                                log("onReceive IntentConstant.INTENT_ACTION_LOGIN_COMPLETED");
                                // If login finished while the host app was in the background, the
                                // last resumed activity is reordered to the front; NEW_TASK is
                                // needed because the application context starts it.
                                if (!isForeground && currentActivity != null && currentActivity.get() != null) {
                                    Intent i = new Intent(context, currentActivity.get().getClass());
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mAppContext.startActivity(i);
                                }

                                // One-shot receiver: it unregisters before parsing, so a second
                                // login-completed broadcast is ignored.
                                mAppContext.unregisterReceiver(this);

                                Bundle data = intent.getExtras();
                                try {
                                    // Expects the extra to hold either
                                    // {"data":{"accessToken":...,"userId":...}} or
                                    // {"error":{"code":...}}; a missing field or bad JSON becomes
                                    // ERROR_INTERNAL_SDK.
                                    JSONObject jsonExtras = new JSONObject(data.getString(IntentConstant.INTENT_EXTRA_LOGIN_COMPLETED_INFORMATION));

                                    JSONObject error = jsonExtras.optJSONObject("error");
                                    if (error == null) {
                                        String accessToken = jsonExtras.getJSONObject("data").getString("accessToken");
                                        // Token and user id go into the static config, so later
                                        // requests from any instance use the logged-in endpoints
                                        // and skip this login.
                                        mConfig.mAccessToken = accessToken;
                                        log("login completed");
                                        String userId = jsonExtras.getJSONObject("data").getString("userId");
                                        mConfig.mUserId = userId;

                                        callbackLoginCompleted.run();

                                        if (mPlayAroundEventsListener != null) {
                                            mPlayAroundEventsListener.needsAcquaintancesRefresh();
                                        }
                                    } else {
                                        String code = error.getString("code");
                                        PlayAroundError errorResult;
                                        // Only the user-cancelled code maps to
                                        // WARNING_USER_CANCELLED; every other error code is
                                        // treated as the user not being logged in, and the raw
                                        // code is kept in the error.
                                        if (code.equals(IntentConstant.INTENT_LOGIN_EXTRA_ERROR_USER_CANCELLED)) {
                                            errorResult = new PlayAroundError(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED, code);
                                        } else {
                                            errorResult = new PlayAroundError(PlayAroundError.PlayStatus.WARNING_SILENT_LOGIN_USER_NOT_LOGGED_IN, code);
                                        }
                                        listener.onError(errorResult);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    PlayAroundError errorResult = new PlayAroundError(PlayAroundError.PlayStatus.ERROR_INTERNAL_SDK);
                                    listener.onError(errorResult);
                                }
                            }
                        };

                        // The login broadcast is aimed only at the companion package, and the
                        // completion receiver is registered on the application context right after
                        // sending.
                        mAppContext.sendBroadcast(intentBroadcast);
                        log("sendBroadcast IntentConstant.INTENT_ACTION_LOGIN");
                        mAppContext.registerReceiver(broadcastLoginCompletedListener, new IntentFilter(IntentConstant.INTENT_ACTION_LOGIN_COMPLETED));
                    }
                }
            };

            // Without a token or the companion app, the web service decides the guest behaviour
            // before any list is fetched; on error, guest mode is cleared and the install path is
            // taken.
            if (mConfig.mAccessToken == null && !isPlayAroundInstalled()) {
                // when PlayAround application in not installed, we need to figure out what type
                // of guest behaviour we will adopt:
                // * Invite Button (invitation webview)
                // * GetMatchingUsers (blind getMatchingUsers webservice call)
                mPlayAroundWebService.getGuestBehavior(mAppContext, mConfig, new GetGuestBehaviorListener() {
                    @Override
                    public void onError(PlayAroundError playAroundError) {
                        mGuestAction = null;
                        getUsersAsGuestOrLoggedIn(acquaintancesOnly, listener, callbackPlayAroundInstalled);
                    }

                    @Override
                    public void onSuccess(String guestBehavior) {
                        mGuestAction = getGuestAction(guestBehavior);

                        // GET_MATCHING_USERS always fetches as a guest, and any known behaviour
                        // does too for acquaintances. Example: "webview" with acquaintancesOnly
                        // true fetches; with false, or with an unknown string (null action), the
                        // guest web view opens.
                        if (mGuestAction == GuestAction.GET_MATCHING_USERS || (
                                mGuestAction != null && acquaintancesOnly)) {
                            getUsersAsGuestOrLoggedIn(acquaintancesOnly, listener, callbackPlayAroundInstalled);
                        } else {
                            WebViewUtil.openWebView(mActivity.get(), mConfig, WebViewUtil.WebViewType.GUEST_MODE, new Runnable() {
                                @Override
                                public void run() {
                                    // The user already agreed in the guest web view, so the
                                    // install flow starts without a second prompt. The first
                                    // launch of the companion app then resumes this request
                                    // through callbackPlayAroundInstalled.
                                    promptUserForAppInstall(listener, true);

                                    BroadcastReceiver firstLaunchBroadcastReceiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            mAppContext.unregisterReceiver(this);
                                            callbackPlayAroundInstalled.run();
                                        }
                                    };
                                    mAppContext.registerReceiver(
                                            firstLaunchBroadcastReceiver,
                                            new IntentFilter(IntentConstant.INTENT_ACTION_PLAYAROUND_FIRST_LAUNCHED));
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(new PlayAroundError(PlayAroundError.PlayStatus.WARNING_USER_CANCELLED));
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    // The third web-view callback continues the request without
                                    // installing, through the same guest-or-login decision.
                                    getUsersAsGuestOrLoggedIn(acquaintancesOnly, listener, callbackPlayAroundInstalled);
                                }
                            }, mHandler, mConfig.mHostUserId, mConfig.mUserNickname);
                        }
                    }
                });
            } else {
                getUsersAsGuestOrLoggedIn(acquaintancesOnly, listener, callbackPlayAroundInstalled);
            }
        } else {
            listener.onError(error);
        }
    }

    /**
     * A guest with no chosen behaviour and no companion app cannot get acquaintances, which gives
     * a not-installed warning. For available users it prompts to install and waits for the first
     * launch. Every other case goes straight to callbackPlayAroundInstalled.
     */
    private void getUsersAsGuestOrLoggedIn(final boolean acquaintancesOnly, final PlayAroundSDKUsersListener listener, final Runnable callbackPlayAroundInstalled) {
        if (mConfig.mAccessToken == null && !isPlayAroundInstalled() && mGuestAction == null) {
            if (acquaintancesOnly) {
                PlayAroundError errorResult = new PlayAroundError(
                        PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED);
                if (listener != null) {
                    listener.onError(errorResult);
                }
            } else {
                // Prompt a pop up asking user if he want to install the app in order to use this feature
                promptUserForAppInstall(listener, false);

                BroadcastReceiver firstLaunchBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        mAppContext.unregisterReceiver(this);
                        callbackPlayAroundInstalled.run();
                    }
                };
                mAppContext.registerReceiver(
                        firstLaunchBroadcastReceiver,
                        new IntentFilter(IntentConstant.INTENT_ACTION_PLAYAROUND_FIRST_LAUNCHED));
            }
        } else {
            callbackPlayAroundInstalled.run();
        }
    }

    /**
     * Exact, case-sensitive match on the two service strings; any other value gives null, which
     * getUsers treats as the web-view path for available users.
     */
    private GuestAction getGuestAction(String guestBehavior) {
        GuestAction result = null;
        if (guestBehavior.equals("webview")) {
            result = GuestAction.WEB_VIEW;
        } else if (guestBehavior.equals("get_matching_users")){
            result = GuestAction.GET_MATCHING_USERS;
        }
        return result;
    }

    /**
     * Every outcome is posted to the main thread and dropped if the activity is gone or finishing,
     * matching how getUsers delivers results.
     */
    public void postAcquaintanceEvent(final String userId, final PostEventListener listener) {
        final PostEventListener wrapperListener = new PostEventListener() {
            @Override
            public void onError(final PlayAroundError error) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                listener != null) {
                            listener.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onSuccess() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.get() != null && !mActivity.get().isFinishing() &&
                                listener != null) {
                            listener.onSuccess();
                        }
                    }
                });
            }
        };

        PlayAroundError error = mConfig.getError(mAppContext);
        if(mConfig != null && error == null) {
            // Needs the available-users cache to be non-empty, but the id itself is looked up in
            // the persistent id set, which can also hold users from earlier or acquaintance lists.
            if (mCachedAvailableUsers.size() > 0) {
                int userPlayAroundId = getPlayAroundId(userId);
                if (userPlayAroundId != 0) {
                    // The web service call is made on a new thread; the wrapper listener brings
                    // its result back to the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mPlayAroundWebService.sendRequestPostEvent(mAppContext, mConfig, userPlayAroundId, wrapperListener);
                        }
                    }).start();
                } else {
                    wrapperListener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_USER_DOES_NOT_EXIST));
                }
            } else {
                wrapperListener.onError(new PlayAroundError(PlayAroundError.PlayStatus.ERROR_AVAILABLE_USERS_NOT_LOADED));
            }
        } else {
            wrapperListener.onError(error);
        }
    }

    /**
     * Linear scan under the set's lock; the first matching host id wins, and 0 is returned when
     * none matches, which callers read as "user does not exist".
     */
    private int getPlayAroundId(String hostUserId) {
        int userPlayAroundId = 0;
        log("looking for user: " + hostUserId);
        synchronized (mPersistentCacheUsers) {
            for (PlayAroundSDKUser user : mPersistentCacheUsers) {
                log("cache user: " + user.getId());
                if (user.getId().equals(hostUserId)) {
                    userPlayAroundId = user.getPlayAroundId();
                    break;
                }
            }
        }
        return userPlayAroundId;
    }

    /**
     * The package lookup throwing NameNotFoundException is the only signal that the companion app
     * is absent; the trace is printed and false is returned.
     */
    private boolean isPlayAroundInstalled() {
        PackageManager pm = mAppContext.getPackageManager();
        try {
            pm.getPackageInfo(PLAYAROUND_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * The JSON extra carries the app id, secret key, SDK version and host user, with the nickname
     * only when set. If building it throws, the intent is still returned without that extra but
     * with the silently flag.
     */
    private Intent getIntentBroadcastActionLogin(boolean silently) {
        Intent intent = new Intent();
        intent.setAction(IntentConstant.INTENT_ACTION_LOGIN);
        intent.setPackage(PLAYAROUND_PACKAGE_NAME);

        JSONObject extraInformation = new JSONObject();
        try {
            extraInformation.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_APPID, mAppContext.getPackageName());
            extraInformation.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_APPSECRET, mConfig.mSecretKey);
            extraInformation.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_SDKVERSION, PlayAroundConfig.getVersion(mAppContext));
            JSONObject hostUser = new JSONObject();
            hostUser.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_USERID, mConfig.mHostUserId);
            if (mConfig.mUserNickname != null) {
                hostUser.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_USERNICKNAME, mConfig.mUserNickname);
            }
            extraInformation.put(IntentConstant.INTENT_LOGIN_EXTRA_KEY_HOSTUSER, hostUser);

            intent.putExtra(
                    IntentConstant.INTENT_EXTRA_LOGIN_INFORMATION,
                    extraInformation.toString());
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        intent.putExtra(IntentConstant.INTENT_EXTRA_LOGIN_SILENTLY, silently);

        return intent;
    }

    /**
     * Takes a long, so the int id from getPlayAroundId is widened and sent as a long extra
     * together with the host package name.
     */
    private Intent getIntentBroadcastActionOpenUserDetails(long userID) {
        Intent intent = new Intent();
        intent.setAction(IntentConstant.INTENT_ACTION_OPEN_USER_DETAILS);
        intent.setPackage(PLAYAROUND_PACKAGE_NAME);

        intent.putExtra(IntentConstant.INTENT_EXTRA_USER_PLAY_AROUND_ID, userID);
        intent.putExtra(IntentConstant.INTENT_EXTRA_APP_ID, mAppContext.getPackageName());

        return intent;
    }

    /**
     * dontPrompt true starts the install at once. Otherwise the registered InstallMessageListener
     * shows its own message, or, with none registered, a built-in install web view is shown.
     * Refusing reports WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED.
     */
    private void promptUserForAppInstall(final PlayAroundSDKUsersListener listener, final boolean dontPrompt) {
        // Reset so only a trip to the background after this flow starts can end the polling with
        // an error.
        didPassBackgroundSinceInstallFlowStart = false;
        final Runnable accept = new Runnable() {
            @Override
            public void run() {
                m_Handler = new Handler();
                // polls every 300 ms until the app is installed or the user came back without installing
                mRunnable = new Runnable() {
                    @Override
                    public void run() {

                        if (!isForeground) {
                            didPassBackgroundSinceInstallFlowStart = true;
                        }

                        if(ExternalApplicationUtil.isAppInstalled(
                                mAppContext, PLAYAROUND_PACKAGE_NAME)) {

                            synchronized (mCachedAvailableUsers) {
                                mCachedAvailableUsers.clear();
                            }

                            mGuestAction = null;

                            ExternalApplicationUtil.openAppMainActivity(mAppContext, PLAYAROUND_PACKAGE_NAME);
                        } else {
                            if (isForeground && didPassBackgroundSinceInstallFlowStart) {

                                PlayAroundError errorResult = new PlayAroundError(
                                        PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED);
                                if (listener != null) {
                                    listener.onError(errorResult);
                                }
                            } else {
                                m_Handler.postDelayed(mRunnable, 300);
                            }
                        }
                    }
                };
                mRunnable.run();

                // Frees the available-users permit taken in getUsersSynchronized, so new requests
                // are not blocked for the length of the install flow.
                mSemaphoreAvailableUsers.release();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                String link = "http://go.onelink.me/ONELINK_ID?pid=" + mConfig.mAppId + "&af_dp=playaround%3A%2F%2Finstall?source=" + mConfig.mAppId;
                intent.setData(Uri.parse(link));
                mActivity.get().startActivity(intent);
            }
        };

        final Runnable refuse = new Runnable() {
            @Override
            public void run() {
                PlayAroundError errorResult = new PlayAroundError(
                        PlayAroundError.PlayStatus.WARNING_PLAY_AROUND_APPLICATION_NOT_INSTALLED);
                // Goes through the getUsers listener, whose onError also releases the permit.
                if (listener != null) {
                    listener.onError(errorResult);
                }
            }
        };

        if (dontPrompt) {
            accept.run();
        } else if(mPromptListener != null) {
            mPromptListener.displayInstallMessage(new InstallMessageDisplayedListener() {
                @Override
                public void didRefuseToInstallPlayAround() {
                    refuse.run();
                }

                @Override
                public void didAcceptToInstallPlayAround() {
                    accept.run();
                }
            });
        } else {
            // getUsers runs on a worker thread, so the web view must be opened on the UI thread.
            mActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewUtil.openWebView(mActivity.get(), mConfig, WebViewUtil.WebViewType.INSTALL, accept, refuse, mHandler);

                }
            });
        }
    }

    /**
     * Only one install-message listener is kept; a later registration replaces the earlier one,
     * and null restores the built-in web view prompt.
     */
    public void registerForInstallPrompt(InstallMessageListener listener) {
        mPromptListener = listener;
    }

    public void unregisterForInstallPrompt() {
        mPromptListener = null;
    }

    /**
     * The events listener is told when available users or acquaintances should be refreshed after
     * an install or login.
     */
    public void registerForPlayAroundEvents(PlayAroundEventsListener listener) {
        mPlayAroundEventsListener = listener;
    }

    public void unregisterForPlayAroundEvents() {
        mPlayAroundEventsListener = null;
    }

    /**
     * <p>
     *      Register a listener that is notified when a new game should be started
     * </p>
     * @param listener
     */
    public void registerForStartNewGame(StartNewGameListener listener) {
        // Any earlier receiver is unregistered first, so repeated registration never leaves two
        // receivers delivering the same start-new-game broadcast.
        unregisterForStartNewGame();
        mStartNewGameListener = listener;
        mStartNewGameBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log("onReceive IntentConstant.INTENT_ACTION_START_NEW_GAME");
                if (mStartNewGameListener != null) {
                    // A missing extras bundle or host id extra is reported as UNKNOWN_ERROR
                    // instead of starting a game.
                    if (intent.getExtras() != null && intent.getExtras().getString(
                                    IntentConstant.INTENT_EXTRA_USER_HOST_ID) != null) {
                        mStartNewGameListener.onStartNewGame(intent.getExtras().getString(IntentConstant.INTENT_EXTRA_USER_HOST_ID));
                    } else {
                        mStartNewGameListener.onError(new PlayAroundError(PlayAroundError.PlayStatus.UNKNOWN_ERROR));
                    }
                }
            }
        };

        mAppContext.registerReceiver(mStartNewGameBroadcastReceiver, new IntentFilter(IntentConstant.INTENT_ACTION_START_NEW_GAME));
    }

    /**
     * Safe to call when nothing is registered: the receiver is unregistered only if present, and
     * then nulled so a second call does nothing.
     */
    public void unregisterForStartNewGame() {
        mStartNewGameListener = null;
        if(mStartNewGameBroadcastReceiver != null) {
            mAppContext.unregisterReceiver(mStartNewGameBroadcastReceiver);
            mStartNewGameBroadcastReceiver = null;
        }
    }

    /***************************
     * Private Methods
     ***************************/

    private void log(String msg) {
        // Writes only when setDebug(true) was called; all messages use the same debug tag.
        if(mDebug)
            Log.d(DEBUG_TAG, msg);
    }
}
