/*
 * Shows a full-screen, non-cancelable picker for choosing between TV and phone/tablet use. The
 * choice is saved as usage_mode, and then either the caller's callback runs or the host activity
 * is recreated. The choice not yet confirmed lives in pending, which is seeded from preferences
 * and carried across recreation through the saved bundle. onCreateDialog builds the views once.
 * arrange re-lays them out whenever the root's size changes, and refresh repaints selection and
 * focus after every click or focus change.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class DeviceModeDialog extends DialogFragment {
    private static final String TAG = "device-mode-choice";
    private LinearLayout panel, cards;
    private Button confirm;
    /**
     * confirmed is not saved in the bundle. A dialog restored by the system has no callback until
     * show is called again, and confirming then falls back to recreating the activity.
     */
    private Runnable confirmed;
    /**
     * Holds "tv", "mobile" or "". It is empty until a stored or tapped choice exists, and while it
     * is empty CONFIRMAR stays disabled.
     */
    private String pending = "";
    private final LinearLayout[] options = new LinearLayout[2];
    private final TextView[] indicators = new TextView[2];

    public static void show(Activity activity, Runnable afterConfirm) {
        DeviceModeDialog existing = (DeviceModeDialog)activity.getFragmentManager().findFragmentByTag(TAG);
        // An instance already attached under TAG, for example one restored after rotation, only
        // gets its callback replaced, so two pickers never stack.
        if(existing != null) { existing.confirmed = afterConfirm; return; }
        DeviceModeDialog dialog = new DeviceModeDialog();
        dialog.confirmed = afterConfirm;
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Back presses and outside taps can't close the picker. The only way out is confirming a
        // choice.
        setCancelable(false);
        // On a fresh start the stored mode preselects a card. After recreation, the unconfirmed
        // choice from onSaveInstanceState wins.
        pending = saved == null ? Store.prefs(getActivity()).getString("usage_mode", "")
            : saved.getString("pending", "");
    }
    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pending", pending);
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color) {
        TextView v = new TextView(getActivity());
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        return v;
    }
    private GradientDrawable shape(int fill, int stroke, int width, int radius) {
        GradientDrawable out = new GradientDrawable();
        out.setColor(fill);
        out.setCornerRadius(dp(radius));
        out.setStroke(dp(width), stroke);
        // Registering the background tells DialogFocusOutline to skip views that use it, because
        // these cards and the button draw their own focus stroke.
        DialogFocusOutline.preserve(out);
        return out;
    }

    @Override public Dialog onCreateDialog(Bundle saved) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Material_NoActionBar);
        UsbDialogs.track(dialog, getActivity());
        dialog.setTitle("Selecione seu tipo de dispositivo");
        ScrollView root = new ScrollView(getActivity()) {
            @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
                super.onSizeChanged(w, h, oldW, oldH);
                // Layout-param changes are posted rather than applied inside onSizeChanged, so
                // they run after the current layout pass and trigger a new one.
                post(() -> arrange(w, h));
            }
        };
        root.setFillViewport(true);
        root.setBackgroundColor(0xff101113);
        root.setClipToPadding(false);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        LinearLayout centered = new LinearLayout(getActivity());
        centered.setGravity(Gravity.CENTER);
        centered.setOrientation(LinearLayout.VERTICAL);
        panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        centered.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(centered, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView titleView = text("Selecione seu tipo de dispositivo", 26, 0xffffffff);
        panel.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView body = text(
            "Escolha como você vai usar o LorroRex Games. Você poderá alterar essa opção depois nas configurações.",
            16, 0xffaaadb3);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(22); bodyParams.bottomMargin = dp(24);
        panel.addView(body, bodyParams);

        cards = new LinearLayout(getActivity());
        cards.setGravity(Gravity.CENTER);
        panel.addView(cards, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String[] titles = {"TV / TV Box", "Celular / Tablet"};
        int[] icons = {R.drawable.device_tv, R.drawable.device_phone};
        for(int i = 0; i < 2; i++) {
            final int index = i;
            LinearLayout option = new LinearLayout(getActivity());
            options[i] = option;
            option.setId(View.generateViewId());
            option.setOrientation(LinearLayout.VERTICAL);
            option.setGravity(Gravity.CENTER);
            option.setPadding(dp(12), dp(12), dp(12), dp(12));
            option.setFocusable(true); option.setClickable(true);
            option.setContentDescription(titles[i]);
            if(Build.VERSION.SDK_INT >= 26) option.setDefaultFocusHighlightEnabled(false);
            ImageView icon = new ImageView(getActivity());
            icon.setImageResource(icons[i]);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            option.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
            indicators[i] = text("○", 24, 0xffffffff);
            indicators[i].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams indicator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
            indicator.topMargin = dp(8);
            option.addView(indicators[i], indicator);
            TextView label = text(titles[i], 18, 0xffffffff);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            option.addView(label);
            // A tap only records the choice and repaints. Nothing is saved until CONFIRMAR is
            // pressed.
            option.setOnClickListener(v -> { pending = index == 0 ? "tv" : "mobile"; refresh(); });
            // The focus ring is part of the card background, so focus changes must also rebuild
            // the backgrounds.
            option.setOnFocusChangeListener((v, focused) -> refresh());
            cards.addView(option);
        }
        confirm = new Button(getActivity());
        confirm.setId(View.generateViewId());
        confirm.setText("CONFIRMAR");
        confirm.setTextSize(15);
        confirm.setTextColor(0xffffffff);
        confirm.setAllCaps(false);
        confirm.setOnFocusChangeListener((v, focused) -> refresh());
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(dp(240), dp(48));
        confirmParams.topMargin = dp(24);
        panel.addView(confirm, confirmParams);
        // A click with no choice does nothing. The host and callback are captured before dismiss,
        // so they don't depend on the fragment staying attached afterwards.
        confirm.setOnClickListener(v -> {
            if(pending.isEmpty()) return;
            Store.prefs(getActivity()).edit().putString("usage_mode", pending).apply();
            Activity host = getActivity();
            Runnable action = confirmed;
            dismiss();
            if(action != null) action.run(); else host.recreate();
        });
        TextView footer = text("LorroRex Games", 12, 0xff737780);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(22);
        panel.addView(footer, footerParams);
        dialog.setContentView(root);
        // Paints the initial state: the preselected card and a dimmed CONFIRMAR when pending is
        // empty.
        refresh();
        return dialog;
    }

    private void arrange(int screenW, int screenH) {
        // Size callbacks can come before the views exist or with a zero width. Those calls are
        // ignored and a later size change does the layout.
        if(cards == null || screenW == 0) return;
        boolean portrait = screenW <= screenH;
        // Example at density 2 on a 1920×1080 px screen: available = 1920−96 = 1824, panel =
        // min(1280, 1824) = 1280, and landscape cards get min(400, (1280−56)/2 = 612) = 400 px
        // each.
        int available = Math.max(1, screenW - dp(48));
        int panelWidth = Math.min(dp(640), available);
        panel.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        cards.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams confirmParams = (LinearLayout.LayoutParams)confirm.getLayoutParams();
        confirmParams.width = Math.min(dp(240), panelWidth);
        confirm.setLayoutParams(confirmParams);
        for(int i = 0; i < options.length; i++) {
            // In portrait, a card spans up to 320dp of the panel. In landscape, two cards with 7dp
            // side margins share the panel, and each card is capped at 200dp.
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                portrait ? Math.min(dp(320), panelWidth) : Math.min(dp(200),
                    Math.max(1, (panelWidth - dp(28)) / 2)),
                LinearLayout.LayoutParams.WRAP_CONTENT);
            options[i].setMinimumHeight(dp(portrait ? 160 : 176));
            if(portrait) {
                if(i == 1) cardParams.topMargin = dp(14);
            } else {
                cardParams.leftMargin = dp(7); cardParams.rightMargin = dp(7);
            }
            options[i].setLayoutParams(cardParams);
            // In portrait, D-pad down moves from the TV card to the phone card and then to
            // CONFIRMAR. In landscape, down goes straight to CONFIRMAR from either card.
            options[i].setNextFocusDownId(portrait ? (i == 0 ? options[1].getId()
                : confirm.getId()) : confirm.getId());
            // Directions that point back at the same card keep focus there rather than letting it
            // escape to unrelated views.
            options[i].setNextFocusUpId(portrait && i == 1
                ? options[0].getId() : options[i].getId());
            options[i].setNextFocusRightId(portrait ? options[i].getId() : options[1].getId());
            options[i].setNextFocusLeftId(portrait ? options[i].getId() : options[0].getId());
        }
        // Focus is placed only when none of the three controls already holds it, so a relayout
        // doesn't steal the user's focus.
        if(!options[0].hasFocus() && !options[1].hasFocus() && !confirm.hasFocus())
            options["mobile".equals(pending) ? 1 : 0].requestFocus();
    }

    private void refresh() {
        // Focus listeners on the cards can fire before the button exists. Until then there is
        // nothing consistent to paint.
        if(confirm == null) return;
        // Moving up from CONFIRMAR returns to the selected card, or to the TV card when nothing or
        // TV is chosen; set on every repaint, so it follows each new choice.
        confirm.setNextFocusUpId(options["mobile".equals(pending) ? 1 : 0].getId());
        for(int i = 0; i < 2; i++) {
            String value = i == 0 ? "tv" : "mobile";
            boolean selected = value.equals(pending);
            options[i].setSelected(selected);
            indicators[i].setText(selected ? "◉" : "○");
            // The outer layer's stroke is transparent unless the card is focused. The 4dp inset
            // below keeps the blue or grey selection marker inside that ring.
            GradientDrawable base = shape(0,
                options[i].hasFocus() ? 0xfff0f2f5 : 0, 1, 14);
            GradientDrawable marker = shape(0xff121416,
                selected ? 0xff269dff : 0xff3d4147, 1, 10);
            LayerDrawable fill = new LayerDrawable(new Drawable[] { base, marker });
            fill.setLayerInset(1, dp(4), dp(4), dp(4), dp(4));
            options[i].setBackground(fill);
        }
        // Disabling as well as dimming means a D-pad press on an empty choice can't reach the
        // click handler.
        confirm.setEnabled(!pending.isEmpty());
        confirm.setAlpha(pending.isEmpty() ? .45f : 1f);
        confirm.setBackground(shape(0xff4c5159, confirm.hasFocus() ? 0xffffffff : 0, 2, 7));
    }

    @Override public void onStart() {
        super.onStart();
        Window w = getDialog().getWindow();
        if(w != null) {
            // Width and height of −1 (MATCH_PARENT) make the dialog window fill the screen. The
            // bar colours match the root background.
            w.setLayout(-1, -1);
            w.setStatusBarColor(0xff101113);
            w.setNavigationBarColor(0xff101113);
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
