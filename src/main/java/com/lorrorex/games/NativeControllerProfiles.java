/*
 * Describes the single built-in controller profile and the checks that tie it to one exact
 * hardware variant. Both per-channel identity strings map back to the same TWIN profile.
 * twinVariant accepts a device only when every descriptor field matches the captured values.
 * TwinStream validates incoming 8-byte reports while recording which channels have reported.
 * Profile is immutable, and its action table is copied both in and out.
 */
package com.lorrorex.games;

import java.util.Collections;
import java.util.List;

/** Built-in controller profiles for the Twin USB joystick, one identity per channel. */
public final class NativeControllerProfiles {
    /**
     * Compared by exact string equality in twinVariant, so any difference in a device's topology
     * string rejects it.
     */
    public static final String TWIN_TOPOLOGY =
            "1[0:0:3:0:0(129:3:32:10,);]|1[0:0:3:0:0(129:3:32:10,);]|";

    public static final class Profile {
        public final String id;
        public final String revision;
        public final String title;
        public final String origin;
        public final String transport;
        public final int version;
        public final int minSdk;
        private final int[] actions;

        private Profile(String id, String title, String origin, String transport,
                        int version, int minSdk, int[] actions) {
            this.id = id;
            this.title = title;
            this.origin = origin;
            this.transport = transport;
            this.version = version;
            this.minSdk = minSdk;
            // Built as id plus "@" plus version, so TWIN's revision is
            // lorrorex-twin-usb-captured-v1@1.
            revision = id + "@" + version;
            // Cloned here and again in actions(), so neither the constructor's caller nor a reader
            // can change the stored table.
            this.actions = actions.clone();
        }
        public int[] actions() { return actions.clone(); }
    }

    public static final Profile TWIN = new Profile(
            "lorrorex-twin-usb-captured-v1", "Twin USB — 2 jogadores",
            "Nativo LorroRex — Twin USB", "twin8-v1", 1, 26,
            TomateReport.DEFAULT_ACTIONS);

    /** Unmodifiable list of the built-in profiles. */
    public static final List<Profile> ALL = Collections.unmodifiableList(
            Collections.singletonList(TWIN));

    public static String twinIdentity(int channel) {
        // Only channels 1 and 2 exist: twinIdentity(2) yields 0810:0001:twin8-v1:channel2, while 0
        // or 3 throw.
        if (channel != 1 && channel != 2) throw new IllegalArgumentException("Canal Twin inválido");
        return "0810:0001:twin8-v1:channel" + channel;
    }

    /** Returns the Twin profile for either channel identity, otherwise null. */
    public static Profile forIdentity(String identity) {
        // A null or unknown identity fails both equals calls and yields null.
        return twinIdentity(1).equals(identity) || twinIdentity(2).equals(identity) ? TWIN : null;
    }

    /** Accepts only the captured Twin USB hardware and topology variant. */
    public static boolean twinVariant(int vendor, int product, String manufacturer,
                                      String productName, String version, int deviceClass,
                                      int subclass, int protocol, String topology) {
        // Every string is compared through a literal's equals, so null descriptor fields return
        // false instead of throwing.
        return vendor == 0x0810 && product == 0x0001
                && "Twin USB Joystick".equals(manufacturer)
                && "Twin USB Joystick".equals(productName)
                && "2.00".equals(version)
                && deviceClass == 0 && subclass == 0 && protocol == 0
                && TWIN_TOPOLOGY.equals(topology);
    }

    /** Checks 8-byte Twin reports and tracks which channels have been seen. */
    public static final class TwinStream {
        /**
         * Bit 0 records channel 1 and bit 1 channel 2; bits are only ever added, never cleared.
         */
        private int channels;

        public boolean accept(byte[] raw, TwinReport report) {
            // A report that fails any shape check throws rather than returning false, so callers
            // must catch the exception to keep reading.
            if (raw.length != 8 || (raw[1] & 0xff) != 0x80 || (raw[2] & 0xff) != 0x80
                    || report.common.hat != 15 || raw[7] != 0
                    || report.channel < 1 || report.channel > 2)
                throw new IllegalArgumentException("Variante/modo Twin não corresponde às capturas; " +
                        "configure outro transporte ou solicite adaptação");
            channels |= 1 << (report.channel - 1);
            // Channel 1 then channel 2 gives 0b01 | 0b10 = 3, returning true. Repeated channel 1
            // reports keep the value at 1 and return false. Once both channels are seen, every
            // later accepted report returns true.
            return channels == 3;
        }
    }
}
