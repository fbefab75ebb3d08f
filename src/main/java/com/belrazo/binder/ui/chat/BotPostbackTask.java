/*
 * Sends a bot postback for a chat feed item as a JSON POST, started from an AsyncTask whose result
 * drives the calling view. sendPostback builds nested PostbackBody, PostbackEvent, PostbackUser,
 * PostbackData and PostbackTarget objects from the feed item and the current organization profile,
 * serializes them with Gson and enqueues the request on a fresh OkHttpClient. When
 * ProxyAuthManager has a proxy configuration, the client goes through that HTTP proxy and answers
 * its challenges with basic credentials. Because the call is enqueued rather than executed, the
 * task's result only says whether a request was started, and onPostExecute turns a result of 20
 * into an error message.
 */
package com.belrazo.binder.ui.chat;

import app.mvp.BaseView;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.interactor.MyProfileInteractorImpl;
import app.model2.Feed;
import app.res.StringRes;

import core.AppContext;
import app.proxy.ProxyAuthManager;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class BotPostbackTask extends AsyncTask {
    private static final String TAG = "o";
    Feed item;
    String text;
    String payload;
    String orgId;
    String clientId;
    BaseView callback;

    public BotPostbackTask(Feed item, String text, String payload, String clientId, String orgId, BaseView callback) {
        this.item = item;
        this.text = text;
        this.payload = payload;
        this.callback = callback;
        this.clientId = clientId;
        this.orgId = orgId;
    }


    /**
     * Returns 20 when the feed item has no view token, so nothing is sent, and 0 once the request
     * is enqueued; 0 does not mean the server accepted the postback, since the HTTP outcome is
     * only logged.
     */
    public Integer sendPostback(Feed item, String text, String payload, String clientId, String orgId) {
        if (item.getViewTokensToken() == null)
            return 20;
        // orgId is the start of the URL, so it must carry a scheme and host or Request.Builder.url
        // throws; for example orgId "X", board "b1" and sequence 42 give "X/board/b1/callback/42".
        String url = orgId + "/board/" + item.getBoardId() + "/callback/" + item.getFeedSequence();
        PostbackUser user = new PostbackUser();
        user.userId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        user.userName = MyProfileInteractorImpl.getInstance().getOrganization().getName();
        PostbackData data = new PostbackData();
        data.text = text;
        // A null payload is sent as an empty string instead of being left out of the JSON, because
        // Gson drops null fields by default; null text is not defaulted, so it is dropped.
        data.payload = payload == null ? "" : payload;
        PostbackTarget target = new PostbackTarget();
        target.targetId = item.getBoardId();
        target.objectType = "binder";
        PostbackEvent event = new PostbackEvent();
        // Client send time in epoch milliseconds, sent as a string.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        event.user = user;
        event.postback = data;
        event.target = target;
        PostbackBody body = new PostbackBody();
        body.messageId = String.valueOf(item.getFeedSequence());
        body.binderId = item.getBoardId();
        body.messageType = "bot_postback";
        // The org id prefers the feed actor's group identity and falls back to the signed-in
        // user's organization when there is no actor or the identity is empty.
        String actorOrgId = "";
        if (item.getActor() != null) {
            actorOrgId = item.getActor().getGroupIdentity();
        }
        body.orgId = actorOrgId.isEmpty() ? MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() : actorOrgId;
        body.clientId = clientId;
        body.event = event;
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        // The proxy configuration is read again at each call, so changes take effect on the next
        // postback.
        if (ProxyAuthManager.getInstance().getProxyConfig() != null) {
            okBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyAuthManager.getInstance().getProxyConfig().proxy, ProxyAuthManager.getInstance().getProxyConfig().port)))
                    .proxyAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Route route, Response response) throws IOException {
                            // Checked again at challenge time; returning null makes OkHttp stop
                            // retrying and deliver the proxy's 407 response to the callback.
                            if (ProxyAuthManager.getInstance().getProxyConfig() != null && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyConfig().name) && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyConfig().pass)) {
                                String credential = Credentials.basic(ProxyAuthManager.getInstance().getProxyConfig().name, ProxyAuthManager.getInstance().getProxyConfig().pass);
                                return response.request().newBuilder()
                                        .header("Proxy-Authorization", credential)
                                        .build();
                            } else {
                                return null;
                            }
                        }
                    });
        }
        // A new client is built for every postback, so no connection pool or proxy setting is
        // shared between calls.
        OkHttpClient client = okBuilder.build();
        RequestBody postbody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(body));
        // The session cookie is built from the feed item's current user id and token; enqueue runs
        // the call on OkHttp's own threads, so these callbacks never reach the view.
        client.newCall(new Request.Builder()
                .addHeader("Cookie", String.format("c_user=%1s; token=%2s;", item.getCurrentUserId(), item.getCurrentUserToken()))
                .url(url)
                .post(postbody).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "botPostBack Exception:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "botPostBack result:" + response);
                        // Closing the response releases its connection even though the body is
                        // never read.
                        response.close();
                    }
                });
        return 0;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Runs on the AsyncTask worker thread with the values captured by the constructor.
        return sendPostback(item, text, payload, clientId, orgId);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null)
            callback.hideProgress();
        // The progress indicator is hidden on either result, but only 20 shows BOT_POSTBACK_ERROR.
        if ((Integer) result == 20) {
            if (callback != null)
                callback.showError(AppContext.getString(StringRes.BOT_POSTBACK_ERROR));
        }
        super.onPostExecute(result);
    }

    static class PostbackUser {
        @SerializedName("id")
        String userId;
        @SerializedName("name")
        String userName;
    }

    static class PostbackData {
        @SerializedName("text")
        String text;
        @SerializedName("payload")
        String payload;
    }

    static class PostbackTarget {
        @SerializedName("id")
        String targetId;
        @SerializedName("object_type")
        String objectType;
    }

    static class PostbackEvent {
        @SerializedName("timestamp")
        String timestamp;
        @SerializedName("user")
        PostbackUser user;
        @SerializedName("postback")
        PostbackData postback;
        @SerializedName("target")
        PostbackTarget target;
    }

    /**
     * Top-level JSON object, shaped like
     * {"message_id":"42","message_type":"bot_postback","binder_id":"b1","client_id":...,"org_id":...,"event":{"timestamp":...,"user":{"id","name"},"postback":{"text","payload"},"target":{"id":"b1","object_type":"binder"}}}.
     */
    static class PostbackBody {
        @SerializedName("message_id")
        String messageId;
        @SerializedName("message_type")
        String messageType;
        @SerializedName("binder_id")
        String binderId;
        @SerializedName("client_id")
        String clientId;
        @SerializedName("org_id")
        String orgId;
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("event")
        PostbackEvent event;
    }
}
