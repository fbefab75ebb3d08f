/*
 * Builds lists of web-app quick links from two sources: a JSON array in the current user's profile
 * config, and "quicklink" cards carried in subscription feeds. Profile links pass through
 * platform, display-flag and role filters in loadQuickLinks. Feed links are parsed per feed by
 * toQuickLinks and filtered by platform only. fetchQuickLinksForDisplay joins both sources: it
 * reads the profile list synchronously, then the asynchronous feed fetch delivers feed links
 * followed by profile links, or only the profile links on error. getComparator supplies an
 * ordering that callers can apply.
 */
package app.call.util;

import app.clientgroup.QuickLinksCallback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.actionitems.WebAppLink;

import app.model2.UserBinder;
import app.model2.Feed;
import app.model2.GroupRole;
import app.model2.MediaItem;
import app.model2.User;

import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.workspace.MepCoreManager;
import app.workspace.SubscriptionManager;

public class QuickLinksUtil {

    private final static String TAG = "QuickLinksUtil";

    private final static String JSON_CARD_TAG = "card";


    /**
     * Client users read the Quick_Links_Client entry, and all other users read
     * Quick_Links_Internal. A missing config, an empty entry, or JSON that fails to parse as an
     * array of links returns an immutable empty list, so callers must not add to that result.
     */
    public static List<WebAppLink> loadQuickLinks(int display)
    {
        final JSONObject myAppConfig = MyProfileInteractorImpl.getInstance().toJson();
        final String quickLinksKey = MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser()
                ? "Quick_Links_Client" : "Quick_Links_Internal";

        if (myAppConfig != null) {
            String json =  myAppConfig.optString(quickLinksKey,"");
            if (!TextUtils.isEmpty(json)) {
                JsonParser parser = new JsonParser();
                try {
                    JsonArray array = parser.parse(json).getAsJsonArray();

                    final Gson gson = new Gson();
                    final List<WebAppLink> result = new ArrayList<>();
                    array.forEach(e -> {
                        WebAppLink link = gson.fromJson(e, WebAppLink.class);
                        result.add(link);
                    });

                    // The filters change the parsed list in place: platform first, then the
                    // display mask, then the role check for client users.
                    removeHiddenLinks(result);
                    filterByFlags(result,display);
                    filterByBinderIds(result);
                    return result;
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                } catch (JsonParseException ex) {
                    ex.printStackTrace();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return Collections.emptyList();
    }


    /**
     * Keeps a link only if its display options share at least one bit with the mask. Example:
     * options 0b0100 against mask 255 are kept, while options 0 are always removed. Null entries
     * stay in the list.
     */
    private static void filterByFlags(List<WebAppLink> links, int flag)
    {
        if(links!=null) {
            for(Iterator<WebAppLink> itr = links.iterator(); itr.hasNext(); ){
                WebAppLink link = itr.next();
                if (link != null) {
                    int options = link.getDisplayOptions();
                    if ((options & flag) == 0) {
                        itr.remove();
                    }
                }
            }
        }
    }

    private static void filterByBinderIds(List<WebAppLink> links)
    {
        User user = MyProfileInteractorImpl.getInstance().getCurrentUser();

        // Only client users are restricted; internal users keep every link.
        if (user != null && user.isClientUser() && links != null) {
            // The user's role ids are computed once and compared with each link's roles. A link
            // that has roles survives only if at least one id matches. Example: link roles [4, 7]
            // with user roles [7] are kept, and with user roles [2] they are removed.
            List<Integer> binderIds = getBinderIds(user);
            for (Iterator<WebAppLink> itr = links.iterator(); itr.hasNext();) {
                WebAppLink link = itr.next();
                List<Integer> ids = link.getRoles();
                //not bind any binder
                if (ids == null || ids.isEmpty()) {
                    continue;
                }

                //hide this link
                if (Collections.disjoint(ids, binderIds)) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * The intersection relies on GroupRole equality. The resulting ids follow the order of the
     * org's role list, and duplicates in that list are kept.
     */
    private static List<Integer> getBinderIds(User user)
    {
        List<GroupRole> orgRoles = MepCoreManager.getInstance().getGroupManager().getCurrentOrg().getGroupRoles();
        List<GroupRole> userRoles = user.getGroupRoles();
        // roles the user holds within the current org
        List<GroupRole> commonRoles = new ArrayList<>(orgRoles);
        commonRoles.retainAll(userRoles);
        List<Integer> ids = new ArrayList<>();
        for (GroupRole role : commonRoles) {
            ids.add(role.getRoleId());
        }
        return ids;
    }

    /**
     * A null link, or one with no platform list, counts as compatible. Otherwise the list must
     * contain the exact lowercase string "android".
     */
    public static boolean isAndroidCompatible(WebAppLink link)
    {
        if(link == null){
            return true;
        }

        List<String> platform = link.getPlatform();

        if(platform == null || platform.isEmpty()){
            return true;
        }

        return platform.contains("android");
    }

    public static void removeHiddenLinks(List<WebAppLink> links)
    {
        if(links!=null) {
            for(Iterator<WebAppLink> itr = links.iterator(); itr.hasNext(); ){
                WebAppLink link = itr.next();
                if(!isAndroidCompatible(link)) {
                    itr.remove();
                }
            }
        }
    }


    /**
     * Fetches one binder's feeds and converts them. The callback receives the combined links after
     * the platform filter only, with no display-flag or role filtering. Errors are passed through
     * unchanged. If there is no subscription manager, nothing is requested and the callback is
     * never invoked.
     */
    public static void fetchQuickLinks(UserBinder binder, ResultCallback<List<WebAppLink>> callback)
    {
        MepCoreManager coreManager = MepCoreManager.getInstance();
        SubscriptionManager subscriptionManager = coreManager.getSubscriptionManager();
        if(subscriptionManager!=null){
            subscriptionManager.fetchFeeds2(binder, new Callback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    final List<WebAppLink> links = new ArrayList<>(3);
                    if (response != null) {
                        for(Feed feed: response) {
                            final List<WebAppLink> quickLinks = toQuickLinks(feed);
                            if(quickLinks!=null && !quickLinks.isEmpty()) {
                                links.addAll(quickLinks);
                            }
                        }
                    }

                    removeHiddenLinks(links);
                    if(callback!=null){
                        callback.onCompleted(links);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if(callback!=null){
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Same conversion as fetchQuickLinks, but over all subscribed feeds. The list handed to the
     * callback is a new mutable ArrayList, which fetchQuickLinksForDisplay relies on when it
     * appends the profile links.
     */
    public static void fetchSubscriptionQuickLinks(ResultCallback<List<WebAppLink>> callback)
    {
        MepCoreManager coreManager = MepCoreManager.getInstance();
        SubscriptionManager subscriptionManager = coreManager.getSubscriptionManager();
        if(subscriptionManager!=null){
            subscriptionManager.fetchAllFeeds(new Callback<List<Feed>>() {
                @Override
                public void onCompleted(List<Feed> response) {
                    Log.d(TAG, "fetchSubscriptionFeeds() omCompleted, response size={}", response == null ? 0 : response.size());
                    final List<WebAppLink> links = new ArrayList<>(3);
                    if (response != null) {
                        for(Feed feed: response) {
                            final List<WebAppLink> quickLinks = toQuickLinks(feed);
                            if(quickLinks!=null && !quickLinks.isEmpty()) {
                                links.addAll(quickLinks);
                            }
                        }
                    }

                    removeHiddenLinks(links);
                    if(callback!=null){
                        callback.onCompleted(links);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if(callback!=null){
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    public static Comparator<WebAppLink> getComparator(){
        return sortComparator;
    }

    /**
     * Sorts by ascending order number. On a tie where both links carry a binder id, the newer
     * timestamp comes first, e.g. timestamps 200 and 100 put 200 before 100. Ties where either
     * binder id is empty compare as equal, so a stable sort keeps their input order.
     */
    private static final Comparator<WebAppLink> sortComparator = new Comparator<WebAppLink>() {
        @Override
        public int compare(final WebAppLink o1, final WebAppLink o2) {
            if (o1.getOrderNumber() > o2.getOrderNumber()){
                return 1;
            }else if (o1.getOrderNumber() < o2.getOrderNumber()){
                return -1;
            }else if (!TextUtils.isEmpty(o1.getBinderId()) && !TextUtils.isEmpty(o2.getBinderId())){
                if (o1.getTimestamp() > o2.getTimestamp()){
                    return -1;
                }else if (o1.getTimestamp() < o2.getTimestamp()){
                    return 1;
                }
                return 0;
            }
            return 0;
        }
    };

    /**
     * Expects the feed comment's rich text to be a JSON object whose "card" has type "quicklink"
     * and a "data" string holding a JSON array of links. Returns null, not an empty list, for a
     * null feed or comment, empty text, another card type, or any parse failure.
     */
    public static List<WebAppLink> toQuickLinks(Feed feed){
        if(feed==null){
            Log.w(TAG,"toQuickLink: invalid feed!");
            return null;
        }

        final MediaItem comment = feed.getComment();
        if(comment==null) {
            Log.w(TAG,"toQuickLink: invalid comment!");
            return null;
        }

        final String richText = comment.getRichText();
        Log.d(TAG,"toQuickLink: richText={}", richText);

        if(TextUtils.isEmpty(richText)){
            Log.w(TAG,"toQuickLink: invalid rich text");
            return null;
        }

        try {
            final JSONObject json = new JSONObject(richText);
            final JSONObject card = json.optJSONObject(JSON_CARD_TAG);
            Log.d(TAG,"toQuickLink: card={}", card);
            if(card!=null && "quicklink".equals(card.optString("type"))){
                JsonParser parser = new JsonParser();
                try {
                    JsonArray array = parser.parse(card.optString("data")).getAsJsonArray();

                    final Gson gson = new Gson();
                    final List<WebAppLink> list = new ArrayList<>();
                    // Each link is stamped from its feed. The feed id becomes the binder id, which
                    // lets the comparator order same-number links by the feed timestamp. Display
                    // options are set to 1.
                    array.forEach(e->{
                        final WebAppLink link = gson.fromJson(e, WebAppLink.class);
                        link.setSourceId(feed.getSourceId());
                        link.setBinderId(feed.getId());
                        link.setTimestamp(feed.getTimestamp());
                        link.setDisplayOptions(1);
                        list.add(link);
                    });

                    return list;
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                } catch (JsonParseException ex) {
                    ex.printStackTrace();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /** Loads the quick links for display again and shows them on the profile page. */
    public static void refreshQuickLinks(app.clientgroup.MyProfileView view) {
        if (view != null) {
            fetchQuickLinksForDisplay(view::showQuickLinks);
        }
    }

    /**
     * The profile links use mask 255, so any link with a bit set in the low eight survives the
     * flag filter. The callback gets feed links first with the profile links appended, or the
     * profile links alone on error. It is not called at all when no subscription manager exists.
     */
    public static void fetchQuickLinksForDisplay(QuickLinksCallback callback) {

        final List<WebAppLink> defaultLinks = loadQuickLinks(255);
        fetchSubscriptionQuickLinks(new ResultCallback<List<WebAppLink>>() {
            @Override
            public void onCompleted(List<WebAppLink> response) {
                Log.i(TAG, "fetchSubscriptionFeeds: success");

                List<WebAppLink> quickLinksList = response;

                if (quickLinksList != null) {
                    // Appends into the list built by fetchSubscriptionQuickLinks; defaultLinks
                    // itself is not modified here.
                    quickLinksList.addAll(defaultLinks);
                }

                if(callback != null) {
                    callback.onQuickLinksLoaded(quickLinksList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchSubscriptionFeeds: errorCode={}, message={}", errorCode, message);

                if(callback != null) {
                    callback.onQuickLinksLoaded(defaultLinks);
                }
            }
        });
    }
}
