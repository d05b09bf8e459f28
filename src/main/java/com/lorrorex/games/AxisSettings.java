/*
 * Stores, reads and edits a per-controller mapping of six logical inputs onto Android motion axes,
 * saved as JSON in shared preferences: the two sticks' horizontal and vertical axes, then the two
 * triggers. show builds the editing dialog from the device's joystick ranges and writes the result
 * under the current scope key. saved reads it back, preferring a game scope, then a system scope,
 * then the unscoped entry. values applies the saved mapping to each MotionEvent and turns the raw
 * readings into six shorts through AxisCalibration.normalize. capture opens a nested dialog that
 * watches live motion to pick an axis for one spinner.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Visual multi-axis calibration and editable mapping for Android InputDevices. */
public final class AxisSettings {

  private static String key(InputDevice d) {
    return "controller-axes:" + Controllers.key(d);
  }

  public static JSONObject saved(Context c, InputDevice d) {
    if (d == null) return null;
    try {
      var tail = Controllers.currentScope(c);
      // Checked in order, so a game-scoped entry shadows a system-scoped one, which shadows the
      // unscoped entry stored under the bare key. An empty scope part becomes null and is skipped.
      String[] keys = {
        tail[1].isEmpty() ? null : ":game:" + tail[1],
        tail[0].isEmpty() ? null : ":system:" + tail[0],
        ""
      };
      for (var part : keys)
        if (part != null && Store.prefs(c).contains(key(d) + part))
          return new JSONObject(Store.prefs(c).getString(key(d) + part, ""));
    } catch (Exception ignored) {
    }
    // Reached when no key exists or when reading or parsing throws, so a corrupt entry behaves
    // like no mapping.
    return null;
  }

  public static void clearScope(Context c, InputDevice d) {
    // Removes only the entry for the current scope; entries for other scopes stay, so saved may
    // then fall back to a less specific one.
    Store.prefs(c).edit().remove(key(d) + Controllers.scopeKey(c)).apply();
  }

  public static short[] values(Context c, MotionEvent e) {
    var saved = saved(c, e.getDevice());
    if (saved == null) return null;
    // Slots 0–3 are stick axes and slots 4–5 are triggers; a slot with no axis or no reported
    // range stays 0.
    short[] values = new short[6];
    var axes = saved.optJSONArray("axes");
    var signs = saved.optJSONArray("sign");
    for (int i = 0; i < 6; i++) {
      int axis = axes.optInt(i, -1);
      if (axis < 0) continue;
      float raw = e.getAxisValue(axis);
      MotionRange range = e.getDevice().getMotionRange(axis);
      if (range == null) continue;
      float min = range.getMin();
      float max = range.getMax();
      // A range spanning zero rests at 0, otherwise at its midpoint; for example, 0…255 gives
      // 127.5.
      float centre = min < 0f && max > 0f ? 0f : (min + max) / 2f;
      float dead = (float) saved.optDouble("deadzone", 0.2);
      // The device's flat is scaled to the slot's travel: half the span for sticks, the whole span
      // for triggers. A stick on -1…1 with flat 0.3 gives 0.3, raising a 0.2 deadzone to 0.3; a
      // trigger on 0…1 with flat 0.1 gives 0.1, so the 0.2 stays.
      if (max > min) dead = Math.max(dead, range.getFlat() / ((max - min) / (i < 4 ? 2f : 1f)));
      // The deadzone is capped at 0.95, the trigger flag is set for slots 4 and 5, and a negative
      // sign inverts the slot.
      values[i] =
          AxisCalibration.normalize(
              raw,
              min,
              centre,
              max,
              Math.min(0.95f, dead),
              i >= 4,
              signs.optInt(i, 1) < 0);
    }
    return values;
  }

