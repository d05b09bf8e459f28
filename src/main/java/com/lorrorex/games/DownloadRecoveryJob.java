/*
 * Runs the queue drain on a background thread; onStartJob returns true so the job stays open until
 * jobFinished, passing drain's retry result as the reschedule flag. onStopJob interrupts the
 * worker and asks the system for a reschedule.
 */
package com.lorrorex.games;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DownloadRecoveryJob extends JobService {
    private Thread worker;
    private volatile boolean stopped;
    
    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        worker = new Thread(() -> {
            boolean reschedule = DownloadRuntime.drain(this, (label, percent) -> {});
            // After a stop the system has already ended the job, so jobFinished is skipped.
            if (!stopped) jobFinished(parameters, reschedule);
        }, "download-recovery");
        worker.start();
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        if (worker != null) {
            worker.interrupt();
            ObjectDownload.interrupt(worker);
        }
        return true;
    }
}
