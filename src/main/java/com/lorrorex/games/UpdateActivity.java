/*
 * Checks for a newer published APK, downloads it with progress and hands it to the Android package
 * installer. All network and file work runs on one single-thread executor, and every result comes
 * back through ui(), which drops updates once the activity is finishing or destroyed. The action
 * button changes meaning with state: while apk is null it downloads, afterwards it installs. The
 * busy flag, set by controls(), keeps check, download and install from overlapping.
 * permissionPending survives recreation so onResume can continue the install after the user
 * returns from the unknown-sources settings screen.
 */
package com.lorrorex.games;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Checks, downloads and installs APK updates. */
public final class UpdateActivity extends UsbActivity {

    /**
     * One thread runs queued jobs one at a time in submission order; onDestroy interrupts it with
     * shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status, details;
    private ProgressBar progress;
    private Button action, check;
    /**
     * Set on the UI thread from the latest successful check(); it stays null when nothing was
     * published.
     */
    private AppUpdates.Info info;
    /**
     * Downloaded APK. A non-null value switches the action button from download to install, and
     * check() resets it to null.
     */
    private File apk;
    /**
     * Mirrors the disabled state of the check and action buttons; it is only written on the UI
     * thread through controls().
     */
    private boolean busy;
    /**
     * Set just before opening the unknown-sources settings so the next onResume rechecks the
     * permission; saved in onSaveInstanceState so it survives recreation while the user is in
     * settings.
     */
    private boolean permissionPending;

    private String problem(Exception failure) {
        // IOException messages are shown as they are; any other failure gets a generic connection
        // message.
        if (failure instanceof IOException) return failure.getMessage();
        return "Não foi possível verificar a atualização. Confira sua conexão e tente novamente.";
    }

    private boolean alive() { return !isFinishing() && !isDestroyed(); }

    /**
     * Posts work to the UI thread and tests alive() there, at run time, so worker callbacks that
     * arrive after finish() never touch the views.
     */
    private void ui(Runnable work) { runOnUiThread(() -> { if (alive()) work.run(); }); }

    /**
     * Converts dp to pixels using the screen density, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only the permission flag is restored; info and apk are not, so a recreated screen starts
        // with a fresh check.
        if (saved != null) permissionPending = saved.getBoolean("permissionPending");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(20));
        root.setBackgroundColor(0xFF070E20);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        root.addView(text("Atualização · LorroRex Games", 26));
        // If reading the installed version fails, that line is simply left out.
        try {
            root.addView(text("Versão instalada: "
                    + AppUpdates.installed(this).versionName, 16));
        } catch (Exception ignored) {}
        status = text("Verificando atualizações…", 20);
        root.addView(status);
        details = text("", 16);
        root.addView(details);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        root.addView(progress);

        action = new Button(this);
        action.setText("Baixar atualização");
        action.setVisibility(View.GONE);
        // One button serves both steps: its text changes, and whether apk is set decides which
        // step runs.
        action.setOnClickListener(view -> {
            if (apk == null) download();
            else install();
        });
        root.addView(action);

        check = new Button(this);
        check.setText("Verificar novamente");
        check.setOnClickListener(view -> check());
        root.addView(check);

        Button back = new Button(this);
        back.setText("Voltar");
        back.setOnClickListener(view -> finish());
        root.addView(back);
        // The first check starts only after the views exist, because check() writes to status,
        // details and action.
        check();
    }

    /**
     * Disables both buttons while work runs; the Back button stays enabled.
     */
    private void controls(boolean value) { busy = value; check.setEnabled(!value); action.setEnabled(!value); }

    private void check() {
        // Ignored while another job holds the controls, so repeated taps don't queue extra checks.
        if (busy) return;
        controls(true);
        status.setText("Verificando atualizações…");
        details.setText("");
        action.setVisibility(View.GONE);
        // Drops any earlier download, so the action button starts again with a download for
        // whatever version this check finds.
        apk = null;
        worker.execute(() -> {
            try {
                AppUpdates.Info found = AppUpdates.check(this);
                // Both lookups run on the worker; a failure in either lands in the catch below.
                long installed = AppUpdates.version(AppUpdates.installed(this));
                ui(() -> {
                    info = found;
                    controls(false);
                    // found.code is compared with the installed version number, e.g. 41 against an
                    // installed 41 counts as up to date, while 42 offers an update.
                    if (found == null || found.code <= installed) {
                        status.setText("Seu aplicativo já está atualizado.");
                        details.setText(found == null ? "Nenhuma versão nova foi publicada."
                                : "Você já utiliza a versão mais recente disponível.");
                        return;
                    }
                    // An update that needs a higher API level is reported without showing the
                    // action button.
                    if (found.minSdk > Build.VERSION.SDK_INT) {
                        status.setText("Esta atualização exige um Android mais recente.");
                        return;
                    }
                    status.setText("Nova versão disponível: " + found.name);
                    details.setText(found.notes + String.format(Locale.getDefault(),
                            "\n\nDownload: %.1f MiB", found.size / 1048576.0));
                    action.setText("Baixar atualização");
                    action.setVisibility(View.VISIBLE);
                    action.requestFocus();
                });
            } catch (Exception failure) {
                ui(() -> {
                    controls(false);
                    status.setText(problem(failure));
                });
            }
        });
    }

