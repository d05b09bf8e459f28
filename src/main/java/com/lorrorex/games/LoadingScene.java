/*
 * Builds a full-screen loading view from game artwork, a title caption along the bottom and a
 * brand logo. When no game image was handed over, it tries to fill in console artwork from local
 * caches. A caller first calls prepare with the game's id, image view and title; take then builds
 * the scene, uses that data only if the ids match, and clears it. rememberConsoles saves a
 * per-account, per-device index of console media for recoverConsole to read later, and
 * recoverConsole falls back to cached catalog pages when no index exists.
 */
package com.lorrorex.games;

/** Opaque loading screen shown while a game starts. */
final class LoadingScene extends android.widget.FrameLayout {
    /**
     * One-shot handoff from prepare to take: only the latest prepare is kept, and take always
     * clears it.
     */
    private static String game = "";
    private static android.graphics.Bitmap pending;
    private static String title = "";
    private android.widget.ImageView art;
    private android.widget.ImageView brand;
    private boolean hasArtwork;

    /**
     * Each account and device pair gets its own index file, named by the SHA of a string that
     * combines both prefs values.
     */
    private static java.io.File consoleIndex(android.content.Context context) throws Exception {
        return Store.file(context, "loading-consoles/" + Store.sha((
                "https://panel.example:" + Store.prefs(context).getString("account", "") + ":" +
                Store.prefs(context).getString("device", "")).getBytes("UTF-8")) + ".json");
    }

    static void rememberConsoles(android.content.Context context, org.json.JSONArray systems) {
        try {
            org.json.JSONArray kept = new org.json.JSONArray();
            for (int i = 0; i < systems.length(); i++) {
                org.json.JSONObject system = systems.getJSONObject(i);
                String key = system.optString("system_key");
                // An entry without system_key falls back to the id after its six-character
                // "cloud:" prefix, so "cloud:snes" yields "snes".
                if (key.isEmpty() && system.optString("id").startsWith("cloud:")) {
                    key = system.optString("id").substring(6);
                }
                // Only entries with both a key and a media object are kept, because recoverConsole
                // matches on the key and reads the media.
                if (!key.isEmpty() && system.optJSONObject("media") != null) {
                    kept.put(new org.json.JSONObject()
                            .put("id", system.optString("id")).put("system_key", key)
                            .put("media", system.getJSONObject("media")));
                }
            }
            // Nothing is written when no entry qualifies, so an empty or media-less list leaves
            // the previous index in place. The write goes through Store.atomic, and any failure is
            // only logged.
            if (kept.length() > 0) Store.atomic(consoleIndex(context),
                    new org.json.JSONObject().put("systems", kept).toString().getBytes("UTF-8"));
        } catch (Exception exception) {
            android.util.Log.w("LoadingScene", "Could not retain console associations", exception);
        }
    }

    static void prepare(String gameId, android.widget.ImageView source, String gameTitle) {
        game = gameId;
        title = gameTitle;
        // The image is captured only when the view currently shows a BitmapDrawable. Any other
        // drawable, or a null view, leaves nothing pending.
        pending = source != null && source.getDrawable() instanceof android.graphics.drawable.BitmapDrawable ?
                ((android.graphics.drawable.BitmapDrawable) source.getDrawable()).getBitmap() : null;
    }

    static LoadingScene take(android.content.Context context, String gameId) {
        // A mismatched id still clears the pending data, so artwork prepared for another game
        // never carries over.
        LoadingScene scene = new LoadingScene(context, gameId.equals(game) ? pending : null,
                gameId.equals(game) ? title : "");
        pending = null;
        game = "";
        title = "";
        return scene;
    }

    private LoadingScene(
            android.content.Context context, android.graphics.Bitmap bitmap, String gameTitle) {
        super(context);
        setBackgroundColor(0xFF080F20);
        setFocusable(false);
        art = new android.widget.ImageView(context);
        hasArtwork = bitmap != null;
        if (bitmap != null) art.setImageBitmap(bitmap);
        art.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        // Artwork fills the whole view (-1 is MATCH_PARENT), and FIT_CENTER keeps its aspect
        // ratio.
        addView(art, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        brand = BrandLogo.view(context);
        android.graphics.drawable.GradientDrawable brandBackground =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0xFF182E64, 0xFF080F25 });
        brandBackground.setStroke(1, 0xFF6C9EDC);
        brand.setBackground(brandBackground);
        // Added at 1x1 only as a placeholder; onLayout sets its real bounds.
        addView(brand, new LayoutParams(1, 1));

