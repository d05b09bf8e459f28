/*
 * "Controles físicos": the controls screen. It sets the mapping scope from map_system and
 * map_game (device-wide without them) and reaches every controller part: per Android controller
 * the profile chooser, button editing, axes, restore and the Android default; the USB receiver's
 * settings, transport and reconnection; players; the checklist and the diagnostics.
 * checklist=true opens the checklist, configure_android_id goes straight to that controller.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Every on-screen element is rebuilt by render, so the content and status fields always point at
 * the latest view tree and not the first one.
 */
public final class ControlsActivity extends UsbActivity {
    /**
     * The list that the current render is filling; button() appends to it, so buttons can only be
     * added after render has assigned it.
     */
    private LinearLayout content;
    /**
     * Each render replaces this label but first copies the old label's text, so a message stays
     * visible when the screen is drawn again.
     */
    private TextView status;

    /**
     * Converts density-independent pixels to pixels, rounded; for example 24 at density 2.0 gives
     * 48.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(size);
        view.setPadding(0, dp(10), 0, dp(8));
        return view;
    }

    /**
     * Appends the button to the current list and returns it, so a caller can act on it further, as
     * render does when it gives focus to "Voltar".
     */
    private Button button(String text, Runnable action) {
        Button view = new Button(this);
        view.setText(text);
        view.setAllCaps(false);
        view.setOnClickListener(target -> action.run());
        content.addView(view);
        return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The scope is set before the first render because render's "Ajustes valem para" label
        // reads Controllers.currentScope.
        Controllers.scope(this, getIntent().getStringExtra("map_system"),
                getIntent().getStringExtra("map_game"));
        render();
        // The checklist opens after render, so this screen is already drawn behind it; it starts
        // at player port 1.
        if (getIntent().getBooleanExtra("checklist", false)) ControllerChecklist.open(this, 1);
        // Without the extra the id is -1, no device is found and getDevice returns null, so the
        // configure dialog only opens for a connected device.
        InputDevice device = InputDevice.getDevice(getIntent().getIntExtra("configure_android_id", -1));
        if (device != null) configure(device);
    }

