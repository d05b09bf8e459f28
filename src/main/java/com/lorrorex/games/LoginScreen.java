/*
 * Builds a full-screen login form whose layout density is recomputed for the device before any
 * view exists. formContext wraps the caller's context with the app theme and an overridden
 * densityDpi from formDensity, and every child view and every dp() size then inherits that scale.
 * A background image sits under a padded ScrollView that centres a width-capped panel holding a
 * logo, user and password fields, an enter button and a status line. Field and button backgrounds
 * come from states(), and the panel itself is painted by PanelSurface.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The four views declared at the bottom are final and assigned once in the constructor, so callers
 * can read input and write status after construction.
 */
final class LoginScreen extends FrameLayout {
    /**
     * Upper bound for the panel width, in form dp.
     */
    private static final float FORM_BASE_DP = 520f;
    private static final float TV_SHORT_DP = 540f;
    private static final float TV_LONG_DP = 960f;
    private static final float PHONE_BASE_DP = 360f;

    /**
     * The television check accepts the leanback feature, the television feature string, or a
     * television UI mode, so any one of them switches to TV scaling.
     */
    private static Context formContext(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        PackageManager packages = c.getPackageManager();
        boolean television = packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packages.hasSystemFeature("android.hardware.type.television")
                || (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        float factor = formDensity(metrics.widthPixels, metrics.heightPixels,
                metrics.density, television);
        Configuration configuration = new Configuration();
        // A factor of 2.0 gives round(2.0 * 160) = 320 dpi; the max keeps the value at 1 or more
        // if the factor rounds to zero.
        configuration.densityDpi = Math.max(1, Math.round(factor * DisplayMetrics.DENSITY_DEFAULT));
        ContextThemeWrapper context = new ContextThemeWrapper(c, R.style.RutraTheme);
        // An override configuration has to be applied before the wrapper's resources or theme are
        // first used, which is why it happens right after construction.
        context.applyOverrideConfiguration(configuration);
        return context;
    }

    /**
     * Reads the density of this view's own resources, which carry the overridden densityDpi, so
     * every size in the form follows formDensity.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    LoginScreen(Context c) {
        // Passing the wrapped context to super means getContext() below returns it, and every
        // child view inherits the overridden density and theme.
        super(formContext(c));
        Context context = getContext();
        ImageView background = new ImageView(context);
        background.setImageResource(R.drawable.lorrorex_login_scene);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(20), dp(20), dp(20), dp(20));
        // The listener rebuilds the padding as the 20 dp base plus each system inset, and returns
        // the insets unconsumed so they still reach the children.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(20) + insets.getSystemWindowInsetLeft(),
                    dp(20) + insets.getSystemWindowInsetTop(),
                    dp(20) + insets.getSystemWindowInsetRight(),
                    dp(20) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout place = new LinearLayout(context);
        place.setGravity(Gravity.CENTER);
        place.setOrientation(LinearLayout.VERTICAL);
        // The child is wrap-content high, but fillViewport stretches it to the viewport when the
        // form is shorter, so the centre gravity centres the panel vertically.
        scroll.addView(place, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout panel = new LinearLayout(context) {
            // Caps the panel width so the form stays compact on wide screens.
            @Override
            protected void onMeasure(int width, int height) {
                // EXACTLY forces the smaller of the offered width and 520 dp. With 960 px offered
                // at density 3.0, the cap is 1560 px, so the panel gets 960 px.
                width = MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(width), dp(FORM_BASE_DP)),
                        MeasureSpec.EXACTLY);
                super.onMeasure(width, height);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        // The radius is already in pixels, and the density is passed separately so PanelSurface
        // can scale its stroke widths.
        panel.setBackground(new PanelSurface(dp(24),
                getResources().getDisplayMetrics().density));
        place.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.lorrorex_login_logo);
        logo.setContentDescription("Northwind Arcade");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        logo.setMaxHeight(dp(180));
        panel.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        user = field(context, "Usuário", false);
        password = field(context, "Senha", true);
        panel.addView(user, row());
        // The password field is added through the view returned by PasswordVisibility.wrap rather
        // than directly.
        panel.addView(PasswordVisibility.wrap(password), row());
        enter = new Button(context);
        enter.setId(View.generateViewId());
        enter.setText("ENTRAR");
        enter.setTextSize(20);
        // The list is checked in order: the disabled state gets the muted colour, and the empty
        // state set matches everything else with opaque white (-1).
        enter.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xffb6c7d6, -1}));
        enter.setBackground(states(true));
        panel.addView(enter, row());
        status = new TextView(context);
        status.setTextColor(0xffd4edff);
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, dp(12), 0, 0);
        panel.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // These focus links need the generated ids from field() and from the enter button; moving
        // down from enter wraps back to the user field.
        user.setNextFocusDownId(password.getId());
        user.setNextFocusForwardId(password.getId());
        password.setNextFocusUpId(user.getId());
        password.setNextFocusDownId(enter.getId());
        password.setNextFocusForwardId(enter.getId());
        enter.setNextFocusUpId(password.getId());
        enter.setNextFocusDownId(user.getId());
    }

    /**
     * Every row is full width, a fixed 56 dp high, with a 14 dp gap above it.
     */
    private LinearLayout.LayoutParams row() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        p.topMargin = dp(14);
        return p;
    }

