/*
 * Reads and sets the saved usage mode and touch-control preferences held in Store.prefs. mobile()
 * treats a missing key as TV, while ensure() uses the key's presence to decide whether a choice
 * must be asked for first. The settings dialog groups the touch auto-hide option with buttons that
 * open the performance and display dialogs, passing the same after callback along.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Context;
import android.view.InputDevice;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/** TV mode is the default; Mobile can be selected/changed explicitly. */
public final class UsageMode {

    public static boolean mobile(Context context) {
        // Any value other than mobile, including the missing-key default tv, counts as not mobile.
        return "mobile".equals(Store.prefs(context).getString("usage_mode", "tv"));
    }

    /**
     * Runs the callback directly once a mode has been saved; otherwise asks for one first.
     */
    public static void ensure(Activity activity, Runnable after) {
        // The presence of the key decides, not its value, so a saved tv also skips the dialog.
        if (Store.prefs(activity).contains("usage_mode")) {
            after.run();
            return;
        }
        choose(activity, after);
    }

    public static void choose(Activity activity, Runnable after) {
        // after is passed on to the dialog rather than run here.
        DeviceModeDialog.show(activity, after);
    }

    public static boolean gamepad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Virtual devices are skipped so only physical controllers count; the first device
            // with a gamepad or joystick source returns true at once.
            if (device == null || device.isVirtual()) continue;
            if (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || device.supportsSource(InputDevice.SOURCE_JOYSTICK)) return true;
        }
        return false;
    }

    public static void settings(Activity activity, Runnable after) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);

        CheckBox hide = new CheckBox(activity);
        hide.setText("Ocultar touch ao conectar gamepad");
        // Auto-hide defaults to on when it was never saved.
        hide.setChecked(Store.prefs(activity).getBoolean("touch_auto_hide", true));
        box.addView(hide);

        Button performance = new Button(activity);
        String performanceMode = Store.prefs(activity).getString("performance_mode", "original");
        // A stored hd is shown directly; otherwise PerformanceMode.light chooses between the two
        // remaining labels.
        String label = "hd".equals(performanceMode)
                ? "HD"
                : PerformanceMode.light(activity) ? "Leve" : "Original";
        performance.setText("Desempenho: " + label);
        performance.setOnClickListener(view -> PerformanceMode.settings(activity, after));
        box.addView(performance);

        Button display = new Button(activity);
        display.setText("Modo de exibição");
        display.setOnClickListener(view -> DisplayMode.show(activity, after));
        box.addView(display);

        new UsbDialogs.Builder(activity)
                .setTitle("Modo e controles touch")
                .setView(box)
                .setPositiveButton("Salvar", (dialog, which) -> {
                    // Only the checkbox is saved here; the performance and display buttons open
                    // their own dialogs with the same after callback.
                    Store.prefs(activity).edit()
                            .putBoolean("touch_auto_hide", hide.isChecked())
                            .apply();
                    // after runs only on save; Cancel runs nothing.
                    after.run();
                })
                .setNeutralButton("Alterar modo", (dialog, which) -> choose(activity, after))
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
