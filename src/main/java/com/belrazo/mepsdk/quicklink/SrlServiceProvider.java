/*
 * Turns a link whose url holds a $srltoken placeholder into a usable url in three asynchronous
 * steps. First it gets an access token. Then it asks the link's own host for an SRL token through
 * the SDK client's SEND_HTTP_REQUEST. Finally it substitutes that token into the url. Each failure
 * path reports through onError and success through onSuccess with the rewritten url; a null
 * callback is tolerated at every step.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import app.actionitems.WebAppLink;
import core.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

import app.interactor.Callback2;

/**
 * The implementation of SRL based QuickLink service provider.
 */

public class SrlServiceProvider implements QuickLinkServiceProvider {

    @Override
    public void generateLink(final WebAppLink data, final Callback2<String> callback) {
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                // An empty access token is reported as 401 without contacting the host.
                if (!TextUtils.isEmpty(token)) {
                    fetchSrlToken(data, token, callback);
                } else {
                    if (callback != null) {
                        callback.onError(401, "invalid access token");
                    }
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

    private void fetchSrlToken(WebAppLink data, String token, Callback2<String> callback) {
        // Without a url there is no host to ask, so the request is rejected with 400 before any
        // network call.
        if (data == null || TextUtils.isEmpty(data.getUrl())) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            return;
        }

        try {

            // The URL constructor throws MalformedURLException for an unparsable link, which the
            // catch below reports as 400.
            URL url = new URL(data.getUrl());

            String host = url.getHost();

            final Request req = new Request("SEND_HTTP_REQUEST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setAvatarUrl(MyProfileInteractorImpl.getInstance().getOrgId());
            req.putParam("method", "GET");

            // The token endpoint is on the same host as the link: the host and the access token
            // are filled into this template to form the GET url.
            String srlTokenUrl = "https://{{host}}/srltoken?moxtratoken={{token}}";
            srlTokenUrl = srlTokenUrl.replace("{{host}}", host).replace("{{token}}", token);
            req.putParam("url", srlTokenUrl);

            Log.d("SRLServiceProvider", "fetchSRLToken: req={}", req);
            // The reply goes to onSrlResponse, which ignores the request id and defers to
            // handleTokenResponse.
            AppContext.getSdkClient().sendRequest(req, (response, requestId) -> {
                onSrlResponse(data, callback, response, requestId);
            });
        } catch (MalformedURLException e) {
            if (callback != null) {
                callback.onError(400, "invalid request");
            }
            e.printStackTrace();
        }
    }

    private static void handleTokenResponse(WebAppLink data, Callback2<String> callback, Response response) {
        Log.d("SRLServiceProvider", "fetchSRLToken: resp received");
        // success stays false unless a non-empty token is found. A failed response, missing data,
        // unparsable content or an empty token all fall through to the single 401 error below.
        boolean success = false;
        if (response.isSuccessful()) {
            ResponseData responseData = response.getData();
            if (responseData != null) {
                String content = responseData.getString("content");

                try {
                    JSONObject json = new JSONObject(content);
                    String token = json.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        success = true;
                        if (callback != null) {
                            // Every $srltoken occurrence in the url is replaced. For example, with
                            // token abc, a url ending in ?t=$srltoken ends in ?t=abc.
                            callback.onSuccess(data.getUrl().replace("$srltoken", token));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("SRLServiceProvider", "fetchSRLToken: success={}", success);
        if (callback != null && !success) {
            callback.onError(401, "invalid access token");
        }
    }

    private static void onSrlResponse(WebAppLink data, Callback2<String> callback, Response response, String requestId) {
        handleTokenResponse(data, callback, response);
    }
}
