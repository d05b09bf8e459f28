/*
 * Coordinates one download worker per process: drain takes queued items one by one, authorizes
 * each, downloads it through Packages and records each step in DownloadQueue. The gate lock guards
 * the gameplay hold count, the active flag and the worker thread reference. Entering a game, a
 * user pause or a job stop interrupts the worker through both Thread.interrupt and
 * ObjectDownload.interrupt, and drain then marks the item paused or queued and reports whether to
 * retry. Leaving the last game calls recover, which schedules the persisted job when anything is
 * queued.
 */
package com.lorrorex.games;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadRuntime {
    /**
     * A count rather than a flag, so nested enterGame and leaveGame pairs balance; it is written
     * only under gate.
     */
    private static volatile int gameplayHolds;
    private static final Object gate = new Object();
    private static final AtomicBoolean active = new AtomicBoolean();
    private static volatile Thread thread;
    private static volatile boolean userPaused;
    
    static boolean gameplay() {
        return gameplayHolds > 0;
    }
    
    static void enterGame(Context context) {
        // Holding gate while interrupting means a drain that starts at the same moment either sees
        // the new hold and returns, or is already registered in thread and gets interrupted.
        synchronized (gate) {
            gameplayHolds++;
            Thread worker = thread;
            if (worker != null) {
                worker.interrupt();
                ObjectDownload.interrupt(worker);
            }
        }
    }
    
    static void leaveGame(Context context) {
        synchronized (gate) {
            // Kept at zero or above, so an extra leaveGame cannot push the count negative.
            if (gameplayHolds > 0) gameplayHolds--;
        }
        // Recovery runs only once the last hold is released.
        if (!gameplay()) recover(context);
    }
    
    interface Cleanup { void run() throws Exception; }
    
    static void cleanup(Cleanup work) throws Exception {
        // Holding gate while work runs also stops a drain from starting, because drain takes gate
        // before it sets active.
        synchronized (gate) {
            if (active.get()) throw new IOException("Pause o download antes de limpar.");
            work.run();
        }
    }
    
    public static boolean busy() {
        return active.get();
    }
    
    public static void pause(Context context, boolean value) {
        // drain reads this flag after an interruption to choose paused with no retry over queued
        // with retry; drain clears it again at the start of each run.
        userPaused = value;
        if (value) {
            try {
                // Only rows still queued are marked paused here, and a missing account is ignored.
                DownloadQueue.get(context).pauseQueued(DownloadQueue.account(context));
            } catch (IOException ignored) {
            }
        }
        Thread worker = thread;
        if (worker != null) {
            worker.interrupt();
            ObjectDownload.interrupt(worker);
        }
    }
    
    public static void recover(Context context) {
        try {
            String session = DownloadQueue.account(context);
            // Schedules only when a queued row exists; any failure, including a missing account,
            // is logged by class name only.
            if (DownloadQueue.get(context).next(session) != null) schedule(context);
        } catch (Exception failure) {
            Log.w("LorroRexDownload", "Queue recovery unavailable: " + failure.getClass().getSimpleName());
        }
    }
    
    public static void schedule(Context context) {
        // A fixed job id means scheduling again replaces the pending job instead of adding
        // another. The job survives reboots, needs any network, waits at least 15 s, and backs off
        // exponentially from 30 s when jobFinished requests a reschedule.
        JobInfo.Builder builder = new JobInfo.Builder(8766, new ComponentName(context, DownloadRecoveryJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(15000).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        context.getSystemService(JobScheduler.class).schedule(builder.build());
    }
    
    public interface Notice { void update(String text, int percent); }
    
    static String label(String state) {
        // Any state not listed, including failed, maps to the failure label.
        switch (state) {
            case "queued": return "Na fila";
            case "preparing": return "Preparando";
            case "downloading": return "Baixando";
            case "verifying": return "Verificando";
            case "ready": return "Pronto";
            case "paused": return "Pausado";
            default: return "Falha";
        }
    }
    
    private static void status(Context context, String game, String text) {
        // Status goes to prefs first so a receiver of the broadcast can read it; setPackage keeps
        // the broadcast inside this app.
        Store.prefs(context).edit().putString("download_game", game).putString("download_status", text).apply();
        context.sendBroadcast(new Intent(context.getPackageName() + ".DOWNLOAD").setPackage(context.getPackageName()));
    }
    
    // Returns true when the queue should be retried later.
    public static boolean drain(Context context, Notice notice) {
        // Returns false during gameplay because leaveGame will recover later, and true when
        // another drain is already active so the caller retries later.
        synchronized (gate) {
            if (gameplayHolds > 0) return false;
            if (!active.compareAndSet(false, true)) return true;
            thread = Thread.currentThread();
            userPaused = false;
        }
        boolean retry = false;
        try {
            String session = DownloadQueue.account(context);
            DownloadQueue downloads = DownloadQueue.get(context);
            // Each pass takes the oldest queued row, and the loop stops on gameplay, interruption
            // or an empty queue.
            while (!gameplay() && !Thread.currentThread().isInterrupted()) {
                JSONObject item = downloads.next(session);
                if (item == null) break;
                String id = item.getString("id");
                // Checked before the row is marked preparing, so the item stays queued while the
                // loop waits for the network.
                if (!NetworkPolicy.allowed(context, false)) {
                    retry = true;
                    status(context, id, "Aguardando Wi-Fi ou Ethernet");
                    break;
                }
                try {
                    downloads.state(session, id, "preparing", "");
                    notice.update("Preparando download", -1);
                    status(context, id, "Preparando download");
                    Session.refresh(context);
                    // The stored manifest is empty on the first attempt or after a 409 or
                    // discardPartials; the manifest_id returned is saved for the next attempt.
                    JSONObject ticket = ObjectDownload.authorize(context, id, item.optString("manifest"));
                    downloads.manifest(session, id, ticket.optString("manifest_id"));
                    downloads.title(session, id, ticket.optString("title", "Jogo"));
                    // Held in an array so the anonymous Progress can update it, which throttles
                    // progress writes.
                    final long[] previous = new long[] { 0 };
                    Packages.Progress progress = new Packages.Progress() {
                        @Override
                        public void state(String state) {
                            downloads.state(session, id, state, "");
                            status(context, id, label(state));
                            notice.update(label(state), -1);
                        }
                        
                        @Override
                        public void update(long done, long total) {
                            // A changed account or a lost network interrupts the worker itself,
                            // which ends in one of the interruption branches below.
                            if (!session.equals(Store.prefs(context).getString("account", "")) || !NetworkPolicy.allowed(context, false)) Thread.currentThread().interrupt();
                            long now = SystemClock.elapsedRealtime();
                            // Writes at most once every 300 ms; the first call always passes
                            // because previous starts at 0 and elapsedRealtime is far larger.
                            if (now - previous[0] < 300) return;
                            previous[0] = now;
                            downloads.progress(session, id, done, total);
                            // Math.max keeps a total of 0 from dividing by zero; for example done
                            // 512 and total 2048 gives 25.
                            int percent = (int) (100 * done / Math.max(1, total));
                            notice.update("Baixando " + percent + "%", percent);
                            status(context, id, "Baixando " + percent + "% · " + done + " / " + total + " bytes");
                        }
                    };
                    Packages.download(context, ticket, progress);
                    long expected = 0, files = 0;
                    JSONArray entries = ticket.getJSONArray("files");
                    // The finished row shows the summed file sizes from the ticket as both done
                    // and total; for example files of 100 and 300 bytes give 400 of 400.
                    for (; files < entries.length(); files++) expected += entries.getJSONObject((int) files).getLong("size");
                    downloads.progress(session, id, expected, expected);
                    downloads.state(session, id, "ready", "");
                    status(context, id, "Download verificado e pronto para jogar");
                } catch (InterruptedIOException interrupted) {
                    // A user pause leaves the row paused with no retry, and any other interruption
                    // requeues it and asks for a retry.
                    downloads.state(session, id, userPaused ? "paused" : "queued", userPaused ? "Download pausado" : "Aguardando retomada");
                    retry = !userPaused;
                    break;
                } catch (Exception error) {
                    // Storage being unavailable pauses the item and stops the loop without a
                    // retry.
                    if (error instanceof GameStorage.Unavailable) {
                        downloads.state(session, id, "paused", error.getMessage());
                        status(context, id, error.getMessage());
                        break;
                    }
                    // Catches interruptions that arrive as some other exception while the
                    // interrupt flag is still set.
                    if (Thread.currentThread().isInterrupted()) {
                        downloads.state(session, id, userPaused ? "paused" : "queued", userPaused ? "Download pausado" : "Aguardando retomada");
                        retry = !userPaused;
                        break;
                    }
                    if (!NetworkPolicy.allowed(context, false)) {
                        downloads.state(session, id, "queued", "Aguardando conexão");
                        retry = true;
                        break;
                    }
                    // The message depends on the status: 403 means no access, 401 means sign in
                    // again, and everything else gets a generic connection-or-space message. A 409
                    // also clears the manifest so the next attempt authorizes from scratch. The
                    // row is marked failed, which next never selects, so the loop moves on to the
                    // next queued item.
                    String message = error instanceof Api.Failure && ((Api.Failure) error).status == 403 ? "Seu acesso não permite este download." : (error instanceof Api.Failure && ((Api.Failure) error).status == 401 ? "Entre novamente na sua conta." : "Não foi possível concluir. Confira a conexão e o espaço livre.");
                    if (error instanceof Api.Failure && ((Api.Failure) error).status == 409) {
                        message = "O jogo mudou de versão. Tente novamente.";
                        downloads.manifest(session, id, "");
                    }
                    Log.w("LorroRexDownload", "Transfer failure: " + error.getClass().getSimpleName());
                    downloads.state(session, id, "failed", message);
                    status(context, id, message);
                }
            }
        } catch (Exception failure) {
            Log.w("LorroRexDownload", "Queue unavailable: " + failure.getClass().getSimpleName());
        } finally {
            // Releases the worker slot, and Thread.interrupted clears any leftover interrupt flag
            // so the executor or job thread is not left interrupted.
            thread = null;
            active.set(false);
            Thread.interrupted();
        }
        return retry;
    }
}
