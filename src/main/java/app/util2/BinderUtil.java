/*
 * Static helpers that classify boards and user binders (conversations, relations, inboxes, meets),
 * build their titles and display names, work out meet timing and join or restart eligibility, and
 * send a few requests through the SDK client. Most checks come in pairs, one taking a Board and
 * one taking a UserBinder, that apply the same rules to the two models; the UserBinder side
 * usually reads its inner board. Answers are worked out on each call from the model objects and
 * from shared singletons: MyProfileInteractorImpl for the signed-in user's organization and
 * MepCoreManager for its ACL, group, relation and group-store managers. The class holds no mutable
 * state; its fields are constants. Request methods tag each Request with a random UUID, send it
 * through AppContext's SdkClient and report the outcome through a ResultCallback.
 */
package app.util2;

import app.workspace.ConversationManager;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.RelationManager;

import android.content.Context;
import android.text.TextUtils;

import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.base.AppResources;

import listener.ChatListener;

import app.client.SdkClient;

import core.AppContext;

import app.res.FeatureFlags;

import app.core.InteractorFactory;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserRelationInteractorImpl;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.TemplateEntity;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserContact;
import app.model2.UserTeam;
import app.model2.Workflow;

import app.protocol.Request;
import app.protocol.Response;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;

import contact.ContactInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import livechat.MepClientDelegate;

public class BinderUtil {

    private static final String TAG = "BinderUtil";

    /**
     * 28,800,000 ms is 8 × 60 × 60 × 1000, eight hours. isExpired and shouldShowMeet add it to a
     * scheduled end time as a grace period, so a meet scheduled to end at 10:00 that never started
     * stays unexpired until just after 18:00.
     */
    public static final Long EIGHT_HOURS_MILLIS = 28800000L;

    /**
     * Puts members with access type three hundred before all others, then orders by sort key
     * within each group. buildMemberNames sorts with it before picking the first names, so the
     * order decides which names make a title; buildNameList drops access-type-300 members first,
     * so there only the sort key counts.
     */
    private static final Comparator<BoardUser> MEMBER_ORDER = new Comparator<BoardUser>() {
        @Override
        public int compare(BoardUser first, BoardUser second) {
            if (first.isAccessTypeThreeHundred() && !second.isAccessTypeThreeHundred()) {
                return -1;
            }
            if (!first.isAccessTypeThreeHundred() && second.isAccessTypeThreeHundred()) {
                return 1;
            }
            // Reached only when both members are on the same side of the access-type test;
            // getSortKey of the first member must not be null, since compareTo is called on it.
            return first.getSortKey().compareTo(second.getSortKey());
        }
    };

    /**
     * The checks run in a fixed order and the first match wins. A hidden board is never requested;
     * a type-one board is requested only while its latest workflow has status 10; a board with
     * none of the type flags set is requested; a relation is requested only if it has no social
     * channel; a conversation is requested. Any other type, such as an inbox or ACD board, falls
     * through to false.
     */
    public static boolean isRequestedConversation(Board board) {
        if (isHiddenConversation(board)) {
            return false;
        }
        if (board.isTypeOne()) {
            Workflow latestWorkflow = board.getLatestWorkflow();
            if (latestWorkflow == null) {
                return false;
            }
            return latestWorkflow.getStatus() == 10;
        }
        // isPlainConversation is false for relations and conversations, so those two always reach
        // the checks further down.
        if (BinderUtil.isPlainConversation(board)) {
            return true;
        }
        if (board.isRelation()) {
            return !isChannelBound(board);
        }
        if (board.isConversation()) {
            return true;
        }
        return false;
    }

    public static boolean isOpenConversation(Board board) {
        if (board == null) {
            return false;
        }

        // Null-safe, unlike isPlainConversation and isRequestedConversation, which call the board
        // directly. Type-one boards count as open here whatever their workflow status.
        return board.isConversation()
                || board.isRelation()
                || board.isTypeOne()
                || BinderUtil.isPlainConversation(board);
    }

    public static boolean isPlainConversation(Board board) {
        // True only when none of the nine type flags is set, so it picks out boards of no special
        // kind. Adding a new board type flag means adding it here, or boards of that type would be
        // treated as plain.
        return !(board.isAcd() || board.isConversation() || board.isInbox()
                || board.isRelation() || board.isSr() || board.isSubscription()
                || board.isTransaction() || board.isTypeOne() || board.isTypeTwoHundred());
    }

    public static boolean isSystemConversation(Board board) {
        // True when ConversationManager finds a member other than the signed-in user; getChatTitle
        // uses this to choose the primary-member title path.
        return ConversationManager.hasOtherMember(board);
    }

    /**
     * A board is hidden when it is inactive, when it is an inbox with a deleted guest member, or
     * when it is a conversation or an offline relation whose owner or other member is missing or
     * deleted. Deletion is checked twice for each person: on the board record and on the directory
     * record that resolveUser finds.
     */
    public static boolean isHiddenConversation(Board board) {
        if (board == null) {
            return false;
        }
        if (board.isInactive()) {
            return true;
        }
        if (hasSpecialMember(board)) {
            return true;
        }

        if (board.isConversation()) {
            BoardUser owner = board.getOwner();
            BoardUser forwardOwner = BinderUtil.findOwner(board);
            // resolveUser looks up the group store by display name, so a member still active on
            // the board but deleted in the directory also hides the board.
            return (owner == null || owner.isBoardUserDeleted() || resolveUser(owner).isDeleted()
                    || forwardOwner == null || forwardOwner.isBoardUserDeleted() || resolveUser(forwardOwner).isDeleted());
        }
        if (board.isRelation()) {
            // An online social channel is kept visible even when its owner or peer has been
            // deleted.
            if (isOnlineChannel(board)) {
                return false;
            }
            BoardUser owner = board.getOwner();
            BoardUser forwardOwner = BinderUtil.findOwner(board);
            return (owner == null || owner.isBoardUserDeleted() || resolveUser(owner).isDeleted()
                    || forwardOwner == null || forwardOwner.isBoardUserDeleted() || resolveUser(forwardOwner).isDeleted());
        }

        return false;
    }

    /**
     * The board's owner must not be null. When the signed-in user owns the board the other member
     * is returned instead, so the result is the person the user is talking to; it can still be
     * null when findOwner finds no other member.
     */
    public static BoardUser getPrimaryMember(Board board) {
        BoardUser owner = board.getOwner();
        if (owner.isSignedInUser()) {
            return BinderUtil.findOwner(board);
        }
        return owner;
    }

    /** The other member of a relation (one-to-one) board: the first member that is not this user; null if none. */
    public static BoardUser getRelationPeer(Board board) {
        if (board == null) {
            return null;
        }
        // Filtered users are scanned in list order; in a board with several other members only the
        // first is returned.
        for (BoardUser user : board.getUsersFiltered(true)) {
            if (!user.isMyself()) {
                return user;
            }
        }
        return null;
    }

    /** The topic a call started from a board gets: the board's title. */
    public static String getMeetTopic(Board board) {
        return getDisplayTitle(board);
    }

