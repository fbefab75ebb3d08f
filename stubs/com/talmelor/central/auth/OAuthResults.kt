// Stand-in for the OAuth sign-in module's Kotlin helper (not a published library): registers for
// OAuthActivity's result and hands the granted authorization (or the page's error) to the caller.
package com.talmelor.central.auth

import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher

/**
 * onResult gets the authorization the provider granted; a screen closed without a result gives
 * null. onError gets the error the page returned (code, message).
 */
fun ActivityResultCaller.registerForOAuthResult(
    onResult: (OAuthParams?) -> Unit,
    onError: (Int, String?) -> Unit
): ActivityResultLauncher<Intent> =
    AuthLauncher.create(
        this,
        { result -> onResult(result.params) },
        { code, message -> onError(code, message) },
        { onResult(null) }
    )

/**
 * The same registration as the action details page names it: onSuccess gets the whole result
 * (its type tells DocuSign from an integration app; null: the screen closed without one).
 */
fun registerOAuthLauncher(
    caller: ActivityResultCaller,
    onSuccess: (OAuthResult?) -> Unit,
    onError: (Int, String?) -> Unit
): ActivityResultLauncher<Intent> =
    AuthLauncher.create(
        caller,
        { result -> onSuccess(result) },
        { code, message -> onError(code, message) },
        { onSuccess(null) }
    )
