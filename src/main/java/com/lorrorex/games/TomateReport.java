/*
 * Parses a fixed nine-byte gamepad input report into a button word, a hat value and six raw bytes,
 * then turns those fields into signed axis values and hat bitmasks. The three public arrays run in
 * parallel by index, so entry i of BITS, NAMES and DEFAULT_ACTIONS all describe the same button.
 */
package com.lorrorex.games;

public final class TomateReport {
    public static final String DESCRIPTOR_SHA =
            "d29e4773001992e3607770f668d32b27bee2f02508bb4633f699be42f0f17106";

    public static final int[] BITS = {1, 2, 8, 16, 64, 128, 256, 512, 1024, 2048, 8192, 16384};
    public static final String[] NAMES = {
            "Frontal inferior", "Frontal direito", "Frontal esquerdo", "Frontal superior",
            "L1", "R1", "L2", "R2", "Select", "Start", "L3", "R3"
    };
    public static final int[] DEFAULT_ACTIONS = {1, 0, 10, 9, 11, 12, 13, 14, 2, 3, 18, 19};

    public int buttons;
    public int hat;
    public final int[] raw = new int[6];
    public boolean hidButtons;

    /**
     * Fields change only after every check passes, so a false return leaves the previous report in
     * place. Bytes 0 and 1 make up the button word: data[0]=0x01 and data[1]=0x20 give 0x2001.
     */
    public boolean read(byte[] data, int length) {
        if (data == null || length != 9 || data.length < length) return false;
        int h = data[2] & 0xff;
        // The high nibble must be zero, and the low nibble must be 0 to 7 or 0x0f.
        if ((h & 0xf0) != 0 || (h & 0x0f) > 7 && (h & 0x0f) != 0x0f) return false;
        if ((data[1] & 0x80) != 0) return false;
        hidButtons = false;
        buttons = ((data[1] & 0x7f) << 8) | (data[0] & 0xff);
        hat = h;
        for (int i = 0; i < 6; i++) raw[i] = data[3 + i] & 0xff;
        return true;
    }

    public static short axis(int v, boolean unsigned, boolean invert, float deadzone) {
        // The signed form splits at 128, so 0 maps to -1, 128 to 0 and 255 to exactly 1.
        float n = unsigned ? v / 255f : (v - 128) / (v < 128 ? 128f : 127f);
        if (invert) n = unsigned ? 1f - n : -n;
        if (Math.abs(n) <= deadzone) return 0;
        // Values past the deadzone are rescaled so the output starts from zero. With a deadzone of
        // 0.1 and n=0.55, scaled is 0.5 and the result is 16384.
        float scaled = (Math.abs(n) - deadzone) / (1f - deadzone);
        return (short) Math.round(Math.copySign(scaled, n) * 32767f);
    }

    public static int hatMask(int hat) {
        switch (hat) {
            case 0:
                return 64;
            case 1:
                // Each odd case is the OR of its neighbours, so 80 is 64|16; anything other than 0
                // to 7, including 0x0f, gives 0.
                return 80;
            case 2:
                return 16;
            case 3:
                return 144;
            case 4:
                return 128;
            case 5:
                return 160;
            case 6:
                return 32;
            case 7:
                return 96;
            default:
                return 0;
        }
    }
}