    /**
     * Only inboxes can have a special member: one who has been deleted from the board and is a
     * guest. isHiddenConversation treats such inboxes as hidden.
     */
    public static boolean hasSpecialMember(Board board) {
        if (!board.isInbox()) {
            return false;
        }
        for (BoardUser deletedUser : board.getDeletedUsers()) {
            if (deletedUser.isGuest()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Users are matched by display name only, so two different users with the same display name
     * count as the same. Null or empty input gives false, and each element's display name must not
     * be null.
     */
    public static boolean containsMember(List<? extends User> users, User user) {
        if (users != null && users.size() > 0 && user != null) {
            for (User u : users) {
                String userDisplayName = u.getDisplayName();
                if (userDisplayName.equals(user.getDisplayName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only for inboxes with a non-null user list: true when no member is active, including the
     * case of an empty list. A non-inbox board or a null list gives false.
     */
    public static boolean isNotAnyMemberFlagged(Board board) {
        if (board.isInbox()) {
            List<BoardUser> boardUsers = board.getUsers();
            if (boardUsers != null) {
                for (BoardUser boardUser : boardUsers) {
                    if (boardUser.isActive()) {
                        return false;
                    }
                }

                return true;
            }
        }
        return false;
    }

    public static boolean isOnlineChannel(Board board) {
        if (board == null) {
            return false;
        }
        // Online means bound to a social channel with status 20 or 10 from getChannelStatus; a
        // lookup failure gives -1 and so counts as offline.
        return isChannelBound(board) && (getChannelStatus(board) == 20
                || getChannelStatus(board) == 10);
    }

    public static boolean isChannelBound(Board board) {
        return board.getSocialType() != 0;
    }

    public static boolean isChannel(Board board) {
        return isChannelBound(board);
    }

    /**
     * Status codes returned: -1 on any lookup failure, 20 when the channel's client member was
     * deleted, 0 when that member's status is 0, and 10 otherwise. For a board without a social
     * type the relation's status code is mapped instead, 200 to 0 and 100 to 10, and anything else
     * logs a warning and gives -1.
     */
    public static int getChannelStatus(Board board) {
        if (BinderUtil.isChannelBound(board)) {
            BinderInfo channel = MepCoreManager.getInstance().getRelationManager().findChannel(board);
            if (channel == null) {
                return -1;
            }
            // The client member is the board's default relation member; without one the status
            // can't be worked out, so -1 is returned after a warning.
            BoardUser clientUser = RelationManager.findDefaultRelation(board);
            if (clientUser == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", board.getUniqueId());
                return -1;
            }
            // The deleted check comes before the status check, so a deleted member with status 0
            // still gives 20.
            if (clientUser.isBoardUserDeleted()) {
                return 20;
            }
            if (clientUser.getStatus() == 0) {
                return 0;
            }
            return 10;
        }
        // A board without a social type still goes through findChannel; a null result logs the
        // warning below with relation=null.
        BinderInfo info = MepCoreManager.getInstance().getRelationManager().findChannel(board);
        if (info != null) {
            int statusCode = info.getStatusCode();
            if (statusCode == 200) {
                return 0;
            }
            if (statusCode == 100) {
                return 10;
            }
        }
        Log.w(TAG, "Get channel[id={}] status failed, relation={}", board.getUniqueId(), info);
        return -1;
    }

    public static boolean isNotGuestAndTeamEnabled() {
        // Both conditions are read on every call: the signed-in organization user must not be a
        // guest, and the group settings must have teams enabled.
        return !MyProfileInteractorImpl.getInstance().getOrganization().isGuest() &&
                MepCoreManager.getInstance().getGroupManager().getSettings().isTeamEnabled();
    }

    public static boolean canAddUserInChat(Board board) {
        // The chat listener is fetched, but adding users is always allowed
        ((MepClientDelegate) AppRegistry.getLiveChatDelegate()).getCustomChatListener();

        boolean canAddUser = true;

        Log.d(TAG, "canAddUserInChat: result={}", canAddUser);
        return canAddUser;
    }

    public static boolean isVisibleMeet(UserBinder binder) {
        return ConversationManager.isSharedBoard(binder, MyProfileInteractorImpl.getInstance().getOrganization().isGuest());
    }

    /**
     * Same mapping as getChannelStatus (-1, 20, 0, 10, then 200 to 0 and 100 to 10), with the
     * channel and default member looked up from the user binder instead of a board.
     */
    public static int getMeetChannelStatus(UserBinder binder) {
        if (BinderUtil.hasMeetChannel(binder)) {
            BinderInfo channel = MepCoreManager.getInstance().getRelationManager().findChannelOf(binder);
            if (channel == null) {
                return -1;
            }
            BoardUser clientUser = RelationManager.findDefaultRelationOf(binder);
            if (clientUser == null) {
                Log.w(TAG, "Get channel[id={}] status failed, no client member", binder.getBoardId());
                return -1;
            }
            if (clientUser.isBoardUserDeleted()) {
                return 20;
            }
            if (clientUser.getStatus() == 0) {
                return 0;
            }
            return 10;
        }
        BinderInfo info = MepCoreManager.getInstance().getRelationManager().findChannelOf(binder);
        if (info != null) {
            int statusCode = info.getStatusCode();
            if (statusCode == 200) {
                return 0;
            }
            if (statusCode == 100) {
                return 10;
            }
        }
        Log.w(TAG, "Get channel[id={}] status failed, relation={}", binder.getBoardId(), info);
        return -1;
    }

    /**
     * Gives the invited time of the board's default relation member, or 0 when the relation can't
     * be resolved or has no default member; 0 therefore also stands for "no timestamp" to callers.
     */
    public static long getChannelTimestamp(Board board) {
        if (RelationManager.canResolveRelation(board)) {
            BoardUser boardUser = RelationManager.findDefaultRelation(board);
            if (boardUser != null) {
                return boardUser.getInvitedTime();
            }
        }
        return 0;
    }

    public static boolean isUnscheduled(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // A scheduled start time of 0 marks a meet with no schedule, such as an instant meet;
        // getMeetStartTime and getMeetEndTime then use the actual start time.
        return binder.getScheduledStartTime() == 0;
    }

    public static long getMeetSortTime(UserBinder binder) {
        // Sorting uses the same start time the UI shows, so canRestartMeet orders ended meets by
        // their actual start, because ended meets are expired.
        return getMeetStartTime(binder);
    }

    /**
     * For meets: the actual start once started, otherwise the creation time. For other binders the
     * first positive value among last feed time, inner board update time and binder update time is
     * used; for example a chat with no feeds (0) whose board was updated at 500 gives 500. The
     * inner board must not be null when the first fallback is reached.
     */
    public static long getMeetEffectiveTime(UserBinder binder) {
        long result = 0;
        if (binder.isMeet()) {
            if (binder.isMeetStarted()) {
                result = binder.getMeetStartTime();
            } else {
                result = binder.getCreatedTime();
            }
        } else {
            result = binder.getLastFeedTimestamp();
            if (result <= 0) {
                result = binder.getInnerBoard().getUpdatedTime();
            }
            if (result <= 0) {
                result = binder.getUpdatedTime();
            }
        }

        return result;
    }

    public static boolean isEnabledUnlessGuest(boolean enabled) {
        // The flag passed in is forced to false for guest organization users.
        return !MyProfileInteractorImpl.getInstance().getOrganization().isGuest() && enabled;
    }

    public static boolean isLiveMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // Only the owner sees a live meet, and only before it starts, while it is no exception
        // meet and is within eight hours of its scheduled end.
        return binder.isOwner() && !binder.isMeetStarted()
                && !binder.isExceptionMeet() && isNotExpired(binder);
    }

    public static boolean isJoinAvailable(UserBinder binder, boolean isInvitedBy) {
        if (binder == null) {
            return false;
        }
        if (binder.isExceptionMeet()) {
            return false;
        }

        // Either test is enough: an RSVP status of 10 from the dismiss-ignoring lookup, or a
        // binder status of 0. Exception meets are excluded first.
        return binder.getRsvpStatusIgnoreDismiss(isInvitedBy) == 10 || binder.getStatus() == 0;
    }

    public static boolean isSharedMeet(UserBinder binder) {
        // Archived binders count as shared unless their board type is 100.
        return binder.isArchive() && !binder.isBoardType100();
    }

    public static boolean isMultiMember(UserBinder userBinder) {
        // Counts the total member number the binder reports, so the signed-in user counts; exactly
        // one member gives false.
        return userBinder != null && userBinder.getTotalMembers() > 1;
    }

    public static boolean isUpcomingMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        // An RSVP status of 20 excludes the meet before the owner checks, so an owner with that
        // status doesn't see it as upcoming either.
        if (binder.getRsvpStatus() == 20) {
            return false;
        }

        return binder.isOwner() && !binder.isMeetStarted() && !binder.isMeetEnded();
    }

    /**
     * Owners may edit any meet that is still open for join. Other users must also be on the inner
     * board, as board user or member, and the meet must not be recurring. An RSVP status of 20
     * blocks editing for everyone.
     */
    public static boolean isEditableMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.getRsvpStatus() == 20) {
            return false;
        }
        if (binder.isOwner()) {
            return isMeetOpenForJoin(binder);
        } else {
            // The inner board must not be null here; either self entry is enough to continue.
            if (binder.getInnerBoard().getSelfBoardUser() == null && binder.getInnerBoard().getSelfMember() == null) {
                return false;
            }
            if (binder.isRecurringMeet()) {
                return false;
            }
            return isMeetOpenForJoin(binder);
        }
    }

    public static boolean isInviteable(UserBinder binder) {
        // isCallInProgress is true only for owners of open meets, which isEditableMeet already
        // covers, so the result matches isEditableMeet.
        return isCallInProgress(binder) || isEditableMeet(binder);
    }

    public static boolean isEditableRecurring(UserBinder binder) {
        if (binder == null || !binder.isOwner()) {
            return false;
        }

        return isMeetOpenForJoin(binder);
    }

    public static boolean isCallInProgress(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.isOwner()) {
            return isMeetOpenForJoin(binder);
        }
        return false;
    }

    /**
     * The shared rule for owner actions: not started, not an exception meet, and not expired under
     * isExpired's eight-hour grace.
     */
    private static boolean isMeetOpenForJoin(UserBinder binder) {
        return binder != null && !binder.isMeetStarted()
                && !binder.isExceptionMeet() && isNotExpired(binder);
    }

    /**
     * The checks run in order: exception meet, expired, vendor service type two, and then only an
     * owner of a meet not yet started may join. Unlike isLiveMeet, a non-owner never gets true
     * here.
     */
    public static boolean isJoinable(UserBinder userBinder) {
        if (userBinder == null) {
            return false;
        }
        if (userBinder.isExceptionMeet()) {
            return false;
        }
        if (isExpired(userBinder)) {
            return false;
        }
        if (userBinder.isVendorServiceTypeTwo()) {
            return false;
        }

        return userBinder.isOwner() && !userBinder.isMeetStarted();
    }

    public static boolean isOnlineMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // Same rule as isOnlineChannel: bound to a social channel with status 20 or 10 from
        // getMeetChannelStatus, where -1 counts as offline.
        return hasMeetChannel(binder) && (getMeetChannelStatus(binder) == 20
                || getMeetChannelStatus(binder) == 10);
    }

    /**
     * Applies filters in order, each giving false: vendor type two, exception meet, expired, RSVP
     * status 20, and (unless ignoreDismiss) not join-available. A started meet that passes them is
     * shown. A meet not started and not ended is shown only in the case worked out below.
     */
    public static boolean shouldShowMeet(UserBinder userBinder, boolean ignoreDismiss, boolean isInvitedBy) {
        if (userBinder == null) {
            return false;
        }
        if (userBinder.isVendorServiceTypeTwo()) {
            return false;
        }
        if (userBinder.isExceptionMeet()) {
            return false;
        }
        if (isExpired(userBinder)) {
            return false;
        }
        if (userBinder.getRsvpStatusIgnoreDismiss(isInvitedBy) == 20) {
            return false;
        }
        if (!ignoreDismiss && !isJoinAvailable(userBinder, isInvitedBy)) {
            return false;
        }

        if (userBinder.isMeetStarted()) {
            return true;
        }

        if (!userBinder.isMeetEnded()) {
            // Example: a JBH meet starting in 20 minutes gives 1,200,000 ≤ 1,800,000, so it
            // qualifies; a start already past gives a negative difference and qualifies too, as
            // long as end plus eight hours is still ahead.
            long startMillis = userBinder.getScheduledStartTime();
            long endMillis = userBinder.getScheduledEndTime();
            long now = System.currentTimeMillis();
            boolean isJbhMeet = userBinder.isJbhMeet();
            boolean shouldDisplay = isJbhMeet && startMillis - now <= 1800000 // 半小时之内
                    && (endMillis + EIGHT_HOURS_MILLIS) > now;

            // Stays true unless meet rooms are enabled and some participant is the signed-in user;
            // with meet rooms off it is always true, so the last condition below always passes.
            boolean allParticipantsDisabled = true;
            if (AppRegistry.isMeetRoomEnabled()) {
                allParticipantsDisabled = true;
                for (BoardUser bu : userBinder.getParticipants()) {
                    if (bu.isSignedInUser()) {
                        allParticipantsDisabled = false;
                        break;
                    }
                }
            }

            // Owners never take this path; the owner's upcoming meets are handled by
            // isUpcomingMeet. When ignoreDismiss is false, isJoinAvailable has already passed
            // above, so the last clause holds.
            if (shouldDisplay && !userBinder.isOwner() && (allParticipantsDisabled || ignoreDismiss || isJoinAvailable(userBinder, isInvitedBy))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signed-in user may write in the board: access type 200 or above, unless it is hidden.
     */
    public static boolean canWrite(Board board) {
        if (board == null) {
            return false;
        }
        // The access-type threshold comes first, so hidden checks, with their directory lookups,
        // run only for boards with write access.
        return (board.getAccessType() >= 200) && !isHiddenConversation(board);
    }

    public static boolean canWriteMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        // Same rule as canWrite: access type 200 or more and not hidden by isHiddenMeet.
        return (binder.getAccessType() >= 200) && !isHiddenMeet(binder);
    }

    public static boolean isGroupOrChannel(Board board) {
        // Relations are always included; other boards only when ConversationManager allows showing
        // them to the user, with the guest flag of the signed-in organization.
        return board != null && (board.isRelation() || isVisibleToCurrentUser(board));
    }

    public static boolean isSpecialMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        
        return binder.isConversation() || binder.isRelation() || binder.isBoardType100()
                || binder.isRegularBoard();
    }

    /**
     * Mirrors the board version: hidden gives false; board type 100 needs its workflow at status
     * 10; regular boards are requested; relations only without a meet channel; conversations are
     * requested; all else is not.
     */
    public static boolean isRequestedConversation(UserBinder userBinder) {
        if (isHiddenMeet(userBinder)) {
            return false;
        }
        if (userBinder.isBoardType100()) {
            Workflow latestWorkflow = userBinder.getWorkflow();
            if (latestWorkflow == null) {
                return false;
            }
            return latestWorkflow.getStatus() == 10;
        }
        if (userBinder.isRegularBoard()) {
            return true;
        }
        if (userBinder.isRelation()) {
            return !hasMeetChannel(userBinder);
        }
        if (userBinder.isConversation()) {
            return true;
        }
        return false;
    }

    /**
     * Expired means ended, or not started with the scheduled end more than eight hours in the
     * past. A scheduled end of 0 gives 28,800,000 ms, which is below any current clock, so a meet
     * that never started and has no end time counts as expired.
     */
    public static boolean isExpired(UserBinder binder) {
        if (binder.isMeetEnded()) { // 结束的 meet 已过期
            return true;
        }
        long floaterPeriod = EIGHT_HOURS_MILLIS;
        if (!binder.isMeetStarted() && binder.getScheduledEndTime() + floaterPeriod < System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    /**
     * Restart needs a scheduled meet that has ended, hosted by the signed-in user, whose scheduled
     * end is still ahead. The binder's own entry in userBinderList decides the final answer, so
     * the list should contain the series' meets including this one.
     */
    public static boolean canRestartMeet(UserBinder binder, List<UserBinder> userBinderList) {
        if (isUnscheduled(binder) || !binder.isMeetEnded() || !binder.getHost().isSignedInUser()
                || binder.getScheduledEndTime() <= System.currentTimeMillis()) { // schedule meet 未过期时才允许重启 meet
            return false;
        }
        Log.d(TAG, "isMeetCanRestart topic = {}", binder.getMeetTopic());

        boolean isSameDay = false;
        if (!DateFormatter.isSameDay(binder.getMeetStartTime(), binder.getScheduledStartTime())) {
            Log.d(TAG, "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}", DateFormatter.format(binder.getMeetStartTime()),
                    DateFormatter.format(binder.getScheduledStartTime()));
            // The calendar keeps the scheduled end's time of day and takes the year, month and day
            // of the actual start. Example: actual start on the 3rd at 23:30 and scheduled end at
            // 01:00 give 01:00 on the 3rd, which is compared against now.
            Calendar meetStartCalendar = Calendar.getInstance();
            meetStartCalendar.setTimeInMillis(binder.getMeetStartTime());

            Calendar meetEndCalendar = Calendar.getInstance();
            meetEndCalendar.setTimeInMillis(binder.getScheduledEndTime());
            meetEndCalendar.set(meetStartCalendar.get(Calendar.YEAR), meetStartCalendar.get(Calendar.MONTH), meetStartCalendar.get(Calendar.DATE));
            if (binder.isRecurringMeet() && meetEndCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                Log.d(TAG, "isMeetCanRestart meet's schedule date is not today and meet is past the today's schedule end time");
                // 重复会议当天的非今日跨天会议已结束，不能再重启
                return false;
            }
        } else {
            isSameDay = true;
        }

        List<UserBinder> meetStartedList = new ArrayList<>();
        List<UserBinder> todayMeetList = new ArrayList<>();
        // One pass collects meets scheduled on the day of the actual start and the ended meets. It
        // stops with false as soon as another meet is running, or a meet on that day is still
        // waiting to start.
        for (UserBinder repeatMeet : userBinderList) {
            if (repeatMeet == null) {
                continue;
            }
            if (DateFormatter.isSameDay(binder.getMeetStartTime(), repeatMeet.getScheduledStartTime())) {
                todayMeetList.add(repeatMeet);
            }
            if (repeatMeet.isMeetStarted()) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is started ", repeatMeet.getMeetTopic());
                // 同时存在其他已开始的会议，不能再重启
                return false;
            } else if (repeatMeet.isMeetEnded()) {
                meetStartedList.add(repeatMeet);
            } else if (DateFormatter.isSameDay(binder.getMeetStartTime(), repeatMeet.getScheduledStartTime())) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is scheduled ", repeatMeet.getMeetTopic());
                return false;
            }
        }
        // With no ended meet in the list, even the binder itself is absent as ended, so nothing
        // can be restarted.
        if (meetStartedList.isEmpty()) {
            return false;
        } else {
            if (binder.isRecurringMeet() && !isSameDay && todayMeetList.isEmpty()) {
                Log.d(TAG, "isMeetCanRestart no today's schedule time's meet ({})", binder.getMeetTopic());
                return false;
            }
            // On a same-day recurring meet, an actual end before the scheduled start means the
            // meet ran early and isn't restarted.
            if (binder.isRecurringMeet() && binder.getMeetEndTime() < binder.getScheduledStartTime() && isSameDay) {
                Log.d(TAG, "isMeetCanRestart meet ({}) is ended before schedule start time", binder.getMeetTopic());
                return false;
            }
            // 找最近一个已结束的（按照会议实际开始时间）
            Collections.sort(meetStartedList, (o1, o2) -> compareMeetStartTime(o1, o2));
            // Ended meets are expired, so getMeetSortTime uses their actual start times. The
            // binder must be the latest of them: with ended meets started at 9:00, 11:00 and
            // 14:00, only the 14:00 one may restart. equals on UserBinder decides the match.
            if (binder.equals(meetStartedList.get(meetStartedList.size() - 1))) {
                // 是最后一个已结束会议，可以继续重启
                Log.d(TAG, "isMeetCanRestart meet ({}) is the last ended meet and show restart", binder.getMeetTopic());
                return true;
            } else {
                return false;
            }
        }
    }

    private static int compareMeetStartTime(UserBinder o1, UserBinder o2) {
        // Long.compare avoids the overflow that subtracting two long timestamps and casting to int
        // could cause.
        return Long.compare(getMeetSortTime(o1), getMeetSortTime(o2));
    }

    /**
     * Reopening needs a scheduled meet that isn't an exception meet, and either binder status 10
     * with RSVP 0 or RSVP 30, with the RSVP read ignoring dismissal. It then must not be expired.
     */
    public static boolean canReopenMeet(UserBinder binder) {
        if (binder == null || binder.isExceptionMeet()) {
            return false;
        }
        if (binder.getScheduledStartTime() <= 0) { // 未安排时间的即时 meet 不可重启
            return false;
        }
        int rsvpStateValue = binder.getRsvpStatusIgnoreDismiss(true);
        if ((binder.getStatus() == 10 && rsvpStateValue == 0)
                || rsvpStateValue == 30) {
            return isNotExpired(binder);
        }

        return false;
    }

    public static boolean isNotExpired(UserBinder binder) {
        return !isExpired(binder);
    }

    public static boolean isAutoJoinable(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        // A recurring meet with status 10 and RSVP 0 is auto-joinable even when this occurrence
        // has expired; other meets must still be within the eight-hour grace.
        if (binder.getStatus() == 10 && binder.getRsvpStatus() == 0) {
            if (binder.isRecurringMeet()) {
                return true;
            }
            return isNotExpired(binder);
        }

        return false;
    }

    /**
     * Same rule as isHiddenConversation, using the binder's host and the other member of its inner
     * board: inactive, an inbox with a deleted guest, or a conversation or offline relation whose
     * host or other member is missing or deleted.
     */
    public static boolean isHiddenMeet(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.isInactive()) {
            return true;
        }
        if (hasSpecialMemberOfMeet(binder)) {
            return true;
        }

        if (binder.isConversation()) {
            BoardUser host = binder.getHost();
            BoardUser forwardOwner = findOwnerOfMeet(binder);
            return (host == null || host.isBoardUserDeleted() || resolveUser(host).isDeleted()
                    || forwardOwner == null || forwardOwner.isBoardUserDeleted() || resolveUser(forwardOwner).isDeleted());
        } else if (binder.isRelation()) {
            if (isOnlineMeet(binder)) {
                return false;
            }
            BoardUser host = binder.getHost();
            BoardUser forwardOwner = findOwnerOfMeet(binder);
            return (host == null || host.isBoardUserDeleted() || resolveUser(host).isDeleted()
                    || forwardOwner == null || forwardOwner.isBoardUserDeleted() || resolveUser(forwardOwner).isDeleted());
        }
        return false;
    }

    public static boolean isConversationFeatureEnabled() {
        // With no ACL manager loaded the feature is treated as enabled.
        if (MepCoreManager.getInstance().getAclManager() != null) {
            return MepCoreManager.getInstance().getAclManager().isConversationEnabled();
        } else {
            return true;
        }
    }

    /**
     * Like hasSpecialMember, but it reads deleted users through the inner board and treats a null
     * list as no special member.
     */
    public static boolean hasSpecialMemberOfMeet(UserBinder binder) {
        if (!binder.isInbox()) {
            return false;
        }
        List<BoardUser> boardUsers = binder.getInnerBoard().getDeletedUsers();
        if (boardUsers == null) {
            return false;
        }
        for (BoardUser deletedUser : boardUsers) {
            if (deletedUser.isGuest()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemMeet(UserBinder binder) {
        return ConversationManager.isRelationBoard(binder);
    }

    /**
     * Only for inboxes: true when no member is both active and not deleted, which includes an
     * empty member list. getUsers must not return null here.
     */
    public static boolean areAllMembersSettled(Board board) {
        if (!board.isInbox()) {
            return false;
        }
        List<BoardUser> boardUsers = board.getUsers();
        for (BoardUser boardUser : boardUsers) {
            if (boardUser.isActive() && !boardUser.isDeleted()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isVisibleToCurrentUser(Board board) {
        return ConversationManager.canShowBoard(board, MyProfileInteractorImpl.getInstance().getOrganization().isGuest());
    }

    /**
     * Same lookup as findPeerContact, from the binder: the primary member for an active
     * organization, otherwise the latest deleted transaction member from before the binder became
     * inactive, else the host. A group-store entry under that display name replaces the user when
     * there is one.
     */
    public static User findPeerContactOfMeet(UserBinder binder) {
        User peerCandidate;
        if (MyProfileInteractorImpl.getInstance().getOrganization().isActive()) {
            peerCandidate = ConversationManager.findPrimaryMemberOf(binder);
        } else {
            if (binder.isInactive()) {
                peerCandidate = findLatestMemberBefore(binder.getInactiveTime(),
                        binder.getInnerBoard().getDeletedTransactionUsers());
            } else {
                peerCandidate = null;
            }

            if (peerCandidate == null) {
                peerCandidate = binder.getHost();
            }
        }
        if (peerCandidate == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", binder.getUniqueId());
            return null;
        }

        // The group store is keyed by display name; when it has an entry the richer BinderInfo is
        // returned in place of the board member.
        BinderInfo info = MepCoreManager.getInstance().getGroupStore().getGroupInfo(peerCandidate.getDisplayName());
        if (info != null) {
            return info;
        }

        return peerCandidate;
    }

    public static BoardUser getPrimaryMemberOfMeet(UserBinder binder) {
        BoardUser host = binder.getHost();
        return host.isSignedInUser() ? findOwnerOfMeet(binder) : host;
    }

    /**
     * For an active signed-in organization the peer comes from ConversationManager. Otherwise, for
     * an inactive board, the latest deleted transaction member created before the board went
     * inactive is used, and the owner is the last fallback. A null peer logs a warning and gives
     * null.
     */
    public static User findPeerContact(Board board) {
        User peerCandidate;
        if (MyProfileInteractorImpl.getInstance().getOrganization().isActive()) {
            peerCandidate = ConversationManager.findPrimaryMember(board);
        } else {
            if (board.isInactive()) {
                peerCandidate = findLatestMemberBefore(board.getInactiveTime(),
                        board.getDeletedTransactionUsers());
            } else {
                peerCandidate = null;
            }
            if (peerCandidate == null) {
                peerCandidate = board.getOwner();
            }
        }
        if (peerCandidate == null) {
            Log.w(TAG, "Can not find peer from my relation conversation(id={})", board.getUniqueId());
            return null;
        }

        BinderInfo info = MepCoreManager.getInstance().getGroupStore().getGroupInfo(peerCandidate.getDisplayName());
        if (info != null) {
            return info;
        }

        return peerCandidate;
    }

    /**
     * Picks the member created most recently but strictly before inactiveTime. Example:
     * inactiveTime 100 and members created at 40, 90 and 100 give the one at 90, since 100 is not
     * before 100. On equal times the earlier list entry is kept.
     */
    private static BoardUser findLatestMemberBefore(long inactiveTime,
            List<BoardUser> users) {
        BoardUser candidate = null;
        for (BoardUser user : users) {
            if (user.getCreatedTime() >= inactiveTime) {
                continue;
            }

            if (candidate == null || candidate.getCreatedTime() < user.getCreatedTime()) {
                candidate = user;
            }
        }

        return candidate;
    }

    public static BoardUser findActiveMemberOfMeet(UserBinder binder) {
        Board board = binder.getInnerBoard();
        return findActiveMember(board);
    }

    /**
     * Looks for the first guest that is neither the signed-in user nor hidden, first among current
     * users and then among inactive users; null if there is none. getChatTitle uses this to name
     * an inbox after the person in it.
     */
    public static BoardUser findActiveMember(Board board) {
        List<BoardUser> users = board.getUsers();
        for (BoardUser user : users) {
            if (user.isSignedInUser()) {
                continue;
            }
            if (user.isHidden()) {
                continue;
            }
            if (user.isGuest()) {
                return user;
            }
        }

        List<BoardUser> inactiveUsers = board.getInactiveUsers();
        for (BoardUser user : inactiveUsers) {
            if (user.isSignedInUser()) {
                continue;
            }
            if (user.isHidden()) {
                continue;
            }
            if (user.isGuest()) {
                return user;
            }
        }

        return null;
    }

    public static BoardUser findOwnerOfMeet(UserBinder binder) {
        Board board = binder.getInnerBoard();
        return findOwner(board);
    }

    public static BoardUser findOwner(Board board) {
        // The board's "owner" here is whatever other member ConversationManager finds, not the
        // board's owner field; getPrimaryMember relies on that difference.
        return ConversationManager.findOtherMember(board);
    }

    public static boolean hasMeetChannel(UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    public static long getMeetChannelTimestamp(UserBinder binder) {
        // Binder form of getChannelTimestamp: the default relation member's invited time, or 0
        // when the relation can't be resolved or has no such member.
        if (RelationManager.isRelationResolvable(binder)) {
            BoardUser boardUser = RelationManager.findDefaultRelationOf(binder);
            if (boardUser != null) {
                return boardUser.getInvitedTime();
            }
        }
        return 0;
    }

    /**
     * Checks whether newUser is among the contacts. Keys are compared in a fixed order per
     * contact: emails when both are present, else display names when both are present, else ids
     * when both are present. Example: same email on both sides matches even if the names differ; a
     * blank email on either side moves the test to names.
     */
    public static boolean containsSameMember(List<ContactInfo<?>> contactInfos, BoardUser newUser) {
        if (newUser == null) {
            return false;
        }

        final int size = contactInfos.size();
        String newEmail = newUser.getEmail();
        String newDisplayName = newUser.getDisplayName();
        // For group-type users, the group id stands in for the display name, so it is compared
        // with the contact's getUserId.
        if (newUser.isGroupType()) {
            // getStatistics must not return null for a group-type user.
            UserTeam store = newUser.getStatistics();
            newDisplayName = store.getGroupId();
        }
        String newUserId = newUser.getId();
        for (int i = 0; i < size; i++) {
            ContactInfo contactInfo = contactInfos.get(i);
            if (contactInfo == null) {
                continue;
            }

            String email = contactInfo.getEmail();
            // getUserId on ContactInfo is compared with the member's display name; object ids are
            // only read when the contact wraps a BaseObject.
            String displayName = contactInfo.getUserId();
            String userId = null;
            Object object = contactInfo.getObject();
            if (object instanceof BaseObject) {
                userId = ((BaseObject) object).getId();
            }

            if (TextUtils.isEmpty(newEmail) || TextUtils.isEmpty(email)) {
                if (TextUtils.isEmpty(newDisplayName) || TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(newUserId) && !TextUtils.isEmpty(userId)
                            && TextUtils.equals(newUserId, userId)) {
                        return true;
                    }
                } else if (TextUtils.equals(newDisplayName, displayName)) {
                    return true;
                }
            } else if (TextUtils.equals(newEmail, email)) {
                return true;
            }
        }

        return false;
    }

    /** Some of the picked contacts are members of the binder. */
    public static boolean containsBinderMembers(List<BoardUser> binderMembers, List<ContactInfo<?>> contacts) {
        if (binderMembers == null || contacts == null) {
            return false;
        }
        for (ContactInfo<?> contact : contacts) {
            if (containsSameItem(binderMembers, contact)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror of containsSameMember: looks for the contact among board users, with the same key
     * order of email, then display name (the group id for groups), then id. Null users in the list
     * are skipped; a null list throws.
     */
    public static boolean containsSameItem(List<BoardUser> users, ContactInfo newUser) {
        if (newUser == null) {
            return false;
        }
        final int size = users.size();
        String newEmail = newUser.getEmail();
        String newDisplayName = newUser.getUserId();
        String newUserId = null;
        Object object = newUser.getObject();
        if (object instanceof BaseObject) {
            newUserId = ((BaseObject) object).getId();
        }
        for (int i = 0; i < size; i++) {
            BoardUser user = users.get(i);
            if (user == null) {
                continue;
            }

            String email = user.getEmail();
            String displayName = user.getDisplayName();
            if (user.isGroupType()) {
                UserTeam store = user.getStatistics();
                displayName = store.getGroupId();
            }
            String userId = user.getId();

            if (TextUtils.isEmpty(newEmail) || TextUtils.isEmpty(email)) {
                if (TextUtils.isEmpty(newDisplayName) || TextUtils.isEmpty(displayName)) {
                    if (!TextUtils.isEmpty(newUserId) && !TextUtils.isEmpty(userId)
                            && TextUtils.equals(newUserId, userId)) {
                        return true;
                    }
                } else if (TextUtils.equals(newDisplayName, displayName)) {
                    return true;
                }
            } else if (TextUtils.equals(newEmail, email)) {
                return true;
            }

        }

        return false;
    }

    /**
     * A two-way match: every picked contact must match a member, and every visible member that is
     * a group or not the signed-in user must match a contact. Example: members me, Ann and Bob
     * with contacts Ann and Bob give true; adding Cy to the contacts gives false. A null argument
     * gives true.
     */
    public static boolean allItemsMatched(List<BoardUser> users,
            List<ContactInfo<?>> newContacts) {
        if (users == null || newContacts == null) {
            return true;
        }

        for (ContactInfo info : newContacts) {
            if (!containsSameItem(users, info)) {
                return false;
            }
        }

        for (BoardUser user : users) {
            if ((user.isGroupType() || !user.isSignedInUser()) && !user.isHidden() /*隐藏的可忽略*/) {
                if (!containsSameMember(newContacts, user)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * One user is named only when it is the signed-in user, such as a chat with oneself. With more
     * users the list is sorted in place with MEMBER_ORDER and the short names of the first three
     * visible users that are groups or not the signed-in user are joined with ", ". An empty
     * result falls back to the no-member resource string.
     */
    private static String buildMemberNames(List<BoardUser> users) {
        String name = "";
        if (users.size() == 1) {
            BoardUser boardUser = users.get(0);
            if (boardUser != null && boardUser.isSignedInUser()) {
                name = DisplayNameUtils.getUserShortName(boardUser);
            }
        } else {
            int count = 0;
            Collections.sort(users, MEMBER_ORDER);
            for (BoardUser boardUser : users) {
                if (boardUser != null && !boardUser.isHidden()) {
                    String partName = DisplayNameUtils.getUserShortName(boardUser);
                    if (boardUser.isGroupType() || !boardUser.isSignedInUser()) {
                        if (TextUtils.isEmpty(name)) {
                            name = String.format("%s", partName);
                        } else {
                            name = String.format("%s, %s", name, partName);
                        }
                        count++;
                    }
                    // The count is checked after each name is added, so exactly three names at
                    // most; with five other members the title holds the first three in sort order.
                    if (count >= 3) {
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = AppResources.getString(StringRes.no_member_name);
        }
        return name;
    }

    /**
     * Starts with the owner's full name and appends up to two others, since index runs 0 and 1.
     * The signed-in user, anyone with the owner's display name, access-type-300 members and hidden
     * members are left out. Example: owner Ann with Bob, Cy and Di gives "Ann, Bob, Cy". owner
     * must not be null.
     */
    private static String buildNameList(User owner, List<BoardUser> members) {
        ArrayList<BoardUser> users = new ArrayList<>(members.size());
        for (BoardUser member : members) {
            if (!member.isSignedInUser() && !member.getDisplayName().equals(owner.getDisplayName())
                    && !member.isAccessTypeThreeHundred() && !member.isHidden()) {
                users.add(member);
            }
        }
        Collections.sort(users, MEMBER_ORDER);
        StringBuilder fullNames = new StringBuilder();
        fullNames.append(DisplayNameUtils.getFullName(owner));
        int index = 0;
        while (index < users.size() && index <= 1) {
            fullNames.append(", ").append(DisplayNameUtils.getFullName(users.get(index)));
            index++;
        }

        return fullNames.toString();
    }

    /**
     * Titles are tried in order: the ACD routing channel's name, the inbox title, a name list for
     * resolvable relations and system conversations, and otherwise the board name or member names.
     * Only the last three paths get a social-type suffix; the ACD and inbox returns leave early
     * without it.
     */
    public static String getChatTitle(Board board) {
        Context context = AppResources.getContext();
        String titileName = "";
        if (board == null) {
            return titileName;
        }
        if (board.isAcd()) {
            TemplateEntity templateEntity = MepChannelUtil.findChannelById(board.getRoutingChannel());
            if (templateEntity != null) {
                return templateEntity.getName();
            }
        }
        if (board.isInbox()) {
            User self = MyProfileInteractorImpl.getInstance().getOrganization();
            // A signed-in organization user that is missing or not active sees the group's default
            // title for every inbox. When no active guest is found the inbox falls through to the
            // paths below.
            if (self == null || !self.isActive()) {
                String title = MepCoreManager.getInstance().getGroupManager().getSettings().getDefaultTitle();
                return title;
            }
            BoardUser other;
            other = findActiveMember(board);
            if (other != null) {
                return DisplayNameUtils.getFullName(other)
                        + " (" + context.getString(StringRes.inbox_label) + ")";
            }
        }
        if (RelationManager.canResolveRelation(board)) {
            User peer;
            // Local boards take the primary member straight from the board; others go through
            // findPeerContact, which may return a group-store entry. The owner is the fallback
            // when both give null.
            if (board.isLocal()) {
                peer = BinderUtil.getPrimaryMember(board);
            } else {
                peer = BinderUtil.findPeerContact(board);
            }
            if (peer == null) {
                peer = board.getOwner();
            }
            titileName = buildNameList(peer, board.getUsers());
        } else if (isSystemConversation(board)) {
            User primaryMember = BinderUtil.getPrimaryMember(board);
            if (primaryMember == null) {
                primaryMember = MyProfileInteractorImpl.getInstance().getOrganization();
            }
            titileName = buildNameList(primaryMember, board.getUsers());
        } else {
            // Conversations and relations never use the stored name. Other boards use it unless it
            // is empty. A conversation named "Chat" or with two members or fewer is titled by
            // member names, so a four-member conversation named "Design" keeps "Design".
            String feedName = board.isConversation() || board.isRelation() ? "" : board.getName();
            boolean isDefaultName = "Conversation".equalsIgnoreCase(feedName) || "Chat".equalsIgnoreCase(feedName)
                    || "New Chat".equalsIgnoreCase(feedName);
            if (TextUtils.isEmpty(feedName) || (board.isConversation() && (isDefaultName || board.getMembersCount() <= 2))) {
                titileName = buildMemberNames(board.getUsers());
            } else {
                titileName = feedName;
            }
        }
        // Social types 10, 30 and 20 append their own label in brackets; any other value leaves
        // the title as built.
        if (board.getSocialType() == 10) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_10_label) + ")";
        } else if (board.getSocialType() == 30) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_30_label) + ")";
        } else if (board.getSocialType() == 20) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_20_label) + ")";
        }
        return titileName;
    }

    /**
     * Binder form of getChatTitle with the same order of cases. It counts members through
     * getTotalMembers and builds member names only when the inner board exists; otherwise the
     * binder's display name is kept, even when it is empty.
     */
    public static String getMeetTitle(UserBinder userBinder) {
        Context context = AppResources.getContext();
        String titileName = "";
        if (userBinder == null) {
            return titileName;
        }

        if (userBinder.isAcd()) {
            TemplateEntity templateEntity = MepChannelUtil.findChannelById(userBinder.getRoutingChannel());
            if (templateEntity != null) {
                return templateEntity.getName();
            }
        }
        if (userBinder.isInbox()) {
            User self = MyProfileInteractorImpl.getInstance().getOrganization();
            if (self == null || !self.isActive()) {
                String title = MepCoreManager.getInstance().getGroupManager().getSettings().getDefaultTitle();
                return title;
            }
            BoardUser other = findActiveMemberOfMeet(userBinder);
            if (other != null) {
                return DisplayNameUtils.getFullName(other)
                        + " (" + context.getString(StringRes.inbox_label) + ")";
            }
        }
        if (RelationManager.isRelationResolvable(userBinder)) {
            User peer;
            if (userBinder.isLocal()) {
                peer = BinderUtil.getPrimaryMemberOfMeet(userBinder);
            } else {
                peer = BinderUtil.findPeerContactOfMeet(userBinder);
            }
            if (peer == null) {
                peer = userBinder.getHost();
            }

            titileName = buildNameList(peer, userBinder.getInnerBoard().getUsers());
        } else if (isSystemMeet(userBinder)) {
            User primaryMember = BinderUtil.getPrimaryMemberOfMeet(userBinder);

            if (primaryMember == null) {
                primaryMember = MyProfileInteractorImpl.getInstance().getOrganization();
            }
            titileName = buildNameList(primaryMember, userBinder.getInnerBoard().getUsers());
        } else {
            String feedName = userBinder.isConversation() || userBinder.isRelation() ? "" : userBinder.getDisplayName();
            boolean isDefaultName = "Conversation".equalsIgnoreCase(feedName) || "Chat".equalsIgnoreCase(feedName)
                    || "New Chat".equalsIgnoreCase(feedName);
            titileName = feedName;
            if ((TextUtils.isEmpty(feedName) || (userBinder.isConversation() && (isDefaultName || userBinder.getTotalMembers() <= 2)))
                    && userBinder.getInnerBoard() != null) {
                titileName = buildMemberNames(userBinder.getInnerBoard().getUsers());
            }
        }
        int socialType = userBinder.getSocialType();
        if (socialType == 10) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_10_label) + ")";
        } else if (socialType == 30) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_30_label) + ")";
        } else if (socialType == 20) {
            titileName = titileName + " (" + context.getString(StringRes.social_type_20_label) + ")";
        }
        return titileName;
    }

    /** The chat's title, as getChatTitle gives it for the chat's board. */
    public static String getBinderName(UserBinder binder) {
        // Titles come from the inner board, so the getBinderTopic and getBinderTitle wrappers
        // below give the same string.
        return binder == null ? "" : getChatTitle(binder.getInnerBoard());
    }

    public static String getBinderTopic(UserBinder binder) {
        return getBinderName(binder);
    }

    public static String getBinderTitle(UserBinder binder) {
        return getBinderName(binder);
    }

    public static String getBoardTitle(Board board) {
        return getChatTitle(board);
    }

    /** The binder of the user's entry may only be read. */
    public static boolean isReadOnlyBinder(UserBinder binder) {
        return binder != null && binder.isReadOnly();
    }

    /** The peer of a one-to-one (relation) conversation. */
    public static BoardUser getPeer(UserBinder binder) {
        return binder == null ? null : getRelationPeer(binder.getInnerBoard());
    }

    /** The window (ms, -1 none) in which a message may be edited: the join-time setting. */
    public static long getEditPermission(ChatListener chatListener) {
        return getEarliestJoinTime(chatListener);
    }

    /** The window (ms, -1 none) in which a message may be deleted: the repeat-time setting. */
    public static long getDeletePermission(ChatListener chatListener) {
        return getEarliestRepeatTime(chatListener);
    }

    /** The window (ms, -1 none) in which a message may be replied to: the end-time setting. */
    public static long getReplyPermission(ChatListener chatListener) {
        return getEarliestEndTime(chatListener);
    }

    /** Members may react to the board's messages: they may write in it and it isn't blocked. */
    public static boolean isReactionEnabled(String boardId) {
        // The Board is built from the id alone, so the checks run on whatever state that Board
        // reports for that id.
        return !TextUtils.isEmpty(boardId) && canChat(new Board(boardId));
    }

    /** The signed-in user may write in the board: not read-only and its access lets them write. */
    public static boolean canChat(Board board) {
        return board != null && !isReadOnly(board) && canWrite(board);
    }

    /** A restricted board (created restricted, like temporary boards): no actions tab. */
    public static boolean isRestricted(UserBinder binder) {
        // Reads the "is_restricted" flag from the binder's board; a missing board gives false.
        return binder != null && binder.getBoard() != null && binder.getBoard().getBoolean("is_restricted");
    }

    /** A one-to-one chat bound to a social channel. */
    public static boolean isPeerChannel(UserBinder binder) {
        return binder != null && binder.getSocialType() != 0 && getPeer(binder) != null;
    }

    public static boolean containsUser(List<BoardUser> users, User user) {
        return containsMember(users, user);
    }

    public static boolean isCurrentUserLoggedIn() {
        return AppRegistry.isLoggedIn();
    }

    public static String getDisplayTitle(Board board) {
        return getChatTitle(board);
    }

    public static String formatPhoneNumber(String number) {
        return formatMeetingNumber(number);
    }

    /** The board was made inactive (no new meets are added to it). */
    public static boolean isInactiveBinder(Board board) {
        return board != null && board.isInactive();
    }

    /** The board also lists its deleted members (those deactivated in the org). */
    public static boolean includesDeletedMembers(Board board) {
        return board != null && board.getBoolean("include_deleted_members");
    }

    /** The signed-in user may only read the board. */
    public static boolean isReadOnly(Board board) {
        return board != null && board.isReadOnly();
    }

    public static boolean isReadOnly(String boardId) {
        return !TextUtils.isEmpty(boardId) && isReadOnly(new Board(boardId));
    }

    /** A meeting the signed-in user was invited to (someone else hosts it). */
    public static boolean isInvitedMeet(UserBinder binder) {
        return binder != null && binder.isMeet() && !binder.isBinderOwner();
    }

    /** Sending into a chat with people outside the org asks for a confirmation first. */
    public static boolean needsSendConfirmation(UserBinder chat) {
        return chat != null && chat.isExternal();
    }

    /**
     * Relations and channel-bound boards are named as the owner's short name plus "+" plus the
     * first guest's short name, or just the trailing "+" when there is no guest. Conversations put
     * the signed-in host first, or the host first when the other member is a guest, and otherwise
     * the other member first. Inboxes use the signed-in user's short name; all else wraps the chat
     * title.
     */
    public static String getConversationName(Board board) {
        String chatMeetName;

        Context context = AppResources.getContext();
        User self = MyProfileInteractorImpl.getInstance().getOrganization();

        boolean isChannelBound = isChannelBound(board);
        if (board.isRelation() || isChannelBound) {
            // getOwner must not be null on this path.
            String allMemberName = board.getOwner().getShortName() + "+";

            List<BoardUser> boardUserList = board.getUsers();
            for (User user : boardUserList) {
                if (user.isGuest()) {
                    allMemberName = allMemberName + user.getShortName();
                    break;
                }
            }
            chatMeetName = context.getString(StringRes.members_meet_format, allMemberName);
        } else {
            if (board.isConversation()) {
                User host = board.getOwner();
                // findOwner gives the other member; it must not be null here, since its guest flag
                // is read straight away.
                User other = BinderUtil.findOwner(board);

                String allMemberName;
                if (other.isGuest()) {
                    allMemberName = host.getShortName() + "+" + other.getShortName();
                } else if (host.isSignedInUser()) {
                    allMemberName = host.getShortName() + "+" + other.getShortName();
                } else {
                    allMemberName = other.getShortName() + "+" + host.getShortName();
                }

                chatMeetName = context.getString(StringRes.members_meet_format, allMemberName);
            } else if (board.isInbox()) {
                chatMeetName = context.getString(StringRes.members_meet_format, self.getShortName());
            } else {
                chatMeetName = context.getString(StringRes.title_meet_format, getChatTitle(board));
            }
        }
        return chatMeetName;
    }

    /**
     * Uses the same default-name rule as getChatTitle on the feed's board name: empty, or a
     * conversation named "Conversation", "Chat" or "New Chat", or with two members or fewer, gets
     * member names. The feed's board reference must not be null.
     */
    public static String getConversationTitle(Feed feed) {
        if (feed == null) {
            return "";
        }
        String boardName = feed.getBoardName();
        boolean isShowOwnerName = "Conversation".equalsIgnoreCase(boardName) || "Chat".equalsIgnoreCase(boardName)
                || "New Chat".equalsIgnoreCase(boardName);
        Board board = feed.getUserboardReference();
        if (TextUtils.isEmpty(boardName) || (board.isConversation() && (isShowOwnerName || board.getMembersCount() <= 2))) {
            return buildMemberNames(board.getUsers());
        } else {
            return boardName;
        }
    }

    /**
     * Binder form of getConversationName with the same cases and name order, using the binder's
     * host and the inner board's users; the final case wraps getMeetTitle.
     */
    public static String getMeetDisplayName(UserBinder binder) {
        Context context = AppResources.getContext();
        User self = MyProfileInteractorImpl.getInstance().getOrganization();

        String chatMeetName;
        boolean isChannelBound = hasMeetChannel(binder);
        if (binder.isRelation() || isChannelBound) {
            String allMemberName = binder.getHost().getShortName() + "+";
            List<BoardUser> boardUserList = binder.getInnerBoard().getUsers();
            for (User user : boardUserList) {
                if (user.isGuest()) {
                    allMemberName = allMemberName + user.getShortName();
                    break;
                }
            }
            chatMeetName = context.getString(StringRes.members_meet_format, allMemberName);
        } else {
            if (binder.isConversation()) {
                User host = binder.getHost();
                User other = findOwnerOfMeet(binder);

                String allMemberName;
                if (other.isGuest()) {
                    allMemberName = host.getShortName() + "+" + other.getShortName();
                } else if (host.isSignedInUser()) {
                    allMemberName = host.getShortName() + "+" + other.getShortName();
                } else {
                    allMemberName = other.getShortName() + "+" + host.getShortName();
                }

                chatMeetName = context.getString(StringRes.members_meet_format, allMemberName);
            } else if (binder.isInbox()) {
                chatMeetName = context.getString(StringRes.members_meet_format, self.getShortName());
            } else {
                chatMeetName = context.getString(StringRes.title_meet_format, getMeetTitle(binder));
            }
        }
        return chatMeetName;
    }


    /**
     * Sends no value on success, and the response's error code and message on failure; a null
     * callback is skipped in both cases.
     */
    private static void onUseCountResponse(final ResultCallback<Void> callback,
            Response response, String responseId) {
        Log.d(TAG, "increaseUseCount: response={}", response);
        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * A blank binder id returns at once without calling the callback. A sequence that isn't a
     * number is logged and the request is sent without it. On success the callback gets
     * properties.resource; a success without a properties object calls nothing.
     */
    public static void downloadBinderResource(String binderId, String sequence, ResultCallback<String> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "downloadBinderResource: invalid binder id");
            return;
        }
        Request request = new Request("DOWNLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        try {
            request.addParam("sequence", Integer.valueOf(sequence));
        } catch (Exception e) {
            Log.e(TAG, "sequence is non digital");
        }
        Log.d(TAG, "downloadBinderResource: req={}", request);

        AppContext.getSdkClient().sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onResponse(Response response, String responseId) {
                Log.d(TAG, "downloadBinderResource: response={}", response);
                if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
                    if (response.getData() != null && response.getData()
                            .getJsonObject("properties") != null) {
                        if (callback != null) {
                            callback.onSuccess(response.getData().getJsonObject("properties")
                                    .getString("resource"));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public static boolean canAddUserToMeet(UserBinder userBinder) {
        // The chat listener is fetched, but adding users is always allowed
        ((MepClientDelegate) AppRegistry.getLiveChatDelegate()).getCustomChatListener();

        boolean canAddUser = true;

        Log.d(TAG, "canAddUserInChat: result={}", canAddUser);
        return canAddUser;
    }

    /**
     * A value of -1 means no limit. When one side is -1 the other is taken, and otherwise the
     * smaller wins: manager 600,000 and listener 300,000 give 300,000. Without a listener the
     * manager's default timeout is returned. The ACL manager must be loaded, since it is read
     * without a null check.
     */
    public static long getEarliestEndTime(ChatListener chatListener) {
        long managerEndTime = MepCoreManager.getInstance().getAclManager().getDefaultTimeout();
        long realTimeoutTime = managerEndTime;

        if (chatListener != null) {
            long listenerEndTime = chatListener.getEndTime();
            if (managerEndTime == -1) {
                realTimeoutTime = listenerEndTime;
            } else if (listenerEndTime == -1) {
                realTimeoutTime = managerEndTime;
            } else {
                realTimeoutTime = Math.min(managerEndTime, listenerEndTime);
            }
        }
        return realTimeoutTime;
    }

    /**
     * With the join-time feature off, 0 is returned at once; otherwise the same -1-or-minimum rule
     * as getEarliestEndTime is applied to the listener's join time.
     */
    public static long getEarliestJoinTime(ChatListener chatListener) {
        if (!FeatureFlags.isJoinTimeEnabled())
            return 0;

        long managerJoinTime = MepCoreManager.getInstance().getAclManager().getDefaultTimeout();
        long realTimeoutTime = managerJoinTime;

        if (chatListener != null) {
            long listenerJoinTime = chatListener.getJoinTime();
            if (managerJoinTime == -1) {
                realTimeoutTime = listenerJoinTime;
            } else if (listenerJoinTime == -1) {
                realTimeoutTime = managerJoinTime;
            } else {
                realTimeoutTime = Math.min(managerJoinTime, listenerJoinTime);
            }
        }
        return realTimeoutTime;
    }

    /**
     * Only meets with exactly two members qualify. The first user that is neither the signed-in
     * user nor a group is returned, or null when every user is skipped.
     */
    public static BoardUser getSingleOtherMember(UserBinder binder) {
        BoardUser main = null;
        if (binder != null && binder.isMeet() && binder.getTotalMembers() == 2) {
            for (BoardUser boardUser : binder.getInnerBoard().getUsers()) {
                if (boardUser.isSignedInUser() || boardUser.isGroupType()) {
                    continue;
                }
                main = boardUser;
                break;
            }
        }

        return main;
    }

    /**
     * Sends CREATE_BOARD_VIEW_TOKEN for the object and passes the returned view_token string, or
     * the error, to the callback through onViewTokenResponse.
     */
    public static void generateViewToken(String objectId, ResultCallback<String> callback) {
        Request request = new Request("CREATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);

        Log.i(TAG, "generateViewToken: req={}", request);
        SdkClient sdkClient = AppContext.getSdkClient();
        sdkClient.sendRequest(request, (Response response, String responseId) -> onViewTokenResponse(callback, response, responseId));
    }

    private static void onViewTokenResponse(final ResultCallback<String> callback,
            Response response, String responseId) {
        // With no callback the response is dropped; on success the response data must not be null.
        if (callback == null) {
            return;
        }

        if (response.getStatus() == Response.ResponseStatus.SUCCESS) {
            callback.onSuccess(response.getData().getString("view_token"));
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same -1-or-minimum rule as getEarliestEndTime, with the listener's repeat time, against the
     * same default timeout from the ACL manager.
     */
    public static long getEarliestRepeatTime(ChatListener chatListener) {
        long managerRepeatTime = MepCoreManager.getInstance().getAclManager().getDefaultTimeout();
        long realTimeoutTime = managerRepeatTime;

        if (chatListener != null) {
            long listenerRepeatTime = chatListener.getRepeatTime();
            if (managerRepeatTime == -1) {
                realTimeoutTime = listenerRepeatTime;
            } else if (listenerRepeatTime == -1) {
                realTimeoutTime = managerRepeatTime;
            } else {
                realTimeoutTime = Math.min(managerRepeatTime, listenerRepeatTime);
            }

        }
        return realTimeoutTime;
    }

    /**
     * True when the signed-in user's board entry is neither access type three hundred nor an owner
     * delegate, and also when the board or that entry is missing.
     */
    public static boolean isPlainVisible(Board board) {
        boolean isMember = false;
        boolean isAdmin = false;
        if (board != null) {
            BoardUser selfUser = board.getSelfBoardUser();
            isMember = (selfUser != null && selfUser.isAccessTypeThreeHundred());
            isAdmin = (selfUser != null && selfUser.isOwnerDelegate());
        }
        return !isMember && !isAdmin;
    }

    /**
     * Only BoardUsers with a non-empty team list can be ready; any other user, or no teams, gives
     * false. A Board is built from the user's unique id, and each team found on it as a group-type
     * member must have group type 30. Teams that aren't found, aren't groups or have no statistics
     * are skipped, so a list of such ids gives true.
     */
    public static boolean isAttachmentsReady(User user) {
        if (!(user instanceof BoardUser)) {
            return false;
        }
        BoardUser boardUser = (BoardUser) user;

        Board board = new Board(boardUser.getUniqueId());
        List<String> groupIds = boardUser.getTeams();
        if (groupIds != null && !groupIds.isEmpty()) {
            for (String groupId : groupIds) {
                BoardUser groupAsUser = board.findBoardUser(groupId);
                if (groupAsUser == null || !groupAsUser.isGroupType()) {
                    continue;
                }

                UserTeam snapshot = groupAsUser.getStatistics();
                if (snapshot != null && snapshot.getGroupType() != 30) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /** The org keeps properties on its workspaces (the workspace Properties menu). */
    public static boolean isPropertiesEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getGroupObject().hasBoardProperties();
    }

    /** The workspace's workflow defines variables (the workspace Variables menu). */
    public static boolean isVariablesEnabled(UserBinder binder) {
        Workflow workflow = binder == null ? null : binder.getWorkflow();
        return workflow != null && !workflow.getVariables().isEmpty();
    }

    /**
     * All four must hold: sessions enabled by the ACL (true when no ACL manager is loaded), chat
     * and conversations enabled in the group settings, and an active signed-in organization.
     */
    public static boolean isChatFeatureEnabled() {
        boolean isSessionEnabled = true;
        if (MepCoreManager.getInstance().getAclManager() != null) {
            isSessionEnabled = MepCoreManager.getInstance().getAclManager().isSessionEnabled();
        }
        boolean isChatEnabled = MepCoreManager.getInstance().getGroupManager().getSettings().isChatEnabled();
        boolean isConversationEnabled = MepCoreManager.getInstance().getGroupManager().getSettings().isConversationEnabled();
        return isSessionEnabled && isChatEnabled && isConversationEnabled && MyProfileInteractorImpl.getInstance().getOrganization().isActive();
    }

    public static void fetchMeet(String meetId, final ResultCallback<UserBinder> callback) {
        new UserBinderInteractorImpl().queryUserBinder(meetId, callback);
    }

    /**
     * Only a binder with status 10 is accepted first. Both outcomes of the accept call end in
     * onSuccess, so callers always go on and a failed accept only shows in the log. callback must
     * not be null.
     */
    public static void autoJoinBinder(UserBinder binder, ResultCallback<Void> callback) {
        if (binder.getStatus() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().createTeamInteractor().acceptBinder2(binder,
                    new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(TAG, "acceptBinder: success");
                            callback.onSuccess(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, message);
                            callback.onSuccess(null);
                        }
                    });
        } else {
            callback.onSuccess(null);
        }
    }

    public static boolean isEndedRecently(UserBinder binder) {
        // A scheduled end time is required, so unscheduled meets, which isExpired counts as
        // expired, aren't reported here.
        return binder.getScheduledEndTime() > 0 && BinderUtil.isExpired(binder);
    }

    /**
     * Before expiry the scheduled start is shown, or the actual start for unscheduled meets. After
     * expiry the actual start is shown, falling back to the scheduled start when the meet never
     * started (0).
     */
    public static long getMeetStartTime(UserBinder binder) {
        long startTime = 0;
        if (isNotExpired(binder)) {
            if (isUnscheduled(binder)) {
                startTime = binder.getMeetStartTime();
            } else {
                startTime = binder.getScheduledStartTime();
            }
        } else {
            startTime = binder.getMeetStartTime();
            if (startTime == 0) {
                startTime = binder.getScheduledStartTime();
            }
        }

        return startTime;
    }

    /**
     * End times follow the same rule as getMeetStartTime. An unscheduled meet, or any case still
     * at 0, ends one hour (3,600,000 ms) after its actual start: a meet started at 9:00 with no
     * end time gives 10:00.
     */
    public static long getMeetEndTime(UserBinder binder) {
        long endTime = 0;
        if (isNotExpired(binder)) {
            if (isUnscheduled(binder)) {
                endTime = binder.getMeetStartTime() + 60 * 60 * 1000;
            } else {
                endTime = binder.getScheduledEndTime();
            }
        } else {
            endTime = binder.getMeetEndTime();
            if (endTime == 0) {
                endTime = binder.getScheduledEndTime();
            }
        }
        if (endTime == 0) {
            endTime = binder.getMeetStartTime() + 60 * 60 * 1000;
        }

        return endTime;
    }

    /**
     * Frequency type 1 uses the interval only when it is above 1. Types 2 and 3 need at least one
     * selected day, and type 3 ignores the interval. Any other type, a null entity or an empty day
     * list gives "".
     */
    public static String getRepeatSummary(RepeatEntity entity) {
        String repeatText = "";
        if (entity != null) {

            if (entity.getFreqType() == 1) {
                if (entity.getInterval() <= 1) {
                    repeatText = AppResources.getString(StringRes.repeat_summary_freq1);
                } else {
                    repeatText = AppResources.getFormattedString(StringRes.repeat_summary_freq1_interval, entity.getInterval());
                }
            } else if (entity.getFreqType() == 2 || entity.getFreqType() == 3) {

                // Drops the first and last characters of the day list's string form, the list
                // brackets, and puts a space after each comma.
                String repeatDays = entity.getSelectDays().toString();
                repeatDays = repeatDays.substring(1, repeatDays.length() - 1);
                repeatDays = repeatDays.replace(",", ", ");

                if (entity.getSelectDays().size() > 0) {
                    if (entity.getFreqType() == 2) {
                        if (entity.getInterval() <= 1) {
                            repeatText = AppResources.getFormattedString(StringRes.repeat_summary_freq2_days, repeatDays);
                        } else {
                            repeatText = AppResources.getFormattedString(StringRes.repeat_summary_freq2_interval_days, String.valueOf(entity.getInterval()), repeatDays);
                        }
                    } else if (entity.getFreqType() == 3) {
                        repeatText = AppResources.getFormattedString(StringRes.repeat_summary_freq3_days, repeatDays);
                    }
                }
            }
        }
        return repeatText;
    }

    /**
     * Same cases as getRepeatSummary, filled from the shorter repeat_ string resources.
     */
    public static String getRepeatText(RepeatEntity entity) {
        String repeatText = "";
        if (entity != null) {

            if (entity.getFreqType() == 1) {
                if (entity.getInterval() <= 1) {
                    repeatText = AppResources.getString(StringRes.repeat_freq1);
                } else {
                    repeatText = AppResources.getFormattedString(StringRes.repeat_freq1_interval, entity.getInterval());
                }
            } else if (entity.getFreqType() == 2 || entity.getFreqType() == 3) {

                String repeatDays = entity.getSelectDays().toString();
                repeatDays = repeatDays.substring(1, repeatDays.length() - 1);
                repeatDays = repeatDays.replace(",", ", ");

                if (entity.getSelectDays().size() > 0) {
                    if (entity.getFreqType() == 2) {
                        if (entity.getInterval() <= 1) {
                            repeatText = AppResources.getFormattedString(StringRes.repeat_freq2_days, repeatDays);
                        } else {
                            repeatText = AppResources.getFormattedString(StringRes.repeat_freq2_interval_days, String.valueOf(entity.getInterval()), repeatDays);
                        }
                    } else if (entity.getFreqType() == 3) {
                        repeatText = AppResources.getFormattedString(StringRes.repeat_freq3_days, repeatDays);
                    }
                }
            }
        }
        return repeatText;
    }

    /**
     * The content's class picks the type parameter and the sequence, and the first matching
     * instanceof wins. Any other class logs a warning and returns without sending, so the callback
     * is never called.
     */
    public static void increaseContentUsedCount(BaseObject content, ResultCallback<Void> callback) {
        Request request = new Request("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(content.getUniqueId());
        if (content instanceof Binder2) {
            request.addParam("type", "signature");
            request.addParam("sequence", ((Binder2) content).getSequence());
        } else if (content instanceof Transaction) {
            request.addParam("type", "transaction");
            request.addParam("sequence", ((Transaction) content).getSequence());
        } else if (content instanceof TodoItem) {
            request.addParam("type", "todo");
            request.addParam("sequence", ((TodoItem) content).getSequence());
        } else if (content instanceof Document2) {
            request.addParam("type", "file");
            request.addParam("sequence", ((Document2) content).getSequence());
        } else {
            Log.w(TAG, "increaseUseCount: entity not recognized!!");
            return;
        }
        Log.d(TAG, "increaseUseCount: req={}", request);

        AppContext.getSdkClient().sendRequest(request, (Response response, String responseId) -> onUseCountResponse(callback, response, responseId));
    }

    public static boolean canAddMember(Board board) {
        // SR boards qualify only when they are also type one. ACD boards, channel-bound boards and
        // inboxes never do, and the conversation feature must be on.
        return (!board.isSr() || board.isTypeOne()) && !board.isAcd() && !isChannelBound(board) && !board.isInbox() && BinderUtil.isConversationFeatureEnabled();
    }

    public static boolean isChatType(UserBinder binder) {
        return binder.isConversation() || binder.isRelation() || binder.isInbox();
    }

    /**
     * Runs only for non-local binders outside embedded mode, and only for conversations the user
     * may update. The relation is found in the group store by the primary member's display name
     * and updated with a null callback, so the result isn't reported.
     */
    public static void updateRelationForMeet(UserBinder binder) {
        if (!binder.isLocal() && !MepClientInternal.isEmbeddedMode()) {
            if (!canUpdateRelation(binder)) {
                return;
            }
            User primaryMember = getPrimaryMemberOfMeet(binder);
            if (primaryMember == null) {
                return;
            }
            BinderInfo relation = MepCoreManager.getInstance().getGroupStore().getGroupInfo(primaryMember.getDisplayName());
            if (relation == null) {
                return;
            }
            UserRelationInteractorImpl interactor = new UserRelationInteractorImpl();
            interactor.init(AppContext.getSdkClient(), null);
            interactor.updateRelation(relation, false, null);
        }
    }

    public static boolean canUpdateRelation(UserBinder binder) {
        if (!binder.isConversation()) {
            return false;
        }
        // Guest organization users may update any conversation's relation; other users only those
        // they own.
        return MyProfileInteractorImpl.getInstance().getOrganization().isGuest() || binder.isOwner();
    }

    /** The two user binders are the same meet: the same binder, or the same meet session key. */
    public static boolean isSameMeet(UserBinder meet, UserBinder other) {
        if (isSameBinder(meet, other)) {
            return true;
        }
        // An empty session key never matches, so two binders without keys count as the same meet
        // only when isSameBinder says so.
        return meet != null && other != null && !TextUtils.isEmpty(meet.getMeetSessionKey())
                && TextUtils.equals(meet.getMeetSessionKey(), other.getMeetSessionKey());
    }

    public static boolean isSameBinder(UserBinder binder, UserBinder other) {
        if (other == null || binder == null) {
            return false;
        }
        if (binder == other) {
            return true;
        }
        // Both the id and the unique id must match; binder.getId must not be null.
        return binder.getId().equals(other.getId()) && binder.getUniqueId().equals(other.getUniqueId());
    }

    public static boolean isSameBoard(UserBinder binder, UserBinder other) {
        if (other != null && binder != null) {
            if (binder == other) {
                return true;
            }
            // Equal non-empty board ids match; a missing board id on either side gives false
            // unless both are the same object.
            if (!TextUtils.isEmpty(binder.getBoardId()) && !TextUtils.isEmpty(other.getBoardId())) {
                return binder.getBoardId().equals(other.getBoardId());
            }
        }
        return false;
    }

    // Groups 8, 9 or 10 digit numbers into three blocks separated by spaces
    public static String formatMeetingNumber(String number) {
        // Lengths 8 and 9 split as 3-3-rest and length 10 as 3-4-3: "1234567890" gives "123 4567
        // 890". Any other length comes back unchanged and empty input gives "".
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        if (number.length() == 8) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6), number.substring(6));
        }
        if (number.length() == 9) {
            return String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6), number.substring(6));
        }
        return number.length() == 10
                ? String.format("%s %s %s", number.substring(0, 3), number.substring(3, 7), number.substring(7))
                : number;
    }

    /**
     * Looks up the display name in the group store, preferring group info, then a contact, then
     * the user itself. The hidden checks call this so that deletion in the directory counts.
     */
    private static User resolveUser(User user) {
        GroupStore store = MepCoreManager.getInstance().getGroupStore();
        BinderInfo info = store.getGroupInfo(user.getDisplayName());
        if (info != null) {
            return info;
        }
        UserContact contact = store.getContact(user.getDisplayName());
        if (contact != null) {
            return contact;
        }
        return user;
    }

    public static boolean isGroupOrChannelMeet(UserBinder binder) {
        return binder != null && (binder.isRelation() || isVisibleMeet(binder));
    }

    public static boolean isProfileReady() {
        return MyProfileInteractorImpl.getInstance().isProfileReady();
    }

    /** A recurring series whose repeat rule ended before now. */
    public static boolean isRecurringExpired(UserBinder binder) {
        if (binder == null || !binder.isRecurringMeet()) {
            return false;
        }
        // The repeat rule is read from the recurrent copy and converted by the app state's
        // converter; a rule without an end date never expires.
        UserBinder meet = binder.createRecurrentCopy();
        RepeatEntity repeat = AppContext.getInstance().getAppState().getRepeatRuleConverter().toRepeatEntity(meet.getRrule());
        return repeat != null && repeat.getEndDate() != null && repeat.getEndDate().getTime() < System.currentTimeMillis();
    }

    /** The board is a conversation that has an open/closed state. */
    public static boolean hasActiveState(Board board) {
        // An archived conversation has no open/closed state.
        return board != null && isOpenConversation(board) && !board.isArchived();
    }

    /** The current user owns or edits the board, so may add and remove its members. */
    public static boolean canManageBoardMembers(Board board) {
        if (board == null) {
            return false;
        }
        BoardUser me = board.getMyself();
        return me != null && (me.isOwner() || me.isEditor());
    }

    /** As canManageBoardMembers, from the user binder before its board is loaded. */
    public static boolean canManageMembers(UserBinder binder) {
        return binder != null && !binder.isReadOnly() && binder.canToggleState();
    }

    /** As ConversationManager.isSharedBoard, for the signed-in user. */
    public static boolean isSharedBoard(UserBinder binder) {
        return ConversationManager.isSharedBoard(binder, MyProfileInteractorImpl.getInstance().getOrganization().isGuest());
    }

    /** A meet the current user was invited to (status 10) is accepted first, as autoJoinBinder does. */
    public static void openMeetIfRequired(UserBinder binder) {
        if (binder == null || !binder.isMeet() || binder.getStatus() != 10) {
            return;
        }
        // autoJoinBinder reports failures through onSuccess too, so this callback logs "meet
        // opened" after a failed accept as well.
        autoJoinBinder(binder, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "openMeetIfRequired: meet opened");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "openMeetIfRequired: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /** A relation chat that can no longer be used: inactive or archived. */
    public static boolean isRelationUnavailable(UserBinder binder) {
        return binder == null || binder.isInactive() || binder.isArchived();
    }

    /** A call can be started from the chat: it is not read-only and calls are available to the user. */
    public static boolean canStartCall(BinderInfo info) {
        // The ACL manager must be loaded, since isCallAvailable is read without a null check.
        return info != null && !isReadOnly(info.getBoard())
                && MepCoreManager.getInstance().getAclManager().isCallAvailable();
    }

    /** The chat's owner may hand ownership to a delegate (the board has owner delegates on). */
    public static boolean canDelegateOwner(BinderInfo info) {
        Board board = info == null ? null : info.getBoard();
        return board != null && board.isOwnerDelegateEnabled();
    }

    /** Makes the chat being opened the current one (GroupManager.getCurrentBinder). */
    public static void prepareBinder(UserBinder binder) {
        MepCoreManager.getInstance().getGroupManager().setCurrentBinder(binder);
    }

    /** The signed-in user may pin and unpin in the board: as Board.canUnpin, or as an org admin. */
    public static boolean canManagePin(Board board) {
        // Organization admins may manage pins whatever the board's own permission says.
        return board != null && (board.canUnpin()
                || MyProfileInteractorImpl.getInstance().getOrganization().isOrgAdmin());
    }
}
