/*
 * Deferred action that opens login for one account's domain and email, carrying a PendingTask
 * built from the notification intent. retryWithIntent registers it with ActivityWatcher so it runs
 * against a later activity.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;

import app.util2.ActivityAction;

import login.LoginLauncher;

import app.model2.AccountEntity;

import meet.PendingTask;

class LaunchAfterSwitchAction extends ActivityAction {
    final AccountEntity domainAcct;
    final PendingTask pendingTask;

    LaunchAfterSwitchAction(AccountEntity domainAcct, PendingTask pendingTask) {
        super();
        this.domainAcct = domainAcct;
        this.pendingTask = pendingTask;
    }

    @Override
    public void run(Activity activity) {
        LoginLauncher.launchLoginForAccount(activity, domainAcct.getDomain(), domainAcct.getEmail(), null,
                pendingTask, null, false, true);
    }
}
