package app.util2;

import core.AppContext;
import app.feed.decision.ActionTypeFactory;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.Submission;
import app.model2.TodoItem;
import app.model2.TodoMeta;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.model2.WorkflowRole;
import app.model2.WorkflowStep;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.evreza.StepViews;
import app.signature.SignatureFormatter;
import app.util3.ListUtils;
import app.workspace.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers only. No instance is created and no field is shared, so methods can be called in
 * any order.
 */
public class TransactionMessages {


    /**
     * Counts the transaction's references that were created before this feed and belong to the
     * same party. The first pass counts references from getReferencesOf(null). The second pass
     * counts references from getAllReferencesOf(null) whose update time is at or after the feed's
     * creation time. Example: feed created at 1000 and a matching reference created at 900 and
     * updated at 1200 adds one in the first loop if listed there, and one in the second loop if
     * listed there.
     */
    public static int countRelated(Feed feed, Transaction transaction) {

        // Feed creation time is the cut-off both loops compare against.
        long createTime = feed.getCreatedTime();

        // When the activity transaction forms a single upload group, the party match is skipped
        // and every earlier reference counts.
        boolean singleGroup = StepViews.isSingleUploadGroup(feed.getActivityTransaction());

        int comments = 0;


        // The null argument is passed through to the transaction's reference lookup as is.
        List<BinderReference> list = transaction.getReferencesOf(null);
        for (BinderReference listR : list) {

            // step seq specified?
            boolean same;
            // A reference with its own step sequence is matched by sequence; one without it is
            // matched by creator.
            if (listR.getCustomDataStepSequence() != null) {

                // Reads the first activity step, so the feed needs at least one activity step or
                // List.get(0) throws.
                same = listR.getCustomDataStepSequence() == feed.getActivityTransactionSteps().get(0).getSequence();
            } else {
                // Falls back to comparing the feed's actor with the reference's creator.
                same = feed.getActor().equals(listR.getCreator());
            }

            // Strict less-than: a reference created at exactly the feed's time is not counted.
            if (listR.getCreatedTime() < createTime && (same || singleGroup)) {
                comments++;

            }


        }


        // Second pass over the wider reference list, applying the same party match as the first
        // loop.
        List<BinderReference> currentList = transaction.getAllReferencesOf(null);

        for (BinderReference listR : currentList) {

            boolean same;

            // step seq specified?
            if (listR.getCustomDataStepSequence() != null) {

                same = listR.getCustomDataStepSequence() == feed.getActivityTransactionSteps().get(0).getSequence();
            } else {
                same = feed.getActor().equals(listR.getCreator());
            }

            // Only references created before the feed are considered here too.
            if (listR.getCreatedTime() < createTime) {

                // Counts the reference only when it was updated at or after the feed's creation,
                // e.g. created 900, updated 1000, feed at 1000 counts; updated 999 does not.
                if (createTime <= listR.getUpdatedTime()) {
                    if (same || singleGroup) comments++;

                }


            }
        }

        // Sum of both passes; zero when neither list has a matching earlier reference.
        return comments;
    }


    /**
     * Names the party of the feed's first activity step: a role label, the current-user string yL,
     * or the user's full name. The type code picks which workflow resolveTemplateVar reads.
     */
    public static String getPartyName(Feed feed, int type) {

        // Requires a non-empty activity step list and a non-null step user.
        User user = feed.getActivityTransactionSteps().get(0).getUser();

        String text;
        // Roles are checked before the current-user test, so a role entry never gets yL.
        if (user.isRole()) {

            // Can return null when the role name matches no current or deleted role in the
            // workflow.
            text = resolveTemplateVar(feed, user.getUserId(), type);

        } else if (user.isCurrentUser()) {
            text = AppContext.getString(StringRes.yL);
        } else {


            text = DisplayNameUtils.getFullName(user);


        }

        return text;


    }


    /**
     * Builds the text for three or more parties: the first user's name plus a count of the rest,
     * using a resource chosen by action code and transaction type. Returns an empty string for any
     * other code or type.
     */
    public static String buildMultiPartyText(Feed feed, Transaction transaction, boolean selfIncluded, List<User> users, int type) {


        // The first list entry is the named party; callers pass the collected step users in step
        // order.
        User last = users.get(0);


        String name;

        // When the current user appears anywhere in the list, the name becomes yL even if the
        // first user is someone else.
        if (selfIncluded) {

            name = AppContext.getString(StringRes.yL);
        } else {
            name = DisplayNameUtils.getFullName(last);
        }

        // A role label replaces the name only when resolveTemplateVar returns non-empty text;
        // otherwise the name from above stays.
        if (last.isRole()) {

            String roleName = resolveTemplateVar(feed, last.getUserId(), type);

            if (!TextUtils.isEmpty(roleName)) {
                name = roleName;
            }
        }


        // get the transaction representation
        int transactionType = transaction.getType();

        String transactionTypeName = transaction.getName();


        int key;

        // Action code 202 is the only branch that also passes the transaction name to the
        // template.
        if (type == 202) {

            if (transactionType == 10) {
                key = StringRes.r1;
            } else if (transactionType == 20) {
                key = StringRes.p;
            } else if (transactionType == 75) {
                key = StringRes.o8;
            } else if (transactionType == 79) {
                key = StringRes.At;
            } else if (transactionType == 50) {
                key = StringRes.zc;
            } else if (transactionType == 30) {
                key = StringRes.Gb;
            } else {
                key = 0;
            }

            // Zero marks a transaction type with no template for this code.
            if (key != 0) {
                // Count argument is everyone but the named party: four users give 3.
                return AppContext.getFormattedString(key, name, users.size() - 1, transactionTypeName);
            }

        } else if (type == 203) {

            if (transactionType == 10) {
                key = StringRes.p1;
            } else if (transactionType == 20) {
                key = StringRes.n;
            } else if (transactionType == 75) {
                key = StringRes.m8;
            } else if (transactionType == 79) {
                key = StringRes.yt;
            } else if (transactionType == 50) {
                key = StringRes.xc;
            } else if (transactionType == 30) {
                key = StringRes.Eb;
            } else {
                key = 0;
            }

            if (key != 0) {
                // Codes 203 and 204 format with the name and remaining count only.
                return AppContext.getFormattedString(key, name, users.size() - 1);
            }

        } else if (type == 204) {

            if (transactionType == 10) {
                key = StringRes.q1;
            } else if (transactionType == 20) {
                key = StringRes.o;
            } else if (transactionType == 75) {
                key = StringRes.n8;
            } else if (transactionType == 79) {
                key = StringRes.zt;
            } else if (transactionType == 50) {
                key = StringRes.yc;
            } else if (transactionType == 30) {
                key = StringRes.Fb;
            } else {
                key = 0;
            }

            if (key != 0) {
                return AppContext.getFormattedString(key, name, users.size() - 1);
            }
        }


        // Reached for unknown action codes and for transaction types without a template.
        return "";
    }


    /**
     * Two-party counterpart of buildMultiPartyText: same name rules and type table but different
     * resources, and no count argument. The second party is not named.
     */
    public static String buildPairText(Feed feed, Transaction transaction, boolean selfIncluded, User user, int type) {


        String name;

        // selfIncluded is computed by the caller over all collected users, not just this one.
        if (selfIncluded) {

            name = AppContext.getString(StringRes.yL);
        } else {
            name = DisplayNameUtils.getFullName(user);
        }

        // Role labels override both the yL string and the full name when non-empty.
        if (user.isRole()) {

            String roleName = resolveTemplateVar(feed, user.getUserId(), type);

            if (!TextUtils.isEmpty(roleName)) {
                name = roleName;
            }
        }


        // get the transaction representation
        int transactionType = transaction.getType();

        String transactionTypeName = transaction.getName();


        int key;

        if (type == 202) {

            if (transactionType == 10) {
                key = StringRes.u1;
            } else if (transactionType == 20) {
                key = StringRes.s;
            } else if (transactionType == 75) {
                key = StringRes.r8;
            } else if (transactionType == 79) {
                key = StringRes.Dt;
            } else if (transactionType == 50) {
                key = StringRes.Cc;
            } else if (transactionType == 30) {
                key = StringRes.Jb;
            } else {
                key = 0;
            }

            if (key != 0) {
                // For 202 the template takes the party name and the transaction name.
                return AppContext.getFormattedString(key, name, transactionTypeName);
            }

        } else if (type == 203) {

            if (transactionType == 10) {
                key = StringRes.s1;
            } else if (transactionType == 20) {
                key = StringRes.q;
            } else if (transactionType == 75) {
                key = StringRes.p8;
            } else if (transactionType == 79) {
                key = StringRes.Bt;
            } else if (transactionType == 50) {
                key = StringRes.Ac;
            } else if (transactionType == 30) {
                key = StringRes.Hb;
            } else {
                key = 0;
            }

            if (key != 0) {
                // For 203 and 204 the template takes only the party name.
                return AppContext.getFormattedString(key, name);
            }

        } else if (type == 204) {

            if (transactionType == 10) {
                key = StringRes.t1;
            } else if (transactionType == 20) {
                key = StringRes.r;
            } else if (transactionType == 75) {
                key = StringRes.q8;
            } else if (transactionType == 79) {
                key = StringRes.Ct;
            } else if (transactionType == 50) {
                key = StringRes.Bc;
            } else if (transactionType == 30) {
                key = StringRes.Ib;
            } else {
                key = 0;
            }

            if (key != 0) {
                return AppContext.getFormattedString(key, name);
            }
        }


        return "";
    }


    /**
     * Returns the page's name when a type-200 or type-260 feed (by feed type or pinned type) has a
     * first page of type 60, otherwise an empty string.
     */
    private static String getErrorDetail(Feed feed) {
        String detail = "";


        // Either the feed type or the pinned content type can qualify the feed.
        if (feed.getFeedType() == 200 || feed.getPinnedContentType() == 200 || feed.getFeedType() == 260 || feed.getPinnedContentType() == 260) {


            BinderPage page = feed.getFirstPage();

            if (page != null && page.getPageType() == 60) {


                // The fallback name is used only when the page name is empty.
                detail = FileRules.getPageName(page);

                if (TextUtils.isEmpty(detail)) {
                    detail = FileRules.getPageFallbackName(page);
                }


            }

        }


        return detail;
    }

    // URL of a failed page
    public static String getErrorMessage(Feed feed) {

        // Same gating as getErrorDetail: feed or pinned type 200 or 260 with a first page of type
        // 60.
        String detail = "";


        // Any other feed gives an empty string.
        if (feed.getFeedType() == 200 || feed.getPinnedContentType() == 200 || feed.getFeedType() == 260 || feed.getPinnedContentType() == 260) {


            BinderPage page = feed.getFirstPage();

            if (page != null) {

                if (page.getPageType() == 60) {


                    // Only page type 60 yields a URL; other page types leave the result empty.
                    detail = page.getUrl();

                }
            }

        }


        return detail;
    }

    // Replaces a "${role}" reference with the label of the matching workflow role
    public static String resolveTemplateVar(Feed feed, String key, int action) {

        // Action code 202 reads the workflow from the feed's user board; every other code reads
        // the owning board's latest workflow.
        Workflow workflow = null;

        if (action == 202) {
            workflow = feed.getUserboard().getWorkflow();
        } else {

            workflow = feed.getOwner().getLatestWorkflow();
        }


        // Lazy match takes the text inside the first ${...}: key "${Approver}" gives "Approver",
        // and "${a}${b}" gives "a". Pattern.matcher throws on a null key.
        Pattern p = Pattern.compile("\\$\\{(.*?)\\}");
        Matcher m = p.matcher(key);
        String val = null;


        // A key with no ${...} part returns null without touching the workflow.
        if (m.find()) {

            String var = m.group(1);


            // With no workflow the result stays null, and callers treat null like empty text.
            if (workflow != null) {
                // current roles first, then deleted ones
                List<WorkflowRole> roles = workflow.getRoles();


                for (WorkflowRole role : roles) {

                    if (TextUtils.equals(role.getRoleName(), var)) {

                        val = role.getRoleLabel();

                        break;
                    }
                }


                // Deleted roles are searched only when no current role matched, so a current role
                // wins when both share a name.
                if (val == null) {

                    List<WorkflowRole> deleted = workflow.getDeletedRoles();

                    for (WorkflowRole role : deleted) {


                        if (TextUtils.equals(role.getRoleName(), var)) {
                            val = role.getRoleLabel();
                            break;
                        }

                    }

                }


            }

        }


        // Null when nothing matched; callers check with TextUtils.isEmpty before using it.
        return val;


    }

