/*
 * Runs NativeGoogleAuthBridge under Robolectric and checks the JSON messages it sends to Unity
 * through UnityPlayer. The scenarios are sign-in, legacy sign-in through a consent fragment,
 * cancel, destroy and clearing credential state. Each test gets a fresh resumed activity and an
 * emptied message list, and adds Google accounts through the AccountManager shadow, which the
 * credential shadow reads. Answers are posted to the main looper, so nothing arrives until a test
 * idles it. The legacy tests find the consent fragment by the tag "ec1-google-authorization-" plus
 * the request id and hand it the consent screen's result directly.
 */
package com.dorlalix.ec1bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeGoogleAuthBridgeTest
{
    /**
     * Kept so a test can destroy the activity under the bridge and see what the bridge reports.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private NativeGoogleAuthBridge bridge;

    @Before
    public void setUp()
    {
        // The message list is static and outlives a test, so without this clear onlyMessage would
        // count messages left by earlier tests.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        bridge = new NativeGoogleAuthBridge(activity);
    }

    private void addAccount(String email)
    {
        // The credential shadow asks AccountManager only for accounts of type "com.google", so an
        // account of another type would not be found.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(email, "com.google"));
    }

    /** Starts sign-in r1 for a Google account; the selector's answer stays pending. */
    private void startSignIn()
    {
        addAccount("player@example.com");
        bridge.signIn("Receiver", "r1", "client-id", "nonce-1");
    }

    /** Runs the selector's posted answer and returns the one message Unity received. */
    private JSONObject onlyMessage(String receiver) throws Exception
    {
        // Idling runs the answers the credential shadow posted with a Handler on the main looper;
        // before this, no message exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        String[] message = UnityPlayer.messages.get(0);
        assertEquals(receiver, message[0]);
        assertEquals("OnNativeGoogleAuthResult", message[1]);
        return new JSONObject(message[2]);
    }

    @Test
    public void signInSendsTheSelectedAccountAndItsIdToken() throws Exception
    {
        startSignIn();

        JSONObject reply = onlyMessage("Receiver");
        assertEquals("r1", reply.getString("requestId"));
        assertEquals("signin", reply.getString("kind"));
        assertEquals("player@example.com", reply.getString("account"));
        // The token is header.claims.digest; index 1 is the claims JSON, decoded here to check
        // that the nonce given to signIn reached the token.
        String payload = reply.getString("idToken").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("nonce-1", claims.getString("nonce"));
    }

    @Test
    public void signInWithoutGoogleAccountFails() throws Exception
    {
        // No account is added, so the shadow answers with TYPE_NO_CREDENTIAL, and the bridge is
        // expected to report it as authorization_failed.
        bridge.signIn("Receiver", "r1", "client-id", "nonce-1");

        assertEquals("authorization_failed", onlyMessage("Receiver").getString("error"));
    }

    @Test
    public void secondSignInSupersedesTheFirst() throws Exception
    {
        addAccount("player@example.com");

        bridge.signIn("First", "r1", "client-id", "nonce-1");
        bridge.signIn("Second", "r2", "client-id", "nonce-2");

        // Exactly one message, for Second: the first request sends nothing, not even an error.
        assertEquals("r2", onlyMessage("Second").getString("requestId"));
    }

    /** Runs signInForLegacy r1 for a new account up to the consent screen. */
    private Fragment legacyUpToConsent(String email)
    {
        // The authorization stub keeps consents in static maps per account name, so each legacy
        // test uses its own address to start with no recorded consent.
        addAccount(email);
        bridge.signInForLegacy("Receiver", "r1", "client-id", "nonce-1");
        // Idling lets the bridge's posted work add the consent fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("ec1-google-authorization-r1");
    }

    /** Plays the consent screen: hands the fragment the screen's result for the account. */
    private void legacyThroughConsent(String email, int resultCode)
    {
        // The intent names the account because the stub looks up that account's pending scopes
        // when it reads the result.
        legacyUpToConsent(email).onActivityResult(NativeGoogleAuthBridge.AUTHORIZATION_REQUEST_CODE, resultCode,
            new Intent().putExtra(AuthorizationClient.EXTRA_ACCOUNT, email));
    }

    @Test
    public void signInForLegacyAuthorizesThroughTheConsentScreen() throws Exception
    {
        legacyThroughConsent("legacy1@example.com", Activity.RESULT_OK);

        JSONObject reply = onlyMessage("Receiver");
        assertEquals("r1", reply.getString("requestId"));
        assertEquals("legacy1@example.com", reply.getString("account"));
        // Three dot-separated parts, as the credential shadow builds the token.
        assertEquals(3, reply.getString("idToken").split("\\.").length);
        assertFalse(reply.getString("accessToken").isEmpty());
        // The consent fragment is expected to be gone once the answer is sent.
        assertNull(activity.getFragmentManager().findFragmentByTag("ec1-google-authorization-r1"));
    }

    @Test
    public void refusedConsentIsCancelled() throws Exception
    {
        legacyThroughConsent("legacy2@example.com", Activity.RESULT_CANCELED);

        // A consent screen that returns RESULT_CANCELED is reported as authorization_cancelled,
        // not as a failure.
        assertEquals("authorization_cancelled", onlyMessage("Receiver").getString("error"));
    }

    @Test
    public void givenConsentAnswersWithoutFragment() throws Exception
    {
        legacyThroughConsent("legacy3@example.com", Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the reply for r1 so that onlyMessage sees only r2's reply.
        UnityPlayer.messages.clear();

        bridge.signInForLegacy("Receiver", "r2", "client-id", "nonce-2");
        shadowOf(Looper.getMainLooper()).idle();

        // legacy3 already consented to these scopes in the stub, so authorize answers with a token
        // at once and no fragment for r2 is added.
        assertNull(activity.getFragmentManager().findFragmentByTag("ec1-google-authorization-r2"));
        assertFalse(onlyMessage("Receiver").getString("accessToken").isEmpty());
    }

    @Test
    public void cancelEndsThePendingSignInWithoutMessage()
    {
        startSignIn();

        bridge.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow skips the answer of a request whose cancellation signal is set, so no message
        // at all is expected after cancel.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void destroyReportsThePendingOperationOnce() throws Exception
    {
        startSignIn();

        bridge.destroy();
        // The second destroy must add nothing; the idle inside onlyMessage also runs the
        // selector's pending answer, which must not add a message either.
        bridge.destroy();

        JSONObject reply = onlyMessage("Receiver");
        assertEquals("r1", reply.getString("requestId"));
        assertEquals("signin", reply.getString("kind"));
        assertEquals("activity_recreated", reply.getString("error"));
    }

    @Test
    public void destroyingTheConsentFragmentReportsActivityRecreated() throws Exception
    {
        legacyUpToConsent("legacy4@example.com");

        // Destroying the activity destroys the consent fragment with it, and the fragment is
        // expected to report activity_recreated for r1.
        controller.destroy();

        assertEquals("activity_recreated", onlyMessage("Receiver").getString("error"));
    }

    @Test
    public void clearCredentialStateEndsThePendingSignInAndReachesTheService()
    {
        startSignIn();

        bridge.clearCredentialState();
        // The selector's cancelled answer runs first; the credential service's answer to the clear
        // is still queued behind it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the cancelled sign-in nor the completed clear may produce a message.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
