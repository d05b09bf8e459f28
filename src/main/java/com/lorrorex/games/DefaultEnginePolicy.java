/*
 * First layer of LocalPerformance: the package's own engine settings. The manifest it receives is
 * shared by every caller (LocalGameStatus caches it), so it returns a copy and never changes its
 * argument.
 */
package com.lorrorex.games;

import org.json.JSONObject;

final class DefaultEnginePolicy {
    static JSONObject apply(JSONObject manifest) throws Exception {
        return new JSONObject(manifest.toString());
    }

    private DefaultEnginePolicy() {}
}