    // Capability

    public static boolean isFlagged(Feed item) {


        // A null feed is not flagged.
        if (item == null) return false;

        MediaItem o = item.getBoardComment();


        // True only when the feed has a board comment and that comment has media.
        boolean flagged = o != null && o.hasMedia();

        return flagged;


    }


    /** As isDirectSelfTransfer: received is the feed that created the signature selected stands for. */
    public static boolean isRelated(Feed selected, Feed received) {
        // Forwards unchanged to isDirectSelfTransfer.
        return isDirectSelfTransfer(selected, received);
    }

    /**
     * True only when received is a type-1200 feed equal to selected and its signature file has
     * status 20.
     */
    public static boolean isDirectSelfTransfer(Feed selected, Feed received) {

        if (received == null) {
            return false;
        }


        // Both checks are needed: a matching type on a different feed, or the same feed of another
        // type, returns false.
        if (received.getFeedType() == 1200 && received.equals(selected)) {

            Binder2 transactionObject = received.getFeedSignatureFile();

            if (transactionObject != null) {
                // A feed of type 1200 without a signature file returns false.
                return transactionObject.getStatus() == 20;
            }

        }

        return false;
    }


    /**
     * Checks that a timestamp lies within the session timeout of the organization's last load
     * time.
     */
    public static boolean isWithinTimeLimit(long past) {


        // A limit of -1 means no limit, checked before any time is read.
        long maxMillis = MepCoreManager.getInstance().getAclManager().getSessionTimeoutMillis();


        if (maxMillis == -1) {
            return true;

        }

        // fall back to device time when no server time is known

        long now = MyProfileInteractorImpl.getInstance().getOrganization().getLastLoadedTime();

        // A last-load time of zero or less is replaced by the device clock.
        if (now <= 0) now = System.currentTimeMillis();

        // Absolute difference, so a timestamp after the reference time is treated the same as one
        // before it.
        long diff = Math.abs(now - past);


        // Example: limit 60000, reference 100000, past 30000 gives difference 70000, so false;
        // past 50000 gives 50000, so true.
        return diff <= maxMillis;


    }


    /** The feed is still inside the window (ms, -1 none) an action on it is allowed in. */
    public static boolean hasPermission(Feed feed, long maxMillis) {
        // Forwards unchanged to isWithinWindow.
        return isWithinWindow(feed, maxMillis);
    }

    /**
     * Same test as isWithinTimeLimit but against the feed's creation time and with the limit
     * passed in.
     */
    public static boolean isWithinWindow(Feed feed, long maxMillis) {

        if (feed == null) return false;


        // Uses the organization's last load time with no device-clock fallback, so a zero here
        // makes the difference equal to the creation time.
        long now = MyProfileInteractorImpl.getInstance().getOrganization().getLastLoadedTime();


        // Absolute difference, so order of the two times does not matter.
        long diff = Math.abs(now - feed.getCreatedTime());


        // Example: maxMillis 5000, now 12000, created 8000 gives 4000, so true; -1 passes any
        // feed.
        return maxMillis == -1 || diff <= maxMillis;

    }


    /**
     * A feed counts as finalized exactly when it is a flow reply; null gives false.
     */
    public static boolean isFinalized(Feed feed) {


        if (feed == null) {
            return false;
        }

        return feed.isFlowReply();

    }


    /**
     * Decides whether the feed offers an action, by feed type with two special cases checked
     * before the fixed type list.
     */
    public static boolean isActionable(Feed feed) {

        if (feed == null) {
            return false;
        }


        int item = feed.getFeedType();

        // Type 1222 requires a non-null transaction.
        if (item == 1222) {


            Transaction event = feed.getTransaction();


            // Transaction type 75 whose activity transaction has category 10 is excluded outright.
            if (event.getType() == 75 && feed.getActivityTransaction().getCategory() == 10) {
                return false;
            }


            // Otherwise actionable when a display status exists or the transaction type is
            // non-zero.
            return (!feed.isDisplayStatusEmpty() || event.getType() != 0);

        }


        if (item == 600 && feed.getTodo().getTodoBinder() != null) {
            return true;
        }


        // Every remaining feed type not in this list returns false.
        return item == 230
                || item == 604
                || item == 608
                || item == 609
                || item == 602
                || item == 605
                || item == 606
                || item == 607
                || item == 610
                || item == 611
                || item == 802
                || item == 803
                || item == 806
                || item == 805
                || item == 801
                || item == 804
                || item == 1200
                || item == 1202
                || item == 1204
                || item == 1205
                || item == 1206
                || item == 1207
                || item == 1225
                || item == 1229
                || item == 1230
                || item == 1227
                || item == 1231
                || item == 260
                || item == 262
                || item == 270
                || item == 240
                || item == 102
                || item == 104
                || item == 1302
                || item == 1331
                || item == 1208
                || item == 1209
                || item == 1232
                || item == 1400
                || item == 1220
                || item == 1234
                || item == 1213
                || item == 1214
                || item == 1235
                || item == 1236
                || item == 1301
                || item == 1237
                || item == 1215;


    }


    /**
     * Delegates to FilePermissions with the feed's resource, which may be null.
     */
    public static boolean isSupported(Feed feed) {

        Document3 resource = feed.getResource();

        return FilePermissions.isSupported(resource);
    }


    /**
     * Adds or removes one reaction in the current user's reaction text and returns that text. The
     * reaction list comes from the feed and is changed in place through the list it returns.
     */
    public static String addReaction(Feed item, String reaction, boolean isAdded) {

        // Entries are matched by actor user id, so each user is expected to have at most one
        // entry; the first match is used.
        List<Feed.Reaction> allLikes = item.getAllReactions();

        // The current user id comes from the organization singleton on every call.
        String currentUser = MyProfileInteractorImpl.getInstance().getOrganization().getCurrentUserId();


        Feed.Reaction outLike = null;


        // find the current user's reaction entry

        for (int i = 0; i < allLikes.size(); i++) {
            Feed.Reaction like = allLikes.get(i);


            // TextUtils.equals treats two nulls as equal.
            if (TextUtils.equals(like.actorUserId, currentUser)) {

                outLike = like;

                break;
            }
        }

        // create user reaction or update existing

        if (outLike == null) {
            // With no entry yet, a new one is created holding the reaction, stamped with the
            // device clock, whatever isAdded says.
            outLike = new Feed.Reaction(reaction, currentUser, System.currentTimeMillis());

            allLikes.add(outLike);
        } else {


            if (isAdded) {

                // Skips adding text that is already present: "ab" plus "c" gives "abc", "ab" plus
                // "a" stays "ab".
                if (!outLike.text.contains(reaction)) {

                    outLike.text += reaction;
                }
            } else {
                // Removes every occurrence: "aba" minus "a" gives "b".
                outLike.text = outLike.text.replace(reaction, "");
            }


        }


        // The updated text of the current user's entry, which can become empty after a removal.
        return outLike.text;


    }


    /**
     * Pending mirrors the actor-active flag, with one extra condition for online type-20 pages.
     */
    public static boolean isPendingAction(Feed feed) {
        boolean pending = feed.isActorActive();

        BinderPage page = feed.getFirstPage();
        // The editor check applies only to a first page of type 20 while the organization is
        // online and the actor is active.
        if (page != null && page.getPageType() == 20 && !MyProfileInteractorImpl.getInstance().getOrganization().isOffline() && pending) {

            // In that case pending also requires editor type 0.
            return page.getEditorType() == 0;

        }

        return pending;

    }

    /**
     * In progress when the actor is active, or when the board owner is the current user and a self
     * owner. Requires a non-null owner board and owner.
     */
    public static boolean isInProgress(Feed feed) {


        BoardUser user = feed.getOwner().getOwner();


        // Either condition alone is enough.
        return feed.isActorActive() || (user.isCurrentUser() && user.isSelfOwner());


    }


    /**
     * Same value as the feed's actor-active flag.
     */
    public static boolean isQueued(Feed feed) {
        return feed.isActorActive();


    }

    // Meta-data

    public static String getActionLabel(Context context, int transactionType, Feed feed, int action) {


        // Transaction types 10, 20, 75, 50 and 77 go to getItemSummary; every other type is built
        // by the action-type factory.
        if (transactionType != 10 && transactionType != 20 && transactionType != 75 && transactionType != 50 && transactionType != 77) {

            // Code 203 uses the caller's context with buildText.
            if (action == 203) {
                // Any other action code than 202, 203 or 204 returns an empty string for factory
                // types.
                return ActionTypeFactory.instance.forType(transactionType).buildText(context, feed).asText();
            } else if (action == 202) {

                return ActionTypeFactory.instance.forType(transactionType).buildLabel(MepClientInternal.getApplication(), feed).asText();
            } else if (action == 204) {

                return ActionTypeFactory.instance.forType(transactionType).buildSummary(MepClientInternal.getApplication(), feed).asText();

            }

            return "";
        }


        // The listed types use the step-party summaries built in this class.
        return TransactionMessages.getItemSummary(feed, action);
    }


    /**
     * From here through getApprovalText each public method forwards to another method with the
     * same arguments; the names only give call sites a vocabulary.
     */
    public static String getSignFileName(Feed feed) {
        return SignatureFormatter.getFileName(feed);
    }

    /**
     * Same record as getAttachedRecord: a comment only for feed types 102, 260 and 605.
     */
    public static MediaItem getComment(Feed feed) {
        return getAttachedRecord(feed);
    }

    public static String getPartyAction(Feed feed, int type) {
        return getPartyName(feed, type);
    }

    public static String getActorFullName(Feed feed) {
        return DisplayNameUtils.getActorFullName(feed);
    }

    public static String getActionText(Context context, int transactionType, Feed feed, int action) {
        return getActionLabel(context, transactionType, feed, action);
    }

    public static String getRoleDisplayName(Feed feed, String key, int action) {
        return resolveTemplateVar(feed, key, action);
    }

    public static String getReferenceName(Feed feed) {
        return getCounterpartyLabel(feed);
    }

    public static String getStepName(Feed feed) {
        return getCounterpartyLabel(feed);
    }

    /**
     * Despite the name, returns getStatusText's short actor name.
     */
    public static String getActorName(Feed feed) {
        return getStatusText(feed);
    }

    public static String getAssigneeNames(Feed feed, int type) {
        return getPartyName(feed, type);
    }

    public static String getStepAssignees(Feed feed, int type) {
        return getPartyName(feed, type);
    }

    public static String getStatusMessage(Feed feed, int type) {
        return getActionMessage(feed, type);
    }

    public static String getCreatedMessage(Context context, int transactionType, Feed feed, int action) {
        return getActionLabel(context, transactionType, feed, action);
    }

    /**
     * Returns the actor-membership text of getMembershipText, not a separate reassignment record.
     */
    public static String getReassignFromName(Context context, Feed feed) {
        return getMembershipText(context, feed);
    }

    /**
     * Returns getCounterpartyText's name for the first affected user.
     */
    public static String getReassignToName(Context context, Feed feed) {
        return getCounterpartyText(context, feed);
    }