        android.widget.TextView label = new android.widget.TextView(context);
        label.setText(gameTitle.isEmpty() ? "Preparando jogo…" : gameTitle + "\nPreparando jogo…");
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(18);
        label.setGravity(android.view.Gravity.CENTER);
        label.setBackgroundColor(0xDF080F20);
        // Converts 12 dp to pixels; at density 2.0 the padding is 24 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    /**
     * Does the file reads and decoding on the calling thread, then hands the bitmap to the UI
     * thread through post. Does nothing once artwork exists.
     */
    void recoverConsole(android.content.Context context, String systemKey) {
        if (hasArtwork) return;
        try {
            java.io.File index = consoleIndex(context);
            // If the index file exists, it alone supplies the systems and no theme is read.
            // Otherwise the cached systems and theme catalog pages are used, and the method
            // returns if no systems data is available.
            org.json.JSONObject systems = index.isFile() ? Store.json(index) :
                    cachedCatalog(context, "/v1/library/systems");
            org.json.JSONObject artwork = index.isFile() ? null :
                    cachedCatalog(context, "/v1/library/theme");
            if (systems == null) return;
            org.json.JSONArray entries = systems.optJSONArray("systems");
            if (entries == null) return;
            for (int i = 0; i < entries.length(); i++) {
                org.json.JSONObject system = entries.getJSONObject(i);
                if (!systemKey.equals(system.optString("system_key"))) continue;
                // A theme entry with the same id replaces the catalog entry, so the theme's media
                // takes precedence.
                if (artwork != null) {
                    org.json.JSONArray themeEntries = artwork.optJSONArray("entries");
                    if (themeEntries != null) for (int j = 0; j < themeEntries.length(); j++) {
                        org.json.JSONObject themed = themeEntries.getJSONObject(j);
                        if (system.optString("id").equals(themed.optString("id"))) {
                            system = themed;
                            break;
                        }
                    }
                }
                org.json.JSONObject media = system.optJSONObject("media");
                if (media == null) continue;
                // Prefers the composition image, then the background; entries with neither are
                // skipped.
                org.json.JSONObject selected = media.optJSONObject("composition");
                if (selected == null) selected = media.optJSONObject("background");
                if (selected == null) continue;
                // Media cache names are the SHA of account, device, path and the optional sha256.
                // The file is looked up first under home-media-v1, then under media-v2.
                String name = Store.sha((
                        Store.prefs(context).getString("account", "") + ":" +
                        Store.prefs(context).getString("device", "") + ":" +
                        selected.getString("path") + selected.optString("sha256", ""))
                        .getBytes("UTF-8")) + ".media";
                java.io.File file = Store.file(context, "home-media-v1/" + name);
                if (!file.isFile()) file = Store.file(context, "media-v2/" + name);
                if (!file.isFile()) continue;
                android.graphics.BitmapFactory.Options options =
                        new android.graphics.BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side fits within 2560 pixels. A
                // 6000-pixel side goes 6000, 3000, 1500 and ends at 4. If the bounds pass cannot
                // read the file, the dimensions are negative and the loop leaves 1.
                while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2560) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                android.graphics.Bitmap recovered =
                        android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
                if (recovered != null) {
                    post(() -> {
                        // Rechecked on the UI thread because the view may have been detached, or
                        // given artwork, after the post was queued.
                        if (isAttachedToWindow() && !hasArtwork) {
                            art.setImageBitmap(recovered);
                            hasArtwork = true;
                        }
                    });
                    // Stops at the first decoded image; a failed decode moves on to later matching
                    // entries.
                    return;
                }
            }
        } catch (Exception exception) {
            android.util.Log.w("LoadingScene", "Console cache unavailable", exception);
        }
    }

    private static org.json.JSONObject cachedCatalog(android.content.Context context, String path)
            throws Exception {
        // Catalog pages are read under the key FrontCatalog.cached writes them with.
        java.io.File file = Store.file(context, "front-pages-v3/" + Store.sha((
                "https://catalog.example:" + Store.prefs(context).getString("account", "") + ":" +
                Store.prefs(context).getString("device", "") + path).getBytes("UTF-8")) + ".json");
        return file.isFile() ? Store.json(file) : null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (brand == null) return;
        float width = right - left;
        float height = bottom - top;
        // Places the logo in a 1280x720 reference frame that is scaled uniformly and centered. In
        // a 1920x1080 view the scale is 1.5, so the logo sits at x 1648, y 6 and measures 207 by
        // 141 pixels.
        float scale = Math.min(width / 1280f, height / 720f);
        int x = (int) ((width - 1280f * scale) / 2f) + (int) (1099f * scale);
        int y = (int) ((height - 720f * scale) / 2f) + (int) (4f * scale);
        brand.setPadding((int) (6f * scale), (int) (5f * scale), (int) (6f * scale), (int) (5f * scale));
        brand.layout(x, y, x + (int) (138f * scale), y + (int) (94f * scale));
    }
}
