/*
 * Stand-in for Play Identity's entry point (Google Play services, a sign-in service that is not on
 * this machine). It hands out the stand-in AuthorizationClient.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity
{
    private Identity()
    {
    }

    public static AuthorizationClient getAuthorizationClient(Activity activity)
    {
        return new AuthorizationClient(activity);
    }
}
