package com.belrazo.mepsdk.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;

import app.chat.ChatController;
import app.chat.ChatImpl;
import app.core.ObjectCache;
import app.chat3.AsyncAction;
import app.chat3.PrivateChatAction;
import app.interactor.Callback2;
import app.model2.BinderInfo;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Folder;
import app.model2.User;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import parcel.ParcelUtil;
import share.ShareHandler;

/**
 * Opens a chat (binder) in ChatActivity. The callback, which may be null, hears when the chat
 * screen was started.
 */
public class OpenChat extends AsyncAction<UserBinder, Callback2<Void>> {
    private static final String TAG = "OpenChat";
    private final Context context;

    public OpenChat(Context context, Callback2<Void> callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void execute(UserBinder binder) {
        open(binder);
    }

    public void open(UserBinder binder) {
        if (binder == null) {
            Log.w(TAG, "open: no binder");
            if (callback != null) {
                callback.onError(404, "no binder");
            }
            return;
        }
        context.startActivity(ChatActivity.routed(context, binder, ChatActivity.binderArgs(binder)));
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** A binder known only by its board is looked up first, as MepClientInternal.openChat does. */
    public void open(Binder2 binder) {
        MepClientInternal.openChat(binder.getBoardId(), 0, null, callback);
    }

    public void openBinder(UserBinder binder) {
        open(binder);
    }

    public void openChat(UserBinder binder) {
        open(binder);
    }

    public void startChat(UserBinder binder) {
        open(binder);
    }

    /** Opens (or first creates, as the new-chat screen does) the 1:1 chat with the member or contact. */
    public static void startChat(Context context, User member) {
        if (member == null) {
            return;
        }
        new PrivateChatAction(new Callback2<String>() {
            @Override
            public void onCompleted(String boardId) {
                if (!TextUtils.isEmpty(boardId)) {
                    MepClientInternal.openChat(boardId, 0, null, null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "startChat: errorCode={}, message={}", errorCode, message);
            }
        }).execute(member);
    }

    public static void scheduleMeet(Activity activity, UserBinder binder, List<BoardUser> members, long time) {
        Navigator.navigateToMeetSchedulerWithInvitees(activity, binder, members, time);
    }

    /** Meet now with the members of the binder, from the call-now screen. */
    public static void startMeet(Activity activity, UserBinder binder, List<BoardUser> members, Board board) {
        Bundle args = new Bundle();
        args.putBoolean("is_meet_invite_enable", true);
        if (binder != null) {
            args.putParcelable(UserBinderVO.NAME, ParcelUtil.wrap(UserBinderVO.fromUserBinder(binder)));
        }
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
        Navigator.navigateToMeetEdit(activity, args);
    }

    /**
     * The chat screen: a MXStackActivity whose first page is the binder's BinderFragment (tabs chat,
     * files, actions, meets), made from the UserBinderVO and the other extras of the intent.
     */
    public static class ChatActivity extends MXStackActivity {
        static final String BINDER_FRAGMENT = "app.binder.presenter.BinderFragment";

        /** The chat's controller held for its board (a host's), else a new one, as a workspace's screen does (ProjectViewModel): the SDK's openers (a My actions row) reach its page by it. */
        @Override
        public void onAttachFragment(Fragment fragment) {
            super.onAttachFragment(fragment);
            if (fragment instanceof ChatController.ChatScreen) {
                UserBinderVO vo = ParcelUtil.unwrap(fragment.getArguments().getParcelable(UserBinderVO.NAME));
                Object held = ObjectCache.getInstance().get(vo.toUserBinder().getBoardId(), "ChatController");
                (held instanceof ChatController ? (ChatController) held : new ChatController(new ChatImpl(vo.toUserBinder()))).replaceFragment(fragment);
            }
        }

        static Bundle binderArgs(UserBinder binder) {
            Bundle args = new Bundle();
            if (binder != null) {
                args.putParcelable(UserBinderVO.NAME, ParcelUtil.wrap(UserBinderVO.fromUserBinder(binder)));
            }
            return args;
        }

        static Intent intentOf(Context context, Bundle args) {
            return MXStackActivity.createIntent(context, ChatActivity.class, BINDER_FRAGMENT, args, BINDER_FRAGMENT);
        }

        public static Intent createIntent(Context context, UserBinder binder) {
            return intentOf(context, binderArgs(binder));
        }

        public static Intent createIntent(Context context, UserBinder binder, Folder folder) {
            Bundle args = binderArgs(binder);
            if (folder != null) {
                args.putString("folder_id", folder.getId());
            }
            return intentOf(context, args);
        }

        /** The 1:1 chat with a contact. */
        public static Intent createIntent(Context context, BinderInfo contact) {
            return createIntent(context, contact != null ? contact.getUserBoard() : null);
        }

        public static Intent createRelationIntent(Context context, BinderInfo contact) {
            return createIntent(context, contact);
        }

        /** feedSequence: the message to show (a number), or empty; extras go to the fragment as they are. */
        public static Intent createBinderIntent(Context context, UserBinder binder, String feedSequence, Bundle extras) {
            Bundle args = binderArgs(binder);
            if (extras != null) {
                args.putAll(extras);
            }
            if (!TextUtils.isEmpty(feedSequence) && TextUtils.isDigitsOnly(feedSequence)) {
                args.putLong("feed_sequence", Long.parseLong(feedSequence));
                args.putString("type", "feed");
            }
            return routed(context, binder, args);
        }

        /**
         * A project or flow opens its own screen (AndroidUtils.createChatIntent), which reads the
         * binder from the intent's own extras; any other chat opens this one.
         */
        static Intent routed(Context context, UserBinder binder, Bundle args) {
            return AndroidUtils.createChatIntent(context, binder, intentOf(context, args).putExtras(args));
        }

        /** Opens the chat with the shared text already in its message box; the shared files are sent into it. */
        public static Intent createShareTextIntent(Context context, UserBinderVO binderVO, String text) {
            Bundle args = new Bundle();
            args.putParcelable(UserBinderVO.NAME, ParcelUtil.wrap(binderVO));
            args.putString("extra_open_in_share_text", text); // the key ChatFragment.checkOpenIn reads
            if (ShareHandler.hasSharedFiles()) {
                args.putParcelable("extra_open_in_binder", ParcelUtil.wrap(binderVO)); // the chat the shared files go to
            }
            return intentOf(context, args);
        }
    }
}
