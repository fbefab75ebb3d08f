package com.belrazo.mepwl.integration;

import android.content.Intent;
import android.os.Build;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.List;

import permission.PermissionHelper;

/**
 * The permission listener for the activity's share path. On a grant, Android R and later show
 * progress and copy the streams on an IO thread with StreamLoader before sending. Older versions
 * pass the original intent to handleSendAction at once. On a denial, progress is hidden, and the
 * activity finishes unless the request may be asked again. The package-private fields are read by
 * StreamLoader.
 */
class PermissionResultHandler implements PermissionHelper.PermissionListener {

    final MoxoSchemeActivity activity;
    final List pendingUris;
    final Intent intent;

    PermissionResultHandler(MoxoSchemeActivity activity, List pendingUris, Intent intent) {
        this.activity = activity;
        this.pendingUris = pendingUris;
        this.intent = intent;
    }

    @Override
    public void onAllPermissionsGranted(int requestCode) {
        Log.d("MoxoSchemeActivity", "onAllPermissionsGranted: ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ProgressHelper.show(activity);
            ThreadHelper.executeByIo(new StreamLoader(this));
        } else {
            activity.handleSendAction(intent);
        }
    }

    @Override
    public void onAnyPermissionDenied(int requestCode, boolean requestAgain) {
        Log.w("MoxoSchemeActivity", "onAnyPermissionDenied: showRationale={}", requestAgain);
        ProgressHelper.hide();
        if (!requestAgain) {
            activity.finish();
        }
    }
}
