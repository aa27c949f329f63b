/*
 * Runs the account flows (register, activate, login, logout, password reset and guest login)
 * through Account's helper against a local account server. Every helper listener callback appends
 * a short string to one blocking queue, and each step checks the next string in order with expect.
 * The server is created once for the whole class and its address goes into a system property. Each
 * test then starts from a cleared account, with its listeners attached in setUp and removed in
 * tearDown. Registrations read the captcha and activation code straight from the server, so every
 * flow completes without user input.
 */
package com.ws.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ws.api.callback.AccountListener;
import com.ws.api.callback.CaptchaListener;
import com.ws.utils.PortableOrm;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/** The account jobs through Account's helper against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Static so that one server and one SERVER_PROPERTY value serve every test; setUp creates it
     * only while it is still null.
     */
    private static AccountServer server;
    /**
     * Every listener callback appends here in the order it fires, so expect can check the sequence
     * of callbacks one at a time.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Account.getInstance() is shared by all tests, so setUp clears it before each one.
     */
    private final Account account = Account.getInstance();
    private final AccountCallbacks helper = account.getHelper();

    /**
     * Failure callbacks append the code after a space, so an assertion compares the exact code,
     * for example "loginFailed 33001".
     */
    private final AccountListener accountEvents = new AccountListener() {
        @Override public void onRegisterSuccess() { events.add("registered"); }
        @Override public void onActivateSuccess() { events.add("activated"); }
        @Override public void onLoginSuccess() { events.add("login"); }
        @Override public void onLoginFailed(int code, String reason) { events.add("loginFailed " + code); }
        @Override public void onLogoutSuccess() { events.add("logout"); }
        @Override public void onAccountError(int code, String reason) { events.add("error " + code); }
    };
    private final CaptchaListener captchaEvents = new CaptchaListener() {
        @Override public void onCaptchaImage(byte[] image) { events.add("captcha"); }
        @Override public void onCaptchaError(int code, String reason) { events.add("error " + code); }
        @Override public void onCodeSent() { events.add("codeSent"); }
        @Override public void onResetSuccess() { events.add("reset"); }
    };

    @Before public void setUp() throws Exception {
        if (server == null) {
            // The server is constructed with 0, and its real port is read back through port() to
            // build the URL.
            server = new AccountServer(0);
            System.setProperty(AccountCallbacks.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        }
        // Clearing first keeps a session or terminal id from an earlier test out of this one.
        account.clear();
        PortableOrm.appContext = RuntimeEnvironment.getApplication();
        // Listeners are attached per test and removed in tearDown, so a finished test's listeners
        // never feed its queue from a later test's callbacks.
        helper.accountListeners.add(accountEvents);
        helper.captchaListeners.add(captchaEvents);
    }

    @After public void tearDown() {
        PortableOrm.appContext = null;
        helper.accountListeners.remove(accountEvents);
        helper.captchaListeners.remove(captchaEvents);
    }

    /**
     * poll returns null after 10 seconds with no event, so a callback that never comes fails as a
     * mismatch instead of hanging the test.
     */
    private void expect(String event) throws InterruptedException {
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    private String captcha() throws InterruptedException {
        helper.requestCaptcha();
        expect("captcha");
        // The captcha text is read from the server for the current terminal id, so it must be
        // requested through the helper first.
        return server.captcha(Account.getTermId());
    }

    private String register(String password) throws InterruptedException {
        // nanoTime makes each name unique, so repeated registrations against the same static
        // server do not collide.
        String user = "u" + System.nanoTime() + "@mail.example";
        helper.register(captcha(), password, user, null);
        expect("registered");
        // The activation code is read from the server for this user, so registration has to finish
        // before this call.
        helper.activate(server.sentCode(user), user);
        expect("activated");
        return user;
    }

    @Test public void registerThenLoginKeepsTheSessionForRestore() throws Exception {
        String user = register("secret1");
        helper.login(user, "secret1", null, null, "app", "1");
        expect("login");
        // This is the stored session from preference file "acc", key "acc"; "{}" is used when
        // nothing was written.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("acc", 0).getString("acc", "{}");
        String userId = account.getUserId(), token = account.getAccessToken();
        assertTrue(account.isLoggedIn() && token != null && userId != null);

        // Clearing and then restoring from the saved string shows that the id, token and user name
        // all come back from storage alone.
        account.clear();
        account.restoreFrom(saved);
        assertTrue(account.isLoggedIn());
        assertEquals(userId, account.getUserId());
        assertEquals(token, account.getAccessToken());
        assertEquals(user, account.userName);
    }

    @Test public void failuresCarryTheCodesTheScreensBranchOn() throws Exception {
        String user = register("secret1");
        helper.login(user, "wrong", null, null, "app", "1");
        // A wrong password has to come back as code 33001 on onLoginFailed, and no session may be
        // kept.
        expect("loginFailed 33001");
        assertFalse(account.isLoggedIn());

        captcha();
        // Any text other than the one the server issued is a wrong captcha and must come back as
        // error 21001.
        helper.register("not the captcha", "pw", "other@mail.example", null);
        expect("error 21001");

        // a terminal the server does not know: 32001, then resetConnection and the retry gets in
        helper.login(user, "secret1", null, null, "app", "1");
        expect("login");
        // A fresh random termId replaces the terminal id with one the server has never seen.
        account.restoreFrom("{\"termId\":\"" + java.util.UUID.randomUUID() + "\"}");
        helper.login(user, "secret1", null, null, "app", "1");
        expect("loginFailed 32001");
        // After resetConnection the same login succeeds, so only the connection state blocked it
        // and the credentials were fine.
        account.resetConnection();
        helper.login(user, "secret1", null, null, "app", "1");
        expect("login");
    }

    /**
     * Guest login goes to no server and still fires onLoginSuccess, but it leaves no access token.
     */
    @Test public void guestLoginIsLocal() throws Exception {
        helper.loginLocal("Local user");
        expect("login");
        assertTrue(account.isGuest() && account.isLoggedIn());
        assertNull(account.getAccessToken());
    }

    @Test public void passwordResetLetsTheNewPasswordIn() throws Exception {
        String user = register("old-pass");
        // A captcha is needed again for the reset request; the reset code is then read from the
        // server for this user.
        helper.requestReset(user, captcha());
        expect("codeSent");
        helper.resetPassword(user, server.sentCode(user), "new-pass");
        expect("reset");
        helper.login(user, "new-pass", null, null, "app", "1");
        expect("login");
    }

    @Test public void logoutEndsTheSession() throws Exception {
        String user = register("secret1");
        helper.login(user, "secret1", null, null, "app", "1");
        expect("login");
        // After logout both the logged-in flag and the token are cleared.
        helper.logout();
        expect("logout");
        assertFalse(account.isLoggedIn());
        assertNull(account.getAccessToken());
    }
}
