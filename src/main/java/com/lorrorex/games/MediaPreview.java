/*
 * Plays a muted, looping video preview in a TextureView. play resolves the media to a local file
 * on a background thread through MediaCache.file; start then builds a Surface and MediaPlayer once
 * both the file and the surface texture exist, whichever comes last. A generation counter, bumped
 * by every stop, lets callbacks from an older play see they are stale and do nothing. The view
 * stays transparent until the first frame renders.
 */
package com.lorrorex.games;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class MediaPreview implements AutoCloseable, TextureView.SurfaceTextureListener {
	private final TextureView view;
	private final Context context;
	/**
	 * A single thread, so file resolves run one at a time.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private Future<?> pending;
	private MediaPlayer player;
	private Surface surface;
	private String file;
	private int generation, width, height;

	public MediaPreview(Context context, TextureView view) {
		this.context = context; this.view = view;
		view.setSurfaceTextureListener(this); view.setOpaque(false); view.setAlpha(0);
	}

	public void play(JSONObject media) {
		stop();
		if (media == null) return;
		// Captured after stop, so a later play or stop makes this job's result stale.
		int expected = generation;
		pending = io.submit(() -> { try { String prepared = MediaCache.file(context, media).getPath(); view.post(() -> { if (expected != generation) return; file = prepared; start(); }); } catch (Exception ignored) {} });
	}

	private void start() {
		// Called both when the file arrives and when the surface becomes available; only the
		// second call starts, and the player check blocks a second player.
		if (file == null || !view.isAvailable() || player != null) return;
		int expected = generation;
		try {
			surface = new Surface(view.getSurfaceTexture());
			player = new MediaPlayer();
			player.setSurface(surface); player.setVolume(0f, 0f); player.setDataSource(file);
			player.setOnPreparedListener(prepared -> {
				if (expected != generation) return;
				width = prepared.getVideoWidth(); height = prepared.getVideoHeight(); fit();
				prepared.setLooping(true); prepared.setVolume(0f, 0f); prepared.start();
			});
			player.setOnInfoListener((ignored, what, ignoredExtra) -> {
				if (expected == generation && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
					view.setAlpha(1f);
				return false;
			});
			// Any player error releases everything through stop.
			player.setOnErrorListener((ignored, ignoredWhat, ignoredExtra) -> { stop(); return true; });
			player.prepareAsync();
		} catch (Exception error) { stop(); }
	}

	private void fit() {
		if (width < 1 || height < 1 || view.getWidth() < 1 || view.getHeight() < 1) return;
		// TextureView stretches frames to the view, so these scales undo that and letterbox. With
		// a 1000x500 view and 1920x1080 video, fit is 0.463; x becomes 0.889 and y 1.0, centred.
		float fit = Math.min((float) view.getWidth() / width, (float) view.getHeight() / height);
		Matrix matrix = new Matrix();
		matrix.setScale(fit * width / view.getWidth(), fit * height / view.getHeight(), view.getWidth() / 2f, view.getHeight() / 2f);
		view.setTransform(matrix);
	}

	public void stop() {
		// Nulling file keeps a later surface callback from restarting old media.
		generation++; file = null;
		if (pending != null) pending.cancel(true);
		if (player != null) { player.release(); player = null; }
		if (surface != null) { surface.release(); surface = null; }
		view.setAlpha(0f);
	}

	@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) { start(); }
	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) { fit(); }
	/**
	 * Returning true lets the view release the texture itself.
	 */
	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { stop(); return true; }
	@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
	@Override public void close() { stop(); io.shutdownNow(); }
}
