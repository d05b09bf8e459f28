/*
 * Returns true only when the source is an active pad and the key-code name is a media key, an
 * app-launch key, or one of the listed app and guide keys; a null name or an inactive pad never
 * consumes.
 */
package com.lorrorex.games;

/** Decides which app-shortcut key codes coming from a pad are swallowed. */
final class JoystickShortcutPolicy {
  static boolean consume(boolean padActive, String key) {
    if (!padActive || key == null) return false;
    return key.startsWith("KEYCODE_VIDEO_APP_")
        || key.startsWith("KEYCODE_FEATURED_APP_")
        || key.startsWith("KEYCODE_DEMO_APP_")
        || key.startsWith("KEYCODE_MEDIA_")
        || key.equals("KEYCODE_EXPLORER") || key.equals("KEYCODE_ENVELOPE")
        || key.equals("KEYCODE_CONTACTS") || key.equals("KEYCODE_CALENDAR")
        || key.equals("KEYCODE_MUSIC") || key.equals("KEYCODE_CALCULATOR")
        || key.equals("KEYCODE_ALL_APPS") || key.equals("KEYCODE_APP_SWITCH")
        || key.equals("KEYCODE_TV") || key.equals("KEYCODE_GUIDE");
  }
}
