/*
 * Runs Google sign-in for a Unity game on Android and reports each outcome as one JSON message to
 * a named Unity receiver. Every public method posts its work to the UI thread, and the callbacks
 * run there too, so the mutable fields need no locking. A sign-in shows the Credential Manager
 * selector with a nonce, checks the returned ID token's nonce and email claims, and then either
 * replies at once or, on the legacy path, requests Play Identity authorization for that email,
 * possibly through a headless fragment that hosts the consent screen. Sign-in and authorization
 * callbacks compare their attempt id with requestId and drop stale results, and send and fail end
 * the operation by resetting state through cancel.
 */
package com.dorlalix.ec1bridge;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Android native Google authentication and Play Identity authorization coordinator.
 *
 * <p>
 * Credential Manager owns the visible Google account selector. Play Identity authorization
 * runs on the same activity instance and results are delivered only while their attempt id
 * remains current.
 * </p>
 */
public final class NativeGoogleAuthBridge
{
    /** Internal UI-owned activity result request code for Play Identity. */
    static final int AUTHORIZATION_REQUEST_CODE = 1;

    /** Activity owner for all UI, Credential Manager, and Play Identity calls. */
    private final Activity activity;
    /** Activity-scoped Android credential API client. */
    private final CredentialManager credentials;
    /** Activity-thread executor for Credential Manager callbacks. */
    private final Executor executor;
    /** Current cancellable selector operation. */
    private CancellationSignal cancellation;
    /** Active request id; null means there is no current operation. */
    private String requestId;
    /** Unity receiver waiting for the current callback. */
    private String target;
    /** Current result kind. */
    private String kind;
    /** Google identity token held until the legacy authorization completes. */
    private String legacyIdToken;
    /** Verified email of the selected account awaiting authorization. */
    private String selectedAccount;
    /** Attempt id associated with the email currently held above. */
    private String selectionId;
    /** Retained authorization callback UI owner. */
    private AuthorizationFragment resolution;

    /** Creates an activity-owned bridge and its activity-thread executor. */
    public NativeGoogleAuthBridge(Activity activity)
    {
        this.activity = activity;
        this.credentials = CredentialManager.create(activity);
        // Activity.runOnUiThread runs the command inline when already on the UI thread and posts
        // it otherwise, so callbacks given this executor land on the UI thread.
        this.executor = command -> activity.runOnUiThread(command);
    }

    /** Shows Google's native account selector and returns the verified identity token. */
    public void signIn(String receiver, String candidateRequestId, String serverClientId, String candidateNonce)
    {
        // Hops to the UI thread so signInInternal touches the bridge's fields on the same thread
        // as its callbacks.
        activity.runOnUiThread(() -> signInInternal(receiver, candidateRequestId, serverClientId, candidateNonce, false));
    }

    /** Shows the native selector, then explicitly authorizes that selected account for the legacy API. */
    public void signInForLegacy(String receiver, String candidateRequestId, String serverClientId, String candidateNonce)
    {
        // Same path as signIn with authorizeAfterSignIn set, so the reply also carries an access
        // token.
        activity.runOnUiThread(() -> signInInternal(receiver, candidateRequestId, serverClientId, candidateNonce, true));
    }

