/*
 * Reports the free bytes available on the filesystem that holds a given path, read from StatFs at
 * the moment of the call.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.StatFs;

import java.io.File;

public final class StorageBudget {
    interface Probe { long available(File target); }
    private static volatile Probe probe;
    static void test(Context context, Probe injected) {
        throw new SecurityException("Test injection is isolated");
    }
    public static long available(File target) {
        return new StatFs(target.getAbsolutePath()).getAvailableBytes();
    }
}
