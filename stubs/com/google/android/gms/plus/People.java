/*
 * Stand-in for Play services' Plus people API. The current person is the connected client's
 * account as the device's AccountManager holds it: the display name is the account's "name" user
 * data, or else the part of the account name before '@'.
 */
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {
    static final String ACCOUNT_TYPE = "com.google";

    People() {
    }

    /** Null while the client is not connected. */
    public Person getCurrentPerson(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            return null;
        }
        Context context = client.getContext();
        Account account = findAccount(context, client.getAccountName());
        if (account == null) {
            return null;
        }
        String name = AccountManager.get(context).getUserData(account, "name");
        if (name == null || name.isEmpty()) {
            int at = account.name.indexOf('@');
            name = at > 0 ? account.name.substring(0, at) : account.name;
        }
        String imageUrl = "https://plus.google.com/s2/photos/profile/" + Uri.encode(account.name) + "?sz=50";
        return new Person(name, imageUrl);
    }

    static Account findAccount(Context context, String accountName) {
        if (context == null || accountName == null) {
            return null;
        }
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return account;
            }
        }
        return null;
    }
}
