/*
 * A foreground service that queues the requested game, schedules the recovery job as a backup, and
 * runs at most one drain at a time on a single-thread executor while showing progress in an
 * ongoing notification. The notification's Pausar action returns here as cancel, which pauses
 * through DownloadRuntime and stops the service. UI status is shared through prefs and an
 * app-scoped broadcast.
 */
package com.lorrorex.games;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile Thread downloading;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void notice(String text, int percent) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on every update; creating a channel that already exists with the
        // same id does not add another one.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "downloads") : new Notification.Builder(this);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Pausar", PendingIntent.getService(this, 8, new Intent(this, DownloadService.class).setAction("cancel"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A negative percent shows an indeterminate bar with progress held at 0.
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("LorroRex Games").setContentText(text).setOngoing(true).setProgress(100, Math.max(percent, 0), percent < 0);
        startForeground(7, builder.build());
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "cancel".equals(intent.getAction())) {
            DownloadRuntime.pause(this, true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The service enters the foreground before any queue work starts.
        notice("Preparando download", -1);
        try {
            if (intent != null && intent.hasExtra("game")) DownloadQueue.get(this).enqueue(this, intent.getStringExtra("game"));
            // Scheduling before the drain means a job exists even if the service is killed; the
            // drain's result decides whether to schedule again afterwards.
            DownloadRuntime.schedule(this);
        } catch (Exception error) {
            status("Entre na sua conta para baixar jogos.", intent != null && intent.hasExtra("game") ? intent.getStringExtra("game") : "");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while a drain runs only adds to the queue, and the running loop picks the
        // new row up through next.
        if (!busy.compareAndSet(false, true)) return START_STICKY;
        worker.execute(() -> {
            try {
                if (DownloadRuntime.drain(this, this::notice)) DownloadRuntime.schedule(this);
            } finally {
                busy.set(false);
                stopForeground(true);
                stopSelf();
            }
        });
        return START_STICKY;
    }
    
    private void status(String text, String game) {
        Store.prefs(this).edit().putString("download_status", text).putString("download_game", game).apply();
        sendBroadcast(new Intent(getPackageName() + ".DOWNLOAD").setPackage(getPackageName()));
    }
    
    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
    
    @Override
    public void onTimeout(int startId, int fgsType) {
        worker.shutdownNow();
        status("Download pausado pelo Android; retome no catálogo", "");
        stopForeground(true);
        stopSelf();
    }
}
