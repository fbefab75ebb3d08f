/*
 * Requests a JWT for the link's group id and passes the outcome unchanged to the caller's
 * callback, which may be null.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.util.Log;

import app.actionitems.WebAppLink;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.interactor.Callback2;

/**
 * The implementation of QuickLink service provider based on JWT token.
 */

public class JwtServiceProvider implements QuickLinkServiceProvider {
    @Override
    public void generateLink(WebAppLink data, final Callback2<String> callback) {

        String orgId = data.getGroupId();
        Log.i("JwtServiceProvider", "generateLink: {}", orgId);
        // The success value is the raw token string. The click handler later either appends it to
        // the url or passes it to the portal.
        MyProfileInteractorImpl.createJwt(900000L, orgId, new ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }
}
