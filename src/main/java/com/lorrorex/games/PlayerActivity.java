/*
 * Runs one game session on screen. A loader thread checks the access session, acquires the game
 * package, builds the engine and restores progress; then a dedicated emulation thread repeatedly
 * merges touch, keyboard and controller input, runs one core frame, presents video and streams
 * audio until it is told to stop. The UI thread owns the flags (dialog, resumed, loaded, running)
 * that decide when that thread may run, and every pause path clears running, releases input and
 * waits for the thread to end before it shows menus or touches save state. Saves capture engine
 * state on a short-lived worker thread and write files on a background executor, while diagnostics
 * are gathered periodically and written as JSON.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one worker thread at a time is kept in `thread`: the emulation loop, a slot task, an
 * explicit save or the security save. Most actions poll every 100 ms until that thread is no
 * longer alive before they start their own, so engine state is never touched by two of them at
 * once.
 */
public class PlayerActivity extends UsbActivity {
    private TextView status;
    private FrameLayout gameArea;
    private TouchPad touchPad;
    private Thread thread;
    /**
     * running is the loop's stop flag; the UI thread clears it and the emulation thread reads it
     * each iteration. loaded flips once the engine is built and progress is restored, and it gates
     * menus, saves and loop start. accessExpired latches once the session time runs out.
     */
    private volatile boolean running, loaded, destroyed, accessExpired;
    /**
     * dialog is true whenever a pause menu or prompt owns the screen; startLoop refuses to run
     * while it is set, and dispatchKeyEvent hands keys to default handling. editingTouch keeps the
     * loop stopped while the touch layout is being edited.
     */
    private boolean dialog, editingTouch;
    /**
     * menuSource holds the roster session whose chord timer is pending or latched; the empty
     * string means no chord is being tracked.
     */
    private String id, system, romHash, menuSource = "";
    /**
     * Held open until releasePackageWhenStopped closes it; performanceExplanation also reads the
     * package's own game settings from it.
     */
    private volatile Packages.Use packageUse;
    private GameEngine engine;
    private Screen screen;
    private SurfaceView directSurface;
    private boolean hdGpuSurface;
    /**
     * directAttached is true while the engine presents straight into directSurface. hdReduced
     * latches on when HD quality is lowered, either by the applied settings or by the governor
     * during play, and is never cleared during the session.
     */
    private volatile boolean directAttached, hdReduced;
    private LoadingScene loadingScene;
    private Runnable usbMenuHold;
    private boolean chordLatched;
    private volatile boolean loadingSceneDismissed;
    /**
     * Safe insets in pixels from the last inset pass; updateTouch subtracts them from the game
     * area before it sizes the screen and the touch pad.
     */
    private int safeLeft, safeTop, safeRight, safeBottom;
    private boolean securityExit, sessionChecked;
    /**
     * loadFailure keeps the user message from a failed load. performanceLabel is the short
     * graphics label shown in the status line; each diagnostics pass rewrites it.
     */
    private volatile String loadFailure, performanceLabel = "";
    private JSONObject performanceApplied;
    private String requestedProfile = "original";
    private final HdGovernor hdGovernor = new HdGovernor();
    /**
     * lightPolicy is true when the requested profile is "light". usbPresent mirrors whether USB
     * pads are being read and hides the touch controls while set, unless auto-hide is off.
     */
    private boolean performanceAvailable, keyboardMode, lightPolicy, resumed, usbPresent;
    private InputManager inputManager;
    /**
     * Guards keyboard and touchAnalog, which handlers on the UI thread write and the emulation
     * thread copies once per frame.
     */
    private final Object inputLock = new Object();
    /**
     * One entry per key index returned by Controllers.retroKey, 1 while held and 0 after release;
     * it is filled only while keyboard mode is on for a generic engine.
     */
    private final short[] keyboard = new short[512];
    /**
     * Six analog channels from the touch pad; a nonzero channel overrides the same channel from
     * physical controllers for that frame.
     */
    private final short[] touchAnalog = new short[6];
    /**
     * Button mask from the touch pad, ORed into port 0 on every frame; volatile because the
     * emulation thread reads it.
     */
    private volatile int touch;
    /**
     * Runs the delayed chord checks; releaseInputs drops every pending callback on it.
     */
    private final Handler usbMenuHandler = new Handler();
    /**
     * Key codes currently held, keyed by Android device id, so hotkey detection can see
     * combinations; a device's entry is dropped when that device changes or is removed.
     */
    private final Map<Integer, Set<Integer>> heldKeys = new HashMap<>();
    /**
     * Entries of the form "deviceId:keyCode" for keys that fired a hotkey, so the rest of that
     * press, including its key-up, is swallowed and never reaches the game.
     */
    private final Set<String> consumedHotkeys = new HashSet<>();
    /**
     * Keeps player ports, held keys and touch visibility in step with controllers coming and
     * going; it is registered in onResume on the main looper and removed in onPause.
     */
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        // A new device gets a profile-change notice, then the touch layout is recomputed because a
        // gamepad can hide the pad, then the player is offered a profile for it.
        @Override public void onInputDeviceAdded(int id) {
            ControllerProfiles.changed(
                    InputDevice.getDevice(id));
            updateTouch();
            ControllerProfiles.offer(
                    PlayerActivity.this,
                    InputDevice.getDevice(id));
        }
        @Override public void onInputDeviceChanged(int id) {
            // A changed device is dropped from its port and the ports are rescanned, so it gets a
            // fresh assignment; its held keys are forgotten so no stale key stays down.
            PlayerPorts.removeAndroid(id);
            PlayerPorts.scan(PlayerActivity.this);
            heldKeys.remove(id);
            ControllerProfiles.changed(
                    InputDevice.getDevice(id));
            updateTouch();
            ControllerProfiles.offer(
                    PlayerActivity.this,
                    InputDevice.getDevice(id));
        }
        @Override public void onInputDeviceRemoved(int id) {
            PlayerPorts.removeAndroid(id); heldKeys.remove(id);
            updateTouch();
        }
    };
    /**
     * Single thread at background priority, so writes for successive saves never overlap, run in
     * submission order, and yield to the emulation thread.
     */
    private final ExecutorService saveWorker = Executors.newSingleThreadExecutor(task ->
            new Thread(() -> {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }, "save-writer"));
    /**
     * Future of the last queued write; awaitSave clears it whether that write succeeded or failed.
     */
    private Future<?> pendingSave;
    /**
     * Updated by the save-writer thread and read when diagnostics are assembled, hence volatile.
     */
    private volatile long saveIoNanos, saveIoCpuNanos, saveIoMaxNanos;
    /**
     * Separate single thread for diagnostic JSON writes, so they never queue behind save writes.
     */
    private final ExecutorService diagnosticWorker = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "diagnostic-writer"));
    private Future<?> diagnosticWrite;
    private volatile boolean explicitSaveInProgress, loadingPackage;
    private AudioTrack audio; private FrameAudit frameAudit; private AudioMetrics audioMetrics;
    private String diagnosticSession; private long sessionStart, processCpuStart, processCpuEnd;
    /**
     * Running counters for the current loop run; loop resets all of them on entry, so every
     * diagnostics snapshot covers only the time since that run started.
     */
    private long frames, presentedFrames, audioWritten, audioSamples, audioNonzero, audioClipped;
    private long audioPlayStart;
    private long audioWriteNanos, diagnosticNanos, saveCount, saveNanos, saveMaxNanos;
    /**
     * Smallest and largest audio queue depth seen, in milliseconds; the minimum starts at positive
     * infinity and is reported as 0 until the first frame has been measured.
     */
    private double queueMinMs, queueMaxMs;
    private boolean reducedDiagnostics;
    private volatile long simultaneousTouchFrames;
    private long auditCoreCpu, auditCoreCpuSamples;
    private double auditNativeCpu, auditNativeVideo, auditNativeAudio;
    private boolean downloadHold;
    private long measuredFrames, measurementEnd, directSubmitted,
            hostSkippedFrames;
    private long coreNanos, drawStart;
    private double nativeRunNanos, nativeCopyNanos, audioSquares;
    private double pcmDurationSeconds;
    private int audioPeak, audioRateChanges, frameTimeCount;
    /**
     * Set as the loop ends so metric samples taken afterwards are tagged with phase EXIT.
     */
    private volatile boolean audioExit;
    /**
     * Per-frame core times in nanoseconds for the p95 figure; once 36000 entries are stored, which
     * is ten minutes at 60 fps, later frames are not recorded.
     */
    private final long[] frameTimes = new long[36000];
    /**
     * Hides or restores the system bars, only in mobile use. From API 28 the window may extend
     * into short-edge cutouts. Below API 30 the legacy visibility flags are used and passing false
     * clears them all; newer releases draw edge to edge through the insets controller and let a
     * swipe reveal the bars for a moment.
     */
    private void immersive(boolean hide) {
        if (!UsageMode.mobile(this)) return;
        Window window=getWindow();
        if(Build.VERSION.SDK_INT>=28){
            WindowManager.LayoutParams
                    attributes=window.getAttributes();
            attributes.layoutInDisplayCutoutMode=
                    WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R){
            window.getDecorView().setSystemUiVisibility(hide
                    ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : 0);
            return;
        }
        // Drawing under the bars is why the inset listener in onCreate pads the status text and
        // why updateTouch lays out from the stored safe insets.
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller=
                window.getInsetsController();
        if(controller==null)return;
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if(hide)controller.hide(WindowInsets.Type.systemBars());
        else controller.show(WindowInsets.Type.systemBars());
    }

    /**
     * The status label comes from the same description diagnostics use, so it follows the engine's
     * effective options.
     */
    private void refreshGraphicsState(
            JSONObject options) throws Exception {
        performanceLabel=describeGraphics(options)
                .getString("label");
    }

    /**
     * Starts from GraphicsState's description with the bitmap path assumed, then overrides it when
     * a generic engine has really submitted frames through an attached direct surface and the
     * native side reports presentation info. Example: info {1, 2, 3, 0} gives path
     * shared_texture_gpu, prescale 3 and filter sharp_bilinear, and the label's filter wording is
     * switched to the sharp scaling wording.
     */
    private JSONObject describeGraphics(
            JSONObject options) throws Exception {
        JSONObject state=GraphicsState.describe(
                requestedProfile, performanceApplied,
                options, engine.width, engine.height,
                screen.filtered(), hdReduced);
        state.put("presentation_path",
                        "bitmap_canvas")
                .put("presentation_integer_prescale",1)
                .put("presentation_prescale_is_core_resolution",
                        false);
        // directSubmitted above zero means at least one frame went through the direct path this
        // run, so an attached but idle surface still reports the canvas path.
        if(engine.generic&&directAttached&&
                directSubmitted>0){
            int[] presentation=
                    LibretroEngine.presentationInfo();
            // Anything other than four entries with a nonzero first entry leaves the bitmap canvas
            // description in place.
            if(presentation!=null&&
                    presentation.length==4&&presentation[0]!=0){
                state.put("presentation_path",
                                presentation[3]!=0
                                        ?"argb_texture_gpu"
                                        :"shared_texture_gpu")
                        .put("presentation_integer_prescale",
                                presentation[2])
                        .put("presentation_filter",
                                presentation[1]==0?"nearest":
                                        presentation[1]==2&&presentation[2]>1
                                                ?"sharp_bilinear":"bilinear");
                if(presentation[1]==2&&presentation[2]>1){
                    state.put("label",state.getString("label")
                            .replace("Filtro aprimorado","Escala nítida")
                            .replace("Filtro +","Escala nítida +"));
                }
            }
        }
        return state;
    }

    /**
     * After a new display mode is chosen, an HD GPU surface only needs new geometry. Any other
     * direct surface is detached and hidden so the canvas Screen, which gets the new mode, takes
     * over; the menu is then shown again once the loop has stopped.
     */
    private void displayMenu() {
        DisplayMode.show(this, () -> {
            if(directSurface!=null){
                if(hdGpuSurface){
                    LibretroEngine.presentationGeometry(
                            DisplayMode.get(this));
                } else {
                    engine.presentationSurface(null);
                    directAttached=false;
                    directSurface.setVisibility(View.GONE);
                }
            }
            screen.mode(DisplayMode.get(this));
            updateTouch();
            showMenuWhenStopped();
        });
    }

    /**
     * Clears every input source at once: roster ports, the chord timer and latch, the touch mask
     * and analog values, the keyboard array, held and consumed key tracking, and the pad's own
     * state. It runs whenever play pauses or focus is lost, so no button stays pressed when the
     * loop resumes.
     */
    private void releaseInputs() {
        PlayerPorts.roster.releaseAll();
        menuSource = "";
        chordLatched = false;
        touch = 0;
        heldKeys.clear();
        consumedHotkeys.clear();
        usbMenuHandler.removeCallbacksAndMessages(null);
        usbMenuHold = null;
        synchronized(inputLock) {
            Arrays.fill(keyboard, (short)0);
            Arrays.fill(touchAnalog, (short)0);
        }
        TouchPad pad = touchPad;
        if (pad != null) pad.release();
    }

    /**
     * Lays out the screen and touch pad inside the safe area. Touch controls show only in mobile
     * use, and then only when no gamepad or USB pad is present or auto-hide is turned off. In
     * portrait with touch shown the screen sits at the top and the pad fills the rest; otherwise
     * both fill the area and the pad lies over the picture.
     */
    private void updateTouch() {
        if (touchPad == null) return;
        boolean mobile = UsageMode.mobile(this);
        boolean show = mobile &&
                (!UsageMode.gamepad() && !usbPresent
                        || !Store.prefs(this).getBoolean("touch_auto_hide",true));
        touchPad.release();
        touchPad.setVisibility(show ? View.VISIBLE : View.GONE);
        int orientation = getResources().getConfiguration().orientation;
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // Math.max(1, …) keeps the sizes positive before the first layout, when the game area
        // still reports zero width and height.
        int viewWidth=Math.max(1,gameArea.getWidth()-safeLeft-safeRight);
        int viewHeight=Math.max(1,gameArea.getHeight()-safeTop-safeBottom);
        // Until the engine exists the aspect falls back to 4:3; afterwards it accounts for the
        // core's display aspect and rotation.
        float aspect=engine==null?4f/3f
                :VideoGeometry.aspect(engine.displayAspect,
                engine.width,engine.height,
                engine.videoRotation);
        int screenHeight;
        if(!show||!portrait)screenHeight=ViewGroup.LayoutParams.MATCH_PARENT;
        else {
            // Example: a safe area of 1080x2200 with aspect 4/3 gives byHeight 1166 and byWidth
            // 810, so the screen is 810 px tall and the pad below it gets the remaining 1390 px.
            int byHeight=(int)(viewHeight*.53f);
            int byWidth=(int)(viewWidth/aspect);
            screenHeight=Math.max(1,Math.min(byHeight,byWidth));
        }
        FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                screenHeight,
                Gravity.TOP);
        // Only the stacked portrait layout pushes the screen inside the safe area; in the
        // full-area layout the screen keeps no margins.
        if (show && portrait) {
            top.topMargin = safeTop;
            top.leftMargin = safeLeft;
            top.rightMargin = safeRight;
        }
        screen.setLayoutParams(top);
        // The direct surface copies the screen's parameters so GPU-presented video lands in the
        // same rectangle.
        SurfaceView surface = directSurface;
        if(surface!=null){
            surface.setLayoutParams(
                    new FrameLayout.LayoutParams(top));
        }
        int padHeight=show&&portrait
                ?Math.max(1,viewHeight-screenHeight)
                :ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                padHeight,
                Gravity.BOTTOM);
        bottom.leftMargin = safeLeft;
        bottom.rightMargin = safeRight;
        // In the stacked layout the pad starts right under the screen, so it takes no top margin;
        // when it lies over the picture it stays below the top safe inset.
        bottom.topMargin=show&&portrait?0:safeTop;
        bottom.bottomMargin = safeBottom;
        touchPad.setLayoutParams(bottom);
        applyTouchAnalog();
    }

    /**
     * Tells the engine that touch analog input is active only while the pad is visible and its
     * analog mode is on. Before loading there is no engine to tell; the post-load UI step calls
     * updateTouch, which lands here again.
     */
    private void applyTouchAnalog() {
        if (!loaded || engine == null || touchPad == null) return;
        engine.touchAnalog(touchPad.getVisibility() == View.VISIBLE && touchPad.analogEnabled());
    }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        updateTouch();
    }

    /**
     * Losing focus stops emulation and drops held input; regaining it restarts only if the
     * activity is also resumed, and startLoop still applies all its other guards.
     */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (!focus) {
            releaseInputs();
            stopLoop();
        } else if (resumed) {
            immersive(true);
            startLoop();
        }
    }

    /**
     * Blocks until the last queued write finishes, and Future.get rethrows its failure wrapped in
     * an ExecutionException. pendingSave is cleared either way, so a failed write is reported once
     * and not again.
     */
    private void awaitSave() throws Exception {
        Future<?> saving = pendingSave;
        if (saving == null) return;
        try {
            saving.get();
        } finally {
            pendingSave = null;
        }
    }

    /**
     * Short form that always counts as an explicit save.
     */
    private void queueSave(boolean wait) throws Exception {
        queueSave(wait, true);
    }

    /**
     * Captures engine state on the calling thread and hands the file write to save-writer. With
     * wait false, a previous write still running makes this call return without saving; with wait
     * true it waits for the previous write and then for this one, so the caller sees any I/O
     * failure. Callers run on the worker kept in `thread` after the loop has stopped, so the
     * engine is not advancing during the snapshot.
     */
    private void queueSave(boolean wait,
                           boolean explicit)
            throws Exception {
        if (!wait && pendingSave != null) {
            if (!pendingSave.isDone())return;
            awaitSave();
        } else if (wait) awaitSave();
        // The window around the snapshot is tagged SAVE, or EXIT once the loop has exited, and
        // sampling returns to the current phase afterwards.
        sampleAudio(audioExit ? AudioMetrics.EXIT : AudioMetrics.SAVE);
        long started=System.nanoTime();
        SaveFiles.Snapshot snapshot;
        try{
            snapshot=SaveFiles.snapshot(this, id,
                    romHash, frames, engine, explicit);
        } finally{
            sampleAudio(audioPhase());
        }
        // Only the snapshot time counts toward the explicit save totals; the write's duration, its
        // maximum and its CPU time are tracked separately on save-writer.
        long snapshotNanos=System.nanoTime()-started;
        saveNanos+=snapshotNanos;
        saveMaxNanos=Math.max(saveMaxNanos,
                snapshotNanos);
        if(explicit)saveCount++;
        pendingSave = saveWorker.submit(() -> {
            long ioStarted=System.nanoTime();
            long cpuStarted=Debug.threadCpuTimeNanos();
            try {
                snapshot.persist();
            } catch (Exception error) {
                // The lambda is void, so the checked failure leaves it wrapped in an unchecked
                // CompletionException; awaitSave then sees it inside the ExecutionException.
                throw new CompletionException(error);
            } finally{
                long elapsed=System.nanoTime()-ioStarted;
                saveIoNanos+=elapsed;
                saveIoCpuNanos+=Debug.threadCpuTimeNanos()-cpuStarted;
                saveIoMaxNanos=Math.max(saveIoMaxNanos,elapsed);
            }
        });
        if (wait) awaitSave();
    }

    /**
     * Removes the loading scene once, on the UI thread; the volatile flag makes the repeated calls
     * from the emulation thread, one per direct frame, return at once after the first.
     */
    private void dismissLoadingScene() {
        if(loadingSceneDismissed)return;
        loadingSceneDismissed=true;
        gameArea.post(() -> {
            if(loadingScene==null)return;
            gameArea.removeView(loadingScene);
            loadingScene=null;
        });
    }

    /**
     * Adds a SurfaceView over the canvas screen only for a generic engine running the validated HD
     * profile without a reduction. When its surface exists the engine is asked to present into it;
     * if the engine declines, or HD was reduced meanwhile, the view is hidden and the canvas path
     * stays in use. Destroying the surface detaches the engine from it.
     */
    private void prepareDirectSurface() {
        boolean gpuHd=!hdReduced&&
                performanceApplied.optBoolean("hd_gpu_validated")&&
                "hd".equals(requestedProfile)&&engine.generic;
        if(!gpuHd)return;
        hdGpuSurface=gpuHd;
        directSurface=new SurfaceView(this);
        // Index 1 places it just above the Screen at index 0 and beneath the touch pad and the
        // loading scene.
        gameArea.addView(directSurface,1,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        directSurface.getHolder().addCallback(
                new SurfaceHolder.Callback(){
                    @Override public void surfaceCreated(
                            SurfaceHolder holder) {
                        if(gpuHd&&hdReduced){
                            directAttached=false;
                            directSurface.setVisibility(View.GONE);
                            return;
                        }
                        directAttached=engine.presentationSurface(
                                holder.getSurface());
                        if(!directAttached)
                            directSurface.setVisibility(View.GONE);
                        else{
                            // The callback exists only when gpuHd held and hdReduced was rejected
                            // above, so this call asks for filter mode 2.
                            LibretroEngine.presentationFilter(gpuHd
                                    &&!hdReduced?2:0);
                            LibretroEngine.presentationGeometry(
                                    DisplayMode.get(PlayerActivity.this));
                        }
                    }
                    @Override public void surfaceChanged(
                            SurfaceHolder holder,int format,
                            int width,int height) { }
                    @Override public void surfaceDestroyed(
                            SurfaceHolder holder) {
                        directAttached=false;
                        engine.presentationSurface(null);
                    }
                });
    }

    // WARMUP is the first five seconds after playback starts, PLAY is steady playback
    private int audioPhase() {
        if(audioExit)return AudioMetrics.EXIT;
        if(System.nanoTime()-audioPlayStart<5_000_000_000L)return AudioMetrics.WARMUP;
        return AudioMetrics.PLAY;
    }

    /**
     * Records a metrics sample with the track's underrun count; it does nothing before playback
     * has started or once the track is released.
     */
    private void sampleAudio(int phase) {
        AudioMetrics metrics=audioMetrics;
        if(metrics==null||audioPlayStart<=0)return;
        AudioTrack track=audio;
        if(track==null)return;
        metrics.sample(track,track.getUnderrunCount(),
                System.nanoTime(),phase);
    }

    /**
     * startLoop requires sessionChecked, which only this callback sets, so emulation starts only
     * after the base class confirms the session.
     */
    @Override
    protected void sessionReady() {
        sessionChecked = true;
        startLoop();
    }

    /**
     * Runs once per activity: it stops play, blocks resumption through dialog and accessExpired,
     * and tries to save before the base class handles the lost session.
     */
    @Override
    protected void sessionUnavailable() {
        if (securityExit || isFinishing()) return;
        securityExit = true;
        accessExpired = true;
        running = false;
        dialog = true;
        releaseInputs();
        securitySave();
    }

    /**
     * Retries every 100 ms while the loader, another save or the emulation thread is still busy.
     * Without a loaded game there is nothing to save and the base class is told at once. On
     * success the base class handles the lost session; on failure a dialog that cannot be
     * cancelled offers another attempt.
     */
    private void securitySave() {
        if(destroyed||isFinishing())return;
        if(loadingPackage||explicitSaveInProgress||
                thread!=null&&thread.isAlive()){
            screen.postDelayed(this::securitySave,100);
            return;
        }
        if(!loaded){
            super.sessionUnavailable();
            return;
        }
        // Blocks startLoop, slot tasks and closing without saving until the UI thread clears it
        // after the write.
        explicitSaveInProgress=true;
        status.setText("Acesso encerrado. "
                + "Preservando progresso…");
        thread=new Thread(() -> {
            Exception error=null;
            try{
                queueSave(true);
            } catch(Exception problem){
                error=problem;
            }
            Exception finishError=error;
            runOnUiThread(() -> {
                explicitSaveInProgress=false;
                if(destroyed)return;
                if(finishError==null){
                    super.sessionUnavailable();
                    return;
                }
                new UsbDialogs.Builder(this)
                        .setTitle("Não foi possível preservar"
                                + " o progresso")
                        .setMessage(UserErrors
                                .message(finishError))
                        .setCancelable(false)
                        .setPositiveButton(
                                "Tentar salvar novamente",
                                (dialogInterface,which) ->
                                        securitySave())
                        .show();
            });
        },"security-save");
        thread.start();
    }

    /**
     * Builds the view tree, then starts the load-rom thread. Mobile use stacks everything in a
     * FrameLayout with the status text floating over the game; other use puts the status above the
     * game in a vertical LinearLayout.
     */
    @Override @SuppressWarnings("deprecation")
    public void onCreate(Bundle saved) { super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        id = getIntent().getStringExtra("game");
        boolean mobile = UsageMode.mobile(this);
        ViewGroup root = mobile
                ? new FrameLayout(this)
                : new LinearLayout(this);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
        }
        root.setBackgroundColor(Color.BLACK);
        // Safe insets combine system window insets with cutout safe insets; on API 30 and later,
        // mobile use switches to cutout plus system gesture insets instead. The mobile layout is
        // redone only when a value changes, while other layouts simply pad the root.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                left=Math.max(left,cutout.getSafeInsetLeft());
                top=Math.max(top,cutout.getSafeInsetTop());
                right=Math.max(right,cutout.getSafeInsetRight());
                bottom=Math.max(bottom,cutout.getSafeInsetBottom());
            }
            if (mobile) {
                if(Build.VERSION.SDK_INT>=30){
                    Insets safe=insets.getInsets(
                            WindowInsets.Type.displayCutout()
                                    | WindowInsets.Type
                                    .systemGestures());
                    left=safe.left;
                    top=safe.top;
                    right=safe.right;
                    bottom=safe.bottom;
                }
                if (left != safeLeft || top != safeTop
                        || right != safeRight || bottom != safeBottom) {
                    safeLeft = left;
                    safeTop = top;
                    safeRight = right;
                    safeBottom = bottom;
                    updateTouch();
                }
                // Only the status text is padded in mobile use, since the game area lays out its
                // children from the stored margins.
                status.setPadding(left, top, right, 0);
            } else view.setPadding(left, top, right, bottom);
            return insets;
        });
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setText("Carregando e verificando jogo…");
        if (!mobile) root.addView(status);
        setRequestedOrientation(
                UsageMode.mobile(this)
                        ?ActivityInfo
                        .SCREEN_ORIENTATION_FULL_SENSOR
                        :ActivityInfo
                        .SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        gameArea = new FrameLayout(this);
        // Reacts only to size changes; a pure move keeps the layout already computed.
        gameArea.addOnLayoutChangeListener(
                (view, left, top, right, bottom,
                 oldLeft, oldTop, oldRight, oldBottom) -> {
                    if ((bottom - top) == (oldBottom - oldTop)
                            && (right - left) == (oldRight - oldLeft)) return;
                    updateTouch();
                });
        screen = new Screen(this);
        screen.mode(DisplayMode.get(this));
        // Screen runs this once, on the first draw after a frame arrived, which removes the
        // loading scene on the canvas path.
        screen.firstFrame=this::dismissLoadingScene;
        gameArea.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The mask is published through the volatile field and the analog values under inputLock;
        // editing stops the loop while the layout is being adjusted and restarts it afterwards.
        touchPad = new TouchPad(this, new TouchPad.Sink() {
            @Override public void input(int mask, short[] analog) {
                touch = mask;
                synchronized (inputLock) {
                    System.arraycopy(analog, 0, touchAnalog, 0, 6);
                }
            }
            @Override public void menu() { PlayerActivity.this.menu(); }
            @Override public void editing(boolean active) {
                editingTouch = active;
                if (active) stopLoop(); else startLoop();
            }
            @Override public void analogMode(boolean enabled) {
                applyTouchAnalog();
            }
        });
        gameArea.addView(touchPad, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (mobile) {
            root.addView(gameArea, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            status.setTextSize(11);
            status.setShadowLayer(3, 0, 0, Color.BLACK);
            root.addView(status, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        else root.addView(gameArea, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        immersive(true);
        root.requestApplyInsets();
        updateTouch();
        // Added last so it covers the screen and the touch pad until the first frame.
        loadingScene=LoadingScene.take(this,id);
        gameArea.addView(loadingScene,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // The game's profile decides between light, original and hd; light play also takes the
        // download hold, which releasePackageWhenStopped gives back.
        lightPolicy=
                "light".equals(requestedProfile=HdPolicy
                        .profile(this,id));
        if(lightPolicy){
            DownloadRuntime.enterGame(this);downloadHold=true;
        }
        loadingPackage=true;
        // Loads in order: session, package, controller scope, ROM hash, performance settings,
        // engine, ROM, then saved progress. Any exception shows a dialog whose only button
        // finishes the activity, and loaded stays false.
        new Thread(() -> {
            try{
                try{
                    Session.refresh(this);
                } catch(Exception refreshProblem){
                    // Offline play continues while the stored session still has time left
                    if(!Session.denial(this).isEmpty()
                            ||Session.remaining(this)<=0)
                        throw refreshProblem;
                }
                if(Session.remaining(this)<=0)
                    throw new Exception(
                            "Conecte-se para renovar "
                                    + "o acesso offline.");
                // The package stays acquired until releasePackageWhenStopped closes it.
                packageUse=Packages.acquire(this,id);
                JSONObject game=packageUse.game;
                system=game.getString("system");
                if(loadingScene!=null)
                    loadingScene.recoverConsole(
                            this,system);
                Controllers.scope(this,system,id);
                    runOnUiThread(()->usbPads.reload());
                    keyboardMode = Store.prefs(this).getBoolean("keyboard-mode:" + id, false);
                    String entry = game.getString("entrypoint");
                    File rom = Packages.child(Packages.directory(this, id), entry);
                    // The ROM hash is passed to every save and restore call and to
                    // LocalPerformance.apply.
                    romHash = Store.sha(rom);
                    performanceAvailable = true;
                    performanceLabel=lightPolicy?"Leve":"Original";
                    // A validation launch keeps the package's own settings; otherwise local
                    // performance settings apply, and an hd request that the result does not
                    // already enable goes through HdPolicy.
                    JSONObject apply=
                            getIntent().hasExtra("validationEngine")
                                    ?game:LocalPerformance
                            .apply(this,game,romHash);
                    if("hd".equals(requestedProfile)&&
                            !apply.optBoolean("hd_enabled"))
                        apply=HdPolicy.apply(this,apply);
                    performanceApplied = apply;
                    hdReduced=apply.optBoolean("hd_reduced");
                    screen.filter(apply.optBoolean("hd_enabled")
                            && apply.optBoolean("hd_filter"));
                    // When the settings pick an engine other than the package default, the player
                    // is warned that progress from the other engine stays separate; validation
                    // launches with their own save scope skip the warning.
                    if (!getIntent().hasExtra("validationSaveScope")
                            && !packageUse.game.optString("engine").equals(
                            apply.optString("engine"))) {
                        runOnUiThread(() -> Toast.makeText(this,
                                "Emulador alterado: o progresso "
                                        + "do emulador anterior "
                                        + "permanece separado.",
                                Toast.LENGTH_LONG).show());
                    }
                    engine = GameEngine.from(this, apply, rom);
                    if(engine.generic)
                        LibretroEngine.light(lightPolicy);
                    // A refused ROM aborts loading with the error dialog.
                    if (!engine.loadFile(rom)) throw new Exception("ROM não aceita pelo motor");
                    refreshGraphicsState(
                            engine.effectiveOptions());
                    Log.i("RutraXHD",
                            "requested=" + requestedProfile
                                    + " applied=" + performanceLabel
                                    + " framebuffer="
                                    + engine.width + "x"
                                    + engine.height);
                    // Three start modes: a slot launch restores battery data and then the chosen
                    // slot; batteryOnly, which restart uses, restores only battery data and counts
                    // from frame 0; the default restores the continuation. Only the non-slot paths
                    // downgrade a restore failure to a warning and keep playing; a slot failure
                    // aborts loading.
                    if (getIntent().hasExtra("loadSlot")) {
                        SaveFiles.restoreBattery(this,id,romHash,engine);
                        frames = SaveFiles.loadSlot(this,id,romHash,engine,
                                getIntent().getIntExtra("loadSlot",0));
                    }
                    else try {
                        if(getIntent().getBooleanExtra(
                                "batteryOnly",false)){
                            SaveFiles.restoreBattery(
                                    this,id,romHash,engine);
                            frames=0;
                        } else {
                            frames=SaveFiles.restore(
                                    this,id,romHash,engine);
                        }
                    }
                    catch(Exception stateProblem){
                        Exception warning=stateProblem;
                        runOnUiThread(() -> Toast.makeText(this,
                                "Continuação indisponível: "
                                        + UserErrors.message(warning),
                                Toast.LENGTH_LONG).show());
                    }
                    // Set before the UI step so startLoop's guard passes there; the loop starts at
                    // that point only if the activity is resumed, otherwise onResume or a focus
                    // change starts it.
                    loaded = true;
                    runOnUiThread(() -> {
                        prepareDirectSurface();
                        touchPad.system(system);
                        updateTouch();
                        status.setText(performanceLabel
                                .replace(" · ", "")
                                + " · salvamento manual · Voltar abre o menu");
                        if (resumed) startLoop();
                    });
            } catch (Exception error) {
                loadFailure = UserErrors.message(error);
                runOnUiThread(() -> new UsbDialogs.Builder(this).setMessage(UserErrors.message(error))
                        .setPositiveButton("Voltar", (dialog, which) -> finish()).setCancelable(false).show());
            } finally {
                // A destroy during loading also queues cleanup from here once loadingPackage is
                // cleared, so the package is released after the loader ends.
                loadingPackage=false;
                if(destroyed)runOnUiThread(
                        this::releasePackageWhenStopped);
            }
        },"load-rom").start();
    }

    /**
     * Polls every 100 ms on the main looper until neither the loader nor the worker is running,
     * then closes the package, shuts down both executors, which still run writes already
     * submitted, and leaves the download hold. packageUse is cleared first, so a second call
     * closes nothing.
     */
    private void releasePackageWhenStopped() {
        if(loadingPackage||(thread!=null&&thread.isAlive())){
            new Handler(getMainLooper()).postDelayed(
                    this::releasePackageWhenStopped,100);
            return;
        }
        Packages.Use release = packageUse;
        packageUse = null;
        if (release != null) release.close();
        saveWorker.shutdown();
        diagnosticWorker.shutdown();
        if(downloadHold){downloadHold=false;
            DownloadRuntime.leaveGame(this);
        }
    }

    @Override public void onDestroy() {
        // Set first so pending retries and callbacks posted by worker threads stop early.
        destroyed = true;
        stopLoop();
        releasePackageWhenStopped();
        super.onDestroy();
    }

    /**
     * Synchronized so two callers cannot both pass the running check and start two emulation
     * threads. Every precondition must hold; if a previous worker is still alive the start is
     * retried every 100 ms, and each retry checks the guard again.
     */
    private synchronized void startLoop() {
        if (!sessionChecked
                || securityExit
                || accessExpired
                || !loaded
                || running
                || dialog
                || editingTouch
                || !resumed
                || !hasWindowFocus()
                || isFinishing()
                || explicitSaveInProgress) return;
        if (thread != null && thread.isAlive()) {
            screen.postDelayed(this::startLoop, 100);
            return;
        }
        running = true;
        thread = new Thread(this::loop,"gb-emulation");thread.start();
    }

    /**
     * Runs on the gb-emulation thread. It resets all per-run metrics and opens an AudioTrack at
     * the engine rate; then each iteration does slow checks once a second, merges input, runs one
     * core frame, presents video, writes audio with blocking writes, lets the HD governor react,
     * writes diagnostics and waits for the frame deadline unless adaptive audio runs unpaced.
     * Whether it ends by stop, expiry or error, it flushes saves and diagnostics and then releases
     * the track.
     */
    private void loop() {
        frameAudit = null;
        reducedDiagnostics = false;
        auditCoreCpuSamples = 0; auditCoreCpu = 0;
        auditNativeAudio = 0; auditNativeVideo = 0; auditNativeCpu = 0;
        if (engine.generic) LibretroEngine.audit(frameAudit != null);
        else if (engine.snes) SnesEngine.audit(frameAudit != null);
        audioMetrics=new AudioMetrics();
        audioPlayStart=0;audioExit=false;
        int[] pads=new int[4];
        short[] analog = new short[24];
        short[] keys = new short[512];
        // Buffers are sized per engine family once per run and reused for every frame.
        int[] pixels = new int[engine.generic ? 1048576
                : engine.snes ? 244736 : 23040];
        short[] audioBuffer = new short[engine.generic ? 16384
                : engine.snes ? 8192 : 2048];
        hdGovernor.resume();
        FrameDeadline deadline = new FrameDeadline(System.nanoTime());
        long diagnosticsTime = SystemClock.elapsedRealtime();
        saveIoCpuNanos = 0; saveIoMaxNanos = 0; saveIoNanos = 0;
        processCpuEnd = 0;
        measurementEnd=0; audioWriteNanos = 0; diagnosticNanos = 0; saveCount = 0; saveMaxNanos = 0; saveNanos = 0;
        queueMinMs = Double.POSITIVE_INFINITY; queueMaxMs = 0;
        drawStart = screen.resetMetrics(); if(engine.generic)LibretroEngine.resetPresentationMetrics();
        directSubmitted=0;presentedFrames = 0; hostSkippedFrames=0;
        audioWritten = 0; audioClipped = 0; audioNonzero = 0;
        audioSamples = 0; coreNanos = 0; measuredFrames = 0;
        nativeCopyNanos=0; nativeRunNanos=0; audioSquares = 0;
        audioPeak = 0; audioRateChanges = 0; pcmDurationSeconds = 0;
        frameTimeCount = 0;
        sessionStart = System.nanoTime();
        diagnosticSession = UUID.randomUUID().toString();
        processCpuStart = android.os.Process.getElapsedCpuTime();
        try {
            // Whether frames wait for the deadline depends on the device, the SDK level, the
            // engine version and the light policy.
            boolean paced=PresentationPacing.paced(Build.DEVICE,Build.VERSION.SDK_INT,
                    engine.version(),lightPolicy);
            int rate = (int)Math.round(engine.sampleRate);
            // A 32000 Hz rate on an fceumm- engine gets a smaller floor; everything else gets at
            // least 32768 bytes, or the platform minimum when that is larger.
            int minimum=rate==32000&&
                    performanceApplied.optString("engine")
                            .startsWith("fceumm-")
                    ?21848:32768;
            int buffer=Math.max(minimum,
                    AudioTrack.getMinBufferSize(rate,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT));
            audio = new AudioTrack(AudioManager.STREAM_MUSIC,
                    (int)Math.round(engine.sampleRate),
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buffer, AudioTrack.MODE_STREAM);
            // The requested notification period is one second of frames; if the track refuses it,
            // the failure is only logged.
            if(audio.setPositionNotificationPeriod(rate)
                    !=AudioTrack.SUCCESS){
                Log.w("LorroRexAudio",
                        "Position wake period unsupported; default retained");
            }
            boolean playing=false;
            long checked = 0;
            while (running) {
                long now = frameAudit == null ? 0 : System.nanoTime();
                // Slow checks run at most once a second; session expiry throws AccessExpired,
                // which leads to sessionUnavailable on the UI thread.
                if (SystemClock.elapsedRealtime() - checked > 1000) {
                    long checkStart = frameAudit == null ? 0 : System.nanoTime();
                    checked = SystemClock.elapsedRealtime();
                    if (!"internal".equals(GameStorage.gameLocation(this, id)))
                        GameStorage.resolve(this,GameStorage.gameLocation(this, id));
                    sampleAudio(audioPhase());
                    if (Session.remaining(this) <= 0) {
                        accessExpired = true;
                        throw new AccessExpired();
                    }
                    if (frameAudit != null) frameAudit.add(6, System.nanoTime() - checkStart);
                }
                // Controller state is copied first; touch then adds its buttons to port 0 and
                // overrides any analog channel it drives. The keyboard copy is taken under the
                // same lock, so a handler's write never lands halfway through the copy.
                PlayerPorts.roster.snapshot(pads,analog);
                synchronized (inputLock) {
                    pads[0] |= touch;
                    for (int channel=0;channel<6;++channel){
                        short value=touchAnalog[channel];
                        if (value != 0) analog[channel] = value;
                    }
                }
                synchronized (inputLock) { System.arraycopy(keyboard, 0, keys, 0, 512); }
                engine.inputs(pads, analog, keys);
                // The 32-bit head position is masked to an unsigned value, and audioWritten counts
                // interleaved stereo samples, so halving it gives frames. Example: 9600 samples
                // written at 48000 Hz with the head at 2400 leaves 2400 frames queued, which is 50
                // ms and 50 percent of a 4800-frame buffer.
                long playback = audio.getPlaybackHeadPosition()
                        & 0xffffffffL;
                long queued=Math.max(0,audioWritten/2-playback);
                int bufferFrames=Math.max(1,audio
                        .getBufferSizeInFrames());
                engine.audioBufferPercent=(int)Math.min(100,
                        queued*100/bufferFrames);
                double queueMs=1000.0*queued
                        /engine.sampleRate;
                queueMinMs=Math.min(queueMinMs,queueMs);
                queueMaxMs=Math.max(queueMaxMs,queueMs);
                // Underrun risk is flagged below 35 ms of queued frames, or 120 ms with adaptive
                // audio; at 48000 Hz that is 1680 or 5760 frames.
                engine.audioUnderrun=queued<engine.sampleRate*
                        (engine.adaptiveAudio()?.12:.035);
                int buttons=pads[0];
                // With a presentation divisor of 2 and low audio, every odd frame may skip
                // presentation; a generic engine with batch dispatch is told to omit it inside the
                // core, and other engines skip it below after the frame runs.
                boolean optional=measuredFrames%2==1&&
                        performanceApplied.optInt(
                                "performance_presentation_divisor",1)==2&&
                        engine.audioUnderrun;
                engine.omitPresentation=
                        engine.generic&&
                                engine.batchDispatch&&
                                optional;
                boolean cpuTiming=frameAudit!=null
                        &&measuredFrames%32==0;
                long coreCpu=cpuTiming?
                        Debug.threadCpuTimeNanos():0;
                long core = System.nanoTime();
                // drawCount is the number of interleaved stereo samples produced into audioBuffer.
                int drawCount=engine.frame(buttons,pixels,audioBuffer);
                long coreElapsed = System.nanoTime()-core;
                coreNanos += coreElapsed;
                if(frameAudit!=null){
                    frameAudit.add(1,coreElapsed);
                    auditNativeCpu+=engine.lastNativeCpuNanos;
                    auditNativeVideo+=engine.lastNativeVideoNanos;
                    auditNativeAudio+=engine.lastNativeAudioNanos;
                }
                if(cpuTiming){
                    auditCoreCpu+=Debug.threadCpuTimeNanos()-
                            coreCpu;auditCoreCpuSamples++;
                }
                nativeRunNanos+=engine.lastNativeRunNanos;
                nativeCopyNanos+=engine.lastNativeCopyNanos;
                if(frameTimeCount<frameTimes.length)
                    frameTimes[frameTimeCount++]=coreElapsed;
                // A negative draw count means the engine stopped the ROM; it ends the loop with an
                // error dialog.
                if (drawCount < 0) throw new Exception("O motor interrompeu esta ROM; " + "compatibilidade não garantida.");
                // When the core changes its rate mid-run the track's playback rate follows; a
                // device that refuses the new rate ends the session with an error.
                int newRate = (int)Math.round(engine.sampleRate);
                if (newRate != rate) {
                    if (audio.setPlaybackRate(newRate) != AudioTrack.SUCCESS) throw new Exception("Saída não suporta mudança de áudio para " + newRate + " Hz");
                    audioRateChanges++; rate = newRate;
                }
                // Example: 1600 samples at 48000 Hz add 1600 / 96000 s, about 16.7 ms.
                pcmDurationSeconds += drawCount / (rate * 2.0);
                long presentation=frameAudit==null?0:System.nanoTime();
                if(engine.lastHostVideoOmitted)hostSkippedFrames++;
                // Direct video keeps only a count and removes the loading scene; the canvas path
                // copies pixels into Screen, and a direct surface still marked attached is hidden
                // so the canvas shows through.
                if(engine.hasNewVideo){
                    if(measuredFrames%2==1&&
                            performanceApplied.optInt(
                                    "performance_presentation_divisor",1)==2&&
                            engine.audioUnderrun){
                        hostSkippedFrames++;
                    } else {
                        if (engine.directVideo){
                            directSubmitted++;
                            dismissLoadingScene();
                        }
                        else {
                            screen.frame(pixels,engine.width,engine.height,
                                    engine.displayAspect,engine
                                            .videoRotation);
                            if(directSurface!=null&&directAttached){
                                directAttached=false;
                                runOnUiThread(() -> directSurface.setVisibility(View.GONE));
                            }
                        }
                        presentedFrames++;
                    }
                }
                long presented=frameAudit==null?0:System.nanoTime();
                if (frameAudit != null) frameAudit.add(2, presented-presentation);
                long scan = frameAudit == null ? 0 : System.nanoTime();
                // Per-sample statistics for diagnostics: the sum of squares for RMS, the nonzero
                // count, the peak, and full-scale samples counted as clipped.
                if(!reducedDiagnostics)for (int i = 0; i < drawCount; ++i) {
                    short sample = audioBuffer[i];
                    audioSquares += sample * (double)sample;
                    if (sample != 0) audioNonzero++;
                    audioPeak = Math.max(audioPeak, Math.abs(sample));
                    if (sample == Short.MAX_VALUE || sample == Short.MIN_VALUE) audioClipped++;
                }
                audioSamples += drawCount; if (frameAudit != null) frameAudit.add(3, System.nanoTime() - scan);
                int offset = 0; long audioNow=System.nanoTime();
                // Writing repeats until the whole batch is queued, since one blocking write may
                // accept fewer samples; stopping the loop abandons the rest, and a zero or
                // negative result ends the session with an error.
                while(offset<drawCount&&running){
                    long started=frameAudit==null?0:System.nanoTime();
                    int pending=drawCount-offset;
                    int written=audio.write(audioBuffer,
                            offset,pending,
                            AudioTrack.WRITE_BLOCKING);
                    if(frameAudit!=null)frameAudit.write(pending,written,System.nanoTime()-started);
                    if (written <= 0) throw new Exception("Falha na saída de áudio: " + written);
                    offset += written; audioWritten += written;
                    // Playback starts once enough audio is queued to absorb start-up jitter
                    if(!playing&&audioWritten>=Math.min(buffer/2,
                            (long)(engine.sampleRate*2.0*
                                    (engine.adaptiveAudio()?.18:.06)))){
                        // Example: a 32768-byte buffer gives 16384 samples, and 60 ms of stereo at
                        // 48000 Hz is 5760 samples, so playback starts after 5760; with adaptive
                        // audio 180 ms is 17280, so the buffer half of 16384 wins.
                        audio.play();
                        audioPlayStart=System.nanoTime();
                        audioMetrics.sample(audio,
                                audio.getUnderrunCount(),
                                audioPlayStart,
                                AudioMetrics.WARMUP);
                        playing=true;
                    }
                }
                audioNow=System.nanoTime()-audioNow;audioWriteNanos+=audioNow;
                if(frameAudit!=null){
                    frameAudit.frame(now,core,core+coreElapsed,
                            presented,System.nanoTime(),
                            optional,engine.hasNewVideo);
                    frameAudit.add(4,audioNow);
                    if(measuredFrames%60==0)
                        frameAudit.sample(audio,measuredFrames,
                                audioSamples,audioWritten,
                                audio.getPlaybackHeadPosition()&0xffffffffL,
                                rate);
                }
                frames++;
                measuredFrames++;
                measurementEnd=System.nanoTime();
                // On sustained overload the reduction is stored for the next launch and applied
                // now by dropping the filter and detaching the GPU surface, so play continues on
                // the canvas path; hdReduced keeps this to once per session.
                if (performanceApplied.optBoolean("hd_enabled")
                        && !hdReduced
                        && hdGovernor.sample(measurementEnd,
                        coreElapsed, engine.fps)) {
                    Store.prefs(this).edit()
                            .putBoolean(
                                    "hd-reduced:"+ id,true).apply();
                    hdReduced=true;
                    screen.filter(false);
                    if(directAttached){
                        engine.presentationSurface(null);
                        directAttached=false;
                        runOnUiThread(() -> {
                            SurfaceView surface=directSurface;
                            if(surface!=null)
                                surface.setVisibility(
                                        View.GONE);
                        });
                    }
                    performanceLabel=
                            "HD — Reduzido por desempenho";
                    Log.i("RutraXHD",
                            "Sustained frame overload; "
                                    + "core downgrade queued "
                                    + "for next launch");
                    runOnUiThread(() -> Toast.makeText(this,
                            "HD ajustado: suavização "
                                    + "reduzida. O motor usará "
                                    + "qualidade segura "
                                    + "na próxima abertura.",
                            Toast.LENGTH_LONG).show());
                }
                long elapsed = SystemClock.elapsedRealtime();
                // Diagnostics run every 5 s, or every 10 s under the light policy;
                // writeDiagnostics itself skips a round while the previous file is still being
                // written.
                if (!reducedDiagnostics && elapsed - diagnosticsTime >= (lightPolicy ? 10000 : 5000)) {
                    long started = System.nanoTime();
                    writeDiagnostics();
                    diagnosticNanos += System.nanoTime()-started;
                    diagnosticsTime = elapsed;
                }
                // With adaptive audio and no pacing the loop does not sleep, and only the blocking
                // audio writes slow it; otherwise it parks until the next frame deadline at the
                // engine's fps.
                if(engine.adaptiveAudio()&&!paced){
                    if(frameAudit!=null)frameAudit.add(0,System.nanoTime()-now);
                } else {
                    long timer=frameAudit==null?0:System.nanoTime();
                    long remaining=deadline.remaining(System.nanoTime(),engine.fps);
                    if(remaining>0)LockSupport.parkNanos(remaining);
                    if(frameAudit!=null){
                        frameAudit.add(5,System.nanoTime()-timer);
                        frameAudit.add(0,System.nanoTime()-now);
                    }
                }
            }
        } catch (AccessExpired expired) {
            // sessionUnavailable starts the security save, which waits until this thread has
            // ended.
            runOnUiThread(() -> sessionUnavailable());
        } catch (Exception error) {
            runOnUiThread(() -> {
                status.setText(UserErrors.message(error));
                new UsbDialogs.Builder(this).setMessage(UserErrors.message(error))
                        .setPositiveButton("Voltar", (dialog, which) -> finish()).show();
            });
        } finally {
            // running is cleared so startLoop and the pollers see the thread finishing. The final
            // snapshot first waits for the outstanding save and diagnostic writes so it includes
            // them, then waits for its own write, and only then is the track stopped and released.
            running = false;
            audioExit=true;sampleAudio(AudioMetrics.EXIT);
            processCpuEnd = android.os.Process.getElapsedCpuTime();
            if (audio != null && audio.getState() == AudioTrack.STATE_INITIALIZED) audio.pause();
            try {
                if (loaded) { awaitSave(); if (diagnosticWrite != null) diagnosticWrite.get(); writeDiagnostics(); if (diagnosticWrite != null) diagnosticWrite.get(); }
            } catch (Exception error) { runOnUiThread(() -> status.setText("Falha ao finalizar diagnósticos: " + UserErrors.message(error))); }
            if (audio!=null) { audio.stop(); audio.release(); audio=null; }
        }
    }

    /**
     * Builds a snapshot of the counters since the loop started and hands it to the diagnostic
     * thread for diagnostics/<id>.json, returning early while a previous write is still running.
     * It is called periodically from the emulation thread and once from the loop's finally block,
     * and it also refreshes the status line with pace and draw rate.
     */
    private void writeDiagnostics() throws Exception {
        sampleAudio(audioPhase());
        // A failed earlier write is dropped here, so diagnostics never end the game; the final
        // snapshot still reports its own failure.
        if (diagnosticWrite != null) { if (!diagnosticWrite.isDone()) return; try { diagnosticWrite.get(); } catch (ExecutionException ignored) { } diagnosticWrite = null; }
        JSONObject effective = engine.effectiveOptions();
        refreshGraphicsState(effective);
        // The duration ends at the last completed frame, so a snapshot taken after the loop stops
        // adds no idle time. Example: 600 frames over 10.4 s gives 57.7 emulated fps, 96.2 percent
        // of a 60 fps target.
        long metricEnd = measurementEnd > 0 ? measurementEnd : System.nanoTime();
        double metricSeconds = (metricEnd - sessionStart) / 1_000_000_000.0;
        double emulation = measuredFrames / Math.max(.001, metricSeconds);
        long[] measuredFrameTimes = Arrays.copyOf(frameTimes, frameTimeCount);
        // The p95 index is (n - 1) * 0.95 truncated: with 101 frame times it picks sorted entry
        // 95.
        Arrays.sort(measuredFrameTimes);
        // duplicate_video_frames counts frames that were neither presented nor host-skipped.
        // Underruns per minute scale the active count by 6e10 ns, so 3 underruns over 120 s is
        // 1.5. app_cpu_percent divides process CPU ms by wall ms, so 5200 ms over 10.4 s is 50
        // percent. game_override checks the HdPolicy key first, then the LocalPerformance key,
        // else reports inherit.
        JSONObject snapshot = new JSONObject().put("session_id", diagnosticSession)
                .put("sample_wall_time_ms", System.currentTimeMillis())
                .put("sample_elapsed_ms", SystemClock.elapsedRealtime())
                .put("audio_notification_period_frames",
                        audio==null?JSONObject.NULL
                                :audio.getPositionNotificationPeriod())
                .put("state_autosave_periodic", false)
                .put("engine", engine.version())
                .put("frames_this_session", measuredFrames)
                .put("wall_seconds", metricSeconds).put("metric_schema", 3)
                .put("submitted_frames", presentedFrames)
                .put("drawn_unique_frames", screen.uniqueDraws - drawStart)
                .put("host_skipped_video_frames", hostSkippedFrames)
                .put("duplicate_video_frames", measuredFrames - presentedFrames - hostSkippedFrames)
                .put("physical_presented_frames", JSONObject.NULL)
                .put("audio_queue_ms_min", Double.isInfinite(queueMinMs)?0.0:queueMinMs)
                .put("audio_queue_ms_max", queueMaxMs)
                .put("audio_capacity_ms", audio==null?JSONObject.NULL
                        : audio.getBufferSizeInFrames()*1000.0/engine.sampleRate)
                .put("save_io_ms_total", saveIoNanos / 1_000_000.0)
                .put("save_io_ms_max", saveIoMaxNanos / 1_000_000.0)
                .put("save_strategy", "explicit_only_bounded_async_io")
                .put("autosave_count", 0)
                .put("explicit_save_count", saveCount)
                .put("autosave_ms_total", 0)
                .put("autosave_ms_max", 0)
                .put("explicit_save_ms_total", saveNanos / 1_000_000.0)
                .put("explicit_save_ms_max", saveMaxNanos / 1_000_000.0)
                .put("diagnostics_ms_total", diagnosticNanos / 1_000_000.0)
                .put("audio_write_ms_total", audioWriteNanos/1_000_000.0)
                .put("presented_metric", "legacy alias: submitted, not physical")
                .put("presented_frames", presentedFrames)
                .put("presented_fps", presentedFrames / Math.max(.001, metricSeconds))
                .put("target_fps", engine.fps)
                .put("emulated_fps", emulation)
                .put("speed_percent", emulation * 100 / engine.fps)
                .put("batch_dispatch", engine.batchDispatch)
                .put("native_run_ms_mean",nativeRunNanos/1e6/Math.max(1,measuredFrames))
                .put("native_copy_ms_mean",nativeCopyNanos/1e6/Math.max(1,measuredFrames))
                .put("core_ms_mean", coreNanos / 1_000_000.0 / Math.max(1, measuredFrames))
                .put("core_ms_p95", measuredFrameTimes.length == 0 ? 0.0
                        : measuredFrameTimes[(int)((measuredFrameTimes.length - 1) * .95)] / 1_000_000.0)
                .put("width", engine.width).put("height", engine.height)
                .put("core_display_aspect",engine.displayAspect)
                .put("video_rotation_quarters_ccw",
                        engine.videoRotation)
                .put("display_aspect",VideoGeometry.aspect(
                        engine.displayAspect,engine.width,
                        engine.height,engine.videoRotation))
                .put("sample_rate_engine", engine.sampleRate)
                .put("sample_rate_output", Math.round(engine.sampleRate))
                .put("audio_rate_changes", audioRateChanges)
                .put("pcm_duration_seconds", pcmDurationSeconds)
                .put("pcm_samples", audioSamples).put("pcm_written", audioWritten)
                .put("pcm_nonzero", audioNonzero).put("pcm_peak", audioPeak)
                .put("pcm_rms", Math.sqrt(audioSquares / Math.max(1, audioSamples)))
                .put("pcm_clipped", audioClipped)
                .put("audio_underruns", audioMetrics.activeCount())
                .put("audio_measurement_seconds",
                        audioMetrics.activeNanos()/1e9)
                .put("audio_underruns_per_minute",
                        audioMetrics.activeNanos()>0?
                                audioMetrics.activeCount()*
                                        6e10/audioMetrics.activeNanos()
                                :JSONObject.NULL)
                .put("audio_windows",audioMetrics.json())
                .put("global_preference", Store.prefs(this).getString("performance_mode", "original"))
                .put("game_override",Store.prefs(this).contains(
                        HdPolicy.key(id))
                        ?HdPolicy.profile(this,id):
                        Store.prefs(this).contains(
                                LocalPerformance.key(id))?
                                LocalPerformance.enabled(
                                        this,id)?"light":"original":"inherit")
                .put("abi",Build.SUPPORTED_ABIS[0])
                .put("recipe_added_options",performanceApplied.optJSONObject("performance_added"))
                .put("host_presentation_divisor",performanceApplied.optInt("performance_presentation_divisor",1))
                .put("performance_policy",performanceApplied
                        .optBoolean("hd_enabled")?"hd":
                        lightPolicy?"light":"original")
                .put("hd_reduced_next_launch",
                        Store.prefs(this).getBoolean(
                                "hd-reduced:"+id,false))
                .put("performance_reason", performanceApplied.optString("performance_reason"))
                .put("requested_options", performanceApplied.optJSONObject("engine_options"))
                .put("effective_options", effective)
                .put("app_cpu_ms", (processCpuEnd > 0
                        ? processCpuEnd : android.os.Process.getElapsedCpuTime()) - processCpuStart)
                .put("app_cpu_percent", ((processCpuEnd > 0
                        ? processCpuEnd : android.os.Process.getElapsedCpuTime()) - processCpuStart)
                        * 100.0 / Math.max(1.0, metricSeconds * 1000.0))
                .put("java_heap_bytes", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                .put("native_heap_bytes", Debug.getNativeHeapAllocatedSize())
                .put("downloads_held", downloadHold);
        // The graphics description is computed again from the effective options, and its label
        // replaces performanceLabel so the status line matches the file.
        snapshot.put("graphics", describeGraphics(effective));
        performanceLabel=snapshot.getJSONObject(
                "graphics").getString("label");
        snapshot.put("view_presentation", screen.metrics())
                .put("shared_texture_submitted", directSubmitted);
        if(engine.generic){
            snapshot.put("gpu_presentation",
                    LibretroEngine.presentationMetrics());
        }
        snapshot.put("save_io_thread_cpu_ms_total", saveIoCpuNanos / 1_000_000.0)
                .put("pcm_statistics_collected", !reducedDiagnostics)
                .put("periodic_diagnostics_enabled", !reducedDiagnostics);
        if (frameAudit != null) snapshot.put("frame_audit", frameAudit.json()
                .put("caller_thread_cpu_sample_count", auditCoreCpuSamples)
                .put("caller_thread_cpu_sample_mean_ms", auditCoreCpuSamples == 0 ? 0.0
                        : auditCoreCpu / 1_000_000.0 / auditCoreCpuSamples)
                .put("native_run_thread_cpu_ms", auditNativeCpu / 1_000_000.0)
                .put("native_video_callback_ms", auditNativeVideo / 1_000_000.0)
                .put("native_audio_batch_copy_ms", auditNativeAudio / 1_000_000.0));
        // The bytes are built on the calling thread, so the diagnostic thread only writes them.
        byte[] bytes = snapshot.toString().getBytes("UTF-8");
        File file=Store.file(this,"diagnostics/"+id+".json");
        diagnosticWrite = diagnosticWorker.submit(() -> {
            try {
                Store.atomic(file,bytes);
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        });
        // The status shows GPU submissions per second when the direct path was used this run,
        // otherwise unique canvas draws per second.
        String text = String.format(Locale.ROOT, "%s · ritmo %.1f%% · %s %.1f/s",
                performanceLabel, emulation * 100 / engine.fps,
                directSubmitted > 0 ? "envios GPU" : "desenho",
                (directSubmitted > 0 ? directSubmitted
                        : screen.uniqueDraws - drawStart) / Math.max(.001, metricSeconds))
                + (engine.snes && "smw-usa-local".equals(id) && audioNonzero == 0
                ? " · Introdução SNES-FOREVER: pressione Start após a tela aparecer" : "");
        runOnUiThread(() -> status.setText(text));
    }

    /**
     * Waits up to two seconds for the worker to end and never joins its own thread, so a call from
     * the worker cannot hang. If the thread outlives the wait, later actions still poll
     * thread.isAlive before they touch engine state.
     */
    private void stopLoop() {
        running = false;
        releaseInputs();
        synchronized(inputLock) { Arrays.fill(keyboard, (short)0); }
        Thread current = thread;
        if (current != null && current != Thread.currentThread()) {
            try {
                current.join(2000);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Ignored before loading or while a dialog is open. It only asks the loop to stop; the menu
     * appears once the thread is gone, without blocking the UI thread.
     */
    private void menu() {
        if (dialog || !loaded) return;
        dialog = true; running = false; releaseInputs();
        status.setText("Pausando…");
        showMenuWhenStopped();
    }

    /**
     * Reposts every 100 ms until the worker has ended and the activity is resumed and focused.
     * With expired access the menu shrinks to saving or closing and cancelling reopens it, so play
     * cannot resume; otherwise the full pause menu is built, and cancelling it resumes play.
     */
    private void showMenuWhenStopped() {
        if (securityExit || destroyed || isFinishing()) return;
        if (thread != null && thread.isAlive()
                || !resumed || !hasWindowFocus()) {
            screen.postDelayed(this::showMenuWhenStopped, 100);
            return;
        }
        if (accessExpired) {
            pauseChoices(
                    "Acesso vencido — preserve "
                            + "seu progresso",
                    new String[]{
                            "Salvar e voltar ao catálogo",
                            "Fechar sem salvar"},
                    new Runnable[]{
                            this::chooseExitSlot,
                            this::closeGame}, this::showMenuWhenStopped);
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("Continuar"); actions.add(this::resumeGame);
        labels.add("Salvar e voltar ao catálogo");
        actions.add(this::chooseExitSlot);
        labels.add("Fechar o jogo"); actions.add(this::closeGame);
        // Restart relaunches this activity with batteryOnly, which restores battery data and
        // starts from frame 0 without loading the continuation.
        labels.add("Reiniciar Jogo"); actions.add(() ->
                new UsbDialogs.Builder(this).setTitle("Reiniciar Jogo?")
                        .setMessage("Reinicia desde a abertura do jogo, preservando o save normal e seus slots. Não carrega a continuação automática.")
                        .setPositiveButton("Reiniciar", (dialog, which) ->
                                closeWithoutSaving(new Intent(this, PlayerActivity.class)
                                        .putExtra("game", id)
                                        .putExtra("batteryOnly", true)))
                        .setNegativeButton("Cancelar", (dialog, which) -> showMenuWhenStopped())
                        .setOnCancelListener(dialog -> showMenuWhenStopped()).show());
        // Each slot entry keeps its own number; labels read the slot names when the menu is built,
        // so they show the current contents.
        for (int slot = 1; slot <= 3; ++slot) {
            final int value = slot; labels.add(slotLabel(slot));
            actions.add(() -> slotMenu(value));
        }
        labels.add("Controles");
        actions.add(this::openControlsMenu);
        // disks(-1) is used as the disk count; the swap entry appears only when there is more than
        // one.
        if (engine.generic && LibretroEngine.disks(-1) > 1) {
            labels.add("Trocar disco"); actions.add(this::chooseDisk);
        }
        if (engine.generic) {
            labels.add(keyboardMode ? "Desativar teclado direto" : "Ativar teclado direto do computador");
            actions.add(() -> {
                        keyboardMode = !keyboardMode;
                        Store.prefs(this).edit().putBoolean("keyboard-mode:" + id, keyboardMode).apply();
                        showMenuWhenStopped();
                    });
        }
        if (UsageMode.mobile(this)) {
            labels.add("Ajustar controles touch");
            // startLoop still refuses while editingTouch is set by the pad's editing callback.
            actions.add(() -> { dialog = false; touchPad.settings(this); startLoop(); });
        }
        labels.add("Modo de exibição"); actions.add(this::displayMenu);
        labels.add("Desempenho local"); actions.add(this::performanceMenu);
        pauseChoices("Jogo pausado", labels.toArray(new String[0]),
                actions.toArray(new Runnable[0]), this::resumeGame);
    }

    private void openControlsMenu() {
        // Both choices leave the game through closeWithoutSaving and open ControlsActivity, scoped
        // either to this game or to the whole console.
        pauseChoices(
                "Onde aplicar os controles?",
                new String[]{
                        "Somente neste jogo",
                        "Todos os jogos deste console",
                        "Voltar"},
                new Runnable[]{
                        ()->openControls(true),
                        ()->openControls(false),
                        this::showMenuWhenStopped},
                this::showMenuWhenStopped);
    }

    private void closeGame() { closeWithoutSaving(null); }

    /**
     * Refused while an explicit save is in progress. It waits for the worker to end, finishes,
     * then starts the follow-up activity if one is given.
     */
    private void closeWithoutSaving(Intent continueWith) {
        if (destroyed || isFinishing() || explicitSaveInProgress) return;
        dialog=true;running=false;releaseInputs();
        if (thread != null && thread.isAlive()) {
            screen.postDelayed(() -> closeWithoutSaving(continueWith), 100);
            return;
        }
        finish();
        if (continueWith != null) startActivity(continueWith);
    }

    /**
     * startLoop requires sessionChecked, which only sessionReady sets, so play continues only
     * after the base class confirms the session again.
     */
    private void resumeGame() {
        dialog = false;
        sessionChecked = false;
        checkSessionNow();
    }

    private void openControls(boolean game) {
        Intent intent = new Intent(this, ControlsActivity.class).putExtra("map_system", system);
        if (game) intent.putExtra("map_game", id);
        closeWithoutSaving(intent);
    }

    /**
     * Lists at most 64 disks. Choosing one asks the engine to switch; a negative result means
     * refusal and shows a toast, and the menu reopens either way.
     */
    private void chooseDisk() {
        int count = Math.min(64, LibretroEngine.disks(-1));
        String[] labels = new String[count];
        Runnable[] commands = new Runnable[count];
        for (int index = 0; index < count; ++index) {
            labels[index] = "Disco " + (index + 1);
            int disk = index;
            commands[index] = () -> {
                if (LibretroEngine.disks(disk) < 0) Toast.makeText(this, "Motor recusou a troca", Toast.LENGTH_LONG).show();
                showMenuWhenStopped();
            };
        }
        pauseChoices("Trocar disco", labels, commands, this::showMenuWhenStopped);
    }

    /**
     * Builds a scrollable list of full-width buttons; focused and pressed states share a stroked
     * background, which marks the focused button when navigating by keys. Every button dismisses
     * the dialog before running its command, so only back or an outside tap runs cancel. The local
     * dialog variable hides the field; the field is set to true first.
     */
    private void pauseChoices(String title, String[] labels, Runnable[] commands, Runnable cancel) {
        dialog = true;
        final float scale = getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = (int)(16 * scale);
        layout.setPadding(margin, margin, margin, margin);
        layout.setBackgroundColor(0xff0b121f);
        TextView heading = new TextView(this);
        heading.setText(title); heading.setTextSize(22);
        heading.setTextColor(0xffe4edf7); heading.setPadding(8, 8, 8, margin);
        layout.addView(heading);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(layout);
        AlertDialog dialog = new UsbDialogs.Builder(this).setView(scroller)
                .setOnCancelListener(cancelled -> cancel.run()).create();
        for (int index = 0; index < labels.length; ++index) {
            Runnable command = commands[index];
            Button option = new Button(this);
            option.setText(labels[index]); option.setAllCaps(false);
            option.setTextColor(0xffe4edf7); option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            option.setPadding(margin, 0, margin, 0);
            StateListDrawable focus = new StateListDrawable();
            GradientDrawable focused = new GradientDrawable(); focused.setColor(0xff28384d);
            focused.setCornerRadius(6 * scale); focused.setStroke((int)(2 * scale), 0xffd0d3d8);
            GradientDrawable normal = new GradientDrawable(); normal.setColor(0xff172338); normal.setCornerRadius(6 * scale);
            focus.addState(new int[]{android.R.attr.state_focused}, focused);
            focus.addState(new int[]{android.R.attr.state_pressed}, focused);
            focus.addState(new int[]{}, normal); DialogFocusOutline.preserve(focus); option.setBackground(focus);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)(48 * scale));
            params.bottomMargin = (int)(6 * scale); layout.addView(option, params);
            option.setOnClickListener(view -> { dialog.dismiss(); command.run(); });
        }
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * A missing name means an empty slot; a read failure yields a label asking for verification
     * instead of breaking the menu.
     */
    private String slotLabel(int slot) {
        try { String name = SaveFiles.slotName(this, id, engine, slot); return name == null
                ? "Slot " + slot + " · vazio" : name + " · slot " + slot; }
        catch (Exception error) { return "Slot " + slot + " · precisa de verificação"; }
    }

    /**
     * Empty slots go straight to naming a new save. Filled slots offer load, which then resumes
     * through a fresh session check, overwrite, delete with confirmation, or back; all file work
     * runs through slotTask off the UI thread.
     */
    private void slotMenu(int slot) {
        try { String name = SaveFiles.slotName(this, id, engine, slot);
            if (name == null) { nameSlot(slot, false); return; }
            pauseChoices(name + " · slot " + slot,
                    new String[]{"Carregar este save", "Substituir pelo progresso atual", "Apagar este slot", "Voltar"},
                    new Runnable[]{() -> slotTask(() -> frames = SaveFiles.loadSlot(this, id, romHash, engine, slot), this::resumeGame),
                            () -> nameSlot(slot, false), () -> new UsbDialogs.Builder(this).setTitle("Apagar " + name + "?")
                            .setMessage("Libera apenas este slot. Save normal, continuação automática e outros slots serão preservados.")
                            .setPositiveButton("Apagar", (dialog, which) -> slotTask(() -> SaveFiles.removeSlot(this, id, engine, slot), this::showMenuWhenStopped))
                            .setNegativeButton("Cancelar", (dialog, which) -> slotMenu(slot))
                            .setOnCancelListener(dialog -> slotMenu(slot)).show(), this::showMenuWhenStopped},
                    this::showMenuWhenStopped); } catch (Exception error) { slotError(error); }
    }
    /**
     * Saving a slot from here leaves the game afterwards through saveAndLeave, which also queues a
     * regular blocking save before finishing.
     */
    private void chooseExitSlot() {
        String[] labels = new String[4]; Runnable[] actions = new Runnable[4];
        for (int slot = 1; slot <= 3; ++slot) { int value = slot;
            labels[slot - 1] = slotLabel(slot); actions[slot - 1] = () -> nameSlot(value, true); }
        labels[3] = "Voltar"; actions[3] = this::showMenuWhenStopped;
        pauseChoices("Salvar em qual slot e sair?", labels, actions, this::showMenuWhenStopped);
    }
    private void nameSlot(int slot) { nameSlot(slot, false); }
    /**
     * Pre-fills the current name so overwriting becomes a confirmation. The positive button's
     * listener is replaced after show, so an empty name keeps the dialog open with an error
     * instead of closing it. Cancelling returns to the exit slot list or to the pause menu,
     * matching how the dialog was reached.
     */
    private void nameSlot(int slot, boolean exitAfter) { dialog = true;
        String old;
        try { old = SaveFiles.slotName(this, id, engine, slot); }
        catch (Exception error) { slotError(error); return; }
        EditText input = new EditText(this);
        input.setSingleLine(true); input.setHint("Seu nome ou nome do save"); input.setText(old == null ? "" : old);
        input.setSelectAllOnFocus(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
        AlertDialog nameDialog = new UsbDialogs.Builder(this).setTitle("Salvar · slot " + slot)
                .setMessage(old == null ? "Dê um nome para este save." : "Substituir o progresso salvo em: " + old + "?")
                .setView(input).setPositiveButton(old == null ? "Salvar" : "Substituir", null)
                .setNegativeButton("Cancelar", (dialog, which) -> { if (exitAfter) chooseExitSlot(); else showMenuWhenStopped(); })
                .setOnCancelListener(dialog -> { if (exitAfter) chooseExitSlot(); else showMenuWhenStopped(); }).create();
        nameDialog.show(); nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String name = input.getText().toString().trim(); if (name.isEmpty()) { input.setError("Digite um nome"); return; }
            nameDialog.dismiss(); slotTask(() -> SaveFiles.saveSlot(this, id, romHash, frames, engine, slot, name), () -> {
                Toast.makeText(this, "Salvo: " + name, Toast.LENGTH_SHORT).show(); if (exitAfter) saveAndLeave(null); else showMenuWhenStopped(); }); });
    }
    /**
     * An engine without state support gets a dialog offering to save normally and leave; any other
     * error shows a toast and posts the pause menu again.
     */
    private void slotError(Exception error) { dialog = true;
        if (error instanceof SaveFiles.StateUnavailableException) { new UsbDialogs.Builder(this).setTitle("Estado indisponível neste motor")
                .setMessage("Não foi criado um slot. Você pode voltar ao jogo ou sair preservando o save normal que o motor oferecer.")
                .setPositiveButton("Salvar normal e sair", (dialog, which) -> saveAndLeave(null))
                .setNegativeButton("Voltar ao menu", (dialog, which) -> showMenuWhenStopped())
                .setOnCancelListener(dialog -> showMenuWhenStopped()).show(); return; }
        Toast.makeText(this, UserErrors.message(error), Toast.LENGTH_LONG).show(); screen.post(this::showMenuWhenStopped); }

    /**
     * Lets slot work throw checked exceptions, so slotTask can pass them to slotError.
     */
    private interface SlotWork { void run() throws Exception; }

    /**
     * Runs one save-file operation on the manual-slot thread once the previous worker has ended,
     * with explicitSaveInProgress blocking other saves and loop starts. Results are handled on the
     * UI thread and dropped if the activity is going away or a security exit has begun.
     */
    private void slotTask(SlotWork work, Runnable onSuccess) {
        if (explicitSaveInProgress) return;
        dialog = true;
        if (thread != null && thread.isAlive()) {
            screen.postDelayed(() -> slotTask(work, onSuccess), 100);
            return;
        }
        explicitSaveInProgress = true;
        status.setText("Processando save…");
        thread = new Thread(() -> {
            Exception failure = null;
            try { work.run(); } catch (Exception error) { failure = error; }
            Exception finalFailure = failure;
            runOnUiThread(() -> {
                explicitSaveInProgress = false;
                if (destroyed || isFinishing() || securityExit) return;
                if (finalFailure != null) { slotError(finalFailure); return; }
                onSuccess.run();
            });
        }, "manual-slot");
        thread.start();
    }

    /**
     * Waits for any worker, then runs a blocking explicit save. Success finishes the activity and
     * opens next if given; failure offers a retry or a return to play, so this method finishes
     * only after a successful write.
     */
    private void saveAndLeave(Intent next) {
        if (explicitSaveInProgress) return;
        if (thread != null && thread.isAlive()) {
            screen.postDelayed(() -> saveAndLeave(next), 100);
            return;
        }
        explicitSaveInProgress = true;
        dialog = true;
        status.setText("Salvando progresso…");
        thread = new Thread(() -> {
            Exception failure = null;
            try { queueSave(true); } catch (Exception error) { failure = error; }
            Exception finalFailure = failure;
            runOnUiThread(() -> {
                explicitSaveInProgress = false;
                if (destroyed) return;
                if (finalFailure != null) {
                    new UsbDialogs.Builder(this).setTitle("Não foi possível salvar")
                            .setMessage(UserErrors.message(finalFailure)).setPositiveButton("Tentar novamente",
                                    (dialogInterface, which) -> saveAndLeave(next)).setNegativeButton("Retornar ao jogo",
                                    (dialogInterface, which) -> { dialog = false; startLoop(); }).setCancelable(false).show();
                    return;
                }
                dialog = false; finish(); if (next != null) startActivity(next); });
        }, "explicit-state-save");
        thread.start();
    }

    private String performanceNotice() {
        return performanceExplanation();
    }

    private String diagnosticOptions() {
        try { return engine.effectiveOptions().toString(); }
        catch (Exception error) { return "Não foi possível consultar opções: " + error.getClass().getSimpleName(); }
    }

    /**
     * Picks the first match: hd profile; not light; light on an engine other than the package's;
     * light on mgba-facdb8f with mgba_frameskip "1"; light with the same engine options as the
     * package; otherwise light with game-specific settings. Comparing String.valueOf of both
     * option objects also treats two missing objects as equal.
     */
    private String performanceExplanation() {
        if("hd".equals(requestedProfile))
            return performanceLabel+". "+
                    performanceApplied.optString(
                            "performance_reason")+" Filtro "
                    + "de apresentação não é resolução "
                    + "interna. Opções explícitas do "
                    + "jogo têm prioridade.";
        if(!lightPolicy)
            return "Original mantém a configuração "
                    + "padrão. A política Leve depende "
                    + "do jogo e não garante velocidade "
                    + "total.";
        JSONObject saved=packageUse==null?null
                :packageUse.game;
        if(saved!=null&&!saved.optString("engine")
                .equals(performanceApplied.optString(
                        "engine")))
            return "Este jogo usa uma configuração "
                    + "alternativa neste dispositivo. "
                    + "O progresso do outro modo "
                    + "permanece separado.";
        if("mgba-facdb8f".equals(performanceApplied
                .optString("engine"))&&
                performanceApplied.optJSONObject(
                        "engine_options")!=null&&
                "1".equals(performanceApplied
                        .optJSONObject("engine_options")
                        .optString("mgba_frameskip")))
            return "Leve omite um desenho entre imagens "
                    + "novas neste jogo. A imagem pode ficar "
                    + "menos suave; o ritmo da lógica não "
                    + "é acelerado.";
        if(saved!=null&&String.valueOf(saved
                .optJSONObject("engine_options"))
                .equals(String.valueOf(performanceApplied
                        .optJSONObject("engine_options"))))
            return "Neste jogo, Leve reduz tarefas do "
                    + "aplicativo e mantém as opções de "
                    + "emulação. Não há otimização nativa "
                    + "adicional aplicada neste jogo.";
        return "Leve usa ajustes próprios deste jogo. "
                + "Pode reduzir imagens apresentadas "
                + "para priorizar o ritmo e o áudio, "
                + "sem garantir velocidade total.";
    }

    /**
     * Maps the stored preferences to the choice index: an HdPolicy override gives 3 for hd, 1 for
     * light and 2 otherwise; else a local flag gives 1 or 2; with neither the choice is 0,
     * inherit. Saving always removes the override before writing the new choice, and hd also
     * clears the hd-reduced flag so HD is tried again; the change applies through save and
     * relaunch.
     */
    private void performanceMenu() {
        // Validation launches skip the menu and resume play directly, closing the pause menu's
        // dialog state so startLoop runs.
        if(getIntent().hasExtra("validationSaveScope")){
            dialog=false;startLoop();return;
        }
        dialog=true;
        String scopedKey=LocalPerformance.key(id);
        String overrideKey=HdPolicy.key(id);
        int current=Store.prefs(this).contains(overrideKey)
                ?("hd".equals(HdPolicy
                .profile(this,id))?3:
                "light".equals(HdPolicy.profile(
                        this,id))?1:2):
                Store.prefs(this).contains(scopedKey)?
                        (Store.prefs(this).getBoolean(scopedKey,false)?1:2):0;
        int[] choice=new int[]{current};
        new UsbDialogs.Builder(this)
                .setTitle("Desempenho deste jogo")
                .setSingleChoiceItems(new String[]{"Herdar global","Leve","Original","HD"},current,
                        (d,value)->choice[0]=value)
                .setPositiveButton("Salvar e reiniciar",(d,w)->{
                    SharedPreferences.Editor edit=Store.prefs(this).edit();
                    edit.remove(overrideKey);
                    if(choice[0]==0)edit.remove(scopedKey);
                    else if(choice[0]==3){edit.remove(scopedKey)
                            .putString(overrideKey,"hd")
                            .remove("hd-reduced:"+id);}
                    else edit.putBoolean(scopedKey,
                            choice[0]==1);
                    edit.apply();
                    dialog=false;saveAndLeave(new Intent(this,PlayerActivity.class).putExtra("game",id));
                })
                .setNeutralButton("Sobre a troca", (d,w)->{
                    dialog=false;
                    new UsbDialogs.Builder(this)
                            .setMessage(performanceNotice() + "\n\nAplicar requer reinício da partida. Mudanças de compatibilidade ou opções mantêm estados separados; saves anteriores não são apagados.")
                            .setPositiveButton("Voltar",(x,y)->performanceMenu()).show();
                }).setNegativeButton("Cancelar",(d,w)->{dialog=false;startLoop();})
                .setOnCancelListener(d->{dialog=false;startLoop();}).show();
    }

    // Hotkey 15 saves to slot 1; any other hotkey offers to load slot 1
    private void safeHotkey(int action) {
        // Acts only if the loop stopped within stopLoop's wait; if the worker is still alive the
        // hotkey is dropped rather than queued. Loading runs on the UI thread and reports failure
        // as a toast before play resumes.
        if (!loaded || dialog) return;
        stopLoop();
        if (thread != null && thread.isAlive()) return;
        if (action == 15) {
            nameSlot(1);
            return;
        }
        dialog = true;
        new UsbDialogs.Builder(this).setTitle("Carregar slot 1?").setMessage("O progresso em execução será substituído pelo estado salvo.")
                .setPositiveButton("Carregar", (d, w) -> {
                    dialog = false;
                    try { frames = SaveFiles.loadSlot(this, id, romHash, engine, 1); }
                    catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                    startLoop();
                }).setNegativeButton("Cancelar", (d, w) -> { dialog = false; startLoop(); })
                .setOnCancelListener(d -> { dialog = false; startLoop(); }).show();
    }

    /**
     * Keys go through in order: diagnostics; default handling while a dialog is open; swallowing
     * the rest of a consumed hotkey press; detecting a new hotkey combination; back opening the
     * menu on release; direct keyboard mode; then mapped game actions for the player's port.
     * Anything unmapped falls through to the default handler.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        ControllerDiagnostics.observe(event);
        if (dialog) return super.dispatchKeyEvent(event);
        Set<Integer> held = heldKeys.computeIfAbsent(event.getDeviceId(), ignored -> new HashSet<>());
        String consumedKey = event.getDeviceId() + ":" + event.getKeyCode();
        if (consumedHotkeys.contains(consumedKey)) {
            if (event.getAction() == KeyEvent.ACTION_UP) { consumedHotkeys.remove(consumedKey); held.remove(event.getKeyCode()); }
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            held.add(event.getKeyCode());
            int hotkey = ControllerProfiles.hotkey(this, event, held);
            if (hotkey >= 0) {
                consumedHotkeys.add(consumedKey);
                // Only the first press acts; repeats while the keys stay held are consumed without
                // acting again.
                if (event.getRepeatCount() == 0) {
                    releaseInputs();
                    if (hotkey == 8) menu(); else safeHotkey(hotkey);
                    consumedHotkeys.add(consumedKey);
                }
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            held.remove(event.getKeyCode());
            if (consumedHotkeys.remove(consumedKey)) return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up and acts only on up, so one press opens the
            // menu once.
            if (event.getAction() == KeyEvent.ACTION_UP) menu(); return true;
        }
        if (engine != null && engine.generic && keyboardMode && event.isFromSource(InputDevice.SOURCE_KEYBOARD)) {
            int keyboardKey = Controllers.retroKey(event);
            // The key reads 1 while pressed and 0 after release.
            if (keyboardKey >= 0) { synchronized(inputLock) { keyboard[keyboardKey] = (short)(event.getAction()==KeyEvent.ACTION_DOWN?1:0); } return true; }
        }
        int player = Controllers.profile(this, event.getDevice()).optInt("player", 1);
        int slot = player - 1;
        // Players beyond four are dropped; a SNES engine takes two players and other non-generic
        // engines one, and keys of extra players are consumed so they reach neither the game nor
        // default handling.
        if (slot < 0 || slot > 3 || engine != null && !engine.generic && slot >= (engine.snes ? 2 : 1)) return true;
        int action = Controllers.actionAny(this, event,
                engine != null && (engine.snes || engine.generic));
        // 8 opens the menu; 15, 16 and 17 save, load and save-and-exit
        if (action == 8) { if (event.getAction() == KeyEvent.ACTION_UP) menu(); return true; }
        if (action >= 15 && action <= 17) {
            // These act on key-up only, once loaded and after the loop has stopped; a load failure
            // shows a toast and play restarts from the current state.
            if (event.getAction() == KeyEvent.ACTION_UP && loaded) {
                stopLoop();
                if (thread != null && thread.isAlive()) return true;
                try {
                    if (action == 15) { nameSlot(1); return true; }
                    if (action != 16) { saveAndLeave(null); return true; }
                    frames = SaveFiles.loadSlot(this, id, romHash, engine, 1);
                } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                startLoop();
            }
            return true;
        }
        // The device is bound to the player's port before its key is recorded, and after each
        // change the port's mask is checked for the menu chord.
        if (action >= 0 && action < 15 || action >= 18 && action <= 19) {
            String session=PlayerPorts.androidSession(event.getDevice());
            PlayerPorts.android(this, event.getDevice(), player);
            PlayerPorts.roster.key(session, action,
                    event.getAction() == KeyEvent.ACTION_DOWN);
            checkChord(session, PlayerPorts
                    .roster.mask(session));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Joystick motion updates the device's port with axis buttons and analog values. Without an
     * active profile, triggers become buttons 0x2000 and 0x4000 past half travel, read from analog
     * channels 4 and 5 for a CapturedAndroidPad device, where 16384 is half of a short's 32767,
     * and from the trigger axes otherwise.
     */
    @Override @SuppressWarnings("deprecation")
    public boolean onGenericMotionEvent(MotionEvent event) {
        ControllerDiagnostics.observe(event);
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            PlayerRoster.Pad pad = PlayerPorts.android(this, event.getDevice(),
                    Controllers.legacyPlayer(this, event.getDevice()));
            int mask=Controllers.axesAny(this,event);short[] analog=ControllerProfiles.analog(this,event);
            if(ControllerProfiles.active(this,event.getDevice()) == null) {
                if (CapturedAndroidPad.matches(event.getDevice())) {
                    if (analog[4] > 16384) mask |= 0x2000;
                    if (analog[5] > 16384) mask |= 0x4000;
                } else {
                    if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > .5f) mask |= 0x2000;
                    if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > .5f) mask |= 0x4000;
                }
            }
            PlayerPorts.roster.motion(pad.session, mask, analog); return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The device listener is registered on every resume, so controller changes only update state
     * while visible; the loop starts here only if the game is loaded and the window already has
     * focus, otherwise a focus change or sessionReady starts it.
     */
    @Override public void onResume() {
        super.onResume();
        inputManager = getSystemService(InputManager.class);
        inputManager.registerInputDeviceListener(deviceListener, new Handler(getMainLooper()));
        resumed = true; immersive(true); updateTouch(); ControllerProfiles.offerAll(this);
        if (loaded && hasWindowFocus()) startLoop();
    }

    @Override public void onPause() {
        // Clearing sessionChecked means the session must be confirmed again before the loop can
        // run after resuming.
        sessionChecked = false; resumed = false;
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        stopLoop(); immersive(false); super.onPause();
    }

    @Override public void onBackPressed() { menu(); }

    /**
     * Canvas presentation: the emulation thread copies each frame into a bitmap and the UI thread
     * draws it scaled, rotated and optionally filtered. Every member that touches the bitmap is
     * synchronized, so a frame copy and a draw never overlap. It also keeps a histogram of the
     * intervals between draws that showed a new frame.
     */
    private static class Screen extends View {
        /**
         * Starts at 160x144 and is replaced whenever a frame arrives at another size.
         */
        private Bitmap bitmap = Bitmap.createBitmap(160, 144, Bitmap.Config.ARGB_8888);
        private final Paint paint = new Paint();
        private final RectF destination = new RectF();
        /**
         * sequence counts frames received and drawnSequence is the last one drawn; the gap between
         * them is the number of frames replaced before they could be drawn.
         */
        private long sequence, drawnSequence, lastDraw, coalesced;
        private volatile long uniqueDraws;
        private String mode = "fit";
        private float displayAspect;
        private int rotation;
        /**
         * Bucket i counts new-frame draws that came i ms after the previous one; bucket 100
         * collects 100 ms and longer.
         */
        private final long[] intervals = new long[101];
        Runnable firstFrame;
        Screen(Context context) {
            super(context);
            paint.setFilterBitmap(false);
        }
        synchronized void mode(String requested) { mode = VideoGeometry.mode(requested); postInvalidate(); }
        synchronized boolean filtered() { return paint.isFilterBitmap(); }
        /**
         * Returns uniqueDraws instead of zeroing it, and the loop subtracts this baseline when it
         * reports draws.
         */
        synchronized long resetMetrics() { Arrays.fill(intervals, 0); coalesced = 0; lastDraw = 0; return uniqueDraws; }
        /**
         * The destination offsets repeat onDraw's centred size calculation, so they match what was
         * last drawn.
         */
        synchronized JSONObject metrics() throws JSONException {
            JSONArray histogram = new JSONArray();
            for (long count : intervals) histogram.put(count);
            float displayed=VideoGeometry.aspect(
                    displayAspect,bitmap.getWidth(),
                    bitmap.getHeight(),rotation);
            return new JSONObject().put("interval_ms_histogram", histogram)
                    .put("coalesced_updates", coalesced)
                    .put("viewport_width",getWidth())
                    .put("viewport_height",getHeight())
                    .put("display_mode",mode)
                    .put("destination_left",(getWidth()-
                            VideoGeometry.size(getWidth(),
                                    getHeight(),displayed,mode)[0])/2f)
                    .put("destination_top",(getHeight()-
                            VideoGeometry.size(getWidth(),
                                    getHeight(),displayed,mode)[1])/2f)
                    .put("filter",paint.isFilterBitmap())
                    .put("meaning", "View draws with new sequence; not pixel comparison or physical presentation");
        }
        synchronized void filter(boolean filtered) {
            paint.setFilterBitmap(filtered);
            postInvalidate();
        }
        synchronized void frame(int[] pixels, int width, int height,
                                float aspect,
                                int rotationQuarters) {
            displayAspect=aspect;
            // Masking with 3 keeps quarter turns in 0 to 3, so 5 becomes 1 and -1 becomes 3.
            rotation=rotationQuarters&3;
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            ++sequence;
            postInvalidate();
        }
        /**
         * Size is computed for the rotated aspect; for odd quarter turns width and height are
         * swapped, then drawing happens around the view centre after rotating. Example: a 240x160
         * box rotated one quarter is drawn 160 wide and 240 tall, then turned so it fills 240 by
         * 160.
         */
        @Override protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float rotatedAspect=VideoGeometry.aspect(
                    displayAspect,bitmap.getWidth(),
                    bitmap.getHeight(),rotation);
            float[] size=VideoGeometry.size(
                    getWidth(),getHeight(),rotatedAspect,mode);
            float contentWidth=size[0],contentHeight=size[1];
            float drawnWidth=(rotation&1)==0?contentWidth:
                    contentHeight;
            float drawnHeight=(rotation&1)==0?contentHeight:
                    contentWidth;
            destination.set(-drawnWidth/2,
                    -drawnHeight/2,
                    drawnWidth/2,drawnHeight/2);
            int checkpoint=canvas.save();
            canvas.translate(getWidth()/2f,
                    getHeight()/2f);
            canvas.rotate(rotation*-90f);
            canvas.drawBitmap(bitmap, null, destination, paint);
            canvas.restoreToCount(checkpoint);
            // The first-frame callback fires on the first draw after any frame arrived, and only
            // once.
            if (sequence > 0 && firstFrame != null) {
                Runnable notice=firstFrame;
                firstFrame = null;
                notice.run();
            }
            if (drawnSequence != sequence) {
                long now = System.nanoTime();
                // Example: a new frame drawn 17 ms after the last one increments bucket 17, and a
                // sequence jump from 10 to 13 adds 2 coalesced updates.
                if (lastDraw != 0) intervals[(int)Math.min(100, (now - lastDraw) / 1_000_000)]++;
                lastDraw = now;
                coalesced += Math.max(0, sequence - drawnSequence - 1);
                drawnSequence = sequence; ++uniqueDraws;
            }
        }
    }
    /**
     * Ends the loop on session expiry separately from other failures, so no error dialog is shown
     * for it.
     */
    private static final class AccessExpired extends Exception { }
    // Holding the 0xc0000 button pair on port 1 for 250 ms opens the menu
    private void checkChord(String source,int mask) {
        // Only a pad on port 1 counts. Pressing the full pair arms one delayed check, and
        // releasing it from the same source cancels that check and clears the latch. When the
        // timer fires, the pair must still be held, the USB main window active, the game loaded
        // and no dialog open; the latch then stops the menu reopening until the pair is released.
        PlayerRoster.Pad physical=PlayerPorts.roster.get(source);
        if(physical==null||physical.port!=1)return;
        int chord=0xc0000;
        if((mask&chord)!=chord){
            if(menuSource.equals(source)){
                if(usbMenuHold!=null)usbMenuHandler.removeCallbacks(usbMenuHold);
                usbMenuHold=null;chordLatched=false;menuSource="";
            }
            return;
        }
        if(chordLatched||usbMenuHold!=null)return;
        menuSource=source;
        usbMenuHold=()->{
            usbMenuHold=null;
            PlayerRoster.Pad current=
                    PlayerPorts.roster.get(source);
            if(current!=null&&current.port==1&&
                    (PlayerPorts.roster.mask(source)
                            &chord)==chord&&
                    usbMainWindow()&&
                    loaded&&!dialog){
                chordLatched=true;menu();
            }
        };
        usbMenuHandler.postDelayed(usbMenuHold,250);
    }
    /**
     * Also keeps touch visibility in step with whether USB pads are being read. While another
     * window or a dialog is active the port is cleared and false is returned; before loading the
     * call returns true without touching the roster. Otherwise the menu bit is removed from the
     * state given to the roster and opens the menu, or the chord check runs.
     */
    @Override protected boolean usbGameplay(String device,int player,int mask,short[] analog) {
        boolean reading=usbPads!=null&&usbPads.isReading();
        if(reading!=usbPresent){usbPresent=reading;updateTouch();}
        String source="usb:"+device;
        if(!usbMainWindow()||dialog){PlayerPorts.roster.full(source,0,new short[6]);return false;}
        if(!loaded)return true;
        // Bit 0x100 is the menu button
        PlayerPorts.roster.full(source,mask&~0x100,analog);
        if((mask&0x100)!=0)menu();
        else checkChord(source,PlayerPorts.roster.mask(source));
        return true;
    }
}
