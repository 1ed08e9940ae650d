/*
 * Stand-in for Play Identity's authorization request: the account and the scopes asked for.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder keeps the account and a copy of the scope list it is given, and build passes both to
 * the request unchanged.
 */
public final class AuthorizationRequest
{
    private final Account account;
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(Account account, List<Scope> requestedScopes)
    {
        this.account = account;
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Account getAccount()
    {
        return account;
    }

    public List<Scope> getRequestedScopes()
    {
        return requestedScopes;
    }

    public static final class Builder
    {
        private Account account;
        private List<Scope> requestedScopes = new ArrayList<>();

        public Builder setAccount(Account account)
        {
            this.account = account;
            return this;
        }

        public Builder setRequestedScopes(List<Scope> requestedScopes)
        {
            this.requestedScopes = new ArrayList<>(requestedScopes);
            return this;
        }

        public AuthorizationRequest build()
        {
            return new AuthorizationRequest(account, requestedScopes);
        }
    }
}
