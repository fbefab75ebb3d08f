/*
 * Routes the app's screens: static methods turn model objects into Intent extras or fragment
 * arguments and then start the matching activity, either directly or through helper classes. A
 * static SparseArray maps integer flags to activity classes. It is filled in the static
 * initializer, registerActivityClass can replace entries, and getActivityClass throws for an
 * unmapped flag. The page-view methods accept only BinderPage or Document2 objects and pass their
 * intent to check2FAAndStart, which waits on a binder's cached ChatController, if there is one,
 * before starting. The flow and sign-detail entry points first call
 * MyProfileInteractorImpl.checkVerification and do the routing inside its callback, and
 * navigateToFlow picks a fragment from the flow's base object type.
 */
package com.belrazo.binder.ui.common;

import parcel.ParcelUtil;

import incoming.IncomingCallActivity;

import app.interactor.Callback;
import app.interactor.Callback2;

import call.CallConnection;

import core.AppContext;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import agenda.CallNowFragment;
import agenda.SchedulerFragment;

import app.chat.transaction.ApprovalFlowFragment;

import app.core.ObjectCache;

import call.CallRecord;

import app.chat.ChatController;

import app.res.MepClientInternal;

import clipflow.FlowDetailsFragment;

import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.util.Log;

import app.comment.ui.CommentFragment;

import app.esign.flow.SignFlowDetailsFragment;

import app.actionobject.AbsFlowDetailsFragment;

import kotlin.Unit;

import app.interactor.MyProfileInteractorImpl;

import app.meet.MeetInfo;

import app.members.MeetFlowEditFragment;

import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.Meet;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.call2.BaseCallActivity;
import app.call2.RingCallManager;

import file.browser.SortOptions;

import app.chat.item.TextMessageFlowDetailsFragment;

import app.todo2.TodoDetailsFragment;

import attachment.AttachmentSource;

import app.util2.BinderUtil;

import app.workspace.MepCoreManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members, so the flag table and every navigation helper are shared across the
 * whole process.
 */
public class Navigator {
    private static final String TAG = "Navigator";

    /**
     * Maps an int flag to the activity class that getActivityClass returns. Flags 8 and 25 both
     * start out as MXStackActivity. A later put for the same flag replaces the earlier class.
     */
    private static SparseArray<Class> activityClasses;

    static {
        // Runs once, when the class is first loaded, so the default entries exist before any
        // navigate method can look up a flag.
        activityClasses = new SparseArray<>();
        activityClasses.put(4, LiveMeetActivity.class);
        activityClasses.put(5, MeetRingActivity.class);
        activityClasses.put(7, PagerActivity.class);
        activityClasses.put(8, MXStackActivity.class);
        activityClasses.put(9, WebClipActivity.class);
        activityClasses.put(10, WebNoteActivity.class);
        activityClasses.put(17, IncomingCallActivity.class);
        activityClasses.put(25, MXStackActivity.class);
    }

    /**
     * A one-method callback that starts a screen from a Context and a Bundle. Having a single
     * method, it can be written as a lambda.
     */
    public interface BundleLauncher {
        void launch(Context context, Bundle bundle);
    }

    /**
     * SparseArray.put overwrites an existing key. Registering a new class for flag 8 therefore
     * changes the host activity used later by navigateToMeetEdit, navigateToFlow,
     * navigateToFragmentFullscreen and openFragment.
     */
    public static void registerActivityClass(int flag, Class clazz) {
        activityClasses.put(flag, clazz);
    }

    public static Class getActivityClass(int flag) {
        // A flag with no entry returns null from the SparseArray and is turned into an exception.
        // For example, flag 3 has no default entry and throws "Class not found for #3". No caller
        // in this class catches it, so it reaches whoever asked for the navigation.
        Class clazz = activityClasses.get(flag);
        if (clazz == null)
            throw new IllegalArgumentException(String.format("Class not found for #%d", flag));

        return clazz;
    }

    /**
     * Starts IncomingCallActivity for callInfo unless a meet or call is already running. A null
     * context is skipped without any log line.
     */
    public static void navigateToIncomingCall(Context context, CallRecord callInfo, Bundle bundle) {
        // Both busy checks return before the context is looked at, so an active meet or call
        // suppresses the incoming-call screen whatever context is passed.
        if (MeetManager.isInMeet()) {
            Log.w(TAG, "navigateToIncomingCall: meet existing");
            return;
        }
        if (MeetManager.isInCall()) {
            Log.w(TAG, "navigateToIncomingCall: meet existing");
            return;
        }
        Log.i(TAG, "navigateToIncomingCall");
        if (context != null) {
            Intent intent = IncomingCallActivity.createIntent(context, callInfo);
            // Intent.putExtras is applied after createIntent, so any key in bundle that matches
            // one set by createIntent replaces that value.
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Chooses between the meet-edit fragment and the default live-meet activity, based on a
     * service-type string.
     */
    public static void navigateToAudioCall(Context context, CallConnection call, Bundle bundle) {
        if (context == null) {
            Log.w(TAG, "navigateToAudioCall: invalid context!");
            return;
        }

        String meetServiceType;
        // With no call, the type is the current user's setting from MepCoreManager's group
        // manager. With a call, it is derived from the participant count: a count of exactly 1
        // gives the first switch case, and any other count gives "SERVICE_DEFAULT". For example, a
        // count of 1 leads to navigateToMeetEdit, while a count of 3 leads to
        // startDefaultAudioCall.
        if (call == null) {
            meetServiceType = MepCoreManager.getInstance().getGroupManager().getCurrentUser().getMeetServiceType();
        } else {
            // The call must actually be a MeetInfo. Any other CallConnection implementation makes
            // this cast throw ClassCastException.
            MeetInfo meet = (MeetInfo) call;
            meetServiceType = meet.getUserCount() == 1 ? "SERVICE_ZOOM" :
                    "SERVICE_DEFAULT";
        }
        Log.d(TAG, "navigateToAudioCall: meetServiceType={}", meetServiceType);

        // A switch on a String throws NullPointerException if meetServiceType is null. Any string
        // other than the first case, including unknown ones, falls through to the default audio
        // call.
        switch (meetServiceType) {
            case "SERVICE_ZOOM":
                navigateToMeetEdit(context, bundle);
                break;
            case "SERVICE_DEFAULT":
            default:
                startDefaultAudioCall(context, call, bundle);
                break;
        }

    }

    /**
     * Shows CallNowFragment inside the activity registered for flag 8, using CallNowFragment.TAG
     * as the fragment tag.
     */
    public static void navigateToMeetEdit(Context context, Bundle bundle) {
        Log.d(TAG, "navigateToMeetEdit: ");
        FragmentNavigator.showFragment(context, getActivityClass(8), CallNowFragment.class.getName(), bundle, CallNowFragment.TAG);
    }


    /**
     * The three LiveMeetActivity.createIntent callers differ only in the int they pass: 2 here, 1
     * in navigateToCallLiveMeet and 0 in startDefaultAudioCall.
     */
    public static void navigateToLiveMeet(Context context, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 2);
            context.startActivity(intent);
        }
    }

