package com.belrazo.mepsdk.subscription;

import app.client.SdkClient;
import app.protocol.Request;
import com.belrazo.mepsdk.ChatsetTestUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A channel the org's admin posts cards in (outside the app), followed by a user. */
public final class ChannelSteps {
    private ChannelSteps() {
    }

    /** The org's channel subscription on (org_caps), as the admin sets it; returns the request that turns it off again. */
    public static Request subscriptionsOn() {
        return orgCaps("{\"enable_channel_subscription\":true}");
    }

    /** The org's caps (group_caps) set by its admin, signed in; returns the request that clears them again. */
    public static Request orgCaps(String groupCaps) {
        Request caps = new Request("UPDATE_GROUP");
        caps.setObjectId(SdkClient.getInstance().sendRequest(new Request("READ_ORG_BY_ACCOUNT"), null).getData().getString("org_id"));
        caps.addDataItem("group_caps", groupCaps);
        SdkClient.getInstance().sendRequest(caps, null);
        caps.addDataItem("group_caps", "{}");
        return caps;
    }

    /** General cards of those names, each described as "NAME details". */
    public static JSONArray cards(String... names) throws JSONException {
        JSONArray cards = new JSONArray();
        for (String name : names) {
            cards.put(new JSONObject().put("id", name).put("name", name).put("description", name + " details"));
        }
        return cards;
    }

    /** A post in the channel of a card of that type (general, quicklink) holding those items (null: no data); returns its id. */
    public static String post(String channel, String type, JSONArray items) throws JSONException {
        Request comment = new Request("CREATE_COMMENT");
        comment.setObjectId(channel);
        comment.addDataItem("rich_text", new JSONObject().put("card", new JSONObject().put("type", type).put("data", items == null ? null : items.toString())).toString());
        return SdkClient.getInstance().sendRequest(comment, null).getData().getString("comment_id");
    }

    /** The signed-in user follows the channel. */
    public static void follow(String channel) {
        Request follow = new Request("CREATE_SUBSCRIPTION_BOARD");
        follow.addDataItem("board_id", channel);
        SdkClient.getInstance().sendRequest(follow, null);
        ChatsetTestUtil.idle();
    }
}
