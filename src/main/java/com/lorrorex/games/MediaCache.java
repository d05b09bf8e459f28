/*
 * Loads media described by JSON objects into ImageViews and local files. image() first checks the
 * view's tag and an in-memory LRU of decoded bitmaps; otherwise it submits a worker job that calls
 * fetch, decodes a downsampled bitmap and posts it back to the main thread. fetch serializes work
 * per path with a striped lock, reuses a file from one of three disk cache directories or
 * downloads it after authorization, checks its size and SHA-256, renames it into place and trims
 * the directory to a byte limit. Per-view Request and Task maps tie each view to its latest call
 * and in-flight job, so resume can replay calls and cancellation can drop stale results.
 */
package com.lorrorex.games;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaCache implements AutoCloseable {
	/**
	 * Striped locks shared by every instance: fetch picks one by path hash, so two fetches of the
	 * same path never download at once, while different paths mostly run in parallel across 32
	 * stripes.
	 */
	private static final ReentrantLock[] locks = new ReentrantLock[32];
	private final Context context;
	private final ExecutorService workers = Executors.newFixedThreadPool(3);
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Holds the last call per view, weakly keyed so views can still be collected; resume replays
	 * these.
	 */
	private final Map<ImageView, Request> requests = new WeakHashMap<>();
	/**
	 * Holds the in-flight job per view; a posted result is applied only while this map still holds
	 * the same Task.
	 */
	private final Map<ImageView, Task> tasks = new WeakHashMap<>();
	/**
	 * Entries are weighed by allocation bytes, so the 12 MiB budget tracks real memory: a 512x512
	 * ARGB_8888 bitmap costs 1 MiB.
	 */
	private final LruCache<String, Bitmap> decoded = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
		@Override protected int sizeOf(String key, Bitmap value) {
			return value.getAllocationByteCount();
		}
	};

	static { for (int i = 0; i < locks.length; i++) locks[i] = new ReentrantLock(); }

	/**
	 * Keeps the application context so the cache does not hold on to an Activity.
	 */
	public MediaCache(Context context) { this.context = context.getApplicationContext(); }

	/**
	 * Re-issues stored calls for views whose tag was nulled, as cancelAll and gameplay mode do.
	 * The entries are copied first because image() writes to the requests map during the loop.
	 */
	public void resume() {
		for (Map.Entry<ImageView, Request> entry : new ArrayList<>(requests.entrySet()))
			if (entry.getKey() != null && entry.getKey().getTag() == null)
				image(entry.getKey(), entry.getValue().media, entry.getValue().bound, entry.getValue().ready);
	}

	/**
	 * Fully resets a view: forgets its call, stops the fade, restores alpha, cancels the job and
	 * nulls the tag, so a later image() with the same key is not skipped.
	 */
	public void clear(ImageView image) {
		requests.remove(image);
		image.animate().cancel();
		image.setAlpha(1f);
		image.setImageAlpha(255);
		Task old = tasks.remove(image);
		if (old != null) old.cancel();
		image.setImageDrawable(null);
		image.setTag(null);
	}

	/**
	 * Copies media before adding home_cache, leaving the caller's object untouched; for non-audio,
	 * non-video media the flag selects the home directory and limit in fetchLocked. Null media
	 * goes to image() with an empty path and only gets the placeholder.
	 */
	public void homeImage(ImageView image, JSONObject media, int bound) {
		if (media == null) { image(image, null, bound); return; }
		try {
			JSONObject cached = new JSONObject(media.toString());
			cached.put("home_cache", true);
			image(image, cached, bound);
		} catch (JSONException error) { clear(image); }
	}

	/**
	 * Same copy and flag as homeImage, but with a ready callback, which keeps the current drawable
	 * visible instead of a placeholder; media must be non-null, and a JSON failure is rethrown.
	 */
	public void homeScene(ImageView image, JSONObject media, int bound, Runnable ready) {
		try {
			JSONObject cached = new JSONObject(media.toString());
			cached.put("home_cache", true);
			image(image, cached, bound, ready);
		} catch (JSONException error) { throw new IllegalArgumentException(error); }
	}

	public static long homeLimit(Context context) {
		// Clamps the MiB preference to 32..512 (default 128) and converts it to bytes; a stored
		// 1000 gives 512 MiB, 536870912 bytes.
		return Math.max(32, Math.min(512, Store.prefs(context).getInt("home_cache_mib", 128))) * 1048576L;
	}

	public void image(ImageView image, JSONObject media, int bound) {
		image(image, media, bound, null);
	}

	private void image(ImageView image, JSONObject media, int bound, Runnable ready) {
		String path = media == null ? "" : media.optString("path");
		// The key joins path and sha256, so a changed hash forces a reload even when the path is
		// the same.
		String key = path + ":" + (media == null ? "" : media.optString("sha256", ""));
		// The tag holds the key already shown or loading, so the same key skips work unless
		// gameplay is on. ready runs at once only when no job is pending; otherwise the job's post
		// runs it.
		if (key.equals(image.getTag()) && !DownloadRuntime.gameplay()) {
			if (ready != null && !tasks.containsKey(image)) ready.run();
			return;
		}
		// With a ready callback the old drawable stays up while loading and only the job,
		// animation and alpha are reset; without one the view is fully cleared.
		if (ready != null) { Task old = tasks.remove(image); if (old != null) old.cancel(); image.animate().cancel(); image.setAlpha(1f); image.setImageAlpha(255); } else clear(image);
		// Recorded before the gameplay check so resume can replay the call later.
		requests.put(image, new Request(media, bound, ready));
		// During gameplay nothing loads; the null tag makes resume pick this view up again.
		if (DownloadRuntime.gameplay()) { image.setTag(null); return; }
		if (ready == null) image.setImageDrawable(new Placeholder(image.getContentDescription() == null ? "Imagem indisponível" : image.getContentDescription().toString()));
		// An empty path, including null media, stops after the placeholder with the tag still
		// unset.
		if (path.isEmpty()) return;
		image.setTag(key);
		// The memory key adds account, device and bound, so other accounts or sizes never share a
		// decoded bitmap.
		String scoped = Store.prefs(context).getString("account", "") + ":" + Store.prefs(context).getString("device", "") + ":" + key + ":" + bound;
		Bitmap cached = decoded.get(scoped);
		// A memory hit is applied at once, with no fade.
		if (cached != null) { image.setImageBitmap(cached); if (ready != null) ready.run(); return; }
		Task task = new Task();
		tasks.put(image, task);
		task.future = workers.submit(() -> {
			try {
				File file = fetch(context, media, task);
				if (task.cancelled) return;
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), bounds);
				// Sizes below 1 mean the header could not be read; sides above 32768 are refused
				// before decoding. Like an undecodable file, both fail the load, which frees the view
				// for a later call with the same key.
				if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 32768 || bounds.outHeight > 32768) throw new IOException("Imagem inválida");
				// Doubles the sample size until the longer side fits bound. For 3000x2000 with
				// bound 512: 3000, 1500, 750, then 375 at inSampleSize 8.
				bounds.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > bound) bounds.inSampleSize *= 2;
				bounds.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bounds);
				if (bitmap == null) throw new IOException("Imagem inválida");
				if (task.cancelled) return;
				// Cached even if the view has moved on, so a later call with the same key hits
				// memory.
				decoded.put(scoped, bitmap);
				main.post(() -> {
					// Applies the result only if the job is live, the view still shows this key
					// and this task is still its current one; otherwise a recycled view could get
					// a stale image.
					if (task.cancelled || !key.equals(image.getTag()) || tasks.get(image) != task) return;
					tasks.remove(image);
					image.setImageAlpha(255);
					image.setImageBitmap(bitmap);
					// Loads with a ready callback appear at once; plain loads fade in from
					// transparent over 140 ms.
					if (ready != null) { image.setAlpha(1f); ready.run(); }
					else { image.setAlpha(0f); image.animate().alpha(1f).setDuration(140).start(); }
				});
			} catch (Exception error) { Log.w("LorroRexMedia", "Image unavailable: " + media.optString("id") + " (" + error.getClass().getSimpleName() + ")"); main.post(() -> { if (!task.cancelled && tasks.get(image) == task) { image.setTag(null); tasks.remove(image); } }); }
		});
	}

	/**
	 * Blocking variant with a fresh Task that is never cancelled; it does disk and network I/O on
	 * the calling thread.
	 */
	public static File file(Context context, JSONObject media) throws Exception {
		return fetch(context.getApplicationContext(), media, new Task());
	}

	public static long limit(Context context, boolean audio) {
		// Clamps the MiB preference to 32..512 and converts it to bytes; audio uses the music key
		// with a default of 64, all other media 192.
		return Math.max(32, Math.min(512, Store.prefs(context).getInt(audio ? "music_cache_mib" : "media_cache_mib", audio ? 64 : 192))) * 1024L * 1024L;
	}

	private static File fetch(Context context, JSONObject media, Task task) throws Exception {
		String path = media.getString("path");
		// The path must start with /v1/ and contain no "..". The lock is held through the whole
		// download, so a waiting fetch of the same path then finds the finished file;
		// lockInterruptibly lets future.cancel(true) end the wait.
		if (!path.startsWith("/v1/") || path.contains("..")) throw new IOException("Mídia inválida");
		// Masking the sign bit keeps the index non-negative even when hashCode is negative.
		ReentrantLock lock = locks[(path.hashCode() & Integer.MAX_VALUE) % locks.length];
		lock.lockInterruptibly();
		try { return fetchLocked(context, media, task, path); } finally { lock.unlock(); }
	}

	/**
	 * The ID is the explicit id, else the last segment of a library media path, else Store.sha of
	 * the path, and it must be 64 lowercase hex chars. An embedded authorization is reused if it
	 * expires more than 20 s from now and matches any requested hash; otherwise a new one is
	 * POSTed.
	 */
	static JSONObject authorize(Context context, JSONObject media, String sha) throws Exception {
		String path = media.getString("path"), uuid = media.optString("id", "");
		if (uuid.isEmpty() && path.startsWith("/v1/library/media/")) uuid = path.substring(path.lastIndexOf('/') + 1);
		if (uuid.isEmpty()) uuid = Store.sha(path.getBytes("UTF-8"));
		if (!uuid.matches("[a-f0-9]{64}")) throw new IOException("ID de mídia inválido");
		JSONObject authBody = new JSONObject();
		if (sha != null && !sha.isEmpty()) authBody.put("sha256", sha);
		JSONObject authorization = media.optJSONObject("authorization");
		if (authorization != null && authorization.optLong("expires_at") > System.currentTimeMillis() / 1000 + 20
				&& (sha == null || sha.isEmpty() || sha.equals(authorization.optString("sha256"))))
			return authorization;
		return Api.call(context, "POST", "/v1/media/" + uuid + "/authorize", authBody);
	}

	private static File fetchLocked(Context context, JSONObject media, Task task, String path) throws Exception {
		boolean audio = "audio".equals(media.optString("kind"));
		// The home directory is used only for flagged media that is neither audio nor video.
		boolean homeOverride = media.optBoolean("home_cache", false) && !audio && !"video".equals(media.optString("kind"));
		long mediaLimit = homeOverride ? homeLimit(context) : limit(context, audio);
		// The name hashes account, device, path and sha256 and is the same in every directory, so
		// files can be matched and moved by name.
		File file = Store.file(context, (audio ? "music-v1/" : homeOverride ? "home-media-v1/" : "media-v2/") + Store.sha((Store.prefs(context).getString("account", "") + ":" + Store.prefs(context).getString("device", "") + ":" + path + media.optString("sha256", "")).getBytes("UTF-8")) + ".media");
		if (task.cancelled) throw new InterruptedIOException();
		// Touching the file marks it recently used, since trim deletes the oldest first.
		if (file.isFile()) { file.setLastModified(System.currentTimeMillis()); return file; }
		if (homeOverride) {
			// A home call adopts a matching file from the general directory by moving it; if the
			// rename fails, the file is used where it is.
			File compatible = Store.file(context, "media-v2/" + file.getName());
			if (compatible.isFile()) {
				file.getParentFile().mkdirs();
				if (!compatible.renameTo(file)) return compatible;
				file.setLastModified(System.currentTimeMillis());
				trim(file.getParentFile(), file, mediaLimit);
				return file;
			}
		} else if (!audio) {
			// A normal call reuses a home-prefetched copy without moving it.
			File prefetched = Store.file(context, "home-media-v1/" + file.getName());
			if (prefetched.isFile()) { prefetched.setLastModified(System.currentTimeMillis()); return prefetched; }
		}
		// Audio, video or media whose size field exceeds 1 MiB need NetworkPolicy approval,
		// checked before any request is made.
		if ((audio || "video".equals(media.optString("kind")) || media.optLong("size") > 1048576L) && !NetworkPolicy.allowed(context, true)) throw new IOException("Aguardando Wi-Fi ou Ethernet");
		file.getParentFile().mkdirs();
		// Bytes go to a .tmp file that is renamed at the end, so a partial download never sits
		// under the final name.
		File partial = new File(file.getPath() + ".tmp");
		JSONObject authorization = authorize(context, media, media.optString("sha256", ""));
		String expected = authorization.getString("sha256");
		// The authorized size must be 1..min(32 MiB, directory limit); with the 64 MiB audio
		// default the cap is still 32 MiB.
		long size = authorization.getLong("size"), limit = Math.min(32 * 1024L * 1024L, mediaLimit);
		if (size < 1 || size > limit) throw new IOException("Mídia muito grande");
		// At most two attempts. A 401 or 403 on the first triggers a fresh authorization, with the
		// embedded one stripped so authorize must POST, and it must keep the same size and hash.
		for (int auth = 0; auth < 2; auth++) {
			if (task.cancelled || Thread.currentThread().isInterrupted() || DownloadRuntime.gameplay()) throw new InterruptedIOException();
			HttpURLConnection connection = ObjectDownload.open(context, authorization);
			try {
				int status = connection.getResponseCode();
				// A 429 is reported to ObjectDownload.rateLimited before the non-200 check fails
				// the attempt.
				if (status == 429) ObjectDownload.rateLimited(context, connection);
				if ((status == 401 || status == 403) && auth == 0) {
					JSONObject copy = new JSONObject(media.toString()); copy.remove("authorization");
					authorization = authorize(context, copy, expected);
					if (authorization.getLong("size") != size || !expected.equals(authorization.getString("sha256"))) throw new IOException("Versão da mídia mudou");
					continue;
				}
				if (status != 200) throw new IOException("Mídia indisponível");
				long declared = connection.getContentLengthLong();
				// An unknown length (-1) passes here; the byte count is still enforced while
				// reading.
				if (declared > limit) throw new IOException("Mídia muito grande");
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				long total = 0;
				try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
					byte[] buffer = new byte[65536]; int read;
					while ((read = in.read(buffer)) != -1) {
						// Cancel, interrupt and gameplay are checked on every 64 KiB chunk.
						if (task.cancelled || Thread.currentThread().isInterrupted() || DownloadRuntime.gameplay()) throw new InterruptedIOException();
						total += read;
						// Stops once bytes exceed the authorized size or free space minus this
						// chunk would fall below 16 MiB.
						if (total > size || StorageBudget.available(file.getParentFile()) < read + 16L * 1024L * 1024L) throw new IOException("Limite de mídia ou espaço");
						out.write(buffer, 0, read); digest.update(buffer, 0, read);
					}
					// Synced before the rename so the data is on disk before it appears under the
					// final name.
					out.getFD().sync();
				}
				// Both the exact length and the SHA-256 hex must match the authorization.
				if (total != size || !Store.hex(digest.digest()).equals(expected)) throw new IOException("Integridade da mídia inválida");
				if (task.cancelled) throw new InterruptedIOException();
				if (!partial.renameTo(file)) throw new IOException("Não foi possível guardar mídia");
				trim(file.getParentFile(), file, mediaLimit);
				// The finally block always disconnects and deletes any leftover .tmp file.
				return file;
			} finally { connection.disconnect(); if (partial.exists()) partial.delete(); }
		}
		throw new IOException("Autorização de mídia expirada");
	}

	/**
	 * Deletes files oldest-modified first until the total is at most limit, skipping keep and .tmp
	 * files. With limit 100 and files of 60 (oldest), 50 and 40 (keep), the total is 150; deleting
	 * the 60 leaves 90 and the loop stops. Skipped .tmp bytes still count toward the total.
	 */
	private static void trim(File directory, File keep, long limit) {
		File[] files = directory.listFiles();
		if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		long total = 0; for (File item : files) total += item.length();
		for (File item : files) { if (total <= limit) break; if (item.equals(keep) || item.getName().endsWith(".tmp")) continue; long size = item.length(); if (item.delete()) total -= size; }
	}

	/**
	 * Cancels every job, stops animations and nulls tags but keeps the stored calls, so resume
	 * reloads them.
	 */
	public void cancelAll() {
		for (Map.Entry<ImageView, Task> entry : new ArrayList<>(tasks.entrySet())) { entry.getValue().cancel(); if (entry.getKey() != null) { entry.getKey().animate().cancel(); entry.getKey().setTag(null); } }
		tasks.clear();
	}

	/**
	 * shutdownNow interrupts running workers, and the executor then rejects any later job
	 * submitted by image().
	 */
	@Override public void close() { cancelAll(); workers.shutdownNow(); decoded.evictAll(); }

	/**
	 * Arguments of one image() call, kept so resume can replay it.
	 */
	private static final class Request { final JSONObject media; final int bound; final Runnable ready; Request(JSONObject media, int bound, Runnable ready) { this.media = media; this.bound = bound; this.ready = ready; } }

	/**
	 * cancelled is volatile because the worker and main thread both read it; cancel also
	 * interrupts a running worker through its Future.
	 */
	static final class Task { volatile boolean cancelled; Future<?> future; void cancel() { cancelled = true; if (future != null) future.cancel(true); } }

	/**
	 * Draws a rounded panel with an outlined box near the top, the label centred below it and cut
	 * to fit, and a fixed caption at the bottom.
	 */
	static final class Placeholder extends Drawable {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final String label;

		Placeholder(String label) { this.label = label; }

		@Override public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			paint.setColor(0xFF172541);
			canvas.drawRoundRect(new RectF(bounds), 12f, 12f, paint);
			paint.setColor(0xFF55D8B6); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
			// The box side is 30% of the height, capped at 35 px.
			float cross = Math.min(bounds.height() * .30f, 35f);
			canvas.drawRoundRect(bounds.centerX() - cross, bounds.top + 8f, bounds.centerX() + cross, bounds.top + 8f + cross, 6f, 6f, paint);
			paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
			// Label size is 16% of the height, clamped to 9..18.
			paint.setTextSize(Math.min(18f, Math.max(9f, bounds.height() * .16f)));
			// Each pass drops two chars and adds an ellipsis, a net loss of one, until the text
			// fits within the width minus 12 px or only 3 chars remain.
			String text = label;
			while (text.length() > 3 && paint.measureText(text) > bounds.width() - 12) text = text.substring(0, text.length() - 2) + "…";
			canvas.drawText(text, bounds.centerX(), bounds.centerY() + bounds.height() * .19f, paint);
			paint.setColor(0xFFAAB8CC); paint.setTextSize(Math.min(12f, Math.max(7f, bounds.height() * .12f)));
			canvas.drawText("Imagem padrão", bounds.centerX(), bounds.bottom - 4f, paint);
		}
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
		/**
		 * Reported as translucent because the rounded corners leave pixels uncovered.
		 */
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}
}
