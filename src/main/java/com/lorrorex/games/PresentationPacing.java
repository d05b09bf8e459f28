/*
 * Applies pacing only when requested, and only for the listed game and platform pairs whose state
 * name begins with one of the listed prefixes.
 */
package com.lorrorex.games;

final class PresentationPacing {
    static boolean paced(String game, int platform, String state, boolean requested) {
        boolean alternate = (platform == 29 && "titan-p1".equals(game))
            || (platform == 30 && "G05".equals(game));
        if (!requested) return false;
        if (alternate && state.startsWith("snes9x2005_plus-a79dfe9-state1")) return true;
        return platform == 30 && "G05".equals(game)
            && (state.startsWith("fbalpha2012_neogeo-e092097-state1")
                || state.startsWith("fbalpha2012-0ce3153-state1"));
    }
}
