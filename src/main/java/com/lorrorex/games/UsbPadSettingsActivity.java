/*
 * Runs a settings screen for a USB controller receiver, keeping an editable UsbPadProfile draft
 * apart from the stored profile until saveDraft writes it. The superclass reports identification,
 * readiness and parsed reports through usbIdentified, usbReportReceived and usbInspect. These
 * update the latest raw state, the calibration extremes, the step-by-step capture or the test
 * readout. render rebuilds the whole view on every change, in a simple or an advanced layout, so
 * notice, state, mappings and axisButtons always point at the newest widgets. The dirty flag
 * blocks switching receivers, decides which mapping labels are shown and triggers the discard
 * prompt on back.
 */
package com.lorrorex.games;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/** USB controller settings: a draft survives disconnection until explicitly saved. */
public final class UsbPadSettingsActivity extends UsbActivity {
    private LinearLayout root;
    private TextView notice;
    private TextView state;
    /**
     * Raw button bits from the latest report of the selected identity; resetWizardCapture feeds
     * them to the capture so buttons already held count at the start of a step.
     */
    private int lastButtons;
    /**
     * Copy of the latest raw report from the selected identity; null means no reading since pause,
     * disconnection or a receiver switch, and saveDraft and calibrate refuse to run while it is
     * null.
     */
    private int[] lastRaw;
    /**
     * Per-field minimum, maximum and starting value gathered during calibration, indexed 0 to 5
     * like the report fields.
     */
    private int[] observedLow, observedHigh, observedCenter;
    /**
     * Capture working arrays: wizardDraft and wizardAssignments are indexed by hardware button and
     * hold actions, and wizardHat is indexed by hat direction 0 to 3.
     */
    private int[] wizardDraft, wizardAssignments, wizardHat;
    private boolean calibrating;
    /**
     * changes counts reports from the selected pad outside test mode; combo latches once a common
     * mask contains every bit of 0x412 and never resets while the screen lives.
     */
    private long changes; private boolean combo; private boolean testing;
    private int seenMask;
    /**
     * Identity used when the intent names none and no receiver has been auto-selected yet.
     */
    private String identity = UsbPadHost.FALLBACK_ID;
    private UsbPadProfile draft;
    /**
     * True while the draft holds edits that are not stored; cleared only by a save or a restore.
     */
    private boolean dirty;
    private final List<Button> mappings = new ArrayList<>();
    private final List<Button> axisButtons = new ArrayList<>();
    /**
     * These three maps are keyed by pad identity and keep insertion order, so per-pad readouts
     * keep first-seen order.
     */
    private final Map<String, Integer> padChanges = new LinkedHashMap<>();
    private final Map<String, Integer> padSeen = new LinkedHashMap<>();
    private final Map<String, String> padLines = new LinkedHashMap<>();
    /**
     * Identities in the order they were identified; selectReceiver lists them in this order.
     */
    private final Set<String> identities = new LinkedHashSet<>();
    /**
     * Identities that have sent at least one report since the last pause or disconnection status.
     */
    private final Set<String> readable = new HashSet<>();
    private final ButtonMappingCapture capture = new ButtonMappingCapture();
    private AlertDialog wizard;
    /**
     * wizardStep -1 means no capture is running; lastHat starts outside 0..7, so no direction is
     * seeded before the first report.
     */
    private int wizardStep = -1, lastHat = 15;
    private boolean advanced;
    private boolean singleCapture;
    /**
     * Last summary built by usbInspect; shown again when test mode is switched off.
     */
    private String lastState = "Nenhum relatório recebido nesta tela.";
    // Actions 4 to 7 are the directions read from the hat.
    private static final int[] WIZARD_ACTIONS = {1, 9, 0, 10, 11, 13, 12, 14, 18, 19, 2, 3, 6, 7, 5, 4};

    /**
     * A report proves the receiver is readable, which saveDraft requires for the selected
     * identity.
     */
    @Override protected void usbReportReceived(String key) {
        readable.add(key);
    }

    @Override protected void onPause() {
        super.onPause();
        // Clearing readiness and the last report on pause forces a fresh reading after resume
        // before a save is accepted.
        readable.clear();
        lastRaw = null;
    }

