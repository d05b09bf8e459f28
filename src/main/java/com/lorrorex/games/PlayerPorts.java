/*
 * Feeds Android input devices and directly read USB pads into one shared PlayerRoster, which
 * tracks each pad's session, stable key, connection and player port. Android sessions include the
 * transient device id, while stable keys leave it out. Saved ports live in preferences under
 * "player-port-v1:" plus the stable key. scan syncs the roster with Android's device list. usb
 * registers or reuses a USB session and, for twin channels, moves them back to their saved ports.
 * show and choose let the user see and reassign the two positions.
 */
package com.lorrorex.games;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Adapter between input devices and the player roster. */
final class PlayerPorts {
    static final PlayerRoster roster = new PlayerRoster();
    /**
     * scan clears this when a TwinUsbSession target device appears, and usb sets it once no such
     * device remains. The twin handoff in usb therefore repeats until Android stops exposing that
     * device.
     */
    private static boolean twinPortHandoffComplete;

    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so roster
     * timing does not jump.
     */
    static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * A device that passes ControllerProfiles is rejected here only when it is named as the IR
     * helper, has zero vendor and product ids and has no joystick source.
     */
    static boolean pad(InputDevice device) {
        if (!ControllerProfiles.pad(device)) return false;
        // Skip the kernel IR helper unless it has a vendor/product id or a joystick source.
        return device.getVendorId() != 0 || device.getProductId() != 0
                || !"sunxi-ir-uinput".equals(device.getName())
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK);
    }

    static String androidSession(InputDevice device) {
        if (device == null) return "keyboard";
        return "android:" + device.getId() + ":" + Controllers.key(device);
    }

    /**
     * A port saved under the stable key wins; legacyPort is used only when nothing has been saved.
     */
    static PlayerRoster.Pad android(Context context, InputDevice device, int legacyPort) {
        String session = androidSession(device);
        String stable = "android:" + Controllers.key(device);
        return roster.connect(session, stable, stable, "Android", device == null
                        ? "Teclado" : device.getName(),
                ControllerProfiles.description(context, device),
                Store.prefs(context).getInt("player-port-v1:" + stable, legacyPort), now());
    }

    static void scan(Context context) {
        Set<String> present = new HashSet<>();
        int[] ids = InputDevice.getDeviceIds();
        // Ascending ids give the same default order on every scan.
        Arrays.sort(ids); // stable default order on first use
        for (int id : ids) {
            InputDevice device = InputDevice.getDevice(id);
            if (pad(device)) {
                if (TwinUsbSession.target(device)) twinPortHandoffComplete = false;
                present.add(androidSession(device));
                android(context, device, Controllers.legacyPlayer(context, device));
            }
        }
        // Connected Android pads missing from this pass are disconnected. The keyboard session is
        // left alone.
        for (PlayerRoster.Pad pad : roster.list(now())) {
            if (pad.transport.equals("Android") && !pad.session.equals("keyboard")
                    && !present.contains(pad.session) && pad.connected) {
                roster.disconnect(pad.session, now());
            }
        }
    }

    static PlayerRoster.Pad usb(Context context, String identity, int first) {
        // Runs only for twin channel identities, while the twin session is reading, and only until
        // the handoff has completed.
        if (identity.startsWith("0810:0001:twin8-v1:channel")
                && TwinUsbSession.get(context).reading() && !twinPortHandoffComplete) {
            Set<String> present = new HashSet<>();
            boolean liveTwin = false;
            // present collects every device, not only pads, so a twin entry is forgotten only when
            // Android no longer lists that session at all.
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                if (device == null) continue;
                String session = androidSession(device);
                present.add(session);
                liveTwin |= TwinUsbSession.target(device);
            }
            // Forget Android entries of the twin joystick that are no longer present.
            for (PlayerRoster.Pad pad : roster.list(now())) {
                if (pad.transport.equals("Android") && pad.stable.startsWith("android:2064:1:")
                        && pad.name.equals("Twin USB Joystick Twin USB Joystick")
                        && !present.contains(pad.session)) {
                    roster.forget(pad.session);
                }
            }
            // Move the two twin channels back to their saved positions when those are free.
            for (int branch = 1; branch <= 2; branch++) {
                String session = "usb:" + TwinUsbSession.identity(branch);
                PlayerRoster.Pad state = roster.get(session);
                int saved = Store.prefs(context).getInt("player-port-v1:" + session,
                        UsbPadProfile.load(context, TwinUsbSession.identity(branch)).player);
                if (state != null && state.connected && saved >= 1 && saved <= PlayerRoster.LIMIT
                        && state.port != saved && roster.occupant(saved) == null) {
                    roster.move(session, saved, false);
                }
            }
            // Repeat while Android still exposes a matching twin device.
            twinPortHandoffComplete = !liveTwin;
        }
        // Expiring first lets a lapsed reservation free its port before this pad connects.
        roster.expire(now());
        String session = "usb:" + identity;
        PlayerRoster.Pad current = roster.get(session);
        // A session that is already connected is returned unchanged, so repeated calls neither
        // reconnect it nor reload its profile.
        if (current != null && current.connected) return current;
        UsbPadProfile profile = UsbPadProfile.load(context, identity);
        // Strips a trailing interface or channel suffix, so "x:if1" becomes "x".
        String model = identity.replaceAll(":(if|channel)[0-9]+$", "");
        // Used only when the profile has no name. For "20bc:" identities, ":if1" labels the second
        // channel and anything else the first.
        String fallback = identity.startsWith("20bc:")
                ? "Tomate / ShanWan · " + (identity.contains(":if1") ? "canal 2" : "canal 1")
                : "HID configurável";
        return roster.connect(session, session, model, "USB direto",
                profile.name.isEmpty() ? fallback : profile.name,
                profile.inherited,
                Store.prefs(context).getInt("player-port-v1:" + session, first), now());
    }

    /**
     * Matches every session string embedding this device id. Those sessions are disconnected, not
     * forgotten.
     */
    static void removeAndroid(int id) {
        ControllerDiagnostics.removed(id);
        for (PlayerRoster.Pad pad : roster.list(now())) {
            if (pad.session.startsWith("android:" + id + ":")) roster.disconnect(pad.session, now());
        }
    }

    static void disconnectUsb(String identity) {
        ControllerDiagnostics.usbDisconnected(identity);
        roster.disconnect("usb:" + identity, now());
    }

    /**
     * Ambiguous pads are never saved, so their port lasts only for this session. null is accepted
     * for a move into an empty position.
     */
    static void persist(Context context, PlayerRoster.Pad pad) {
        if (pad != null && !pad.ambiguous) {
            Store.prefs(context).edit().putInt("player-port-v1:" + pad.stable, pad.port).apply();
        }
    }

    static void choose(UsbActivity activity, String session) {
        PlayerRoster.Pad selected = roster.get(session);
        if (selected == null) return;
        if (!selected.connected) {
            activity.status("Controle desconectado. A reserva pode ser reutilizada ao atribuir outro controle "
                    + "a esta posição.");
            return;
        }
        new UsbDialogs.Builder(activity)
                .setTitle("Jogador · " + selected.name)
                .setItems(new String[] { "Jogador 1", "Jogador 2" }, (dialog, which) -> {
                    int target = which + 1;
                    PlayerRoster.Pad occupant = roster.occupant(target);
                    Runnable apply = () -> {
                        roster.move(session, target, true);
                        persist(activity, selected);
                        persist(activity, occupant);
                        activity.status("Posição alterada. Solte os comandos antes de jogar.");
                    };
                    // An empty target, or the pad's own position, applies at once; an occupied one
                    // asks first. Both pads' ports are then saved.
                    if (occupant == null || occupant == selected) apply.run();
                    else new UsbDialogs.Builder(activity)
                            .setTitle("Trocar posições?")
                            .setMessage("Posição ocupada por " + occupant.name
                                    + ". A troca libera os comandos dos dois controles; os perfis não mudam.")
                            .setPositiveButton("Trocar", (swap, swapWhich) -> apply.run())
                            .setNegativeButton("Cancelar", null).show();
                })
                .setNegativeButton("Voltar", null).show();
    }

    static void show(UsbActivity activity) {
        scan(activity);
        // list is captured once, so each item index still maps to the session it displayed.
        List<PlayerRoster.Pad> list = roster.list(now());
        String[] labels = new String[list.size()];
        for (int i = 0; i < labels.length; i++) {
            PlayerRoster.Pad pad = list.get(i);
            labels[i] = pad.name + " · " + pad.transport + "\n" + pad.profile + " · "
                    + (pad.connected ? "conectado" : "desconectado / reserva até 30 s")
                    + " · jogador " + (pad.port == 0 ? "não atribuído" : pad.port)
                    + (pad.ambiguous ? " · identidade ambígua (posição só nesta sessão)" : "");
        }
        new UsbDialogs.Builder(activity)
                .setTitle("Controles e jogadores")
                .setItems(labels, (dialog, which) -> choose(activity, list.get(which).session))
                .setNeutralButton("Limites", (dialog, which) -> new UsbDialogs.Builder(activity)
                        .setMessage("Duas posições de entrada no app. Controles adicionais ficam sem "
                                + "posição até uma troca explícita. O motor e o jogo podem aceitar menos. "
                                + "Jogos com mais participantes ficam limitados a dois controles. "
                                + "Controles idênticos sem identidade única usam atribuição por sessão. "
                                + "Reservas expiram após 30 segundos e podem ser trocadas manualmente. "
                                + "L3 + R3: somente o controle na posição 1, no mesmo controle lógico.")
                        .setPositiveButton("OK", null).show())
                .setNegativeButton("Voltar", null).show();
    }
}
