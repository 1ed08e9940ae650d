/*
 * Drives one NativeGoogleAuthBridge through sign-in, legacy sign-in with consent, cancel, destroy
 * and credential clearing in that order. It idles the main looper after each step so that posted
 * answers arrive before the next call starts. For calls that send no message, it measures the size
 * of UnityPlayer.messages before the call and prints how many messages the call added. The vault
 * calls run last, with the AndroidKeyStoreProvider installed at the start.
 */
package com.dorlalix.ec1bridge;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.unity3d.player.UnityPlayer;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Example, not a test: does Unity's and the phone's part under Robolectric and runs every job once.
 * UnityPlayer prints each message Unity receives; this prints each vault result and what the calls
 * that send no message left behind. Started by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private static final String ACCOUNT = "player@example.com";
    /**
     * 64 lowercase hex characters, the only store-key form the vault accepts.
     */
    private static final String STORE_KEY = "6f1ed002ab5595859014ebf0951522d9bfa4b1f5a4b5c1d8e0f2a3b4c5d6e7f8";

    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The account type "com.google" is what the credential shadow looks up, so both sign-ins
        // pick this address.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
        Security.addProvider(new AndroidKeyStoreProvider());
        NativeGoogleAuthBridge bridge = new NativeGoogleAuthBridge(activity);

        bridge.signIn("AuthReceiver", "signin-1", "client-id", "nonce-1");
        shadowOf(Looper.getMainLooper()).idle();

        // No consent is recorded for ACCOUNT yet in this run, so authorization needs the consent
        // screen and the fragment exists after idling.
        bridge.signInForLegacy("AuthReceiver", "legacy-1", "client-id", "nonce-2");
        shadowOf(Looper.getMainLooper()).idle();
        // The consent screen returns RESULT_OK for the account.
        activity.getFragmentManager().findFragmentByTag("ec1-google-authorization-legacy-1")
            .onActivityResult(NativeGoogleAuthBridge.AUTHORIZATION_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AuthorizationClient.EXTRA_ACCOUNT, ACCOUNT));
        shadowOf(Looper.getMainLooper()).idle();

        int before = UnityPlayer.messages.size();
        bridge.signIn("AuthReceiver", "cancel-1", "client-id", "nonce-3");
        bridge.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The printed count is 0 when the cancelled request sends nothing.
        System.out.println("cancel: messages for cancel-1: " + (UnityPlayer.messages.size() - before));

        bridge.signIn("AuthReceiver", "destroy-1", "client-id", "nonce-4");
        // The pending destroy-1 request is reported with an activity_recreated error, which
        // UnityPlayer prints.
        bridge.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        before = UnityPlayer.messages.size();
        bridge.clearCredentialState();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("clearCredentialState: messages: " + (UnityPlayer.messages.size() - before));

        // Write and remove return "" on success; the quotes make an empty result visible in the
        // output.
        System.out.println("vault write: \"" + RememberedDeviceVault.write(activity, STORE_KEY, "remembered-device-token") + "\"");
        System.out.println("vault read: " + RememberedDeviceVault.read(activity, STORE_KEY));
        System.out.println("vault remove: \"" + RememberedDeviceVault.remove(activity, STORE_KEY) + "\"");
        // Prints null, since the entry was removed.
        System.out.println("vault read after remove: " + RememberedDeviceVault.read(activity, STORE_KEY));
    }
}
