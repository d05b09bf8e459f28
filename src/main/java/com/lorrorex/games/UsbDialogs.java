/*
 * Connects dialogs to their activity's USB navigation. track finds the enclosing UsbActivity,
 * installs the focus outline and forwards the dialog window's focus changes to usbFocus, so
 * virtual keys reach the dialog while it is focused. Builder applies this to every AlertDialog it
 * creates, and also routes the dialog's key events through the checklist, diagnostics and
 * MenuPadKeys translation.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;

/** Raccorde les dialogues au focus USB de leur activité. */
public final class UsbDialogs {
    /** Associe une Dialog à son UsbActivity englobante ; le focus USB suit
     *  ensuite la fenêtre de la Dialog. */
    public static void track(Dialog dialog, Context context) {
        // ContextWrapper layers are unwrapped until a UsbActivity appears. Any other context
        // leaves the dialog untracked and without the outline.
        while (context instanceof android.content.ContextWrapper
                && !(context instanceof UsbActivity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        if (!(context instanceof UsbActivity)) return;
        UsbActivity activity = (UsbActivity) context;
        Window window = dialog.getWindow();
        DialogFocusOutline.install(window);
        window.getDecorView().getViewTreeObserver()
                .addOnWindowFocusChangeListener(focus ->
                        activity.usbFocus(window, focus));
    }

    /** Builder Android qui dessine le cadre de focus et raccorde la
     *  dialog au focus USB. */
    public static class Builder extends AlertDialog.Builder {
        /**
         * The context as passed to the constructor, used both for tracking and for the checklist
         * lookup.
         */
        private final Context owner;

        public Builder(Context context) {
            super(context, R.style.RutraDialog);
            owner = context;
        }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            track(dialog, owner);
            // Évite de retraiter l'événement traduit renvoyé à la dialog.
            boolean[] delivering = {false};
            // Motion on the dialog is only observed for diagnostics, never consumed.
            dialog.getWindow().getDecorView().setOnGenericMotionListener(
                    (view, event) -> {
                        ControllerDiagnostics.observe(event);
                        return false;
                    });
            dialog.setOnKeyListener((source, code, event) -> {
                if (owner instanceof UsbActivity
                        && ((UsbActivity) owner).checklist != null
                        && ((UsbActivity) owner).checklist.key(event))
                    return true;
                if (delivering[0]) return false;
                ControllerDiagnostics.observe(event);
                KeyEvent dialogEvent = MenuPadKeys.translate(owner, event);
                // Untranslated events count as handled only when a joystick shortcut claims them.
                if (dialogEvent == event)
                    return JoystickShortcuts.consume(event);
                // The flag is reset in finally, so an exception during delivery cannot leave later
                // events being ignored.
                delivering[0] = true;
                try {
                    dialog.dispatchKeyEvent(dialogEvent);
                } finally {
                    delivering[0] = false;
                }
                // Once its translation is delivered, the original is reported as consumed.
                return true;
            });
            return dialog;
        }
    }
}
