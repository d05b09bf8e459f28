/*
 * Shows a full-screen intro video with a focusable skip hint, then leaves through complete(),
 * which opens MainActivity only when the launching intent carries open_main. Four paths end the
 * intro: video completion, a playback error, a confirm or back key, or a 25-second watchdog posted
 * on each resume. The leaving flag makes complete() act once. active and interrupted track the
 * pause/resume cycle, so playback restarts from the beginning after a pause.
 */
package com.lorrorex.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

/** Plays the startup intro video, then optionally opens the main screen. */
public final class IntroActivity extends UsbActivity {
  private final Handler ui = new Handler();
  private VideoView video;
  /**
   * active holds between resume and pause; interrupted means a pause happened since the last
   * resume; leaving means complete() has run.
   */
  private boolean active, interrupted, leaving;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);
    video = new VideoView(this);
    root.addView(video, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

    TextView skip = new TextView(this);
    skip.setText("A / OK ou Voltar para pular");
    skip.setTextColor(0xFFFFFFFF);
    skip.setTextSize(14f);
    skip.setPadding(24, 12, 24, 12);
    skip.setBackgroundColor(0x55000000);
    skip.setFocusable(true);
    skip.setOnClickListener(v -> complete());
    root.addView(skip, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.RIGHT | Gravity.BOTTOM));
    setContentView(root);
    skip.requestFocus();

    video.setOnPreparedListener(mp -> {
      mp.setLooping(false);
      // Audio plays unless the startup_intro_sound preference is false; volume is either 0 or
      // full.
      float volume = Store.prefs(this)
          .getBoolean("startup_intro_sound", true) ? 1f : 0f;
      mp.setVolume(volume, volume);
      Log.i("LorroRexIntro", "Prepared PS1 intro; duration="
          + mp.getDuration() + "ms; audio=" + (volume > 0f));
      // Starts only while resumed and not leaving, so preparation finishing after a pause or after
      // exit does not start playback.
      if (active && !leaving) video.start();
    });
    video.setOnCompletionListener(mp -> complete());
    video.setOnErrorListener((mp, what, extra) -> {
      Log.w("LorroRexIntro", "Playback failed: " + what + "/" + extra);
      complete(); // skip the intro when playback fails
      // Returning true marks the error as handled.
      return true;
    });
    video.setVideoURI(Uri.parse("android.resource://" + getPackageName()
        + "/" + R.raw.ps1_test_intro));
  }

  private void complete() {
    // Acts once: later calls from the watchdog, keys or listeners return here.
    if (leaving || isFinishing()) return;
    leaving = true;
    // Drops the pending watchdog so it cannot fire after leaving.
    ui.removeCallbacksAndMessages(null);
    video.stopPlayback();
    Log.i("LorroRexIntro", "Finished; opening normal entry flow");
    if (getIntent().getBooleanExtra("open_main", false)) {
      // The extra tells MainActivity the intro already ran.
      startActivity(new Intent(this, MainActivity.class)
          .putExtra("startup_intro_done", true));
    }
    finish();
  }

  @Override public void onBackPressed() { complete(); }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_BUTTON_A) {
      complete();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override public void onResume() {
    super.onResume();
    active = true;
    if (interrupted) {
      interrupted = false;
      video.seekTo(0); // restart from the beginning after an interruption
    }
    // Each resume posts a fresh watchdog and onPause removes it, so the 25 seconds count from the
    // latest resume.
    video.start();
    // Watchdog: leave the intro even if playback never completes.
    ui.postDelayed(this::complete, 25_000L);
  }

  @Override public void onPause() {
    active = false;
    interrupted = true;
    if (video != null) video.pause();
    // Cancels the watchdog so it cannot finish the activity while paused.
    ui.removeCallbacksAndMessages(null);
    super.onPause();
  }

  @Override public void onDestroy() {
    ui.removeCallbacksAndMessages(null);
    // Releases the player if it was created.
    if (video != null) video.stopPlayback();
    super.onDestroy();
  }
}