    private EditText field(Context c, String hint, boolean secret) {
        EditText e = new EditText(c);
        e.setId(View.generateViewId());
        e.setSingleLine();
        e.setTextSize(20);
        e.setTextColor(-1);
        e.setHintTextColor(0xffc5e5ef);
        e.setHint(hint);
        e.setContentDescription(hint);
        e.setPadding(dp(18), 0, dp(18), 0);
        e.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        // The user field's Next action moves on to the password field, while Done ends input on
        // the password field.
        e.setImeOptions(secret ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        e.setBackground(states(false));
        Drawable icon = c.getDrawable(secret ? R.drawable.login_lock : R.drawable.login_user);
        // setCompoundDrawables uses the drawable's current bounds as they are, so without this
        // line the icon would have no size.
        icon.setBounds(0, 0, dp(24), dp(24));
        e.setCompoundDrawables(icon, null, null, null);
        e.setCompoundDrawablePadding(dp(14));
        return e;
    }

    /**
     * StateListDrawable picks the first entry whose states all match, so the order disabled,
     * pressed, focused, default matters, and the empty set must come last. Pressed and focused get
     * a 3 dp highlighted stroke. Only the enter button changes its gradient between pressed and
     * idle, while the fields keep one dark gradient in every enabled state.
     */
    private StateListDrawable states(boolean enter) {
        StateListDrawable s = new StateListDrawable();
        int[][] states = {new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_focused}, new int[0]};
        for (int i = 0; i < states.length; i++) {
            int[] colors = i == 0
                    ? new int[]{0xff283e51, 0xff203144}
                    : (enter
                            ? (i == 1 ? new int[]{0xff057ba6, 0xff073c79}
                                    : new int[]{0xff02a8d8, 0xff0751a3})
                            : new int[]{0xff0a1930, 0xff0b1428});
            GradientDrawable r = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            r.setCornerRadius(dp(13));
            r.setStroke(i == 1 || i == 2 ? dp(3) : dp(1),
                    i == 0 ? 0xff61798b : (i == 1 || i == 2 ? 0xff69f4ff : 0xff21bed8));
            s.addState(states[i], r);
        }
        DialogFocusOutline.preserve(s);
        return s;
    }

    /**
     * Fills a translucent vertical gradient round rect, then strokes a glow and a solid edge line
     * over it.
     */
    private static final class PanelSurface extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float radius;
        private final float density;
        private LinearGradient gradient;

        PanelSurface(float radius, float density) {
            this.radius = radius;
            this.density = density;
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            // The shader is rebuilt on every bounds change so the gradient always runs from the
            // current top to the current bottom.
            gradient = new LinearGradient(0, bounds.top, 0, bounds.bottom,
                    0xf5061427, 0xf5091022, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            // The widest glow stroke is 7 dp wide and reaches 3.5 dp outward, so a 4 dp inset
            // keeps it inside the bounds.
            rect.inset(4 * density, 4 * density);
            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // The shader is cleared so the strokes below are drawn in solid colours.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // Layered translucent strokes form a soft glow around the panel edge.
            for (int i = 3; i >= 1; i--) {
                // This draws widths of 7, 5 and 3 dp, widest first, each more opaque than the
                // last, so the glow gets stronger toward the edge.
                paint.setStrokeWidth((i * 2 + 1) * density);
                paint.setColor(i == 3 ? 0x092aeafa : (i == 2 ? 0x122aeafa : 0x242aeafa));
                canvas.drawRoundRect(rect, radius, radius, paint);
            }
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(0xff38ddeb);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        /**
         * TRANSLUCENT matches the partly transparent fill and glow colours.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    // On televisions the form is scaled to a 960x540 dp canvas; elsewhere the
    // density is lowered when the screen is narrower than 360 dp.
    static float formDensity(int width, int height, float density, boolean television) {
        if (television) {
            // A 1920x1080 px screen gives min(1920/960, 1080/540) = 2.0, so the 960x540 dp canvas
            // exactly fills it.
            return Math.min(width / TV_LONG_DP, height / TV_SHORT_DP);
        }
        // At 720 px wide with density 3.0, 720/360 = 2.0 wins. At 1080 px wide, 3.0 is kept
        // unchanged.
        return Math.min(density, width / PHONE_BASE_DP);
    }

    final EditText user;
    final EditText password;
    final Button enter;
    final TextView status;
}
