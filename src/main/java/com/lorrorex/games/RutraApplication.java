/*
 * Follows every activity's lifecycle to tell when the app as a whole comes to the foreground or
 * leaves it, notifying controllerNotices on each change and forwarding resume and pause. The first
 * visible activity also opens IntroActivity unless it is that activity, UpdateActivity or already
 * finishing.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public final class RutraApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    ControllerNotices controllerNotices;
    /**
     * Number of activities currently started; 0 means none is visible.
     */
    private int started;
    /**
     * Set when the last activity stopped for a configuration change, so its recreated start does
     * not count as a new entry.
     */
    private boolean changingConfiguration;

    @Override
    public void onCreate() {
        super.onCreate();
        StorageEvents.install(this);
        controllerNotices = new ControllerNotices(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}

    @Override
    public void onActivityStarted(Activity activity) {
        boolean firstVisible = started++ == 0 && !changingConfiguration;
        changingConfiguration = false;
        if (firstVisible) controllerNotices.enter();
        if (!firstVisible || activity instanceof IntroActivity
            || activity instanceof UpdateActivity || activity.isFinishing()) return;
        activity.startActivity(new Intent(activity, IntroActivity.class));
    }

    @Override public void onActivityResumed(Activity activity) {
        controllerNotices.resumed(activity);
    }

    @Override public void onActivityPaused(Activity activity) {
        controllerNotices.paused(activity);
    }

    @Override public void onActivityStopped(Activity activity) {
        // The flag is recorded only on the last stop and cleared by the next start, so a rotation
        // triggers neither leave nor enter.
        if (--started == 0 && !(changingConfiguration = activity.isChangingConfigurations()))
            controllerNotices.leave();
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
