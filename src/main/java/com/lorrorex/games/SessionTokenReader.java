/*
 * Reads the session token that Session stored in the app's private preferences. A stored value
 * that can't be read as a token raises Unavailable, whose message the screens show as is, and is
 * dropped, so that the next try finds no session and a sign-in stores a fresh one.
 */
package com.lorrorex.games;

import android.content.Context;

final class SessionTokenReader {
    static final String KEY = "session_token";

    /** The stored session could not be read; the message is shown to the user. */
    static final class Unavailable extends Exception {
        Unavailable(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Returns the stored token, or "" when no session is stored. */
    static String read(Context context) throws Unavailable {
        try {
            return Store.prefs(context).getString(KEY, "");
        } catch (ClassCastException exception) {
            Store.prefs(context).edit().remove(KEY).commit();
            throw new Unavailable("Não foi possível ler a sessão salva neste aparelho. "
                + "Tente novamente ou entre novamente.", exception);
        }
    }

    private SessionTokenReader() {}
}
