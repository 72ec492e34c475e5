/*
 * Checks sign-in on LoginActivity against the stub server; signIn opens the screen, fills the two
 * fields and clicks the button. A good account finishes the screen, opens MainActivity and is
 * stored, so the next launch skips the form. Each kind of failure shows its own toast and gives
 * the button back.
 */
package com.renbevan.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * setup() runs the activity through to resumed, so its views exist before the fields are
     * filled.
     */
    private static LoginActivity signIn(String user, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(pass);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void rightAccountIsStoredOpensHomeAndIsSkippedNextTime() throws Exception {
        Context context = StubServer.useStub(false);
        // Spaces around the name are trimmed before it is stored, as the check on USERNAME below
        // shows.
        LoginActivity login = signIn(" " + StubServer.USER + " ", StubServer.PASS);
        Host.waitUntil(login::isFinishing);
        Host.started(login, MainActivity.class);

        // Clearing the field first shows that loadCredentials reads the stored account back.
        ApiClient.USERNAME = "";
        ApiClient.loadCredentials(context);
        assertEquals(StubServer.USER, ApiClient.USERNAME);
        assertEquals(StubServer.PASS, ApiClient.PASSWORD);

        // With an account stored, the screen finishes without building its form, so btnLogin is
        // absent.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(next.isFinishing());
        assertEquals(null, next.findViewById(R.id.btnLogin));
        Host.started(next, MainActivity.class);
    }

    @Test
    public void eachFailureShowsItsMessageAndGivesTheButtonBack() throws Exception {
        Context context = StubServer.useStub(false);
        // An empty field fails at once, before any request, so no wait is needed.
        LoginActivity login = signIn("", StubServer.PASS);
        assertEquals("Lütfen tüm alanları doldurun!", ShadowToast.getTextOfLatestToast());

        // Each case gives a server URL, a password and the expected toast: a wrong password, a
        // path the server rejects, and a closed local port.
        String[][] cases = {
                {StubServer.url(), "yanlış", "Hatalı kullanıcı adı veya şifre!"},
                {StubServer.url() + "/yok", StubServer.PASS, "Sunucu reddetti (Ban veya Hatalı URL)!"},
                {"http://127.0.0.1:9", StubServer.PASS, "Bağlantı hatası: Sunucuya ulaşılamıyor!"},
        };
        for (String[] c : cases) {
            ApiClient.saveServerUrl(context, c[0]);
            // Clearing toasts first keeps an earlier message from passing the check.
            ShadowToast.reset();
            login = signIn(StubServer.USER, c[1]);
            Button button = login.findViewById(R.id.btnLogin);
            // The button stays disabled while the request runs. It comes back enabled, with its
            // label restored, once the request fails.
            assertFalse(button.isEnabled());
            Host.waitUntil(button::isEnabled);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertEquals("GİRİŞ YAP", button.getText().toString());
            assertFalse(login.isFinishing());
        }
        // No failed sign-in stored an account, so the stored username is still empty.
        ApiClient.loadCredentials(context);
        assertEquals("", ApiClient.USERNAME);
    }
}
