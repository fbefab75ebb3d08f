package com.belrazo.binder.ui.chat;

import mention.LayerHolder;

import style.ChatListener.ChatStyle;

import ui.callback.DialogListenerHost;

import app.chat.ChatController;
import core.AppContext;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;

import app.res.FeatureFlags;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import feature.FeatureToggles;
import feed.FeedEntry;
import app.workspace.MepCoreManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.actionobject.AudioPlaybackManager;

import model.BinderItem;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.MediaItem;
import model.SignatureFile;
import app.model2.TodoItem;
import model.Transaction;
import app.model2.UserBinder;
import util.AlertHelper;
import app.util2.BinderUtil;
import util.FragmentHelper;
import app.util2.MemberListUtils;
import app.util2.Preferences;
import app.util2.TransactionMessages;
import util.UploadLimits;
import app.util2.UrlPreviewUtil;

/**
 * Chat screen that wires the message list, the composer, mentions, the status panel and the child
 * session fragment to ChatPresenter.
 */
public class ChatFragment extends mvp.MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener, ListViewAdapter.ActionListener, View.OnTouchListener, AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener, PageListener.ComposerListener {
    private LayerHolder chatContext;
    private ChatController chatController;
    private TextView titleText;
    private ViewGroup attachmentBar;
    private AudioPlaybackManager attachmentHelper;
    private Button inviteButton;
    private Button actionButton2;
    private Button sendButton;
    private UrlPreviewUtil.LinkPreview lastMeta;
    private ChatStatusPanel connectPanel;
    private DraftHandler draftHandler;
    private Button toggleButton;
    private MaterialButton inputModeButton;
    private LinearLayout actionBar;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private DialogListenerHost chatSession;
    private ListView messageList;
    private BinderViewModel chatAdapter;
    private View footerView;
    private View emptyView3;
    private TextView countView;
    private boolean autoSend;
    private LinearLayout actionContainer;
    private RelativeLayout actionLayout2;
    private ImageView badgeView;
    private FeedAdapter messageAdapter;

    /**
     * 0 sends a quick message, 1 and 2 send plain text. sendMessage resets it to 2 after every
     * send.
     */
    private int inputMode = 2;

    private boolean isLoadingMore = false;

    private Map<BoardUser, Long> pendingTimes = new HashMap<>();

    private long lastRefreshTime = 0L;

    private Feed currentMessage = null;

    private boolean mentionActive = false;

    private float alphaValue = 0.0F;

    private int[] anchorLocation = new int[2];

    private boolean dragging;

    private boolean canSendMessages;

    private Handler handler;

