/*
 * Checks the session once a second while a screen is resumed: with offline time left and no
 * denial the screen hears sessionReady, otherwise sessionUnavailable. MainActivity and
 * IntroActivity come before sign-in and are never sent away.
 */
package com.lorrorex.games;

import android.os.Handler;
import android.os.Looper;

final class SessionWatch {
    private final UsbActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            check();
            handler.postDelayed(this, 1000);
        }
    };

    SessionWatch(UsbActivity activity) {
        this.activity = activity;
    }

    void start() {
        handler.removeCallbacks(tick);
        tick.run();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }

    void check() {
        if (activity instanceof MainActivity || activity instanceof IntroActivity) return;
        if (Session.remaining(activity) > 0 && Session.denial(activity).isEmpty())
            activity.sessionReady();
        else activity.sessionUnavailable();
    }
}
