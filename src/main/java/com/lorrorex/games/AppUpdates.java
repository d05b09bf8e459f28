/*
 * Checks a fixed HTTPS endpoint for a published update and downloads the APK it names. The file is
 * accepted only after its size, SHA-256, package name, version code, minimum SDK and signer set
 * match both the publication and the installed app. maybePrompt runs check on one background
 * thread at most once per five minutes, then shows a dialog or records a deferral on the UI
 * thread. download reuses a file that still verifies, or streams into a .part file, verifies it,
 * then renames it into place.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** SHA-256 verified package updates signed by the installed key. */
public final class AppUpdates {
    /**
     * Upper bound on a published size, 256 MiB; Info rejects anything larger.
     */
    static final long MAX_BYTES = 256L * 1024 * 1024;
    /**
     * One worker thread, so background update checks never run in parallel.
     */
    private static final ExecutorService CHECKS = Executors.newSingleThreadExecutor();
    /**
     * lastCheck (elapsedRealtime milliseconds) and checking are read and written only inside
     * synchronized (PROMPT) blocks in maybePrompt, so a download holding AppUpdates.class never
     * blocks the UI thread.
     */
    private static final Object PROMPT = new Object();
    private static long lastCheck;
    private static boolean checking;
    private AppUpdates() {}
    /**
     * API 28+ exposes the long version code; older releases only have the int versionCode, so both
     * are compared as long.
     */
    static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    /**
     * Requests signing data so that signers() can compare the installed certificates with those of
     * a downloaded archive.
     */
    static PackageInfo installed(Context context) throws Exception { return context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); }
    private static HttpURLConnection connection(String source) throws Exception {
        // Any non-HTTPS address is refused before a connection is opened.
        URL url = new URL(source); if (!"https".equals(url.getProtocol())) throw new IOException("Atualizações exigem HTTPS.");
        // Redirects are not followed, so a 3xx answer shows up as a non-200 code and the caller
        // fails instead of fetching from elsewhere.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); return connection;
    }
    static Info check(Context context) throws Exception {
        HttpURLConnection connection = connection("https://updates.example/v1/app/update");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Não foi possível consultar atualizações (HTTP " + connection.getResponseCode() + ").");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The body is capped at 65536 bytes; the test runs before each write, so a chunk that
            // would pass the cap throws rather than truncating.
            try (InputStream in = connection.getInputStream()) { byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > 65536) throw new IOException("Resposta de atualização inválida."); out.write(buffer, 0, n); } }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // available false means no update and yields null; otherwise Info's constructor
            // validates every field and throws on a bad publication.
            if (!json.getBoolean("available")) return null; Info info = new Info(json);
            // A publication for another package is an error, not a null result.
            if (!info.packageName.equals(context.getPackageName())) throw new IOException("A versão publicada é de outro aplicativo. Use o APK release correspondente.");
            return info;
        } finally { connection.disconnect(); }
    }
    /**
     * Naming the file by its hash means a new publication never reuses an older file.
     */
    static File file(Context context, Info info) { return new File(new File(context.getFilesDir(), "app-updates"), info.sha + ".apk"); }
    interface Progress { void changed(int percent); }
    /**
     * The synchronized static method locks AppUpdates.class, so only one download runs at a time;
     * progress receives 0 to 100 and is called only when the whole percent changes.
     */
    synchronized static File download(Context context, Info info, Progress progress) throws Exception {
        File target = file(context, info); if (target.isFile()) {
            // An earlier complete file is returned if it still verifies; if verification throws,
            // it is deleted and fetched again, and a file that cannot be deleted aborts the
            // download.
            try { verify(context, info, target); return target; } catch (Exception ignored) { if (!target.delete()) throw new IOException("Não foi possível substituir o download anterior."); }
        }
        // Needs the published size plus 8 MiB free: a 100 MiB APK requires 108 MiB of usable
        // space.
        File dir = target.getParentFile(); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Não foi possível preparar o download."); if (dir.getUsableSpace() < info.size + (8L << 20)) throw new IOException("Espaço insuficiente para baixar o APK.");
        // Bytes go to <sha>.part first, so the target name only appears after full verification.
        File part = new File(dir, info.sha + ".part"); HttpURLConnection connection = connection(info.url);
        // After a successful rename the part file no longer exists, so the finally block only
        // removes leftovers of failed attempts.
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Download indisponível. Consulte a atualização novamente.");
            // A missing length reads as -1 and is accepted; a declared length that differs from
            // the publication fails before any byte is read.
            long declared = connection.getContentLengthLong(); if (declared > 0 && declared != info.size) throw new IOException("Tamanho do download não corresponde à publicação.");
            // Hashing while writing gives the first integrity check without a second read;
            // reported starts at -1 so that 0% is still reported.
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0; int reported = -1;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1;) {
                    // Interrupting the downloading thread stops it at the next chunk with
                    // InterruptedIOException.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download cancelado.");
                    // Reading stops as soon as the stream passes the published size, so no more
                    // than size bytes reach the file.
                    total += n; if (total > info.size) throw new IOException("Arquivo maior que o publicado."); out.write(buffer, 0, n); digest.update(buffer, 0, n);
                    // Integer percent of the published size, e.g. 50 MiB of 200 MiB gives 25;
                    // total never exceeds size, so the value stays within 0 to 100.
                    int percent = (int) (100 * total / info.size); if (percent != reported) { reported = percent; progress.changed(percent); }
                } out.getFD().sync();
            }
            // A short stream ends the loop without error, so the total is checked again here along
            // with the hash.
            if (total != info.size || !hex(digest.digest()).equals(info.sha)) throw new IOException("Download incompleto ou corrompido. Tente novamente.");
            // verify rereads the file and adds the package, version and signer checks before the
            // rename makes it the target.
            verify(context, info, part); if (!part.renameTo(target)) throw new IOException("Não foi possível concluir o download.");
            // Other hash-named .apk or .part files from earlier publications are removed; other
            // names are left alone and failed deletions are ignored.
            File[] children = dir.listFiles(); if (children != null) for (File child : children) if (!child.equals(target) && child.getName().matches("[a-f0-9]{64}\\.(apk|part)")) child.delete(); return target;
        } finally { connection.disconnect(); if (part.exists()) part.delete(); }
    }
    /**
     * Lowercase, two digits per byte, matching the 64-digit form that Info requires of sha256.
     */
    static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", (b & 0xFF))); return value.toString(); }
    /**
     * On API 28+ the current content signers are used when signingInfo is present, otherwise the
     * legacy signatures array; a null array gives an empty set.
     */
    static Set<String> signers(PackageInfo info) { Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : info.signatures; Set<String> result = new HashSet<>(); if (signatures != null) for (Signature signature : signatures) result.add(signature.toCharsString()); return result; }
    /**
     * Throws IOException with a user-facing message at the first failed check; returning normally
     * means the file is accepted.
     */
    static void verify(Context context, Info info, File file) throws Exception {
        // A size mismatch is rejected before the more costly hash.
        if (!file.isFile() || file.length() != info.size) throw new IOException("APK incompleto."); MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1;) digest.update(buffer, 0, n); }
        // getPackageArchiveInfo parses the APK file itself; a null result means it could not be
        // parsed and is rejected on the next line.
        if (!hex(digest.digest()).equals(info.sha)) throw new IOException("Integridade do APK inválida."); PackageManager packages = context.getPackageManager(); PackageInfo packageInfo = packages.getPackageArchiveInfo(file.getAbsolutePath(), Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); PackageInfo installedInfo = installed(context);
        // The archive's version code must equal the published one and be strictly newer than the
        // installed version, so the same build or a downgrade is refused.
        if (packageInfo == null || !context.getPackageName().equals(packageInfo.packageName) || version(packageInfo) != info.code || info.code <= version(installedInfo)) throw new IOException("APK ou versão incompatível com este aplicativo.");
        // Both the archive's manifest minSdkVersion and the published min_sdk must not exceed the
        // device's SDK level.
        if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT || info.minSdk > Build.VERSION.SDK_INT) throw new IOException("Esta versão exige uma versão mais recente do Android.");
        // Signer sets must be equal, not merely overlapping, and an archive with no signers always
        // fails.
        Set<String> archive = signers(packageInfo), installed = signers(installedInfo); if (archive.isEmpty() || !archive.equals(installed)) throw new IOException("O APK não usa a mesma assinatura do aplicativo instalado.");
    }
    /**
     * The constructor throws on a missing required key or an out-of-range value, so every
     * constructed Info has passed these checks.
     */
    static final class Info { final JSONObject json; final long code, size; final int minSdk; final String name, notes, sha, url, packageName; Info(JSONObject object) throws Exception {
        // changelog is optional and defaults to empty; every other key is required.
        json = object; code = object.getLong("version_code"); size = object.getLong("size"); minSdk = object.getInt("min_sdk"); name = object.getString("version_name"); notes = object.optString("changelog", ""); sha = object.getString("sha256"); url = object.getString("apk_url"); packageName = object.getString("package_name");
        // version_code must lie in 1..2,100,000,000 and size in 1..MAX_BYTES; sha256 must be 64
        // lowercase hex digits, and name and notes are length-limited.
        if (code < 1 || code > 2_100_000_000 || size < 1 || size > MAX_BYTES || !sha.matches("[a-f0-9]{64}") || minSdk < 1 || name.length() > 80 || notes.length() > 4000) throw new IOException("Publicação de atualização inválida."); URL download = new URL(url); URL base = new URL("https://updates.example");
        // The APK address must be HTTPS on the update server's host and port, with no user info,
        // query or fragment, and its path must be exactly /updates/<sha>.apk under the server's
        // base path, which ties the file name to the published hash.
        if (!"https".equals(download.getProtocol()) || !download.getHost().equals(base.getHost()) || download.getPort() != base.getPort() || download.getUserInfo() != null || download.getRef() != null || download.getQuery() != null || !download.getPath().equals(base.getPath() + "/updates/" + sha + ".apk")) throw new IOException("Endereço do APK inválido.");
    } }
    /**
     * Returns at once; the network check runs on CHECKS and any dialog is posted back to the UI
     * thread.
     */
    static void maybePrompt(Activity activity) {
        // lastCheck is set when a check starts, so a failed check also waits the full 300,000 ms
        // before the next one; checking blocks a second check while one is queued or running.
        if (activity.isFinishing()) return; long now = SystemClock.elapsedRealtime(); synchronized (PROMPT) { if (checking || (lastCheck > 0 && now - lastCheck < 300_000)) return; checking = true; lastCheck = now; }
        // A dialog is offered only for a newer code that the device can run, unless the user
        // deferred this same code and that deferral has not expired; a newer code ignores the old
        // deferral because the stored code no longer matches.
        CHECKS.execute(() -> { try { Info info = check(activity); if (info != null && info.code > version(installed(activity)) && info.minSdk <= Build.VERSION.SDK_INT && !(Store.prefs(activity).getLong("update-defer-code", 0) == info.code && System.currentTimeMillis() < Store.prefs(activity).getLong("update-defer-until", 0))) activity.runOnUiThread(() -> {
            // The dialog is skipped if the activity lacks focus or is going away; "Agora não"
            // stores the code with a deadline six hours ahead (21,600,000 ms). All errors are
            // swallowed, and checking is always cleared in finally.
            if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus()) new UsbDialogs.Builder(activity).setTitle("Atualização disponível · " + info.name).setMessage("Há uma nova versão do PixelBox." + (info.notes.isEmpty() ? "" : "\n\n" + info.notes) + "\n\nDeseja atualizar agora?").setPositiveButton("Atualizar", (dialog, which) -> activity.startActivity(new Intent(activity, UpdateActivity.class))).setNegativeButton("Agora não", (dialog, which) -> Store.prefs(activity).edit().putLong("update-defer-code", info.code).putLong("update-defer-until", System.currentTimeMillis() + 6 * 60 * 60 * 1000L).apply()).show(); }); } catch (Exception ignored) { } finally { synchronized (PROMPT) { checking = false; } } });
    }
}
