package com.belrazo.mepsdk.account;

import android.content.Context;

import java.util.List;

import app.model2.AccountEntity;

/**
 * The device's accounts as the share and link entry points ask for them: whether any is stored,
 * and the one to use (the current one, else the last stored).
 */
public final class MepAccountManager {
    private static final MepAccountManager INSTANCE = new MepAccountManager();

    private MepAccountManager() {
    }

    public static MepAccountManager getInstance() {
        return INSTANCE;
    }

    public static boolean hasAccount(Context context) {
        return !AccountManager.getInstance().getAccounts().isEmpty();
    }

    public AccountEntity getAccount(Context context) {
        String userId = AccountManager.getInstance().getUserId();
        List<AccountEntity> accounts = AccountManager.getInstance().getAccounts();
        for (AccountEntity a : accounts) {
            if (a.getId().equals(userId)) {
                return a;
            }
        }
        return accounts.isEmpty() ? null : accounts.get(accounts.size() - 1);
    }
}
