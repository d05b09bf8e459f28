package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.lorrorex.stubs.Host;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Session and Api against the panel stand-in; the licence check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class SessionApiTest {
    private Context context;

    @Before public void device() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Host.device(context);
    }

    static JSONObject credentials(Context context, String user, String password) throws Exception {
        return new JSONObject().put("username", user).put("password", password)
                .put("device", DeviceIdentity.collect(context)).put("session_protocol", 2)
                .put("login_attempt", "a");
    }

    static void signIn(Context context, String user, String password) throws Exception {
        Session.login(context, Api.call(context, "POST", "/v1/auth/login", credentials(context, user, password)));
    }

    @Test public void signInStoresTheSessionAndTheLicenceRefusesIt() throws Exception {
        signIn(context, "ana", "senha-da-ana-123");
        assertFalse(Session.token(context).isEmpty());
        assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f9", Store.prefs(context).getString("account", ""));
        assertEquals(Store.prefs(context).getString("installation", "?"), Store.prefs(context).getString("device", ""));
        assertEquals(1893456000L, Store.prefs(context).getLong("display_access_until", 0));
        // Session-signed: verified at the stand-in against the key that signed the sign-in.
        assertFalse(Api.call(context, "GET", "/v1/status", null).getBoolean("active"));
        // Challenge-signed.
        assertEquals("aguardando aprovação", Api.call(context, "POST", "/v1/device-transfer", new JSONObject()).getString("status"));
        try {
            Session.refresh(context);
            fail("the stand-in signs no lease");
        } catch (Api.Failure refused) {
            assertEquals(403, refused.status);
        }
        assertEquals(0, Session.remaining(context));
        assertTrue(Session.denial(context).isEmpty());
    }

    @Test public void wrongPasswordGivesTheServerMessageAndNoToken() throws Exception {
        try {
            Api.call(context, "POST", "/v1/auth/login", credentials(context, "ana", "errada"));
            fail();
        } catch (Api.Failure failure) {
            assertEquals(401, failure.status);
            assertEquals("Usuário ou senha incorretos.", failure.getMessage());
        }
        assertEquals("", Session.token(context));
    }

    @Test public void anUnknownTokenLeavesADenialThatSignInClears() throws Exception {
        Store.prefs(context).edit().putString("session_token", "desconhecido").commit();
        try {
            Api.call(context, "GET", "/v1/status", null);
            fail();
        } catch (Api.Failure failure) {
            assertEquals(401, failure.status);
        }
        assertEquals("Sessão encerrada. Entre novamente.", Session.denial(context));
        signIn(context, "ana", "senha-da-ana-123");
        assertEquals("", Session.denial(context));
    }

    @Test public void aLeaseSignedByAnotherKeyIsNotAccepted() throws Exception {
        signIn(context, "ana", "senha-da-ana-123");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair other = generator.generateKeyPair();
        long now = System.currentTimeMillis() / 1000;
        String lease = new JSONObject().put("account", Store.prefs(context).getString("account", ""))
                .put("device", Store.prefs(context).getString("device", ""))
                .put("token_sha256", Store.sha(Session.token(context).getBytes("UTF-8")))
                .put("issued_at", now).put("expires_at", now + 3600).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        signer.update(lease.getBytes("UTF-8"));
        Store.prefs(context).edit().putString("session_lease", lease)
                .putString("session_lease_signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP))
                .putLong("session_lease_since", android.os.SystemClock.elapsedRealtime())
                .putInt("session_lease_generation", -1).commit();
        assertEquals(0, Session.remaining(context));
    }

    @Test public void retryAfterReadsSecondsAndDatesAndIgnoresJunk() {
        assertEquals(120_000, RetryAfter.millis("120", 0));
        assertEquals(30_000, RetryAfter.millis("Wed, 21 Oct 2015 07:28:30 GMT", 1445412480000L));
        assertEquals(0, RetryAfter.millis("Wed, 21 Oct 2015 07:28:00 GMT", 1445412490000L));
        assertEquals(0, RetryAfter.millis(null, 0));
        assertEquals(0, RetryAfter.millis("-5", 0));
        assertEquals(0, RetryAfter.millis("1.5", 0));
        assertEquals(0, RetryAfter.millis("soon", 0));
    }
}
