/*
 * Stand-in for Play services' GoogleAuthUtil: signs in a Google account ("com.google") that the
 * device's AccountManager holds. The OAuth token is made from the account: "ya29." + the account
 * name in URL-safe Base64 + "." + 16 random bytes in hex, so a server can tell whose it is. The
 * token is kept in the AccountManager's token cache for the scope until clearToken drops it.
 * An account the device does not hold is refused with GoogleAuthException("BadUsername").
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import co.mirivik.app.talkey.stub.Tokens;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * Never throws UserRecoverableAuthException, where the real call asks for the user's consent
     * that way.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Only oauth2: scopes are accepted here; the real call also takes
        // audience:server:client_id: scopes for ID tokens.
        if (scope == null || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("InvalidScope");
        }
        AccountManager accountManager = AccountManager.get(context);
        Account account = findAccount(accountManager, accountName);
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = accountManager.peekAuthToken(account, scope);
        if (token == null) {
            token = Tokens.of("ya29", account.name);
            accountManager.setAuthToken(account, scope, token);
        }
        return token;
    }

    public static void clearToken(Context context, String token)
            throws GoogleAuthException, IOException {
        if (token != null) {
            AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
        }
    }

    private static Account findAccount(AccountManager accountManager, String accountName) {
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }
}
