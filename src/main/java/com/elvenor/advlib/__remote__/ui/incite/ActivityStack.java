/*
 * Tracks whether the app is in the background by counting activities between onStart and onStop.
 * Only the started and stopped callbacks change state; the others are empty.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts the app's started activities. The app registers it with registerActivityLifecycleCallbacks. */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    /**
     * A single shared instance, so the registered counter and the one callers query are the same
     * object.
     */
    private static final ActivityStack instance = new ActivityStack();

    private int startedCount;

    public static ActivityStack getInstance() {
        return instance;
    }

    public boolean isInBackGround() {
        // Also true before any activity has started, because the count begins at zero.
        return startedCount <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop pairs with an earlier start, so the count falls back to zero once every
        // started activity has stopped.
        startedCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
