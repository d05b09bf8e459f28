/*
 * The button checklist for the controller on one player port. It asks for each action in turn,
 * captures one physical key on its own (ChecklistCapture: chords are refused), counts a key that
 * already gives the action as checked and saves any other key as a correction at once (the
 * Android manual keys, or the USB manual binding layer). When the last action is done the
 * controller is marked complete in ControllerNotices. While it is open it claims the input of the
 * controller under test; the TV remote still drives its dialog.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class ControllerChecklist {
    private static final int[] ORDER = {1, 9, 0, 10, 11, 13, 12, 14, 18, 19, 2, 3, 6, 7, 5, 4};

    /** Action to start at, set by the caller right after open; -1 starts at the first one. */
    int requestedAction = -1;

    private final UsbActivity activity;
    private final int port;
    private final ChecklistCapture capture = new ChecklistCapture();
    private final Set<String> held = new HashSet<>();
    /** The controller under test: a roster session ("android:<id>:<key>" or "usb:<identity>"). */
    private String session;
    private InputDevice device;
    private int step = -1;
    private AlertDialog dialog;

    private ControllerChecklist(UsbActivity activity, int port) {
        this.activity = activity;
        this.port = port;
        PlayerRoster.Pad occupant = PlayerPorts.roster.occupant(port);
        if (occupant != null && occupant.connected) session = occupant.session;
    }

    static ControllerChecklist open(UsbActivity activity, int port) {
        ControllerChecklist checklist = new ControllerChecklist(activity, port);
        activity.checklist = checklist;
        // requestedAction is set by the caller after this returns, so the first step waits a turn.
        new Handler(Looper.getMainLooper()).post(checklist::begin);
        return checklist;
    }

    private void begin() {
        if (activity.checklist != this) return;
        step = 0;
        capture.accept(held);
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == requestedAction) step = i;
        dialog = new UsbDialogs.Builder(activity).setTitle("Testar botões · jogador " + port)
                .setMessage(prompt(""))
                .setNeutralButton("Pular", null)
                .setNegativeButton("Cancelar", (d, which) -> close())
                .setOnCancelListener(d -> close()).show();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> next("Pulado."));
    }

    private String prompt(String result) {
        return (result.isEmpty() ? "" : result + "\n") + "Solte todos os comandos. Pressione e solte: "
                + ControllerBindings.label(ORDER[step]) + " (" + (step + 1) + " de " + ORDER.length + ")"
                + (session == null ? "\nO primeiro controle que responder será testado." : "");
    }

    private void next(String result) {
        // A capture ends on full release, so the next step is armed at once unless a key is held.
        capture.reset();
        capture.accept(held);
        if (++step < ORDER.length) {
            dialog.setMessage(prompt(result));
            return;
        }
        ControllerNotices.checklistCompleted(activity, session.startsWith("usb:") ? session
                : ControllerBindings.id(device), true);
        close();
        activity.status("Checklist concluído. Correções salvas.");
    }

    private void close() {
        if (activity.checklist == this) activity.checklist = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** Claims input from the controller under test, choosing the first one that responds. */
    private boolean tested(String candidate) {
        if (step < 0) return false;
        if (session == null) session = candidate;
        return session.equals(candidate);
    }

    boolean key(KeyEvent event) {
        InputDevice d = event.getDevice();
        if (d == null || !ControllerProfiles.pad(d) || !tested(PlayerPorts.androidSession(d))) return false;
        device = d;
        if (event.getAction() == KeyEvent.ACTION_DOWN) held.add("k:" + event.getKeyCode());
        else if (event.getAction() == KeyEvent.ACTION_UP) held.remove("k:" + event.getKeyCode());
        String key = capture.accept(held);
        if (key == null) return true;
        int code = Integer.parseInt(key.substring(2));
        int expected = ORDER[step];
        int[] keys = Controllers.defaultKeys(activity, d);
        if (keys[expected] == code) { next("Confere."); return true; }
        for (int i = 0; i < keys.length; i++) if (keys[i] == code) keys[i] = -1;
        keys[expected] = code;
        Controllers.saveManual(activity, d, keys);
        next("Corrigido e salvo: " + KeyEvent.keyCodeToString(code) + " → " + ControllerBindings.label(expected) + ".");
        return true;
    }

    boolean motion(MotionEvent event) {
        InputDevice d = event.getDevice();
        if (d == null || !ControllerProfiles.pad(d) || !tested(PlayerPorts.androidSession(d))) return false;
        device = d;
        int mask = Controllers.axesAny(activity, event) & 0xF0;
        held.removeIf(key -> key.startsWith("m:"));
        for (int action = 4; action <= 7; action++) if ((mask & 1 << action) != 0) held.add("m:" + action);
        String key = capture.accept(held);
        if (key == null) return true;
        int action = Integer.parseInt(key.substring(2));
        if (action == ORDER[step]) next("Confere.");
        else dialog.setMessage(prompt("Direção diferente: " + ControllerBindings.label(action)
                + ". Use o direcional indicado ou Pular."));
        return true;
    }

    boolean usb(String id, int rawButtons, int hat, int[] raw) {
        if (id.startsWith("android:") || !tested("usb:" + id)) return false;
        String key = capture.accept(ControllerBindings.usb(id, rawButtons, hat, raw,
                UsbPadProfile.load(activity, id)));
        if (key == null) return true;
        int expected = ORDER[step];
        Map<String, Integer> base = ControllerBindings.usbBase(activity, id);
        Integer action = base.get(key);
        if (action != null && action == expected) { next("Confere."); return true; }
        try {
            for (Map.Entry<String, Integer> entry : base.entrySet())
                if (entry.getValue() == expected && !entry.getKey().equals(key))
                    ControllerBindings.bind(activity, session, entry.getKey(), -1);
            ControllerBindings.bind(activity, session, key, expected);
            next("Corrigido e salvo: " + key + " → " + ControllerBindings.label(expected) + ".");
        } catch (Exception failure) {
            dialog.setMessage(prompt("Não foi possível salvar: " + failure.getMessage()));
        }
        return true;
    }
}
