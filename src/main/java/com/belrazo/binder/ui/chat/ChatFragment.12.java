package com.belrazo.binder.ui.chat;

import layers.LayerHolder;

import core.AppContext;
import core.BinderEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.res.FeatureFlags;
import app.res.StringRes;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;

import java.util.List;

import file.browser.AttachmentCallbacks;

import app.actionobject.AudioPlaybackManager;
import app.model2.TodoItem;
import app.model2.Document2;
import app.model2.UserBinder;
import app.model2.Feed;
import app.model2.BoardUser;
import app.model2.BinderPage;
import app.util2.ArchiveUtils;
import app.util2.FilePermissions;
import app.util2.MemberListUtils;
import app.interactor.MyProfileInteractorImpl;

import feature.FeatureToggles;
import mvp.MvpFragment;
import parcel.ParcelUtil;
import app.workspace.MepCoreManager;
import app.binder.select.ForwardBinderFragment;
import session.SessionCache;

/**
 * ChatFragment handles chat view
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        BaseFeedAdapter.ActionListener, View.OnTouchListener, AudioPlaybackManager.PlaybackCallback,
        ChatStatusPanel.StatusActionListener, ChatComposer.ComposerListener {

    private static final String TAG = "ChatFragment";
    private static final String DESC_EDITOR_FRAGMENT_TAG = "descriptionEditor";

    private ListView messageList;
    private FeedAdapter messageAdapter;
    private TextView titleText;
    private TextView hintText;
    private TextView statusText;
    private ChatStatusPanel connectPanel;
    private EmojiconAutoMentionedTextView messageInput;
    private ViewGroup attachmentBar;
    private AudioPlaybackManager attachmentHelper;
    private STTViewHelper sttHelper;
    private View emptyView4;
    private FlexibleRichTextView richTextView;
    private UserBinder binder;

    private static final int MODE_NONE = 2;

    private LinearLayout actionLayout;
    private TextView hintView;
    private TextView actionText;
    private Button actionButton;

    private int inputMode = MODE_NONE;
    private float alphaValue = 0.0f;
    private int initialUnread = 0;

    private int accentColor;
    private MXBinderArchiveBanner archiveBanner;
    private SwipeRefreshLayout swipeRefresh;
    private LayerHolder chatContext;
    private MaterialButton expandButton;
    private boolean closing;
    private Feed lastFeed;
    private final ActivityResultLauncher<Intent> activityLauncher;

    /**
     * Refresh messages at list
     */
    @Override
    public void showRefresh() {
        if (null != messageAdapter) {
            if (presenter.isAtBottom())
                messageAdapter.reloadItems();
            messageAdapter.notifyDataSetChanged();
        }
    }

    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle args = getArguments();
        String sharedText = args.getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(sharedText)) {
            messageInput.setText(sharedText);
            args.remove("extra_open_in_share_text");
            return;
        }
        UserBinderVO binderVO = (UserBinderVO) ParcelUtil.unwrap(args.getParcelable("extra_open_in_binder"));
        UserBinder binder = null;
        if (null != binderVO) {
            binder = binderVO.toUserBinder();
            args.remove("extra_open_in_binder");
        }
        if (null != binder) {
            Log.d(TAG, "checkOpenIn: request storage permissions");
            final UserBinder targetBinder = binder;
            StoragePermissions.request(activity, 20150, (code) -> onItemPicked(targetBinder, code));
        }
    }

    @Override
    public void setStatusVisible(UserBinder iconKey, boolean visible) {
        if (null != connectPanel) {
            connectPanel.setProgress(visible ? 200 : 0);
            connectPanel.refreshView();
        }
    }

    @Override
    public void setLocked(boolean locked) {
        if (null != actionLayout) {
            actionLayout.setVisibility(binder.isInbox() && locked ? View.VISIBLE : View.GONE);
            setHeaderVisible(binder.isInbox() && locked);
        }
        if (locked) {
            boolean isUpgrader = MyProfileInteractorImpl.getInstance().getOrganization().isUpgrader();
            if (null != hintView) {
                hintView.setText(!isUpgrader
                        ? AppContext.getFormattedString(StringRes.locked_hint_with_name,
                                MepCoreManager.getInstance().getPushManager().getOwner().getDisplayName())
                        : AppContext.getString(StringRes.locked_hint));
            }
            if (null != actionText) {
                actionText.setText(AppContext.getString(isUpgrader ? StringRes.locked_action_primary : StringRes.locked_action_secondary));
            }
        }
    }

    @Override
    public void setListItems(List<Feed> items) {
        swipeRefresh.setRefreshing(false);
        if (null != messageAdapter) {
            messageAdapter.findEarliestItem();
            UserBinder binder = getUserBinder();
            if (null != binder) {
                // fall back to the access time when no read time is known
                long readtime = binder.getReadTimestamp();
                if (readtime <= 0) {
                    readtime = binder.getAccessTimestamp();
                }
                if (readtime <= 0) {
                    initialUnread = 0;
                }
                messageAdapter.setItems(items, readtime);
            }
            messageAdapter.notifyDataSetChanged();
        }
        messageList.postDelayed(() -> { onUnreadRefresh(); }, 1000);
        if (lastFeed != null) {
            updateRecord(lastFeed, false);
        }
        else if (closing) {
            resetState();
            closing = false;
        }
        checkOpenIn();
    }

    public void showDescriptionEditor(final String description) {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DESC_EDITOR_FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EditDescriptionDialogFragment editDescriptionDialogFragment = EditDescriptionDialogFragment.newInstance(description);
        editDescriptionDialogFragment.setListener(presenter);
        editDescriptionDialogFragment.show(ft, DESC_EDITOR_FRAGMENT_TAG);
    }

    public void showForwardBinder(TodoItem item) {
        if (null != item && null != presenter) {
            presenter.showFile(item);

            Bundle args = new Bundle();
            args.putInt("page_choice_mode", 1);
            args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
            args.putBoolean("show_flow_conversation", false);
            args.putBoolean("show_current_binder", false);
            args.putInt("action_id", 115);
            FragmentNavigator.startFragment(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
        }
    }

    public void resetToDefault() {
        inputMode = MODE_NONE;
        updateHintAndIcon();
    }

    @Override
    public void setEnabledState(boolean enabled) {
        if (null != archiveBanner) {
            archiveBanner.setVisibility(enabled ? View.VISIBLE : View.GONE);
            archiveBanner.setArchiveForAllMembers(ArchiveUtils.isArchivedForAllMembers(binder));
        }
    }

    @Override
    public void showEmptyState() {
        updateToolbarButtonState(false);
        updateControlBarState();
    }

    @Override
    public void showCode(int code, String url) {
        if (null != presenter) {
            if (!presenter.handleMenu(code, url)) {
                FragmentNavigator.showToast(AppContext.getContext(), StringRes.request_failed);
            }
        }
    }

    @Override
    public void showList(List<Feed> items) {
        Log.i(TAG, "notifyItemsDeleted {}", items);
        if (null == messageAdapter) {
            return;
        }
        if (null != items && !items.isEmpty()) {
            for (Feed item:items) {
                if (null != attachmentHelper && attachmentHelper.isPlayingFile(item)) {
                    resetSttState();
                }
                messageAdapter.removeItem(item);
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRoom(Document2 binder, List<BinderPage> pages, String fileId, String fileName, String pageId) {
        if (null != presenter) {
            if (!presenter.checkExists(fileId, fileName, pageId)) {
                SessionCache.getInstance().reset();
                SessionCache.getInstance().setCallbacks((AttachmentCallbacks) presenter);
                SessionCache.getInstance().setActivity(getActivity());
                FilePermissions.openFile((AttachmentCallbacks) presenter, binder, fileId);
            }
        }
    }

    @Override
    public void showName(String name) {
    }

    @Override
    public void showKeys(List<BoardUser> users) {
        MemberListUtils.reloadBinderMembers2(chatContext, users);
    }

    @Override
    public void setTab(int tab) {
        if (null != emptyView4) {
            emptyView4.setVisibility(tab > 0 ? View.VISIBLE : View.GONE);
        }
        if (null != richTextView && tab > 0) {
            if (tab == 1) {
                String hintText = String.format(getResources().getString(StringRes.welcome_text_single),
                        "#" + Integer.toHexString(accentColor));
                richTextView.setText(hintText);
            } else {
                String hintText = String.format(getResources().getString(StringRes.welcome_text_multiple),
                        "#" + Integer.toHexString(accentColor), tab);
                richTextView.setText(hintText);
            }
        }
    }

    @Override
    public void showResult(int code, String url) {
        if (null != presenter) {
            if (!presenter.handleMenu(code, url)) {
                FragmentNavigator.showToast(AppContext.getContext(), StringRes.action_failed);
            }
        }
    }

    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            if (null != sttHelper && BinderEvents.ACTION_STT.equals(action)) {
                sttHelper.refresh();
            }
        }
    }

    private enum PageType {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE,EDIT_PAGE
    }
}
