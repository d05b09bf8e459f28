/*
 * Keeps per-account save data for a game: battery RAM, a continue state and three numbered slots.
 * Each is stored as a JSON object whose header fields record the ROM hash, engine version, ABI and
 * SHA-256, and whose last field carries the data as Base64. Every write goes through AtomicFile.
 * Before a write, the current file is copied to a ".previous" sibling, and also into an
 * incompatible folder when it belongs to another ROM or engine. Reads try the main file and then
 * ".previous", and use the first one whose header matches and whose digest checks out. Generic
 * engines get their own subfolder keyed by engine version. Snapshot lets the data be captured from
 * the engine first and written to disk later.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class SaveFiles {
    // Guarda uma cópia do arquivo atual em `.previous`; se ele pertencer a outra ROM ou
    // outro motor, ou não puder ser lido, também o copia para incompatible/<sha256>/.
    private static void preservePrevious(File old, String rom, String engine)
            throws Exception {
        // A missing file has nothing to preserve.
        if (!old.exists()) return;
        boolean compatible = false;
        // Only the header fields are read with JsonReader, and every other value, including the
        // large Base64 payload, is skipped rather than built into a string.
        try (android.util.JsonReader r = new android.util.JsonReader(new InputStreamReader(
                new FileInputStream(old), "UTF-8"))) {
            r.beginObject();
            String old_rom = "", old_engine = "";
            while (r.hasNext()) {
                String field = r.nextName();
                if ("rom".equals(field)) old_rom = r.nextString();
                else if ("engine".equals(field)) old_engine = r.nextString();
                else r.skipValue();
            }
            r.endObject();
            // The file counts as compatible only if the object is the whole document, the ROM
            // matches and, when an engine is given, the engine version matches. Battery files pass
            // a null engine, so only the ROM is compared. Any parse error leaves the file marked
            // incompatible.
            compatible = r.peek() == android.util.JsonToken.END_DOCUMENT
                    && rom.equals(old_rom)
                    && (engine == null || engine.equals(old_engine));
        } catch (Exception unreadable) {
            compatible = false;
        }
        if (!compatible) {
            // The folder is named after the digest of the whole file, so files with different
            // contents are kept side by side.
            String digest = Store.sha(old);
            File incompatible = new File(old.getParentFile(),
                    "incompatible/" + digest + "/" + old.getName());
            // O mesmo digest indica o mesmo conteúdo, então uma cópia existente basta.
            if (!incompatible.exists()) copyAtomic(old, incompatible);
        }
        // ".previous" is overwritten on every call, so it only ever holds the version from just
        // before the latest write.
        copyAtomic(old, new File(old.getPath() + ".previous"));
    }
    /**
     * Copies through AtomicFile so the destination is replaced in one step. On any error,
     * failWrite drops the partial copy and the earlier destination content survives.
     */
    private static void copyAtomic(File source, File destination) throws Exception {
        destination.getParentFile().mkdirs();
        android.util.AtomicFile output = new android.util.AtomicFile(destination);
        java.io.FileOutputStream stream = null;
        try (java.io.InputStream in = new FileInputStream(source)) {
            stream = output.startWrite();
            byte[] buffer = new byte[64 << 10];
            for (int read; (read = in.read(buffer)) != -1; ) stream.write(buffer, 0, read);
            output.finishWrite(stream);
        } catch (Exception error) {
            // stream is still null when opening the source or startWrite failed, and then there is
            // no write to abort.
            if (stream != null) output.failWrite(stream);
            throw error;
        }
    }
    /**
     * Holds data captured from the engine together with the files it belongs in. ram or state may
     * be null, and persist then skips that part.
     */
    static final class Snapshot {
        final File batteryFile;
        final File stateFile;
        final String hash;
        final String version;
        final String abi;
        final long frames;
        final byte[] ram;
        final byte[] state;

        Snapshot(File batteryFile, File stateFile, String hash,
                String version, String abi, long frames, byte[] ram, byte[] state) {
            this.batteryFile = batteryFile;
            this.stateFile = stateFile;
            this.hash = hash;
            this.version = version;
            this.abi = abi;
            this.frames = frames;
            this.ram = ram;
            this.state = state;
        }

        /**
         * Battery is written before state. Each write first preserves the current file and then
         * replaces it with a new envelope.
         */
        void persist() throws Exception {
            if (ram != null) {
                org.json.JSONObject battery = new org.json.JSONObject()
                        .put("rom", hash).put("sha256", Store.sha(ram)).put("size", ram.length);
                preservePrevious(batteryFile, hash, null);
                envelope(batteryFile, battery, "sram", ram);
            }
            if (state != null) {
                org.json.JSONObject save = new org.json.JSONObject()
                        .put("engine", version).put("abi", abi).put("rom", hash)
                        .put("sha256", Store.sha(state)).put("frames", frames);
                preservePrevious(stateFile, hash, version);
                envelope(stateFile, save, "state", state);
            }
        }
    }

    /**
     * Extends IOException so callers can tell "this engine has no state right now" apart from
     * other I/O failures.
     */
    public static final class StateUnavailableException extends java.io.IOException {
        StateUnavailableException() {
            super("Este motor não oferece estados neste momento");
        }
    }
    /**
     * Builds the file by hand: the header's JSON text with its closing brace removed, then
     * ,"field":" followed by Base64 data and then "}. For example, head {"rom":"x"} with field
     * sram gives {"rom":"x","sram":"..."}. The head must contain at least one field so that the
     * added comma follows a value.
     */
    private static void envelope(File file, org.json.JSONObject head, String field,
            byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        android.util.AtomicFile output = new android.util.AtomicFile(file);
        java.io.FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            String json = head.toString();
            stream.write((json.substring(0, json.length() - 1) + ",\""
                    + field + "\":\"").getBytes("UTF-8"));
            // NO_WRAP writes no line breaks, matching the NO_WRAP decode used by the readers.
            // NO_CLOSE keeps the AtomicFile stream open, because finishWrite still needs it.
            android.util.Base64OutputStream base64 = new android.util.Base64OutputStream(stream,
                    Base64.NO_WRAP | Base64.NO_CLOSE);
            // Os dados são anexados como Base64 em blocos, sem montar a string inteira na memória.
            for (int offset = 0; offset < data.length; offset += 8192) {
                base64.write(data, offset, Math.min(8192, data.length - offset));
            }
            // Closing the Base64 stream flushes the last partial group and its padding, which must
            // come before the closing quote.
            base64.close();
            stream.write(new byte[]{'"', '}'});
            output.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) output.failWrite(stream);
            throw error;
        }
    }
    /**
     * The account id must be 32 lowercase hex characters. The path is saves/<account>/<safe game
     * id>/continue.json, and slot and battery files sit beside it.
     */
    static File location(Context context, String game) throws Exception {
        // Saves são separados por conta; sem uma conta válida não há local de gravação.
        String account = Store.prefs(context).getString("account", "");
        if (!account.matches("[a-f0-9]{32}")) throw new Exception("Conta ausente");
        return Store.file(context, "saves/" + account + "/" + Store.safeId(game) + "/continue.json");
    }
    // Escopa saves de motores genéricos pela versão do motor.
    static File engineLocation(Context context, String game, GameEngine engine) throws Exception {
        // Generic engines nest under engines/<version component>/ inside the game folder, so
        // states from different engine versions never overwrite each other.
        if (!engine.generic) return location(context, game);
        return new File(location(context, game).getParentFile(),
                "engines/" + EngineRegistry.saveComponent(engine.version()) + "/continue.json");
    }

    /**
     * Returns null when the slot file does not exist. Reading stops at the "state" field, so the
     * Base64 payload is never parsed. envelope always writes state last, so any name has already
     * been read by then. A name that is not a string is ignored, and "Slot n" is used instead.
     */
    public static String slotName(Context context, String game, GameEngine engine, int slot) throws Exception {
        if (slot < 1 || slot > 3) throw new Exception("Slot inválido");
        File event = new File(engineLocation(context, game, engine).getParentFile(), "slot-" + slot + ".json");
        if (!event.exists()) return null;
        String value = "Slot " + slot;
        try (android.util.JsonReader reader = new android.util.JsonReader(new InputStreamReader(
                new FileInputStream(event), "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String property = reader.nextName();
                if ("name".equals(property) && reader.peek() == android.util.JsonToken.STRING) {
                    value = reader.nextString();
                } else if ("state".equals(property)) {
                    break;
                } else {
                    reader.skipValue();
                }
            }
        }
        return cleanSlotName(value, slot);
    }

    static String cleanSlotName(String value, int position) {
        // Control characters become spaces before trimming. A null, empty or blank name falls back
        // to "Slot n".
        String name = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (name.isEmpty()) return "Slot " + position;
        // The name is cut to 48 code points rather than chars, so a surrogate pair is never split.
        // For example, a name of 50 emoji keeps the first 48.
        return name.codePointCount(0, name.length()) > 48
                ? name.substring(0, name.offsetByCodePoints(0, 48)) : name;
    }

    public static void saveSlot(Context context, String game, String hash, long frames,
            GameEngine engine, int slot) throws Exception {
        // Passing the current name through keeps it on overwrite. For a new slot, slotName returns
        // null, which cleanSlotName turns into "Slot n".
        saveSlot(context, game, hash, frames, engine, slot, slotName(context, game, engine, slot));
    }
    public static void saveSlot(Context context, String game, String hash, long frames,
            GameEngine engine, int slot, String name) throws Exception {
        if (slot < 1 || slot > 3) throw new Exception("Slot inválido");
        // The state is captured before any file is touched, so a null state leaves the slot
        // exactly as it was.
        byte[] state = engine.save();
        if (state == null) throw new StateUnavailableException();
        // The ABI recorded is the device's first supported ABI, which loadSlot compares on the way
        // back in.
        org.json.JSONObject save = new org.json.JSONObject()
                .put("engine", engine.version()).put("abi", Build.SUPPORTED_ABIS[0])
                .put("rom", hash).put("sha256", Store.sha(state)).put("frames", frames)
                .put("updated_at", System.currentTimeMillis())
                .put("name", cleanSlotName(name, slot));
        File event = new File(engineLocation(context, game, engine).getParentFile(),
                "slot-" + slot + ".json");
        preservePrevious(event, hash, engine.version());
        envelope(event, save, "state", state);
    }

    public static void removeSlot(Context context, String game, GameEngine engine, int slot)
            throws Exception {
        if (slot < 1 || slot > 3) throw new Exception("Slot inválido");
        File event = new File(engineLocation(context, game, engine).getParentFile(),
                "slot-" + slot + ".json");
        // A remoção move o slot e seus arquivos auxiliares para removed-slots, para que um
        // `.previous` anterior não volte a aparecer depois da exclusão.
        File removed = new File(event.getParentFile(),
                "removed-slots/" + System.currentTimeMillis() + "-" + java.util.UUID.randomUUID());
        for (String suffix : new String[]{".previous", ".bak", ".new", ""}) {
            File candidate = new File(event.getPath() + suffix);
            if (!candidate.exists()) continue;
            if (!removed.isDirectory() && !removed.mkdirs()) {
                throw new java.io.IOException("Falha ao preservar slot removido");
            }
            if (!candidate.renameTo(new File(removed, candidate.getName()))) {
                throw new java.io.IOException("Não foi possível remover o slot");
            }
        }
    }

    public static long loadSlot(Context context, String game, String hash, GameEngine engine, int slot)
            throws Exception {
        if (slot < 1 || slot > 3) throw new Exception("Slot inválido");
        File event = new File(engineLocation(context, game, engine).getParentFile(), "slot-" + slot + ".json");
        Exception last = null;
        // The main file is tried first and ".previous" second, and the first one that passes every
        // check wins.
        for (File source : new File[]{event, new File(event.getPath() + ".previous")}) {
            if (!source.exists()) continue;
            try {
                org.json.JSONObject save = Store.json(source);
                if (!engine.version().equals(save.getString("engine"))
                        || !hash.equals(save.getString("rom"))
                        || !Build.SUPPORTED_ABIS[0].equals(save.getString("abi"))) {
                    throw new Exception("Estado de outra versão, ROM ou arquitetura");
                }
                byte[] state = Base64.decode(save.getString("state"), Base64.NO_WRAP);
                // The digest is checked before engine.restore runs, so corrupted data never
                // reaches the engine.
                if (!Store.sha(state).equals(save.getString("sha256")) || !engine.restore(state)) {
                    throw new Exception("Estado inválido");
                }
                // A missing frames field yields 0.
                return save.optLong("frames");
            } catch (Exception error) {
                last = error;
            }
        }
        // When both files exist and fail, the error thrown is the one from ".previous". "Slot
        // vazio" is thrown only when neither file exists.
        if (last != null) throw last;
        throw new Exception("Slot vazio");
    }

    public static void write(Context context, String game, String hash, long frames) throws Exception {
        write(context, game, hash, frames, new GameEngine(false));
    }
    // Captura a bateria e o estado do motor para gravação posterior com persist().
    static Snapshot snapshot(Context context, String game, String hash, long frames,
            GameEngine engine) throws Exception {
        return snapshot(context, game, hash, frames, engine, true);
    }

    /**
     * With includeState false, state stays null and persist writes only the battery. Generic
     * engines keep battery.json in their own engine folder, while other engines share the game's
     * battery location.
     */
    static Snapshot snapshot(Context context, String game, String hash, long frames,
            GameEngine engine, boolean includeState) throws Exception {
        File state = engineLocation(context, game, engine);
        File battery = engine.generic
                ? new File(state.getParentFile(), "battery.json")
                : batteryLocation(context, game);
        return new Snapshot(battery, state, hash, engine.version(),
                Build.SUPPORTED_ABIS[0], frames, engine.battery(),
                includeState ? engine.save() : null);
    }

    public static void write(Context context, String game, String hash, long frames, GameEngine engine)
            throws Exception {
        // Capturing and writing happen one right after the other here, unlike callers that hold a
        // Snapshot and persist it later.
        snapshot(context, game, hash, frames, engine).persist();
    }
    public static long restore(Context context, String game, String hash) throws Exception {
        return restore(context, game, hash, new GameEngine(false));
    }
    /**
     * The battery is restored first. An exception from restoreBattery propagates, so no state is
     * loaded after a battery failure.
     */
    public static long restore(Context context, String game, String hash, GameEngine engine)
            throws Exception {
        restoreBattery(context, game, hash, engine);
        File file = engineLocation(context, game, engine);
        Exception last = null;
        for (File source : new File[]{file, new File(file.getPath() + ".previous")}) {
            if (!source.exists()) continue;
            try {
                org.json.JSONObject save = Store.json(source);
                if (!engine.version().equals(save.getString("engine"))
                        || !Build.SUPPORTED_ABIS[0].equals(save.getString("abi"))
                        || !hash.equals(save.getString("rom"))) {
                    throw new Exception("Estado pertence a outra versão/ROM/arquitetura");
                }
                byte[] state = Base64.decode(save.getString("state"), Base64.NO_WRAP);
                if (!Store.sha(state).equals(save.getString("sha256")) || !engine.restore(state)) {
                    throw new Exception("Estado inválido");
                }
                return save.optLong("frames", 0);
            } catch (Exception error) {
                last = error;
            }
        }
        if (last != null) throw last;
        // With no state file at all, restoring counts as a fresh start at frame 0.
        return 0;
    }
    public static File batteryLocation(Context context, String game) throws Exception {
        return new File(location(context, game).getParentFile(), "battery.json");
    }
    public static void writeBattery(Context context, String game, String hash, GameEngine engine) throws Exception {
        byte[] ram = engine.battery();
        // Engines without battery RAM write nothing, and any existing battery file is left as it
        // is.
        if (ram == null) return;
        org.json.JSONObject battery = new org.json.JSONObject()
                .put("rom", hash).put("sha256", Store.sha(ram)).put("size", ram.length);
        File file = engine.generic
                ? new File(engineLocation(context, game, engine).getParentFile(), "battery.json")
                : batteryLocation(context, game);
        preservePrevious(file, hash, null);
        envelope(file, battery, "sram", ram);
    }
    /**
     * Returns without loading anything when neither file exists. Otherwise the ROM and digest must
     * match before engine.battery(ram) is given the data, and a false result from it also counts
     * as a failure.
     */
    public static void restoreBattery(Context context, String game, String hash, GameEngine engine) throws Exception {
        File file = engine.generic
                ? new File(engineLocation(context, game, engine).getParentFile(), "battery.json")
                : batteryLocation(context, game);
        File[] candidates = new File[]{file, new File(file.getPath() + ".previous")};
        Exception last = null;
        for (File candidate : candidates) {
            if (!candidate.exists()) continue;
            try {
                org.json.JSONObject battery = Store.json(candidate);
                byte[] ram = Base64.decode(battery.getString("sram"), Base64.NO_WRAP);
                if (!hash.equals(battery.getString("rom"))
                        || !Store.sha(ram).equals(battery.getString("sha256"))
                        || !engine.battery(ram)) {
                    throw new Exception("SRAM inválida ou de outra ROM");
                }
                return;
            } catch (Exception error) {
                last = error;
            }
        }
        if (last != null) throw last;
    }
}