    /**
     * Like navigateToLiveMeet, but passes 1 and attaches the call record under "call_item" when it
     * is non-null.
     */
    public static void navigateToCallLiveMeet(Context context, CallRecord call, Bundle bundle) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createIntent(context, bundle, 1);
            if (call != null)
                intent.putExtra("call_item", call);
            context.startActivity(intent);
        }
    }

    /**
     * The three floating launchers pass callingMode through unchanged and differ only in the last
     * argument to createFloatingIntent: 0 here, 2 in launchLiveMeetMode2 and 1 in
     * launchLiveMeetMode1.
     */
    public static void launchLiveMeet(Context context, Bundle bundle, int callingMode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, bundle, callingMode, 0);
            context.startActivity(intent);
        }
    }

    public static void launchLiveMeetMode2(Context context, Bundle bundle, int callingMode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, bundle, callingMode, 2);
            context.startActivity(intent);
        }
    }

    public static void launchLiveMeetMode1(Context context, Bundle bundle, int callingMode) {
        if (context != null) {
            Intent intent = LiveMeetActivity.createFloatingIntent(context, bundle, callingMode, 1);
            context.startActivity(intent);
        }
    }

    /**
     * Passes no binder and no invitees, so the scheduler gets at most a "schedule_time" argument.
     */
    public static void navigateToMeetScheduler(Context context, long time) {
        Log.d(TAG, "navigateToMeetScheduler: ");
        navigateToMeetSchedulerWithInvitees(context, null, null, time);
    }

    /**
     * @param binder  meet binder to schedule from, may be null
     * @param members Initial Invitees
     */
    public static void navigateToMeetSchedulerWithInvitees(Context context, UserBinder binder, List<BoardUser> members, long time) {
        Log.d(TAG, "navigateToMeetScheduler: originalBinder={}", binder);
        final Bundle args = new Bundle();
        // When time is 0, the "schedule_time" key is left out entirely rather than stored as 0, so
        // the fragment sees the key as absent.
        if (time != 0) {
            args.putLong("schedule_time", time);
        }
        // A source binder adds "schedule_type" 1 and a wrapped UserBinderVO snapshot, keyed by the
        // VO's simple class name.
        if (binder != null) {
            args.putInt("schedule_type", 1);

            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder);
            args.putParcelable(UserBinderVO.class.getSimpleName(), ParcelUtil.wrap(vo));
        }
        // Leaves out the current user and keeps each other member's object id and item id. For
        // example, three members where one isMyself gives a list of two. An empty list, or one
        // holding only the current user, still stores an empty "invitees" list.
        if (members != null) {
            ArrayList<BinderMemberVO> list = new ArrayList<>();
            for (BoardUser member : members) {
                if (!member.isMyself()) {
                    BinderMemberVO vo = new BinderMemberVO();
                    vo.setObjectId(member.getObjectId());
                    vo.setItemId(member.getId());
                    list.add(vo);
                }
            }
            args.putParcelable("invitees", ParcelUtil.wrap(list));
        }
        // Starts the scheduler in MXStackActivity named directly, so changes made through
        // registerActivityClass do not affect this screen.
        FragmentNavigator.startFragment(context, MXStackActivity.class, SchedulerFragment.class, args);
    }

    /**
     * Wraps a snapshot of userBinder together with the recurring-save type, then shows
     * MeetFlowEditFragment in the flag-8 activity under the tag "MeetFlowEditFragment".
     */
    public static void navigateToMeetEditForBinder(Context context, UserBinder userBinder, int type) {
        Log.d(TAG, "navigateToMeetEdit: ");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);

        Bundle bundle = new Bundle();
        bundle.putParcelable(UserBinderVO.class.getSimpleName(), ParcelUtil.wrap(vo));
        bundle.putInt("RecurringMeetSaveType", type);

        FragmentNavigator.showFragment(context, getActivityClass(8), MeetFlowEditFragment.class.getName(), bundle, "MeetFlowEditFragment");
    }

    /**
     * Delegates with no account id and isFromNormalMIA set to false.
     */
    public static void navigateToRing(Context context, BaseObject object, String binderId, RingCallManager.RingType type, boolean acceptedFromNotification) {
        navigateToRingWithAccount(context, object, binderId, null, type, acceptedFromNotification, false);
    }

    /**
     * A ringing screen for joining a meet
     */
    public static void navigateToRingWithAccount(Context context, BaseObject object, String binderId, String accountId, RingCallManager.RingType type, boolean acceptedFromNotification, boolean isFromNormalMIA) {
        // Only a UserBinder (its meet session key) or a Meet (its meet key) can supply a key. Any
        // other object, or null, leaves meetKey null, and the method returns before touching the
        // context.
        Object meetKey = null;
        boolean isBinder = false;
        if (object instanceof UserBinder) {
            isBinder = true;
            meetKey = ((UserBinder) object).getMeetSessionKey();
        } else if (object instanceof Meet) {
            meetKey = ((Meet) object).getMeetKey();
        }
        // check meet key before join
        if (meetKey == null) {
            Log.w(TAG, "navigateToRing: invalid meet object!");
            return;
        }
        Log.i(TAG, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", accountId, type, acceptedFromNotification, isFromNormalMIA);
        // A null context ends the call here without starting anything, after the log line above.
        if (context != null) {
            // setFlags replaces whatever flags createCallIntent set with FLAG_ACTIVITY_NEW_TASK
            // alone. That flag lets the ring screen start from a non-Activity context.
            Intent intent = BaseCallActivity.createCallIntent(context, binderId, accountId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Exactly one snapshot is attached, matching the branch that produced the key: a
            // UserBinderVO for binders or a MeetBinderObjectVO for meets, each keyed by its simple
            // class name.
            if (isBinder) {
                UserBinderVO binder = new UserBinderVO();
                binder.copyFrom((UserBinder) object);
                intent.putExtra(UserBinderVO.class.getSimpleName(), ParcelUtil.wrap(binder));
            } else if (object instanceof Meet) {
                intent.putExtra(MeetBinderObjectVO.class.getSimpleName(), ParcelUtil.wrap(MeetBinderObjectVO.copyFrom((Meet) object)));
            }
            // Both null and empty account ids leave out "account_id". The ring type and the two
            // booleans are always attached.
            if (!TextUtils.isEmpty(accountId)) {
                intent.putExtra("account_id", accountId);
            }
            intent.putExtra("ring_type", type);
            intent.putExtra("auto_accept", acceptedFromNotification);
            intent.putExtra("fromNormalMIA", isFromNormalMIA);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the pager with no sort (sortType -1), the refresh extra set and no additional extras.
     */
    public static void navigateToPageView(Context context, Board board, BaseObject openedPage) {
        navigateToPageViewWithSort(context, board, openedPage, null, null, true, null);
    }

    public static void navigateToPageViewRefresh(Context context, Board board, BaseObject openedPage, boolean refreshList) {
        Log.i(TAG, "navigateToPageView()");
        // Only a BinderPage or a Document2 opens. Anything else is logged and nothing starts.
        // board must be non-null, because its object id is read to find the binder's
        // ChatController.
        if (openedPage instanceof BinderPage || openedPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createIntent(context, board, openedPage);
                if (refreshList) {
                    // The "@pageview_refresh@" extra is added only when refreshList is true. When
                    // refreshList is false the key is absent, not false.
                    intent.putExtra("@pageview_refresh@", true);
                }
                check2FAAndStart(context, board.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    public static void navigateToPageViewInFolder(Context context, Board board, BaseObject selectedAttachment, boolean refreshList, long folderId, BinderFolderVO folderVO) {
        Log.i(TAG, "navigateToPageView()");
        if (selectedAttachment instanceof BinderPage || selectedAttachment instanceof Document2) {
            if (context != null) {
                // Builds a folder intent from the numeric folderId, with no marker and false for
                // the flag that navigateToPageViewInFolderWithArgs sets to true.
                Intent intent = PagerActivity.createFolderIntent(context, board, selectedAttachment, folderId, null, false, folderVO, null);
                if (refreshList) {
                    intent.putExtra("@pageview_refresh@", true);
                }
                check2FAAndStart(context, board.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    public static void navigateToPageViewInFolderWithArgs(Context context, Board board, BaseObject selectedAttachment, boolean refreshList, String marker, BinderFolderVO folderVO, Bundle args) {
        Log.i(TAG, "navigateToPageView()");
        if (selectedAttachment instanceof BinderPage || selectedAttachment instanceof Document2) {
            if (context != null) {
                // Passes -1 for the folder id and relies on the marker string, with the flag set
                // to true and the caller's args forwarded to createFolderIntent.
                Intent intent = PagerActivity.createFolderIntent(context, board, selectedAttachment, -1, marker, true, folderVO, args);
                if (refreshList) {
                    intent.putExtra("@pageview_refresh@", true);
                }
                check2FAAndStart(context, board.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    public static void navigateToPageViewWithFlags(Context context, Board object, BaseObject openedPage, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit) {
        Log.i(TAG, "navigateToPageView()");
        if (openedPage instanceof BinderPage || openedPage instanceof Document2) {
            if (context != null) {
                // The last argument, canEditPage, is fixed to true here.
                // navigateToPageViewWithAllFlags lets the caller choose it.
                Intent intent = PagerActivity.createIntentWithFlags(context, object, openedPage, canOpenPager, canToggleEditMode, canEdit, true);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    public static void navigateToPageViewWithAllFlags(Context context, Board object, BaseObject openedPage, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit, boolean canEditPage) {
        Log.i(TAG, "navigateToPageView()");
        if (openedPage instanceof BinderPage || openedPage instanceof Document2) {
            if (context != null) {
                // Same as navigateToPageViewWithFlags, except canEditPage comes from the caller.
                Intent intent = PagerActivity.createIntentWithFlags(context, object, openedPage, canOpenPager, canToggleEditMode, canEdit, canEditPage);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * @param type       SortType
     * @param ordering   SortOrdering
     * @param refreshUI  whether the page view is refreshed when opened
     * @param extraExtra extra info to put
     */
    public static void navigateToPageViewWithSort(Context context, Board object, BaseObject openedPage,
                                                  SortOptions.SortType type, SortOptions.SortOrdering ordering,
                                                  boolean refreshUI, Bundle extraExtra) {
        Log.i(TAG, "navigateToPageView()");
        if (openedPage instanceof BinderPage || openedPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createIntent(context, object, openedPage);
                // Sort extras work as follows. A null type stores sortType -1 and no sortOrdering.
                // A type with no ordering stores the type's value and sortOrdering 0. For example,
                // type with value v and ordering null gives sortType v and sortOrdering 0.
                if (type != null) {
                    intent.putExtra("sortType", type.getValue());
                    if (ordering != null) {
                        intent.putExtra("sortOrdering", ordering.getValue());
                    } else {
                        intent.putExtra("sortOrdering", 0);
                    }
                } else {
                    intent.putExtra("sortType", -1);
                }
                if (refreshUI) {
                    intent.putExtra("@pageview_refresh@", true);
                }
                // extraExtra is merged last, so any of its keys with the same name override
                // sortType, sortOrdering and the refresh extra set above.
                if (extraExtra != null) {
                    intent.putExtras(extraExtra);
                }
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "openedPage need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * Opens the signature file in VIEW mode with automatic comments off and no extra arguments.
     */
    public static void navigateToSignAtFileView(Context context, Board object, Binder2 editingSignature, boolean callFromAnnotationSDK) {
        navigateToSignAtFileWithComment(context, object, editingSignature, callFromAnnotationSDK, false, null);
    }

    /**
     * Uses createAnnotationSdkIntent, which also receives callFromAnnotationSDK.
     * navigateToAnnotationAtPageView uses createAnnotationIntent and does not pass that flag on.
     */
    public static void navigateToAnnotationAtPageViewOpt(Context context, Board object, BaseObject openPage, boolean callFromAnnotationSDK) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");
        if (openPage instanceof BinderPage || openPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createAnnotationSdkIntent(context, object, openPage, callFromAnnotationSDK);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
        }
    }

    public static void navigateToAnnotationAtPageView(Context context, Board object, BaseObject attachmentOrPage, boolean callFromAnnotationSDK) {
        Log.i(TAG, "navigateToAnnotationAtPageView()");
        if (attachmentOrPage instanceof BinderPage || attachmentOrPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createAnnotationIntent(context, object, attachmentOrPage);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * editInText is forwarded to PagerActivity.createEditIntent. Both the type check and the 2FA
     * gate are the same as for page viewing.
     */
    public static void navigateToEditAtPageView(Context context, Board object, BaseObject attachmentOrPage, boolean editInText) {
        Log.i(TAG, "navigateToEditAtPageView()");
        if (attachmentOrPage instanceof BinderPage || attachmentOrPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createEditIntent(context, object, attachmentOrPage, editInText);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * Delegates with no extra arguments.
     */
    public static void navigateToCommentAtPageView(Context context, Board object, Folder folder, BaseObject attachmentOrPage) {
        navigateToCommentAtPageViewWithArgs(context, object, folder, attachmentOrPage, null);
    }

    /**
     * The extra bundle goes to createCommentIntent. navigateToFlow uses this path, passing its
     * flow arguments as the extra bundle.
     */
    public static void navigateToCommentAtPageViewWithArgs(Context context, Board object, Folder folder, BaseObject attachmentOrPage, Bundle extra) {
        Log.i(TAG, "navigateToCommentAtPageView()");
        if (attachmentOrPage instanceof BinderPage || attachmentOrPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createCommentIntent(context, object, folder, attachmentOrPage, extra);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * Unlike the other pager entry points, this one has no page-type check and starts directly,
     * without check2FAAndStart.
     */
    public static void navigateToBinderClipAtPageView(Context context, UserBinder object, Folder folder) {
        Log.i(TAG, "navigateToBinderClipAtPageView()");
        if (context != null) {
            Intent intent = PagerActivity.createBinderClipIntent(context, object, folder);
            context.startActivity(intent);
        }
    }

    /**
     * Opens in SIGN mode. navigateToViewSignAtFile builds the same intent in VIEW mode. Both pass
     * false, null and the caller's sequence number seq.
     */
    public static void navigateToSignAtFile(Context context, Board object, Binder2 signatureFile, boolean callFromAnnotationSDK, long seq) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, object, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            Intent intent = PagerActivity.createSignatureIntent(context, object, signatureFile, PagerActivity.OpenMode.SIGN, callFromAnnotationSDK, false, null, seq);
            check2FAAndStart(context, object.getObjectId(), intent);
        }
    }

    /**
     * Opens in VIEW mode through createSignatureIntentWithArgs, which also receives
     * autoEnableComment and the caller's extra bundle.
     */
    public static void navigateToSignAtFileWithComment(Context context, Board object, Binder2 signatureFile, boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle extra) {
        Log.i(TAG, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}", context, object, signatureFile, callFromAnnotationSDK, autoEnableComment);
        if (context != null) {
            Intent intent = PagerActivity.createSignatureIntentWithArgs(context, object, signatureFile, PagerActivity.OpenMode.VIEW, callFromAnnotationSDK, autoEnableComment, extra);
            check2FAAndStart(context, object.getObjectId(), intent);
        }
    }

    public static void navigateToViewSignAtFile(Context context, Board object, Binder2 signatureFile, boolean callFromAnnotationSDK, long seq) {
        if (context != null) {
            Intent intent = PagerActivity.createSignatureIntent(context, object, signatureFile, PagerActivity.OpenMode.VIEW, callFromAnnotationSDK, false, null, seq);
            check2FAAndStart(context, object.getObjectId(), intent);
        }
    }

    /**
     * Uses fixed options: the four booleans that follow sAttachment are false, and the last two
     * are true.
     */
    public static void navigateToSignatureAttachmentsPageView(Context context, Board object, Binder2 folder, BaseObject sAttachment) {
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if (sAttachment instanceof BinderPage || sAttachment instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createSignatureAttachmentsIntent(context, object, folder, sAttachment, false, false, false, false, true, true);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Defaults: no pager, no edit-mode toggle, no edit, no page edit, minimized and chat allowed.
     */
    public static void navigateToAttachment(Context context, Board object, TodoItem todo, BaseObject sAttachment) {
        navigateToAttachmentWithOptions(context, object, todo, sAttachment, false, false, false, false, true, true);
    }

    public static void navigateToAttachmentWithOptions(Context context, Board object, TodoItem todo, BaseObject sAttachment,
                                                       boolean canOpenPager, boolean canToggleEditMode, boolean canEdit, boolean canEditPage, boolean minimized, boolean canOpenChat) {
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if (sAttachment instanceof BinderPage || sAttachment instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createTodoAttachmentsIntent(context, object, todo, sAttachment, canOpenPager, canToggleEditMode, canEdit, canEditPage, minimized, canOpenChat);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Passes a null attachment source, four false options and then true, true.
     */
    public static void navigateToAttachmentsPageViewDefault(Context context, Board object, Transaction transaction, BaseObject sAttachment) {
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if (sAttachment instanceof BinderPage || sAttachment instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionAttachmentsIntent(context, object, transaction, sAttachment, null, false, false, false, false, true, true);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * The openWithDir argument is fixed to true. navigateToAttachmentsPageViewAll lets the caller
     * set it.
     */
    public static void navigateToAttachmentsPageView(Context context, Board object, Transaction transaction, BaseObject sAttachment, AttachmentSource attachmentSource, boolean needAttachmentsList, boolean needEdit, boolean needGo, boolean needEditPdf, boolean minimized) {
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if (sAttachment instanceof BinderPage || sAttachment instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionAttachmentsIntent(context, object, transaction, sAttachment, attachmentSource, needAttachmentsList, needEdit, needGo, needEditPdf, true, minimized);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Every option is supplied by the caller and forwarded in order to
     * createTransactionAttachmentsIntent.
     */
    public static void navigateToAttachmentsPageViewAll(Context context, Board object, Transaction transaction, BaseObject sAttachment, AttachmentSource attachmentSource, boolean needAttachmentsList, boolean needEdit, boolean needGo, boolean needEditPdf, boolean openWithDir, boolean minimized) {
        Log.i(TAG, "navigateToAttachmentsPageView()");
        if (sAttachment instanceof BinderPage || sAttachment instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createTransactionAttachmentsIntent(context, object, transaction, sAttachment, attachmentSource, needAttachmentsList, needEdit, needGo, needEditPdf, openWithDir, minimized);
                check2FAAndStart(context, object.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
        }
    }

    /**
     * Builds the auto-recording pager intent, with the same type check and 2FA gate as the other
     * page views.
     */
    public static void navigateToAutoRecordingAtPageView(Context context, Board board, BaseObject attachmentOrPage) {
        Log.i(TAG, "navigateToAutoRecordingAtPageView()");
        if (attachmentOrPage instanceof BinderPage || attachmentOrPage instanceof Document2) {
            if (context != null) {
                Intent intent = PagerActivity.createAutoRecordingIntent(context, board, attachmentOrPage);
                check2FAAndStart(context, board.getObjectId(), intent);
            }
        } else {
            Log.w(TAG, "entity need instanceof BinderPage or BinderFile");
        }
    }

    /**
     * Nothing opens until checkVerification invokes the callback. The actual routing is
     * navigateToFlow with the input view allowed.
     */
    public static void navigateToFlowAsync(Context context, FlowItem flowItem, Bundle arguments) {
        MyProfileInteractorImpl.getInstance().checkVerification(sync -> navigateToFlowAfterSyncAsync(context, flowItem, arguments, sync));
    }

    /**
     * Reads the flow from the feed before the verification check. feed must be non-null.
     */
    public static void navigateToFlowDetail(Context context, Feed feed, boolean shouldShowKeyboard) {
        Bundle arguments = new Bundle();
        FlowItem flowItem = feed.getFlow();
        // Only feeds of type 102 also carry a BinderFeedVO snapshot in the fragment arguments.
        if (feed.getFeedType() == 102) {
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.copyFrom(feed);
            arguments.putParcelable(BinderFeedVO.class.getSimpleName(), ParcelUtil.wrap(binderFeedVO));
        }
        arguments.putBoolean("arg_flow_detail_show_keyboard", shouldShowKeyboard);
        // The keyboard flag and the optional feed snapshot travel in arguments, which
        // navigateToFlow uses as its optArguments.
        MyProfileInteractorImpl.getInstance().checkVerification(sync -> navigateToFlowAfterCheck(context, flowItem, arguments, sync));
    }


    /**
     * Routes with shouldShowInput true, so flow types 20 and 70 open the comment page view instead
     * of a flow fragment.
     */
    public static void navigateToFlowWithKeyboard(Context context, FlowItem flowItem, boolean willShowKeyboard) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("arg_flow_detail_show_keyboard", willShowKeyboard);
        MyProfileInteractorImpl.getInstance().checkVerification(sync -> navigateToFlowAfterSync(context, flowItem, arguments, sync));
    }

    /**
     * Same as navigateToFlowWithKeyboard, but needShowInput decides whether types 20 and 70 take
     * the comment page-view path.
     */
    public static void navigateToFlowWithOptions(Context context, FlowItem flowItem, boolean willShowKeyboard, boolean needShowInput) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("arg_flow_detail_show_keyboard", willShowKeyboard);
        MyProfileInteractorImpl.getInstance().checkVerification((sync) -> navigateToFlowAfterSyncWithOption(context, flowItem, arguments, needShowInput, sync));
    }


    /**
     * Decides where a flow opens: the comment page view, a flow-detail fragment in the flag-8
     * activity, or the meet listener or meet launcher. It changes optArguments in place, so a
     * bundle passed in by a caller gets the extra keys.
     */
    private static void navigateToFlow(Context context, FlowItem flowItem, Bundle optArguments, boolean shouldShowInput) {
        Log.i(TAG, "navigateToFlow");
        if (flowItem == null) {
            Log.w(TAG, "navigateToFlow: no binder flow object!");
            return;
        }
        // A null bundle is replaced, so every later put and containsKey call has a bundle to work
        // on.
        if (optArguments == null) {
            optArguments = new Bundle();
        }
        String fragmentToBeLaunched = null;
        int flowObjectType = flowItem.getBaseObjectType();
        // The input path works as follows. The flow's binder id is stamped onto the page or file
        // and onto its parent folder. A BinderPage contributes its file's parent, and a Document2
        // contributes its own. The folder stays null when no file or parent exists.
        if (shouldShowInput && (flowObjectType == 20 || flowObjectType == 70)) {
            Board binder = new Board();
            binder.setObjectId(flowItem.getBinder());
            //Comment
            BaseObject attachmentOrPage = flowItem.getBaseObject();
            Document2 file = null;
            Folder folder = null;
            if (attachmentOrPage instanceof BinderPage) {
                BinderPage page = (BinderPage) attachmentOrPage;
                file = page.getFile();
            } else if (attachmentOrPage instanceof Document2) {
                file = (Document2) attachmentOrPage;
            }
            if (file != null) {
                folder = file.getParent();
                if (folder != null)
                    folder.setObjectId(flowItem.getBinder());
            }
            // The base object must be non-null here, because setObjectId is called on it without a
            // check.
            attachmentOrPage.setObjectId(flowItem.getBinder());
            // Returning here skips the channel check and the fragment switch. The comment view
            // opens in PagerActivity behind the 2FA gate.
            Navigator.navigateToCommentAtPageViewWithArgs(context, binder, folder, attachmentOrPage, optArguments);
            return;
        }

        Board binder = new Board();
        binder.setObjectId(flowItem.getBinder());
        // Flows in channel-bound binders stop here and open nothing.
        if (BinderUtil.isChannelBound(binder)) {
            return;
        }

        // Types not listed here, such as 60, leave fragmentToBeLaunched null.
        switch (flowObjectType) {
            case 10:
                fragmentToBeLaunched = TextMessageFlowDetailsFragment.class.getName();
                break;
            case 20:
                fragmentToBeLaunched = AbsFlowDetailsFragment.class.getName();
                break;
            case 30:
                fragmentToBeLaunched = CommentFragment.class.getName();
                break;
            case 40:
                fragmentToBeLaunched = TodoDetailsFragment.class.getName();
                break;
            case 50:
                fragmentToBeLaunched = SignFlowDetailsFragment.class.getName();
                break;
            case 70:
                fragmentToBeLaunched = FlowDetailsFragment.class.getName();
                break;
            case 80:
                // For type 80, a Transaction with a non-zero action type opens
                // ActionDetailsFragment and carries a BinderTransactionVO snapshot. An action type
                // of 0, or a base object that is not a Transaction, opens ApprovalFlowFragment.
                BaseObject transactionObject = flowItem.getBaseObject();
                if (transactionObject instanceof Transaction) {
                    Transaction transaction = (Transaction) transactionObject;
                    if (transaction.getActionType() != 0) {
                        fragmentToBeLaunched = ActionDetailsFragment.class.getName();
                        BinderTransactionVO vo = new BinderTransactionVO();
                        vo.copyFrom(transaction);
                        optArguments.putParcelable(BinderTransactionVO.class.getSimpleName(), ParcelUtil.wrap(vo));
                    } else {
                        fragmentToBeLaunched = ApprovalFlowFragment.class.getName();
                    }
                } else {
                    fragmentToBeLaunched = ApprovalFlowFragment.class.getName();
                }
                break;
        }
        // a flow without id that carries an "x" argument opens the comment view
        if (TextUtils.isEmpty(flowItem.getId()) && optArguments.containsKey("x")) {
            // This runs after the switch, so it overrides whatever fragment the type chose, type
            // 80 included.
            fragmentToBeLaunched = CommentFragment.class.getName();
        }

        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(flowItem);
        // The flow snapshot and the clear-focus flag are added on every non-input path, including
        // the bundle given to the meet launcher for type 60.
        optArguments.putParcelable(BinderFlowVO.class.getSimpleName(), ParcelUtil.wrap(vo));
        optArguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        // For type 60, a cached "MeetViewListener" callback takes priority when the base object is
        // a UserBinder. It receives a MeetInfo built from that binder, and nothing else starts.
        // Otherwise the app's meet launcher is used if one is set. When neither is available,
        // nothing opens.
        if (flowObjectType == 60) {
            BaseObject baseObject = flowItem.getBaseObject();
            // notify the registered meet view listener
            Callback cb = (Callback) ObjectCache.getInstance().get(null, "MeetViewListener");
            if (cb != null && baseObject instanceof UserBinder) {
                Log.i(TAG, "Show meet detail: notify callback");
                UserBinder ub = (UserBinder) baseObject;
                MeetInfo mi = new MeetInfo(ub);
                cb.onEvent(null, mi);
                return;
            } else {
                if (AppContext.getInstance().getMeetLauncher() != null) {
                    AppContext.getInstance().getMeetLauncher().launch(context, optArguments);
                }
            }
        } else {
            // A null fragment name, meaning an unmapped type with no comment override, starts
            // nothing.
            if (fragmentToBeLaunched != null) {
                Intent intent = new Intent(context, getActivityClass(8));
                if (!TextUtils.isEmpty(fragmentToBeLaunched)) {
                    intent.putExtra("primary_fragment_clazz", fragmentToBeLaunched);
                }
                intent.putExtra("primary_fragment_args", optArguments);
                // An Application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
                // needed to start an activity from it.
                if (context instanceof Application) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Only flow types 20, 70 and 30 go through the binder's 2FA gate. All other mapped
                // types start immediately.
                if (flowObjectType == 20
                        || flowObjectType == 70
                        || flowObjectType == 30) {
                    Navigator.check2FAAndStart(context, flowItem.getBinder(), intent);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Hosts any fragment in the flag-8 activity with "force_fullscreen" set. fragmentClazz must be
     * non-null, and the args extra is left out when args is null.
     */
    public static void navigateToFragmentFullscreen(Context context, Class<? extends Fragment> fragmentClazz, Bundle args) {
        Intent intent = new Intent(context, getActivityClass(8));
        intent.putExtra("force_fullscreen", true);

        String fragmentToBeLaunched = fragmentClazz.getName();
        if (fragmentToBeLaunched != null && !TextUtils.isEmpty(fragmentToBeLaunched)) {
            intent.putExtra("primary_fragment_clazz", fragmentToBeLaunched);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void navigateToHalfFlow(Context context, FlowItem flowItem, Bundle args) {
        Log.i(TAG, "navigateToHalfFlow");
        if (flowItem == null) {
            Log.w(TAG, "navigateToHalfFlow: no binder flow object!");
            return;
        }
        // Copies the caller's args into a new bundle, so the caller's bundle is not changed. The
        // three flags are put after the copy, so they override any keys with the same names.
        Bundle arguments = new Bundle();
        if (args != null) {
            arguments.putAll(args);
        }
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(flowItem);
        arguments.putParcelable(BinderFlowVO.class.getSimpleName(), ParcelUtil.wrap(vo));
        arguments.putBoolean("arg_flow_show_base_info", false);
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putBoolean("arg_flow_show_is_half", true);

        // The half-height detail opens only from inside the verification callback.
        MyProfileInteractorImpl.getInstance().checkVerification((sync) -> showHalfFlowDetail(flowItem, arguments, context, sync));
    }

    /**
     * Opens the signature flow detail for file, once checkVerification calls back.
     */
    public static void navigateToSignDetail(Context context, String binderId, Binder2 file) {
        Log.d(TAG, "navigateToSignDetail: ");
        MyProfileInteractorImpl.getInstance().checkVerification((sync) -> showSignDetail(binderId, file, context, sync));
    }

    /**
     * Like navigateToSignDetail, but also passes the start tag and the feed sequence to the
     * fragment.
     */
    public static void navigateToSignDetailFromFeed(Context context, String binderId, Binder2 file, int isFrom, long feedSeq) {
        Log.d(TAG, "navigateToSignDetail: isFrom={}, feedSequence={}", isFrom, feedSeq);
        MyProfileInteractorImpl.getInstance().checkVerification((sync) -> showSignDetailFromFeed(binderId, isFrom, feedSeq, file, context, sync));
    }


    /**
     * Uses the application context, so NEW_TASK is required. CLEAR_TOP brings an existing
     * LiveMeetActivity in the task to the front and finishes the activities above it.
     */
    public static void navigateToMeetActivity() {
        Intent intent = new Intent(AppContext.getContext(), LiveMeetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AppContext.getContext().startActivity(intent);
    }

    /**
     * These four adapters give checkVerification a Unit-returning function. The first three also
     * allow the input view, and the option variant forwards needShowInput.
     */
    private static Unit navigateToFlowAfterSync(Context context, FlowItem flowItem, Bundle arguments, Boolean sync) {
        navigateToFlow(context, flowItem, arguments, true);
        return null;
    }

    private static Unit navigateToFlowAfterSyncWithOption(Context context, FlowItem flowItem, Bundle arguments, boolean needShowInput, Boolean sync) {
        navigateToFlow(context, flowItem, arguments, needShowInput);
        return null;
    }

    private static Unit navigateToFlowAfterSyncAsync(Context context, FlowItem flowItem, Bundle arguments, Boolean sync) {
        navigateToFlow(context, flowItem, arguments, true);
        return null;
    }

    private static Unit navigateToFlowAfterCheck(Context context, FlowItem flowItem, Bundle arguments, Boolean check) {
        navigateToFlow(context, flowItem, arguments, true);
        return null;
    }

    /**
     * Only types 20, 70 and 50 map to a fragment, each with its own tag. Any other type shows
     * nothing unless the comment override below applies. The host is HalfFlowDetailActivity, not a
     * class from the flag table.
     */
    private static Unit showHalfFlowDetail(FlowItem flowItem, Bundle arguments, Context context, Boolean isHavingVerificationEnabled) {
        int flowObjectType = flowItem.getBaseObjectType();
        String fragmentToBeLaunched = null;
        String tag = "AbsFlowDetailsFragment";
        switch (flowObjectType) {
            case 20:
                fragmentToBeLaunched = AbsFlowDetailsFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 70:
                fragmentToBeLaunched = FlowDetailsFragment.class.getName();
                tag = FlowDetailsFragment.TAG;
                break;
            case 50:
                fragmentToBeLaunched = SignFlowDetailsFragment.class.getName();
                tag = "SignFlowDetailsFragment";
                break;
        }
        // a flow without id that carries an "x" argument opens the comment view
        if (TextUtils.isEmpty(flowItem.getId()) && arguments.containsKey("x")) {
            fragmentToBeLaunched = CommentFragment.class.getName();
            tag = CommentFragment.TAG;
        }

        if (fragmentToBeLaunched != null) {
            FragmentNavigator.showFragment(context, HalfFlowDetailActivity.class, fragmentToBeLaunched, arguments, tag);
        }
        return null;
    }

    /**
     * Stores the binder id and a BinderFileVO snapshot of file, then shows SignFlowDetailsFragment
     * in MXStackActivity under the tag "SignFlowDetailsFragment".
     */
    private static Unit showSignDetail(String binderId, Binder2 file, Context context, Boolean isHavingVerificationEnabled) {
        Bundle args = new Bundle();
        args.putString("binderId", binderId);

        String tag = null;

        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(file);
        args.putParcelable(BinderFileVO.class.getSimpleName(), ParcelUtil.wrap(vo));

        String fragmentToBeLaunched = SignFlowDetailsFragment.class.getName();
        tag = "SignFlowDetailsFragment";

        if (fragmentToBeLaunched != null) {
            FragmentNavigator.showFragment(context, MXStackActivity.class, fragmentToBeLaunched, args, tag);
        }
        return null;
    }

    /**
     * Same as showSignDetail, but also passes "arg_start_from_tag" and "feed_sequence" so the
     * fragment knows its source feed.
     */
    private static Unit showSignDetailFromFeed(String binderId, int isFrom, long feedSeq, Binder2 file, Context context, Boolean isHavingVerificationEnabled) {
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        args.putInt("arg_start_from_tag", isFrom);
        args.putLong("feed_sequence", feedSeq);

        String fragmentToBeLaunched = null;
        String tag = null;

        BinderFileVO vo = new BinderFileVO();
        vo.copyFrom(file);
        args.putParcelable(BinderFileVO.class.getSimpleName(), ParcelUtil.wrap(vo));

        fragmentToBeLaunched = SignFlowDetailsFragment.class.getName();
        tag = "SignFlowDetailsFragment";
        if (fragmentToBeLaunched != null) {
            FragmentNavigator.showFragment(context, MXStackActivity.class, fragmentToBeLaunched, args, tag);
        }
        return null;
    }

    /**
     * Delegates to ExitActivity.exit with the given context.
     */
    public static void closeApp(Context context) {
        ExitActivity.exit(context);
    }

    /**
     * The path used for every service type other than the first switch case in
     * navigateToAudioCall. It passes 0 to createIntent and attaches the call under "call_item"
     * when the call is non-null.
     */
    private static void startDefaultAudioCall(Context context, CallConnection call, Bundle bundle) {
        if (context == null) {
            Log.w(TAG, "startDefaultAudioCall: invalid context!");
            return;
        }
        Intent intent = LiveMeetActivity.createIntent(context, bundle, 0);
        if (call != null)
            intent.putExtra("call_item", call);
        context.startActivity(intent);
    }

    // Client sessions are redirected to the client project activity
    public static Class<? extends Activity> resolveActivityClass(Class<? extends Activity> activityClass) {
        // In a customer session, any requested class is replaced. For example, asking for
        // PagerActivity in a customer session returns ClientProjectActivity. Outside such a
        // session, the argument is returned unchanged.
        Class<? extends Activity> clazz = activityClass;
        if (MepClientInternal.isCustomerSession()) {
            clazz = ClientProjectActivity.class;
        }
        return clazz;
    }

    // Starts the intent once the binder's 2FA check (if any) has passed
    private static void check2FAAndStart(Context context, String binderId, Intent intent) {
        Log.i(TAG, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);
        // The ChatController is looked up in ObjectCache by binderId. The gate only applies when a
        // controller is cached and its getEnabled() checker is non-null.
        ChatController controller = (ChatController) ObjectCache.getInstance().get(binderId, "ChatController");
        if (controller != null && controller.getEnabled() != null) {
            // The checker receives the content view of an Activity context, or null for any other
            // context. The intent starts only when onCompleted reports true. A false result or
            // onError leaves the screen unopened, and onError only logs.
            controller.getEnabled().onCallback(context != null && context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null, new Callback2<Boolean>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }

                @Override
                public void onCompleted(Boolean enabled) {
                    Log.i(TAG, "check2FA: onCompleted() called with: result = {}", enabled);
                    if (enabled) {
                        context.startActivity(intent);
                    }
                }
            });
        } else {
            Log.i(TAG, "check2FA: No 2FA required");
            // With no controller or no checker, the intent starts at once. context must be
            // non-null here, which the callers check beforehand.
            context.startActivity(intent);
        }
    }

    // ---- the names the screens call these by ----

    public static Class getStackActivityClass(int flag) {
        return getActivityClass(flag);
    }

    public static Class getTargetClass(int flag) {
        return getActivityClass(flag);
    }

    public static Class getTarget(int flag) {
        return getActivityClass(flag);
    }

    /** Shows the named fragment in the stack activity (flag 8). */
    public static void openFragment(Context context, Class<?> fragmentClazz, Bundle args) {
        // Hosts fragmentClazz in the flag-8 activity with a null tag. fragmentClazz must be
        // non-null.
        FragmentNavigator.showFragment(context, getActivityClass(8), fragmentClazz.getName(), args, null);
    }

    /**
     * Page, binder-file and two-argument file opening all go through navigateToPageView, so each
     * gets sortType -1 and the refresh extra.
     */
    public static void openPage(Context context, Board board, BaseObject page) {
        navigateToPageView(context, board, page);
    }

    public static void openBinderFile(Context context, Board board, BaseObject file) {
        navigateToPageView(context, board, file);
    }

    public static void openFile(Context context, Board board, BaseObject file) {
        navigateToPageView(context, board, file);
    }

    /**
     * Forwards refreshList, so false leaves out the refresh extra.
     */
    public static void openFile(Context context, Board board, BaseObject file, boolean refreshList) {
        navigateToPageViewRefresh(context, board, file, refreshList);
    }

    /**
     * Forwards to the transaction-attachments pager, where openWithDir is fixed to true.
     */
    public static void openFile(Context context, Board object, Transaction transaction, BaseObject sAttachment, AttachmentSource attachmentSource, boolean needAttachmentsList, boolean needEdit, boolean needGo, boolean needEditPdf, boolean minimized) {
        navigateToAttachmentsPageView(context, object, transaction, sAttachment, attachmentSource, needAttachmentsList, needEdit, needGo, needEditPdf, minimized);
    }

    public static void openFileWithOptions(Context context, Board object, BaseObject openedPage, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit) {
        navigateToPageViewWithFlags(context, object, openedPage, canOpenPager, canToggleEditMode, canEdit);
    }

    /**
     * Uses the same pager call as openFileWithOptions, so canEditPage is fixed to true.
     */
    public static void openWhiteboard(Context context, Board object, BaseObject openedPage, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit) {
        navigateToPageViewWithFlags(context, object, openedPage, canOpenPager, canToggleEditMode, canEdit);
    }

    /** A file of the binder with id {@code binderId}. */
    public static void openFileFromDDR(Context context, String binderId, BaseObject openedPage, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit, boolean canEditPage) {
        // Builds a Board with only its object id set, which is enough for check2FAAndStart to find
        // the binder's ChatController.
        Board board = new Board();
        board.setObjectId(binderId);
        navigateToPageViewWithAllFlags(context, board, openedPage, canOpenPager, canToggleEditMode, canEdit, canEditPage);
    }

    /**
     * Opens the signature file in VIEW mode with automatic comments off.
     */
    public static void openSignFile(Context context, Board object, Binder2 editingSignature, boolean callFromAnnotationSDK) {
        navigateToSignAtFileView(context, object, editingSignature, callFromAnnotationSDK);
    }

    public static void openSignature(Context context, String binderId, Binder2 file) {
        navigateToSignDetail(context, binderId, file);
    }

    /**
     * Uses the BinderInfo's object id as the binder id and opens the sign detail without feed
     * arguments.
     */
    public static void openSignature(Context context, BinderInfo binder, Binder2 file, boolean fromFeed) {
        navigateToSignDetail(context, binder.getObjectId(), file);
    }

    public static void openTodoAttachment(Context context, Board object, TodoItem todo, BaseObject sAttachment) {
        navigateToAttachment(context, object, todo, sAttachment);
    }

    /**
     * Uses the fixed transaction-attachment options from navigateToAttachmentsPageViewDefault.
     */
    public static void openTransactionAttachment(Context context, Board object, Transaction transaction, BaseObject sAttachment) {
        navigateToAttachmentsPageViewDefault(context, object, transaction, sAttachment);
    }

    /**
     * Both signature-attachment names open the same pager with the same fixed options.
     */
    public static void openSignatureAttachment(Context context, Board object, Binder2 folder, BaseObject sAttachment) {
        navigateToSignatureAttachmentsPageView(context, object, folder, sAttachment);
    }

    public static void openBinder2Attachment(Context context, Board object, Binder2 folder, BaseObject sAttachment) {
        navigateToSignatureAttachmentsPageView(context, object, folder, sAttachment);
    }

    /**
     * Feed and flow openers run navigateToFlow only after verification. openFlow also lets the
     * caller decide whether types 20 and 70 open the comment view.
     */
    public static void openFeed(Context context, Feed feed, boolean shouldShowKeyboard) {
        navigateToFlowDetail(context, feed, shouldShowKeyboard);
    }

    public static void openFlowDetail(Context context, FlowItem flowItem, boolean willShowKeyboard) {
        navigateToFlowWithKeyboard(context, flowItem, willShowKeyboard);
    }

    public static void openFlow(Context context, FlowItem flowItem, boolean willShowKeyboard, boolean needShowInput) {
        navigateToFlowWithOptions(context, flowItem, willShowKeyboard, needShowInput);
    }

    /**
     * All three call starters take the same service-type branch in navigateToAudioCall.
     */
    public static void startAudioCall(Context context, CallConnection call, Bundle bundle) {
        navigateToAudioCall(context, call, bundle);
    }

    public static void startPeerCall(Context context, CallConnection call, Bundle bundle) {
        navigateToAudioCall(context, call, bundle);
    }

    public static void launchCall(Context context, CallConnection call, Bundle bundle) {
        navigateToAudioCall(context, call, bundle);
    }

    /**
     * Both names show CallNowFragment in the flag-8 activity.
     */
    public static void startCallNow(Context context, Bundle bundle) {
        navigateToMeetEdit(context, bundle);
    }

    public static void startBinderActivity(Context context, Bundle bundle) {
        navigateToMeetEdit(context, bundle);
    }

    /**
     * Both names start LiveMeetActivity with mode 2.
     */
    public static void openMeet(Context context, Bundle bundle) {
        navigateToLiveMeet(context, bundle);
    }

    public static void launchMeet(Context context, Bundle bundle) {
        navigateToLiveMeet(context, bundle);
    }

    /** The scheduler, for a new meeting. */
    public static void openNewMeet(Context context, Bundle bundle) {
        // Passes the caller's bundle to SchedulerFragment unchanged.
        // navigateToMeetSchedulerWithInvitees builds its own arguments instead.
        FragmentNavigator.startFragment(context, MXStackActivity.class, SchedulerFragment.class, bundle);
    }

    /**
     * Rings without an account id, through navigateToRing.
     */
    public static void startRingMeet(Context context, BaseObject object, String binderId, RingCallManager.RingType type, boolean acceptedFromNotification) {
        navigateToRing(context, object, binderId, type, acceptedFromNotification);
    }

    /**
     * Forwards every argument, so a non-empty accountId is attached as "account_id".
     */
    public static void startRingCall(Context context, BaseObject object, String binderId, String accountId, RingCallManager.RingType type, boolean acceptedFromNotification, boolean isFromNormalMIA) {
        navigateToRingWithAccount(context, object, binderId, accountId, type, acceptedFromNotification, isFromNormalMIA);
    }

}