    public static String getTargetName(Feed feed) {
        return getRecipientName(feed);
    }

    /** The title of a file feed's row (ChatListViewAdapter.setDescription): the name of the feed's file. */
    public static String getTitle(Feed feed) {
        return feed.getDisplayFileName();
    }

    public static String getRoleName(Feed feed, String key, int action) {
        return resolveTemplateVar(feed, key, action);
    }

    public static String getSignFeedMessage(String user, Feed feed, Context context) {
        return buildActionLine(user, feed, context);
    }

    public static String buildReactions(Feed item, String reaction, boolean isAdded) {
        return addReaction(item, reaction, isAdded);
    }

    /**
     * Toggles a reaction exactly like addReaction; nothing here edits other content.
     */
    public static String buildEditedContent(Feed item, String reaction, boolean isAdded) {
        return addReaction(item, reaction, isAdded);
    }

    /**
     * Returns the matched step action's message, as getTransactionSummary builds it.
     */
    public static String getApprovalText(Feed feed) {
        return getTransactionSummary(feed);
    }

    /** The notice shown when the feed's object may not be deleted: "unable to remove" with the object's label. */
    public static String getDeleteDeniedMessage(Feed feed) {
        // The object label comes from getCounterpartyLabel and can be empty when the feed has
        // none.
        return AppContext.getFormattedString(app.res.R.string.unable_to_remove_message, getCounterpartyLabel(feed));
    }

    public static String getCounterpartyLabel(Feed feed) {


        WorkflowStep transactionStep = feed.getWorkflowStep();

        String counter;


        // The workflow step is checked first, so a feed with both a step and a transaction is
        // labelled by the step.
        if (transactionStep != null) {


            // Step type 76 uses the fixed Bw string instead of the step title.
            if (transactionStep.getType() == 76) {
                counter = AppContext.getString(StringRes.Bw);
            } else {
                counter = BinderActionUtil.getStepTitle(transactionStep, false);
            }


        } else {
            // Without a step, the feed's transaction decides.
            Transaction wf = feed.getTransaction();

            if (wf != null) {


                // Transaction type 90 also uses Bw, matching step type 76 above.
                if (wf.getType() == 90) {
                    counter = AppContext.getString(StringRes.Bw);

                } else {
                    counter = BinderActionUtil.getTransactionName(wf, false);
                }


            } else if (feed.getTodo() != null) {

                counter = AppContext.getString(StringRes.jt);
            } else if (feed.getFeedSignatureFile() != null) {

                counter = AppContext.getString(StringRes.b9);
            } else {

                counter = "";
            }


        }

        return counter;

    }


    /**
     * Short name of the feed's actor, formatted for the feed's owning board.
     */
    public static String getStatusText(Feed feed) {


        BoardUser currentUser = feed.getActor();
        // The board is passed so the name can be shortened for that board.
        String text = DisplayNameUtils.getUserShortNameForContext(currentUser, feed.getOwner());


        return text;
    }


    public static String getDisplayTitle(Feed feed) {


        if (feed == null) return "";

        String text;


        // Only types 500 to 506 and 610 get special handling.
        int flow = feed.getFeedType();


        if (flow == 500) {


            text = getStatusText(feed);


        } else if (flow == 501) {


            // Type 501 looks at the first affected user, while 502 to 506 look at the actor.
            BoardUser linked = feed.getFirstEffectedUser();


            // A null user or one that is neither owner role two nor a group falls back to the
            // actor's name.
            if (linked == null || !(linked.isOwnerRoleTwo() || linked.isGroupType())) {


                text = getStatusText(feed);
            } else {

                text = linked.getTeamName();
            }


        } else if (flow == 502 ||
                flow == 503 ||
                flow == 504 ||
                flow == 505 ||
                flow == 506) {

            // Same rule as 501, applied to the actor.
            BoardUser linked = feed.getActor();


            if (linked == null || !(linked.isOwnerRoleTwo() || linked.isGroupType())) {


                text = getStatusText(feed);
            } else {

                text = linked.getTeamName();
            }

        } else if (flow == 610) {

            TodoMeta task = feed.getTodo();

            if (task != null) {

                text = String.format("\"%s\"", task.getName());
            } else {

                text = "\"\"";

            }

        } else {
            text = getStatusText(feed);
        }


        // Lower-casing uses the device's default locale.
        if (TextUtils.isEmpty(text)) {

            text = AppContext.getContext().getString(StringRes.Lh).toLowerCase();
        }


        return text;

    }


    /**
     * Describes who a transaction's open steps are assigned to, choosing the single, pair or multi
     * party text by how many parties there are. Returns empty text when the feed has no activity
     * transaction or no open step has a user.
     */
    public static String getItemSummary(Feed feed, int viewType) {
        String message = "";
        // Steps come from the activity transaction, while resource choice uses the feed's
        // transaction read below.
        Transaction transaction = feed.getActivityTransaction();

        if (transaction != null) {
            // Passed to the text builders, which read its type and name, so it must not be null
            // once parties are found.
            Transaction metadata = feed.getTransaction();

            // Collect all parties
            List<Transaction.TransactionStep> steps = transaction.getSteps();
            List<User> users = new ArrayList<>();
            boolean multipleReviewers = false;
            long lastSeq = -1;
            boolean selfIncluded = false;
            // Walks steps in list order, so the first collected user is the one named.
            for (Transaction.TransactionStep step : steps) {

                // Steps with status 200 are skipped and do not affect the sequence check.
                if (step.getStatus() == 200) {
                    continue;
                }


                // Any change in sequence between kept steps marks several reviewer stages.
                // Example: sequences 1, 1, 2 set the flag; 1, 1 do not. The -1 start value means
                // the first step never sets it.
                if (lastSeq != -1 && lastSeq != step.getSequence()) {
                    multipleReviewers = true;
                }
                lastSeq = step.getSequence();
                User user = step.getUser();

                if (user != null) {
                    users.add(user);
                    if (user.isCurrentUser()) {
                        selfIncluded = true;
                    }
                }
            }

            // With several stages only the first user is described, however many users were
            // collected.
            if (multipleReviewers && !users.isEmpty()) {
                message = buildSinglePartyText(feed, metadata, users.get(0), viewType);
            } else if (users.size() == 1) {
                // One user in a single stage uses the same single-party text.
                message = buildSinglePartyText(feed, metadata, users.get(0), viewType);
            } else if (users.size() == 2) {
                // Two users in one stage: the pair text names only the first.
                message = buildPairText(feed, metadata, selfIncluded, users.get(0), viewType);

            } else if (!users.isEmpty()) {
                // Three or more users in one stage use the count form.
                message = buildMultiPartyText(feed, metadata, selfIncluded, users, viewType);
            }
        }
        return message;
    }


    /**
     * Returns the comment attached to a feed of type 102, 260 or 605, each from its own getter;
     * any other type gives null.
     */
    public static MediaItem getAttachedRecord(Feed feed) {

        MediaItem record = null;


        // The feed type alone picks the getter; no fallback between them.
        int flow = feed.getFeedType();

        if (flow == 102) {

            record = feed.getBoardComment();
        } else if (flow == 260) {

            record = feed.getPageComment();
        } else if (flow == 605) {

            record = feed.getTodoComment();

        }


        return record;
    }


    /**
     * Name of the first affected user: team name for owner role two, otherwise a short name in the
     * board's context. Without an affected user the actor's name is used, and empty text becomes a
     * lower-cased Lh string.
     */
    public static String getRecipientName(Feed feed) {

        if (feed == null) return "";

        BoardUser linked = feed.getFirstEffectedUser();

        String text;


        if (linked != null) {

            // Group-type users are not given their team name here, unlike getParticipantNames.
            if (linked.isOwnerRoleTwo()) {

                text = linked.getTeamName();

            } else {
                text = DisplayNameUtils.getUserShortNameForContext(linked, feed.getOwner());
            }


        } else {
            // as a fallback

            text = getStatusText(feed);
        }


        // Covers both a null name and an empty one.
        if (text == null || TextUtils.isEmpty(text)) {
            text = AppContext.getContext().getString(StringRes.Lh).toLowerCase();
        }


        return text;
    }


    /**
     * Full names of all affected users in list order. Null entries and empty names are skipped,
     * and a null list or feed gives an empty list.
     */
    public static List<String> getItemNames(Feed feed) {

        if (feed == null) {
            return new ArrayList<>();

        }

        List<String> partyNames = new ArrayList<>();

        List<BoardUser> linked = feed.getEffectedUsers();

        if (linked != null) {

            for (BoardUser item : linked) {

                // Null entries in the user list are skipped rather than failing.
                if (item == null) continue;


                String text;


                // Only owner role two gets the team name; group-type users get their full name.
                if (item.isOwnerRoleTwo()) {

                    text = item.getTeamName();

                } else {
                    text = DisplayNameUtils.getUserFullNameForContext(item, feed.getOwner());
                }


                // Empty names are dropped, so the result can be shorter than the user list.
                if (!TextUtils.isEmpty(text)) {
                    partyNames.add(text);
                }


            }


        }


        return partyNames;
    }

    /**
     * Like getItemNames but with short names, and group-type users also use their team name.
     */
    public static List<String> getParticipantNames(Feed feed) {

        if (feed == null) {
            return new ArrayList<>();

        }

        List<String> partyNames = new ArrayList<>();

        List<BoardUser> linked = feed.getEffectedUsers();

        if (linked != null) {

            for (BoardUser item : linked) {

                if (item == null) continue;


                String text;


                // Owner role two or group type gives the team name.
                if (item.isOwnerRoleTwo() || item.isGroupType()) {

                    text = item.getTeamName();

                } else {
                    text = DisplayNameUtils.getUserShortNameForContext(item, feed.getOwner());
                }


                if (!TextUtils.isEmpty(text)) {
                    partyNames.add(text);
                }


            }


        }

        return partyNames;
    }

    /**
     * Returns a readiness code for a type-200 feed's file: 0, 1, 2, 4, 5 or 6. Any other feed
     * type, or a null feed, gives 0.
     */
    public static int getStateCode(Feed item) {


        if (item == null) return 0;


        int ready = 0;


        // Only feed type 200 is inspected.
        if (item.getFeedType() == 200) {


            // With neither a resource nor a first page the result is 1.
            if (item.getResource() != null || item.getFirstPage() != null) {

                // A page without a resource returns 0.
                if (item.getResource() == null) {
                    return ready;
                }


                Document3 resource = item.getResource();


                int status = resource.getStatus();


                // Non-image resources are split into documents and other files.
                if (!FileKinds.isImage(FileKinds.kindOf(resource.getDisplayName()))) {

                    // Non-document files: sequence 0 gives 4, anything else 5.
                    if (!FileKinds.isDocument(resource.getDisplayName())) {
                        // some other file
                        if (resource.getSequence() == 0L) {
                            // Sequence zero returns 4.
                            return 4;
                        }
                        return 5;
                    }


                    // Documents in status 40 give 6.
                    if (status != 40) {

                        if (status != 30 && status != 20) {
                            return 4;
                        }

                        // Status 20 or 30 gives 5 only when a positive page count matches the
                        // loaded page list; e.g. count 3 with 2 pages loaded gives 4. Any other
                        // status gives 4.
                        int count = item.getPagesCount();

                        if (count <= 0 || count != item.getPages().size()) {
                            return 4;
                        }
                        return 5;
                    }

                    // The status-40 result.
                    ready = 6;
                    return ready;
                }


                // Images with no first page but a non-zero page count give 2 unless the status is
                // 40, which gives 6.
                if (item.getFirstPage() == null && item.getPagesCount() != 0) {

                    if (item.getFirstPage() == null && status != 40) {
                        return 2;
                    }

                    ready = 6;
                    return ready;
                }


            }

            // Images with a first page or zero pages, and feeds with neither resource nor page,
            // end at 1.
            ready = 1;

        }


        return ready;


    }


