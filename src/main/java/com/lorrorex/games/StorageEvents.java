/*
 * Watches for removable volumes being mounted while the app runs and offers a new one through
 * GameStorage.offer on the activity in front, as FrontendActivity.onResume does for volumes that
 * were already there.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;

final class StorageEvents extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds the activity in front only weakly, so an activity that has gone away can still be
     * collected; it is empty while no activity is resumed.
     */
    private WeakReference<Activity> front = new WeakReference<>(null);

    static void install(Application app) {
        StorageEvents events = new StorageEvents();
        app.registerActivityLifecycleCallbacks(events);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // The mount broadcast carries a file: URI, and a filter with no data scheme would not
        // match it.
        filter.addDataScheme("file");
        // From API 33 the receiver is registered as not exported; system broadcasts such as this
        // one still reach it.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(events, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(events, filter);
    }

    /**
     * A mount that arrives while no activity is in front is not offered here.
     */
    @Override public void onReceive(Context context, Intent intent) {
        Activity activity = front.get();
        if (activity != null) GameStorage.offer(activity);
    }

    @Override public void onActivityResumed(Activity activity) {
        front = new WeakReference<>(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        // It clears only when the paused activity is the one held, so a pause that arrives after
        // another activity has resumed keeps the newer one.
        if (front.get() == activity) front = new WeakReference<>(null);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
