/*
 * A static JNI bridge to the native lorrorex library, loaded when the class initializes. It loads a
 * ROM, steps frames from key bits into pixel and audio buffers, and saves or restores state and
 * battery data, with every call serialized on the class.
 */
package com.lorrorex.games;

public final class Engine {
    public static final String VERSION = "peanut-d0bcca7-snapshot1";
    
    static {
        System.loadLibrary("lorrorex");
    }
    
    public native static synchronized boolean load(byte[] rom);
    
    public native static synchronized int frame(int keys, int[] pixels, short[] audio);
    
    public native static synchronized byte[] save();
    
    public native static synchronized boolean restore(byte[] state);
    
    public native static synchronized byte[] battery();
    
    public native static synchronized boolean restoreBattery(byte[] battery);
}
