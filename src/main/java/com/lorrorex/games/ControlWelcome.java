/*
 * Shows a one-time controls introduction dialog until a preference flag is saved. ensure shows it
 * only when the flag is unset and no fragment with the tag exists. onCreateDialog resolves
 * profiles for connected gamepads and chooses the message. Both the confirm keys and the positive
 * button lead to complete, which saves the flag and dismisses, or restores the dialog for another
 * try when the save fails.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;

public final class ControlWelcome extends DialogFragment {
    static final String KEY = "controls-introduction-completed-v1", TAG = "controls-introduction";
    private final ContinuePress press = new ContinuePress();

    static void ensure(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || Store.prefs(activity).getBoolean(KEY, false)) return;
        // Running queued transactions first lets findFragmentByTag see a dialog whose show() is
        // still pending, so a repeated call doesn't add a second one.
        activity.getFragmentManager().executePendingTransactions();
        if (activity.getFragmentManager().findFragmentByTag(TAG) == null)
            new ControlWelcome().show(activity.getFragmentManager(), TAG);
    }

    @Override public Dialog onCreateDialog(Bundle state) {
        var activity = getActivity();
        boolean supported = false;
        for (int deviceId : InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(deviceId);
            if (ControllerDiscovery.gamepad(device)) { ControllerProfiles.resolve(activity, device); supported = true; }
        }
        String message = (supported ? "Seu controle est\u00e1 dispon\u00edvel. Vamos manter os bot\u00f5es e ajustes atuais."
                : "Voc\u00ea pode continuar com o controle remoto da TV ou usar o toque, conforme seu aparelho.")
                + "\nPara testar ou alterar bot\u00f5es depois, abra Configura\u00e7\u00f5es \u2192 Controles f\u00edsicos.";
        var dialog = new UsbDialogs.Builder(activity).setTitle("Controles do LorroRex").setMessage(message)
                .setPositiveButton("Continuar", null).create();
        // The listener receives both down and up events. A down starts tracking, and only the
        // matching up completes. Confirm keys return true so the dialog doesn't act on them
        // itself.
        dialog.setOnKeyListener((ignored, ignoredCode, event) -> {
            ControllerDiagnostics.observe(event);
            // The comparison uses the code returned by MenuPadKeys.translate, not the raw event
            // code.
            int code = MenuPadKeys.translate(activity, event).getKeyCode();
            boolean continueKey = code == KeyEvent.KEYCODE_DPAD_CENTER
                    || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (!continueKey) return false;
            if (press.key(event.getDeviceId(), code, event.getDownTime(), event.getAction() == KeyEvent.ACTION_DOWN,
                    event.getRepeatCount(), event.isCanceled())) complete();
            return true;
        });
        return dialog;
    }

    @Override public void onStart() {
        super.onStart();
        // A fragment recreated after the flag was already saved dismisses itself at once instead
        // of showing again.
        if (Store.prefs(getActivity()).getBoolean(KEY, false)) { dismiss(); return; }
        var button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(ignored -> complete());
        // Focusing the button lets remote or D-pad users act on it without touching the screen.
        button.requestFocusFromTouch();
    }

    private void complete() {
        // Guards against completing twice when both the button click and the key release arrive.
        if (!press.complete()) return;
        // commit writes synchronously and returns false on failure. retry then re-enables the
        // press so the user can confirm again.
        if (!Store.prefs(getActivity()).edit().putBoolean(KEY, true).commit()) {
            press.retry();
            ((AlertDialog) getDialog()).setMessage("N\u00e3o foi poss\u00edvel concluir. Tente novamente.");
            return;
        }
        dismiss();
    }
}