    /**
     * Returns a file name for the feed, or page error detail for type-60 pages. A null feed gives
     * empty text.
     */
    public static String getReasonText(Feed feed) {


        if (feed != null) {


            BinderPage page = feed.getFirstPage();

            // Type-60 pages defer to getErrorDetail, which is empty unless the feed or pinned type
            // is 200 or 260.
            if (page != null && page.getPageType() == 60) {

                // The file lookups below are skipped on this path.
                return getErrorDetail(feed);

            }


            // The feed's own file is tried first.
            Document2 upload = feed.getFile();


            Document3 flowFile = feed.getResource();


            // Then the resource's file.
            if (upload == null && flowFile != null) {

                upload = flowFile.getResourceFile();

            }


            // Then the first page's file.
            if (upload == null && page != null) {

                upload = page.getFile();
            }


            // No file anywhere gives an empty string.
            if (upload == null) {
                return "";
            }


            // A non-empty file name is returned as is.
            String text = upload.getName();


            if (!TextUtils.isEmpty(text)) {


                return text;

            }


            // Rereads the first page for the empty-name case.
            page = feed.getFirstPage();

            // Only page type 0 has a fallback label, the ux string; other types give empty text.
            if (page != null && page.getPageType() == 0) {
                return AppContext.getContext().getString(StringRes.ux);
            }


        }


        return "";
    }


    /**
     * Name of the first affected user: team name for owner role two, otherwise a short name
     * without board context. Null feed or empty list gives empty text.
     */
    public static String getFirstItemName(Feed feed) {

        if (feed == null) {
            return "";

        }

        List<BoardUser> linked = feed.getEffectedUsers();

        String partyName = "";
        if (linked != null && !linked.isEmpty()) {


            // Only the first entry is used; the rest of the list is ignored.
            BoardUser item = linked.get(0);


            if (item.isOwnerRoleTwo()) {

                partyName = item.getTeamName();

            } else {

                // Unlike getRecipientName, no board is passed for the short name.
                partyName = DisplayNameUtils.getUserShortName(item);
            }

        }


        return partyName;
    }