    private void download() {
        if (busy || info == null) return;
        controls(true);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        status.setText("Baixando atualização…");
        // Copies the field into a local that the worker lambda reads, so the job uses the info
        // chosen when the button was tapped.
        AppUpdates.Info selected = info;
        worker.execute(() -> {
            try {
                // Each reported percent is posted through ui(), so the bar and the text change on
                // the UI thread.
                File downloaded = AppUpdates.download(this, selected, percent -> ui(() -> {
                    progress.setProgress(percent);
                    status.setText("Baixando atualização… " + percent + "%");
                }));
                ui(() -> {
                    apk = downloaded;
                    controls(false);
                    progress.setVisibility(View.GONE);
                    status.setText("Download concluído. Deseja instalar a atualização?");
                    action.setText("Instalar atualização");
                    action.requestFocus();
                });
            } catch (Exception failure) {
                ui(() -> {
                    controls(false);
                    progress.setVisibility(View.GONE);
                    status.setText(problem(failure));
                    // apk stays null, so the next tap on the same button retries the download.
                    action.setText("Tentar baixar novamente");
                });
            }
        });
    }

    private void install() {
        // Needs both a downloaded file and its matching info; busy blocks a second install while
        // verification runs.
        if (busy || apk == null || info == null) return;
        // From API 26 installing needs the per-app unknown-sources permission; without it a dialog
        // sends the user to settings and returns before any install work starts.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            new UsbDialogs.Builder(this)
                    .setTitle("Permitir instalação")
                    .setMessage("Para instalar a atualização, permita instalações "
                            + "pelo LorroRex Games na próxima tela. Depois volte aqui.")
                    .setPositiveButton("Abrir configurações", (dialog, option) -> {
                        try {
                            // Set before startActivity, so onResume, on the return from settings,
                            // knows to recheck and resume the install.
                            permissionPending = true;
                            startActivity(new Intent(
                                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + getPackageName())));
                        } catch (ActivityNotFoundException failure) {
                            // No screen handles the settings intent, so the flag is cleared and
                            // the user is told to grant the permission by hand.
                            permissionPending = false;
                            status.setText("Abra as configurações do Android e permita instalar apps por LorroRex Games.");
                        }
                    })
                    .setNegativeButton("Agora não", null)
                    .show();
            return;
        }
        controls(true);
        status.setText("Conferindo APK antes de instalar…");
        File selected = apk;
        AppUpdates.Info selectedInfo = info;
        worker.execute(() -> {
            try {
                // The APK is checked against the selected info on the worker before any installer
                // opens; a failure skips the install and shows its message through problem().
                AppUpdates.verify(this, selectedInfo, selected);
                ui(() -> {
                    controls(false);
                    try {
                        // Exposes the file as a content URI under the package name plus the
                        // .updates authority; read access is granted to the installer through both
                        // the flag and the clip data.
                        Uri uri = FileProvider.getUriForFile(this,
                                getPackageName() + ".updates", selected);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri,
                                        "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri(
                                "APK LorroRex", uri));
                        // Asks the installer to return a result; request code 702 routes it to
                        // onActivityResult.
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivityForResult(intent, 702);
                        status.setText("Confirme a instalação na tela do Android.");
                    } catch (Exception failure) {
                        status.setText("Não foi possível abrir o instalador. Tente novamente ou instale o APK manualmente.");
                    }
                });
            } catch (Exception failure) {
                ui(() -> {
                    controls(false);
                    status.setText(problem(failure));
                });
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Acts only after returning from the settings screen opened by install(); the flag is
        // cleared first so later resumes do nothing.
        if (!permissionPending) return;
        permissionPending = false;
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            if (status != null) status.setText(
                    "Permissão não concedida. Você pode tentar instalar novamente.");
        } else if (apk != null) {
            // With the permission granted and a file present, the install continues without
            // another tap.
            install();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the installer result started by install() is handled here.
        if (request != 702 || status == null) return;
        try {
            // Success is judged by reading the installed version again rather than by the result
            // code: a version at or above info.code counts as updated.
            if (info != null && AppUpdates.version(AppUpdates.installed(this))
                    >= info.code) {
                status.setText("Aplicativo atualizado.");
                action.setVisibility(View.GONE);
            } else {
                status.setText("A instalação não foi concluída. Toque em Instalar atualização para tentar novamente.");
            }
        } catch (Exception ignored) {
            status.setText("Verifique a versão instalada e tente novamente.");
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("permissionPending", permissionPending);
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the running job and drops queued ones; results posted afterwards
        // are discarded by ui() because isDestroyed() is then true.
        worker.shutdownNow();
        super.onDestroy();
    }
}
