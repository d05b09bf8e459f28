/*
 * Lets the user choose how input arrives from each USB controller model: through Android's input
 * system, through direct USB access, or automatically. The choice is stored in Store.prefs under a
 * key built from vendor ID, product ID and product name. authorize and choose list the connected
 * candidates, save the picked mode, then call TwinUsbSession.configure and usbPads.retry, while
 * useAndroidForInput does the same starting from an Android input device. androidPreferred reads
 * the stored mode back and also honours a per-input "@android" choice. Because the key is per
 * model, connected identical devices cannot be told apart, and the user is refused.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

/** User transport choice for USB controllers. */
final class UsbTransportChoice {
    static void authorize(UsbActivity activity) {
        UsbManager manager = activity.getSystemService(UsbManager.class);
        List<UsbDevice> candidates = new ArrayList<>();
        // A null UsbManager leaves the list empty and leads to the not-found dialog, whose retry
        // reruns the whole scan.
        if (manager != null) for (UsbDevice device : manager.getDeviceList().values()) {
            if (ControllerDiscovery.usbCandidate(device)) candidates.add(device);
        }
        if (candidates.isEmpty()) {
            new UsbDialogs.Builder(activity).setTitle("Autorizar receptor USB")
                    .setMessage("Nenhum receptor USB de controle foi encontrado. Confira se ele está conectado à TV.")
                    .setPositiveButton("Procurar novamente", (d, w) -> authorize(activity))
                    .setNegativeButton("Voltar", null).show();
            return;
        }
        // A non-empty candidate list implies manager was non-null, so the manager calls below
        // always have a live service.
        String[] labels = new String[candidates.size()];
        for (int i = 0; i < labels.length; i++) {
            UsbDevice device = candidates.get(i);
            labels[i] = ControllerDiscovery.usbName(device) + "\n" +
                    (manager.hasPermission(device) ? "Acesso autorizado · reconectar" :
                            "Solicitar autorização do Android");
        }
        new UsbDialogs.Builder(activity).setTitle("Autorizar / reconectar receptor USB")
                .setItems(labels, (d, which) -> {
                    UsbDevice chosen = candidates.get(which);
                    new UsbDialogs.Builder(activity).setTitle("Usar receptor no LorroRex Games?")
                            .setMessage("Ativa o acesso USB direto para receber os botões do controle no aplicativo. Se o Android pedir autorização, escolha Permitir. Seus ajustes de botões serão mantidos.")
                            .setPositiveButton("Autorizar / reconectar", (confirm, value) -> {
                                // The device is looked up again by name because it may have been
                                // unplugged while the dialogs were open.
                                UsbDevice selected = manager.getDeviceList().get(chosen.getDeviceName());
                                // The other-device test runs on the live list. If another
                                // connected unit has the same model key, storing "direct" would
                                // apply to both, so the user is asked to connect one at a time.
                                if (selected == null) {
                                    activity.status("Receptor desconectado. Conecte e tente novamente.");
                                } else if (manager.getDeviceList().values().stream().anyMatch(device ->
                                        !device.getDeviceName().equals(selected.getDeviceName()) &&
                                                key(device).equals(key(selected)))) {
                                    activity.status("Conecte um receptor por vez para autorizar receptores idênticos.");
                                } else if (!Store.prefs(activity).edit().putString(key(selected),
                                        "direct").commit()) {
                                    activity.status("Não foi possível salvar o acesso USB.");
                                } else {
                                    // The session is reconfigured only after commit has
                                    // synchronously stored "direct", so a reload already sees the
                                    // new mode.
                                    TwinUsbSession.configure(activity, selected, "direct");
                                    activity.usbPads.retry();
                                }
                            }).setNegativeButton("Cancelar", null).show();
                })
                .setNegativeButton("Voltar", null).show();
    }

    /**
     * Identical units share this key. A null product name is concatenated as the text "null".
     */
    static String key(UsbDevice device) {
        return "usb-transport-v1:" + device.getVendorId() + ":" + device.getProductId() +
                ":" + device.getProductName();
    }

    /**
     * Devices with no stored choice default to "auto".
     */
    static String mode(Context context, UsbDevice device) {
        return Store.prefs(context).getString(key(device), "auto");
    }

