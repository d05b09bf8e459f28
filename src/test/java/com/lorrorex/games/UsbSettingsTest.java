/*
 * Opens UsbPadSettingsActivity with a fixed receiver identity and the snes console, with no USB
 * device present, and drives it through Screen. One test edits a draft and finds that saving is
 * refused without a live reading. It then saves a profile directly to show that the snes and gb
 * scopes keep separate values, and that restoring the default removes the stored snes entry. The
 * other test checks that leaving with unsaved edits warns first.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.lorrorex.stubs.Host;
import com.lorrorex.stubs.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USB receiver's settings screen (its layouts and per-scope profile), behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UsbSettingsTest {
    /**
     * No USB device carries this identity, so nothing reads the receiver live in these tests.
     */
    private static final String IDENTITY = "20bc:5500:teste:if0";
    private Application app;
    private Screen screen;

    /**
     * Runs before each test, so both start on the screen just past its intro.
     */
    @Before public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.device(app);
        screen = new Screen(app);
        screen.create(new Intent(app, UsbPadSettingsActivity.class).putExtra("usb_identity", IDENTITY)
                .putExtra("map_system", "snes"));
        screen.key(KeyEvent.KEYCODE_BUTTON_A); // the intro
    }

    @Test public void editsAreSavedAndRestoredPerScope() throws Exception {
        assertTrue(screen.show().contains("Configuração automática aplicada · Tomate / ShanWan"));
        screen.tap("Avançado");
        assertTrue(screen.show().contains("Escopo: console snes"));
        screen.tap("Direcional Cima → Cima");
        screen.tap("Esquerda");
        screen.tap("Zona morta: 20%");
        screen.tap("30%");
        // One tap turns this option from sim to não.
        screen.tap("Analógico esquerdo também como direcional: sim");
        screen.tap("Nome do perfil: sem nome");
        // Typed with spaces around it; the draft is expected to show the name trimmed, as Sala.
        CatalogueTest.find(screen.dialog().getWindow().getDecorView(), android.widget.EditText.class).setText("  Sala  ");
        screen.tap("Aplicar ao rascunho");
        screen.tap("Frontal inferior → B (×)");
        screen.tap("Y (□)");
        String drafted = screen.show();
        assertTrue(drafted, drafted.contains("Direcional Cima → Esquerda"));
        assertTrue(drafted.contains("Zona morta: 30%"));
        assertTrue(drafted.contains("Analógico esquerdo também como direcional: não"));
        assertTrue(drafted.contains("Nome do perfil: Sala"));
        assertTrue(drafted.contains("Frontal inferior → Y (□)"));
        // Saving needs a live reading from this receiver, which no USB device gives here.
        screen.tap("Salvar ajustes deste escopo");
        assertTrue(screen.show(), screen.show().contains("Reconecte antes de salvar."));
        assertFalse(Store.prefs(app).contains("usb-pad-v1:" + IDENTITY + ":system:snes"));
        // A profile saved for this console applies there only, and "Restaurar padrão" drops it.
        Controllers.scope(app, "snes", null);
        UsbPadProfile stored = UsbPadProfile.load(app, IDENTITY);
        // Written through UsbPadProfile while the scope is snes; under gb the same slot reads 6,
        // so the 5 belongs to the snes scope only.
        stored.hatActions[0] = 5;
        stored.save(app, IDENTITY);
        assertEquals(5, UsbPadProfile.load(app, IDENTITY).hatActions[0]);
        Controllers.scope(app, "gb", null);
        assertEquals(6, UsbPadProfile.load(app, IDENTITY).hatActions[0]);
        Controllers.scope(app, "snes", null);
        screen.tap("Restaurar padrão");
        // The confirmation is tapped only if a dialog is open, and the removal is waited for
        // rather than checked at once.
        if (screen.dialog() != null) screen.tap("Restaurar");
        screen.waitFor(() -> !Store.prefs(app).contains("usb-pad-v1:" + IDENTITY + ":system:snes"));
    }

    @Test public void backAsksBeforeDiscardingEdits() {
        screen.tap("Avançado");
        screen.tap("Zona morta: 20%");
        screen.tap("40%");
        // The first back leaves the advanced layout and shows the unsaved notice; the second asks
        // to discard, and by then nothing is stored.
        screen.key(KeyEvent.KEYCODE_BACK); // out of the advanced layout
        assertTrue(screen.show().contains("Alterações ainda não salvas."));
        screen.key(KeyEvent.KEYCODE_BACK);
        assertTrue(screen.show(), screen.show().contains("Descartar"));
        assertFalse(Store.prefs(app).contains("usb-pad-v1:" + IDENTITY + ":system:snes"));
    }
}
