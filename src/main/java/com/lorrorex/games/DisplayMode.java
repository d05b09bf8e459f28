/*
 * Stores and picks the video display mode ("fit", "fill" or "stretch"), with separate preferences
 * for TV and mobile usage modes. show opens a single-choice dialog and saves the choice only when
 * Aplicar is pressed.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Context;

final class DisplayMode {
    static String key(Context context) {
        return "display-mode:" + (UsageMode.mobile(context) ? "mobile" : "tv");
    }
    static String get(Context context) {
        return VideoGeometry.mode(Store.prefs(context).getString(key(context), "fit"));
    }
    static void show(Activity activity, Runnable changed) {
        String[] values = {"fit", "fill", "stretch"};
        String current = get(activity);
        // A value other than fill or stretch preselects the first item, "fit". The one-element
        // array lets the lambdas update the choice.
        final int[] selected = {current.equals(values[1]) ? 1 : current.equals(values[2]) ? 2 : 0};
        new UsbDialogs.Builder(activity)
            .setTitle("Modo de exibição")
            .setSingleChoiceItems(new String[] {
                "Ajustar à tela · preservar proporção",
                "Preencher tela · cortar bordas",
                "Esticar tela · pode distorcer a imagem" }, selected[0],
                (d, i) -> selected[0] = i)
            .setPositiveButton("Aplicar", (d, i) -> {
                Store.prefs(activity).edit().putString(key(activity), values[selected[0]]).apply();
                // changed runs on apply, on cancel and on back-cancel alike, so the caller can
                // resume however the dialog closes.
                changed.run();
            })
            .setNegativeButton("Cancelar", (d, i) -> changed.run())
            .setOnCancelListener(d -> changed.run())
            .show();
    }
}
