/*
 * Tracks input pads by session and maps each onto one of LIMIT player ports, holding their key,
 * motion and axis state. connect assigns or restores a port, disconnect keeps a reservation until
 * expire clears it, and move swaps occupants. Every public method locks the roster, so the map and
 * all Pad fields share that one lock. Input from key, motion and full is held back until the pad
 * is armed by returning to neutral, and is read through mask or snapshot.
 */
package com.lorrorex.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class PlayerRoster {
    /**
     * Valid ports run 1..LIMIT; port 0 means the pad currently has no port.
     */
    public static final int LIMIT = 2;
    /**
     * How long a disconnected pad keeps its port, in the same units as the now arguments.
     */
    public static final long RESERVATION_MS = 30000;

    /**
     * Per-session record owned by the roster map; its mutable fields change only through roster
     * methods under the roster lock.
     */
    public static final class Pad {
        public final String session;
        public final String stable;
        public final String physical;
        public final String transport;
        public String name;
        public String profile;
        public boolean connected = true;
        public int port;
        /**
         * False while input must be ignored; release clears it and arm sets it again once the pad
         * is neutral.
         */
        public boolean armed = true;
        public boolean ambiguous;
        public long expires;
        int keys;
        int motion;
        final short[] axes = new short[6];
        // Port this pad takes over once its current occupant leaves.
        int deferredPort;
        Pad(String session, String stable, String physical,
            String transport, String name, String profile) {
            this.session = session;
            this.stable = stable;
            this.physical = physical;
            this.transport = transport;
            this.name = name;
            this.profile = profile;
        }
    }

    private final LinkedHashMap<String, Pad> pads = new LinkedHashMap<>();

    /**
     * Returns the existing Pad for a known session, otherwise creates one; a port is used only if
     * it is in range and free, else the lowest free port, or 0 when all are taken.
     */
    public synchronized Pad connect(String session, String stable, String physical,
                             String transport, String name, String profile,
                             int port, long now) {
        // Expiring first frees lapsed reservations and completes pending deferred moves before
        // free ports are looked up.
        expire(now);
        Pad reconnect = pads.get(session);
        if (reconnect != null) {
            // A reconnecting session keeps its port if the reservation survived; only after expire
            // cleared it does it choose again, e.g. requested port 3 with LIMIT 2 falls back to
            // firstFree.
            if (!reconnect.connected && reconnect.port == 0)
                reconnect.port = port < 1 || port > LIMIT
                    || occupant(port) != null ? firstFree() : port;
            reconnect.connected = true;
            reconnect.expires = 0;
            reconnect.name = name;
            reconnect.profile = profile;
            return reconnect;
        }
        boolean ambiguous = false;
        int reserved = 0;
        // Iterates over a copy because matches are removed inside the loop. A connected pad with
        // the same stable identity makes both pads ambiguous; a disconnected one hands over its
        // port and is dropped, and the last such match wins.
        for (Pad p : new ArrayList<>(pads.values())) {
            if (p.stable.equals(stable)) {
                if (p.connected) {
                    p.ambiguous = true;
                    ambiguous = true;
                } else {
                    // A disconnected pad with the same identity hands over its reserved port.
                    reserved = p.port;
                    pads.remove(p.session);
                }
            }
        }
        Pad p = new Pad(session, stable, physical, transport, name, profile);
        p.ambiguous = ambiguous;
        // An ambiguous pad ignores any reserved port; example: reserved 2, requested 1, not
        // ambiguous gives desired 2.
        int desired = ambiguous || reserved <= 0 ? port : reserved;
        Pad occupant = occupant(desired);
        p.port = desired >= 1 && desired <= LIMIT && occupant == null
            ? desired : firstFree();
        // If the wanted port is held by a pad still inside its reservation, or by one itself
        // waiting to move, the new pad takes another port now and records the wanted one for
        // expire to apply later.
        if (!ambiguous && desired >= 1 && desired <= LIMIT
            && occupant != null && (!occupant.connected || occupant.deferredPort != 0))
            p.deferredPort = desired;
        pads.put(session, p);
        return p;
    }

    private int firstFree() {
        for (int port = 1; port <= LIMIT; port++)
            if (occupant(port) == null) return port;
        return 0;
    }

    /**
     * Disconnected pads still holding a reservation count as occupants; port 0 or below never has
     * one.
     */
    public Pad occupant(int port) {
        synchronized (this) {
            for (Pad p : pads.values())
                if (p.port == port && port > 0) return p;
            return null;
        }
    }

    public synchronized Pad get(String session) { return pads.get(session); }

    public synchronized List<Pad> list(long now) {
        expire(now);
        return new ArrayList<>(pads.values());
    }

    public synchronized void expire(long now) {
        for (Pad p : pads.values())
            if (!p.connected && p.port > 0 && now >= p.expires) p.port = 0;
        // Repeating LIMIT times lets one move free a port another deferred pad is waiting for in
        // the same call; each moved pad is released so held input does not carry over.
        for (int pass = 0; pass < LIMIT; pass++)
            for (Pad p : pads.values())
                if (p.connected && p.deferredPort > 0 && occupant(p.deferredPort) == null) {
                    release(p);
                    p.port = p.deferredPort;
                    p.deferredPort = 0;
                }
    }

    /**
     * Clears input and disarms but keeps the port, so a reconnect within RESERVATION_MS gets it
     * back; unknown sessions are ignored.
     */
    public synchronized void disconnect(String session, long now) {
        Pad p = pads.get(session);
        if (p == null) return;
        release(p);
        p.connected = false;
        p.expires = now + RESERVATION_MS;
    }

    private static void release(Pad p) {
        p.motion = 0;
        p.keys = 0;
        Arrays.fill(p.axes, (short) 0);
        p.armed = false;
    }

    /**
     * Keeps a pad armed only if it was already armed and neutral before clearing, so a pad with a
     * key held or an axis at 8192 or beyond, or one disarmed earlier, must return to neutral first.
     */
    public synchronized void releaseAll() {
        for (Pad p : pads.values()) {
            boolean neutral = p.armed && p.keys == 0 && p.motion == 0;
            for (short axis : p.axes) neutral &= Math.abs(axis) < 8192;
            release(p);
            p.armed = neutral;
        }
    }

    public synchronized void forget(String session) {
        Pad p = pads.remove(session);
        if (p != null) release(p);
    }

    /**
     * An occupied target needs confirmed; the two pads then swap, the occupant taking the mover's
     * old port, which may be 0.
     */
    public synchronized void move(String session, int port, boolean confirmed) {
        if (port < 1 || port > LIMIT)
            throw new IllegalArgumentException("Porta inválida");
        Pad p = pads.get(session);
        if (p == null) throw new IllegalArgumentException("Controle desconectado");
        Pad occupant = occupant(port);
        if (occupant == p) {
            p.deferredPort = 0;
            return;
        }
        if (occupant != null && !confirmed)
            throw new IllegalStateException("Porta ocupada");
        int old = p.port;
        p.deferredPort = 0;
        // Both pads are released and disarmed so input held during the swap is not reported on the
        // new port.
        release(p);
        if (occupant != null) {
            occupant.deferredPort = 0;
            release(occupant);
            occupant.port = old;
        }
        p.port = port;
    }

    public synchronized void key(String session, int bit, boolean down) {
        Pad p = pads.get(session);
        if (p == null || !p.connected) return;
        // Example: bit 3 down turns keys 0 into 8; bit 3 up clears it again.
        p.keys = down ? p.keys | (1 << bit) : p.keys & ~(1 << bit);
        arm(p);
    }

    public synchronized void motion(String session, int mask, short[] axes) {
        Pad p = pads.get(session);
        if (p == null || !p.connected) return;
        p.motion = mask;
        System.arraycopy(axes, 0, p.axes, 0, 6);
        arm(p);
    }

    public synchronized void full(String session, int keys, short[] axes) {
        Pad p = pads.get(session);
        if (p == null || !p.connected) return;
        p.keys = keys;
        p.motion = 0;
        System.arraycopy(axes, 0, p.axes, 0, 6);
        arm(p);
    }

    // Input is only accepted again once the pad has returned to a neutral state.
    private void arm(Pad p) {
        // Needs no keys or motion and every axis within -8191..8191; an already armed pad is never
        // disarmed here.
        if (p.keys != 0 || p.motion != 0) return;
        boolean neutral = true;
        for (short axis : p.axes) neutral &= Math.abs(axis) < 8192;
        if (neutral) p.armed = true;
    }

    public synchronized int mask(String session) {
        Pad p = pads.get(session);
        return p == null || !p.connected || !p.armed
            ? 0 : p.keys | p.motion;
    }

    /**
     * Writes one mask and six axes per port at index port-1; example: port 2 fills out[1] and
     * axes[6..11]. Ports with no armed connected pad stay zero, so out needs LIMIT entries and
     * axes LIMIT*6.
     */
    public synchronized void snapshot(int[] out, short[] axes) {
        Arrays.fill(out, 0);
        Arrays.fill(axes, (short) 0);
        for (Pad p : pads.values()) {
            if (!p.connected || !p.armed || p.port <= 0) continue;
            out[p.port - 1] = p.keys | p.motion;
            System.arraycopy(p.axes, 0, axes, (p.port - 1) * 6, 6);
        }
    }
}
