/*
 * Stores the choice among "light", "original" and "hd" in preferences and asks for it through a
 * dialog fragment. ensure runs its continuation at once when a choice exists; otherwise it shows a
 * dialog that cannot be cancelled. settings shows the cancelable version. The dialog keeps an
 * unconfirmed pick in pending and calls save only on confirm. It then runs the stored
 * continuation, or recreates the activity when there is none.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** First-use and settings flow for the light/original/HD selector. */
public final class PerformanceMode {
    static final String KEY = "performance_mode";

    /**
     * An unset preference reads as "original", so only an explicit "light" returns true.
     */
    public static boolean light(Context context) {
        return "light".equals(Store.prefs(context).getString(KEY, "original"));
    }

    public static void ensure(Activity activity, Runnable next) {
        if (Store.prefs(activity).contains(KEY)) next.run();
        else show(activity, next, true);
    }

    public static void settings(Activity activity, Runnable restart) {
        show(activity, restart, false);
    }

    /**
     * Any other string is rejected before writing. Choosing "hd" also removes every key starting
     * with "hd-reduced:" in the same edit, so the mode change and the cleanup are applied
     * together.
     */
    static void save(Context context, String mode) {
        if (!"light".equals(mode) && !"original".equals(mode) && !"hd".equals(mode)) {
            throw new IllegalArgumentException("Unknown performance mode");
        }
        SharedPreferences.Editor edit = Store.prefs(context)
                .edit().putString(KEY, mode);
        if ("hd".equals(mode)) {
            for (String key : Store.prefs(context).getAll().keySet()) {
                if (key.startsWith("hd-reduced:")) edit.remove(key);
            }
        }
        edit.apply();
    }

    /**
     * If a fragment is already showing under the tag, it only receives the new continuation, so
     * repeated calls never stack dialogs. The required flag goes in the arguments and survives
     * recreation; next is a plain field and does not.
     */
    private static void show(Activity activity, Runnable next, boolean first) {
        android.app.FragmentManager manager = activity.getFragmentManager();
        Choice existing = (Choice) manager.findFragmentByTag("performance-choice");
        if (existing != null) { existing.next = next; return; }
        Choice choice = new Choice();
        Bundle saved = new Bundle(); saved.putBoolean("required", first);
        choice.setArguments(saved); choice.next = next;
        choice.show(manager, "performance-choice");
    }

    public static class Choice extends DialogFragment {
        private Runnable next; private String pending;
        private RadioGroup choices;
        /**
         * A required dialog cannot be dismissed with back or an outside tap. pending starts from
         * the stored mode, or empty when none is stored. After recreation it comes from the saved
         * bundle, so an unconfirmed pick survives rotation.
         */
        @Override public void onCreate(Bundle saved) {
            super.onCreate(saved);
            setCancelable(!getArguments().getBoolean("required"));
            pending = saved == null ? Store.prefs(getActivity()).getString(KEY, "")
                    : saved.getString("pending", "");
        }
        @Override public void onSaveInstanceState(Bundle saved) {
            super.onSaveInstanceState(saved); saved.putString("pending", pending);
        }
        @Override public Dialog onCreateDialog(Bundle saved) {
            Activity activity = getActivity();
            int pad = (int) (20 * getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(activity);
            root.setPadding(pad, pad, pad, pad); root.setOrientation(LinearLayout.VERTICAL);
            TextView info = new TextView(activity); info.setText("Leve reduz tarefas concorrentes e " +
                    "usa ajustes próprios de cada motor. O ganho depende do jogo e do aparelho; " +
                    "alguns motores mantêm suas opções. HD suaviza a imagem e utiliza melhorias " +
                    "disponíveis no motor. Ajustes adaptativos do motor valem na próxima abertura. " +
                    "Exceções por jogo têm prioridade. Trocas de motor/configuração podem separar o " +
                    "progresso; nada é apagado.");
            info.setTextSize(17); root.addView(info);
            choices = new RadioGroup(activity);
            // Label order matches the ids assigned below and the child index used in onStart: 0
            // original, 1 light, 2 hd.
            String[] labels = { "Original", "Leve (TV box fraca)", "HD (adaptativo)" };
            for (int i = 0; i < labels.length; i++) {
                RadioButton option = new RadioButton(activity);
                option.setId(i == 0 ? R.id.performance_original
                        : i == 1 ? R.id.performance_light : R.id.performance_hd);
                option.setText(labels[i]); option.setTextSize(19); option.setMinHeight(pad * 3);
                choices.addView(option, new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            }
            if ("light".equals(pending)) choices.check(R.id.performance_light);
            else if ("original".equals(pending)) choices.check(R.id.performance_original);
            else if ("hd".equals(pending)) choices.check(R.id.performance_hd);
            root.addView(choices);
            // Any check enables confirm. An id that is neither light nor hd maps to "original".
            choices.setOnCheckedChangeListener((group, id) -> {
                pending = id == R.id.performance_light ? "light"
                        : id == R.id.performance_hd ? "hd" : "original";
                if (getDialog() != null) ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            });
            ScrollView scroll = new ScrollView(activity); scroll.addView(root);
            AlertDialog.Builder builder = new UsbDialogs.Builder(activity)
                    .setTitle("Selecione o modo de desempenho").setView(scroll)
                    .setPositiveButton("CONFIRMAR", null);
            if (!getArguments().getBoolean("required")) builder.setNegativeButton("Cancelar", null);
            return builder.create();
        }
        @Override public void onStart() {
            super.onStart();
            AlertDialog dialog = (AlertDialog) getDialog();
            // While pending is empty, which on first use means nothing has been picked, confirm
            // stays disabled.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!pending.isEmpty());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
                // SharedPreferences.apply updates the in-memory values at once, so the
                // continuation or recreated activity already reads the new mode.
                PerformanceMode.save(getActivity(), pending); dismiss();
                if (next != null) next.run(); else getActivity().recreate();
            });
            // Focus starts on the pending option, or on Original when pending is empty, so a D-pad
            // user lands on the current choice.
            choices.getChildAt("hd".equals(pending) ? 2 : "light".equals(pending) ? 1 : 0)
                    .requestFocus();
        }
    }
}
