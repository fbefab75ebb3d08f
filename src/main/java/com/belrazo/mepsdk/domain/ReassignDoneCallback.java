/*
 * Ends a reassignment. Success clears the pending member and shows a confirmation toast; error
 * offers the retry dialog.
 */
package com.belrazo.mepsdk.domain;

import app.interactor.ResultCallback;

import app.res.StringRes;
import app.res.ViewIds2;

import app.util2.ToastUtil;

class ReassignDoneCallback implements ResultCallback<Void> {
    final ReassignCallback reassignCallback;

    ReassignDoneCallback(ReassignCallback reassignCallback) {
        this.reassignCallback = reassignCallback;
    }

    @Override
    public void onSuccess(Void result) {
        // With no pending member, onReassignResult ignores results until startReassign sets a
        // member again.
        reassignCallback.chatActivity.reassignMember = null;
        ToastUtil.show(reassignCallback.chatActivity.findViewById(ViewIds2.container), StringRes.reassignDone,
                -1);
    }

    @Override
    public void onError(int errorCode, String message) {
        reassignCallback.showErrorDialog(errorCode == 3000);
    }
}
