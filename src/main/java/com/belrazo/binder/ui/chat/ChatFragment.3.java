package com.belrazo.binder.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.actionobject.AudioPlaybackManager;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import config.AppConfig;
import app.chat.ChatController;
import core.AppContext;
import core.BinderEvents;
import envelope.EnvelopeHelper;
import app.esign.flow.SignFlowDetailsFragment;
import feature.FeatureToggles;
import contact.FeedRecord;
import feed.MessageStatus;
import kotlin.Unit;
import app.workspace.MepCoreManager;
import app.model2.BaseObject;
import model.Binder2;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.Submission;
import app.model2.TodoItem;
import model.Transaction;
import app.model2.UserBinder;
import model.WorkflowStep;
import mvp.MvpFragment;
import options.ChatListener;
import org.parceler.Parcels;
import app.res.DrawableIds;
import res.FeatureFlags;
import app.res.PluralsRes;
import app.res.StringRes;
import app.todo2.TodoDetailsFragment;
import app.util2.BinderUtil;
import app.util2.TransactionMessages;
import app.util2.WorkflowUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ActionListener,
        View.OnTouchListener,
        AudioPlaybackManager.PlaybackCallback,
        ChatStatusPanel.StatusActionListener,
        PageListener.ComposerListener {
    private ChatController chatController;
    private View emptyView;
    private ChatListener bannerStyle;
    private AudioPlaybackManager attachmentHelper;
    private Button sendButton;
    private ChatViewModel draftHandler;
    private STTViewHelper sttHelper;
    private Button toggleButton;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private ListView messageList;
    private BinderViewModel chatAdapter;
    private View emptyView4;
    private FeedRecord recordingFeedRecord;
    private boolean recording;
    private TextView countView;
    private float density;
    private LinearLayout footerLayout;
    private TextView statusText;
    private FeedAdapter messageAdapter;
    // 0, 1 or 2; selects the hint and icon of the message input
    private int inputMode = 2;
    private Feed currentMessage = null;
    private int initialUnread = 0;
    private boolean inputEnabled = true;
    private boolean footerHidden = false;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE,
    }

    /**
     * The matching item is rebound only when the adapter already holds it from the same actor.
     * Otherwise orientation is unlocked, unless a recording is in progress.
     */
    private void handleDuplicateMessage(FeedRecord existItem) {
        FeedRecord target = messageAdapter.findItem(existItem);
        if (target != null && existItem != null) {
            Feed feed = target.getFeed();
            Feed incomingFeed = existItem.getFeed();

            String existActorId = feed.getActorId();
            String incomingActorId = incomingFeed.getActorId();
            if (TextUtils.equals(existActorId, incomingActorId)) {
                bindItem(target);
                return;
            }
        }

        if (!recording) {
            AndroidUtils.lockOrientation(false, getHostActivity());
        }
    }

    private void handleSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        AndroidUtils.blockInput(messageInput);
    }

    private Unit restoreSelection(CharSequence oldContent) {
        int selection = Selection.getSelectionStart(oldContent);
        Selection.setSelection(messageInput.getText(), selection);
        return null;
    }

    /**
     * Paired case labels share a branch. Without force, the item opens only while it is still
     * open: the file is not closed, the transaction is not completed, the to-do is not done. With
     * force, it opens only when it can be reopened: the file is pending signature, the transaction
     * is reopenable, the to-do is done. A null item or a failed check returns without starting
     * anything.
     */
    private void openWorkflowAction(int action, Feed feed, boolean force) {
        switch (action) {
            case 163:
            case 168: {
                Binder2 padFile = feed.getFeedOriginalSignatureFile();
                if (padFile == null) {
                    return;
                }
                if (!force && padFile.isClosed()) {
                    return;
                }
                if (force && !padFile.isPendingSignature()) {
                    return;
                }
                Bundle args = new Bundle();
                // Passes force along so the signing screen knows it was opened to reopen the file.
                args.putBoolean("esign_action_reopen", force);
                startActivity(ESignActivity.newEditIntent(requireContext(), padFile.getObjectId(), padFile, null, null, 4,
                        true,
                        args));
                break;
            }
            case 162:
            case 166: {
                Transaction transaction = feed.getTransaction();
                if (transaction == null) {
                    return;
                }
                if (!force && transaction.isCompleted()) {
                    return;
                }
                if (force && !transaction.isReopenable()) {
                    return;
                }
                Intent intent = NewActionActivity.createTransactionIntent(requireContext(), transaction.getObjectId(), transaction, force, false, null);
                startActivity(intent);
                break;
            }
            case 151:
            case 167: {
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    return;
                }
                if (!force && todo.isDone()) {
                    return;
                }
                if (force && !todo.isDone()) {
                    return;
                }
                Intent intent = NewActionActivity.createTodoIntent(requireContext(), todo.getObjectId(), todo, force);
                startActivity(intent);
                break;
            }
        }
    }

    private void resetSttState() {
        if (attachmentHelper != null) {
            attachmentHelper.stopPlayback();
        }
        AndroidUtils.lockOrientation(false, getHostActivity());
    }

    private void handleSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }

    private Unit performSendClick(String content) {
        sendButton.performClick();
        return null;
    }

    private void openMemberProfile(FeedRecord feedbox) {
        if (feedbox == null) {
            return;
        }
        Feed feed = feedbox.getFeed();
        BoardUser user = feed.getActor2();
        // No profile opens for yourself, removed users or teams. Client users are skipped when
        // client profiles are hidden, and internal users when member profiles are restricted.
        if (user == null || user.isMyself() || user.isRemoved() ||
                user.isTeam() ||
                (user.isClientUser() && BinderUtil.isClientProfileHidden(binder)) ||
                (user.isInternalUser() && binder.isMemberProfileRestricted())
        ) {
            Log.w("ChatFragment", "openMemberProfile: invalid member!");
            return;
        }

        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.MEMBER_PROFILE)) {
            return;
        }
        if (presenter != null && presenter.canEditItem(user)) {
            return;
        }

        // The request goes out as a local broadcast, so only receivers in this app process see it.
        Intent intent = new Intent(BinderEvents.ACTION_OPEN_MEMBER_PROFILE);
        BinderMemberVO memberVO = new BinderMemberVO();
        memberVO.copyFrom(user);
        intent.putExtra("BinderMemberVO", Parcels.wrap(memberVO));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void setMessageStatus(FeedRecord feedRecord, MessageStatus status) {
        if (feedRecord != null && feedRecord.getSendState() != null) {
            feedRecord.getSendState().setStatus(status);
            // The whole list is refreshed so the new status is drawn.
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isInputEnabled() {
        if (bannerStyle != null) {
            // Input needs a presenter and the local flag. When a banner style is set, that style
            // must allow input too.
            return presenter != null && presenter.isPaused() && bannerStyle.allowsInput() && inputEnabled;
        } else {
            return presenter != null && presenter.isPaused() && inputEnabled;
        }
    }

    private boolean onMessageMenuItem(FeedRecord feedRecord, MenuItem menuItem) {
        handleChatMenu(menuItem, feedRecord);
        return true;
    }

    private void openTransactionDetails(WorkflowStep step, Transaction tempTransaction) {
        if (tempTransaction == null) {
            return;
        }
        Bundle arguments = new Bundle();
        BinderTransactionVO binderTransactionVO = new BinderTransactionVO();
        binderTransactionVO.copyFrom(tempTransaction);
        arguments.putParcelable("BinderTransactionVO", Parcels.wrap(binderTransactionVO));
        arguments.putString("binderId", tempTransaction.getBoardId());
        arguments.putBoolean("show_toolbar", true);
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putBoolean("workflow_step_object_mock", true);
        arguments.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        arguments.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        // The Board is built with only its id. Position 0 is used when the latest workflow is the
        // first one; otherwise the step number is looked up.
        arguments.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, tempTransaction));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                ActionDetailsFragment.class.getName(), arguments, "ActionDetailsFragment");
    }

    private void updateHintAndIcon() {
        // Only mode 0 sets the drawable padding, and mode 2 clears it. Mode 1 keeps whatever
        // padding was set before.
        switch (inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_MESSAGE);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(DrawableIds.MESSAGE_HINT_ICON), null, null, null);
                    messageInput.setCompoundDrawablePadding(FragmentNavigator.dpToPx(getHostActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_TASK);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(DrawableIds.TASK_HINT_ICON), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.HINT_REPLY);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    private boolean canRecordVoice() {
        boolean isSessionValid = true;
        // Without a session manager the session is treated as valid. Voice also needs the banner
        // style, when set, to allow it, and voice messages to be enabled.
        if (MepCoreManager.getInstance().getSessionManager() != null) {
            isSessionValid = MepCoreManager.getInstance().getSessionManager().isSessionValid();
        }

        return (bannerStyle == null || bannerStyle.isVoiceAllowed()) && isSessionValid && AppConfig.isVoiceMessageEnabled();
    }

    private void startSttRecognition() {
        sttHelper.start();
    }

    private void openSignFlowDetails(WorkflowStep step, Binder2 originalFile) {
        Bundle arguments = new Bundle();
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(originalFile);
        arguments.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        arguments.putString("binderId", binder.getBoardId());
        arguments.putString("workflow_binder_id", binder.getBoardId());
        arguments.putString("workflow_not_started_step_item_id", originalFile.getId());
        arguments.putString("workflow_step_id", step.getId());
        arguments.putBoolean("extra_need_clear_focus_for_edittext", true);
        arguments.putBoolean("workflow_step_object_mock", true);
        arguments.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        arguments.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        arguments.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, originalFile));
        // Every signee is copied into a value object so the list can be wrapped into the
        // arguments.
        List<BinderSigneeVO> binderSignees = new ArrayList<>();
        for (Submission signeeObj : originalFile.getSignees()) {
            BinderSigneeVO vo = new BinderSigneeVO();
            vo.copyFrom(signeeObj);
            binderSignees.add(vo);
        }
        arguments.putParcelable("workflow_esign_real_signees", Parcels.wrap(binderSignees));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                SignFlowDetailsFragment.class.getName(), arguments, "SignFlowDetailsFragment");
    }

    private void hideHeaderView() {
        if (emptyView4 != null) {
            emptyView4.setVisibility(View.GONE);
        }
    }

    private void focusInputAndShowKeyboard() {
        messageInput.requestFocus();
        FragmentNavigator.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void openTodoDetails(WorkflowStep step, TodoItem tempTodoItem) {
        Bundle args = new Bundle();
        BinderTodoVO binderTodoVO = new BinderTodoVO();
        binderTodoVO.copyFrom(tempTodoItem);
        args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putBoolean("workflow_step_object_mock", true);
        args.putString("workflow_step_temp_binder_view_token", step.getTmpBoardViewToken());
        args.putInt("workflow_preview_type", 102);
        Board board = new Board();
        board.setId(binder.getBoardId());
        args.putInt("workflow_step_position",
                board.getLatestWorkflow().isFirst() ? 0 : WorkflowUtil.getStepNumber(board, tempTodoItem));
        FragmentNavigator.startStackFragment(getHostActivity(), MXStackActivity.class,
                TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
    }

    /**
     * Update the unread indicator layout if needed.
     */
    private void updateUnreadIndicator() {
        if (presenter != null && !presenter.hasPermission()) {
            return;
        }

        if (messageList == null || footerLayout == null || messageAdapter == null) {
            Log.e("ChatFragment", "updateUnreadIndicator(), no instances");
            return;
        }

        int lastRead = messageAdapter.getScrollPosition();
        // The footer is hidden when the last-read position is on screen, or when the list shows
        // its first row.
        if ((lastRead >= messageList.getFirstVisiblePosition() && lastRead <= messageList.getLastVisiblePosition()) || messageList.getFirstVisiblePosition() == 0) {
            footerLayout.setVisibility(View.GONE);
        } else {
            // The unread footer appears only with a positive initial unread count that the user
            // has not dismissed. The count is also kept as the view's tag.
            if (initialUnread > 0 && !footerHidden) {
                footerLayout.setVisibility(View.VISIBLE);
                countView.setText(getResources().getQuantityString(PluralsRes.UNREAD_MESSAGES, initialUnread, initialUnread));
                countView.setTag(initialUnread);
            } else {
                footerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void ensureAttachmentHelper() {
        // Created lazily on first use, then reused.
        if (attachmentHelper == null) {
            attachmentHelper = new AudioPlaybackManager(this);
        }
    }

    private void scrollToBottom() {
        if (messageAdapter != null) {
            // An empty adapter makes the requested position -1.
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    private void onSttIconClick(View view) {
        Log.d("ChatFragment", "performSttIconClick: ");
        // Only the idle state starts recognition, and only after the record permission check.
        // Every other state is logged and ignored.
        switch (draftHandler.currentSttState()) {
            case STT_IDLE:
                checkRecordPermission(this::startSttRecognition);
                break;
            default:
                Log.w("ChatFragment", "performSttIconClick: status ignored!");
                break;
        }
    }

    private void uploadRecording() {
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (recordingFeedRecord != null && getHostActivity() != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            long duration;
            try (FileInputStream stream = new FileInputStream(filePath)) {
                retriever.setDataSource(stream.getFD());
                String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (!TextUtils.isEmpty(durationText)) {
                    duration = Long.parseLong(durationText);
                } else {
                    duration = 0L;
                }
            } catch (Throwable e) {
                Log.e("ChatFragment", "uploadRecording()", e);
                return;
            } finally {
                // The retriever is released on both the success and the failure path.
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        retriever.release();
                    } else {
                        retriever.release();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // recordings not longer than 0.8 seconds are discarded
            if (duration / 1000.0 > 0.8) {
                if (presenter != null) {
                    presenter.uploadVoiceMessage(recordingFeedRecord.getFeed(), filePath, duration, getHostActivity().getString(StringRes.VOICE_MESSAGE));
                }
                setMessageStatus(recordingFeedRecord, MessageStatus.NORMAL);
            } else {
                discardRecording();
            }
        }
    }

    private boolean isTransientError(FeedRecord feedRecord) {
        int errorCode = feedRecord.getErrorCode();
        // Only these three codes count as transient; every other code is treated as non-transient.
        return errorCode == 200 || errorCode == 201 || errorCode == 606;
    }

    private void notifyViewClicked(View view) {
        if (chatController != null && chatController.getReady() != null) {
            chatController.getReady().onClick(view, null);
        }
    }

    private void startRecording() {
        Log.d("ChatFragment", "preStartRecording");
        AudioRecorder.getInstance().prepareRecording();
        String filePath = AudioRecorder.getInstance().getRecordAbsPath();
        // A null path is only logged. The voice layout still opens, and the title is shown with
        // the null path.
        if (filePath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }
        toggleVoiceLayout(true);
        if (presenter != null) {
            presenter.showTitle(filePath);
        }
    }

    private boolean shouldShowPlaceholder() {
        return isInputEnabled() && currentMessage == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    private void onAddFileClick(View view) {
        // The 2FA callback path runs only when the controller provides that listener and the
        // toggle is not already selected. Otherwise the options toggle at once.
        if (chatController != null && chatController.getEnabled() != null && !toggleButton.isSelected()) {
            // a 2FA check runs before the file options are shown
            chatController.getEnabled().onClick(toggleButton, new TwoFactorCallback(this));
        } else {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleOption();
            updateControlBarState();
        }
    }

    private void insertMention(Feed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(TransactionMessages.getDisplayTitle(feed))) {
            return;
        }

        // reset and clear all references first.
        clearReplyTarget();
        boolean isMyInbox = false;

        if (feed.getActor2() != null) {
            isMyInbox = binder.isInbox() && feed.getActor2().isTransactionEnabled();
        }
        // In an inbox whose actor has transactions enabled, the current user's name is used
        // instead of the feed's title.
        String name = isMyInbox ? MepCoreManager.getInstance().getPushManager().getCurrentUser().getDisplayName() : TransactionMessages.getDisplayTitle(feed).trim();
        name = String.format("@%s", name);
        int cursor = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when the cursor is past the start. For example, "hi" with
        // the cursor at 2 becomes "hi @Name ", and an empty input becomes "@Name ".
        editable.insert(cursor, cursor > 0 ? String.format(" %s ", name) : String.format("%s ", name));
        if (!TextUtils.isEmpty(editable)) {
            // The cursor moves to the end of the text, not just past the inserted mention.
            Selection.setSelection(editable, editable.length());
        }
        // focus the input after a short delay
        messageInput.postDelayed(() -> {
            focusInputAndShowKeyboard();
        }, 200L);
    }

    private boolean isDefaultStyle() {
        return ChatListener.ChatStyle.STYLE_DEFAULT == getChatStyle();
    }

    private static boolean disallowParentIntercept(View view, MotionEvent motionEvent) {
        // keep the parent from intercepting the touch so the content can scroll
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        FragmentNavigator.hideKeyboard(getHostActivity(), messageInput);
    }

    /**
     * Type 200 needs at least one non-null annotatable page. Type 260 needs media with a positive
     * duration. Every other type, and null, gives false.
     */
    private boolean hasActiveAttachment(Feed feed) {
        if (feed == null){
            return false;
        }
        int feedType = feed.getFeedType();

        if(feedType == 200) {

            List<BinderPage> pages = feed.getPages();

            if(pages == null){
                return  false;
            }

            for (BinderPage page : pages) {
                if (page != null && page.isAnnotatable()) {
                    return true;
                }
            }

            return false;
        }else if (feedType == 260) {
            MediaItem mediaItem = feed.getPageComment();
            // Assumes a type 260 feed always carries a page comment.
            return mediaItem.hasMedia() && mediaItem.getMediaDuration() > 0;
        } else {
            return false;
        }
    }

    private boolean onTouchFocus(View v) {
        FragmentNavigator.showKeyboard(messageInput.getContext(), messageInput);
        // Returning false lets the normal touch handling, such as focus and cursor placement, go
        // on.
        return false;
    }

    private void restoreDraft() {
        String sourceId = getSourceBoardId();
        if (TextUtils.isEmpty(sourceId)) {
            return;
        }

        // The key format must match the one in saveDraft, or a saved draft is never found.
        String key = String.format("C_%s",sourceId);
        String content = DraftStore.get(key, null);
        if (messageInput != null && !TextUtils.isEmpty(content)) {
            Editable editable = messageInput.getText();
            editable.replace(0, editable.length(), content);
        }
        // The draft is removed even when it was not applied, so each stored draft is restored at
        // most once.
        DraftStore.remove(key);
    }

    private void openPage(Feed feed, PageType type, BaseObject pageObj) {
        if (feed == null || type == null || pageObj == null) {
            return;
        }
        // Only BinderPage and Document2 objects can be opened as pages.
        if (!(pageObj instanceof BinderPage) && !(pageObj instanceof Document2)) {
            return;
        }
        Board board = feed.getOwner();
        if (board == null) {
            return;
        }

        // Stops audio playback and unlocks orientation before leaving for the page view.
        resetSttState();
        switch (type) {
            case NORMAL_PAGE:
                Navigator.navigateToPageView2(getHostActivity(), board, pageObj);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToCommentAtPageView2(getHostActivity(), board, null, pageObj);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageViewOpt(getHostActivity(), board, pageObj, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView2(getHostActivity(), board, pageObj, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView2(getHostActivity(), board, pageObj);
            default:
                break;
        }
    }

    private void handleEmptyInput() {
        // Resets only in mode 0, and only when the input is empty.
        if (inputMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
            resetToDefault();
        }
    }

    private void saveDraft() {
        String sourceId = getSourceBoardId();
        if (!TextUtils.isEmpty(sourceId)) {
            // Empty text is not stored, and nothing is saved while currentMessage is set.
            if (messageInput != null && !TextUtils.isEmpty(messageInput.getText()) && currentMessage == null) {
                DraftStore.put(String.format("C_%s", sourceId), messageInput.getText().toString());
            }
        }
    }

    private void onDeleteTodoConfirmed(Feed feed, DialogInterface dialog, int which) {
        TodoItem todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            Log.w("ChatFragment", "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
            return;
        }
        Transaction txn = feed.getTransaction();
        // A transaction with status code 75 is cancelled before the read state is updated.
        if (txn != null && txn.getStatusCode() == 75) {
            EnvelopeHelper.cancel(null, txn);
        }
        presenter.updateItemRead(feed, false);
    }

    private void onUnreadRefresh() {
        updateUnreadIndicator();
    }
}