    /**
     * Starts one selector attempt identified by candidateRequestId; an earlier attempt is
     * abandoned without a reply, since cancel clears requestId before fail could report it.
     */
    private void signInInternal(String receiver,
                                String candidateRequestId,
                                String serverClientId,
                                String candidateNonce,
                                boolean authorizeAfterSignIn)
    {
        // On the UI thread cancel runs cancelOnUiThread inline, so the old state is gone before
        // begin installs the new ids; reversing the two would erase the new attempt.
        cancel();
        // cancel leaves the selected email and its attempt id alone, so they are reset here for
        // the new attempt.
        selectedAccount = null;
        selectionId = null;
        begin(receiver, candidateRequestId, "signin");
        // A fresh signal per attempt; cancel has already fired the previous one.
        cancellation = new CancellationSignal();
        try
        {
            // The nonce is embedded in the issued ID token and compared with candidateNonce below.
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(serverClientId)
                .setNonce(candidateNonce)
                .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
            credentials.getCredentialAsync(activity, request, cancellation, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>()
            {
                @Override
                public void onResult(GetCredentialResponse response)
                {
                    // Results for an attempt that was cancelled or replaced are dropped with no
                    // message.
                    if (!isCurrent(candidateRequestId))
                    {
                        return;
                    }
                    try
                    {
                        Credential credential = response.getCredential();
                        // Only a Google ID token credential is accepted; any other credential type
                        // fails the attempt.
                        if (!(credential instanceof CustomCredential)
                            || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
                        {
                            fail("invalid_google_identity");
                            return;
                        }
                        GoogleIdTokenCredential account = GoogleIdTokenCredential.createFrom(credential.getData());
                        String token = account.getIdToken();
                        // An ID token is a JWT of three dot-separated segments; only the middle
                        // payload segment is decoded to read its claims.
                        String[] parts = token.split("\\.");
                        if (parts.length != 3)
                        {
                            fail("invalid_google_identity");
                            return;
                        }
                        byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE);
                        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                        // Both the nonce and the email must match the claims; the email comparison
                        // ignores case, so addresses differing only in letter case pass. A null
                        // candidateNonce throws here and is reported as invalid_google_identity.
                        if (!candidateNonce.equals(claims.optString("nonce"))
                            || account.getEmail() == null
                            || !account.getEmail().equalsIgnoreCase(claims.optString("email")))
                        {
                            fail("invalid_google_identity");
                            return;
                        }
                        // selectionId ties this email to this attempt; completeAuthorization
                        // refuses an email recorded under another attempt.
                        selectedAccount = account.getEmail();
                        selectionId = candidateRequestId;
                        if (authorizeAfterSignIn)
                        {
                            // Kept until the access token arrives, because the legacy reply
                            // carries both; cancel discards it.
                            legacyIdToken = account.getIdToken();
                            authorizeSelectedAccount(candidateRequestId);
                            return;
                        }
                        // The reply is built before send because send's cancel clears requestId
                        // and kind.
                        JSONObject reply = reply();
                        reply.put("idToken", account.getIdToken());
                        reply.put("account", selectedAccount);
                        send(reply);
                    }
                    catch (Exception e)
                    {
                        // Any parse, decode or JSON failure ends in the same error code.
                        fail("invalid_google_identity");
                    }
                }

                @Override
                public void onError(GetCredentialException exception)
                {
                    if (isCurrent(candidateRequestId))
                    {
                        // User cancellation maps to authorization_cancelled even for a sign-in
                        // attempt; every other credential error maps to authorization_failed.
                        fail(exception instanceof GetCredentialCancellationException
                            ? "authorization_cancelled"
                            : "authorization_failed");
                    }
                }
            });
        }
        catch (Exception e)
        {
            // begin has already set requestId, so a synchronous failure building or issuing the
            // request is still reported.
            fail("native_google_unavailable");
        }
    }

