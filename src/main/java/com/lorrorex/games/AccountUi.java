/*
 * Shows the account dialog. It first fills the dialog from cached preferences, then fetches
 * `/v1/account` on the host executor and, back on the UI thread, refreshes both the cache and the
 * text. The password button stays disabled until that fetch succeeds. Sign-out goes through a
 * confirmation dialog that closes the account dialog before running the caller's logout callback.
 * The password dialog validates input locally, posts it in the background and clears its fields
 * whenever it is dismissed.
 */
package com.lorrorex.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class AccountUi {
    static void show(Activity host, ExecutorService hostExecutor, Runnable logout) {
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so a density of 2.0 gives 40 px of padding on each side.
        int pad = (int) (20 * host.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);

        TextView account = new TextView(host);
        account.setTextSize(18);
        account.setTextColor(0xffffffff);
        String cachedName = Store.prefs(host).getString("display_username", "");
        // An empty cached name shows a placeholder; `expiry` turns a missing cached timestamp
        // (default 0) into its "confirm online" text.
        account.setText("Login: " + (cachedName.isEmpty() ? "Consultando…" : cachedName)
            + "\nVencimento: " + expiry(Store.prefs(host).getLong("display_access_until", 0)) + "\nAtualizando dados da conta…");
        body.addView(account);

        Button change = new Button(host);
        change.setText("Alterar senha");
        // Enabled only after the account fetch succeeds, so a failed or still-running fetch leaves
        // password change unavailable.
        change.setEnabled(false);
        body.addView(change);
        Button signout = new Button(host);
        signout.setText("Deslogar");
        body.addView(signout);

        AlertDialog dialog = new UsbDialogs.Builder(host)
            .setTitle("Minha conta · LorroRex Games")
            .setView(body)
            .setNegativeButton("Voltar", null)
            .create();
        // Each click opens a new, independent password dialog on top of this one.
        change.setOnClickListener(view -> password(host, hostExecutor));
        signout.setOnClickListener(view -> new UsbDialogs.Builder(host)
            .setTitle("Deslogar?")
            .setMessage("Você voltará à tela de usuário e senha. Downloads, configurações e saves serão preservados. Downloads em andamento serão pausados.")
            .setPositiveButton("Deslogar", (item, which) -> { dialog.dismiss(); logout.run(); })
            .setNegativeButton("Cancelar", null)
            .show());
        dialog.show();

        // Results are dropped if the signed-in account changed while the request was running.
        String sessionAtOpen = Store.prefs(host).getString("account", "");
        hostExecutor.execute(() -> {
            try {
                JSONObject fresh = Api.call(host, "GET", "/v1/account", null);
                host.runOnUiThread(() -> {
                    // The callback may arrive after the activity was destroyed or the dialog
                    // closed; touching its views then is skipped.
                    if (host.isDestroyed() || !dialog.isShowing()) return;
                    if (!sessionAtOpen.equals(Store.prefs(host).getString("account", ""))) return;
                    // Caching the fresh values lets the next opening show them at once instead of
                    // the placeholder.
                    Store.prefs(host).edit()
                        .putString("display_username", fresh.optString("username"))
                        .putLong("display_access_until", fresh.optLong("access_until"))
                        .apply();
                    account.setText("Login: " + fresh.optString("username")
                        + "\nVencimento: " + expiry(fresh.optLong("access_until"))
                        + "\nAcesso: " + (fresh.optBoolean("active") ? "Ativo" : "Vencido ou bloqueado"));
                    change.setEnabled(true);
                });
            } catch (Exception exception) {
                host.runOnUiThread(() -> {
                    if (host.isDestroyed() || !dialog.isShowing()) return;
                    // A 404 gets its own message; every other failure, including non-HTTP ones,
                    // goes through `UserErrors`.
                    String message = exception instanceof Api.Failure failure && failure.status == 404
                        ? "O servidor precisa da atualização de Conta. Alteração de senha indisponível por enquanto."
                        : UserErrors.message(exception);
                    // Appends the error, so the cached login and expiry lines stay visible.
                    account.append("\n" + message);
                });
            }
        });
    }

    /**
     * Builds a masked single-line password input.
     */
    private static EditText field(Activity host, String hint) {
        EditText input = new EditText(host);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Stops the framework from saving the typed password in instance state, so it is not
        // restored after recreation.
        input.setSaveEnabled(false);
        return input;
    }

    private static void password(Activity host, ExecutorService hostExecutor) {
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * host.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        EditText current = field(host, "Senha atual");
        EditText next = field(host, "Nova senha (mínimo 10 caracteres)");
        EditText confirmation = field(host, "Confirme a nova senha");
        body.addView(PasswordVisibility.wrap(current));
        body.addView(PasswordVisibility.wrap(next));
        body.addView(PasswordVisibility.wrap(confirmation));
        TextView result = new TextView(host);
        body.addView(result);
        // The positive button gets no listener here because the default one would dismiss the
        // dialog even when validation fails.
        AlertDialog dialog = new UsbDialogs.Builder(host)
            .setTitle("Alterar senha")
            .setMessage("Outras sessões serão encerradas. O acesso offline já emitido permanece válido até vencer.")
            .setView(body)
            .setPositiveButton("Salvar", null)
            .setNegativeButton("Cancelar", null)
            .create();
        // `show()` must come before `getButton`, which has no button to return until the dialog is
        // shown.
        dialog.show();
        // Wipes all three fields on every dismissal, whether by Cancel, back or a successful save.
        dialog.setOnDismissListener(item -> {
            current.setText("");
            next.setText("");
            confirmation.setText("");
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String oldPassword = current.getText().toString();
            String newPassword = next.getText().toString();
            String newConfirmation = confirmation.getText().toString();
            // Rejects an empty current password, a new password shorter than 10 characters (9
            // fails, 10 passes) or a confirmation that differs; nothing is sent to the server.
            if (oldPassword.isEmpty() || newPassword.length() < 10 || !newPassword.equals(newConfirmation)) {
                result.setText("Preencha a senha atual e confirme a nova senha com pelo menos 10 caracteres.");
                return;
            }
            // Disabled while the request runs so repeated taps cannot submit twice; it is
            // re-enabled only on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            result.setText("Salvando…");
            hostExecutor.execute(() -> {
                try {
                    JSONObject request = new JSONObject()
                        .put("current_password", oldPassword)
                        .put("password", newPassword)
                        .put("confirmation", newConfirmation);
                    JSONObject response = Api.call(host, "POST", "/v1/account/password", request);
                    // A missing `updated` field makes `getBoolean` throw a `JSONException`, which
                    // the catch below reports like a false value.
                    if (!response.getBoolean("updated")) throw new IOException("O servidor não confirmou a alteração.");
                    host.runOnUiThread(() -> {
                        if (host.isDestroyed()) return;
                        // Dismissing here also triggers the dismiss listener that clears the
                        // fields.
                        dialog.dismiss();
                        Toast.makeText(host, "Senha alterada", Toast.LENGTH_LONG).show();
                    });
                } catch (Exception exception) {
                    host.runOnUiThread(() -> {
                        if (host.isDestroyed() || !dialog.isShowing()) return;
                        result.setText(UserErrors.message(exception));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    });
                }
            });
        });
    }

    /**
     * Formats server epoch seconds as local date and time; zero or negative means unknown. For
     * example, 90 seconds becomes 90,000 ms before formatting.
     */
    static String expiry(long epochSeconds) {
        if (epochSeconds <= 0) return "A confirmar online";
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            .format(new Date(epochSeconds * 1000));
    }
}