    // The first identified receiver is selected unless an identity was requested or edits are pending.
    @Override protected void usbIdentified(String key) {
        // Computed before the add, so only the first identified key can auto-select; with keys A
        // then B, A is selected and B is only listed.
        boolean autoSelect = identities.isEmpty();
        identities.add(key);
        if (autoSelect && !dirty && !identity.equals(key)
                && getIntent().getStringExtra("usb_identity") == null) {
            identity = key;
            draft = UsbPadProfile.load(this, identity);
            render();
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Sets the scope from the intent extras first, so scopeLabel, which reads
        // Controllers.currentScope, reflects them on the first render.
        Controllers.scope(this, getIntent().getStringExtra("map_system"),
                getIntent().getStringExtra("map_game"));
        String intentIdentity = getIntent().getStringExtra("usb_identity");
        if (intentIdentity != null) identity = intentIdentity;
        draft = UsbPadProfile.load(this, identity);
        render();
    }

    /**
     * Lists every identified receiver with its usbLabel and whether it has sent a report yet;
     * picking one loads that identity's stored profile as a fresh draft.
     */
    private void selectReceiver() {
        String[] keys = identities.toArray(new String[0]);
        String[] labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) labels[i] = ControllerDiagnostics.usbLabel(this, keys[i])
                + " · " + (readable.contains(keys[i]) ? "Pronto para testar" : "Aguardando comandos");
        // Switching with pending edits would replace the draft and lose them, so the dialog is not
        // shown while dirty.
        if (dirty) status("Salve ou descarte a edição antes de selecionar outro receptor.");
        else new UsbDialogs.Builder(this)
                .setTitle("Receptores com identidade distinta")
                .setItems(labels, (dialog, option) -> {
                    // State from the previous receiver is dropped so it cannot satisfy saveDraft,
                    // seed a capture or finish a calibration for the new one.
                    identity = keys[option]; lastRaw = null; lastButtons = 0; calibrating = false;
                    draft = UsbPadProfile.load(this, identity); render();
                }).show();
    }

    private void startWizard() {
        // Opens the checklist for this identity's player port, raised to at least 1; a port of 0
        // becomes 1.
        ControllerChecklist.open(this, Math.max(1, PlayerPorts.usb(this, identity, draft.player).port));
    }

    private void startWizard(int step) {
        startWizard(step, false);
    }

    /**
     * step indexes WIZARD_ACTIONS, so it must be 0 to 15; the checklist is asked to start at that
     * step's action.
     */
    private void startWizard(int step, boolean singleTopLevelCapture) {
        ControllerChecklist.open(this, Math.max(1, PlayerPorts.usb(this, identity, draft.player).port));
        checklist.requestedAction = WIZARD_ACTIONS[step];
    }

    /**
     * Reads WIZARD_ACTIONS[wizardStep], so it is only valid while a step is running; the advanced
     * text adds the rules for directions and combinations.
     */
    private String wizardPrompt() {
        if (advanced) return "Solte todos os comandos. Pressione e solte: "
                + actionLabel(WIZARD_ACTIONS[wizardStep])
                + ".\nDireções: use o direcional; se ele só enviar eixos, pule e configure o analógico como direcional."
                + "\nUse apenas um comando; combinacoes sao ignoradas. O controle remoto permite Pular, Anterior ou Cancelar. O perfil atual so muda ao salvar.";
        return "Pressione e solte: " + actionLabel(WIZARD_ACTIONS[wizardStep])
                + "\n\nUse apenas o controle selecionado.\nPular mantém o ajuste atual. Concluir permite revisar e salvar.";
    }

    /**
     * A single capture ends after its one accepted input; otherwise the step advances, and passing
     * the last of the 16 steps closes the dialog and commits.
     */
    private void wizardNext() {
        if (singleCapture) { finishWizard(); return; }
        wizardStep++;
        if (wizardStep == WIZARD_ACTIONS.length) {
            wizardStep = -1; wizard.dismiss(); finishWizard();
        } else { resetWizardCapture(); wizard.setMessage(wizardPrompt()); }
    }

