/*
 * Loads a JSON catalog of controller profiles from the app assets once, then keeps the entries
 * whose name or vendor/product ids fit a connected input device. Each entry is trimmed to the keys
 * and axes the device really exposes, and ProfileMatch picks one, taking into account a per-device
 * choice stored in preferences. The pick is cached in a static map per device key and runtime id,
 * so changed() must run after any choice or edit for the next resolve to recompute. Key, motion,
 * analog and hotkey lookups read the chosen profile's bindings, but a manual layer from
 * Controllers makes active() return null. show() builds the chooser dialog, whose buttons store a
 * choice and invalidate the cache.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catálogo embarcado e seleção manual dos perfis compatíveis. */
public final class ControllerProfiles {
    /**
     * Stays null until the first catalog() call; after a failed read it holds an empty array, so
     * the asset is not read again while the class stays loaded.
     */
    private static JSONArray catalog;
    /**
     * Keys are Controllers.key(d) + "#" + device id, and a null value is stored to record that
     * nothing matched, so hits are tested with containsKey rather than by a non-null get.
     */
    private static final Map<String, JSONObject> resolved = new HashMap<>();
    /**
     * Device keys that were already offered the chooser; show() uses the result of add() so the
     * offer happens once until changed() or choose() removes the key.
     */
    private static final Set<String> offered = new HashSet<>();

    /**
     * Reads the whole asset in 8 KB chunks and parses it as a UTF-8 JSON array; any exception,
     * such as a missing asset or malformed JSON, leaves an empty catalog and no device matches any
     * profile.
     */
    private static JSONArray catalog(Context c) {
        if (catalog == null) try (InputStream in = c.getAssets().open("android-controls.json");
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
            catalog = new JSONArray(out.toString("UTF-8"));
        } catch (Exception e) { catalog = new JSONArray(); }
        return catalog;
    }