    /**
     * Builds the one-line message for a feed row, choosing a template by feed type and filling it
     * with the actor's name and type-specific details. current selects the group manager's user
     * name for a transaction-enabled actor. Unknown types get the Jv string; types 0, 1000, 1010
     * and 271 get empty text.
     */
    public static String buildStatusMessage(Feed feed, boolean current) {


        // Strings come from the application context, not from a caller's context.
        Context context = AppContext.getContext();


        // The owner's user board supplies the binder name for types 1100 and 1110.
        UserBinder user = feed.getOwner().getUserBoard();


        int item = feed.getFeedType();


        String text = "";


        // Feed type 0 is treated as no message.
        if (item == 0) {
            return "";
        }


        String userName;

        // The group manager's user name replaces the board-formatted name only when current is
        // true and the actor is transaction-enabled.
        if (current && feed.getActor().isTransactionEnabled()) {
            userName = MepCoreManager.getInstance().getGroupManager().getCurrentUser().getUserName();
        } else {
            userName = TransactionMessages.getStatusText(feed);
        }


        // userText becomes the ay string when the actor is active; branches below use either
        // userName or userText, so moving a template between them changes the wording for active
        // actors.
        String userText = userName;

        // Only userText is switched; userName keeps the name.
        if (feed.isActorActive()) {

            userText = AppContext.getString(StringRes.ay);
        }


        // Types 200 and 201 pick a template by the first page's type.
        if (item == 200 || item == 201) {


            feed.getExtraText();

            BinderPage page = feed.getFirstPage();


            if (page != null) {


                // Page types 0, 10, 20, 30, 40, 60, 70 and 90 each have their own template; others
                // use fA.
                int pageType = page.getPageType();


                if (pageType == 0) {

                    text = context.getString(StringRes.kA, userName);
                } else if (pageType == 10) {

                    text = context.getString(StringRes.iA, userName);
                } else if (pageType == 20) {

                    text = context.getString(StringRes.hA, userName);
                } else if (pageType == 30) {

                    text = context.getString(StringRes.jA, userName);
                } else if (pageType == 40) {

                    text = context.getString(StringRes.mA, userName);
                } else if (pageType == 60) {

                    text = context.getString(StringRes.gA, userName);
                } else if (pageType == 70) {

                    text = context.getString(StringRes.WE, userName);
                } else if (pageType == 90) {

                    text = context.getString(StringRes.CF, userName);

                } else {

                    text = context.getString(StringRes.fA, userName);

                }


            } else {

                // A feed without a page uses the same default template as an unknown page type.
                text = context.getString(StringRes.fA, userName);

            }


        } else if (item == 1121 || item == 1122) {


            // Types 1121 and 1122 describe a request; a missing requesting user gives the Jv
            // string.
            BoardUser requestInfo = feed.getRequestingUser();

            if (requestInfo == null) {
                text = context.getString(StringRes.Jv);
            } else {


                // text1 is the requester's display name; text2 an override name or, when empty, a
                // fallback name.
                String text1 = DisplayNameUtils.getUserDisplayName(requestInfo);
                String text2 = requestInfo.getNameOverride();

                if (TextUtils.isEmpty(text2)) {

                    text2 = requestInfo.getFallbackName();
                }

                // Request status decides the template: 30 has two forms, 10 uses only text1,
                // anything else uses Jv.
                int status = feed.getRequestingUserStatus();
                // Status 30 adds text2 as a third argument only when it is non-empty.
                if (status == 30) {
                    if (TextUtils.isEmpty(text2)) {
                        text = AppContext.getFormattedString(StringRes.bw, userName, text1);
                    } else {
                        text = AppContext.getFormattedString(StringRes.aw, userName, text1, text2);
                    }

                } else if (status == 10) {
                    text = context.getString(StringRes.iw, text1);
                } else {
                    text = context.getString(StringRes.Jv);
                }


            }


        } else if (item == 100) {


            text = context.getString(StringRes.iJ, userName);

        } else if (item == 101) {

            text = AppContext.getFormattedString(StringRes.pL, userName, feed.getWorkflowStep2());

        } else if (item == 102) {
            // Type 102 with no board comment leaves the message empty.
            MediaItem comment = feed.getBoardComment();

            if (comment != null) {
                // Comments with no media and no positive duration are described by their file
                // text; others use the f3 template.
                if (!comment.hasMedia() && comment.getMediaDuration() <= 0L) {

                    String description = LaunchWebAppCallback.describeFile(comment);

                    text = context.getString(StringRes.xL, userName, description);

                } else {

                    text = context.getString(StringRes.f3, userName);

                }


            }

        } else if (item == 104) {


            text = AppContext.getFormattedString(StringRes.uB, userName);


        } else if (item == 230) {


            text = AppContext.getFormattedString(StringRes.ti, userName);


        } else if (item == 240) {


            text = context.getString(StringRes.RG, userName);


        } else if (item == 250) {
            // Type 250 shows the required count only when more than one is needed; e.g. required 3
            // uses vB with 3, required 1 uses sB.
            int required = feed.getRequiredCount();

            if (required > 1) {


                text = context.getString(StringRes.vB, userName, required);
            } else {
                text = context.getString(StringRes.sB, userName);

            }


        } else if (item == 260 || item == 605) {


            MediaItem comment = getAttachedRecord(feed);

            if (comment != null) {

                // Annotations are checked before the media test and use the uB template.
                if (comment.isAnnotation()) {

                    text = AppContext.getFormattedString(StringRes.uB, userName);

                } else if (!comment.hasMedia() && comment.getMediaDuration() <= 0L) {

                    String description = LaunchWebAppCallback.describeFile(comment);

                    text = AppContext.getFormattedString(StringRes.QA, userName, description);

                } else {

                    // Media comments fill the second slot with the mC string instead of a
                    // description.
                    text = AppContext.getFormattedString(StringRes.QA, userName, AppContext.getString(StringRes.mC));
                }
            }


        } else if (item == 300) {
            text = AppContext.getFormattedString(StringRes.sL, userName);
        } else if (item == 600) {



            // getTodo must not be null for type 600.
            TodoMeta feedback = feed.getTodo();


            if (feedback.getTodoBinder() != null) {


                // A missing assignee leaves the message empty.
                BoardUser assignee = feed.getActivityTodo().getAssignee();

                if (assignee != null) {


                    // A role assignee whose label cannot be resolved also leaves the message
                    // empty.
                    if (assignee.isRole()) {

                        String assigneeName = resolveTemplateVar(feed, assignee.getUserId(), 202);

                        if (!TextUtils.isEmpty(assigneeName)) {
                            text = AppContext.getFormattedString(StringRes.Et, assigneeName);
                        }


                    } else if (assignee.isCurrentUser()) {
                        // The current user as assignee gets the Ht string, which takes no
                        // arguments.
                        text = AppContext.getString(StringRes.Ht);
                    } else {
                        String assigneeName = DisplayNameUtils.getUserShortName(assignee);
                        text = AppContext.getFormattedString(StringRes.Et, assigneeName);
                    }
                }


            } else {

                // Uses userText, so an active actor shows the ay string here.
                text = AppContext.getFormattedString(StringRes.eH, userText, feed.getTodo().getName());
            }


        } else if (item == 602) {


            text = AppContext.getFormattedString(StringRes.SG, userName);


        } else if (item == 603) {
            text = AppContext.getFormattedString(StringRes.tK, userText);


        } else if (item == 604) {


            TodoMeta feedback = feed.getTodo();


            // Without an affected user only the actor is named, via dF.
            BoardUser assignee = feed.getFirstEffectedUser();

            if (assignee == null) {

                text = AppContext.getFormattedString(StringRes.dF, userText);

            } else {


                String itemName = feedback.getName();


                if (assignee.isCurrentUser()) {

                    text = AppContext.getFormattedString(StringRes.Jt, itemName);

                } else {


                    // Roles are resolved against the user board workflow (code 202); the label can
                    // be null and is passed on as is.
                    String assigneeName = assignee.isRole() ? TransactionMessages.resolveTemplateVar(feed, assignee.getUserId(), 202) : DisplayNameUtils.getUserShortName(assignee);

                    text = AppContext.getFormattedString(StringRes.Gt, assigneeName, itemName);
                }
            }


        } else if (item == 606 || item == 1206 || item == 1231) {


            // Types 606, 1206 and 1231 each read their reference from a different getter.
            BinderReference reference;

            // The type is read again from the feed; it equals item in this branch.
            if (feed.getFeedType() == 606) {
                reference = feed.getPageReference();
            } else if (feed.getFeedType() == 1206) {
                reference = feed.getFileReference();
            } else if (feed.getFeedType() == 1231) {
                reference = feed.getTransactionReference();
            } else {
                reference = null;
            }


            String referenceText;

            if (reference != null) {
                // A missing reference passes null as the reference text.
                referenceText = ReferenceUtil.getDisplayText(reference);
            } else {
                referenceText = null;
            }


            // Reply feeds of any kind use kL; other feeds use XJ with userText.
            if (!feed.isPageReply() && !feed.isTodoReply() && !feed.isFileReply() && !feed.isTransactionReply()) {

                if (feed.getFeedType() == 606) {
                    text = AppContext.getFormattedString(StringRes.XJ, userText, referenceText);
                } else if (feed.getFeedType() == 1206) {
                    text = AppContext.getFormattedString(StringRes.XJ, userText, referenceText);
                } else if (feed.getFeedType() == 1231) {
                    text = AppContext.getFormattedString(StringRes.XJ, userText, referenceText);
                } else {
                    text = AppContext.getFormattedString(StringRes.ri, userName, referenceText);
                }

            } else {

                // Replies use userText as well.
                text = AppContext.getFormattedString(StringRes.kL, userText, referenceText);
            }


        } else if (item == 607) {


            text = AppContext.getFormattedString(StringRes.zF, userName);


        } else if (item == 608) {


            text = AppContext.getFormattedString(StringRes.SH, userText, feed.getTodo().getName());


        } else if (item == 609) {


            text = AppContext.getFormattedString(StringRes.WI, userText, feed.getTodo().getName());


        } else if (item == 610) {


            TodoItem todo = feed.getTodo();

            if (todo != null) {

                long dueDate = todo.getDueDate();

                if (DateFormatter.isUnset(dueDate)) {
                    text = AppContext.getFormattedString(StringRes.st, todo.getName());
                } else {
                    String date = TimeFormatter.format(dueDate, false);
                    text = AppContext.getFormattedString(StringRes.rt, date, todo.getName());
                }
            }


        } else if (item == 1000 || item == 1010 || item == 271) {

            // no message for these feed types

        } else if (item == 1100) {


            // Names of all affected users joined with ", ", e.g. "Ann, Bo".
            String names = String.join(", ", getItemNames(feed));

            BoardUser inviter = feed.getInviter();

            String inviterName;

            // A missing or empty inviter name becomes an empty string, so templates never receive
            // null here.
            if (inviter != null) {
                inviterName = DisplayNameUtils.getUserFullName(inviter);
            } else {
                inviterName = null;
            }

            if (TextUtils.isEmpty(inviterName)) {
                inviterName = "";
            }


            // Invite statuses 10, 20 and 30 have templates; any other status leaves empty text.
            int status = feed.getInviteStatus();

            // Status 10 does not include the inviter.
            if (status == 10) {
                text = AppContext.getFormattedString(StringRes.Ua, userName, names, BinderUtil.getBinderName(user));
            } else if (status == 20) {
                text = AppContext.getFormattedString(StringRes.Sa, userName, names, BinderUtil.getBinderName(user), inviterName);
            } else if (status == 30) {
                text = AppContext.getFormattedString(StringRes.Ta, userName, names, BinderUtil.getBinderName(user), inviterName);
            }


        } else if (item == 1110) {


            // Names only the first affected user, with the binder name.
            text = AppContext.getFormattedString(StringRes.Pa, userName, getFirstItemName(feed), BinderUtil.getBinderName(user));


        } else if (item == 1208) {


            // Type 1208 needs a signature file with at least one signee.
            Binder2 transaction = feed.getFeedSignatureFile();

            String fileName = SignatureFormatter.getFileName(feed);


            // Signing in order names only the first signee's actor, with k9.
            if (transaction.isSignByOrder()) {

                // Roles are not resolved on this path, unlike the unordered path below.
                User actor = transaction.getSignees().get(0).getActor();

                String partyName = actor.isCurrentUser() ? AppContext.getString(StringRes.yL) : DisplayNameUtils.getFullName(actor);

                text = AppContext.getFormattedString(StringRes.k9, partyName, fileName);

            } else {


                // Unordered signing collects distinct actors by equals, keeping first-seen order.
                List<Submission> actors = transaction.getSignees();

                List<User> signees = new ArrayList<>();

                boolean self = false;
                for (Submission signee : actors) {


                    User actor = signee.getActor();


                    // Duplicate actors are counted once, so two submissions from one user make one
                    // signee.
                    if (!signees.contains(actor)) signees.add(actor);

                    if (actor.isCurrentUser()) {

                        self = true;
                    }


                }


                // The first distinct signee is the one named.
                User first = signees.get(0);

                String partyName;

                // If the current user is any signee, the name becomes yL even when the first
                // signee is someone else.
                if (self) {
                    partyName = AppContext.getString(StringRes.yL);
                } else {
                    partyName = DisplayNameUtils.getFullName(first);
                }


                // A non-empty role label replaces the name.
                if (first.isRole()) {


                    String partyRole = TransactionMessages.resolveTemplateVar(feed, first.getUserId(), 202);

                    if (!TextUtils.isEmpty(partyRole)) {
                        partyName = partyRole;
                    }

                }


                // One signee uses k9, two use j9, more use g9 with the rest counted.
                if (signees.size() == 1) {
                    text = AppContext.getFormattedString(StringRes.k9, partyName, fileName);
                } else if (signees.size() == 2) {


                    text = AppContext.getFormattedString(StringRes.j9, partyName, fileName);
                } else {
                    // Example: four distinct signees pass 3 as the count.
                    text = AppContext.getFormattedString(StringRes.g9, partyName, signees.size() - 1, fileName);
                }
            }


        } else if (item == 1213) {

            // Type 1213 needs a signature file; its editor decides the template.
            String activityName = feed.getFeedSignatureFile().getName();


            BoardUser linked = feed.getFeedSignatureFile().getEditor();


            String title = AppContext.getString(StringRes.b9);


            // uu is used when the editor is the current user, ru otherwise; both get the b9 label
            // and the file name.
            if (linked != null && linked.isCurrentUser()) {

                text = AppContext.getFormattedString(StringRes.uu, title, activityName);

            } else {
                text = AppContext.getFormattedString(StringRes.ru, title, activityName);

            }


        } else if (item == 1215) {


            // Type 1215 returns at once when there is no signature file.
            Binder2 signatureFile = feed.getFeedSignatureFile();

            if (signatureFile == null) {
                return "";
            }

            // buildPartyLine formats with the b9 label for a signature file.
            text = buildPartyLine(userText, signatureFile, feed, context);


        } else if (item == 1220 || item == 1232) {


            // Types 1220 and 1232 reuse getActionLabel with code 202; no transaction leaves empty
            // text.
            Transaction transaction = feed.getTransaction();

            if (transaction != null) {
                text = getActionLabel(MepClientInternal.getApplication(), transaction.getType(), feed, 202);
            }


        } else if (item == 1221) {


            // Type 1221 reads the feed's transaction type directly rather than a transaction
            // object.
            int transactionType = feed.getTransactionType();

            // Types 10, 20, 50, 75 and 77 have fixed templates with userText.
            if (transactionType == 10) {
                text = AppContext.getFormattedString(StringRes.o7, userText);
            } else if (transactionType == 20) {
                text = AppContext.getFormattedString(StringRes.n7, userText);
            } else if (transactionType == 50) {
                text = AppContext.getFormattedString(StringRes.r7, userText);
            } else if (transactionType == 75) {
                text = AppContext.getFormattedString(StringRes.p7, userText);
            } else if (transactionType == 77) {
                text = AppContext.getFormattedString(StringRes.t7, userText);
            } else {
                // Other types come from the action-type factory.
                text = ActionTypeFactory.instance.forType(transactionType).buildLabel(MepClientInternal.getApplication(), feed).asText();
            }


        } else if (item == 1222) {


            // Type 1222 with no transaction leaves empty text.
            Transaction transaction = feed.getTransaction();


            if (transaction != null) {

                String activityName = transaction.getName();

                // Pending transactions return at once with a per-type template or the factory
                // label.
                if (feed.isTransactionPending()) {


                    int transactionType = transaction.getType();

                    if (transactionType == 10) {
                        return AppContext.getFormattedString(StringRes.kI, userText);
                    } else if (transactionType == 20) {
                        return AppContext.getFormattedString(StringRes.jI, userText);
                    } else if (transactionType == 50) {
                        return AppContext.getFormattedString(StringRes.pI, userText);
                    } else if (transactionType == 75) {
                        return AppContext.getFormattedString(StringRes.mI, userText);
                    } else if (transactionType == 77) {
                        return AppContext.getFormattedString(StringRes.qI, userText);
                    }

                    // The factory handles pending types outside the five listed.
                    return ActionTypeFactory.instance.forType(transactionType).buildLabel(MepClientInternal.getApplication(), feed).asText();
                }


                // Non-pending type 10 depends on the activity steps, then on the transaction
                // status.
                if (transaction.getType() == 10) {


                    List<Transaction.TransactionStep> steps = feed.getActivityTransactionSteps();

                    if (steps != null && !steps.isEmpty()) {


                        // A first step with status 200 uses F1 when its user is the current user,
                        // else C1.
                        if (steps.get(0).getStatus() == 200) {


                            if (steps.get(0).getUser().isCurrentUser()) {

                                text = AppContext.getFormattedString(StringRes.F1, activityName);
                            } else {
                                text = AppContext.getFormattedString(StringRes.C1, activityName);
                            }
                        } else {

                            // An open first step names its party with getPartyName using code 202.
                            text = AppContext.getFormattedString(StringRes.x1, getPartyName(feed, 202), activityName);
                        }


                    } else if (feed.getTransactionStatus() == 30) {


                        // With no steps, status 30 uses L1 and status 40 uses I1; other statuses
                        // leave empty text.
                        text = AppContext.getFormattedString(StringRes.L1, activityName);

                    } else if (feed.getTransactionStatus() == 40) {


                        text = AppContext.getFormattedString(StringRes.I1, activityName);

                    }

                } else if (transaction.getType() == 20) {


                    // Types 20 and 50 name the party when steps exist and use the activity name
                    // alone otherwise.
                    if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {


                        text = AppContext.getFormattedString(StringRes.v, getPartyName(feed, 202), activityName);
                    } else {

                        text = AppContext.getFormattedString(StringRes.A, activityName);
                    }

                } else if (transaction.getType() == 50) {


                    if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {


                        text = AppContext.getFormattedString(StringRes.Fc, getPartyName(feed, 202), activityName);
                    } else {

                        text = AppContext.getFormattedString(StringRes.Kc, activityName);
                    }

                } else if (transaction.getType() == 75) {


                    // Type 75 has a party form and two status forms; other statuses without steps
                    // leave empty text.
                    if (feed.getActivityTransactionSteps() != null && !feed.getActivityTransactionSteps().isEmpty()) {


                        text = AppContext.getFormattedString(StringRes.s8, getPartyName(feed, 202), activityName);
                    } else if (feed.getTransactionStatus() == 30) {


                        text = AppContext.getFormattedString(StringRes.y8, activityName);

                    } else if (feed.getTransactionStatus() == 40) {


                        text = AppContext.getFormattedString(StringRes.v8, activityName);
                    }


                } else if (transaction.getType() == 77) {
                    // Type 77 chooses between two templates by whether any activity steps exist.
                    if (!ListUtils.isEmpty(feed.getActivityTransactionSteps())) {
                        text = AppContext.getFormattedString(StringRes.bg, activityName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.Pf, activityName);
                    }
                } else {

                    text = ActionTypeFactory.instance.forType(transaction.getType()).buildLabel(MepClientInternal.getApplication(), feed).asText();
                }


            }


        } else if (item == 1225) {


            // Type 1225 requires a transaction; non-zero types use getActionMessage with code 202.
            if (feed.getTransaction().getType() != 0) {

                text = getActionMessage(feed, 202);

            } else {

                // Type 0 joins the name, the step-action message and the transaction name with
                // single spaces.
                text = String.format("%1$s %2$s %3$s", userName, getTransactionSummary(feed), feed.getTransaction().getName());
            }


        } else if (item == 1227) {


            // A missing transaction is treated as type 0 and goes to the factory.
            Transaction metaData = feed.getTransaction();


            int transactionType;

            if (metaData != null) {
                transactionType = metaData.getType();
            } else {
                transactionType = 0;
            }


            // Non-zero types choose a template by type and by whether an expiration date is set.
            if (transactionType != 0) {


                String itemName = metaData.getName();


                long expirationDate = feed.getTransactionExpirationDate();

                int type = metaData.getType();

                boolean isNoDate = DateFormatter.isUnset(expirationDate);


                // The formatted date is stored in text first and then passed as the first template
                // argument.
                if (!isNoDate) {

                    text = TimeFormatter.format(expirationDate, false);
                }


                // Example: type 10 with a set date formats R1 with the date and the item name;
                // without a date V1 gets the item name alone.
                if (type == 10) {

                    if (isNoDate) {
                        text = AppContext.getFormattedString(StringRes.V1, itemName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.R1, text, itemName);
                    }

                } else if (type == 20) {

                    if (isNoDate) {
                        text = AppContext.getFormattedString(StringRes.I, itemName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.E, text, itemName);
                    }

                } else if (type == 50) {

                    if (isNoDate) {
                        text = AppContext.getFormattedString(StringRes.Tc, itemName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.Pc, text, itemName);
                    }

                } else if (type == 75) {

                    if (isNoDate) {
                        text = AppContext.getFormattedString(StringRes.G8, itemName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.C8, text, itemName);
                    }

                } else if (type == 77) {

                    if (isNoDate) {
                        text = AppContext.getFormattedString(StringRes.Xf, itemName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.Tf, text, itemName);
                    }

                } else {

                    text = ActionTypeFactory.instance.forType(transactionType).buildLabel(MepClientInternal.getApplication(), feed).asText();
                }


            } else {

                // Type 0, including a missing transaction, asks the factory for type 0.
                text = ActionTypeFactory.instance.forType(transactionType).buildLabel(MepClientInternal.getApplication(), feed).asText();

            }

        } else if (item == 1229) {

            // Type 1229 requires a transaction for its name.
            text = AppContext.getFormattedString(StringRes.UI, userText, feed.getTransaction().getName());


        } else if (item == 1235) {


            // Type 1235 reads the owner from the activity transaction and the name and type from
            // the feed's transaction.
            Transaction flowModel2 = feed.getActivityTransaction();


            Transaction flowModel = feed.getTransaction();


            if (flowModel == null) {
                return "";
            }


            String itemName = flowModel.getName();


            // A null owner takes the ru form below.
            BoardUser linked = flowModel2.getOwnerUser();


            String type;

            // Type 77 uses the mx label; others use the transaction's type name.
            if (flowModel.getType() == 77) {

                type = AppContext.getString(StringRes.mx);
            } else {

                type = BinderActionUtil.getTransactionName(flowModel, false);

            }


            // uu when the owner is the current user, ru otherwise.
            if (linked != null && linked.isCurrentUser()) {


                text = AppContext.getFormattedString(StringRes.uu, type, itemName);

            } else {
                text = AppContext.getFormattedString(StringRes.ru, type, itemName);

            }


        } else if (item == 1237) {


            // Type 1237 returns at once when there is no transaction.
            Transaction transaction = feed.getTransaction();

            if (transaction == null) {
                return "";
            }

            // buildPartyLine picks VK or TK by transaction type.
            text = buildPartyLine(userText, transaction, feed, context);


        } else if (item == 1310) {


            // Types 1310, 1320 and 1321 use fixed strings with no name.
            text = context.getString(StringRes.nc);

        } else if (item == 1320) {


            text = context.getString(StringRes.kc);

        } else if (item == 1321) {


            text = context.getString(StringRes.jc);

        } else if (item == 270 || item == 1202) {


            // Types 270 and 1202 include the event title only when it is non-empty.
            String eventTitle = feed.getEventTitle();

            if (!TextUtils.isEmpty(eventTitle)) {
                text = AppContext.getFormattedString(StringRes.nL, userName, eventTitle);
            } else {
                text = AppContext.getFormattedString(StringRes.mL, userName);
            }


        } else if (item == 272) {


            // Type 272 includes the extra text only when it is non-empty.
            String extraText = feed.getExtraText();

            if (!TextUtils.isEmpty(extraText)) {
                text = AppContext.getFormattedString(StringRes.eL, userName, extraText);
            } else {
                text = AppContext.getFormattedString(StringRes.dL, userName);
            }


        } else if (item == 500) {


            // Type 500 iterates the affected users, so the list must not be null.
            List<BoardUser> linked = feed.getEffectedUsers();

            List<String> names = getParticipantNames(feed);


            // Stays true for an empty list, so a non-invitation with no affected users takes the
            // pending branch.
            boolean allPending = true;

            // Stops at the first member whose invite is not pending.
            for (BoardUser member : linked) {
                if (!member.isInvitePending()) {
                    allPending = false;
                    break;
                }
            }


            // Non-invitation feeds whose members are all pending list the member names only,
            // without the actor.
            if (!feed.isInvitation() && allPending) {

                String joined = String.join(", ", names);

                // One name uses sJ; any other count uses xJ.
                if (names.size() == 1) {
                    text = context.getString(StringRes.sJ, joined);
                } else {
                    text = context.getString(StringRes.xJ, joined);
                }

            } else {

                BoardUser actor = feed.getActor();

                BoardUser first = feed.getFirstEffectedUser();

                // When the actor differs from the first affected user by id, that user is named;
                // otherwise PK names only the actor.
                if (actor != null && first != null && !Objects.equals(actor.getUserId(), first.getUserId())) {

                    // User type 100 uses the single recipient name; others list all participants.
                    if (first.getUserType() == 100) {
                        text = context.getString(StringRes.qi, userName, getRecipientName(feed));
                    } else {
                        text = context.getString(StringRes.wi, userName, String.join(", ", getParticipantNames(feed)));
                    }

                } else {
                    text = context.getString(StringRes.PK, userName);
                }
            }


        } else if (item == 501) {


            text = AppContext.getFormattedString(StringRes.QK, userName);


        } else if (item == 502) {


            List<String> names = getParticipantNames(feed);

            text = context.getString(StringRes.MK, userName, String.join(", ", names));


        } else if (item == 503) {


            text = AppContext.getFormattedString(StringRes.rK, userName);


        } else if (item == 504) {


            // Types 504 and 505 name only the first affected user.
            text = AppContext.getFormattedString(StringRes.Li, userName, getFirstItemName(feed));


        } else if (item == 505) {


            text = AppContext.getFormattedString(StringRes.jL, userName, getFirstItemName(feed));


        } else if (item == 506) {


            // Type 506 picks a template by the first affected user's kind; a missing user uses dK.
            BoardUser linked = feed.getFirstEffectedUser();

            if (linked != null) {

                // Team members are checked before external users.
                if (linked.isTeamMember()) {
                    text = AppContext.getFormattedString(StringRes.gK, userName, getFirstItemName(feed));
                } else if (linked.isExternalUser()) {
                    // External users use eK when verified, fK otherwise.
                    text = AppContext.getFormattedString(linked.isVerified() ? StringRes.eK : StringRes.fK, userName, getFirstItemName(feed));
                } else {
                    text = AppContext.getFormattedString(StringRes.dK, userName, getFirstItemName(feed));
                }

            } else {
                text = AppContext.getFormattedString(StringRes.dK, userName, getFirstItemName(feed));
            }


        } else if (item == 700) {


            // Types 700 to 703 append the feed's action text to the actor's name.
            text = AppContext.getFormattedString(StringRes.kK, userName, feed.getActionText());


        } else if (item == 701) {


            text = AppContext.getFormattedString(StringRes.oL, userName, feed.getActionText());


        } else if (item == 702 || item == 703) {


            // 702 and 703 share one template.
            text = AppContext.getFormattedString(StringRes.vK, userName, feed.getActionText());


        } else if (item == 800) {


            // Types 800 to 806 use the meeting topic.
            text = AppContext.getFormattedString(StringRes.Fi, userName, feed.getMeetTopic());

        } else if (item == 801) {


            text = AppContext.getFormattedString(StringRes.Di, userName, feed.getMeetTopic());

        } else if (item == 802) {


            text = AppContext.getFormattedString(StringRes.zi, userName, feed.getMeetTopic());

        } else if (item == 803) {


            text = AppContext.getFormattedString(StringRes.yi, userName, feed.getMeetTopic());

        } else if (item == 804) {


            // Type 804 omits the actor's name.
            text = AppContext.getFormattedString(StringRes.Ai, feed.getMeetTopic());

        } else if (item == 805) {


            text = context.getString(StringRes.KA, userName, feed.getMeetTopic());

        } else if (item == 806) {


            text = AppContext.getFormattedString(StringRes.QG, userName, feed.getMeetTopic());

        } else if (item == 1200) {


            // Type 1200 needs a signature file; its status picks the template.
            Binder2 transaction = feed.getFeedSignatureFile();

            String fileName = SignatureFormatter.getFileName(feed);


            int status = transaction.getStatus();


            // Status 0 gives text only when the signee is done; otherwise empty.
            if (status == 0) {


                // getGetSignatureSignee must not be null on this path.
                if (feed.getGetSignatureSignee().isDone()) {

                    text = AppContext.getFormattedString(StringRes.fJ, userText, fileName);
                }


            } else if (status == 20) {


                // Ordered signing names the first signee's actor, resolving roles with code 203
                // against the owner board's latest workflow.
                if (transaction.isSignByOrder()) {

                    User actor = transaction.getSignees().get(0).getActor();


                    String partyName = actor.isCurrentUser() ? AppContext.getString(StringRes.yL) : DisplayNameUtils.getFullName(actor);

                    if (actor.isRole()) {

                        // An empty role label keeps the yL or full name.
                        String partyRole = resolveTemplateVar(feed, actor.getUserId(), 203);

                        if (!TextUtils.isEmpty(partyRole)) partyName = partyRole;
                    }


                    text = AppContext.getFormattedString(StringRes.k9, partyName, fileName);

                } else {


                    // Unordered signing collects distinct actors as in type 1208, but tolerates an
                    // empty signee list.
                    List<Submission> actors = transaction.getSignees();


                    List<User> signees = new ArrayList<>();

                    boolean self = false;
                    for (Submission signee : actors) {


                        User actor = signee.getActor();


                        if (!signees.contains(actor)) signees.add(actor);

                        if (actor.isCurrentUser()) {

                            self = true;
                        }


                    }


                    // Lh is the name when there are no signees.
                    String partyName = AppContext.getString(StringRes.Lh);


                    // Role labels use code 203 here, unlike type 1208 which uses 202.
                    if (!signees.isEmpty()) {


                        User first = signees.get(0);

                        String fallbackName = self ? AppContext.getString(StringRes.yL) : DisplayNameUtils.getFullName(first);


                        if (first.isRole()) {


                            // An empty label falls back to yL when the current user signs, else
                            // the first signee's full name.
                            partyName = TransactionMessages.resolveTemplateVar(feed, first.getUserId(), 203);

                            if (TextUtils.isEmpty(partyName)) {
                                partyName = fallbackName;
                            }

                        } else {
                            partyName = fallbackName;
                        }
                    }


                    // Zero or one signee uses k9, two use j9, more use g9 with the rest counted.
                    if (signees.size() <= 1) {
                        text = AppContext.getFormattedString(StringRes.k9, partyName, fileName);
                    } else if (signees.size() == 2) {


                        text = AppContext.getFormattedString(StringRes.j9, partyName, fileName);
                    } else {
                        text = AppContext.getFormattedString(StringRes.g9, partyName, signees.size() - 1, fileName);
                    }
                }


            } else if (status == 30) {


                // Status 30 names the actor only for self-signed files.
                if (feed.isFeedSelfSign()) {

                    text = AppContext.getFormattedString(StringRes.fJ, userText, fileName);

                } else {

                    text = AppContext.getFormattedString(StringRes.q9, fileName);
                }


            } else if (status == 40) {


                // Status 40 names the actor when signees exist; otherwise only the file.
                if (transaction.getSignees() != null && !transaction.getSignees().isEmpty()) {


                    text = AppContext.getFormattedString(StringRes.pK, userText, fileName);

                } else {
                    text = AppContext.getFormattedString(StringRes.n9, fileName);


                }
            }


        } else if (item == 1201) {


            // Type 1201 names only the actor.
            text = AppContext.getFormattedString(StringRes.wK, userText);


        } else if (item == 1204) {


            // Type 1204 treats a missing file like a zero due date.
            Binder2 flowFile = feed.getFeedSignatureFile();


            long date;

            if (flowFile != null) {


                date = flowFile.getDueDate();
            } else {
                date = 0;
            }


            // Zero due date uses eF with the actor.
            if (date == 0) {
                text = AppContext.getFormattedString(StringRes.eF, userText);

            } else {

                String itemName;

                // A non-zero but unset date uses the qG string in place of a formatted date.
                if (DateFormatter.isUnset(date)) {


                    itemName = AppContext.getString(StringRes.qG);
                } else {

                    itemName = TimeFormatter.format(date, false);
                }

                // An active actor gets Qy with the date only; otherwise HK names the actor.
                if (feed.isActorActive()) {
                    text = AppContext.getFormattedString(StringRes.Qy, itemName);
                } else {

                    text = AppContext.getFormattedString(StringRes.HK, userName, itemName);

                }


            }


        } else if (item == 1205) {


            // Type 1205 with no file leaves empty text.
            Binder2 flowFile = feed.getFeedSignatureFile();


            if (flowFile != null) {

                long date = flowFile.getDueDate();

                // An unset due date drops the date argument.
                if (DateFormatter.isUnset(date)) {
                    text = AppContext.getFormattedString(StringRes.x9, flowFile.getName());
                } else {
                    String itemName = TimeFormatter.format(date, false);
                    text = AppContext.getFormattedString(StringRes.u9, itemName, flowFile.getName());
                }
            }


        } else {


            // Any feed type not handled above uses the Jv string.
            text = context.getString(StringRes.Jv);

        }


        // Branches with no matching sub-case return the starting empty string.
        return text;


    }