    /**
     * Commits the capture: every hardware button slot of draft.actions is overwritten from
     * wizardDraft and the hat map is replaced by a copy, then dirty makes labels show the draft
     * and back ask before discarding.
     */
    private void finishWizard() {
        wizardStep = -1;
        if (wizard != null) wizard.dismiss();
        System.arraycopy(wizardDraft, 0, draft.actions, 0, draft.actions.length);
        draft.hatActions = wizardHat.clone();
        dirty = true; render(); status("Rascunho pronto. Teste e use Salvar ajustes deste escopo.");
    }

    // Input already held when a step starts is fed to the capture first.
    private void resetWizardCapture() {
        capture.reset();
        int action = WIZARD_ACTIONS[wizardStep];
        int buttons = 0;
        // Actions 4 to 7 are hat directions; only even hat values 0, 2, 4 and 6 map to bits 0 to
        // 3, so hat 4 gives 1 << 2 = 4 and odd diagonal values give nothing.
        if (action >= 4 && action <= 7) {
            if (lastHat >= 0 && lastHat < 8 && lastHat % 2 == 0) buttons |= 1 << (lastHat / 2);
        } else if (identity.startsWith("hid:")) buttons |= lastButtons;
        else for (int i = 0; i < 12; i++)
            if ((lastButtons & TomateReport.BITS[i]) != 0) buttons |= 1 << i;
        capture.accept(buttons);
    }

    private static String actionLabel(int action) {
        return ControllerBindings.label(action);
    }

    private void saveDraft() {
        try {
            // Saving needs a live reading from this exact identity; a report from another receiver
            // does not count.
            if (lastRaw == null || !readable.contains(identity)) {
                status("Controle desconectado ou ainda sem leitura interpretada. Reconecte antes de salvar."); return;
            }
            // Receives both the stored profile, loaded before the save, and the draft, so it sees
            // the old and new values.
            ControllerBindings.legacyUsbSaved(this, identity,
                    UsbPadProfile.load(this, identity), draft);
            // Reloading after the save makes the draft match the stored form, and clearing dirty
            // makes mapping labels read the stored base again.
            draft.save(this, identity); dirty = false; draft = UsbPadProfile.load(this, identity);
            usbPads.reload(); notice.setText("Salvo em " + scopeLabel()
                    + ". Solte todos os comandos para retomar a leitura.");
        } catch (JSONException e) { status("Não foi possível salvar: " + e.getMessage()); }
    }

