/*
 * Downloads one file of a package to a partial file on disk, resuming with HTTP Range requests and
 * verifying the result by SHA-256 before it counts as complete. fetch drives a retry loop of up to
 * four attempts: open picks the connection, space checks free disk, authorize refreshes an expired
 * signed URL, and rateLimited records a shared cooldown when storage answers 429. While a transfer
 * runs, its connection sits in a per-thread registry so interrupt, called from another thread, can
 * cancel it and turn the blocked read into a pause. A JSON sidecar beside the partial file holds
 * the hash, size and ETag, so a later call resumes only the same object.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectDownload {
    /**
     * Cooldown deadlines in elapsedRealtime milliseconds, keyed by scope, so every download for
     * the same account and device waits out a 429.
     */
    private static final ConcurrentHashMap<String, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * The live transfer of each downloading thread; an entry exists only between opening a
     * connection and the finally block that closes it.
     */
    private static final ConcurrentHashMap<Thread, Transfer> connections = new ConcurrentHashMap<>();

    /**
     * Builds the cooldown key from the stored account and device preferences, so a different
     * account or device gets its own cooldown.
     */
    private static String scope(Context cx) {
        SharedPreferences p = Store.prefs(cx);
        return "https://storage.example:" + p.getString("account", "") + ":" + p.getString("device", "");
    }

    /**
     * Always throws. The cooldown lasts at least one second even when Retry-After gives 0, but the
     * failure carries the raw wait; expired entries are purged first, and merge with max keeps the
     * later deadline if one is already stored.
     */
    static void rateLimited(Context cx, HttpURLConnection c) throws Api.Failure {
        long wait = RetryAfter.millis(c.getHeaderField("Retry-After"), System.currentTimeMillis());
        long now = SystemClock.elapsedRealtime(), until = now + Math.max(1000, wait);
        ConcurrentHashMap<String, Long> map = cooldowns;
        map.entrySet().removeIf(entry -> entry.getValue() <= now);
        map.merge(scope(cx), until, Math::max);
        throw new Api.Failure(429, "Armazenamento temporariamente limitado. Aguarde antes de tentar novamente.", wait);
    }

    /**
     * Marking the transfer cancelled before disconnecting lets fetch report the failed read that
     * follows as a pause, not as a retryable network error.
     */
    static void interrupt(Thread thread) {
        Transfer transfer = connections.get(thread);
        if (transfer != null) {
            transfer.cancelled = true;
            transfer.connection.disconnect();
        }
    }

    /**
     * manifest_id is sent only when non-empty, so null and "" both request authorization without a
     * manifest.
     */
    public static JSONObject authorize(Context cx, String requested, String manifest) throws Exception {
        JSONObject body = new JSONObject();
        if (manifest != null && !manifest.isEmpty()) body.put("manifest_id", manifest);
        return Api.call(cx, "POST",
                "/v1/downloads/" + Store.safeId(requested) + "/authorize", body);
    }

    /**
     * Refuses to connect while this scope is cooling down. Items without a download_url go through
     * Api.open; signed URLs must be https without user info, and redirects are not followed, so a
     * 3xx reaches fetch as an unexpected status.
     */
    static HttpURLConnection open(Context cx, JSONObject item) throws Exception {
        Long until = cooldowns.getOrDefault(scope(cx), 0L);
        long wait = until - SystemClock.elapsedRealtime();
        if (wait > 0) {
            throw new Api.Failure(429, "Armazenamento temporariamente limitado. Aguarde antes de tentar novamente.", wait);
        }
        if (!item.has("download_url")) return Api.open(cx, "/v1/content/" + item.getString("object"));
        URL target = new URL(item.getString("download_url"));
        if (target.getUserInfo() != null || !target.getProtocol().equals("https")) {
            throw new IOException("Endereço de download não permitido");
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Requires the incoming bytes plus a 16 MiB margin to be free; for example, a 4 MiB chunk
     * needs at least 20 MiB available.
     */
    static void space(File part, long incoming) throws IOException {
        if (StorageBudget.available(part.getParentFile()) < incoming + (16L << 20)) {
            throw new IOException("Espaço insuficiente. Gerencie o armazenamento para continuar.");
        }
    }

    public static void fetch(
            Context cx, JSONObject item, JSONObject file, File part, long offset, long total,
            Packages.Progress progress) throws Exception {
        long size = file.getLong("size");
        String sha = file.getString("sha256");
        // The sidecar records which object and ETag the partial file belongs to.
        File meta = new File(part.getPath() + ".json"); String etag = "";
        // A sidecar for another hash or size means the partial bytes belong to a different object,
        // so they are discarded and no ETag is reused.
        if (meta.isFile()) {
            JSONObject saved = Store.json(meta);
            if (sha.equals(saved.optString("sha256")) && size == saved.optLong("size")) {
                etag = saved.optString("etag", "");
            } else if (part.exists() && !part.delete())
                throw new IOException("Não foi possível reiniciar o arquivo parcial");
        }
        // Attempts sleep 1, 2 and 4 seconds between tries; a re-authorization skips the sleep.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Download pausado");
            // A partial file longer than the expected size cannot be resumed and starts over.
            if (part.length() > size && !part.delete()) {
                throw new IOException("Arquivo parcial inválido");
            }
            long done = part.length();
            // Even when nothing remains, the 16 MiB margin must still be free before continuing.
            space(part, Math.min(size - done, 4L << 20));
            // A file already complete from an earlier call is only hashed; a mismatch restarts it
            // from zero.
            if (done == size) {
                if (Store.sha(part).equals(sha)) {
                    if (meta.exists()) meta.delete();
                    return;
                }
                if (!part.delete())
                    throw new IOException("Não foi possível descartar arquivo corrompido");
                done = 0;
            }
            HttpURLConnection c = null;
            Transfer transfer = null;
            try {
                progress.state("downloading");
                c = open(cx, file);
                transfer = new Transfer(c);
                connections.put(Thread.currentThread(), transfer);
                if (done > 0) {
                    // With If-Range the server sends the whole object with 200 if its ETag
                    // changed, rather than a range of a different version.
                    c.setRequestProperty("Range", "bytes=" + done + "-");
                    if (!etag.isEmpty()) c.setRequestProperty("If-Range", etag);
                }
                int code = c.getResponseCode();
                if (code == 429) rateLimited(cx, c);
                // A signed URL that expired is replaced by a fresh authorization for the same file.
                if ((code == 401 || code == 403) && file.has("download_url")) {
                    // Fetches a new grant and keeps the entry with the same path, hash and size;
                    // if several match, the last one wins.
                    JSONObject grant = authorize(cx, item.getString("id"), item.optString("manifest_id"));
                    JSONArray files = grant.getJSONArray("files");
                    JSONObject replacement = null;
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject candidate = files.getJSONObject(i);
                        if (candidate.getString("path").equals(file.getString("path")) &&
                                sha.equals(candidate.getString("sha256")) && size == candidate.getLong("size"))
                            replacement = candidate;
                    }
                    if (replacement == null)
                        throw new IOException("A versão do jogo mudou. Inicie novamente.");
                    file = replacement; continue;
                }
                // A 200 restarts from zero, and because done is then 0 the output stream opens in
                // truncating mode.
                if (code == 200) {
                    done = 0;
                } else if (code == 206) {
                    String range = c.getHeaderField("Content-Range");
                    // The range must match exactly; for example, done 1000 of size 5000 requires
                    // "bytes 1000-4999/5000".
                    if (!("bytes " + done + '-' + (size - 1) + '/' + size).equals(range))
                        throw new IOException("Resposta de retomada inválida");
                } else throw new IOException("Armazenamento indisponível (HTTP " + code + ")");
                String current = c.getHeaderField("ETag");
                if (done > 0 && !etag.isEmpty() && current != null && !etag.equals(current))
                    throw new IOException("Versão remota divergente");
                etag = current == null ? "" : current;
                // The sidecar is written before any byte, so an interrupted transfer can later
                // resume with the right ETag.
                Store.atomic(meta, new JSONObject().put("sha256", sha).put("size", size)
                        .put("etag", etag).toString().getBytes("UTF-8"));
                long flushed = done;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, done > 0)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("Download pausado");
                        long next = done + count;
                        if (next > size) throw new IOException("Arquivo maior que o esperado");
                        // Free space is rechecked after each further MiB written, not on every
                        // buffer.
                        if (done - flushed >= (1L << 20)) {
                            space(part, Math.min(size - done, 4L << 20));
                            flushed = done;
                        }
                        out.write(buffer, 0, count);
                        // offset is added so progress covers the total across all files, not just
                        // this one.
                        progress.update(offset + next, total);
                        // Checked after the write, so bytes already received stay in the partial
                        // file for the next resume.
                        if (Thread.currentThread().isInterrupted() || transfer.cancelled)
                            throw new Paused();
                        done = next;
                    }
                    // The data is synced to disk before the length check. A short body throws
                    // EOFException, which the IOException handler retries from the bytes kept.
                    out.getFD().sync();
                } if (part.length() != size) throw new EOFException("Conexão interrompida. A parte recebida foi preservada.");
                progress.state("verifying");
                // A hash mismatch deletes the file; the IOException is caught below, and the
                // download starts over unless this was the last attempt.
                if (!Store.sha(part).equals(sha)) {
                    part.delete(); throw new IOException("Integridade inválida. O arquivo será baixado novamente.");
                }
                if (meta.exists()) meta.delete();
                return;
            } catch (Paused e) {
                throw e;
            } catch (InterruptedIOException e) {
                if (Thread.currentThread().isInterrupted() || (transfer != null && transfer.cancelled)) throw new Paused();
                if (attempt == 3) throw new IOException("A conexão demorou demais. Tente novamente.");
            } catch (IOException e) {
                if (Thread.currentThread().isInterrupted() || (transfer != null && transfer.cancelled)) throw new Paused();
                // Api.Failure, including the 429 from rateLimited and open, propagates at once
                // instead of being retried.
                if (e instanceof Api.Failure) throw e;
                if (attempt == 3)
                    throw new IOException("Não foi possível concluir o download. Confira a conexão e o espaço disponível.");
            } finally {
                // Deregistering first keeps interrupt from acting on a connection that is being
                // closed.
                connections.remove(Thread.currentThread());
                if (c != null) c.disconnect();
            }
            // The interrupt flag is restored so callers still see the thread as interrupted.
            try { Thread.sleep(1000L << attempt); } catch (InterruptedException stop) {
                Thread.currentThread().interrupt(); throw new InterruptedIOException("Download pausado");
            }
        }
        // Reached only when the last attempt ended in a re-authorization.
        throw new IOException("Autorização do download expirou. Tente novamente.");
    }

    /**
     * Holds one connection and the cancel flag that interrupt sets from another thread; volatile
     * makes that write visible to the downloading thread.
     */
    private static final class Transfer {
        final HttpURLConnection connection;
        volatile boolean cancelled;
        Transfer(HttpURLConnection connection) { this.connection = connection; }
    }

    /**
     * Marks a pause requested through the thread interrupt or interrupt(), unlike a timeout, which
     * is retried.
     */
    private static final class Paused extends InterruptedIOException {
        Paused() { super("Download pausado"); }
    }

}
