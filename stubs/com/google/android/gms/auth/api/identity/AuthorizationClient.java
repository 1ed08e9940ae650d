/*
 * Stand-in for Play Identity's authorization client. The real one asks Google Play services, which
 * is not here. This one keeps, for the life of the process, the scopes each account has consented
 * to: an authorization that needs no new consent answers with a fresh access token at once;
 * otherwise the result carries the pending intent of a consent screen for that account. The screen
 * (the host's part) returns an intent naming the account, and reading it records the consent.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AuthorizationClient
{
    /** Action of the consent screen's intent. */
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
    public static final String EXTRA_ACCOUNT = "account";

    /** Consented scopes per account name. */
    private static final Map<String, Set<String>> consents = new HashMap<>();
    /** Scopes awaiting the consent screen, per account name. */
    private static final Map<String, List<String>> pending = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private final Activity activity;

    AuthorizationClient(Activity activity)
    {
        this.activity = activity;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request)
    {
        String account = request.getAccount().name;
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.getRequestedScopes())
        {
            scopes.add(scope.getScopeUri());
        }
        synchronized (consents)
        {
            Set<String> granted = consents.get(account);
            if (granted != null && granted.containsAll(scopes))
            {
                return Tasks.forResult(new AuthorizationResult(newAccessToken(), null));
            }
            pending.put(account, scopes);
        }
        Intent consent = new Intent(ACTION_CONSENT)
            .setPackage(activity.getPackageName())
            .putExtra(EXTRA_ACCOUNT, account);
        PendingIntent screen = PendingIntent.getActivity(
            activity, account.hashCode(), consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(new AuthorizationResult(null, screen));
    }

    /** Reads the intent the consent screen returned with RESULT_OK: it records the consent. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException
    {
        String account = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        synchronized (consents)
        {
            List<String> scopes = pending.remove(account);
            if (scopes == null)
            {
                throw new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR));
            }
            consents.computeIfAbsent(account, name -> new HashSet<>()).addAll(scopes);
        }
        return new AuthorizationResult(newAccessToken(), null);
    }

    private static String newAccessToken()
    {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
