/*
 * The host's part (what an Android device provides, not app code): the device keystore
 * stand-in, an ANDROID_ID, and the panel stand-in running in its own process on this machine.
 * The JVM is given the hosts file and trust store that reach the panel (see pom.xml).
 */
package com.lorrorex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {
    public static final String ANDROID_ID = "5c3f1e2d4b6a7980";

    /** Prepares the device for the app: keystore, ANDROID_ID and a running panel. */
    public static void device(Context context) throws Exception {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The device is online through Ethernet.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        // The device's internal storage: 8 GiB with 2 GiB free.
        ShadowStatFs.registerStats(context.getFilesDir().getParentFile(), 2 << 20, 1 << 19, 1 << 19);
        panel();
    }

    /** Starts the panel once per JVM (a system property is shared across Robolectric sandboxes). */
    public static synchronized void panel() throws Exception {
        if (System.getProperty("panel.started") != null) return;
        // The panel works on a copy of its data, which it reads on every request.
        File data = new File(System.getProperty("panel.keystore")).getParentFile().toPath().resolve("data").toFile();
        copy(new File(System.getProperty("panel.data")), data);
        System.setProperty("panel.work", data.getPath());
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dpanel.keystore=" + System.getProperty("panel.keystore"),
                "-Dpanel.data=" + data.getPath(),
                PanelServer.class.getName());
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (!"panel ready".equals(line)) throw new IllegalStateException("O painel não iniciou: " + line);
        System.setProperty("panel.started", "true");
    }

    private static void copy(File from, File to) throws java.io.IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) copy(new File(from, name), new File(to, name));
        } else java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private Host() {}
}
