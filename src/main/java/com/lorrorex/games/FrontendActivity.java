/*
 * Builds the catalog front end: a carousel of systems and sections, a paged master–detail game
 * list for each system, and the per-game flow that checks local installs, resolves or prepares
 * packages, starts downloads and launches play. Catalog, package and queue lookups run on a
 * two-thread pool and post their results back to the UI thread. Before applying a result, the UI
 * thread compares counters (generation, actionEpoch, compositionRevision) and drops results that
 * arrive after the screen or selection changed. While resumed, an 800 ms poll refreshes session,
 * download status and queue state. Console, page, selection, query and filter are saved per
 * account through preference() and restored on the next launch.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole view tree is rebuilt through base() on every screen switch, so each view field refers
 * only to the current screen and may be null or stale until the matching show method has run.
 */
public final class FrontendActivity extends UsbActivity {
    /**
     * Two worker threads serve catalog loading, playlist loading, package resolution, queue reads
     * and server preparation; the pool is shut down in onDestroy, so tasks submitted after that
     * are rejected.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private CatalogMusic music; private final Handler ui = new Handler(); private InputManager inputManager;
    /**
     * Registered in onResume and unregistered in onPause with the ui handler, so these callbacks
     * arrive on the main thread and only while the activity is in the foreground.
     */
    private final InputManager.InputDeviceListener gamepads = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            // getDevice can return null when the device is already gone; the value is handed to
            // ControllerProfiles unchanged.
            InputDevice device = InputDevice.getDevice(id);
            ControllerProfiles.changed(device);
            ControllerProfiles.offer(FrontendActivity.this, device);
        }
        @Override public void onInputDeviceRemoved(int id) {}
        @Override
        public void onInputDeviceChanged(int id) {
            // A changed device is treated exactly like a newly added one, so the profile refresh
            // and the offer both run again.
            onInputDeviceAdded(id);
        }
    };
    private LinearLayout root; private FrameLayout scene; private ImageView composition; private MediaPreview preview;
    private LinearLayout rail; private ImageView art;
    /**
     * generation is bumped whenever the screen is rebuilt or a new list page is requested;
     * background callbacks capture it and drop their result when it no longer matches. resumed is
     * volatile because worker threads read it inside actions().
     */
    private int generation; private final ArrayList<Integer> actionMenuCodes = new ArrayList<>(); private volatile boolean resumed; private String actionMenuGame = ""; private ImageView cover; private ImageView logo; private ImageView launchArtwork;
    private ListView list; private JSONArray systems = new JSONArray(), games = new JSONArray();
    private JSONObject system, selected, manifest, preparation; private Button primary, favorite; private TextView info, availability, title, metadata, description, counter, mobileCaption;
    private LinearLayout pageNavigation; private Button pagePrevious, pageNext;
    private HomeStatusView homeStatus; private LinearLayout listTools;
    /**
     * consoleIndex indexes systems; page and selection are the zero-based list page and row; total
     * is the server's game count for the current query. preparing blocks a second server
     * preparation, and prepareAutoDownload lets Pausar cancel the download that would follow one.
     * accessRedirect makes the expired-session redirect happen once, signingOut stops remember()
     * from writing after logout, and restoring asks the next list load to reapply the saved scroll
     * offset.
     */
    private EditText search; private int consoleIndex, page, selection, total; private boolean carousel = true, preparing, prepareAutoDownload, accessRedirect, signingOut, restoring; private boolean initialCatalogLoading; private MediaCache media;
    /**
     * pageTask holds the in-flight page load so that a newer load or the carousel can cancel it.
     * loadedId records which manifest id has already triggered actions() from the poll.
     */
    private Future<?> pageTask; private String query = "", mode = "all", loadedId = "";
    private LocalGameStatus localMenuStatus;
    /**
     * These let chooseConsole skip redundant recomposition and ignore artwork callbacks that
     * belong to an earlier choice.
     */
    private int compositionRevision; private FrameLayout composedScene; private int composedIndex = -1;
    /**
     * Debounced search: each keystroke reschedules this to run 350 ms after the last change, and
     * the reload then starts again at the first page and row.
     */
    private final Runnable searchUpdate = () -> { page = 0; selection = 0; loadGames(); };
    /**
     * Re-posts itself every 800 ms while the activity is resumed; onPause and onDestroy remove it.
     */
    private final Runnable poll = new Runnable() { public void run() {
        // Once the session has run out, the user is sent to MainActivity a single time.
        // accessRedirect stops later ticks from starting the activity again before finish
        // completes, and returning without re-posting ends the poll.
        if (Session.remaining(FrontendActivity.this) <= 0) {
            if (!accessRedirect) {
                accessRedirect = true;
                startActivity(new Intent(FrontendActivity.this, MainActivity.class));
                finish();
            }
            return;
        }
        if (homeStatus != null) homeStatus.refresh();
        if (info != null && !initialCatalogLoading) {
            // Status text is shown only when the stored download_game equals the selected game's
            // identity (package_id if present, otherwise id), so progress of another game's
            // download never appears under this one.
            String status = selected == null ? "" :
                id(selected).equals(Store.prefs(FrontendActivity.this).getString("download_game", ""))
                    ? Store.prefs(FrontendActivity.this).getString("download_status", "") : "";
            // 8 and 0 are View.GONE and View.VISIBLE.
            info.setText(status); info.setVisibility(status.isEmpty()?8:0);
            // When a resolved package becomes installed, actions() is rerun once per manifest id
            // so that the primary button switches from download state to play.
            if (selected != null && manifest != null && Packages.installed(FrontendActivity.this, manifest.optString("id")) && !loadedId.equals(manifest.optString("id"))) { loadedId = manifest.optString("id"); actions(selected); }
        }
        // The queue state is checked on every tick, after the status text, and the poll is then
        // re-posted.
        updateQueueAction(); ui.postDelayed(this,800); }};
    private final Runnable updatePoll = new Runnable() { public void run() {
        // The first update check runs two seconds after resume and later checks follow every five
        // minutes; the chain stops at the first tick after resumed turns false.
        if (resumed) { AppUpdates.maybePrompt(FrontendActivity.this); ui.postDelayed(this, 300000L); } }};
    /**
     * Converts dp to pixels by truncation, e.g. 40 dp at density 2.75 gives 110 px.
     */
    private int dp(float v){ return (int)(v*getResources().getDisplayMetrics().density); }
    /**
     * Namespaces front-end preferences per account, e.g. name "query" for account "a" becomes
     * "front:a:query", so switching accounts never restores another account's console, page or
     * search.
     */
    private String preference(String name){ return "front:" + Store.prefs(this).getString("account","") + ":" + name; }
    /**
     * pageButtons holds the last known page-button bits for each input owner; exitBackAt is the
     * time of the first Back press on the carousel, and 0 means the exit is not armed.
     */
    private final Map<String,Integer> pageButtons = new HashMap<>(); private long exitBackAt; private Toast exitHint;
    @Override public void onCreate(Bundle state) {
        // The loading screen is built before the catalog is fetched, so the window has content
        // while the worker thread runs.
        super.onCreate(state); media = new MediaCache(this); music = new CatalogMusic(this); UsageMode.ensure(this, () -> ControlWelcome.ensure(this));
        // Restores the last search and filter before any list exists, so the list screen starts
        // with them.
        query = Store.prefs(this).getString(preference("query"), ""); mode = Store.prefs(this).getString(preference("filter"), "all"); showLoading();
        // Session refresh and loading of the system list run off the UI thread.
        io.execute(() -> { try {
            try { Session.refresh(this); }
            catch (Api.Failure failure) {
                // A 401 from the refresh sends the user back to MainActivity and abandons loading;
                // an IOException is ignored and the catalog is still read.
                if (failure.status == 401) { runOnUiThread(() -> {
                    startActivity(new Intent(this, MainActivity.class)); finish(); }); return; }
            }
            catch (IOException ignored) {}
            // The result is captured in a local so the UI-thread block below swaps it in as a
            // whole.
            JSONArray loadedSystems = FrontCatalog.systems(this);
            // Skipped if the activity was destroyed while loading, because every later step
            // touches views.
            runOnUiThread(() -> { if (isDestroyed()) return; systems = loadedSystems;
                String selectedConsole = Store.prefs(this).getString(preference("console"), "");
                // A saved "cloud:" console is mapped to the matching "arc-profile-" system by
                // comparing the text after the six-character prefix with its system_key, e.g.
                // "cloud:x" picks the entry whose system_key is "x".
                if (selectedConsole.startsWith("cloud:")) for (int index = 0; index < systems.length(); index++) { JSONObject cloudSystem = systems.optJSONObject(index); if (cloudSystem.optString("id").startsWith("arc-profile-") && selectedConsole.substring(6).equals(cloudSystem.optString("system_key"))) { selectedConsole = cloudSystem.optString("id"); break; } }
                // If no id matches, consoleIndex keeps its previous value, which is zero on first
                // start.
                for (int i=0;i<systems.length();i++) if (selectedConsole.equals(systems.optJSONObject(i).optString("id"))) consoleIndex=i;
                // An empty catalog stops here with system still null, so a later remember() saves
                // nothing.
                if (systems.length()==0) { info.setText("Nenhum sistema disponível"); info.setVisibility(View.VISIBLE); return; }
                system = systems.optJSONObject(consoleIndex);
                // Personal and collection entries are not part of systems, so the JSON saved by
                // remember() replaces the indexed system when its id matches; corrupt JSON is
                // removed from preferences and the indexed system is kept.
                if (selectedConsole.startsWith("personal:") || selectedConsole.startsWith("collection:")) {
                    try {
                        JSONObject custom = new JSONObject(Store.prefs(this).getString(preference("custom_entry"), "{}"));
                        if (selectedConsole.equals(custom.optString("id"))) system = custom;
                    } catch (JSONException removed) { Store.prefs(this).edit().remove(preference("custom_entry")).apply(); }
                }
                // Returns to the list screen when the user last left from it, otherwise to the
                // carousel.
                if (Store.prefs(this).getBoolean(preference("in_list"), false)) showGames(true); else showCarousel(); }); }
        catch (Exception error) { runOnUiThread(() -> { info.setText("Catálogo indisponível: "+UserErrors.message(error)); info.setVisibility(View.VISIBLE);
            // Any other failure is shown on the loading screen along with a retry button that
            // recreates the activity.
            root.addView(button("Tentar novamente", this::recreate)); }); }});
        // The music playlist loads independently of the catalog; any failure is ignored and the
        // front end runs without music.
        io.execute(() -> { try { JSONArray listed = FrontCatalog.cached(this, "/v1/library/playlist").getJSONArray("tracks"); runOnUiThread(() -> { if (!isDestroyed()) music.playlist(listed); }); } catch (Exception ignored) {} });
    }
    /**
     * Incremented by every actions() call and page load; background results compare it through
     * currentAction.
     */
    private int actionEpoch;
    /**
     * The listener and resumed flag are set before the token check, and an empty token leaves for
     * MainActivity before the poll starts. If the token reader is unavailable only a toast is
     * shown and resumption goes on. The update check is removed before it is re-posted, so
     * repeated resumes keep a single chain. actions() refreshes the selected game, whose state may
     * have changed while paused.
     */
    @Override public void onResume(){ super.onResume(); inputManager = getSystemService(InputManager.class); inputManager.registerInputDeviceListener(gamepads, ui); resumed=true; media.resume(); try { if(Session.token(this).isEmpty()){startActivity(new Intent(this,MainActivity.class));finish();return;} } catch(SessionTokenReader.Unavailable error){Toast.makeText(this,error.getMessage(),Toast.LENGTH_LONG).show();} music.active(hasWindowFocus()); ControllerProfiles.offerAll(this); ui.post(poll); ui.removeCallbacks(updatePoll); ui.postDelayed(updatePoll, 2000); if(selected!=null) actions(selected); GameStorage.offer(this); }
    /**
     * Losing focus forgets held page buttons, since their release events may go elsewhere, and
     * disarms a pending exit; music plays only while the window is both focused and resumed.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (!focused) { resetExitBack(); pageButtons.clear(); } if (music != null) music.active(focused && resumed); if (!focused && preview != null) preview.stop(); }
    /**
     * remember() saves navigation state first; polling, the update check and any pending search
     * are then cancelled so no callback runs while paused.
     */
    @Override public void onPause() { resetExitBack(); resumed=false; if(inputManager != null) inputManager.unregisterInputDeviceListener(gamepads); remember(); ui.removeCallbacks(poll); ui.removeCallbacks(updatePoll); ui.removeCallbacks(searchUpdate); media.cancelAll(); music.game(); if(preview!=null) preview.stop(); super.onPause(); }
    /**
     * Bumping generation makes in-flight background results discard themselves; shutdownNow
     * interrupts running workers.
     */
    @Override public void onDestroy(){ generation++; ui.removeCallbacksAndMessages(null); if(preview!=null) preview.close(); media.close(); music.close(); io.shutdownNow(); super.onDestroy(); }
    /**
     * Disarms the double-Back exit and cancels its hint toast.
     */
    private void resetExitBack() { exitBackAt = 0; if (exitHint != null) { exitHint.cancel(); exitHint = null; } }
    /**
     * From the list, Back returns to the carousel. On the carousel two presses within 2500 ms
     * close the task: a press at t=1000 arms it and one at t=3000 exits, while one at t=4000
     * instead re-arms and shows the hint again.
     */
    @Override public void onBackPressed() { if (!carousel) { resetExitBack(); remember(); showCarousel(); return; } long now = SystemClock.elapsedRealtime(); if (exitBackAt != 0 && now - exitBackAt <= 2500L) { resetExitBack(); remember(); finishAndRemoveTask(); return; } exitBackAt = now; if (exitHint != null) exitHint.cancel(); exitHint = Toast.makeText(this, "Pressione Voltar novamente para sair", Toast.LENGTH_SHORT); exitHint.show(); }
    private TextView text(String value,int size){ TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xffedf4ff); view.setPadding(dp(8),dp(4),dp(8),dp(4)); return view; }
    /**
     * Focused, pressed and selected share the highlighted drawable. States are matched in the
     * order they are added, so the empty state set must come last as the fallback.
     */
    private StateListDrawable focus(){ StateListDrawable drawable=new StateListDrawable(); GradientDrawable active=new GradientDrawable(); active.setColor(0xe039385f); active.setStroke(dp(3),0xff63edbd); active.setCornerRadius(dp(9)); GradientDrawable neutral=new GradientDrawable(); neutral.setColor(0xb020233c); neutral.setCornerRadius(dp(9)); drawable.addState(new int[]{android.R.attr.state_focused},active); drawable.addState(new int[]{android.R.attr.state_pressed},active); drawable.addState(new int[]{android.R.attr.state_selected},active); drawable.addState(new int[]{},neutral); DialogFocusOutline.preserve(drawable); return drawable; }
    /**
     * Click sounds are off; the Runnable runs on every click, and each caller decides what to do
     * in its current state.
     */
    private Button button(String value,Runnable action){ Button button=new Button(this); button.setText(value); button.setTextSize(13); button.setAllCaps(false); button.setTextColor(0xffffffff); button.setPadding(dp(10),0,dp(10),0); button.setMinHeight(dp(40)); button.setBackground(focus()); button.setOnClickListener(view -> action.run()); button.setSoundEffectsEnabled(false); return button; }
    private ImageView picture(){ ImageView view=new ImageView(this); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setContentDescription("Mídia do item selecionado"); return view; }
    /**
     * Every screen calls this first to get a fresh vertical root. It closes the preview, cancels
     * pending image loads and bumps generation so callbacks for the previous screen are dropped.
     * info is recreated here but not attached; each screen adds it where it belongs.
     */
    private void base(){
        initialCatalogLoading = false;
        // Immersive flags apply only outside mobile mode; the insets listener pads the root by the
        // system window insets so content stays clear of the bars.
        getWindow().getDecorView().setSystemUiVisibility(UsageMode.mobile(this) ? 0 : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN); mobileCaption = null; homeStatus = null; generation++; media.cancelAll(); if(preview!=null){preview.close(); preview=null;} root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xff070e20); root.setOnApplyWindowInsetsListener((view,insets)->{view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;}); root.setPadding(0,0,0,0); setContentView(root); info=text("Carregando…",12); }
    private void showLoading() {
        // initialCatalogLoading is set after base(), because base() clears it; while it is true
        // the poll leaves info untouched.
        base(); initialCatalogLoading = true;
        ImageView loading = new ImageView(this);
        loading.setImageResource(R.drawable.lorrorex_catalog_loading);
        loading.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loading.setContentDescription("Carregando catálogo"); loading.setFocusable(false);
        // Weight 1 with zero height lets the image take all space left above the status line.
        root.addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        info.setText(""); info.setVisibility(View.GONE); root.addView(info);
    }
    /**
     * signingOut blocks a second logout and turns later remember() calls into no-ops, so old
     * navigation state is not written after the session is cleared. Downloads are paused before
     * the session is cleared, and the new task replaces the back stack.
     */
    private void logout(){ if(signingOut)return; remember(); signingOut=true; DownloadRuntime.pause(this,true); Session.clear(this); startActivity(new Intent(this,MainActivity.class).putExtra("show_login",true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
    /**
     * Always saves console, screen, query and filter. Personal and collection entries also store
     * their full JSON, because they cannot be found again in systems. On the list screen, page,
     * row and scroll offsets are saved under keys built from the system id. selected_top is the
     * pixel top of the selected row, read as the child at selection minus the first visible
     * position; it is 0 when that row is off screen.
     */
    private void remember(){ if(signingOut||system==null)return; SharedPreferences.Editor editor=Store.prefs(this).edit().putString(preference("console"), system.optString("id")).putBoolean(preference("in_list"), !carousel).putString(preference("query"), query).putString(preference("filter"), mode); if(system.optString("id").startsWith("personal:") || system.optString("id").startsWith("collection:")) editor.putString(preference("custom_entry"), system.toString()); if(!carousel){ String id=system.optString("id"); editor.putInt(preference(id+":page"),page).putInt(preference(id+":selection"),selection); if(list!=null){ editor.putInt(preference(id+":first"),list.getFirstVisiblePosition()); View first=list.getChildAt(0); editor.putInt(preference(id+":top"),first==null?0:first.getTop()); View current=list.getChildAt(selection-list.getFirstVisiblePosition()); editor.putInt(preference(id+":selected_top"),current==null?0:current.getTop()); } } editor.apply(); }
    /**
     * Returns null when the item, its media object or the role is missing; callers treat null as
     * no image.
     */
    private JSONObject role(JSONObject item,String role){ JSONObject media=item==null?null:item.optJSONObject("media"); return media==null?null:media.optJSONObject(role); }
    private HorizontalScrollView railScroll;
    /**
     * Cancels any pending page load and clears the selection before rebuilding, so list callbacks
     * cannot write into the carousel views.
     */
    private void showCarousel(){ Future<?> pending=pageTask; if(pending!=null) pending.cancel(true); generation++; carousel=true; selected=null; manifest=null; base();
        // The DiagonalScene at child 0 and the composition image at child 1 are permanent;
        // chooseConsole removes only children above index 1.
        scene=new FrameLayout(this); scene.addView(new DiagonalScene(this));
        composition=picture(); scene.addView(composition,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout stageFrame=new FrameLayout(this); stageFrame.addView(scene,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        boolean portrait = getResources().getConfiguration().screenHeightDp > getResources().getConfiguration().screenWidthDp;
        // In portrait the stage keeps a 16:9 height derived from the screen width, e.g. 360 dp
        // wide gives dp(202.5); in landscape it takes all remaining height.
        root.addView(stageFrame, portrait ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(getResources().getConfiguration().screenWidthDp * 9f / 16f)) : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        railScroll=new HorizontalScrollView(this); railScroll.setHorizontalScrollBarEnabled(false); rail=new LinearLayout(this); railScroll.addView(rail); railScroll.setBackgroundColor(0x22070e20);
        if (portrait) {
            stageFrame.addView(railScroll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(40),Gravity.BOTTOM));
            mobileCaption = text("",22); root.addView(mobileCaption);
            root.addView(button("Abrir seleção", this::openEntry));
            root.addView(button("Opções", this::options));
        } else stageFrame.addView(railScroll,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(80),Gravity.BOTTOM));
        // One focusable card per system. Focus changes the selection; a click also resets search,
        // filter, page and row before opening the entry. The title label appears only when the
        // system has no logo image. Logos are loaded lazily by visibleLogos.
        for(int i=0;i<systems.length();i++){ JSONObject item=systems.optJSONObject(i); LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setFocusable(true); card.setClickable(true); card.setBackground(carouselFocus()); card.setPadding(dp(5),dp(portrait?2:4),dp(5),dp(portrait?2:4)); ImageView logo=picture(); logo.setContentDescription(item.optString("title")); card.addView(logo,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); TextView label=text(item.optString("title"),11); label.setSingleLine(); label.setEllipsize(TextUtils.TruncateAt.END); label.setVisibility(role(item,"logo")==null?View.VISIBLE:View.GONE); card.addView(label); rail.addView(card, new LinearLayout.LayoutParams(dp(portrait?160:256), LinearLayout.LayoutParams.MATCH_PARENT)); final int index=i; card.setOnFocusChangeListener((view,focused)->{ if(focused)chooseConsole(index);}); card.setOnClickListener(view->{ chooseConsole(index); query=""; mode="all"; page=0; selection=0; openEntry(); }); }
        // Keeps the rail aligned with the 1280x720 composition, whatever the frame's aspect ratio.
        stageFrame.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{float scale=Math.min(stageFrame.getWidth()/1280f,stageFrame.getHeight()/720f);int contentY=(int)((stageFrame.getHeight()-720f*scale)/2f+12f*scale);FrameLayout.LayoutParams layout=(FrameLayout.LayoutParams)railScroll.getLayoutParams();int height=Math.max(1,(int)(100f*scale));if(layout.height==height&&layout.bottomMargin==contentY) return;layout.height=height;layout.bottomMargin=contentY;railScroll.setLayoutParams(layout);});
        // Every scroll recomputes which logos to load and which to release.
        railScroll.getViewTreeObserver().addOnScrollChangedListener(this::visibleLogos);
        // A restored index is clamped to a possibly shorter systems list, and focus is requested
        // after layout so the card is attached.
        if(systems.length()>0){ chooseConsole(Math.min(consoleIndex, systems.length()-1)); rail.post(()->rail.getChildAt(consoleIndex).requestFocus()); }
        remember(); }
    /**
     * Keeps logos only for cards inside the viewport widened by 160 dp on each side, e.g. at
     * density 1 with scrollX 1000 and width 1920 the window runs from 840 to 3080 px. Cards
     * outside are cleared to free memory.
     */
    private void visibleLogos() {
        if (rail == null || railScroll == null) return;
        int left = railScroll.getScrollX() - dp(160), right = left + railScroll.getWidth() + dp(320);
        for (int i = 0; i < rail.getChildCount(); i++) {
            LinearLayout card = (LinearLayout) rail.getChildAt(i);
            ImageView logo = (ImageView) card.getChildAt(0);
            // Relies on each card's first child being its logo, as built in showCarousel.
            if (card.getRight() < left || card.getLeft() > right) media.clear(logo);
            else media.homeImage(logo, role(systems.optJSONObject(i), "logo"), 400);
        }
    }
    private void chooseConsole(int index) {
        // Skips work when the same index is chosen again on the same scene; a new scene from
        // showCarousel always recomposes, even for the same index.
        if (scene == composedScene && index == composedIndex) return;
        // revision identifies this choice; the delayed callbacks below exit if compositionRevision
        // has moved on since.
        composedScene = scene; composedIndex = index; int revision = ++compositionRevision;
        // Cleared because the previous panel is removed or replaced; the poll skips refreshing
        // until a new one exists.
        homeStatus = null;
        // Key listeners from an earlier Conta wiring are removed from every card, so DPAD up no
        // longer targets a detached button.
        for (int i = 0; i < rail.getChildCount(); i++) rail.getChildAt(i).setOnKeyListener(null);
        consoleIndex=index; system=systems.optJSONObject(index); if(mobileCaption!=null) mobileCaption.setText(system.optString("title"));
        // Unselected cards are dimmed to 45% opacity.
        for(int i=0;i<rail.getChildCount();i++){rail.getChildAt(i).setSelected(i==index);rail.getChildAt(i).setAlpha(i==index?1f:.45f);}
        // The drawn controller placeholder appears only when the system has no composition image.
        JSONObject media=role(system,"composition"); DiagonalScene diagonal=(DiagonalScene)scene.getChildAt(0); diagonal.controller=media==null; diagonal.invalidate();
        // Without a composition, every overlay above index 1 is removed and a title and
        // description block is shown over the placeholder instead.
        if(media==null){ this.media.clear(composition); while(scene.getChildCount()>2) scene.removeViewAt(scene.getChildCount()-1); LinearLayout copy=new LinearLayout(this); copy.setOrientation(LinearLayout.VERTICAL); copy.addView(text(system.optString("title"),30)); copy.addView(text(system.optString("description"),16)); FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams(dp(330),FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.START|Gravity.CENTER_VERTICAL); scene.addView(copy,layout); }
        else { FrameLayout targetScene = scene; final String selectedId = system.optString("id"); scene.post(() -> { if (!carousel || scene != targetScene || revision != compositionRevision) return;
        // The composition loads after layout so the scene has its size. When it arrives, the
        // callback is discarded if the carousel was left or rebuilt, another system was chosen, or
        // the system id changed.
        this.media.homeScene(composition, media, 1600, () -> { if (!carousel || scene != targetScene || revision != compositionRevision || !selectedId.equals(system.optString("id"))) return;
            while (scene.getChildCount() > 2) scene.removeViewAt(scene.getChildCount() - 1);
            // Overlays are placed in a 1280×720 design space letterboxed inside the scene: for a
            // 1920×1200 scene, scale is min(1.5, 1.667) = 1.5, left is 0 and top is (1200−1080)/2
            // = 60.
            float scale = Math.min(scene.getWidth() / 1280f, this.scene.getHeight() / 720f); int left = (int) ((scene.getWidth() - 1280f * scale) / 2f), top = (int) ((this.scene.getHeight() - 720f * scale) / 2f);
            ImageView logo = BrandLogo.view(this); GradientDrawable plate = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff173b88, 0xff080c2c, 0xff233b81}); plate.setStroke(Math.max(1,(int)scale),0xff6c9edc); logo.setBackground(plate); int logoPad=(int)(6*scale); int logoVertical=(int)(5*scale); logo.setPadding(logoPad,logoVertical,logoPad,logoVertical);
            // The logo sits at design position 1099,4 with size 138×94; at scale 1.5 with top 60
            // that is 1648 px from the left, 66 px from the top and 207×141 px.
            FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams((int)(138 * scale), (int)(94 * scale)); logoLayout.leftMargin = left + (int)(1099 * scale); logoLayout.topMargin = top + (int)(4 * scale); scene.addView(logo, logoLayout);
            // Only the search section gets the status panel and the account button.
            if (selectedId.equals("section:search")) {
                // The status panel covers the top-left 445×151 of the design area.
                homeStatus = new HomeStatusView(this, composition); FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams((int)(445 * scale), (int)(151 * scale)); statusLayout.leftMargin = left; statusLayout.topMargin = top; scene.addView(homeStatus, statusLayout); homeStatus.refresh();
                Button account=button("Conta",()->AccountUi.show(this,io,this::logout)); account.setTextSize(TypedValue.COMPLEX_UNIT_PX,20*scale); account.setMinimumHeight(0); account.setMinimumWidth(0); FrameLayout.LayoutParams accountLayout=new FrameLayout.LayoutParams((int)(130*scale),(int)(56*scale)); accountLayout.leftMargin=left+(int)(220*scale); accountLayout.topMargin=top+(int)(25*scale); scene.addView(account,accountLayout);
                // DPAD down from Conta goes to the current card, and DPAD up from that card goes
                // to Conta. Both listeners consume the key for down and up events but act only on
                // ACTION_DOWN, which closes the vertical link.
                account.setOnKeyListener((view,keyCode,event)->{if(keyCode==android.view.KeyEvent.KEYCODE_DPAD_DOWN){if(event.getAction()==android.view.KeyEvent.ACTION_DOWN)rail.getChildAt(consoleIndex).requestFocus();return true;}return false;});
                rail.getChildAt(consoleIndex).setOnKeyListener((view,keyCode,event)->{if(keyCode==android.view.KeyEvent.KEYCODE_DPAD_UP){if(event.getAction()==android.view.KeyEvent.ACTION_DOWN)account.requestFocus();return true;}return false;});
            } }); }); }
        // The console is saved right away rather than only in remember(), so it is restored even
        // if the process ends before a pause.
        Store.prefs(this).edit().putString(preference("console"), system.optString("id")).apply();
        // Centers the chosen card after layout, e.g. card left 1024, card width 256 and rail width
        // 1280 give scroll 1024 − 512 = 512; the first cards clamp at 0.
        railScroll.post(()->{ if(!carousel)return; View card=rail.getChildAt(consoleIndex); railScroll.smoothScrollTo(Math.max(0, card.getLeft()-(railScroll.getWidth()-card.getWidth())/2), 0); visibleLogos(); }); }
    /**
     * When restoring, page and selection come from the keys remember() saved for this system id.
     * Below 400 dp width the search field and filter stack vertically. The filter labels and the
     * modes array are parallel, so index i of one must match index i of the other; an unknown
     * saved mode falls back to index 0.
     */
    private void showGames(boolean restore){ carousel=false; base(); restoring=restore; if(restore){ String id=system.optString("id"); page=Store.prefs(this).getInt(preference(id+":page"),0); selection=Store.prefs(this).getInt(preference(id+":selection"),0); } LinearLayout tools=new LinearLayout(this); search=new EditText(this); search.setSingleLine(); search.setTextColor(0xffffffff); search.setHintTextColor(0xffb0b8cf); search.setHint(system.optString("id").equals("section:search") ? "Buscar no catálogo completo" : "Buscar em "+system.optString("title")); search.setText(query); tools.addView(search, new LinearLayout.LayoutParams(0,dp(44),1)); Spinner filter=new Spinner(this); filter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Todos","Baixados","Favoritos","Recentes"})); String[] modes={"all","downloaded","favorite","recent"}; filter.setSelection(Math.max(Arrays.asList(modes).indexOf(mode),0)); tools.addView(filter,new LinearLayout.LayoutParams(dp(140),dp(44))); listTools=tools; tools.setPadding(dp(8),0,dp(8),0); if(getResources().getConfiguration().screenWidthDp<400){ tools.setOrientation(LinearLayout.VERTICAL); search.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48))); filter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(44))); } pageNavigation=new LinearLayout(this); LinearLayout paging=pageNavigation; paging.setGravity(Gravity.CENTER_VERTICAL); paging.setPadding(dp(8),dp(3),dp(8),dp(3)); pagePrevious=button("‹",()->changePage(-1)); pagePrevious.setContentDescription("Página anterior · L1"); pagePrevious.setTextSize(28); pagePrevious.setMinWidth(0); pagePrevious.setMinimumWidth(0); pageNext=button("›",()->changePage(1)); pageNext.setContentDescription("Próxima página · R1"); pageNext.setTextSize(28); pageNext.setMinWidth(0); pageNext.setMinimumWidth(0); counter=text("",16); counter.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL); counter.setMaxLines(2); counter.setEllipsize(TextUtils.TruncateAt.END); counter.setTextColor(0xff91d8ff); counter.setBackgroundColor(0xff172d48); counter.setSelected(true); paging.addView(pagePrevious,new LinearLayout.LayoutParams(dp(48),dp(48)));paging.addView(counter,new LinearLayout.LayoutParams(0,dp(48),1));paging.addView(pageNext,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(paging); TextView pagingHelp=text("L1 / R1 para alternar",11); pagingHelp.setGravity(Gravity.CENTER); pagingHelp.setTextColor(0xffb0b8cf); root.addView(pagingHelp); root.addView(tools); updatePageNavigation(); boolean wide=getResources().getConfiguration().screenWidthDp>=700; LinearLayout masterDetail=new LinearLayout(this); masterDetail.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        // The left column holds cover, title, metadata and the system logo. The right column holds
        // artwork with a video TextureView over it, then description, availability and actions.
        // The primary button's text doubles as its state, so any text change refreshes an open
        // action menu. Pausar stops the auto-download that follows preparation and sends cancel to
        // DownloadService.
        LinearLayout detailContent=new LinearLayout(this); detailContent.setOrientation(LinearLayout.HORIZONTAL); LinearLayout identity=new LinearLayout(this); identity.setOrientation(LinearLayout.VERTICAL); identity.setBackgroundColor(0xa0172039); cover=picture(); identity.addView(cover,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); this.title=text("Selecione um jogo",20); identity.addView(this.title); metadata=text("",12); identity.addView(metadata); logo=picture(); identity.addView(logo,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(40))); detailContent.addView(identity,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); LinearLayout art=new LinearLayout(this); art.setOrientation(LinearLayout.VERTICAL); FrameLayout mediaFrame=new FrameLayout(this); mediaFrame.setBackgroundColor(0xff111d35); this.art=picture(); mediaFrame.addView(this.art,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); TextureView video=new TextureView(this); mediaFrame.addView(video,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); preview=new MediaPreview(this,video); art.addView(mediaFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); description=text("",14); ScrollView details=new ScrollView(this); details.addView(description); art.addView(details,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(wide?85:55))); availability=text("",12); art.addView(availability); LinearLayout actions=new LinearLayout(this); primary=button("Carregando…",this::primary); setPrimaryReady(false); primary.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int i,int c,int a){}@Override public void onTextChanged(CharSequence s,int i,int b,int c){}@Override public void afterTextChanged(Editable s){refreshActionMenu();}}); favorite=button("Favorito",this::toggleFavorite); actions.addView(primary,new LinearLayout.LayoutParams(0,dp(44),1)); actions.addView(favorite,new LinearLayout.LayoutParams(0,dp(44),1)); actions.addView(button("Pausar",()->{prepareAutoDownload=false;startService(new Intent(this,DownloadService.class).setAction("cancel"));if(preparing)availability.setText("Download cancelado; preparação local poderá terminar no servidor.");})); art.addView(actions); detailContent.addView(art,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.6f)); masterDetail.addView(detailContent,wide?new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,2):new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.3f));
        // Key or focus selection only updates details, while a click also opens the game menu;
        // positions index directly into games, which each page load replaces.
        list=new ListView(this); list.setBackgroundColor(0xd00b1428); list.setChoiceMode(ListView.CHOICE_MODE_SINGLE); list.setSelector(focus()); list.setDividerHeight(dp(3)); list.setSoundEffectsEnabled(false); list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){selection=pos; details(games.optJSONObject(pos));} public void onNothingSelected(AdapterView<?> p){}}); list.setOnItemClickListener((parent,view,position,id)->{ selection=position; details(games.optJSONObject(position)); gameMenu(); }); masterDetail.addView(list,wide?new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1):new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // The background comes from the system's list_background role. Typing stores the query and
        // debounces a reload. The filter reloads only when the mode really changes, so the
        // callback fired by the initial setSelection does not start a second load.
        FrameLayout content=new FrameLayout(this); ImageView mainBackground=picture(); content.addView(mainBackground,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); media.image(mainBackground,role(system,"list_background"),1600); content.addView(masterDetail,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); root.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); root.addView(info); search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){} public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();ui.removeCallbacks(searchUpdate);ui.postDelayed(searchUpdate,350);}}); filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int pos,long id){if(!mode.equals(modes[pos])){mode=modes[pos];page=0;selection=0;loadGames();}} public void onNothingSelected(AdapterView<?> p){}}); loadGames(); }
    /**
     * Pages hold 60 games: total 125 gives 3 pages, and next stays enabled while (page+1)×60 <
     * total, so page index 1 has next (120 < 125) and page 2 does not; zero total still shows one
     * page. A button that loses its enabled state while focused passes focus to the other arrow or
     * the search field.
     */
    private void updatePageNavigation(){if(pagePrevious==null||pageNext==null||counter==null)return;boolean previous=page>0;boolean next=(long)(page+1)*60L<total;boolean previousHadFocus=pagePrevious.hasFocus();boolean nextHadFocus=pageNext.hasFocus();counter.setText(system.optString("title")+" · Página "+(page+1)+" de "+Math.max(1,(total+59)/60));pagePrevious.setEnabled(previous); pageNext.setEnabled(next); pagePrevious.setAlpha(previous?1f:.3f); pageNext.setAlpha(next?1f:.3f); if(previousHadFocus&&!previous){if(next)pageNext.requestFocus();else search.requestFocus();}else if(nextHadFocus&&!next){if(previous)pagePrevious.requestFocus();else search.requestFocus();}}
    /**
     * Ignored on the carousel or when usbMainWindow() is false, and out-of-range targets do
     * nothing. The old page is saved first, and restoring is cleared so the new page opens at its
     * top.
     */
    private void changePage(int direction){if(carousel||system==null||!usbMainWindow())return;int target=page+direction; if(target<0||target>=Math.max(1,(total+59)/60))return; remember(); page=target; selection=0; restoring=false; loadGames();}
    // Bit 1 = previous page (L1), bit 2 = next page (R1); only newly pressed bits turn the page.
    private void pageInput(String owner,int state){int old=pageButtons.getOrDefault(owner,0);pageButtons.put(owner,state); if(carousel||!usbMainWindow())return;int pressed=state&~old; if(pressed==1)changePage(-1); else if(pressed==2)changePage(1);}
    /**
     * Two raw USB button bits become page bits 1 and 2 for this device; returning false lets
     * normal USB handling continue.
     */
    @Override protected boolean usbInspect(String device,int family,int buttons,short[] axes,int axisCount,int hatMask,int[] hats){pageInput("usb:"+device,((buttons&0x800)==0?0:1)|((buttons&0x1000)==0?0:2));return false;}
    /**
     * For configurable controllers the key code is replaced by the mapped action: 11 becomes L1,
     * 12 becomes R1, and anything else is ignored here. On the list screen L1 and R1 are consumed
     * and fed through pageInput as press or release state per device, so a held button pages once;
     * all other keys take normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event){ ControllerDiagnostics.observe(event); int code=event.getKeyCode(); if(ControllerProfiles.configurable(event.getDevice())){ int action=Controllers.actionAny(this,event,false); code=action==11?android.view.KeyEvent.KEYCODE_BUTTON_L1:action==12?android.view.KeyEvent.KEYCODE_BUTTON_R1:0; } if(carousel||!usbMainWindow()||(code!=android.view.KeyEvent.KEYCODE_BUTTON_L1&&code!=android.view.KeyEvent.KEYCODE_BUTTON_R1))return super.dispatchKeyEvent(event);String owner="android:"+event.getDeviceId();int bit=code==android.view.KeyEvent.KEYCODE_BUTTON_L1?1:2;int old=pageButtons.getOrDefault(owner,0);if(event.getAction()==android.view.KeyEvent.ACTION_DOWN)pageInput(owner,old|bit);else if(event.getAction()==android.view.KeyEvent.ACTION_UP)pageInput(owner,old&~bit);return true;}
    /**
     * Each load cancels the previous one and snapshots system, page, query and mode, so later
     * edits cannot change this request. The result applies only if generation still equals this
     * load's epoch and the list is still shown. total falls back to the number of games returned
     * when the server omits it. selection is clamped to the new page, e.g. 59 becomes 4 when only
     * 5 games come back.
     */
    private void loadGames(){ if(carousel || system==null)return; Future<?> pending=pageTask; if(pending!=null)pending.cancel(true); final int epoch=++generation; final JSONObject catalog=system; final int targetPage=page; final String targetQuery=query, targetMode=mode; availability.setText("Carregando lista…"); selected=null; manifest=null; actionEpoch++; setPrimaryReady(false); primary.setText("Carregando…"); preview.stop(); media.clear(cover); media.clear(art); pageTask=io.submit(()->{ try {JSONObject result=FrontCatalog.page(this,catalog,targetQuery,targetMode,targetPage); runOnUiThread(()->{ if(epoch!=generation||carousel)return; total=result.optInt("total",(games=result.optJSONArray("games")).length()); updatePageNavigation(); list.animate().cancel(); list.setAlpha(0.65f); list.animate().alpha(1f).setDuration(150).start(); selection=Math.min(selection,Math.max(0,games.length()-1)); list.setAdapter(new BaseAdapter(){public int getCount(){return games.length();}public Object getItem(int i){return games.optJSONObject(i);}public long getItemId(int i){return games.optJSONObject(i).optString("id").hashCode();}
        // Rows reuse their TextView, and titles without a package_id get a trailing marker.
        // Restoring applies the saved pixel offset once; otherwise the row is simply selected.
        // Details follow the clamped selection, and the list takes focus only when search, paging
        // and tools do not hold it.
        @Override public View getView(int i,View old,android.view.ViewGroup parent){ TextView label = old instanceof TextView ? (TextView) old : text("",17); JSONObject game=games.optJSONObject(i); label.setText(game.optString("title")+(game.optString("package_id").isEmpty()?"  ·":"")); label.setMinHeight(dp(48)); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); return label; }}); if(games.length()>0){ if(restoring){ String id=system.optString("id"); int top=Store.prefs(this).getInt(preference(id+":selected_top"),0); list.setSelectionFromTop(selection, top); restoring=false; } else list.setSelection(selection); details(games.optJSONObject(selection)); if(!search.hasFocus() && !pageNavigation.hasFocus() && !listTools.hasFocus()) list.requestFocus(); } else { title.setText("Nenhum jogo encontrado"); metadata.setText(""); description.setText(""); availability.setText("Ajuste a busca ou o filtro."); setPrimaryReady(false); favorite.setEnabled(false); } remember(); }); }
        catch(Exception error){ runOnUiThread(()->{ if(epoch==generation) availability.setText("Lista indisponível: "+UserErrors.message(error)); }); }});
    }
    /**
     * First an exact match of the game's profile against system ids is tried. Otherwise the
     * current system is used when it is a real console rather than a section, personal or
     * collection entry. Failing that, the first system whose system_key equals the game's system
     * (or system_key) is taken. Returns null when none match.
     */
    private JSONObject launchConsole(JSONObject game){
        String profile=game.optString("profile");
        for(int index=0;index<systems.length();index++){JSONObject item=systems.optJSONObject(index);if(!profile.isEmpty()&&profile.equals(item.optString("id")))return item;}
        if(system!=null&&!system.optString("id").startsWith("section:")&&!system.optString("id").startsWith("personal:")&&!system.optString("id").startsWith("collection:"))return system;
        String key=game.optString("system",game.optString("system_key"));for(int index=0;index<systems.length();index++){JSONObject item=systems.optJSONObject(index);if(!key.isEmpty()&&key.equals(item.optString("system_key")))return item;}return null;
    }
    /**
     * Skipped when the same object is already selected, so repeated focus events do not restart
     * loads. Launch artwork uses the launch system's composition, else its background. The cover
     * falls back to background; main art prefers screenshot, then box3d, background and cover.
     * Video plays only with the catalog_video preference on. Ends by recomputing the game's
     * actions.
     */
    private void details(JSONObject game){ if(game==null||selected==game)return; selected=game; if(launchArtwork==null)launchArtwork=picture(); JSONObject launchSystem=launchConsole(game); media.homeImage(launchArtwork,role(launchSystem,"composition")!=null?role(launchSystem,"composition"):role(launchSystem,"background"),1280); manifest=null; preparation=null; loadedId=""; title.setText(game.optString("title")); metadata.setText(join(game.optString("year"), game.optString("publisher", game.optString("developer")), game.optString("genre"), GamePlayers.label(game.optString("players","")))); description.setText(game.optString("description","Descrição não disponível.")); cover.setContentDescription(game.optString("title")); art.setContentDescription(game.optString("title")); logo.setContentDescription(system.optString("title")); JSONObject box=role(game,"cover"); JSONObject image=role(game,"background"); media.image(cover, box!=null?box:image,800); JSONObject preferred=role(game,"screenshot"); if(preferred==null)preferred=role(game,"box3d"); media.image(art, preferred!=null?preferred:(image!=null?image:box),1280); media.image(logo, role(system,"logo"),400); preview.stop(); if(Store.prefs(this).getBoolean("catalog_video",false))preview.play(role(game,"video")); favorite.setEnabled(true); favorite.setText(isFavorite(game)?"★ Favorito":"☆ Favorito"); actions(game); }
    /**
     * Puts non-empty values on separate lines and skips the literal "null" that optString returns
     * for JSON nulls; a placeholder is returned when every value is empty.
     */
    private String join(String...values){StringBuilder output=new StringBuilder();for(String value:values)if(value!=null&&!value.isEmpty()&&!value.equals("null"))output.append(output.length()>0?"\n":"").append(value);return output.length()==0?"Dados não disponíveis":output.toString();}
    /**
     * Games with a package are identified by package_id, others by catalog id; favorites,
     * collections and download status all key on this value.
     */
    private String id(JSONObject game){return game.optString("package_id").isEmpty()?game.optString("id"):game.optString("package_id");}
    private String favoriteKey(JSONObject game){return "favorite:"+Store.prefs(this).getString("account","")+":"+id(game);}
    /**
     * Favorites are per-account boolean preferences; toggling writes the inverse and then relabels
     * the button from the stored value.
     */
    private boolean isFavorite(JSONObject game){return Store.prefs(this).getBoolean(favoriteKey(game),false);} private void toggleFavorite(){ if(selected==null)return; Store.prefs(this).edit().putBoolean(favoriteKey(selected),!isFavorite(selected)).apply(); favorite.setText(isFavorite(selected)?"★ Favorito":"☆ Favorito"); }
    /**
     * Uses binary units with one decimal, e.g. 1536 gives "1.5 KiB" and 5242880 gives "5.0 MiB";
     * values under 1024 stay in bytes.
     */
    private String byteLabel(long value){if(value<1024)return value+" B"; if(value<1024*1024)return String.format(Locale.ROOT,"%.1f KiB",value/1024.0); return String.format(Locale.ROOT,"%.1f MiB",value/1048576.0);}
    /**
     * Counts required dependencies whose status is "not-found" and dependencies that have
     * candidates but no verified hash; an absent or empty list yields an empty string.
     */
    private String dependencySummary(){JSONArray dependencies=system.optJSONArray("dependencies"); if(dependencies==null||dependencies.length()==0)return "";int missing=0,uncertain=0;for(int i=0;i<dependencies.length();i++){JSONObject dependency=dependencies.optJSONObject(i);if(!dependency.optBoolean("optional")&&dependency.optString("status").equals("not-found"))missing++;if(dependency.optInt("candidate_count")>0&&!dependency.optBoolean("hash_verified"))uncertain++;}return " • dependências obrigatórias não encontradas: "+missing+"; candidatos sem hash validado: "+uncertain;}
    private String blockerText(JSONObject item){return "Preparação ou verificação de compatibilidade necessária";}
    /**
     * Background results apply only while the activity is resumed, on the list, with the same game
     * object selected and no newer actions() call.
     */
    private boolean currentAction(JSONObject source,int expectedEpoch){return resumed&&!isDestroyed()&&!carousel&&selected==source&&expectedEpoch==actionEpoch;}
    /**
     * Rebuilt only while the open menu belongs to the selected game. Codes run parallel to labels:
     * 0 primary, 1 favorite, 2 remove, 3 add to collection, and 10+n loads slot n. Plain 10 stands
     * for the previous save when no numbered slots exist. Save entries appear only when the local
     * status has no unavailability reason.
     */
    private void refreshActionMenu(){if(actionMenuAdapter==null||selected==null||!actionMenuGame.equals(selected.optString("id")))return;actionMenuAdapter.clear();actionMenuCodes.clear();addGameAction(primary.getText().toString(),0);if(localMenuStatus!=null&&localMenuStatus.unavailable.isEmpty()){for(Map.Entry<Integer,String> save:localMenuStatus.slots.entrySet())addGameAction(save.getValue()+" · slot "+save.getKey(),10+save.getKey());if(localMenuStatus.slots.isEmpty()&&localMenuStatus.continuing)addGameAction("Save anterior",10);}addGameAction(favorite==null?"Favorito":favorite.getText().toString(),1);addGameAction("Remover download (preserva saves)",2);addGameAction("Adicionar à coleção pessoal",3);actionMenuAdapter.notifyDataSetChanged();}
    private void addGameAction(String label,int action){actionMenuAdapter.add(label);actionMenuCodes.add(action);}
    /**
     * Returns false when no local install is known, so the caller goes on to the remote lookup;
     * otherwise it adopts the local manifest and marks the game playable or shows why it is
     * unavailable.
     */
    private boolean localAction(JSONObject game) throws Exception{LocalGameStatus known=LocalGameStatus.find(this,game);if(known==null)return false;localMenuStatus=known;manifest=known.manifest;preparation=null;loadedId=manifest.getString("id");setPrimaryReady(known.unavailable.isEmpty());primary.setText(known.unavailable.isEmpty()?"Jogar":"Indisponível");availability.setText(known.unavailable.isEmpty()?"Baixado • integridade conferida ao abrir":known.unavailable);refreshActionMenu();return true;}
    /**
     * Bumps actionEpoch so results of earlier requests are dropped. The local install is checked
     * first; then a catalog download_ready of false stops; games without package_id go to plan();
     * others are resolved on a worker with engine blocker and space estimate. On return the local
     * check runs again, since a download may have finished meanwhile. estimate holds download
     * size, reservation and free space in that order.
     */
    private void actions(JSONObject source){ if(source==null||carousel)return; final int expectedEpoch=++actionEpoch; localMenuStatus=null; manifest=null; preparation=null; setPrimaryReady(false); primary.setText("Verificando…"); try{if(localAction(source))return;}catch(Exception invalid){primary.setText("Download inválido");availability.setText(UserErrors.message(invalid));return;} if(source.has("download_ready")&&!source.optBoolean("download_ready")){primary.setText("Indisponível");availability.setText("Dependências pendentes: "+blockerText(source));return;} final String packageId=source.optString("package_id"); if(packageId.isEmpty()){ plan(source, expectedEpoch); return; } availability.setText("Consultando pacote disponível…"); io.execute(()->{try{if(!resumed)return;JSONObject resolved=FrontCatalog.cached(this,"/v1/packages/"+packageId); String blocker=GameEngine.unavailable(this,resolved); long[] estimate=PackageSpace.estimate(this,resolved); runOnUiThread(()->{if(!currentAction(source,expectedEpoch))return; try{if(localAction(source))return;}catch(Exception invalid){primary.setText("Download inválido");availability.setText(UserErrors.message(invalid));return;} manifest=resolved; setPrimaryReady(blocker.isEmpty()); primary.setText(blocker.isEmpty()?"Baixar":"Indisponível"); availability.setText(blocker.isEmpty()?"download "+byteLabel(estimate[0])+" • reservar até "+byteLabel(estimate[1])+" • livre "+byteLabel(estimate[2]):blocker); refreshActionMenu();}); }catch(Exception error){runOnUiThread(()->{if(!currentAction(source,expectedEpoch))return; primary.setText("Indisponível"); availability.setText("Pacote indisponível: "+UserErrors.message(error));});}}); }
    /**
     * Asks the server for a plan with the first supported ABI. If the plan already names a
     * package, it is written into the game and actions() restarts down the package path. Otherwise
     * the plan is kept in preparation, and the button is ready only when can_prepare is true and
     * no preparation is running.
     */
    private void plan(JSONObject source, int epoch){ final String gameId=source.optString("id"); primary.setText("Verificando…"); availability.setText("Conferindo compatibilidade e arquivos…"); io.execute(()->{ try { JSONObject result=Api.call(this,"GET","/v1/library/plan/"+gameId+"?abi="+Build.SUPPORTED_ABIS[0],null); runOnUiThread(()->{ if(!currentAction(source,epoch))return; try{ if(!result.isNull("package_id")&&!result.optString("package_id").isEmpty()){source.put("package_id",result.getString("package_id"));actions(source);return;} }catch(Exception ignored){} preparation=result; boolean canPrepare=result.optBoolean("can_prepare"); setPrimaryReady(canPrepare&&!preparing); primary.setText(canPrepare?"Preparar e baixar":"Integração pendente"); JSONArray blockers=result.optJSONArray("blockers"); StringBuilder text=new StringBuilder(); if(blockers!=null)for(int i=0;i<blockers.length();i++)text.append(i>0?" • ":"").append(blockers.optString(i)); availability.setText(canPrepare?"Disponível para baixar • arquivos verificados durante a preparação":"Jogo indisponível: preparação ou compatibilidade pendente."); }); } catch(Exception error){runOnUiThread(()->{ if(!currentAction(source,epoch))return; primary.setText("Indisponível"); availability.setText("Preparação: "+UserErrors.message(error));});} }); }
    /**
     * Starts server preparation and polls the job every 700 ms for up to ten minutes; "failed" or
     * the deadline raise an IOException shown to the user. On success the session is refreshed,
     * the package fetched and actions rerun, and the download starts unless Pausar cleared
     * prepareAutoDownload. Results apply only while the same game id is selected; preparing is
     * cleared in both outcomes.
     */
    private void prepareSelected(JSONObject source){ if(preparing)return; preparing=true; prepareAutoDownload=true; setPrimaryReady(false); final String gameId=source.optString("id"); availability.setText("Preparando somente este pacote no servidor local…"); io.execute(()->{ try { JSONObject job=Api.call(this,"POST","/v1/library/prepare",new JSONObject().put("game",gameId).put("abi",Build.SUPPORTED_ABIS[0])); long deadline=System.currentTimeMillis()+600000L; while(!job.optString("state").equals("ready")){ if(job.optString("state").equals("failed"))throw new IOException(job.optString("error")); if(System.currentTimeMillis()>deadline)throw new IOException("Preparação continua no servidor; consulte o jogo novamente"); Thread.sleep(700); job=Api.call(this,"GET","/v1/library/jobs/"+job.getString("id"),null); } String packageId=job.getString("package_id"); Session.refresh(this); JSONObject resolved=Api.call(this,"GET","/v1/packages/"+packageId,null); runOnUiThread(()->{ preparing=false; if(isDestroyed())return; JSONObject current=selected; if(current==null||!gameId.equals(current.optString("id")))return; try{ source.put("package_id",packageId); manifest=resolved; preparation=null; actions(source); if(prepareAutoDownload){Intent service=new Intent(this,DownloadService.class).putExtra("game",packageId);if(Build.VERSION.SDK_INT>=26)startForegroundService(service);else startService(service);} }catch(Exception error){availability.setText(UserErrors.message(error));} }); } catch(Exception error){runOnUiThread(()->{preparing=false; if(isDestroyed())return; JSONObject current=selected; if(current!=null&&gameId.equals(current.optString("id"))){availability.setText("Preparação interrompida: "+UserErrors.message(error));setPrimaryReady(true);}});} }); }
    /**
     * Allows one queue lookup at a time, so the 800 ms poll cannot stack reads.
     */
    private boolean queueReading; private boolean primaryReady;
    /**
     * Queue state maps onto the button: failed gives retry, paused gives resume, and queued,
     * preparing, downloading or verifying give a progress label and a not-ready button; anything
     * else gives download. Progress is in MiB, e.g. done 3145728 of total 10485760 shows "3.00 /
     * 10.00 MiB". An installed package reruns actions(), and engine blockers override the queue
     * state.
     */
    private void updateQueueAction(){ if(queueReading||selected==null||manifest==null||primary==null)return; final String packageId=manifest.optString("id"); if(Packages.installed(this,packageId))return; queueReading=true; io.execute(()->{ try{ JSONObject value=DownloadQueue.get(this).find(Store.prefs(this).getString("account",""),packageId); runOnUiThread(()->{queueReading=false; if(isDestroyed()||value==null||selected==null||!packageId.equals(id(selected)))return; if(Packages.installed(this,packageId)){actions(selected);return;} String blocked=GameEngine.unavailable(this,manifest); if(!blocked.isEmpty()){setPrimaryReady(false);primary.setText("Indisponível");availability.setText(blocked);refreshActionMenu();return;} String state=value.optString("state"); boolean active=state.equals("queued")||state.equals("preparing")||state.equals("downloading")||state.equals("verifying"); primary.setText(state.equals("failed")?"Tentar novamente":state.equals("paused")?"Retomar":active?DownloadRuntime.label(state)+"…":"Baixar"); setPrimaryReady(!active&&manifest!=null&&GameEngine.unavailable(this,manifest).isEmpty()); availability.setText(active?DownloadRuntime.label(state)+" · "+String.format(Locale.ROOT,"%.2f / %.2f MiB",value.optLong("done")/1048576.0,value.optLong("total")/1048576.0):value.optString("message")); }); }catch(Exception ignored){runOnUiThread(()->queueReading=false);} }); }
    private void setPrimaryReady(boolean ready){
        // The button stays enabled and focusable in every state; primaryReady decides in primary()
        // whether a press acts or explains.
        primaryReady = ready; primary.setEnabled(true); primary.setFocusable(true);
    }
    private void explainPrimary(){
        // The current availability text serves as the reason, with a fallback message when nothing
        // has been resolved yet.
        String reason = availability == null ? "" : availability.getText().toString();
        if (reason.isEmpty()) reason = "Aguarde a verificação do jogo e de suas dependências.";
        new UsbDialogs.Builder(this).setTitle(primary.getText()).setMessage(reason)
            .setPositiveButton("Voltar", null).show();
    }
    private void primary(){
        // Decision order: not ready explains; a preparable plan without a manifest prepares; a
        // manifest with an engine blocker is marked unavailable; Continuar or Jogar on a package
        // that is not installed rechecks with actions(); an installed package opens the game menu;
        // otherwise DownloadService starts, in foreground mode on API 26 and later.
        if (!primaryReady) { explainPrimary(); return; }
        if(selected!=null&&manifest==null&&preparation!=null&&preparation.optBoolean("can_prepare")){prepareSelected(selected);return;}
        if(selected!=null&&manifest!=null){ String blocker=GameEngine.unavailable(this,manifest); if(!blocker.isEmpty()){setPrimaryReady(false);primary.setText("Indisponível");availability.setText(blocker);explainPrimary();return;} String packageId=manifest.optString("id"); if(!Packages.installed(this,packageId)&&(primary.getText().toString().equals("Continuar")||primary.getText().toString().equals("Jogar"))){actions(selected);return;} if(Packages.installed(this,packageId))gameMenu(); else { Intent service=new Intent(this,DownloadService.class).putExtra("game",packageId); if(Build.VERSION.SDK_INT>=26)startForegroundService(service); else startService(service);} } }
    /**
     * Saves navigation and writes the launch time under recent:<account>:<package> before starting
     * the player. A negative loadSlot adds the batteryOnly extra, a positive one adds loadSlot,
     * and zero adds neither.
     */
    private void launchSelected(int loadSlot){if(manifest==null||!primaryReady){explainPrimary();return;}final String packageId=manifest.optString("id");remember();Store.prefs(this).edit().putLong("recent:"+Store.prefs(this).getString("account","")+":"+packageId,System.currentTimeMillis()).apply();LoadingScene.prepare(packageId,launchArtwork,selected.optString("title"));music.game();preview.stop();Intent launch=new Intent(this,PlayerActivity.class).putExtra("game",packageId);if(loadSlot<0)launch.putExtra("batteryOnly",true);else if(loadSlot>0)launch.putExtra("loadSlot",loadSlot);startActivity(launch);}
    private ArrayAdapter<String> actionMenuAdapter;private AlertDialog actionMenu;
    /**
     * A clicked position is mapped through actionMenuCodes. The primary entry on an installed
     * package launches with slot -1, so batteryOnly is set. Removal asks for confirmation, then
     * deletes the package and its queue entry inside DownloadRuntime.cleanup on a worker before
     * rechecking actions.
     */
    private void gameMenu(){if(selected==null)return;actionMenuGame=selected.optString("id");actionMenuAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,new ArrayList<>()){@Override public boolean areAllItemsEnabled(){return true;}@Override public boolean isEnabled(int position){return true;}};refreshActionMenu();actionMenu=new UsbDialogs.Builder(this).setTitle(selected.optString("title")).setAdapter(actionMenuAdapter,(dialog,position)->{final int action=actionMenuCodes.get(position);if(action>=10){launchSelected(action-10);}else if(action==0){if(manifest!=null&&Packages.installed(this,manifest.optString("id")))launchSelected(-1);else primary();}else if(action==1)toggleFavorite();else if(action==3)addToCollection();else if(action==2&&manifest!=null){final String packageId=manifest.optString("id");new UsbDialogs.Builder(this).setMessage("Remover somente o jogo baixado? O progresso será preservado.").setPositiveButton("Remover",(removeDialog,choice)->io.execute(()->{try{DownloadRuntime.cleanup(()->{Packages.remove(this,packageId);DownloadQueue.get(this).remove(Store.prefs(this).getString("account",""),packageId);});runOnUiThread(()->{if(!isDestroyed())actions(selected);});}catch(Exception error){runOnUiThread(()->availability.setText(UserErrors.message(error)));}})).setNegativeButton("Cancelar",null).show();}}).show();}
    /**
     * Carousel cards are transparent when idle and outlined when focused or pressed.
     */
    private StateListDrawable carouselFocus(){StateListDrawable state=new StateListDrawable();GradientDrawable active=new GradientDrawable();active.setColor(0x2213abff);active.setStroke(dp(2),0xff91dcff);active.setCornerRadius(dp(8));state.addState(new int[]{android.R.attr.state_focused},active);state.addState(new int[]{android.R.attr.state_pressed},active);state.addState(new int[]{},new android.graphics.drawable.ColorDrawable(0));DialogFocusOutline.preserve(state);return state;}
    /**
     * Tools and collections open dialogs instead of a list; suggestions shows an explanation toast
     * and then opens the list.
     */
    private void openEntry(){resetExitBack();String id=system.optString("id"); if(id.equals("section:tools")){options();return;} if(id.equals("section:collections")){collections();return;} if(id.equals("section:suggestions"))Toast.makeText(this,"Sugestões do último console jogado. Sem histórico: catálogo em ordem alfabética.",Toast.LENGTH_LONG).show(); showGames(false);}
    /**
     * Item positions are fixed: 0 usage mode, 1 controls, 2 media, 3 account, 4 storage through
     * the final else, 5 graphics submenu, 6 update. Settings that change layout recreate the
     * activity.
     */
    private void options(){ new UsbDialogs.Builder(this).setTitle("Opções · LorroRex Games").setItems(new String[]{"TV / Celular e controles touch","Controles físicos","Música e prévias","Conta e acesso","Armazenamento e downloads","Gráficos: Original / Leve / HD","Atualização"},(dialog,position)->{if(position==6)startActivity(new Intent(this,UpdateActivity.class));else if(position==5){new UsbDialogs.Builder(this).setTitle("Configurações gráficas").setItems(new String[]{"Perfil: Original / Leve / HD","Modo de exibição"},(restDialog,choice)->{if(choice==0)PerformanceMode.settings(this,this::recreate);else DisplayMode.show(this,this::recreate);}).setNegativeButton("Voltar",null).show();}else if(position==0)UsageMode.settings(this,this::recreate);else if(position==1)startActivity(new Intent(this,ControlsActivity.class));else if(position==2)mediaSettings();else if(position==3)AccountUi.show(this,io,this::logout);else startActivity(new Intent(this,StorageActivity.class));}).setNegativeButton("Voltar",null).show();}
    /**
     * Personal collections are string sets stored under this prefix followed by the collection
     * name.
     */
    private String collectionPrefix(){return "collection:"+Store.prefs(this).getString("account","")+":";}
    /**
     * Names are trimmed and must be 1 to 80 characters; an existing collection of the same name is
     * left as it is, and after still runs for any valid name.
     */
    private void newCollection(Runnable after){EditText name=new EditText(this);name.setSingleLine();new UsbDialogs.Builder(this).setTitle("Nova coleção pessoal").setView(name).setPositiveButton("Criar",(dialog,choice)->{String value=name.getText().toString().trim();if(!value.isEmpty()&&value.length()<=80){String key=collectionPrefix()+value;if(!Store.prefs(this).contains(key))Store.prefs(this).edit().putStringSet(key,new LinkedHashSet<>()).apply();after.run();}else Toast.makeText(this,"Use um nome de 1 a 80 caracteres",Toast.LENGTH_LONG).show();}).setNegativeButton("Cancelar",null).show();}
    /**
     * Official collections from the theme come first, then personal ones from preference keys
     * under the account prefix in sorted order, each turned into a "personal:" entry with its
     * game_ids. Picking one replaces system and opens its list at the first page; creating a
     * collection reopens this dialog.
     */
    private void collections(){io.execute(()->{try{JSONArray official=FrontCatalog.cached(this,"/v1/library/theme").getJSONArray("collections");List<JSONObject> entries=new ArrayList<>();List<String> labels=new ArrayList<>();for(int i=0;i<official.length();i++){JSONObject item=official.getJSONObject(i);entries.add(item);labels.add(item.getString("title")+" · "+item.getJSONArray("game_ids").length());}for(String key:new TreeSet<>(Store.prefs(this).getAll().keySet()))if(key.startsWith(collectionPrefix())){String title=key.substring(collectionPrefix().length());Set<String> ids=Store.prefs(this).getStringSet(key,Collections.emptySet());entries.add(new JSONObject().put("id","personal:"+title).put("title",title).put("game_ids",new JSONArray(ids)));labels.add(title+" · pessoal · "+ids.size());}runOnUiThread(()->{if(isDestroyed())return;new UsbDialogs.Builder(this).setTitle("Coleções").setItems(labels.toArray(new String[0]),(dialog,position)->{system=entries.get(position);query="";mode="all";page=0;selection=0;showGames(false);}).setPositiveButton("Criar coleção",(dialog,position)->newCollection(this::collections)).setNegativeButton("Voltar",null).show();});}catch(Exception error){runOnUiThread(()->Toast.makeText(this,UserErrors.message(error),Toast.LENGTH_LONG).show());}});}
    /**
     * Choosing a collection toggles the selected game: a present id is removed and an absent one
     * added. The stored set is copied before editing and written back as a new set. With no
     * collections yet, creation is offered first and this dialog reopens afterwards.
     */
    private void addToCollection(){ if(selected==null)return; String gameId=id(selected); List<String> keys=new ArrayList<>(); List<String> names=new ArrayList<>(); for(String key:new TreeSet<>(Store.prefs(this).getAll().keySet())) if(key.startsWith(collectionPrefix())){keys.add(key);names.add(key.substring(collectionPrefix().length()));} if(keys.isEmpty()){newCollection(this::addToCollection);return;} new UsbDialogs.Builder(this).setTitle("Coleção pessoal · adicionar/remover").setItems(names.toArray(new String[0]),(dialog,position)->{Set<String> values=new LinkedHashSet<>(Store.prefs(this).getStringSet(keys.get(position),Collections.emptySet()));boolean removed=values.remove(gameId);if(!removed)values.add(gameId);Store.prefs(this).edit().putStringSet(keys.get(position),values).apply();Toast.makeText(this,removed?"Removido da coleção":"Adicionado à coleção",Toast.LENGTH_SHORT).show();}).setNeutralButton("Nova coleção",(dialog,position)->newCollection(this::addToCollection)).setNegativeButton("Cancelar",null).show(); }
    /**
     * Nothing is saved until Salvar. The volume bar runs 0 to 100 and is stored as 0 to 1, e.g. 65
     * becomes 0.65.
     */
    private void mediaSettings(){LinearLayout content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);CheckBox music=new CheckBox(this);music.setText("Música ambiente");music.setChecked(this.music.enabled());content.addView(music);content.addView(text(this.music.trackCount()+" trilhas • "+this.music.status(),14));SeekBar volume=new SeekBar(this);volume.setMax(100);volume.setProgress((int)(this.music.volume()*100));content.addView(volume);CheckBox video=new CheckBox(this);video.setText("Prévias de vídeo quando disponíveis (sempre sem áudio)");video.setChecked(Store.prefs(this).getBoolean("catalog_video",false));content.addView(video);content.addView(text("Sons de navegação: nenhum recurso associado. As trilhas antigas são referência local, sem autorização comercial confirmada.",12));CheckBox startupSound=new CheckBox(this);startupSound.setText("Som da introdução");startupSound.setChecked(Store.prefs(this).getBoolean("startup_intro_sound",true));content.addView(startupSound);new UsbDialogs.Builder(this).setTitle("Música e prévias • cache de música 64 MiB").setView(content).setPositiveButton("Salvar",(dialog,choice)->{Store.prefs(this).edit().putBoolean("startup_intro_sound",startupSound.isChecked()).apply();this.music.configure(music.isChecked(),volume.getProgress()/100f);Store.prefs(this).edit().putBoolean("catalog_video",video.isChecked()).apply();if(selected!=null)details(selected);}).setNegativeButton("Cancelar",null).show();}
    /**
     * Fallback stage drawn in proportions of the view: a 32 px grid, then a diagonal gradient band
     * between fixed fractions of the width. A simple gamepad shape is added on the right only
     * while controller is true.
     */
    private static final class DiagonalScene extends View { private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); boolean controller=true; DiagonalScene(Context context){super(context);} @Override protected void onDraw(Canvas canvas){ float w=getWidth(),h=getHeight(); canvas.drawColor(0xff101b35); p.setColor(0xff293a64); for(int x=0;x<w;x+=32)canvas.drawLine(x,0,x,h,p); for(int y=0;y<h;y+=32)canvas.drawLine(0,y,w,y,p); Path path=new Path(); path.moveTo(w*.38f,0); path.lineTo(w*.84f,0); path.lineTo(w*.67f,h); path.lineTo(w*.22f,h); path.close(); p.setShader(new LinearGradient(0,0,w,h,0xff484594,0xff1b756b,Shader.TileMode.CLAMP)); canvas.drawPath(path,p); p.setShader(null); if(!controller)return; p.setColor(0xffe7eaf3); canvas.drawRoundRect(w*.73f,h*.50f,w*.97f,h*.72f,40,40,p); p.setColor(0xff273149); canvas.drawRect(w*.77f,h*.56f,w*.79f,h*.66f,p); canvas.drawRect(w*.75f,h*.59f,w*.81f,h*.63f,p); p.setColor(0xff58dfb3); canvas.drawCircle(w*.91f,h*.56f,h*.025f,p); p.setColor(0xffc47bdf); canvas.drawCircle(w*.94f,h*.62f,h*.025f,p); }}
}