    /**
     * Requests an access token for selectedAccount under the given attempt id, completing at once
     * when consent is already granted, or launching the consent screen through a fragment when
     * Play Identity needs the user.
     */
    private void authorizeSelectedAccount(String attempt)
    {
        try
        {
            // The account is named by the email verified during sign-in, so consent is asked for
            // that same account.
            AuthorizationRequest request = AuthorizationRequest.builder()
                .setAccount(new Account(selectedAccount, "com.google"))
                .setRequestedScopes(Arrays.asList(
                    new Scope("openid"),
                    new Scope("https://www.googleapis.com/auth/userinfo.email"),
                    new Scope("https://www.googleapis.com/auth/userinfo.profile")))
                .build();
            Identity.getAuthorizationClient(activity).authorize(request)
                .addOnSuccessListener(executor, result -> {
                    if (!isCurrent(attempt))
                    {
                        return;
                    }
                    // A finishing or destroyed activity cannot host the consent fragment, so the
                    // attempt fails instead.
                    if (activity.isFinishing() || activity.isDestroyed())
                    {
                        fail("activity_recreated");
                        return;
                    }
                    // Without a resolution the access token is already in the result.
                    if (!result.hasResolution())
                    {
                        completeAuthorization(attempt, result);
                        return;
                    }
                    try
                    {
                        // The fragment carries the attempt id so its result can be checked for
                        // staleness; storing it in resolution lets cancel detach and remove it.
                        AuthorizationFragment fragment = new AuthorizationFragment();
                        fragment.owner = this;
                        fragment.attempt = attempt;
                        resolution = fragment;
                        activity.getFragmentManager().beginTransaction()
                            .add(fragment, "ec1-google-authorization-" + attempt)
                            .commit();
                        // Executing the transaction now attaches the fragment before
                        // startIntentSenderForResult, which throws on a detached fragment.
                        activity.getFragmentManager().executePendingTransactions();
                        // The consent result returns to the fragment's onActivityResult under
                        // AUTHORIZATION_REQUEST_CODE.
                        fragment.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), AUTHORIZATION_REQUEST_CODE, null, 0, 0, 0, null);
                    }
                    catch (Exception e)
                    {
                        // fail ends through send and cancel, which also removes the fragment added
                        // above.
                        if (isCurrent(attempt))
                        {
                            fail("authorization_failed");
                        }
                    }
                })
                .addOnFailureListener(executor, exception -> {
                    if (isCurrent(attempt))
                    {
                        fail("authorization_failed");
                    }
                });
        }
        catch (Exception e)
        {
            // Catches synchronous failures from the request builder or client; the attempt may
            // already have been replaced, hence the check.
            if (isCurrent(attempt))
            {
                fail("native_google_unavailable");
            }
        }
    }

    /**
     * Shared finish for the direct and the fragment-resolved authorization paths; replies with the
     * held ID token, the access token and the account email.
     */
    private void completeAuthorization(String attempt, AuthorizationResult result)
    {
        if (!isCurrent(attempt))
        {
            return;
        }
        try
        {
            String accessToken = result.getAccessToken();
            // The attempt must still own the selection recorded at sign-in and the held ID token;
            // a missing or empty access token fails too.
            if (accessToken == null || accessToken.isEmpty() || legacyIdToken == null || !attempt.equals(selectionId))
            {
                fail("authorization_failed");
                return;
            }
            JSONObject reply = reply();
            reply.put("idToken", legacyIdToken);
            reply.put("accessToken", accessToken);
            reply.put("account", selectedAccount);
            send(reply);
        }
        catch (Exception e)
        {
            if (isCurrent(attempt))
            {
                fail("authorization_failed");
            }
        }
    }

    /** Clears Android's local Credential Manager state. */
    public void clearCredentialState()
    {
        // Any operation in progress is dropped silently and both outcome callbacks below are
        // empty, so Unity receives no message from this call.
        activity.runOnUiThread(this::clearCredentialStateOnUiThread);
    }

    private void clearCredentialStateOnUiThread()
    {
        cancel();
        selectedAccount = null;
        selectionId = null;
        credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, executor, new CredentialManagerCallback<Void, ClearCredentialException>()
        {
            @Override
            public void onResult(Void result)
            {
            }

            @Override
            public void onError(ClearCredentialException exception)
            {
            }
        });
    }

    /**
     * Callable from any thread; on the UI thread the reset happens immediately, elsewhere it is
     * queued.
     */
    public void cancel()
    {
        activity.runOnUiThread(this::cancelOnUiThread);
    }

    /**
     * Ends the current operation without telling Unity; selectedAccount and selectionId survive
     * and are reset only by signInInternal and clearCredentialStateOnUiThread.
     */
    private void cancelOnUiThread()
    {
        requestId = null;
        target = null;
        kind = null;
        legacyIdToken = null;
        // Clearing owner before removal keeps the fragment's onDestroy and onActivityResult from
        // reporting to the bridge.
        AuthorizationFragment fragment = resolution;
        resolution = null;
        if (fragment != null)
        {
            fragment.owner = null;
            try
            {
                // commitAllowingStateLoss lets removal run even after the activity has saved its
                // state, where commit would throw.
                activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                // Removal is best effort; the fragment no longer reports to this bridge.
            }
        }
        // Firing the signal asks Credential Manager to drop a pending request; a late callback is
        // ignored anyway because requestId is now null.
        if (cancellation != null)
        {
            cancellation.cancel();
        }
        cancellation = null;
    }

    /** Fails any current operation with activity_recreated and cancels it. */
    public void destroy()
    {
        activity.runOnUiThread(() -> {
            // fail reports activity_recreated only while an operation is active and then cancels
            // through send; the following cancel covers the idle case.
            if (requestId != null)
            {
                fail("activity_recreated");
            }
            cancel();
        });
    }

    /**
     * Records the receiver, id and kind that reply and send read.
     */
    private void begin(String nextTarget, String nextRequestId, String nextKind)
    {
        target = nextTarget;
        requestId = nextRequestId;
        kind = nextKind;
    }

    /**
     * False whenever no operation is active; a null candidate throws NullPointerException.
     */
    private boolean isCurrent(String candidateRequestId)
    {
        return candidateRequestId.equals(requestId);
    }

    /**
     * Reads requestId and kind, so it must run before send clears them.
     */
    private JSONObject reply() throws Exception
    {
        JSONObject object = new JSONObject();
        object.put("requestId", requestId);
        object.put("kind", kind);
        return object;
    }

    /**
     * A no-op when nothing is active, so a second failure for the same attempt sends nothing.
     */
    private void fail(String code)
    {
        if (requestId == null)
        {
            return;
        }
        try
        {
            JSONObject object = reply();
            object.put("error", code);
            send(object);
        }
        catch (Exception e)
        {
            // If the error reply cannot be built, the operation still ends, but without a message.
            cancel();
        }
    }

    private void send(JSONObject object)
    {
        // The receiver is captured first because cancel clears target.
        String receiver = target;
        cancel();
        if (receiver != null)
        {
            // Unity invokes OnNativeGoogleAuthResult on the named GameObject with the JSON string.
            UnityPlayer.UnitySendMessage(receiver, "OnNativeGoogleAuthResult", object.toString());
        }
    }

    /** Activity-owned fragment that launches Play Identity's resolution UI and receives its result. */
    public static final class AuthorizationFragment extends Fragment
    {
        /** Owning bridge; cleared when the operation ends or the fragment is destroyed. */
        private NativeGoogleAuthBridge owner;
        /** Attempt id this fragment resolves. */
        private String attempt;

        /**
         * Handles the consent screen's result for this fragment's attempt.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            // A fragment detached by cancel, or one created afresh by the framework, has a null
            // owner and ignores the result.
            NativeGoogleAuthBridge bridge = owner;
            if (requestCode != AUTHORIZATION_REQUEST_CODE || bridge == null || !bridge.isCurrent(attempt))
            {
                return;
            }
            // Any result code other than RESULT_OK, such as the user backing out, counts as
            // cancellation.
            if (resultCode != Activity.RESULT_OK)
            {
                bridge.fail("authorization_cancelled");
                return;
            }
            try
            {
                // Reading the result can throw when the intent reports an error, which becomes
                // authorization_failed.
                AuthorizationResult result = Identity.getAuthorizationClient(bridge.activity).getAuthorizationResultFromIntent(data);
                bridge.completeAuthorization(attempt, result);
            }
            catch (Exception e)
            {
                if (bridge.isCurrent(attempt))
                {
                    bridge.fail("authorization_failed");
                }
            }
        }

        @Override
        public void onDestroy()
        {
            // owner is cleared first so no later callback on this fragment reaches the bridge.
            NativeGoogleAuthBridge bridge = owner;
            owner = null;
            // If the fragment goes away while its attempt is still current, as when the activity
            // is destroyed during consent, the attempt fails with activity_recreated.
            if (bridge != null && bridge.isCurrent(attempt))
            {
                bridge.fail("activity_recreated");
            }
            super.onDestroy();
        }
    }
}