  public static void show(Activity c, InputDevice d) {
    List<Integer> ids = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // Position 0 of every spinner is the -1 "Não usar" entry, so ids indices and spinner positions
    // stay aligned.
    ids.add(-1);
    labels.add("Não usar");
    // Only joystick-source ranges are listed, and an axis reported for several sources is added
    // once.
    for (MotionRange r : d.getMotionRanges())
      if ((r.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
          && !ids.contains(r.getAxis())) {
        ids.add(r.getAxis());
        labels.add(
            MotionEvent.axisToString(r.getAxis())
                + " ["
                + r.getMin()
                + " … "
                + r.getMax()
                + "] flat="
                + r.getFlat());
      }
    LinearLayout box = new LinearLayout(c);
    box.setOrientation(LinearLayout.VERTICAL);
    String[] names = {
      "Esquerdo horizontal",
      "Esquerdo vertical",
      "Direito horizontal",
      "Direito vertical",
      "Gatilho esquerdo",
      "Gatilho direito"
    };
    int[] defaults = {0, 1, 11, 14, 17, 18};
    Spinner[] spinners = new Spinner[6];
    CheckBox[] inverts = new CheckBox[6];
    JSONObject saved = saved(c, d);
    for (int i = 0; i < 6; i++) {
      TextView t = new TextView(c);
      t.setText(names[i]);
      box.addView(t);
      spinners[i] = new Spinner(c);
      spinners[i].setAdapter(
          new ArrayAdapter<>(
              c, android.R.layout.simple_spinner_dropdown_item, labels));
      int axis =
          saved == null ? defaults[i] : saved.optJSONArray("axes").optInt(i, -1);
      // An axis missing from ids gives indexOf -1, so the spinner falls back to position 0.
      spinners[i].setSelection(Math.max(0, ids.indexOf(axis)));
      box.addView(spinners[i]);
      inverts[i] = new CheckBox(c);
      inverts[i].setText("Inverter sentido");
      inverts[i].setChecked(saved != null && saved.optJSONArray("sign").optInt(i) == -1);
      box.addView(inverts[i]);
      Button b = new Button(c);
      b.setText("Capturar movimento: " + names[i]);
      // Copied into locals because the click lambda can't capture the loop variable i.
      Spinner target = spinners[i];
      String name = names[i];
      b.setOnClickListener(v -> capture(c, d, target, ids, name));
      box.addView(b);
    }
    TextView dt = new TextView(c);
    dt.setText("Zona morta (0–50%). Confira os movimentos no jogo; isto não marca o controle como testado.");
    box.addView(dt);
    SeekBar dead = new SeekBar(c);
    dead.setMax(50);
    // Progress is the deadzone in percent: 20 matches the 0.2 default in values, and a saved 0.35
    // shows as 35.
    dead.setProgress(saved == null ? 20 : (int) (saved.optDouble("deadzone") * 100));
    box.addView(dead);
    ScrollView scroll = new ScrollView(c);
    scroll.addView(box);
    new UsbDialogs.Builder(c)
        .setTitle("Configurar eixos • " + d.getName())
        .setView(scroll)
        .setPositiveButton(
            "Salvar",
            (x, y) -> {
              try {
                JSONArray axes = new JSONArray();
                JSONArray signs = new JSONArray();
                for (int i = 0; i < 6; i++) {
                  axes.put(ids.get(spinners[i].getSelectedItemPosition()));
                  signs.put(inverts[i].isChecked() ? -1 : 1);
                }
                // Copying through toString keeps any other keys of the stored object and leaves
                // the loaded one unchanged.
                JSONObject config =
                    (saved == null ? new JSONObject() : new JSONObject(saved.toString()))
                        .put("axes", axes)
                        .put("sign", signs)
                        .put("deadzone", dead.getProgress() / 100.0);
                // Checked before writing, so on a shared identity nothing is stored and the
                // exception's message appears as a toast.
                if (Controllers.ambiguous(d))
                  throw new IllegalStateException(
                      "Identidade compartilhada: conecte um controle por vez para editar");
                Store.prefs(c)
                    .edit()
                    .putString(key(d) + Controllers.scopeKey(c), config.toString())
                    .apply();
              } catch (Exception e) {
                Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
              }
            })
        .setNeutralButton("Voltar aos eixos automáticos", (x, y) -> clearScope(c, d))
        .setNegativeButton("Cancelar", null)
        .show();
  }

  private static void capture(
      Activity c, InputDevice d, Spinner target, List<Integer> ids, String label) {
    var capture = new com.lorrorex.games.AxisMappingCapture();
    AlertDialog dialog =
        new AlertDialog(c) {
          @Override
          public boolean onGenericMotionEvent(MotionEvent e) {
            // Events from other devices or from non-joystick sources go to the default handling.
            if (e.getDeviceId() != d.getId() || !e.isFromSource(InputDevice.SOURCE_JOYSTICK))
              return super.onGenericMotionEvent(e);
            ControllerDiagnostics.observe(e);
            // values[i] lines up with ids and with the spinner positions, and slot 0 stays 0. Each
            // axis is scaled to 0…1 over its range; for example, a raw 0 on -1…1 gives 0.5.
            float[] values = new float[ids.size()];
            for (int i = 1; i < ids.size(); i++) {
              MotionRange range = d.getMotionRange(ids.get(i));
              if (range != null && range.getMax() > range.getMin())
                values[i] =
                    (e.getAxisValue(ids.get(i)) - range.getMin())
                        / (range.getMax() - range.getMin());
            }
            // A positive result is used as the spinner position to select and closes the dialog.
            // Any other result keeps the dialog open with guidance.
            int accepted = capture.accept(values);
            if (accepted > 0) {
              target.setSelection(accepted);
              dismiss();
            } else
              setMessage(
                  "Mova somente: "
                      + label
                      + ". Depois solte para confirmar. Se eixos se moverem juntos, use a seleção manual. Nada é salvo até Salvar na tela anterior.");
            return true;
          }
        };
    dialog.setTitle("Capturar eixo · " + label);
    dialog.setMessage(
        "Comece com o controle solto. Mova o analógico ou gatilho devagar e retorne ao repouso. A calibração existente será preservada.");
    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar / pular", (x, y) -> x.dismiss());
    // Key events from this controller are consumed except BACK, so pad buttons can't press dialog
    // buttons while BACK still closes it.
    dialog.setOnKeyListener(
        (x, k, e) -> e.getDeviceId() == d.getId() && k != KeyEvent.KEYCODE_BACK);
    UsbDialogs.track(dialog, c);
    dialog.show();
  }
}