    /**
     * Scrolls the list so that the item {@code offset} positions above the end is centered once laid out.
     */
    private void scrollToPosition(int offset) {
        if (offset < 0) {
            return;
        }
        // Counts back from the end. For example, 50 items and offset 3 give index 47. Offset 0
        // gives getTotalItemCount(), one past the last index.
        int position = getTotalItemCount() - offset;
        // This listener is one-shot: it removes itself on the first layout pass, and the
        // notifyDataSetChanged below is what triggers that pass. Without the adapter refresh, the
        // scroll may not happen until some unrelated layout.
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void scrollTo(int index) {
                if (messageAdapter != null) {
                    int top = 0;
                    if (index > 0) {
                        View view = messageList.getAdapter().getView(index, null, messageList);
                        if (view != null) {
                            // The row is measured at most as wide as the list and with unbounded
                            // height, so it reports its natural height even if it is taller than
                            // the screen.
                            view.measure(View.MeasureSpec.makeMeasureSpec(messageList.getWidth(), View.MeasureSpec.AT_MOST),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            // Centers the row. For example, a 1000px list and a 200px row give top
                            // 400. A row taller than the list gives top at or below 0, so it falls
                            // back to setSelection and pins the row to the top.
                            top = (messageList.getHeight() - view.getMeasuredHeight()) / 2;
                        }
                    }
                    if (top > 0) {
                        messageList.setSelectionFromTop(index, top);
                    } else {
                        messageList.setSelection(index);
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                // The delay lets list rows settle before the scroll, so the measured row height is
                // close to the real one.
                messageList.postDelayed(() -> scrollTo(position), 600L);
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        messageAdapter.notifyDataSetChanged();
    }

    private void onDeleteSignatureConfirmed(Feed feed, SignatureFile signatureFile, DialogInterface dialog, int which) {
        SignatureFile current = feed.getSignatureFile();
        // The feed's signature is re-read at confirmation time, because it may have been deleted
        // while the dialog was open. Deletion needs a live current signature and a deletable
        // passed-in one.
        if (current != null && !current.isDeleted()) {
            if (!signatureFile.isDeletable()) {
                AlertHelper.showMessage(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteSignatureFile(feed);
            }
        } else {
            Log.d("ChatFragment", "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
        }
    }

    private void onVoiceToggleClick(View view) {
        onTextOrVoiceClicked(!canSendMessages);
    }

    private void onMenuItemSelected(View view, String menuId) {
        // The panel is dismissed before the menu action is dispatched.
        if (connectPanel != null) {
            connectPanel.dismiss();
        }
        if (presenter != null) {
            ((ChatPresenter) presenter).onMenuItemClicked(view, menuId);
        }
    }

    private void onDeleteTransactionConfirmed(Feed feed, Transaction transaction, DialogInterface dialog, int which) {
        Transaction current = feed.getTransaction();
        // Same re-check as for signatures: the transaction must still exist and be undeleted when
        // the dialog is confirmed.
        if (current != null && !current.isDeleted()) {
            if (!transaction.isDeletable()) {
                AlertHelper.showMessage(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
            } else {
                presenter.deleteTransaction(feed);
            }
        } else {
            Log.w("ChatFragment", "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
        }
    }

    private void onFeedActionDeclined(int action, Feed feed, DialogInterface dialog, int which) {
        performFeedAction(action, feed, false);
    }

    private void sendMessage(String text, boolean isWorkflow) {
        if (messageInput == null)
            return;
        if (TextUtils.isEmpty(text))
            text = messageInput.getText().toString();
        // An empty argument falls back to the input field's text. Whitespace-only text sends
        // nothing and leaves the input untouched.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (null != chatController) {
            chatController.reset();
        }
        if (null != presenter) {
            if (isWorkflow) {
                // Workflow replies need currentMessage to be non-null. Its action type picks
                // comment, more-info or plain reply, and only the plain reply carries a link
                // preview.
                int actionStatus = currentMessage.getActionType();
                if (actionStatus == 260) {
                    ((ChatPresenter) presenter).commentOnWorkflowStep(currentMessage,
                            text, MemberListUtils.findMentionedMembers(text, chatContext.getMembers(), binder));
                } else if (actionStatus == 605) {
                    ((ChatPresenter) presenter).provideMoreInfo(currentMessage,
                            text, MemberListUtils.findMentionedMembers(text, chatContext.getMembers(), binder));
                } else {
                    String linkJson = buildUrlJson(text, currentMessage.getMediaItem());
                    ((ChatPresenter) presenter).replyToFeed(currentMessage,
                            text, MemberListUtils.findMentionedMembers(text, chatContext.getMembers(), binder), true, linkJson);
                    // The cached link preview is cleared once it has been used, so it is not
                    // attached to the next message.
                    lastMeta = null;
                }
            } else {
                switch (inputMode) {
                    case 0: {
                        ((ChatPresenter) presenter).sendQuickMessage(text,
                                MemberListUtils.findMentionedMembers(text, chatContext.getMembers(), binder));
                        break;
                    }
                    case 1:
                    case 2: {
                        String linkJson = buildUrlJson(text, null);
                        ((ChatPresenter) presenter).sendTextMessage(text, null, 0L, null, MemberListUtils.findMentionedMembers(text, chatContext.getMembers(), binder), linkJson);
                        lastMeta = null;
                        break;
                    }
                }
                // Only the non-workflow path resets the sending state.
                setSendingState(false);
            }
        }
        if (messageInput != null) {
            // The input is cleared and the mode reset even if the presenter is null and nothing
            // was sent.
            messageInput.setText("");
        }

        // clear the input mode
        inputMode = 2;
        // Must run after inputMode is reset so the hint and icon reflect mode 2.
        updateHintAndIcon();

        // Always scroll to the last position when you just sent a message
        lastRefreshTime = 0L;
        // Posted so the scroll runs after the list has taken in the new message.
        messageList.post(() -> scrollToBottom());
    }

    private void onTransactionRemindOptionSelected(Transaction transaction, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((ChatPresenter) presenter).setTransactionReminder(transaction, 0L);
            }
        }
    }

    private void onStatusActionConfirmed(boolean withoutComment, String comment, DialogInterface dialog, int which) {
        if (withoutComment) {
            // Reads the panel's feed at click time, so the panel must still hold the feed the
            // dialog was opened for.
            presenter.confirmStatusAction(connectPanel.feed);
        } else {
            presenter.confirmStatusActionWithComment(connectPanel.feed, comment);
        }
    }

    private void setupToolbarButton(View view, boolean toggleStateOn) {
        toggleButton = view.findViewById(ViewIds2.btn_toolbar);
        // The button starts disabled, and its selected state is restored from "ToolbarState" when
        // there is saved state.
        toggleButton.setEnabled(false);
        updateToolbarButtonState(toggleStateOn);
        toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.CONTENT_SHARING) && isInputEnabled()) {
            // the stored tip flag is read but not used here
            ((Boolean) Preferences.get(AppContext.getAppContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener mode;
        // With an action sheet, clicks go to the sheet. Otherwise the control bar state is synced
        // to the restored toggle immediately.
        if (presenter.usesActionSheet()) {
            mode = this::notifyViewClicked;
        } else {
            mode = this::onAddFileClick;
            updateControlBarState();
        }
        toggleButton.setOnClickListener(mode);
    }

    private void onTransactionRemindTimeSet(Transaction transaction, long time) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setTransactionReminder(transaction, time);
        }
    }

    private void onDeleteFileConfirmed(MediaItem item, DialogInterface dialog, int which) {
        presenter.deleteFile(item);
    }

    private void updateToolbarButtonState(boolean pressed) {
        if (toggleButton != null) {
            toggleButton.setSelected(pressed);
            if (pressed) {
                toggleButton.setContentDescription(getResources().getString(StringRes.collapse_toolbar));
            } else {
                toggleButton.setContentDescription(getResources().getString(StringRes.expand_toolbar));
            }
        }
    }

    private void onTodoRemindOptionSelected(TodoItem todo, String tag, View view) {
        if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((ChatPresenter) presenter).setTodoReminder(todo, 0L);
            }
        }
    }

    private void onFeedActionAccepted(int action, Feed feed, DialogInterface dialog, int which) {
        performFeedAction(action, feed, true);
    }

    private void initChildFragment(Bundle savedInstanceState) {
        // After recreation, any restored child in the container is replaced by a fresh instance
        // bound to the current parent fragment. The parent must implement DialogListener, or the
        // cast throws.
        if (null != savedInstanceState) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            DialogListenerHost temp = (DialogListenerHost) FragmentHelper
                    .findFragment(childFragmentManager, ViewIds2.child_fragment_container);
            if (null != temp) {
                FragmentHelper.removeFragment(
                        getChildFragmentManager(), ViewIds2.child_fragment_container);
            }

            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            chatSession = DialogListenerHost.newInstance((DialogListenerHost.DialogListener) getParentFragment(),
                    getSourceBoardId(), false, args);
            FragmentHelper.addFragment(getChildFragmentManager(), chatSession, null, ViewIds2.child_fragment_container);
        } else if (null == chatSession) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "CHAT");
            chatSession = DialogListenerHost.newInstance((DialogListenerHost.DialogListener) getParentFragment(),
                    getSourceBoardId(), false, args);
            FragmentHelper.addFragment(getChildFragmentManager(), chatSession, null,
                    ViewIds2.child_fragment_container);
        } else {
            // Reuses the fragment already in the container and rebinds its listener to the current
            // parent.
            chatSession = (DialogListenerHost) FragmentHelper
                    .findFragment(getChildFragmentManager(), ViewIds2.child_fragment_container);
            if (null != chatSession)
                chatSession.setListener((DialogListenerHost.DialogListener) getParentFragment());
        }
    }

    private void onTodoRemindTimeSet(TodoItem todo, long time) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setTodoReminder(todo, time);
        }
    }

    private void onConfirmDialogPositive(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).confirmPendingAction();
        }
    }

    /**
     * When the argument is true, the controls are made INVISIBLE rather than GONE, so they keep
     * their layout space and the bar does not shift.
     */
    private void setControlBarVisible(boolean hidden) {
        if (hidden) {
            onTextOrVoiceClicked(false);
            emptyView3.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            if (actionLayout2 != null)
                actionLayout2.setVisibility(View.INVISIBLE);
            inputModeButton.setVisibility(View.INVISIBLE);
        } else {
            emptyView3.setVisibility(View.GONE);
            toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.INVISIBLE);
            if (actionLayout2 != null)
                actionLayout2.setVisibility(View.VISIBLE);
            inputModeButton.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();

            // The margin side is mirrored by style: default style on the right, others on the
            // left.
            if (getChatStyle() == ChatStyle.STYLE_DEFAULT) {
                params.setMargins(0, 0, getResources().getDimensionPixelSize(Placeholders.input_margin), 0);
            } else {
                params.setMargins(getResources().getDimensionPixelSize(Placeholders.input_margin), 0, 0, 0);
            }
            actionContainer.setLayoutParams(params);
        }
    }

    private static void runIfNotNull(Runnable runnable, int delay) {
        if (runnable != null) {
            runnable.run();
        }
    }

    private void onOptionsConfirmed(boolean first, boolean second, DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).applyOptions(first, second);
        }
    }

    private void setupControlBar(final View view, Bundle savedInstanceState) {
        attachmentBar = view.findViewById(ViewIds2.layout_attachment_bar);

        messageInput = view.findViewById(ViewIds2.et_message);
        messageInput.setOnTouchListener((view1, event) -> disallowParentIntercept(view1, event));
        if (!presenter.isMentionDisabled()) {
            messageInput.setAdapter(chatContext);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
            @Override
            public void onMention(CharSequence prefix) {
                if (null != chatContext) {
                    chatContext.filter(prefix.toString());
                }
            }

            @Override
            public void onMentionClosed() {
                if (null != chatContext) {
                    MemberListUtils.resetMentions(chatContext);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            private void refreshExpand() {
                updateExpandButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (null != draftHandler)
                    draftHandler.updateDraft(s.toString());

                final boolean messageEntered = !TextUtils.isEmpty(s);
                if (sendButton != null) {
                    // A missing session manager counts as connected. When disconnected, the send
                    // button is hidden and disabled.
                    boolean hasInternetVisible = MepCoreManager.getInstance().getSessionManager() != null ?
                            MepCoreManager.getInstance().getSessionManager().isConnected() : true;

                    boolean saveButtonVisible = currentMessage == null &&
                            (messageEntered || (!canRecordVoice() && getChatStyle() != ChatStyle.STYLE_CLASSIC) || (!canRecordVoice() && getChatStyle() == ChatStyle.STYLE_CLASSIC && !isInputEnabled()));
                    sendButton.setVisibility(saveButtonVisible && hasInternetVisible ? View.VISIBLE : View.GONE);
                    // Enabled uses the untrimmed text, so whitespace-only input enables send.
                    // sendMessage then ignores it after trimming.
                    sendButton.setEnabled(hasInternetVisible && !TextUtils.isEmpty(s));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
                    // With no text, no message being edited and voice recording available, the
                    // container gets a side margin that leaves room for the voice button. Classic
                    // style puts the margin on the left, other styles on the right.
                    if (messageEntered || currentMessage != null || !canRecordVoice()) {
                        params.setMargins(0, 0, 0, 0);
                    } else {
                        if (getChatStyle() == ChatStyle.STYLE_CLASSIC) {
                            params.setMargins(getResources().getDimensionPixelSize(Placeholders.input_margin), 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, getResources().getDimensionPixelSize(Placeholders.input_margin), 0);
                        }
                    }
                    actionContainer.setLayoutParams(params);
                }
                if (!messageEntered) {
                    mentionActive = false;
                }

                if (inputModeButton != null)
                    if (canRecordVoice()) {
                        inputModeButton.setVisibility(messageEntered ? View.GONE : View.VISIBLE);
                    }
                if (toggleButton != null)
                    toggleButton.setVisibility(shouldShowPlaceholder() ? View.VISIBLE : View.GONE);
                if (inviteButton != null)
                    inviteButton.setVisibility(!messageEntered && BinderUtil.isInviteEnabled() ? View.VISIBLE : View.GONE);
                // Throttle typing notifications to one per 4 seconds.
                long curTime = System.currentTimeMillis();
                // Typing notifications are throttled. If the last one was sent at 10000 ms, the
                // next is sent only after 14000 ms. Since sendMessage resets lastRefreshTime to 0,
                // the first keystroke after a send always notifies.
                if (curTime - 4000L > lastRefreshTime) {
                    lastRefreshTime = System.currentTimeMillis();
                    if (null != presenter)
                        ((ChatPresenter) presenter).notifyTyping();
                }

                // Loads mention members once while the text contains "@". mentionActive is only
                // cleared when the input becomes empty, so removing the "@" alone does not allow a
                // reload.
                if (!mentionActive && s.toString().contains("@") && null != presenter) {
                    mentionActive = true;
                    ((ChatPresenter) presenter).loadMentionMembers();
                }

                if (actionButton2 != null) {
                    final boolean messageEntered2 = !TextUtils.isEmpty(s.toString().trim());
                    actionButton2.setEnabled(messageEntered2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted so the expand button is recomputed after the edit has been laid out, not
                // in the middle of the text change.
                messageInput.post(() -> refreshExpand());

                if (MepCoreManager.getInstance().getPushManager().getConfig().isEnabled()) {
                    // Debounce: each edit cancels the pending message 5 and re-posts it, so it
                    // fires only 1 s after the last edit. With the push config disabled, any
                    // pending message is dropped.
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 1000L);
                } else {
                    if (handler.hasMessages(5)) {
                        handler.removeMessages(5);
                    }
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);

        messageInput.setOnLongClickListener(view1 -> onTouchFocus(view1));
        messageInput.setDelKeyEventListener(() -> handleEmptyInput());
        boolean viewExist = true;

        View root = view.getRootView();
        if (null != root) {
            // The dropdown anchor is set only if that id exists in the root view. Otherwise the
            // input keeps its default dropdown anchor.
            if (root.findViewById(ViewIds2.input_dropdown_anchor) == null) {
                Log.w("ChatFragment", "setControlBar: id <input_dropdown_anchor> not existing");
                viewExist = false;
            }
        }

        Log.d("ChatFragment", "setControlBar: anchorViewExists={}", Boolean.valueOf(viewExist));
        if (viewExist) {
            messageInput.setDropDownAnchor(ViewIds2.input_dropdown_anchor);
        }
        if (null != savedInstanceState)
            setupToolbarButton(view, savedInstanceState.getBoolean("ToolbarState"));
        else
            setupToolbarButton(view, false);
    }

    private void onItemPicked(UserBinder binder, int requestCode) {
        if (null != presenter)
            ((ChatPresenter) presenter).selectBinder(binder);
    }

    private void selectLastItem() {
        if (messageAdapter != null) {
            // With an empty adapter this selects -1.
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    private void addFilesIfAllowed(List list, BinderItem item) {
        // The limit check uses the list's size, but the files added come from the item.
        if (!UploadLimits.isOverLimit(getContext(), list.size())) {
            chatAdapter.addFiles(item.getFiles());
        }
    }

    private void onRefresh() {
        refreshView();
    }

    private void updateFloatingIconPosition() {
        inputModeButton.getLocationInWindow(anchorLocation);
        // Centers the badge over the button's center in window coordinates. For example, a button
        // at x 100 and 40 wide has its center at 120, so a 20-wide badge is translated to 110.
        int x = anchorLocation[0] + inputModeButton.getWidth() / 2;
        int y = anchorLocation[1] + inputModeButton.getHeight() / 2;

        float dx = x - badgeView.getWidth() / 2f;
        float dy = y - badgeView.getHeight() / 2f;

        badgeView.setTranslationX(dx);
        badgeView.setTranslationY(dy);
    }

    private static void enableForList(LoadingDialog ld) {
        ld.setShowLoading(true);
    }

    private void openFeedEntry(FeedEntry entry, boolean flag) {
        if (entry != null && !entry.isPlaceholder()) {
            Feed feed = entry.getFeed();
            Navigator.openFeed(getHostActivity(), feed, flag);
        }
    }

    private void setSendingState(boolean loadingMore) {
        // Keeps the local flag and the presenter's loading state in step.
        isLoadingMore = loadingMore;
        if (null != presenter)
            ((ChatPresenter) presenter).setLoadingMore(loadingMore);
    }

    private void sendPendingMessage(String speechToText) {
        if (null != speechToText && null != presenter) {
            ((ChatPresenter) presenter).editMessage(currentMessage,
                    TransactionMessages.buildEditedContent(currentMessage,
                            speechToText, true), false);
        }
        // currentMessage is cleared even when there is no text, which ends the edit without
        // saving.
        currentMessage = null;
    }

    final void updateControlBarState() {
        if (actionBar != null && toggleButton != null) {
            // The keyboard is hidden first. When the toggle is selected, focus returns to the
            // input while the action bar is shown. When it is not, the bar is hidden and the child
            // session collapsed.
            FragmentNavigator.hideSoftInput(messageInput.getContext(), messageInput);
            if (toggleButton.isSelected()) {
                messageInput.requestFocus();
                actionBar.setVisibility(View.VISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
                if (null != chatSession)
                    chatSession.collapse();
            }
        }
    }
}
