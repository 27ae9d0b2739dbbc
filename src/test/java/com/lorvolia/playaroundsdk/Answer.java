/*
 * Collects the single callback of an SDK call into one volatile field and lets a test poll for it
 * while driving Robolectric's main looper. Every listener method writes that same field, so the
 * answer is a user list, a boolean, OK, a host id or an error's status. A second callback
 * overwrites the first.
 */
package com.lorvolia.playaroundsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Takes the one answer of an SDK call, whatever its listener, and waits for it, bounded. */
class Answer implements GetAvailableUsersListener, GetAcquaintancesListener, IsUserAcquaintanceListener,
        PostEventListener, OpenUserProfileListener, StartNewGameListener {
    static final String OK = "ok";
    /**
     * Volatile, so a callback written on another thread is seen by the polling loop in await.
     */
    private volatile Object value;

    @Override public void onSuccess(ArrayList<PlayAroundUser> users) { value = users; }
    /**
     * The id list is dropped and only the users are kept, so ids() works on the answer of either
     * onSuccess.
     */
    @Override public void onSuccess(ArrayList<PlayAroundUser> users, ArrayList<String> ids) { value = users; }
    @Override public void onSuccess(boolean isAcquaintance) { value = isAcquaintance; }
    @Override public void onSuccess() { value = OK; }
    @Override public void onStartNewGame(String hostUserId) { value = hostUserId; }
    /**
     * Errors are kept as their status, so tests compare the answer directly with PlayStatus
     * constants.
     */
    @Override public void onError(PlayAroundError error) { value = error.getStatus(); }

    /**
     * Does not run the looper; null means nothing has arrived yet.
     */
    Object peek() {
        return value;
    }

    /** Runs the main looper, its clock included, until the answer comes, for ten seconds at most. */
    Object await() {
        idleUntil(() -> value != null);
        return value;
    }

    /**
     * Each turn moves the main looper's clock 50 ms, running the tasks that fall due, then sleeps
     * 5 ms of real time. The deadline is wall-clock time: at most about 2000 turns fit in 10 s, so
     * the looper clock can move up to about 100 s.
     */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("nothing came within ten seconds", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Throws ClassCastException if the answer was an error status instead of a list, which fails
     * the test.
     */
    static ArrayList<String> ids(Object users) {
        ArrayList<String> ids = new ArrayList<>();
        for (Object user : (ArrayList<?>) users) {
            ids.add(((PlayAroundUser) user).getId());
        }
        return ids;
    }
}
