/*
 * Robolectric tests of the sign-in SDK against SigninStandIn: sign-in through the browser flow,
 * silent sign-in with the stored token, cancelling, server errors turned into error bundles,
 * adding and removing an account, tokens and tickets, AuthTokenHelper errors, and
 * NpAccountManager. Each test gets a new standIn, the "np" environment, a token store configured
 * with null, and an SsoAccountApi built on a Robolectric host activity. throughBrowser drives the
 * browser flow: it fetches the page the SDK opens and delivers the redirect back, or resumes
 * without a redirect to cancel.
 */
package com.draratro.snei.np.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.draratro.snei.np.android.account.oauth.BrowserActivity;
import com.draratro.snei.np.android.account.oauth.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InvalidInstanceException;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.token.SsoTokenStore;
import com.draratro.snei.np.android.account.oauth.sso.SsoAccountApi;
import com.draratro.snei.np.android.account.oauth.sso.SsoAccountApiFactory;
import com.draratro.snei.np.android.account.oauth.sso.SsoEventDispatcher;
import com.draratro.snei.np.android.common.oauth.authgw.AuthTokenHelper;
import com.draratro.snei.np.android.common.oauth.client.OAuthClient;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayNetworkException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayProtocolException;
import com.draratro.snei.np.android.common.oauth.exception.NpamAuthGatewayServerException;
import com.ralverio.standin.SigninStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SigninSdkTest {
    /**
     * Client and request parameters passed to every sign-in and token call below.
     */
    static final String CLIENT = "client-1";
    static final String SECRET = "secret";
    static final String REDIRECT = "com.ralverio.companionutil.scecompcall://redirect";
    static final String SCOPE = "psn:clientapp";
    static final String ENTITY = "urn:service-entity:psn";

    private SigninStandIn standIn;
    private Activity host;
    private SsoAccountApi api;

    @Before
    public void setUp() throws Exception {
        standIn = SigninStandIn.start();
        OAuthClient.setEnv("np");
        SsoTokenStore.getInstance().configure(null);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The API under test, tied to the host activity; setUp builds a new one for each test, so
        // dispose in one test leaves the others unaffected.
        api = new SsoAccountApiFactory().createApi(host, new SsoEventDispatcher(null, null), 0);
    }

    /** Plays the browser for the task that started BrowserActivity from this activity; cancels instead if asked. */
    public static <V> V throughBrowser(Activity activity, AccountManagerFuture<V> future, boolean cancel) throws Exception {
        Intent start = null;
        // Polls up to 1000 times at 10 ms intervals, about 10 seconds in all, for the Intent the
        // SDK starts from the activity.
        for (int i = 0; i < 1000 && start == null; i++) {
            Thread.sleep(10);
            start = shadowOf(activity).getNextStartedActivity();
        }
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, start).setup();
        Intent page = shadowOf(browser.get()).getNextStartedActivity();
        // BrowserActivity must open the sign-in page as an ACTION_VIEW intent; the test fetches
        // that URL directly.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The activity is paused as it would be while the page is open; resuming it without a new
        // intent is what the cancel case relies on.
        browser.pause();
        if (!cancel) {
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            // Redirects are not followed, so the 302 status and its Location header can be read.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            // The Location URI goes to BrowserRedirectReceiverActivity as a VIEW intent, and the
            // intent that activity starts is handed to BrowserActivity through newIntent.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
            BrowserRedirectReceiverActivity receiver = Robolectric.buildActivity(BrowserRedirectReceiverActivity.class, redirect).setup().get();
            browser.newIntent(shadowOf(receiver).getNextStartedActivity());
        }
        browser.resume();
        // Idling the main looper runs what the resumed activity posted, so the future can
        // complete.
        shadowOf(Looper.getMainLooper()).idle();
        return future.getResult(10, TimeUnit.SECONDS);
    }

    private Bundle signIn(boolean interactive, Activity activity) throws Exception {
        return api.signIn(interactive, activity, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null).getResult(10, TimeUnit.SECONDS);
    }

    private Bundle signInThroughBrowser() throws Exception {
        return throughBrowser(host, api.signIn(true, host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), false);
    }

    @Test
    public void signInThroughTheBrowserThenWithTheRefreshTokenOrCancelled() throws Exception {
        // Even a non-interactive sign-in goes through the browser when no token is stored yet.
        Bundle first = throughBrowser(host, api.signIn(false, host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), false);
        assertTrue(first.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(standIn.heldAccount().onlineId, first.getString(AccountManager.KEY_ACCOUNT_NAME));
        // SRQ must lie more than 3,500,000 ms ahead of now, and pl1 must be a 64-character string.
        assertTrue(first.getLong("SRQ") > System.currentTimeMillis() + 3500_000L);
        assertEquals(64, first.getString("pl1").length());

        // The second sign-in starts no activity, keeps the same pl1 and returns a different auth
        // token.
        Bundle second = signIn(false, host);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(first.getString("pl1"), second.getString("pl1"));
        assertFalse(first.getString(AccountManager.KEY_AUTHTOKEN).equals(second.getString(AccountManager.KEY_AUTHTOKEN)));

        // Cancelling the page gives ERROR_CODE_CANCELED, with 0x800F0001 under 9qz.
        Bundle cancelled = throughBrowser(host, api.signIn(true, host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), true);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, cancelled.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(0x800F0001, cancelled.getInt("9qz"));
    }

    @Test
    public void serverErrorsEndInErrorBundles() throws Exception {
        // With no activity to show the page, the bundle carries a 9qz code and a KEY_INTENT.
        Bundle noActivity = signIn(false, null);
        assertEquals(0x80F00004, noActivity.getInt("9qz"));
        assertTrue(noActivity.containsKey(AccountManager.KEY_INTENT));

        // A 400 access_denied answer to the page still ends as a cancel.
        standIn.failNext(400, 4170, "access_denied");
        Bundle refusedPage = throughBrowser(host, api.signIn(true, host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), false);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, refusedPage.getInt(AccountManager.KEY_ERROR_CODE));

        // A stored token is needed first, so that the silent sign-ins below reach the failing
        // call.
        signInThroughBrowser();
        for (int status : new int[] {410, 503}) {
            standIn.failNext(status, 5000 + status, "unavailable");
            Bundle failed = signIn(false, host);
            assertFalse(failed.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
            // The status, error code and message come back under ndb, Lqz and RhP, and no Intent
            // is offered for these statuses.
            assertEquals(status, failed.getInt("ndb"));
            assertEquals(5000 + status, failed.getInt("Lqz"));
            assertEquals("unavailable", failed.getString("RhP"));
            assertFalse(failed.containsKey(AccountManager.KEY_INTENT));
        }

        // An invalid_grant on the silent sign-in falls back to the browser flow, which then
        // succeeds.
        standIn.failNext(400, SigninStandIn.INVALID_GRANT, "invalid_grant");
        Bundle again = throughBrowser(host, api.signIn(false, host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), false);
        assertTrue(again.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }

    @Test
    public void addAccountTokensRemoveAccountPagesAndDispose() throws Exception {
        // addAccount runs the browser flow and returns the held account, whose name begins with
        // NewPlayer.
        Bundle added = throughBrowser(host, api.addAccount(host, CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null), false);
        assertEquals(standIn.heldAccount().onlineId, added.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(added.getString(AccountManager.KEY_ACCOUNT_NAME).startsWith("NewPlayer"));

        // Once an account is added, getAuthToken needs no activity and returns the same pl1.
        Bundle token = api.getAuthToken(CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null).getResult(10, TimeUnit.SECONDS);
        assertTrue(token.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(added.getString("pl1"), token.getString("pl1"));

        Bundle ticket = api.getAuthTokenForApp(CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, "com.example.game", "sig", "game-service", null, null)
            .getResult(10, TimeUnit.SECONDS);
        // The app token is Base64 text that begins with ticket:, followed by the user id, the
        // service label and the entity, joined by colons.
        String decoded = new String(Base64.decode(ticket.getString(AccountManager.KEY_AUTHTOKEN), Base64.DEFAULT), "UTF-8");
        assertTrue(decoded, decoded.startsWith("ticket:" + standIn.heldAccount().userId + ":game-service:" + ENTITY));

        // removeAccount also goes through the browser and returns true; afterwards getAuthToken
        // fails with ERROR_CODE_BAD_REQUEST.
        assertTrue(throughBrowser(host, api.removeAccount(host, CLIENT, SCOPE, null, null), false));
        Bundle signedOut = api.getAuthToken(CLIENT, SECRET, REDIRECT, SCOPE, ENTITY, null, null, null).getResult(10, TimeUnit.SECONDS);
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, signedOut.getInt(AccountManager.KEY_ERROR_CODE));

        // createIntent(1) returns an Intent for a security page carrying an app_id, while an
        // unknown type such as 99 throws IllegalArgumentException.
        assertTrue(api.createIntent(1, null).getDataString().startsWith("https://auth.np.ac.playstation.net/2.0/pages/security?app_id="));
        try {
            api.createIntent(99, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // After dispose, the API rejects calls with InvalidInstanceException.
        api.dispose();
        try {
            signIn(false, host);
            fail();
        } catch (InvalidInstanceException expected) {
        }
    }

    @Test
    public void authTokenHelperAnswersTheTicketOrTheMappedError() throws Exception {
        // An access token from a browser sign-in is exchanged for a ticket for the service svc.
        String accessToken = signInThroughBrowser().getString(AccountManager.KEY_AUTHTOKEN);
        String ticket = AuthTokenHelper.requestAuthToken("np", CLIENT, accessToken, ENTITY, "svc", null, "en");
        assertTrue(new String(Base64.decode(ticket, Base64.DEFAULT), "UTF-8").startsWith("ticket:" + standIn.heldAccount().userId + ":svc:"));

        // Failures map to three exception types: a bad token to NpamAuthGatewayServerException
        // with error code 0x21, an HTTP 503 to NpamAuthGatewayProtocolException naming the status,
        // and an unknown environment to NpamAuthGatewayNetworkException.
        try {
            AuthTokenHelper.requestAuthToken("np", CLIENT, "not-a-token", ENTITY, "svc", null, "en");
            fail();
        } catch (NpamAuthGatewayServerException e) {
            assertEquals(0x21, e.getErrorCode());
        }
        standIn.failNext(503, 0, "down");
        try {
            AuthTokenHelper.requestAuthToken("np", CLIENT, accessToken, ENTITY, "svc", null, "en");
            fail();
        } catch (NpamAuthGatewayProtocolException e) {
            assertTrue(e.toString().contains("http_status_code=503"));
        }
        try {
            AuthTokenHelper.requestAuthToken("nowhere", CLIENT, accessToken, ENTITY, "svc", null, "en");
            fail();
        } catch (NpamAuthGatewayNetworkException expected) {
        }
    }

    @Test
    public void npAccountManagerAsTheCompanionSdkCallsIt() throws Exception {
        final List<NpAccountManager.SsoEventType> events = new ArrayList<>();
        // The manager is created with version 1 and a listener that records each SsoEventType;
        // setEnv rejects an empty name and accepts np, and the SSO type is WEB_BROWSER.
        NpAccountManager manager = NpAccountManager.get(host, 1, (type, data) -> events.add(type), null);
        assertFalse(manager.setEnv(""));
        assertTrue(manager.setEnv("np"));
        assertEquals(SsoType.WEB_BROWSER, manager.getSsoType());

        // NpAccountManager.signIn takes the scope before the redirect, the reverse of
        // SsoAccountApi.signIn.
        Bundle first = throughBrowser(host, manager.signIn(false, host, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, null, null, null), false);
        assertEquals(standIn.heldAccount().onlineId, first.getString(AccountManager.KEY_ACCOUNT_NAME));

        // signOut with no activity returns false, yet ACCOUNT_SIGNED_OUT is recorded as the first
        // event.
        assertFalse(manager.signOut(null, CLIENT, REDIRECT, null, null).getResult(10, TimeUnit.SECONDS));
        assertEquals(NpAccountManager.SsoEventType.ACCOUNT_SIGNED_OUT, events.get(0));

        // After holdAccount, signInAsAnotherAccount returns that account's name.
        standIn.holdAccount("Other");
        Bundle other = throughBrowser(host, manager.signInAsAnotherAccount(host, CLIENT, SECRET, SCOPE, REDIRECT, ENTITY, null, null, null), false);
        assertEquals("Other", other.getString(AccountManager.KEY_ACCOUNT_NAME));
        try {
            // Asking for version 2 throws InsufficientApkCapabilityException.
            NpAccountManager.get(host, 2, null, null);
            fail();
        } catch (InsufficientApkCapabilityException expected) {
        }
    }
}