    /**
     * Returns the message of the first step's action whose user matches the first step log's user.
     * When that message is empty it formats a7 with the actor's full name and the action's
     * fallback text. Any missing list or no match gives empty text.
     */
    public static String getTransactionSummary(Feed feed) {

        String message = "";


        if (feed != null) {

            // Steps, logs and actions must all be non-empty before any match is tried.
            List<Transaction.TransactionStep> steps = feed.getTransactionSteps();

            if (!ListUtils.isEmpty(steps)) {
                // Only the first log entry is compared.
                List<Transaction.TransactionStepLog> stepLogs = feed.getTransactionStepLogs();

                if (!ListUtils.isEmpty(stepLogs)) {
                    List<Transaction.Action> actions = steps.get(0).getActions();
                    if (!ListUtils.isEmpty(actions)) {
                        // The first matching action wins; later matches are ignored.
                        Transaction.TransactionStepLog stepLog = stepLogs.get(0);
                        for (Transaction.Action action : actions) {
                            // Actions without a user id are skipped.
                            if (action.userId != null && action.userId.equals(stepLog.getUserId())) {
                                // A non-empty message is returned as is.
                                if (!TextUtils.isEmpty(action.message)) {
                                    return action.message;
                                }
                                // A null fallback becomes the empty starting message.
                                String fallback = action.fallback != null ? action.fallback : message;
                                return AppContext.getContext().getString(StringRes.a7, DisplayNameUtils.getUserFullName(feed.getActor()), fallback);
                            }
                        }
                    }
                }
            }
        }

        // Reached when nothing matched or a list was empty.
        return "";

    }