    static boolean androidPreferred(Context context, UsbDevice device) {
        if ("android".equals(mode(context, device))) return true;
        if ("direct".equals(mode(context, device))) return false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice input = InputDevice.getDevice(id);
            if (input != null && input.getVendorId() == device.getVendorId() &&
                    input.getProductId() == device.getProductId() &&
                    "@android".equals(Store.prefs(context).getString(
                            "controller-choice:" + Controllers.key(input), "")))
                return true;
        }
        return false;
    }

    static void useAndroidForInput(UsbActivity activity, InputDevice input) {
        UsbManager manager = activity.getSystemService(UsbManager.class);
        // Matching uses vendor and product ID only, so identical receivers make the target
        // ambiguous, and the change is refused before any dialog appears.
        List<UsbDevice> ambiguous = new ArrayList<>();
        if (manager != null) for (UsbDevice usb : manager.getDeviceList().values()) {
            if (usb.getVendorId() == input.getVendorId() &&
                    usb.getProductId() == input.getProductId()) ambiguous.add(usb);
        }
        if (ambiguous.size() > 1) {
            activity.status("Mais de um USB com o mesmo VID/PID. Selecione o receptor em Transporte USB; personalizações mantidas.");
            return;
        }
        new UsbDialogs.Builder(activity).setTitle("Usar padrão Android?")
                .setMessage("Usa os comandos entregues pelo sistema, mantendo seus botões e eixos personalizados. Atalhos interceptados pela TV podem não chegar ao app.")
                .setPositiveButton("Confirmar", (d, which) -> {
                    // With no matching USB device, only the Android input choice is saved. With
                    // exactly one, its transport is also set to "android" and its session
                    // reconfigured. These writes use apply and complete asynchronously.
                    if (ambiguous.size() == 1) {
                        UsbDevice usb = ambiguous.get(0);
                        Store.prefs(activity).edit().putString(key(usb), "android").apply();
                        TwinUsbSession.configure(activity, usb, "android");
                        activity.usbPads.retry();
                    }
                    Store.prefs(activity).edit().putString("controller-choice:" +
                            Controllers.key(input), "@android").apply();
                    ControllerProfiles.changed(input);
                    activity.status("Padrão Android selecionado. Personalizações preservadas.");
                }).setNegativeButton("Cancelar", null).show();
    }

    static void choose(UsbActivity activity) {
        UsbManager manager = activity.getSystemService(UsbManager.class);
        // Without the USB host service nothing can be listed, so only a status message is shown.
        if (manager == null) { activity.status("USB Host indisponível"); return; }
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (ControllerDiscovery.usbCandidate(device)) devices.add(device);
        }
        if (devices.isEmpty()) {
            new UsbDialogs.Builder(activity).setTitle("Procurar controle USB")
                    .setMessage("Nenhum dispositivo que possa ser controle foi encontrado. Conecte o controle e tente novamente.")
                    .setPositiveButton("Procurar novamente", (d, w) -> choose(activity))
                    .setNeutralButton("Meu controle não funcionou",
                            (d, w) -> ControllerDiagnostics.show(activity))
                    .setNegativeButton("Voltar", null).show();
            return;
        }
        String[] labels = new String[devices.size()];
        for (int i = 0; i < labels.length; i++) {
            // Each label reports whether ControllerDiagnostics has seen input from the device
            // through Android.
            labels[i] = ControllerDiscovery.usbName(devices.get(i)) + "\n" +
                    (ControllerDiagnostics.androidReceived(devices.get(i)) ? "Pronto para testar" :
                            "Possível controle · aguardando comandos");
        }
        new UsbDialogs.Builder(activity).setTitle("Procurar controle USB")
                .setItems(labels, (dialog, which) -> {
                    UsbDevice selected = devices.get(which);
                    // Ambiguity is checked against the list captured when the dialog opened,
                    // comparing by object identity. Any other device with the same model key is
                    // refused, because a stored choice could not tell the two apart.
                    for (UsbDevice ambiguous : devices) {
                        if (ambiguous != selected && key(ambiguous).equals(key(selected))) {
                            activity.status("Receptores idênticos sem associação persistente comprovada. Selecione pela entrada Android ou conecte um por vez para configurar USB direto.");
                            return;
                        }
                    }
                    new UsbDialogs.Builder(activity).setTitle(labels[which])
                            .setItems(new String[]{"Automático", "Padrão Android",
                                    "USB direto (solicitar permissão)",
                                    "Testar / configurar entrada Android",
                                    "Meu controle não funcionou"}, (type, choice) -> {
                                // Indexes follow the option array: 4 opens diagnostics, 3
                                // configures the Android input, and 0 to 2 select "auto",
                                // "android" and "direct".
                                if (choice == 4)
                                    ControllerDiagnostics.show(activity);
                                else if (choice == 3) {
                                    List<InputDevice> matches = ControllerDiagnostics.matches(selected);
                                    // Only gamepad matches count. The configuration screen opens
                                    // only when exactly one remains, since otherwise the right
                                    // input device is unknown.
                                    matches.removeIf(device -> !ControllerDiscovery.gamepad(device));
                                    if (matches.size() == 1) {
                                        activity.startActivity(new Intent(activity, ControlsActivity.class)
                                                .putExtra("configure_android_id", matches.get(0).getId()));
                                    } else {
                                        activity.status("Aguardando comandos de controle pelo Android. Tente USB direto ou Meu controle não funcionou.");
                                    }
                                } else {
                                    String value = new String[]{"auto", "android", "direct"}[choice];
                                    // As in authorize, the session is reconfigured only after the
                                    // choice is committed.
                                    if (!Store.prefs(activity).edit().putString(key(selected), value)
                                            .commit()) {
                                        activity.status("Não foi possível salvar transporte");
                                    } else {
                                        TwinUsbSession.configure(activity, selected, value);
                                        activity.usbPads.retry();
                                    }
                                }
                            }).setNegativeButton("Cancelar", null).show();
                })
                .setNegativeButton("Voltar", null).show();
    }
}
