/*
 * Describes the current account, giving its id and whether the user is signed in, under schema
 * user_account 1-0-1. It names a context so buildContextEvent tags the payload, and setAccount
 * fills both fields from one Account.
 */
package com.teltarel.rxpharmacy.analytics.contexts;

import android.text.TextUtils;

import com.teltarel.rxpharmacy.common.CommonUtils;
import com.teltarel.rxpharmacy.model.Account;

import java.util.HashMap;

public class UserAccountContext extends AnalyticsContext {
    private String accountId = null;
    private String userStatus = null;

    @Override
    protected String getSchemaName() {
        return "user_account";
    }

    @Override
    public String getContextName() {
        return "com.teltarel.eventcontext.user_account";
    }

    @Override
    protected String getSchemaVersion() {
        return "1-0-1";
    }

    @Override
    protected HashMap<String, Object> addProperties(HashMap<String, Object> eventProperties) {
        eventProperties.put("accountId", getAccountId());
        eventProperties.put("userStatus", getUserStatus());

        return eventProperties;
    }

    public String getAccountId() {
        return TextUtils.isEmpty(accountId) ? null : accountId;
    }

    public String getUserStatus() {
        return TextUtils.isEmpty(userStatus) ? null : userStatus;
    }

    public UserAccountContext setAccount(Account account) {
        // A null account gives a null id. A non-null account with an empty id is also turned into
        // null later, by getAccountId.
        this.accountId = (account == null) ? null : account.getAccountId();
        // The status depends only on CommonUtils.isEnabled(account): "Signed In" when it is true
        // and "Guest" otherwise. Every call overwrites both fields.
        this.userStatus = (CommonUtils.isEnabled(account)) ? "Signed In" : "Guest";

        return this;
    }
}