    /**
     * Status line for a binder row: the message of its inner board's last feed.
     */
    public static String getBillStatus(UserBinder item) {
        String billing;


        Board board = item.getInnerBoard();

        // The board must have a last feed for buildStatusMessage to read.
        Feed feed = board.getLastFeed();

        // Inbox boards pass true, so a transaction-enabled actor is named from the group manager's
        // current user.
        billing = TransactionMessages.buildStatusMessage(feed, board.isInbox());
        return billing;
    }


    /**
     * One line naming the user and a labelled object: a signature file uses the b9 label with VK;
     * a transaction of type 10 or 20 uses VK, any other type TK, both with getCounterpartyLabel.
     * Other objects give empty text.
     */
    public static String buildPartyLine(String user, BaseObject flowModel2, Feed feed, Context context) {

        String message = "";

        // Null gives empty text.
        if (flowModel2 == null) return message;


        // Checked by runtime type, so the object must be a Binder2 or a Transaction to produce
        // text.
        if (flowModel2 instanceof Binder2) {


            message = context.getString(StringRes.VK, user, context.getString(StringRes.b9), ((Binder2) flowModel2).getName());


        } else if (flowModel2 instanceof Transaction) {

            Transaction flowModel = (Transaction) flowModel2;


            // Only types 20 and 10 share VK with signature files.
            if (flowModel.getType() == 20 || flowModel.getType() == 10) {

                // The label comes from the feed, not from the passed object.
                message = context.getString(StringRes.VK, user, getCounterpartyLabel(feed), flowModel.getName());
            } else {

                message = context.getString(StringRes.TK, user, getCounterpartyLabel(feed), flowModel.getName());


            }
        }


        return message;


    }


    /**
     * Line naming the user and the feed's object label, with UK or SK chosen from the workflow
     * step or transaction type.
     */
    public static String buildActionLine(String user, Feed feed, Context context) {

        String message = "";


        if (feed == null) {
            return message;
        }


        // A workflow step takes precedence over a transaction.
        WorkflowStep transactionStep = feed.getWorkflowStep();


        if (transactionStep != null) {


            // Step types 40, 41 and 50 use UK; other step types use SK.
            if (transactionStep.getType() == 40
                    || transactionStep.getType() == 41
                    || transactionStep.getType() == 50) {


                message = context.getString(StringRes.UK, user, getCounterpartyLabel(feed));
            } else {

                message = context.getString(StringRes.SK, user, getCounterpartyLabel(feed));
            }


        } else {
            Transaction wf = feed.getTransaction();
            // Transaction types 10 and 20 use UK; others use SK.
            if (wf != null) {

                if (wf.getType() == 10
                        || wf.getType() == 20) {


                    message = context.getString(StringRes.UK, user, getCounterpartyLabel(feed));
                } else {

                    message = context.getString(StringRes.SK, user, getCounterpartyLabel(feed));
                }


            } else if (feed.getFeedSignatureFile() != null) {


                // Signature-file feeds use UK; a feed with none of the three gives empty text.
                message = context.getString(StringRes.UK, user, getCounterpartyLabel(feed));
            }


        }


        return message;

    }


    /**
     * Single-party text: the user's name, role label or yL plus a template chosen by transaction
     * type and action code. Unknown types ask the action-type factory for a template id; an id of
     * 0 gives empty text.
     */
    public static String buildSinglePartyText(Feed feed, Transaction transaction, User user, int type) {


        String name;

        // Uses the user's own current-user flag, unlike the pair and multi versions which take a
        // caller-computed flag.
        if (user.isCurrentUser()) {

            name = AppContext.getString(StringRes.yL);
        } else {
            name = DisplayNameUtils.getFullName(user);
        }

        // A non-empty role label replaces the name.
        if (user.isRole()) {

            String roleName = resolveTemplateVar(feed, user.getUserId(), type);

            if (!TextUtils.isEmpty(roleName)) {
                name = roleName;
            }
        }


        // The transaction must not be null.
        int transactionType = transaction.getType();

        String providerName = transaction.getProviderName();

        String transactionTypeName = transaction.getName();


        int key;

        // provider-specific templates, except for Jumio
        if (transactionType == 78 && !"Jumio".equalsIgnoreCase(providerName)) {

            // Type 78 from any provider other than the one excluded above takes its template from
            // the factory, keyed by provider name and action code.
            ActionTypeFactory factory = ActionTypeFactory.instance;

            // A template id of 0 skips formatting and returns empty text.
            key = factory.forType(transactionType).buildTemplate(MepClientInternal.getApplication(), providerName, type).getStringId();

            if (key != 0) {

                // The template resolves a type name from the transaction, passed before the party
                // name.
                String typeName = factory.forType(transactionType).buildTemplate(MepClientInternal.getApplication(), providerName, type).resolveType(transaction).getTypeName();

                // Code 202 also passes the transaction name; 203 and 204 pass the type name and
                // party name.
                if (type == 202) {
                    return AppContext.getFormattedString(key, typeName, name, transactionTypeName);
                }
                if (type == 203) {
                    return AppContext.getFormattedString(key, typeName, name);
                }
                if (type == 204) {
                    return AppContext.getFormattedString(key, typeName, name);
                }
            }

        } else if (type == 202) {

            // Types 10, 20, 75, 40, 50 and 77 use fixed resources; type 78 from the excluded
            // provider also arrives here and uses the factory.
            if (transactionType == 10) {
                key = StringRes.x1;
            } else if (transactionType == 20) {
                key = StringRes.v;
            } else if (transactionType == 75) {
                key = StringRes.s8;
            } else if (transactionType == 40) {
                key = StringRes.ih;
            } else if (transactionType == 50) {
                key = StringRes.Fc;
            } else if (transactionType == 77) {
                key = StringRes.Lf;
            } else {
                // Other types ask the factory for a template id with the provider name and action
                // code.
                key = ActionTypeFactory.instance.forType(transactionType).buildTemplate(MepClientInternal.getApplication(), providerName, type).getStringId();
            }

            // Code 202 passes the party name and transaction name.
            if (key != 0) {
                return AppContext.getFormattedString(key, name, transactionTypeName);
            }

        } else if (type == 203) {

            if (transactionType == 10) {
                key = StringRes.v1;
            } else if (transactionType == 20) {
                key = StringRes.t;
            } else if (transactionType == 75) {
                key = StringRes.k8;
            } else if (transactionType == 40) {
                key = StringRes.gh;
            } else if (transactionType == 50) {
                key = StringRes.Dc;
            } else if (transactionType == 77) {
                key = StringRes.Jf;
            } else {
                key = ActionTypeFactory.instance.forType(transactionType).buildTemplate(MepClientInternal.getApplication(), providerName, type).getStringId();
            }

            // Codes 203 and 204 pass only the party name.
            if (key != 0) {
                return AppContext.getFormattedString(key, name);
            }

        } else if (type == 204) {

            if (transactionType == 10) {
                key = StringRes.w1;
            } else if (transactionType == 20) {
                key = StringRes.u;
            } else if (transactionType == 75) {
                key = StringRes.l8;
            } else if (transactionType == 40) {
                key = StringRes.hh;
            } else if (transactionType == 50) {
                key = StringRes.Ec;
            } else if (transactionType == 77) {
                key = StringRes.Kf;
            } else {
                key = ActionTypeFactory.instance.forType(transactionType).buildTemplate(MepClientInternal.getApplication(), providerName, type).getStringId();
            }

            if (key != 0) {
                return AppContext.getFormattedString(key, name);
            }
        }


        // Also reached for action codes other than 202, 203 and 204.
        return "";
    }


    /**
     * Actor label: B0 when the actor is not among the board's current or deleted users, ay when
     * active, otherwise the actor's full name. Null becomes empty text.
     */
    public static String getMembershipText(Context context, Feed feed) {


        Board board = feed.getOwner();
        // Deleted users are appended to the list returned by getUsers before the lookup.
        List<BoardUser> users = board.getUsers();


        // Former members still count as members, so they get their name rather than B0.
        users.addAll(board.getDeletedUsers());

        String text;


        // Membership uses the list's contains, so BoardUser equality decides.
        if (!users.contains(feed.getActor())) {

            text = context.getString(StringRes.B0);
        } else if (feed.isActorActive()) {

            text = context.getString(StringRes.ay);
        } else {

            text = DisplayNameUtils.getActorFullName(feed);
        }

        // Guards against a null full name.
        if (text == null) {

            text = "";
        }

        return text;

    }


