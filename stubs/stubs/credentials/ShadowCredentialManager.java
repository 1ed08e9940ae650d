/*
 * Stand-in for Android's credential service with Google's provider (a sign-in service that is not
 * on this machine). Robolectric answers nothing for the framework's CredentialManager, which
 * androidx.credentials hands its requests to; this shadow, named in robolectric.properties, plays
 * the account selector: it picks the device's Google account, builds a three-part ID token for the
 * request's client id and nonce, and answers through the caller's executor, posted to the main
 * looper as a real selector would be. The token is not signed: its third part is a digest.
 */
package stubs.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OutcomeReceiver;

import androidx.credentials.CustomCredential;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CredentialManager.class)
public class ShadowCredentialManager
{
    @Implementation
    protected void getCredential(Context context,
                                 GetCredentialRequest request,
                                 CancellationSignal cancellation,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver)
    {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        answer(cancellation, executor, () -> {
            if (accounts.length == 0)
            {
                receiver.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device"));
                return;
            }
            try
            {
                CredentialOption option = request.getCredentialOptions().get(0);
                GetSignInWithGoogleOption google = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData());
                CustomCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(accounts[0].name)
                    .setIdToken(idToken(accounts[0].name, google.getServerClientId(), google.getNonce()))
                    .build();
                receiver.onResult(new GetCredentialResponse(new Credential(credential.getType(), credential.getData())));
            }
            catch (Exception e)
            {
                receiver.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString()));
            }
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request,
                                        CancellationSignal cancellation,
                                        Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> receiver)
    {
        answer(cancellation, executor, () -> receiver.onResult(null));
    }

    /** Posts the answer to the main looper; a cancelled request gets none. */
    private static void answer(CancellationSignal cancellation, Executor executor, Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancellation == null || !cancellation.isCanceled())
            {
                executor.execute(answer);
            }
        });
    }

    private static String idToken(String email, String audience, String nonce) throws Exception
    {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
            .put("aud", audience)
            .put("email", email)
            .put("iat", now)
            .put("exp", now + 3600);
        if (nonce != null)
        {
            claims.put("nonce", nonce);
        }
        String unsigned = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(unsigned.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static String encode(String json)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
