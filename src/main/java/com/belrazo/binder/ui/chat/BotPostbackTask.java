package com.belrazo.binder.ui.chat;

import app.mvp.BaseView;

import Rc.B_2;
import Rc.C_2;
import Rc.D_2;
import Rc.F_2;
import Rc.b_2;
import Rc.x_2;
import Rc.z_2;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.interactor.MyProfileInteractorImpl;
import app.model2.Feed;
import app.res.StringRes;

import core.AppContext;
import network.ProxyAuthManager;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import d6.c_2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Sends a bot postback for a feed as JSON off the main thread. Only the missing-token case is
 * reported back to the view.
 */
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
     * Returns 20 when the feed has no view token, in which case nothing is sent. Otherwise it
     * returns 0 once the request is handed off; the HTTP result is only logged, so onPostExecute
     * never sees it.
     */
    public Integer sendPostback(Feed item, String text, String payload, String clientId, String orgId) {
        if (item.getViewTokensToken() == null)
            return 20;
        // For board "B1" and feed sequence 42 this gives orgId + "/board/B1/callback/42", so orgId
        // must carry the base address.
        String url = orgId + "/board/" + item.getBoardId() + "/callback/" + item.getFeedSequence();
        PostbackUser user = new PostbackUser();
        user.userId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId();
        user.userName = MyProfileInteractorImpl.getInstance().getOrganization().getUserName();
        PostbackData data = new PostbackData();
        data.text = text;
        // A null payload is sent as "" so the key stays in the JSON; Gson leaves out null fields
        // by default.
        data.payload = payload == null ? "" : payload;
        PostbackTarget target = new PostbackTarget();
        target.targetId = item.getBoardId();
        target.objectType = "binder";
        PostbackEvent event = new PostbackEvent();
        // Epoch milliseconds, sent as a string.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        event.user = user;
        event.postback = data;
        event.target = target;
        PostbackBody body = new PostbackBody();
        body.messageId = String.valueOf(item.getFeedSequence());
        body.binderId = item.getBoardId();
        body.messageType = "bot_postback";
        String org_id = "";
        if (item.getActor2() != null) {
            org_id = item.getActor2().getGroupIdentity();
        }
        // The actor's group identity wins. The profile organisation's id is used when there is no
        // actor or the identity is empty.
        body.orgId = org_id.isEmpty() ? MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() : org_id;
        body.clientId = clientId;
        body.event = event;
        z_2.a_2 okBuilder = new z_2.a_2();

        // The proxy is only set when a proxy config exists. The Proxy-Authorization header is only
        // attached when both name and pass are non-empty.
        if (ProxyAuthManager.getInstance().getProxyConfig() != null) {
            okBuilder.G(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyAuthManager.getInstance().getProxyConfig().proxy, ProxyAuthManager.getInstance().getProxyConfig().port)))
                    .H(new b_2() {
                        @Override
                        public B_2 a(F_2 route, D_2 response) throws IOException {
                            if (ProxyAuthManager.getInstance().getProxyConfig() != null && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyConfig().name) && !TextUtils.isEmpty(ProxyAuthManager.getInstance().getProxyConfig().pass)) {
                                String credential = Rc.o_2.a(ProxyAuthManager.getInstance().getProxyConfig().name, ProxyAuthManager.getInstance().getProxyConfig().pass);
                                return response.Y().h()
                                        .c("Proxy-Authorization", credential)
                                        .b();
                            } else {
                                return response.Y().h()
                                        .b();
                            }
                        }
                    });
        }
        z_2 client = okBuilder.a();
        C_2 postbody = C_2.d(x_2.g("application/json"), new Gson().toJson(body));
        // The Cookie header carries the current user id and token taken from the feed.
        client.a(new B_2.a_2()
                .a("Cookie", String.format("c_user=%1s; token=%2s;", item.getCurrentUserId(), item.getCurrentUserToken()))
                .j(url)
                .f(postbody).b())
                .q(new Rc.f_2() {
                    @Override
                    public void b(Rc.e_2 call, IOException e) {
                        Log.e(TAG, "botPostBack Exception:" + e.getMessage());
                    }

                    @Override
                    public void a(Rc.e_2 call, D_2 response) throws IOException {
                        Log.d(TAG, "botPostBack result:" + response);
                    }
                });
        return 0;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return sendPostback(item, text, payload, clientId, orgId);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null)
            callback.hideProgress();
        // Only code 20 produces an error message, while the progress indicator is hidden in every
        // case.
        if ((Integer) result == 20) {
            if (callback != null)
                callback.showError(AppContext.getString(StringRes.BOT_POSTBACK_ERROR));
        }
        super.onPostExecute(result);
    }

    static class PostbackUser {
        @c_2("id")
        String userId;
        @c_2("name")
        String userName;
    }

    static class PostbackData {
        @c_2("text")
        String text;
        @c_2("payload")
        String payload;
    }

    static class PostbackTarget {
        @c_2("id")
        String targetId;
        @c_2("object_type")
        String objectType;
    }

    static class PostbackEvent {
        @c_2("timestamp")
        String timestamp;
        @c_2("user")
        PostbackUser user;
        @c_2("postback")
        PostbackData postback;
        @c_2("target")
        PostbackTarget target;
    }

    static class PostbackBody {
        @c_2("message_id")
        String messageId;
        @c_2("message_type")
        String messageType;
        @c_2("binder_id")
        String binderId;
        @c_2("client_id")
        String clientId;
        @c_2("org_id")
        String orgId;
        @c_2("access_token")
        String accessToken;
        @c_2("event")
        PostbackEvent event;
    }
}
