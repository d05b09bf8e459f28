/*
 * Gathers the app's shared storage helpers: the private preferences file, paths under the internal
 * files directory, whole-file reads, atomic writes, SHA-256 hashing, JSON loading, recursive
 * deletion and ID validation. Other classes combine them, for example reading a manifest with
 * json(file(...)) or checking a shared file by its sha() name. None of these helpers keep state
 * between calls. IO and parse errors are thrown to the caller, not handled here.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class Store {
    /**
     * Every caller gets the same private "lorrorex" preferences file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lorrorex", Context.MODE_PRIVATE);
    }

    /**
     * Resolves relative against the internal files directory. The path is only built, never
     * created.
     */
    public static File file(Context context, String relative) {
        return new File(context.getFilesDir(), relative);
    }

    /**
     * Reads the whole file into memory in 16 KiB chunks and returns it as one array.
     */
    public static byte[] read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Creates parent directories first, since AtomicFile writes beside the target.
     */
    public static void atomic(File target, byte[] bytes) throws IOException {
        target.getParentFile().mkdirs();
        AtomicFile file = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            // The old contents stay in place until finishWrite commits the new bytes.
            file.finishWrite(output);
        } catch (IOException failure) {
            // Discards the partial write. The original IOException is still thrown to the caller.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    /**
     * Hashes an in-memory array and returns the digest as lowercase hex.
     */
    public static String sha(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Streams the file in 64 KiB chunks, so large files are hashed without being loaded whole.
     */
    public static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase hex digits per byte. A 32-byte SHA-256 digest gives 64 characters.
     */
    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masking with 255 removes sign extension, so the byte -1 prints as "ff" rather than a
        // negative value.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        return builder.toString();
    }

    /**
     * Decodes the file as UTF-8 and parses it as one JSON object. A read or parse failure is
     * thrown.
     */
    public static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(read(file), StandardCharsets.UTF_8));
    }

    /**
     * Deletes depth-first, children before their directory. A target that does not exist is a
     * no-op.
     */
    public static void deleteTree(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        // Stops at the first entry that still exists and cannot be deleted. Entries removed before
        // that point stay removed.
        if (target.exists() && !target.delete()) throw new IOException("Não foi possível remover " + target.getName());
    }

    /**
     * Accepts 1 to 80 characters of lowercase letters, digits and hyphens, not starting with a
     * hyphen. For example, "mario-3" passes, while "Mario" or "-x" throws.
     */
    public static String safeId(String value) throws IOException {
        if (!value.matches("[a-z0-9][a-z0-9-]{0,79}")) throw new IOException("ID inválido");
        return value;
    }
}
