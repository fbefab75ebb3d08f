/*
 * Turns board feeds whose comment carries a JSON "general" card into shortcut items. Both loaders
 * ask the subscription manager from MepCoreManager for feeds. They run each feed through
 * toFeedData and hand the concatenated items to the completion; errors pass straight through with
 * their code and message. toFeedData parses the comment's rich text, reads its "card" object and,
 * for type "general", turns the card's data into items. Each item is stamped with the feed's
 * board, id, time, board name and actor. The shared comparator orders items newest first.
 */
package app.call.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.actionitems.ShortcutItem;

import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.DisplayNameUtils;

import app.workspace.GeneralSubscriptionManager;
import app.workspace.MepCoreManager;

import app.interactor.ResultCallback;

public class GeneralFeedsUtil {

    /**
     * Compares timestamps only when both items have a non-empty group id; if either lacks one, the
     * pair counts as equal. Timestamps 200 and 100 give -1, so the item at 200 sorts first.
     */
    private final static Comparator<ShortcutItem> feedComparator = new Comparator<ShortcutItem>() {

        @Override
        public int compare(ShortcutItem item1, ShortcutItem item2) {
            if (!TextUtils.isEmpty(item1.getGroupId())
                    && !TextUtils.isEmpty(item2.getGroupId())) {
                if (item1.getTimestamp() > item2.getTimestamp()) {
                    return -1;
                } else if (item1.getTimestamp() < item2.getTimestamp()) {
                    return 1;
                }
            }

            return 0;
        }
    };

    /**
     * If no subscription manager is available, nothing is fetched and the completion is never
     * called.
     */
    public static void loadGeneralFeeds(UserBinder binder, ResultCallback<List<ShortcutItem>> completion) {
        GeneralSubscriptionManager subscriptionManager = MepCoreManager.getInstance().getGeneralSubscriptionManager();
        if (null != subscriptionManager) {
            subscriptionManager.fetchBoardFeeds(binder, new ResultCallback<List<Feed>>() {

                @Override
                public void onCompleted(List<Feed> feeds) {
                    // Feeds that yield null or empty lists add nothing. A null feed list gives an
                    // empty result rather than null.
                    List<ShortcutItem> result = new ArrayList<>(3);
                    if (null != feeds) {
                        for (Feed feed : feeds) {
                            List<ShortcutItem> feedData = toFeedData(feed);
                            if (null != feedData && !feedData.isEmpty()) {
                                result.addAll(feedData);
                            }
                        }
                    }

                    // The completion may be null, in which case the result is built and discarded.
                    if (null != completion) {
                        completion.onCompleted(result);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (null != completion) {
                        completion.onError(code, message);
                    }
                }
            });

        }
    }

    /**
     * Works like loadGeneralFeeds but fetches every feed instead of one binder's. It also makes no
     * callback when the manager is missing.
     */
    public static void loadAllGeneralFeeds(ResultCallback<List<ShortcutItem>> completion) {
        GeneralSubscriptionManager subscriptionManager = MepCoreManager.getInstance().getGeneralSubscriptionManager();
        if (null != subscriptionManager) {
            subscriptionManager.fetchAllFeeds(new ResultCallback<List<Feed>>() {

                @Override
                public void onCompleted(List<Feed> feeds) {
                    List<ShortcutItem> result = new ArrayList<>(3);
                    if (null != feeds) {
                        for (Feed feed : feeds) {
                            List<ShortcutItem> feedData = toFeedData(feed);
                            if (null != feedData && !feedData.isEmpty()) {
                                result.addAll(feedData);
                            }
                        }
                    }

                    if (null != completion) {
                        completion.onCompleted(result);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (null != completion) {
                        completion.onError(code, message);
                    }
                }
            });

        }
    }

    /**
     * Returns the single shared comparator instance, which holds no state.
     */
    public static Comparator<ShortcutItem> getFeedComparator() {
        return feedComparator;
    }

    /**
     * Returns null rather than an empty list in each failure case: a missing feed, comment or rich
     * text, rich text that is not JSON, a card that is absent or not of type "general", or data
     * that is not a JSON array. A valid but empty array yields an empty list.
     */
    public static List<ShortcutItem> toFeedData(Feed feed) {
        if (null == feed) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid feed!");
            return null;
        }

        MediaItem boardComment = feed.getBoardComment();
        if (null == boardComment) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid comment!");
            return null;
        }
        final String richText = boardComment.getRichText();
        Log.d("GeneralFeedsUtil", "toFeedData: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w("GeneralFeedsUtil", "toFeedData: invalid rich text");
            return null;
        }

        final User actor = feed.getActor();
        try {
            final JSONObject object = new JSONObject(richText);
            final JSONObject card = object.optJSONObject("card");
            Log.d("GeneralFeedsUtil", "toFeedData: card={}", card);
            // The expected shape is an object whose "card" has "type" set to "general" and a
            // "data" value. Because org.json's optString is used, "data" may be a JSON array or a
            // string holding one.
            if ((null != card) && "general".equals(card.optString("type"))) {
                JsonParser parser = new JsonParser();
                try {
                    JsonArray array = parser.parse(card.optString("data")).getAsJsonArray();
                    Gson gson = new Gson();

                    List<ShortcutItem> data = new ArrayList<>();
                    ShortcutItem shortcut;
                    for (JsonElement je : array) {
                        shortcut = gson.fromJson(je, ShortcutItem.class);
                        shortcut.setBoardId(feed.getBoardId());
                        // The group id is the feed's id, so every item from one feed shares a
                        // group id and timestamp.
                        shortcut.setGroupId(feed.getId());
                        shortcut.setTimestamp(feed.getCreatedTime());
                        // Anonymous actors get a null reference id so no name is attached;
                        // otherwise the actor's full display name is stored.
                        if (actor != null && actor.isAnonymous()) {
                            shortcut.setReferenceId(null);
                        } else {
                            shortcut.setReferenceId(DisplayNameUtils.getActorFullName(feed));
                        }
                        shortcut.setBoardName(feed.getBoardName());
                        data.add(shortcut);
                    }

                    return data;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();

                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when rich text or data fails to parse, or when the card is missing or not of
        // type "general".
        return null;
    }
}
