/*
 * Stand-in for the launcher helper of the OAuth sign-in module (not a published library): starts
 * OAuthActivity for a result and hands the outcome to one of three callbacks.
 */
package com.talmelor.central.auth;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class AuthLauncher {

    /**
     * Success: the authorization result; failure: the error the page returned (code, message);
     * cancel: the screen was closed without a result.
     */
    public static ActivityResultLauncher<Intent> create(ActivityResultCaller caller,
                                                        Function1<OAuthResult, Unit> onSuccess,
                                                        Function2<Integer, String, Unit> onFailure,
                                                        Function0<Unit> onCancel) {
        return caller.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                onCancel.invoke();
            } else if (data.hasExtra(OAuthActivity.EXTRA_ERROR)) {
                String code = data.getStringExtra(OAuthActivity.EXTRA_ERROR_CODE);
                int errorCode = 0;
                try {
                    errorCode = code != null ? Integer.parseInt(code) : 0;
                } catch (NumberFormatException ignored) {
                }
                onFailure.invoke(errorCode, data.getStringExtra(OAuthActivity.EXTRA_ERROR));
            } else {
                onSuccess.invoke(OAuthResult.from(data));
            }
        });
    }

    private AuthLauncher() {
    }
}