    /**
     * Linear search by id over the raw catalog entries, not their compatible copies; returns null
     * when no id matches, and id must be non-null.
     */
    static JSONObject original(Context c, String id) {
        JSONArray catalog = catalog(c);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject e = catalog.optJSONObject(i);
            if (id.equals(e.optString("id"))) return e;
        }
        return null;
    }

    /** Apenas gamepads/joysticks reais; dispositivos virtuais e controles
     *  remotos conhecidos ficam de fora. */
    public static boolean pad(InputDevice d) {
        // A device that reports the joystick source is never treated as a remote, because
        // knownRemote returns false when its joystick flag is true.
        return d != null && !d.isVirtual()
                && !knownRemote(d.getName(), d.getVendorId(), d.getProductId(),
                        d.supportsSource(InputDevice.SOURCE_JOYSTICK))
                && (d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || d.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /** Gamepads ou teclados reais que podem receber configuração manual/perfil.
     *  Dispositivos virtuais e controles remotos conhecidos permanecem excluídos. */
    public static boolean configurable(InputDevice d) {
        // Since && binds tighter than ||, this reads as pad(d) or a non-null, non-virtual
        // keyboard; passing false as the joystick flag lets the remote names exclude keyboards
        // too.
        return pad(d) || d != null && !d.isVirtual() && d.supportsSource(InputDevice.SOURCE_KEYBOARD)
                && !knownRemote(d.getName(), d.getVendorId(), d.getProductId(), false);
    }

    /** Nomes de controles remotos e dispositivos simulados conhecidos; um
     *  dispositivo com joystick nunca é tratado como remoto. */
    static boolean knownRemote(String device, int vendor, int product, boolean joystick) {
        // Because && binds tighter than ||, the zero vendor and product check applies only to the
        // first name, while the other three names are excluded whatever their ids.
        return !joystick && (vendor == 0 && product == 0
                        && "sunxi-ir-uinput".equals(device)
                || "virtual-search".equals(device)
                || "sim-kb".equals(device)
                || "sim-mouse".equals(device));
    }

    /** Normalização compartilhada pela descoberta e pelo carregamento dos perfis. */
    static String normalized(String text) {
        return ProfileMatch.normalize(text);
    }

    public static ArrayList<JSONObject> candidates(Context c, InputDevice dev) {
        ArrayList<JSONObject> out = new ArrayList<>();
        // Non-configurable devices, null included, get an empty list, which keeps resolve and show
        // from reading the catalog for them.
        if (!configurable(dev)) return out;
        JSONArray catalog = catalog(c);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject e = catalog.optJSONObject(i);
            if (ProfileMatch.candidate(entry(e), dev.getName(),
                    dev.getVendorId(), dev.getProductId())) out.add(e);
        }
        // Ordena por id para manter uma lista estável.
        out.sort(Comparator.comparing(e -> e.optString("id")));
        return out;
    }

    static ProfileMatch.Entry entry(JSONObject p) {
        return ProfileTranslation.entry(p);
    }

    /** Um binding só entra quando o Android expõe a tecla/eixo correspondente. */
    private static boolean available(InputDevice dev, JSONObject rule) {
        // hasKeys returns one flag per code passed, so [0] is the single key asked about; a "key"
        // rule is judged before an "axis" rule, and a rule with neither is always dropped.
        if (rule.has("key")) return dev.hasKeys(rule.optInt("key"))[0];
        if (rule.has("axis")) return dev.getMotionRange(rule.optInt("axis")) != null;
        return false;
    }

    static JSONObject compatible(InputDevice dev, JSONObject p) {
        // Passes a predicate bound to this live device, so availability is checked against the
        // keys and axes Android reports for it now.
        return ProfileTranslation.compatible(p, rule -> available(dev, rule));
    }

    private static ProfileMatch.Result decision(Context c, InputDevice d, List<JSONObject> candidates) {
        List<ProfileMatch.Entry> entries = new ArrayList<>();
        for (JSONObject p : candidates) entries.add(entry(p));
        // The stored choice is "" when the user never chose and "@android" after "Usar padrão
        // Android"; entries keep the order of the candidates.
        return ProfileMatch.resolve(entries, d.getName(), d.getVendorId(), d.getProductId(),
                "android", Store.prefs(c).getString("controller-choice:" + Controllers.key(d), ""), false);
    }

    /** Perfil escolhido para o dispositivo, guardado em cache por sessão. */
    public static JSONObject resolve(Context c, InputDevice d) {
        if (!configurable(d)) return null;
        String key = Controllers.key(d);
        // Um teclado/mouse não recebe uma camada de gamepad sem escolha explícita.
        if (!pad(d) && Store.prefs(c).getString("controller-choice:" + key, "").isEmpty()) return null;
        // The runtime id is part of the key, so a device that reconnects with a new id is resolved
        // again while its stored choice, keyed without the id, still applies.
        String runtimeKey = key + "#" + d.getId();
        if (resolved.containsKey(runtimeKey)) return resolved.get(runtimeKey);
        List<JSONObject> selected = new ArrayList<>();
        // Candidates are swapped for their trimmed compatible copies before the decision, so the
        // chosen id is looked up among those copies.
        for (JSONObject p : candidates(c, d)) selected.add(compatible(d, p));
        ProfileMatch.Result choice = decision(c, d, selected);
        for (JSONObject p : selected) {
            if (p.optString("id").equals(choice.id)) {
                resolved.put(runtimeKey, p);
                // Cache descritivo para diagnóstico.
                String cacheValue = p.optString("id") + "@" + p.optString("revision") + " | " +
                        p.optString("source");
                // Writes the diagnostic text only when it differs, which avoids an editor write
                // each time a device is resolved again.
                if (!cacheValue.equals(Store.prefs(c).getString("controller-resolved:" + key, "")))
                    Store.prefs(c).edit().putString("controller-resolved:" + key, cacheValue).apply();
                return p;
            }
        }
        // Reached when the decision names no listed id; caching null stops repeated catalog scans
        // until changed() runs.
        resolved.put(runtimeKey, null);
        return null;
    }

    public static String description(Context c, InputDevice d) {
        JSONObject p = resolve(c, d);
        String base = p == null ? (CapturedAndroidPad.matches(d)
                        ? "Configuração automática aplicada · Tomate / ShanWan"
                        : "Padrão Android")
                : "Configuração automática aplicada · " + p.optString("name");
        if (Controllers.hasManual(c, d) || ControllerBindings.manual(c, ControllerBindings.id(d)))
            base += " · ajustes manuais";
        return base;
    }

    /** Converte o perfil ativo em valores editáveis, usando a primeira tecla
     *  de cada ação. */
    public static int[] editableKeys(Context c, InputDevice d) {
        int[] ids = Controllers.defaults();
        JSONObject p = active(c, d);
        // Without an active profile the Controllers defaults are returned as they are; only the
        // profile path resets every action to -1 first.
        if (p == null) return Controllers.defaultKeys(c, d);
        Arrays.fill(ids, -1);
        JSONObject bindings = p.optJSONObject("bindings");
        // Only the first option carrying "key" counts, so axis-only actions stay -1; for example,
        // bindings {"3":[{"axis":0},{"key":96}]} gives ids[3] = 96.
        for (int action = 0; action < ids.length; action++) {
            JSONArray options = bindings.optJSONArray("" + action);
            if (options == null) continue;
            for (int i = 0; i < options.length(); i++) {
                if (options.optJSONObject(i).has("key")) {
                    ids[action] = options.optJSONObject(i).optInt("key");
                    break;
                }
            }
        }
        return ids;
    }

    /** Invalida sessão e decisões do dispositivo após qualquer edição manual,
     *  reset, remoção, importação ou escolha de perfil. */
    public static void changed(InputDevice d) {
        if (d != null) {
            // Removes entries for every runtime id sharing this device key, not only the current
            // id, and clearing the offered flag lets show() offer again.
            resolved.keySet().removeIf(k -> k.startsWith(Controllers.key(d) + "#"));
            offered.remove(Controllers.key(d));
        }
    }

    /** Reabre o seletor de perfis. */
    public static void choose(Activity a, InputDevice d) {
        offered.remove(Controllers.key(d));
        // explicit = true skips the pad-only, manual-layer, "@android" and once-per-session checks
        // in show().
        show(a, d, true);
    }

    /** Aplica automaticamente o perfil de gamepads. */
    public static void offer(Activity a, InputDevice d) {
        // Only resolves the profile so it is cached and its diagnostic text stored; no dialog is
        // shown here.
        if (pad(d)) resolve(a, d);
    }

    /** Sempre falso; nenhum host isolado é usado aqui. */
    static boolean isolated(Activity a) { return false; }

    private static void show(Activity a, InputDevice d, boolean explicit) {
        if (TwinUsbSession.target(d)) return;
        if (isolated(a)) return;
        // An explicit request also reaches keyboards, while an implicit offer needs a real
        // gamepad.
        if (!configurable(d) || !explicit && !pad(d)) return;
        String key = Controllers.key(d);
        // An implicit offer is also skipped once a manual layer exists or the user chose the
        // Android default.
        if (!explicit && (Controllers.hasManual(a, d)
                || "@android".equals(Store.prefs(a).getString("controller-choice:" + key, "")))) return;
        // Oferece uma só vez por dispositivo até a próxima mudança.
        if (!explicit && !offered.add(key)) return;
        // candidates holds only the entries listed in the dialog, and names runs parallel to it so
        // item i maps to candidates.get(i); selected holds every compatible copy, used for the
        // decision and for diagnostics.
        List<JSONObject> candidates = new ArrayList<>(), selected = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject p : candidates(a, d)) {
            JSONObject compat = compatible(d, p);
            selected.add(compat);
            // Only entries with the "android" backend and at least one surviving binding can be
            // picked; the label says "traduzido" when the issues list is empty and "parcial"
            // otherwise.
            if ("android".equals(compat.optString("backend")) && compat.optJSONObject("bindings").length() > 0) {
                candidates.add(compat);
                names.add(compat.optString("name") + " · " +
                        (compat.optJSONArray("issues").length() == 0 ? "traduzido" : "parcial") +
                        "\n" + compat.optString("source"));
            }
        }
        // The decision sees all compatible copies, including those not listed, matching what
        // resolve() would compute.
        ProfileMatch.Result decision = decision(a, d, selected);
        // An automatic decision on an implicit offer applies the profile and shows a toast without
        // any dialog.
        if (!explicit && "automatic".equals(decision.status)) {
            resolve(a, d);
            Toast.makeText(a, decision.reason + ": " + d.getName(),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Appended after the profile names, so index candidates.size() is this entry.
        names.add("Adicionar e configurar controle");
        new UsbDialogs.Builder(a)
                .setTitle(decision.reason)
                .setItems(names.toArray(new String[0]), (di, i) -> {
                    if (i == candidates.size()) {
                        a.startActivity(new Intent(a, ControlsActivity.class));
                        return;
                    }
                    JSONObject p = candidates.get(i);
                    new UsbDialogs.Builder(a).setTitle("Aplicar perfil original")
                            .setMessage("Origem: " + p.optString("source")
                                    + "\nRevisão: " + p.optString("revision")
                                    + "\nPendências: " + p.optJSONArray("issues")
                                    + "\nPersonalizações salvas continuam prioritárias. Reset e saída antigos não são importados. Menu/salvar/carregar preservam o modificador; carregar exige confirmação.")
                            .setPositiveButton("Selecionar", (x, y) -> {
                                // Storing the id and then calling changed() makes the next resolve
                                // rebuild the decision with this choice.
                                Store.prefs(a).edit()
                                        .putString("controller-choice:" + key, p.optString("id"))
                                        .apply();
                                changed(d);
                            }).setNegativeButton("Cancelar", null).show();
                })
                .setNeutralButton("Diagnóstico", (di, i) -> {
                    StringBuilder x = new StringBuilder("Transporte Android · VID/PID ")
                            .append(d.getVendorId()).append(':').append(d.getProductId())
                            .append("\n").append(decision.reason).append("\n");
                    // selected is empty when no catalog entry matched the device at all.
                    if (selected.isEmpty()) x.append("Nenhum nome/VID/PID correspondente no inventário. Configuração manual permanece disponível.\n");
                    for (JSONObject p : selected) x.append(p.optString("source")).append("\nBackend: ")
                            .append(p.optString("backend")).append(" · revisão ")
                            .append(p.optString("revision")).append("\nPendências: ")
                            .append(p.optJSONArray("issues")).append("\n");
                    new UsbDialogs.Builder(a).setTitle("Correspondência dos perfis")
                            .setMessage(x.toString()).setPositiveButton("Fechar", null).show();
                })
                .setNegativeButton("Usar padrão Android", (di, i) -> {
                    // "@android" makes later implicit offers return early and is passed to the
                    // decision as the stored choice.
                    Store.prefs(a).edit().putString("controller-choice:" + key, "@android").apply();
                    changed(d);
                })
                .show();
    }

    public static void restore(Activity a, InputDevice d) {
        JSONObject p = resolve(a, d);
        // The dialog text names the profile resolved now, before the manual scope is cleared.
        String source = p == null ? "padrão genérico Android" : "original " + p.optString("source");
        new UsbDialogs.Builder(a).setTitle("Restaurar padrão deste escopo?")
                .setMessage("Remove somente botões e eixos personalizados deste escopo. Herda ajustes mais gerais, se houver; depois usa " + source
                        + ". Outros controles e saves são preservados.")
                .setPositiveButton("Restaurar", (x, y) -> {
                    // Clears button and axis customizations for this scope, then invalidates the
                    // cache so the profile is resolved again.
                    Controllers.clearManualScope(a, d);
                    AxisSettings.clearScope(a, d);
                    changed(d);
                }).setNegativeButton("Cancelar", null).show();
    }

    /** Aplica perfis apenas a gamepads físicos conectados. */
    public static void offerAll(Activity a) {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // getDevice may return null for an id that just disappeared, and pad() returns false
            // for null.
            if (pad(d)) offer(a, d);
        }
    }

    /** A camada manual é uma escolha explícita e prioritária. */
    public static JSONObject active(Context c, InputDevice d) {
        // A manual layer wins, so callers see no profile and fall back to their own handling.
        if (Controllers.hasManual(c, d)) return null;
        return resolve(c, d);
    }

    public static int keyAction(Context c, KeyEvent e) {
        JSONObject p = active(c, e.getDevice());
        // -2 means no active profile, which callers can tell apart from the -1 that keyForProfile
        // returns for an unbound key.
        if (p == null) return -2;
        return keyForProfile(p, e.getKeyCode());
    }

    static int keyForProfile(JSONObject p, int code) {
        JSONObject bindings = p.optJSONObject("bindings");
        // The first action in the JSON key iteration order whose options hold the code wins;
        // action names must be integer strings or parseInt throws.
        Iterator<String> actions = bindings.keys();
        while (actions.hasNext()) {
            String action = actions.next();
            JSONArray options = bindings.optJSONArray(action);
            for (int i = 0; i < options.length(); i++)
                if (options.optJSONObject(i).optInt("key", -1) == code) return Integer.parseInt(action);
        }
        return -1;
    }

    /** Intensidade de 0 a 1 do eixo no sentido indicado pelo binding. */
    private static float value(MotionEvent e, JSONObject b) {
        // Bindings without "axis", such as key bindings, always contribute 0.
        if (!b.has("axis")) return 0f;
        int axis = b.optInt("axis");
        InputDevice.MotionRange r = e.getDevice() == null ? null : e.getDevice().getMotionRange(axis);
        float v = e.getAxisValue(axis);
        // Sem faixa conhecida, usa 15% de zona morta.
        float dead = r == null ? .15f : Math.max(.08f, r.getFlat());
        if (Math.abs(v) <= dead) return 0f;
        // A negative reading is scaled by the size of the minimum and a positive one by the
        // maximum, so asymmetric ranges still reach 1 at their ends.
        float range = r == null ? 1f : v < 0 ? Math.abs(r.getMin()) : r.getMax();
        // The sign flips the wanted direction and the clamp zeroes the other one; with range -1..1
        // and flat .05, v = -0.6 and sign -1 give 0.6, while sign 1 gives 0. The 0.01 floor avoids
        // dividing by a zero range.
        return Math.max(0f, Math.min(1f, v * b.optInt("sign", 1) / Math.max(.01f, range)));
    }

    /** Máscara das ações digitais acionadas por eixos do perfil. */
    public static int motion(Context c, MotionEvent e) {
        // Uses resolve rather than active, so profile axis actions stay in effect even when a
        // manual layer exists; -1 means no profile.
        JSONObject p = resolve(c, e.getDevice());
        if (p == null) return -1;
        return motionForProfile(p, e);
    }

    static int motionForProfile(JSONObject p, MotionEvent e) {
        JSONObject bindings = p.optJSONObject("bindings");
        Iterator<String> actions = bindings.keys();
        int mask = 0; while (actions.hasNext()) {
            String action = actions.next();
            JSONArray options = bindings.optJSONArray(action);
            for (int i = 0; i < options.length(); i++)
                if (value(e, options.optJSONObject(i)) > .5f) mask |= 1 << Integer.parseInt(action);
        }
        return mask;
    }

    /** Eixos analógicos do perfil automático. Sem perfil, usa os eixos padrão
     *  do Android e os gatilhos. */
    public static short[] analog(Context c, MotionEvent e) {
        // Gamepads usam os bindings do Android.
        if (pad(e.getDevice())) return ControllerBindings.analog(c, e);
        // Ajustes manuais de eixos têm prioridade sobre o perfil.
        short[] manual = AxisSettings.values(c, e);
        if (manual != null) return manual;
        // Outputs 0..3 are sticks and 4..5 triggers; the profile path fills only 0..3, so triggers
        // stay 0 there.
        short[] out = new short[6];
        JSONObject p = resolve(c, e.getDevice());
        if (p != null) {
            JSONObject analog = p.optJSONObject("analog");
            for (int output = 0; output < 4; output++) {
                JSONArray options = analog.optJSONArray("" + output);
                float sum = 0;
                if (options != null) for (int i = 0; i < options.length(); i++) {
                    JSONObject b = options.optJSONObject(i);
                    // Contributions add up after weighting by output_sign, and optInt defaults to
                    // 0, so an option without output_sign adds nothing.
                    sum += value(e, b) * b.optInt("output_sign");
                }
                // Clamped to -1..1 and scaled to a short; for example, 0.7 and -0.4 add up to 0.3,
                // giving (short) 9830.1 = 9830.
                out[output] = (short) (Math.max(-1, Math.min(1, sum)) * 32767);
            }
        } else {
            int[] fallback = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
                    MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
            // CapturedAndroidPad supplies its own trigger axes in place of LTRIGGER and RTRIGGER.
            if (CapturedAndroidPad.matches(e.getDevice())) {
                fallback[4] = CapturedAndroidPad.triggerAxis(0);
                fallback[5] = CapturedAndroidPad.triggerAxis(1);
            }
            for (int i = 0; i < 6; i++) {
                float raw = e.getAxisValue(fallback[i]);
                InputDevice.MotionRange range = e.getDevice() == null ? null : e.getDevice().getMotionRange(fallback[i]);
                // An axis the device does not report keeps output 0.
                if (range != null) {
                    float min = range.getMin(), max = range.getMax();
                    // Ranges that span zero are centred at 0, and others at their midpoint, so
                    // 0..255 gives a centre of 127.5.
                    float centre = min < 0 && max > 0 ? 0 : (min + max) / 2f;
                    // Triggers move one way only, so their full span acts as the half-span; the
                    // dead zone becomes flat divided by it, for example flat 0.1 over -1..1 gives
                    // 0.1, and max > min avoids dividing by a zero span.
                    float half = i >= 4 ? max - min : (max - min) / 2f;
                    float dead = max > min ? range.getFlat() / half : 0;
                    out[i] = AxisCalibration.normalize(raw, min, centre, max,
                            Math.min(.95f, Math.max(0, dead)), i >= 4, false);
                }
            }
        }
        return out;
    }

    /**
     * Teclas de menu/salvar/carregar do perfil, ativas só com o modificador
     * pressionado. Controles sem perfil não recebem hotkeys implícitas.
     */
    public static int hotkey(Context c, KeyEvent e, Set<Integer> modifiers) {
        JSONObject p = active(c, e.getDevice());
        // Controllers without an active profile, including those with a manual layer, get no
        // hotkeys.
        if (p == null) return -1;
        return hotkeyForProfile(p, e.getKeyCode(), modifiers);
    }

    static int hotkeyForProfile(JSONObject p, int code, Set<Integer> modifiers) {
        JSONObject modifier = p.optJSONObject("hotkey_modifier");
        // Any hotkey needs the profile's modifier key to be among the currently held keys,
        // otherwise -1.
        if (modifier == null || !modifier.has("key") || !modifiers.contains(modifier.optInt("key")))
            return -1;
        String[] names = {"hotkey_menu", "hotkey_save", "hotkey_load"};
        // Parallel to names: menu maps to action 8, save to 15 and load to 16, and the first
        // binding whose key equals the code wins.
        int[] actions = {8, 15, 16};
        for (int i = 0; i < names.length; i++) {
            JSONObject b = p.optJSONObject(names[i]);
            if (b != null && b.optInt("key", -1) == code) return actions[i];
        }
        return -1;
    }
}