    /**
     * Each return to the screen (from another screen, or from the profile, restore, Android default
     * and axes dialogs) draws it again, since those change what it lists.
     */
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus does nothing; only regaining it rebuilds the whole tree.
        if (focus) render();
    }

    /**
     * Before the first render the status label does not exist yet, so an early message is dropped.
     */
    @Override public void status(String message) {
        if (status != null) status.setText(message);
    }

    private String scopeLabel() {
        String[] scope = Controllers.currentScope(this);
        // The game scope wins over the console scope: {"snes","mario"} gives "jogo mario",
        // {"snes",""} gives "console snes", and two empty parts give "este dispositivo".
        return !scope[1].isEmpty() ? "jogo " + scope[1] : !scope[0].isEmpty() ? "console " + scope[0]
                : "este dispositivo";
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), dp(16));
        scroll.addView(content);
        setContentView(scroll);
        content.addView(label("Controles físicos", 24));
        content.addView(label("Ajustes valem para: " + scopeLabel(), 15));
        // On the first render status is still null, so the new label starts empty; after that it
        // inherits the previous label's text.
        status = label(status == null ? "" : status.getText().toString(), 15);
        status.setTextColor(0xFF91D8FF);
        content.addView(status);
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // && binds tighter than ||, so a device is skipped when it is null or when neither
            // ControllerDiscovery.gamepad nor ControllerProfiles.pad accepts it.
            if (device == null || !ControllerDiscovery.gamepad(device) && !ControllerProfiles.pad(device)) continue;
            content.addView(label(device.getName() + "\n" + ControllerProfiles.description(this, device), 15));
            button("Configurar " + device.getName(), () -> configure(device));
        }
        // USB pads are recognised by a session beginning with "usb:"; substring(4) removes that
        // prefix, so "usb:abc" opens the receiver settings for identity "abc".
        for (PlayerRoster.Pad pad : PlayerPorts.roster.list(PlayerPorts.now()))
            if (pad.session.startsWith("usb:"))
                button("Receptor USB · " + pad.name, () -> receiver(pad.session.substring(4)));
        // A null identity leaves usb_identity out of the intent.
        button("Receptor USB", () -> receiver(null));
        button("Transporte USB", () -> UsbTransportChoice.choose(this));
        button("Reconectar receptor USB", () -> UsbTransportChoice.authorize(this));
        button("Controles e jogadores", () -> PlayerPorts.show(this));
        button("Testar botões", () -> ControllerChecklist.open(this, 1));
        button("Meu controle não funcionou", () -> ControllerDiagnostics.show(this));
        // Focus starts on "Voltar" so that a controller's navigation has a defined starting point.
        button("Voltar", this::finish).requestFocus();
    }

    private void receiver(String identity) {
        Intent intent = new Intent(this, UsbPadSettingsActivity.class);
        // Only non-empty scope parts are passed on, so the receiver screen receives the same scope
        // this screen shows, and the device-wide scope sends no extras.
        String[] scope = Controllers.currentScope(this);
        if (!scope[0].isEmpty()) intent.putExtra("map_system", scope[0]);
        if (!scope[1].isEmpty()) intent.putExtra("map_game", scope[1]);
        if (identity != null) intent.putExtra("usb_identity", identity);
        startActivity(intent);
    }

    private void configure(InputDevice device) {
        new UsbDialogs.Builder(this).setTitle(device.getName())
                .setItems(new String[]{"Escolher perfil", "Editar botões", "Eixos analógicos",
                        "Restaurar padrão deste escopo", "Usar padrão Android", "Testar botões"},
                        (dialog, which) -> {
                    // which is the row's index in the items array; index 5, "Testar botões", is
                    // handled by the final else.
                    if (which == 0) ControllerProfiles.choose(this, device);
                    else if (which == 1) editButtons(device, new ControllerMappingDraft(
                            ControllerProfiles.editableKeys(this, device)));
                    else if (which == 2) AxisSettings.show(this, device);
                    else if (which == 3) ControllerProfiles.restore(this, device);
                    else if (which == 4) UsbTransportChoice.useAndroidForInput(this, device);
                    else ControllerChecklist.open(this, Math.max(1, PlayerPorts.android(this, device,
                                Controllers.legacyPlayer(this, device)).port));
                }).setNegativeButton("Voltar", null).show();
    }

    /**
     * Reopened after every capture with the same draft, so edits build up in the draft until
     * "Salvar" or "Cancelar".
     */
    private void editButtons(InputDevice device, ControllerMappingDraft draft) {
        int[] keys = draft.keys();
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            labels[i] = Controllers.ACTIONS[i] + " → " + (keys[i] < 0 ? "nenhum" : KeyEvent.keyCodeToString(keys[i]));
        new UsbDialogs.Builder(this).setTitle("Botões · " + scopeLabel())
                .setItems(labels, (dialog, action) -> capture(device, draft, action))
                .setPositiveButton("Salvar", (dialog, which) -> {
                    try {
                        // If the save throws, the screen is not redrawn and UserErrors turns the
                        // failure into the status text.
                        draft.save(edited -> Controllers.saveManual(this, device, edited));
                        // Render runs before status because render copies the old text; in the
                        // opposite order the new label would show the previous message.
                        render();
                        status("Botões salvos para " + scopeLabel() + ".");
                    } catch (Exception failure) {
                        status(UserErrors.message(failure));
                    }
                })
                .setNegativeButton("Cancelar", (dialog, which) -> draft.cancel()).show();
    }

    /** Waits for one key from the controller being edited and assigns it to the action. */
    private void capture(InputDevice device, ControllerMappingDraft draft, int action) {
        AlertDialog dialog = new UsbDialogs.Builder(this).setTitle(Controllers.ACTIONS[action])
                .setMessage("Pressione o botão do controle para " + Controllers.ACTIONS[action] + ".")
                .setNegativeButton("Voltar", (d, which) -> editButtons(device, draft)).show();
        // A key from any other device returns false, so the dialog passes it on and only the
        // controller being edited can assign a button.
        dialog.setOnKeyListener((d, code, event) -> {
            if (event.getDeviceId() != device.getId()) return false;
            // The key-down is consumed without effect; the assignment happens on release.
            if (event.getAction() != KeyEvent.ACTION_UP) return true;
            int[] keys = draft.keys();
            // Any other action already bound to this code is cleared, so one button drives one
            // action; with keys {96, 97}, capturing 96 for action 1 gives {-1, 96}.
            for (int i = 0; i < keys.length; i++) if (keys[i] == code) keys[i] = -1;
            keys[action] = code;
            // The capture dialog is dismissed before editButtons opens the updated list from the
            // draft.
            dialog.dismiss();
            editButtons(device, draft);
            return true;
        });
    }
}
