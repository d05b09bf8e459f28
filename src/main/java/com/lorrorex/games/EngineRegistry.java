/*
 * Looks up an engine entry in the bundled engine-registry.json asset and accepts it only if no
 * hardware rendering is required (one exempt id) and the entry ships a build for the ABI this
 * process runs under. saveComponent separately checks the shape of an engine id.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EngineRegistry {
    /**
     * Picks the first ABI matching this process's bitness, so a 32-bit process on a 64-bit device
     * gets the first 32-bit ABI; an empty list falls back to the device's first ABI.
     */
    static String runtimeAbi() {
        String[] abis = android.os.Process.is64Bit()
                ? Build.SUPPORTED_64_BIT_ABIS
                : Build.SUPPORTED_32_BIT_ABIS;
        return abis.length == 0 ? Build.SUPPORTED_ABIS[0] : abis[0];
    }

    public static String saveComponent(String engine) throws IOException {
        // Accepts 1 to 128 characters of lowercase letters, digits, underscore or hyphen, where
        // the first must be a letter or digit; the id is returned unchanged.
        if (engine == null || !engine.matches("[a-z0-9][a-z0-9_-]{0,127}")) {
            throw new IOException("Identificador de motor inválido");
        }
        return engine;
    }

    public static JSONArray entries(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("engine-registry.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] block = new byte[8192];
            int read;
            while ((read = input.read(block)) != -1) bytes.write(block, 0, read);
            return new JSONObject(bytes.toString("UTF-8")).getJSONArray("engines");
        }
    }

    public static JSONObject resolve(Context context, String engine) throws Exception {
        JSONArray array = entries(context);
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            if (!engine.equals(item.getString("id"))) continue;
            if (item.optBoolean("hardware_render")
                    && !"mupen64plus_next-15bada8".equals(engine)) {
                throw new Exception("Motor requer integração gráfica EGL ainda indisponível");
            }
            String abi = runtimeAbi();
            if (!item.getJSONObject("abis").has(abi)) {
                throw new Exception("Motor sem build para " + abi);
            }
            return item;
        }
        throw new Exception("Motor não incluído nesta versão do aplicativo");
    }
}
