/*
 * Maps a failure to one short Portuguese message and logs only its class name. Checks run in order
 * and the first match wins. Api.Failure statuses other than 401, 403, 404, 409 and 429 fall
 * through to the network checks and then to the generic message.
 */
package com.lorrorex.games;

import android.util.Log;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/** Short user-facing messages. */
public final class UserErrors {
    public static String message(Throwable error) {
        Log.w("LorroRex", "Operation failed: " + error.getClass().getSimpleName());
        if (error instanceof SSLHandshakeException) {
            return "Não foi possível validar a conexão segura. Confira a data do " +
                    "aparelho e procure o suporte.";
        }
        // Storage failures return their own message text unchanged.
        if (error instanceof GameStorage.Unavailable) return error.getMessage();
        if (error instanceof Packages.InUse) return "Feche o jogo antes de substituir ou remover seu download.";
        if (error instanceof Api.Failure) {
            int status = ((Api.Failure) error).status;
            if (status == 401) return "Entre novamente na sua conta.";
            if (status == 409) return "O conteúdo foi atualizado. Tente novamente.";
            if (status == 429) return "Aguarde um pouco antes de tentar novamente.";
            if (status == 403) return "Seu acesso não permite esta operação.";
            if (status == 404) return "Este conteúdo não está disponível.";
        }
        if (error instanceof SocketTimeoutException || error instanceof ConnectException ||
                error instanceof UnknownHostException) {
            return "Não foi possível conectar. Confira a internet e tente novamente.";
        }
        // This check must come after the timeout check, because SocketTimeoutException extends
        // InterruptedIOException and a timeout should report a connection problem rather than a
        // pause.
        if (error instanceof InterruptedIOException) {
            return "Operação pausada. Você pode retomá-la depois.";
        }
        return "Não foi possível concluir. Tente novamente ou procure o suporte.";
    }
}