    /**
     * Name of the first affected user: a role's value from the owning board's latest workflow, yL
     * for the current user, otherwise the feed title. No affected user gives empty text.
     */
    public static String getCounterpartyText(Context context, Feed feed) {


        String text;


        BoardUser linked = feed.getFirstEffectedUser();

        if (linked == null) {
            return "";
        }


        Context base = AppContext.getContext();


        // Roles are checked before the current-user test.
        if (linked.isRole()) {


            // Uses the owner's latest workflow, the same source resolveTemplateVar uses for codes
            // other than 202.
            Workflow workflow = feed.getOwner().getLatestWorkflow();


            text = WorkflowUtil.getVariableValue(base, workflow, linked.getUserId());


        } else if (linked.isCurrentUser()) {

            text = AppContext.getString(StringRes.yL);
        } else {
            // Other users are named by the feed title rather than by their own name.
            text = DisplayNameUtils.getFeedTitle(feed);
        }


        return text;

    }


    // Calculations

    public static int getAmount(Feed feed) {


        if (feed == null) return 0;


        int count = 0;

        FlowItem flowItem = feed.getFlow();

        TodoItem todoItem = feed.getTodo();


        if (flowItem != null) {


            // Checked by the runtime type of the flow's base object.
            if (flowItem.getBaseObject() instanceof BinderPage) {


                BinderPage binderPage = feed.getFirstPage();


                // A flow over a page but with no first page counts 0.
                if (binderPage != null) count = binderPage.getCommentsCount();


            } else {
                // Non-page flows use their own total.
                count = flowItem.getTotalComments();


            }

        } else if (todoItem != null) {

            count = todoItem.getCommentsCount();
        }


        return count;


    }

    /**
     * Message for an action taken on a transaction step, chosen by transaction type and action
     * code. A null feed gives empty text, and the feed's transaction must not be null.
     */
    public static String getActionMessage(Feed feed, int type) {


        if (feed == null) {
            return "";
        }


        Transaction metadata = feed.getTransaction();


        // Types 10, 20, 50, 30 and 79 go to getPaymentMessage.
        int transactionType = metadata.getType();

        if (transactionType == 10 ||
                transactionType == 20 ||
                transactionType == 50 ||
                transactionType == 30 ||
                transactionType == 79) {


            // The payment path reads the activity steps instead of the step logs used below.
            return getPaymentMessage(feed, type);


        }

        // Type 80 is built by the factory with no action selected.
        if (transactionType == 80) {

            return ActionTypeFactory.instance.forType(transactionType).buildAction(MepClientInternal.getApplication(), feed, null, type).asText();

        }


        // All three lists must be non-empty; otherwise the result is empty text.
        List<Transaction.TransactionStep> steps = feed.getTransactionSteps();
        if (!ListUtils.isEmpty(steps)) {
            List<Transaction.TransactionStepLog> stepLogs = feed.getTransactionStepLogs();
            if (!ListUtils.isEmpty(stepLogs)) {
                // Only the first step and its actions are considered.
                Transaction.TransactionStep step = steps.get(0);
                List<Transaction.Action> actions = step.getActions();
                if (!ListUtils.isEmpty(actions)) {
                    // The actor's short name, replaced by ay when the actor is active.
                    String userName = getStatusText(feed);
                    if (feed.isActorActive()) {
                        userName = AppContext.getString(StringRes.ay);
                    }
                    String paymentName = metadata.getName();
                    // The first log entry's user id selects which action applies.
                    Transaction.TransactionStepLog stepLog = stepLogs.get(0);
                    // Actions are checked in list order.
                    for (Transaction.Action action : actions) {
                        // Actions without a user id or for another user are skipped.
                        if (action.userId == null || !action.userId.equals(stepLog.getUserId())) {
                            continue;
                        }

                        // Type 75 returns from the first matching action, choosing by the step
                        // type of the activity transaction's first step.
                        if (transactionType == 75) {
                            // Reads the activity transaction, which must not be null, rather than
                            // the step list above.
                            List<Transaction.TransactionStep> list = feed.getActivityTransaction().getSteps();

                            Transaction.TransactionStep step1;
                            int type1;

                            // An empty list or a null first step is treated as step type 0.
                            if (!list.isEmpty() && (step1 = list.get(0)) != null) {
                                type1 = step1.getStepType();
                            } else {
                                type1 = 0;
                            }

                            int key;

                            // Step type 20 splits on the matched step's status: 100 takes one set
                            // of templates, anything else another.
                            if (type1 == 20) {

                                if (step.getStatus() == 100) {

                                    // Code 202 returns at once with the actor and the transaction
                                    // name; 203 and 204 pick a key used with the actor only.
                                    if (type == 202) {
                                        return AppContext.getContext().getString(StringRes.wJ, userName, paymentName);
                                    }
                                    if (type == 203) {
                                        key = StringRes.uJ;
                                    } else if (type == 204) {
                                        key = StringRes.vJ;
                                    } else {
                                        key = 0;
                                    }

                                } else {

                                    if (type == 202) {
                                        return AppContext.getContext().getString(StringRes.dJ, userName, paymentName);
                                    }
                                    if (type == 203) {
                                        key = StringRes.cJ;
                                    } else if (type == 204) {
                                        key = StringRes.gJ;
                                    } else {
                                        key = 0;
                                    }
                                }

                            } else {

                                // Step types other than 20 and 30 give empty text.
                                if (type1 != 30) {
                                    return "";
                                }

                                if (type == 202) {
                                    return AppContext.getContext().getString(StringRes.cI, userName, paymentName);
                                }
                                if (type == 203) {
                                    key = StringRes.bI;
                                } else if (type == 204) {
                                    key = StringRes.hI;
                                } else {
                                    key = 0;
                                }
                            }

                            // Codes 203 and 204 format with the actor name alone.
                            return AppContext.getContext().getString(key, userName);
                        }

                        // Type 77 returns from the first matching action, split by whether the
                        // action type is ACTION_TYPE_LAUNCH.
                        if (transactionType == 77) {

                            int key;

                            // Launch actions use xI, wI or AI; other action types use QH, PH or
                            // XH.
                            if ("ACTION_TYPE_LAUNCH".equals(action.type)) {

                                if (type == 202) {
                                    return AppContext.getContext().getString(StringRes.xI, userName, paymentName);
                                }
                                if (type == 203) {
                                    key = StringRes.wI;
                                } else if (type == 204) {
                                    key = StringRes.AI;
                                } else {
                                    key = 0;
                                }

                            } else {

                                if (type == 202) {
                                    return AppContext.getContext().getString(StringRes.QH, userName, paymentName);
                                }
                                if (type == 203) {
                                    key = StringRes.PH;
                                } else if (type == 204) {
                                    key = StringRes.XH;
                                } else {
                                    key = 0;
                                }
                            }

                            // Codes 203 and 204 format with the actor name alone.
                            return AppContext.getContext().getString(key, userName);
                        }

                        // Other types ask the factory with the matched action.
                        String text = ActionTypeFactory.instance.forType(transactionType).buildAction(MepClientInternal.getApplication(), feed, action, type).asText();
                        // Empty factory text moves on to the next matching action instead of
                        // returning.
                        if (!TextUtils.isEmpty(text)) {
                            return text;
                        }
                    }

                    // After the loop, type 77 handles a manual-complete log entry for codes 203
                    // and 204; code 202 falls through to empty text.
                    if (transactionType == 77) {
                        // Only the MANUAL_COMPLETE_ACTION log type is handled.
                        if ("MANUAL_COMPLETE_ACTION".equals(stepLog.getActionType())) {
                            // The step's user is the one who completed it; the current user gets
                            // the ay string.
                            final BoardUser user = step.getUser();
                            final String completionUser;
                            if (user.isCurrentUser()) {
                                completionUser = AppContext.getString(StringRes.ay);
                            } else {
                                completionUser = DisplayNameUtils.getUserShortNameForContext(user, feed.getOwner());
                            }


                            // When the completer is the feed's actor, one name is shown; otherwise
                            // both are.
                            final BoardUser authorizer = feed.getActor();
                            if (type == 203) {
                                // Example: code 203 with completer equal to actor uses CI; a
                                // different completer uses DI with both names.
                                if (user.equals(authorizer)) {
                                    return AppContext.getFormattedString(StringRes.CI, userName);
                                }
                                return AppContext.getFormattedString(StringRes.DI, userName, completionUser);
                            }
                            if (type == 204) {
                                if (user.equals(authorizer)) {
                                    return AppContext.getFormattedString(StringRes.MI, userName);
                                }
                                return AppContext.getFormattedString(StringRes.NI, userName, completionUser);
                            }
                        }
                    } else {


                        // Other types fall back to the factory's status text for the action code.
                        String text = ActionTypeFactory.instance.forType(transactionType).buildStatus(MepClientInternal.getApplication(), feed, type).asText();
                        if (!TextUtils.isEmpty(text)) {
                            return text;
                        }
                    }


                }
            }
        }


        // Reached when no list, action or template produced text.
        return "";
    }

    /**
     * Message for the first activity step's action on a transaction of type 10, 20 or 50, with the
     * factory handling other types. Code 202 returns a template with the actor and transaction
     * name; 203 and 204 use the actor only. No activity steps give empty text.
     */
    public static String getPaymentMessage(Feed feed, int type) {


        // The activity steps gate the whole method.
        List<Transaction.TransactionStep> steps = feed.getActivityTransactionSteps();
        if (!ListUtils.isEmpty(steps)) {


            // Only the first step's first action is selected; it stays null when the step has no
            // actions.
            List<Transaction.Action> actions = steps.get(0).getActions();


            Transaction.Action selectedAction = null;

            if (actions != null && !actions.isEmpty()) {
                selectedAction = actions.get(0);
            }


            Transaction metadata = feed.getTransaction();


            int transactionType = metadata.getType();


            String paymentName = metadata.getName();


            // The actor's short name, replaced by ay when the actor is active.
            String userName = TransactionMessages.getStatusText(feed);


            if (feed.isActorActive()) {

                userName = AppContext.getString(StringRes.ay);
            }


            // Type 10 splits on the feed status reported by StepViews: 30 takes one set of
            // templates, anything else another.
            if (transactionType == 10) {

                int key;


                // Example: status 30 with code 204 formats gI with the actor.
                if (StepViews.getFeedStatus(feed) == 30) {

                    if (type == 202) {
                        return AppContext.getContext().getString(StringRes.fI, userName, paymentName);
                    }
                    if (type == 203) {
                        key = StringRes.eI;
                    } else if (type == 204) {
                        key = StringRes.gI;
                    } else {
                        key = 0;
                    }

                } else {

                    if (type == 202) {
                        return AppContext.getContext().getString(StringRes.yH, userName, paymentName);
                    }
                    if (type == 203) {
                        key = StringRes.xH;
                    } else if (type == 204) {
                        key = StringRes.zH;
                    } else {
                        key = 0;
                    }
                }


                // Codes 203 and 204 format with the actor name alone.
                return AppContext.getContext().getString(key, userName);


            }

            // Type 20 has a single template set; code 202 adds the transaction name.
            if (transactionType == 20) {


                if (type == 202) {
                    return AppContext.getContext().getString(StringRes.XG, userName, paymentName);
                }

                // Code 203 uses WG, 204 uses YG.
                int key = type == 203 ? StringRes.WG : type == 204 ? StringRes.YG : 0;

                return AppContext.getContext().getString(key, userName);


            }

            // Type 50 follows the same pattern with nJ, mJ and oJ.
            if (transactionType == 50) {


                if (type == 202) {
                    return AppContext.getContext().getString(StringRes.nJ, userName, paymentName);
                }

                int key = type == 203 ? StringRes.mJ : type == 204 ? StringRes.oJ : 0;

                return AppContext.getContext().getString(key, userName);

            }


            // Other types, including 30 and 79 when reached from getActionMessage, are built by
            // the factory with the first action, which may be null.
            String text = ActionTypeFactory.instance.forType(transactionType).buildAction(MepClientInternal.getApplication(), feed, selectedAction, type).asText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }


        }


        // Reached with no activity steps, or when the factory text is empty.
        return "";


    }

}
