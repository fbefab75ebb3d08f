/*
 * Stand-in for the OAuth sign-in module's launcher (not a published library), under the name the
 * instant-meeting page uses: the same as AuthLauncher.create.
 */
package com.talmelor.central.auth;

import android.content.Intent;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class OAuthLauncher {

    public static ActivityResultLauncher<Intent> register(ActivityResultCaller caller,
                                                          Function1<OAuthResult, Unit> onSuccess,
                                                          Function2<Integer, String, Unit> onFailure,
                                                          Function0<Unit> onCancel) {
        return AuthLauncher.create(caller, onSuccess, onFailure, onCancel);
    }

    private OAuthLauncher() {
    }
}
