package com.belrazo.binder.ui.chat;



import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.parceler.Parcels;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.actionobject.AudioPlaybackManager;
import core.AppContext;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BaseObject;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.FeedObject;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util2.Preferences;
import app.util2.ToastUtil;
import app.util2.TransactionMessages;
import app.workspace.AclManager;
import app.workspace.MepCoreManager;
import file.browser.AttachmentCallbacks;
import meet.MeetActionHandler;
import meetedit.MeetEditRequest;
import mvp.MvpFragment;
import app.res.StringRes;
import session.SessionCache;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener, BaseChatAdapter.ActionListener,
        View.OnTouchListener, AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener, ComposerView.ComposerListener {
    private MXActionBanner actionBanner;
    private TextView headerText;
    private Button actionButton;
    private MeetActionHandler meetActionHandler;
    private AudioPlaybackManager attachmentHelper;
    private View footerView;
    private View emptyStateView;
    private ChatStatusPanel connectPanel;
    private ChatViewModel2 chatViewModel;
    private Button toggleButton;
    private LinearLayout actionBar;
    private UserBinder binder;
    private ListView messageList;
    private LinearLayout bottomBar;
    private ContextThemeWrapper themedContext;
    private LoadingDialog loadingDialog;
    private ChatListViewAdapter messageAdapter;
    private View inactiveView;
    private boolean inputEnabled = true;
    private boolean autoSend;
    private Feed lastFeed;

    @Override
    public void setToolbarState(boolean canComment, boolean chatPaused, boolean acdEscalated, boolean hasQueuedInfo) {
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canComment, chatPaused, acdEscalated);
        // This check runs before chatPaused and acdEscalated, so a service request in status 40 or
        // 30 shows its status text even when those flags are also set.
        if (binder.isBoardType100() && binder.isSr() && (binder.getAcdSrStatus() == 40L
                || binder.getAcdSrStatus() == 30L)) {
            // Service request in status 40 or 30
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }
            if (headerText != null) {
                headerText.setGravity(Gravity.CENTER);
                if (binder.getAcdSrStatus() == 40L) {
                    headerText.setText(AppContext.getString(StringRes.sr_status_40_message));
                } else {
                    headerText.setText(AppContext.getString(StringRes.sr_status_30_message));
                }
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
        } else if (chatPaused || acdEscalated) {
            // Show empty state
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }

            if (chatPaused) {
                if (headerText != null) {
                    headerText.setGravity(Gravity.CENTER);
                    headerText.setText(AppContext.getString(StringRes.inactive_chat_message));
                }
                if (actionButton != null) {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                if (headerText != null) {
                    headerText.setGravity(Gravity.CENTER_VERTICAL);
                    headerText.setText(AppContext.getString(binder.isLiveChat() ? StringRes.pending_live_chat_message : StringRes.pending_chat_message));
                }
                if (actionButton != null) {
                    // The action button stays visible only while the chat is pending and no queued
                    // info exists.
                    actionButton.setVisibility(hasQueuedInfo ? View.GONE : View.VISIBLE);
                }
            }

            if (inactiveView != null) {
                inactiveView.setVisibility(View.GONE);
            }
        } else {
            // Default state - hide empty view, inactive view depends on the user's rights
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.GONE);
            }
            if (inactiveView != null) {
                // The inactive view is shown only when the session allows commenting or viewing
                // and the caller also passes canComment.
                AclManager aclManager = MepCoreManager.getInstance().getSessionManager();
                boolean canCommentOrView = aclManager.canComment() || aclManager.canView();
                inactiveView.setVisibility(canCommentOrView && canComment ? View.VISIBLE : View.GONE);
            }
        }

        // Update action bar visibility based on edit mode
        boolean inEditMode = false;
        if (actionBar != null) {
            // Edit mode is read from the action bar's visibility before it changes. This step can
            // only keep the bar or hide it, never show it, and updateToolbarButtonState receives
            // that earlier state.
            inEditMode = actionBar.getVisibility() == View.VISIBLE;
            if (inEditMode) {
                actionBar.setVisibility(canComment ? View.VISIBLE : View.GONE);
            }
        }

        if (toggleButton != null) {
            toggleButton.setEnabled(true);
            updateToolbarButtonState(inEditMode);
        }

        if (!canComment) {
            // Losing comment rights drops any reply target that is in progress.
            clearReplyTarget();
        }

        updateInputVisibility(false);
    }

    @Override
    public void showOptions(BinderRepository.BinderMember binderMember) {
        if (messageAdapter != null) {
            messageAdapter.onUserEnteredBinder(binderMember);
        }
    }

    public void setSendAllowed(boolean allowed) {
        inputEnabled = allowed;
        if (toggleButton != null) {
            // Toggle visibility is recomputed on every call, not only when the flag changes.
            toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true, after passing the click to the toggle's own listener, only when the action bar
     * is showing and the toggle is selected. Otherwise nothing happens.
     */
    public boolean performSelectedActionClick() {
        if (actionBar != null && actionBar.getVisibility() == View.VISIBLE
                && toggleButton != null && toggleButton.isSelected()) {
            toggleButton.performClick();
            return true;
        }

        return false;
    }

    @Override
    public void onPlainClick(View anchor) {
        // While the presenter is active, the click only logs. The panel is not marked complete and
        // no anchor is shown.
        if (mPresenter != null && mPresenter.isActive()) {
            Log.i("ChatFragment", "onSendInvitation: notify callback");
            return;
        }

        if (connectPanel != null) {
            connectPanel.markComplete();
        }

        if (mPresenter != null) {
            mPresenter.showAnchor(anchor);
        }
    }

    @Override
    public void dismissPopup() {
        FragmentNavigator.showAlert(AppContext.getCurrentContext(), StringRes.dismiss_popup_message);
    }

    @Override
    public void showEmpty() {
        Intent intent = new Intent("com.belrazo.action.SHOW_UNARCHIVED_TEXT");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void scrollToTimestamp(long timestamp) {
        if (messageAdapter != null) {
            messageAdapter.setHighlightTimestamp(timestamp);
        }
    }

    public void showSelectionPicker() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        pickerHelper.show(activity, 20160, which -> showItemDialog(which));
    }

    @Override
    public void showAttachmentDetail(MediaItem mediaItem) {
        d5.b_2 alertBuilder = new d5.b_2(requireContext());
        alertBuilder.r(StringRes.delete_file_title).g(StringRes.delete_file_message);
        alertBuilder
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.delete, (dialog, which) -> onDeleteFileConfirmed(mediaItem, dialog, which))
                .s();
    }

    // True when the footer is the last visible child, i.e. the list shows its end.
    @Override
    public boolean isInSelectionMode() {
        // With no list, no adapter, or no laid-out children yet, the list counts as being at its
        // end.
        if (messageList == null || messageAdapter == null) {
            return true;
        }
        int count = messageList.getChildCount();
        if (count <= 0) {
            return true;
        }
        View lastview = messageList.getChildAt(count - 1);
        return lastview == footerView;
    }

    @Override
    public void showTags(List<String> tags, boolean isForceShow) {
        if (binder.isAcd()) {
            return;
        }
        // Each tag is followed by a comma, so ["a","b"] is stored as "a,b,". split(",") drops
        // trailing empty strings, so reading it back gives ["a","b"] again for the comparison
        // below.
        StringBuffer buffer = new StringBuffer();
        for (String tag : tags) {
            buffer.append(tag + ",");
        }

        // When the bar was hidden for this board, it is shown again only if the new tags include
        // all the cached ones plus more, if the caller forces it, or if tags appear where none
        // were cached. Because && binds tighter than ||, the first clause is "grew" and the others
        // stand alone. Otherwise tags.clear() empties the caller's list, so the list must be
        // mutable and the banner count drops to 0.
        if ((Boolean) Preferences.get(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.FALSE)) {
            String tagsCache = (String) Preferences.get(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List<String> tagsBefore = Arrays.asList(tagsCache.split(","));

            // The new tags are written after the old ones were read into tagsBefore, so the
            // comparison still sees the previous value.
            Preferences.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
            if (tags.containsAll(tagsBefore) && !tags.equals(tagsBefore) || isForceShow
                    || !TextUtils.isEmpty(buffer) && TextUtils.isEmpty(tagsCache)) {
                //tag had been changed
                Preferences.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
            } else {
                //tag not change or tag removed,hide binder bar
                tags.clear();
            }
        } else {
            // While the bar is visible, the current tags are only recorded for the next
            // comparison.
            Preferences.put(getContext(), "key_actions_binder_bar" + binder.getBoardId(), buffer);
        }
        if (actionBanner != null) {
            actionBanner.setActionItemsNum(tags.size());
        }
    }

    @Override
    public Context getContext() {
        // When set, the themed wrapper is returned, so anything built from getContext() takes that
        // theme. Otherwise the fragment's own context is returned, which is null while detached.
        return themedContext != null ? themedContext : super.getContext();
    }

    protected boolean canEditTodo(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        // A type-10 to-do in a public organization is never editable here.
        boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic() && binderTodo.getType() == 10;
        // Editable only when the to-do is not completed, isSelectingBinder() holds, and it is not
        // a type-10 to-do in a public organization.
        return !(binderTodo.isCompleted() || !isSelectingBinder() || isPublic);
    }

    @Override
    public void setVisible(boolean visible) {
        ToastUtil.show(hostContext, visible ? StringRes.visible_on_message : StringRes.visible_off_message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showCardDetails(Feed flowObjectBinderFeed, String cardId, String name, String contactId) {
        // The card opens only when the presenter reports it absent. The shared SessionCache is
        // reset first so nothing from an earlier card carries over, and it is configured before
        // open(). The presenter must implement AttachmentCallbacks, or the cast throws
        // ClassCastException.
        if (mPresenter != null && !mPresenter.checkExists(cardId, name, contactId)) {
            SessionCache.getInstance().reset();
            SessionCache.getInstance().setCallbacks((AttachmentCallbacks) mPresenter);
            SessionCache.getInstance().setActivity(getActivity());
            SessionCache.getInstance().setResource(flowObjectBinderFeed.getResource());
            SessionCache.getInstance().open(!flowObjectBinderFeed.isMeetFeed(), false, cardId, 2);
        }
    }

    protected boolean canEditTodoRemind(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        // Unlike canEditTodo, reminders carry no public-organization restriction.
        return !(binderTodo.isCompleted() || !isSelectingBinder());
    }

    public void setMeetEditOption(Feed feed, int editOption) {
        if (feed == null) {
            return;
        }
        FeedObject feedObject = feed.getFeedObject();
        if (feedObject == null) {
            return;
        }
        BaseObject owner = feedObject.getOwner();
        // Only owners that are a UserBinder, with a handler and listener present, produce a meet
        // edit request. Anything else is a no-op.
        if (owner instanceof UserBinder) {
            if (meetActionHandler != null && meetActionHandler.getListener() != null) {
                MeetEditRequest request = new MeetEditRequest((UserBinder) owner);
                request.setEditOption(editOption);
                meetActionHandler.getListener().onAction(null, request);
            }
        }
    }

    protected boolean canEditCompletedTodo(TodoItem binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic() && binderTodo.getType() == 10;
        // The mirror of canEditTodo: only completed to-dos qualify, with the same binder and
        // public-organization limits.
        return !(!binderTodo.isCompleted() || !isSelectingBinder() || isPublic);
    }

    @Override
    public void showItemList(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", items);

        if (messageAdapter == null) {
            return;
        }
        boolean autoScroll = false;
        for (Feed item : items) {
            // A server feed whose object and item ids match the loading dialog's arguments
            // dismisses it. The field is nulled so later items skip the check.
            if (loadingDialog != null && loadingDialog.isAdded()) {
                Bundle args = loadingDialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                if (item.isServerFeed() && item.getObjectId().equals(objectId) && item.getId().equals(itemId)) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            // Local items with progress type 10 only update their progress. The list is rebuilt
            // only if at least one other item arrived, and the whole list, progress items
            // included, is then passed to updateItems.
            if (!item.isServerFeed() && item.getProgressType() == 10) {
                updateProgress(item);
                continue;
            } else {
                autoScroll = true;
            }
        }
        if (autoScroll) {
            messageAdapter.updateItems(items);
            if (messageAdapter.pendingRebuild) {
                messageAdapter.rebuild();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls the list to its last item.
     */
    @Override
    public void resetState() {
        if (messageList != null && messageAdapter != null) {
            // The last index is the count minus one; for example, 12 items scroll to position 11.
            int lastIndex = getTotalItemCount();
            messageList.smoothScrollToPosition(lastIndex - 1);
        }
    }

    /**
     * Set the muted state.
     */
    @Override
    public void setMuted(boolean isMuted) {
        if (chatViewModel != null) {
            chatViewModel.setMuted(isMuted);
        }
    }

    @Override
    public void updateRecord(BaseObject obj, boolean isPush) {
        if (obj == null) {
            return;
        }
        String boardId = "";
        int position = 0;
        if (obj instanceof Feed) {
            Feed binderFeed = (Feed) obj;
            boardId = binderFeed.getObjectId();
            position = messageAdapter.findPosition(binderFeed.getId());
        }
        // Records from another board are ignored.
        if (!boardId.equals(getUserBinder().getBoardId())) {
            Log.w("ChatFragment", "scrollToFeed: not this binder, skip!");
            return;
        }
        // -1 means the feed is not in the adapter. A found feed is scrolled to and clears
        // lastFeed. An unfound pushed feed is kept in lastFeed and its sequence is handed to the
        // presenter.
        if (position != -1) {
            if (messageAdapter != null) {
                messageAdapter.setCurrentBinder(obj);
            }
            scrollToPosition(position);
            lastFeed = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (isPush) {
            lastFeed = (Feed) obj;
            mPresenter.setTitleWithId(null, lastFeed.getFeedSequence());
            mPresenter.showProgress();
        }
    }

    @Override
    public void onDialogResult(LoadingDialog dialog) {
        // The base handling runs before the tag-specific branches below.
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        // Each tag maps to one presenter call. The dialog's arguments must carry "objectId" and
        // "itemId", which rebuild a Feed holding only those ids.
        if ("delete_pages_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.onItemSent(item);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.showItemDetail(item);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.onItemAdded(item);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.onItemFailed(item);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.updateItemRead(item, false);

                // If the removed item is the file being played, playback state is reset as well.
                if (attachmentHelper != null && attachmentHelper.isPlayingFile(item)) {
                    resetSttState();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.showReplyTo(item);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.onItemMarked(item);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.scrollToItem(item);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.showItemStarred(item);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed item = new Feed();
                item.setObjectId(objectId);
                item.setItemId(itemId);
                mPresenter.showItemDetails(item);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (mPresenter != null) {
                Bundle args = dialog.getArguments();
                // This tag carries a parcelled BinderFeedVO instead of separate ids.
                BinderFeedVO binderFeedVO = (BinderFeedVO) Parcels.unwrap(args.getParcelable("BinderFeedVO"));
                mPresenter.onItemMarked(binderFeedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            if (mPresenter != null) {
                mPresenter.onItemRemoved(item);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            BoardUser item = new BoardUser();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            boolean isPublic = MyProfileInteractorImpl.getInstance().getOrganization().isPublic();
            // A direct call starts only when the organization is not public, calendar use is
            // allowed and calls are enabled. Otherwise the message menu is shown.
            if (!isPublic && MepCoreManager.getInstance().getSessionManager().canUseCalendar() && !AppContext.getConfig().isCallDisabled()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> invitees = new ArrayList<>();
                BinderMemberVO entityVO = new BinderMemberVO();
                entityVO.setObjectId(item.getObjectId());
                entityVO.setItemId(item.getId());
                invitees.add(entityVO);
                bundle.putParcelable("invitees", Parcels.wrap(invitees));
                String defaultMeetTopic = BinderUtil.getMeetDisplayName(this.binder);
                bundle.putString("arg_default_meet_topic", defaultMeetTopic);
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(this.binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                if (mPresenter != null) {
                    mPresenter.showMessageMenu(item);
                }
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            Transaction item = feed.getTransaction();
            // The delete goes ahead only for a transaction that exists, is not already deleted and
            // has a completed status.
            if (item != null && !item.isDeleted() && TransactionMessages.isCompleted(item.getStatus())) {
                mPresenter.onItemDeleted(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            setMeetEditOption(item, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");
            Feed item = new Feed();
            item.setObjectId(objectId);
            item.setItemId(itemId);
            setMeetEditOption(item, getSttLocaleIndex());
        }

    }

}
