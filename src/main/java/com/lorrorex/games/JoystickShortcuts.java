/*
 * Combines the pad check for the event's device with the key's name, and records consumed
 * shortcuts in ControllerDiagnostics.
 */
package com.lorrorex.games;

import android.view.KeyEvent;

/** Swallows app-shortcut keys when their source is a pad. */
final class JoystickShortcuts {
  static boolean consume(KeyEvent event) {
    boolean consume = JoystickShortcutPolicy.consume(ControllerProfiles.pad(event.getDevice()),
        KeyEvent.keyCodeToString(event.getKeyCode()));
    if (consume) ControllerDiagnostics.shortcut(event);
    return consume;
  }
}
