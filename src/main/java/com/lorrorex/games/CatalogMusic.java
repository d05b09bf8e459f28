/*
 * Plays a looping playlist of catalog tracks while the catalog is active and music is enabled in
 * preferences. resume resolves the current track file on a single background thread, then builds
 * and prepares a MediaPlayer on the main looper, starting it muted and fading it in. The
 * generation counter discards load callbacks that arrive after game, close or a newer load, and
 * fadeGeneration cancels fade steps still queued. Audio focus is requested before playing and
 * abandoned on a full pause, on game and on close.
 */
package com.lorrorex.games;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ambient background music for the catalog screen. */
public final class CatalogMusic implements AutoCloseable {
  private final Context appContext;
  private final AudioManager audio;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private JSONArray tracks = new JSONArray();
  private MediaPlayer player;
  private Future<?> pending;
  /**
   * index is the current track position, generation tags the latest load, and fadeGeneration tags
   * the latest fade or stop.
   */
  private int index, generation, fadeGeneration;
  /**
   * prepared is true only from onPrepared until release, and it guards every call on player.
   */
  private boolean active, focused, prepared, loading;
  private String status = "Playlist não carregada";

  public CatalogMusic(Context c) {
    appContext = c.getApplicationContext();
    audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
  }

  public boolean enabled() {
    return Store.prefs(appContext).getBoolean("catalog_music", true);
  }

  public float volume() {
    return Store.prefs(appContext).getFloat("catalog_music_volume", .5f);
  }

  public String status() {
    return status;
  }

  public int trackCount() {
    return tracks.length();
  }

  public void playlist(JSONArray next) {
    tracks = next;
    // Replacing the list keeps index; resume wraps it with index % length.
    if (active && enabled()) resume();
  }

  public void configure(boolean on, float level) {
    Store.prefs(appContext)
        .edit()
        .putBoolean("catalog_music", on)
        .putFloat("catalog_music_volume", Math.max(0, Math.min(1, level)))
        .apply();
    if (on && active) resume();
    else pause(true);
    // Applies the clamped new level to a player that is already prepared, at full scale.
    volume(1f);
  }

  public void active(boolean on) {
    active = on;
    if (on && enabled()) resume();
    else pause(true);
  }

  public void game() {
    active = false;
    // Bumping generation makes an in-flight file lookup a no-op when its callback runs. Unlike
    // close, the prepared player is kept for a later resume.
    generation++;
    loading = false;
    if (pending != null) pending.cancel(true);
    fadeGeneration++;
    if (player != null && prepared)
      try {
        player.pause();
      } catch (IllegalStateException ignored) {
      }
    audio.abandonAudioFocus(focus);
    focused = false;
  }

  private void resume() {
    if (!active || !enabled() || tracks.length() == 0) return;
    // Cancels queued fade steps so an earlier fade can't keep changing the volume after this
    // resume.
    fadeGeneration++;
    // If focus is refused, nothing plays; the focus listener calls resume again on a later gain
    // while active.
    if (!focused) {
      focused =
          audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
              == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      if (!focused) {
        status = "Aguardando foco de áudio";
        return;
      }
    }
    // A prepared player continues from its position, fading in from silence.
    if (player != null && prepared) {
      try {
        if (!player.isPlaying()) {
          player.setVolume(0, 0);
          player.start();
          fade(0, volume(), false);
        }
        status = "Música ambiente ativa";
      } catch (IllegalStateException e) {
        release();
      }
      return;
    }
    // Only one load runs at a time. A second call returns here until the first callback clears
    // loading.
    if (loading) return;
    loading = true;
    int id = ++generation;
    JSONObject track = tracks.optJSONObject(index % tracks.length());
    status = "Carregando música…";
    pending =
        io.submit(
            () -> {
              try {
                File file = MediaCache.file(appContext, track);
                ui.post(
                    () -> {
                      // A stale load does nothing, and loading stays as later code set it.
                      if (id != generation) return;
                      loading = false;
                      release();
                      try {
                        player = new MediaPlayer();
                        player.setAudioAttributes(
                            new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build());
                        player.setDataSource(file.getPath());
                        player.setOnPreparedListener(
                            mp -> {
                              prepared = true;
                              // Starts only if music is still wanted when preparation ends;
                              // otherwise the player stays prepared and silent until resume.
                              if (active && enabled() && focused) {
                                mp.setVolume(0, 0);
                                mp.start();
                                fade(0, volume(), false);
                                status = "Música ambiente ativa";
                              }
                            });
                        player.setOnCompletionListener(
                            mp -> {
                              release();
                              // Wraps to the first track; with 3 tracks, index 2 becomes 0. An
                              // emptied playlist leaves index 0, and resume then plays nothing.
                              index = (index + 1) % Math.max(1, tracks.length());
                              resume();
                            });
                        player.setOnErrorListener(
                            (m, w, e) -> {
                              status = "Falha na trilha; música pausada";
                              release();
                              // Returning true marks the error as handled, so MediaPlayer does not
                              // also call the completion listener.
                              return true;
                            });
                        player.prepareAsync();
                      } catch (Exception e) {
                        status = "Música indisponível";
                        release();
                      }
                    });
              } catch (Exception e) {
                // Any failure while resolving the file is reported with this status, but only for
                // the current load.
                ui.post(
                    () -> {
                      if (id == generation) {
                        loading = false;
                        status = "Trilha não disponível offline";
                      }
                    });
              }
            });
  }

  private void volume(float scale) {
    if (player != null && prepared)
      try {
        float v = volume() * scale;
        player.setVolume(v, v);
      } catch (IllegalStateException ignored) {
      }
  }

  /**
   * Fades in six steps 30 ms apart, 180 ms in total. From 0 to 0.5, the steps are about 0.083,
   * 0.167, … 0.5. A newer fade, pause or resume bumps fadeGeneration and stops the remaining
   * steps.
   */
  private void fade(float from, float to, boolean pause) {
    int id = ++fadeGeneration;
    for (int i = 1; i <= 6; i++) {
      int step = i;
      float v = from + ((to - from) * step / 6f);
      ui.postDelayed(
          () -> {
            if (id != fadeGeneration || player == null || !prepared) return;
            try {
              player.setVolume(v, v);
              if (step == 6 && pause && player.isPlaying()) player.pause();
            } catch (IllegalStateException ignored) {
            }
          },
          step * 30L);
    }
  }

  /**
   * The player is kept prepared either way; release only decides whether audio focus is given up.
   */
  private void pause(boolean release) {
    fadeGeneration++;
    if (player != null && prepared)
      try {
        player.pause();
      } catch (IllegalStateException ignored) {
      }
    if (release) {
      audio.abandonAudioFocus(focus);
      focused = false;
    }
    status = "Música pausada";
  }

  private void release() {
    // Cleared first so fade steps and volume calls that are still queued skip the player.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void close() {
    active = false;
    generation++;
    fadeGeneration++;
    audio.abandonAudioFocus(focus);
    release();
    // After close, the executor rejects new work, so the object can't play again.
    io.shutdownNow();
    ui.removeCallbacksAndMessages(null);
  }

  private final AudioManager.OnAudioFocusChangeListener focus =
      c -> {
        // Any change other than a full gain leaves focused false, so the next resume asks for
        // focus again. Ducking pauses the player but does not give up focus.
        focused = c == AudioManager.AUDIOFOCUS_GAIN;
        if (c == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) pause(false);
        else if (focused && active) resume();
        else pause(false);
      };
}