    /**
     * Rebuilds the entire simple layout; every change calls it again instead of updating single
     * widgets.
     */
    private void render() {
        if (advanced) { renderAdvanced(); return; }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 20, 28, 20); root.setBackgroundColor(0xff0b121f);
        // Adds the system window insets to the base padding of 28 and 20 so the content stays
        // clear of system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(
            insets.getSystemWindowInsetLeft() + 28, insets.getSystemWindowInsetTop() + 20,
            insets.getSystemWindowInsetRight() + 28, insets.getSystemWindowInsetBottom() + 20);
            return insets; });
        ScrollView scroller = new ScrollView(this); scroller.addView(root); setContentView(scroller);
        // The lists are cleared because the previous buttons were discarded with the old view.
        mappings.clear(); axisButtons.clear(); label("Configurar joystick", 24);
        // An identity containing ":if1" or ending in ":channel2" is shown as controller 2; every
        // other identity is controller 1.
        boolean secondController = identity.contains(":if1") || identity.endsWith(":channel2");
        String selectedNumber = secondController ? "2" : "1";
        notice = label(identities.isEmpty() ? "Conecte o receptor USB para começar."
                : "Controle " + selectedNumber + " selecionado · " + scopeLabel(), 16);
        label("Escolha o controle e verifique as posições. Correções confirmadas no checklist são salvas na hora.", 16);
        button(identities.isEmpty() ? "Selecionar dispositivo / permitir acesso USB"
                : "Escolher controle 1 ou 2", () -> {
                    if (identities.isEmpty()) UsbTransportChoice.choose(this); else selectReceiver(); });
        button("Adicionar e configurar controle Android", () -> startActivity(
                new Intent(this, ControlsActivity.class)));
        button("Meu controle não funcionou", () -> ControllerDiagnostics.show(this));
        // These checklist buttons all call startWizard(), which opens the checklist for the player
        // port.
        button("Mapear bot\u00f5es", this::startWizard);
        button("Alterar um bot\u00e3o", this::startWizard);
        // Shows whether manual adjustments apply: the suffix appears when the draft's inherited
        // text starts with "Manual" or ControllerBindings.manual reports this usb identity.
        button("Testar bot\u00f5es", this::startWizard); label((identity.startsWith("hid:")
                ? "Padr\u00e3o HID" : "Configura\u00e7\u00e3o autom\u00e1tica aplicada · "
                + (draft.name.isEmpty() ? "Tomate / ShanWan" : draft.name))
                + (!draft.inherited.startsWith("Manual")
                && !ControllerBindings.manual(this, "usb:" + identity) ? "" : " · ajustes manuais"), 16);
        button("Verificar no checklist", this::startWizard);
        // The state label reflects test mode first, then whether unsaved edits exist.
        state = label(testing ? "TESTE ATIVO — pressione comandos. Use Voltar no controle remoto para encerrar."
                : (dirty ? "Alterações ainda não salvas." : "Nenhuma alteração pendente."), 16);
        button("Salvar configuração", this::saveDraft); button("Avançado", () -> { advanced = true; render(); });
        button("Voltar", this::onBackPressed);
    }

    /**
     * Rebuilds the advanced layout with per-button, per-axis, hat, deadzone and calibration
     * controls, all writing to the draft.
     */
    private void renderAdvanced() {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(
            insets.getSystemWindowInsetLeft() + 24, insets.getSystemWindowInsetTop() + 24,
            insets.getSystemWindowInsetRight() + 24, insets.getSystemWindowInsetBottom() + 24);
            return insets; });
        ScrollView scroller = new ScrollView(this); scroller.addView(root); setContentView(scroller);
        mappings.clear(); axisButtons.clear();
        // The title depends on the identity: no receiver yet, an identity starting with "hid:",
        // one starting with "0810:", or the default receiver.
        label(identities.isEmpty() ? "Nenhum controle USB interpretado" : identity.startsWith("hid:") ? "USB HID generico - configure antes de jogar"
                : identity.startsWith("0810:") ? NativeControllerProfiles.TWIN.title
                : "Receptor USB Tomate / ShanWan · 20bc:5500", 22);
        notice = label("Escopo: " + scopeLabel() + " · " + draft.inherited
                + (NativeControllerProfiles.forIdentity(identity) == null ? "" : "\nOrigem: "
                + NativeControllerProfiles.TWIN.origin + " · versão " + NativeControllerProfiles.TWIN.version)
                + (identity.startsWith("0810:")
                ? "\nModo físico observado: analógico direito envia botões frontais; eixos independentes ainda não validados." : "")
                + "\nH3 mantém prioridade Android. Twin USB usa reserva exclusiva para evitar atalhos da TV, com canais separados."
                + "\nNo jogo: pressione L3 + R3 juntos por um instante (0,25 s) para abrir o menu; nunca reseta ou sai sozinho.", 16);
        button("Transporte: Automatico / Android / USB direto", () -> UsbTransportChoice.choose(this));
        button("Adicionar e configurar controle Android", () -> startActivity(
                new Intent(this, ControlsActivity.class)));
        button("Meu controle não funcionou", () -> ControllerDiagnostics.show(this));
        button("Solicitar acesso / reconectar", () -> usbPads.retry()); button("Selecionar receptor conectado", this::selectReceiver);
        button(calibrating ? "Concluir calibracao de centro/extremos"
                : "Calibrar eixos: solte no centro antes de iniciar", this::calibrate);
        label("Mapear este joystick: selecione primeiro o canal 1 ou 2 acima. Cada canal tem ajustes próprios. Clique em um comando, pressione e solte no joystick; a captura avança. Salve antes de trocar de canal.", 16);
        button("Mapear todos os bot\u00f5es em sequ\u00eancia", this::startWizard);
        // One capture button per step; captureIndex is a fresh copy per loop pass because the
        // lambda needs an effectively final value.
        for (int wizardAction = 0; wizardAction < WIZARD_ACTIONS.length; wizardAction++) {
            int captureIndex = wizardAction;
            button("Capturar " + actionLabel(WIZARD_ACTIONS[captureIndex]), () -> startWizard(captureIndex));
        }
        button("Nome do perfil: " + (draft.name.isEmpty() ? "sem nome" : draft.name), () -> {
            EditText input = new EditText(this); input.setText(draft.name);
            new UsbDialogs.Builder(this).setTitle("Nome amigável").setView(input)
                    .setPositiveButton("Aplicar ao rascunho", (dialog, option) -> {
                        // The name is trimmed and applied to the draft only; it is stored on save.
                        draft.name = input.getText().toString().trim(); dirty = true; render(); })
                    .setNegativeButton("Cancelar", null).show();
        });
        String[] hatLabels = {"Cima", "Direita", "Baixo", "Esquerda"};
        for (int direction = 0; direction < 4; direction++) {
            final int wizardDirection = direction;
            button("Direcional " + hatLabels[direction] + " → "
                    + Controllers.ACTIONS[draft.hatActions[direction]], () ->
                    new UsbDialogs.Builder(this).setTitle("Direção lógica")
                            .setItems(new String[]{"Direita", "Esquerda", "Cima", "Baixo"},
                                    (dialog, option) -> { draft.hatActions[wizardDirection] = option + 4;
                                        dirty = true; render(); })
                            .show());
        }
        // Toggles test mode; turning it off puts the last summary from usbInspect back into the
        // state label.
        button("Testar comandos (sair do teste com Voltar do controle remoto ou toque)", () -> { testing = !testing; state.setText(testing
                ? "TESTE ATIVO — botões não navegam nesta tela. Mova e pressione os comandos." : lastState); });
        state = label("Pronto para testar", 18); state.setFocusable(true);
        button("Jogador: " + PlayerPorts.usb(this, identity, draft.player).port
                + " · organizar posições", () -> PlayerPorts.choose(this, "usb:" + identity));
        // One mapping button per draft.actions entry; the copy in button keeps each lambda tied to
        // its own index.
        for (int index = 0; index < draft.actions.length; index++) { int button = index;
            mappings.add(button(mappingLabel(index), () -> chooseButton(button))); }
        String[] axes = {"Analógico esquerdo X", "Analógico esquerdo Y", "Analógico direito X", "Analógico direito Y", "Gatilho esquerdo", "Gatilho direito"};
        // Six logical axes, four stick axes and two triggers, each showing its source field and
        // inversion.
        for (int index = 0; index < 6; index++) { int axis = index; axisButtons.add(button(axes[index] + " ← campo " + draft.axes[index]
                + (draft.invert[index] ? " invertido" : ""), () -> chooseAxis(axis, axes[axis]))); }
        button("Zona morta: " + Math.round(draft.deadzone * 100) + "%", () ->
                new UsbDialogs.Builder(this).setTitle("Zona morta")
                        .setItems(new String[]{"0%", "10%", "20%", "30%", "40%"}, (dialog, option) -> {
                            // Option n becomes n / 10, so the fourth entry (option 3) stores 0.3
                            // and is shown as 30%.
                            draft.deadzone = option / 10f; dirty = true; render(); }).show());
        button("Analógico esquerdo também como direcional: " + (draft.stickDpad ? "sim" : "não"), () -> {
            draft.stickDpad = !draft.stickDpad; dirty = true; render(); });
        button("Salvar ajustes deste escopo", this::saveDraft);
        button(identity.startsWith("hid:") ? "Restaurar padr\u00e3o gen\u00e9rico HID" : "Restaurar padr\u00e3o", () ->
                new UsbDialogs.Builder(this).setTitle("Restaurar " + scopeLabel() + "?")
                        .setMessage("Remove somente os ajustes USB deste escopo. Herda console/dispositivo, se houver. Base: "
                                + (identity.startsWith("hid:") ? "genérico HID, botões sem associação: refaça o assistente"
                                : identity.startsWith("0810:")
                                ? NativeControllerProfiles.TWIN.origin + " · versão "
                                + NativeControllerProfiles.TWIN.version
                                : "original ShanWan traduzido da captura")
                                + ". Outros controles, jogos e saves são preservados.")
                        .setPositiveButton("Restaurar", (dialog, option) -> {
                            // Stored adjustments for this identity are removed and the draft
                            // reloaded, so the inherited result is shown and nothing stays
                            // pending.
                            UsbPadProfile.restore(this, identity); draft = UsbPadProfile.load(this, identity);
                            dirty = false; usbPads.reload(); render(); })
                        .setNegativeButton("Cancelar", null).show());
        button("Voltar", this::onBackPressed);
    }

    /**
     * The game scope takes priority over the console scope, which takes priority over the whole
     * device; an empty entry means that level is not set.
     */
    private String scopeLabel() { String[] current = Controllers.currentScope(this);
        if (!current[1].isEmpty()) return "jogo " + current[1];
        if (!current[0].isEmpty()) return "console " + current[0]; return "este dispositivo"; }

    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text);
        // Only setTextColor depends on the layout; text size and padding always apply.
        if (!advanced) view.setTextColor(0xffe4edf7); view.setTextSize(size); view.setPadding(8, 8, 8, 8);
        root.addView(view); return view;
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this); button.setText(text);
        button.setOnClickListener(view -> action.run());
        // Buttons fill the width of the column and are appended in call order.
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Returns the on-screen label for hardware button index and the action it triggers.
     */
    private String mappingLabel(int index) {
        // Unsaved edits show the draft; otherwise the stored USB base is shown.
        int value = dirty ? draft.actions[index] : ControllerBindings.usbBase(this, identity)
                .getOrDefault("b:" + index, -1);
        return (identity.startsWith("hid:") ? "Botao HID " + (index + 1) : TomateReport.NAMES[index])
                + " → " + (value < 0 ? "Sem ação" : Controllers.ACTIONS[value]);
    }

    /**
     * Parallel lists keep dialog positions and action indexes aligned: position 0 is no action
     * (-1), positions 1 to 15 are actions 0 to 14, and actions 15 to 17 are left out, so position
     * 16 is action 18.
     */
    private void chooseButton(int button) {
        List<String> labels = new ArrayList<>(); List<Integer> actions = new ArrayList<>();
        labels.add("Sem ação"); actions.add(-1);
        for (int index = 0; index < Controllers.ACTIONS.length; index++) if (index < 15 || index > 17) {
            labels.add(Controllers.ACTIONS[index]); actions.add(index); }
        new UsbDialogs.Builder(this)
                .setTitle(identity.startsWith("hid:") ? "Botao HID " + (button + 1)
                        : TomateReport.NAMES[button])
                .setItems(labels.toArray(new String[0]), (dialog, option) -> {
                    draft.actions[button] = actions.get(option); dirty = true;
                    // Only this button's text is updated, so the scroll position is kept instead
                    // of rebuilding the view.
                    mappings.get(button).setText(mappingLabel(button)); }).show();
    }

    /**
     * Stick axes 0 to 3 may take fields 0 to 3 and triggers 4 and 5 may take fields 4 and 5; each
     * field is listed twice, normal then inverted.
     */
    private void chooseAxis(int axis, String label) {
        List<String> labels = new ArrayList<>(); List<Integer> fields = new ArrayList<>();
        for (int field = axis < 4 ? 0 : 4; field < (axis < 4 ? 4 : 6); field++) {
            labels.add("Campo " + field + " normal"); fields.add(field);
            labels.add("Campo " + field + " invertido"); fields.add(field);
        }
        new UsbDialogs.Builder(this).setTitle(label).setItems(labels.toArray(new String[0]),
                (dialog, option) -> {
                    // An odd option means inverted; for axis 1, option 5 selects field 2 inverted.
                    draft.axes[axis] = fields.get(option); draft.invert[axis] = option % 2 == 1; dirty = true;
                    axisButtons.get(axis).setText(label + " ← campo " + draft.axes[axis]
                            + (draft.invert[axis] ? " invertido" : "")); }).show();
    }

    /**
     * Handles each parsed report: records state for the selected pad, then feeds a running
     * capture, the test readout or the summary. It returns true during capture and testing, false
     * for other pads otherwise.
     */
    @Override protected boolean usbInspect(String pad, int player, int buttons, short[] axes,
                                           int rawButtons, int hat, int[] report) {
        boolean selected = identity.equals(pad);
        if (selected) {
            lastButtons = rawButtons; lastHat = hat; lastRaw = report.clone();
            // While calibrating, the first six raw fields widen the observed minimum and maximum
            // for the selected pad.
            if (calibrating) for (int index = 0; index < 6; index++) {
                observedLow[index] = Math.min(observedLow[index], report[index]);
                observedHigh[index] = Math.max(observedHigh[index], report[index]); }
        }
        if (wizardStep >= 0) {
            // During capture, reports from other pads are claimed but ignored, so a second
            // controller cannot answer a step.
            if (!identity.equals(pad)) return true;
            int action = WIZARD_ACTIONS[wizardStep];
            int wizardButtons;
            if (action >= 4 && action <= 7) {
                wizardButtons = hat >= 0 && hat < 8 && hat % 2 == 0 ? 1 << (hat / 2) : 0;
                int accepted = capture.accept(wizardButtons);
                // For a direction step the accepted index 0 to 3 is the hat direction, and it
                // receives the step's action.
                if (accepted >= 0 && accepted < 4) {
                    wizardHat[accepted] = action; wizardNext(); }
                return true;
            }
            if (identity.startsWith("hid:")) wizardButtons = rawButtons;
            else { wizardButtons = 0; for (int i = 0; i < 12; i++)
                if ((rawButtons & TomateReport.BITS[i]) != 0) wizardButtons |= 1 << i; }
            // accept returns the hardware button index once one is taken, or a negative value
            // while none is yet.
            int accepted = capture.accept(wizardButtons);
            if (accepted >= 0) {
                // A button already given a different action in this run is refused and the step
                // stays open, so one press cannot carry two commands.
                if (wizardAssignments[accepted] >= 0 && wizardAssignments[accepted] != action) {
                    wizard.setMessage("Este botao ja foi associado a "
                            + Controllers.ACTIONS[wizardAssignments[accepted]]
                            + ". Use outro, Anterior ou Pular.");
                    return true;
                }
                wizardAssignments[accepted] = action;
                // Each command stays on a single hardware button.
                for (int i = 0; i < draft.actions.length; i++)
                    if (i != accepted && wizardDraft[i] == action) wizardDraft[i] = -1;
                wizardDraft[accepted] = action; wizardNext();
            }
            return true;
        }
        // Per-pad counters and the union of every button bit seen feed the diagnostics line kept
        // for each pad.
        int count = padChanges.getOrDefault(pad, 0) + 1; padChanges.put(pad, count);
        padSeen.put(pad, padSeen.getOrDefault(pad, 0) | rawButtons);
        ControllerDiagnostics.usbData(pad, rawButtons, hat, report);
        padLines.put(pad, "Joystick " + (pad.contains(":if1") || pad.endsWith(":channel2") ? 2 : 1)
                + " → jogador " + player + String.format(Locale.ROOT,
                " · eventos %d · botões vistos %04x\nAtual %04x · hat %d · eixos %s",
                count, padSeen.get(pad), rawButtons, hat, Arrays.toString(report)));
        if (testing && identity.equals(pad)) {
            TomateReport draftReport = new TomateReport(); draftReport.hidButtons = identity.startsWith("hid:");
            draftReport.buttons = rawButtons; draftReport.hat = hat;
            System.arraycopy(report, 0, draftReport.raw, 0, 6);
            short[] draftAxes = new short[6];
            // With unsaved edits, the raw report is mapped through the draft to preview it;
            // otherwise the mask and axes already mapped by the stored profile are shown.
            int mappedButtons = dirty ? draft.map(draftReport, draftAxes) : buttons;
            if (!dirty) System.arraycopy(axes, 0, draftAxes, 0, 6);
            padLines.put(pad, padLines.get(pad) + "\nRascunho: " + mappedButtons
                    + " · " + Arrays.toString(draftAxes));
        }
        if (testing) {
            if (identity.equals(pad)) {
                TomateReport test = new TomateReport(); test.hidButtons = identity.startsWith("hid:");
                test.buttons = rawButtons; test.hat = hat; System.arraycopy(report, 0, test.raw, 0, 6);
                short[] testaxis = new short[6]; int testMask = dirty ? draft.map(test, testaxis) : buttons;
                if (!dirty) System.arraycopy(axes, 0, testaxis, 0, 6);
                StringBuilder names = new StringBuilder();
                // Lists every action bit set in the mask joined by " + "; the sticks count as
                // moved when the first four axes have any nonzero value.
                for (int i = 0; i < Controllers.ACTIONS.length; i++)
                    if ((testMask & (1 << i)) != 0) { if (names.length() > 0) names.append(" + ");
                        names.append(actionLabel(i)); }
                state.setText("Jogador " + player + " · "
                        + (names.length() == 0 ? "botões soltos" : names.toString()) + "\nAnalógicos: "
                        + (Math.abs(testaxis[0]) + Math.abs(testaxis[1])
                        + Math.abs(testaxis[2]) + Math.abs(testaxis[3]) > 0 ? "movimento recebido" : "em repouso"));
            }
            // While testing, reports from every pad are claimed, not only the selected one.
            return true;
        }
        if (testing) {
            StringBuilder all = new StringBuilder("TESTE ATIVO — entradas separadas\n");
            for (String line : padLines.values()) all.append(line).append("\n");
            state.setText(all.toString());
            return true;
        }
        // Outside capture and test mode, reports from other pads are left unclaimed.
        if (!identity.equals(pad)) return false;
        changes++; seenMask |= buttons; if ((buttons & 0x412) == 0x412) combo = true;
        lastState = String.format(Locale.ROOT,
                "Jogador %d · botões físicos %04x · hat %d\nMáscara comum %05x · %s\nEixos brutos %s\n"
                + "Mudanças %d · direcional+B+Y: %s",
                player, rawButtons, hat, buttons, Arrays.toString(axes), Arrays.toString(report),
                changes, combo ? "observado" : "não observado");
        if (state != null && advanced) state.setText("Pronto para testar. Detalhes em Meu controle não funcionou.");
        // Test mode returned earlier, so testing is false here and the report is not claimed.
        return testing;
    }

    /**
     * First call snapshots the current report as center and both extremes and starts test mode;
     * second call commits each field whose range is valid.
     */
    private void calibrate() {
        if (!calibrating) {
            if (lastRaw == null) { status("Ative Testar comandos e receba uma leitura primeiro."); return; }
            observedLow = lastRaw.clone(); observedHigh = lastRaw.clone(); observedCenter = lastRaw.clone();
            calibrating = true; testing = true;
            status("Centro capturado. Mova os analogicos aos extremos e pressione Concluir calibracao com o controle remoto."); render(); return;
        }
        calibrating = false;
        // A field needs high above low; stick fields 0 to 3 also need the center strictly inside,
        // so low 10, center 128, high 240 is kept while a center of 10 with low 10 is rejected.
        // Trigger fields 4 and 5 skip the center check.
        for (int axis = 0; axis < 6; axis++) if (observedHigh[axis] > observedLow[axis]
                && (axis >= 4 || observedCenter[axis] > observedLow[axis]
                        && observedCenter[axis] < observedHigh[axis])) {
            draft.minimum[axis] = observedLow[axis]; draft.center[axis] = observedCenter[axis];
            draft.maximum[axis] = observedHigh[axis]; dirty = true;
        }
        status("Calibracao no rascunho. Campos sem extremos validos foram preservados. Teste antes de salvar."); render();
    }

    @Override public void status(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        // Any status text containing "desconect" in lower case drops the capture, readiness, last
        // report, calibration and a running step, so nothing continues against an absent receiver.
        if (lower.contains("desconect")) { capture.reset(); readable.clear(); lastRaw = null;
            calibrating = false;
            wizardStep = -1; if (wizard != null) wizard.dismiss(); }
        // The message is also mirrored into the notice label when one exists.
        super.status(text); if (notice != null) notice.setText(text);
    }

    /**
     * Back steps out one layer at a time: capture, calibration, test mode, advanced layout, then
     * the screen itself.
     */
    @Override public void onBackPressed() {
        if (wizardStep >= 0) { wizardStep = -1; wizard.dismiss(); return; }
        if (calibrating) { calibrating = false; testing = false; render(); return; }
        if (testing) { testing = false; render(); return; }
        if (advanced) { advanced = false; render(); return; }
        // Without pending edits the screen closes normally; otherwise a confirmation is shown and
        // Descartar finishes without saving.
        if (!dirty) { super.onBackPressed(); return; }
        new UsbDialogs.Builder(this).setMessage("Descartar altera\u00e7\u00f5es ainda n\u00e3o salvas?")
            .setPositiveButton("Descartar", (d, i) -> finish()).setNegativeButton("Continuar editando", null).show();
    }
}
