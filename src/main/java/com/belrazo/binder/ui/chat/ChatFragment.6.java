package com.belrazo.binder.ui.chat;

import layers.LayerHolder;

import listeners.ChatListener;

import ui.callback.DialogListenerHost;

import core.AppContext;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;

import folder.SelectionListener;

import app.res.FeatureFlags;
import app.res.StringRes;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import app.binder.presenter.ConversationView;
import java.util.ArrayList;
import java.util.List;

import app.actionobject.AudioPlaybackManager;
import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.TaskEntity;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.util2.ClipboardUtil;
import app.util2.BinderActionUtil;
import app.util2.FileRules;
import app.util2.LaunchWebAppCallback;
import app.util2.TransactionMessages;
import app.util2.UrlPreviewUtil;

import contact.FeedRecord;

import space.EmptySpaceInterface;
import app.binder.select.BinderListFragment;
import app.binder.select.ForwardBinderFragment;
import app.datetime.DateTimePickers;
import app.util3.ListUtils;
import clipboard.ClipboardHelper;
import app.workspace.MepCoreManager;
import feature.FeatureToggles;
import meet.MeetLinkBuilder;
import dialogs.AlertDialogBuilder;
import mvp.MvpFragment;

/**
 * Chat screen fragment. It is registered as the click, focus, touch, playback, status-panel and
 * composer callback for its own views, and it routes item menu choices through handleChatMenu.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView,
    View.OnClickListener, View.OnFocusChangeListener, ListViewAdapter.ActionListener,
    View.OnTouchListener, AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener,
    PageListener.ComposerListener {
    /**
     * Static, so every instance of this fragment shares one value.
     */
    private static int pageSize = 20;
    private MXActionBanner actionBanner;
    private ProgressBar progressBar;
    private MXCommonBanner commonBanner;
    private LayerHolder chatContext;
    private TextView headerText;
    private ConversationView delegate;
    private EmptySpaceInterface emptySpaceDelegate;
    private ChatListener chatListener;
    private AudioPlaybackManager attachmentHelper;
    private Button inviteButton;
    private View footerView;
    private ImageView badgeView;
    private UrlPreviewUtil.LinkPreview lastMeta;
    private ChatStatusPanel connectPanel;
    private STTViewHelper sttHelper;
    private View inactiveView;
    private PageListener acdBannerHelper;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private DialogListenerHost chatSession;
    private PingUserAlertsManager attachmentController;
    private TextView hintView;
    private View emptyHeader;
    private ContextThemeWrapper themedContext;
    private FeedRecord currentFeedRecord;
    private FlexibleRichTextView richTextView;
    private float lastTouchY;
    private TextView countView;
    private LinearLayout footerLayout;
    private boolean dragging;
    private TextView titleView;
    private AlphaAnimation blinkAnimation;
    private LinearLayout actionContainer;
    private RelativeLayout actionLayout2;
    private ImageView attachButton;
    private FeedAdapter messageAdapter;
    private View emptyView2;
    private int inputMode = 2;
    /**
     * Set together in handleChatMenu when the selection picker opens. Only one of the three is
     * meant to identify the item the picker acts on.
     */
    FeedRecord pendingFeed = null;
    Document2 pendingResource = null;
    BinderPage pendingPage = null;
    private Feed currentMessage = null;
    private String currentMessageText = null;
    private float touchDownX = 0.0F;
    private float touchDownY = 0.0F;
    private boolean layoutInitialized = false;
    private boolean footerHidden = false;
    /**
     * Launched with a null input. The caller stores the message in currentMessage first, so the
     * fragment holds it while the launched screen is open.
     */
    private final ActivityResultLauncher<Intent> activityLauncher;
    private boolean isLoading;
    private Feed lastFeed;
    private int scrollPosition;
    private boolean scrollPending;
    private Handler handler;

    /**
     * Shows the info of the resource at the given position of a feed.
     */
    private void showResourceInfo(Feed feed, Integer position) {
        // getItemAt may yield null for an out-of-range or missing position. That case is only
        // logged, and nothing opens.
        Document3 resource = getItemAt(feed, position);
        if (resource == null) {
            Log.e("ChatFragment", "No resource");
            return;
        }
        Document2 file = resource.getResourceFile();
        // A resource without a backing file is ignored silently.
        if (file != null) {
            Navigator.navigateToPageView2(getHostActivity(), feed.getOwner(), file);
        }
    }

    /**
     * The feed must be non-null because its transaction is read at once. Callers check or
     * dereference it before calling.
     */
    private void confirmAction(int type, Feed feed) {
        Transaction transaction = feed.getTransaction();
        // e-sign transactions open the envelope screen instead of a confirmation
        if (transaction != null && transaction.getTransactionType() == 75) {
            // A completed envelope transaction gets neither the envelope screen nor a dialog.
            if (transaction.isCompleted()) {
                return;
            }
            startActivity(NewEnvelopeActivity.createIntent(requireContext(), transaction.getObjectId(), transaction));
            return;
        }
        // OK passes the menu type and feed on to onSendNoClick. Cancel has no listener and only
        // dismisses the dialog.
        new AlertDialogBuilder(requireContext()).setTitle(StringRes.COMMON_CONFIRM_TITLE)
                .setMessage(StringRes.COMMON_CONFIRM_MESSAGE)
                .setPositiveButton(StringRes.COMMON_OK, (dialog, which) -> onSendNoClick(type, feed, dialog, which))
                .setNegativeButton(StringRes.COMMON_CANCEL, null).show();
    }

    /**
     * Returns false while no presenter is attached. Its result becomes the "show_current_binder"
     * flag of the copy picker.
     */
    private boolean isSelectingBinder() {
        if (presenter != null) {
            return presenter.isDataLoaded();
        }
        return false;
    }

    /**
     * Should be invoked when the feed changed.
     */
    private void notifyFeedChanged() {
        // Queued rather than run inline, so the update happens later on the handler's looper.
        // handler must already be assigned.
        handler.sendEmptyMessage(2);
    }

    private void shareResourceByEmail(Feed feed, int position) {
        if (feed == null) {
            Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        // With no email attachments loaded there is nothing to refresh, so no item change is
        // posted.
        if (feed.loadEmailAttachments() == null) {
            return;
        }
        notifyItemChanged(feed, getItemAt(feed, position));
    }

    /**
     * The fragment receives the dialog's callbacks. Only the "objectId" and "itemId" arguments
     * tell it which feed the answer applies to.
     */
    private void showRecurringMeetConfirm(Feed feed) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(requireContext());
        builder.setTitle(AppContext.getString(StringRes.EDIT_RECURRING_TITLE));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getString(StringRes.EDIT_SERIES), this);
        builder.setNegativeButton(AppContext.getString(StringRes.COMMON_CANCEL), this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", feed.getObjectId());
        arguments.putString("itemId", feed.getId());
        builder.setArguments(arguments);
        super.showDialog(builder.build(), "edit_recurring_meet_confirm_dlg");
    }

    /**
     * Leaves the mode bound to the current message and hides the soft keyboard.
     */
    private void clearCurrentMessage() {
        // A no-op when no message is current. Input, bars and keyboard are then left as they are.
        if (currentMessage == null) {
            return;
        }
        // State is cleared before the bars are hidden, so anything triggered by hiding them
        // already sees no current message.
        currentMessage = null;
        currentMessageText = null;
        setControlBarVisible(false);
        setReplyBarVisible(false);
        // Copied to a local so the null check and setText use the same reference.
        TextView view = messageInput;
        if (view != null) {
            view.setText("");
        }
        ((InputMethodManager) getHostActivity().getSystemService("input_method"))
                .hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    private void onCancelReplyClick(View view) {
        // A null feed clears the reply view.
        updateReplyView(null, false);
    }

    /**
     * Opens the copy-to-binder picker.
     */
    private void openCopyToBinder(Feed source, List<Document2> files, List<BinderPage> pages) {
        // Without a source feed no picker opens.
        if (source == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getSourceBoardId());
        args.putInt("action_module", 2);
        // The copy action type and id are added, and the presenter told, only when there is at
        // least one file. An empty or null list opens the picker without them.
        if (files != null && !files.isEmpty()) {
            args.putString("action_type", "action_copy_feed_resource");
            args.putInt("action_id", 124);
            if (presenter != null) {
                presenter.showMembersList(files);
            }
        }
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
        args.putBoolean("show_current_binder", isSelectingBinder());
        // getArguments() must be non-null here. A missing "UserBinderVO" entry is forwarded as
        // null.
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // An attached presenter leads to the binder list. Otherwise the folder picker opens, with
        // the flag to jump straight to folder selection.
        if (presenter != null && presenter.isAttached()) {
            FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), BinderListFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), SelectionListener.class.getName(), args, "SelectFolderFragment");
        }
    }

    private void showActionConfirmDialog(int code, boolean flag, String text) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        // Only code 3000 has its own title and message. Every other code gets the default pair.
        if (code == 3000) {
            builder.setTitle(StringRes.CODE_3000_TITLE).setMessage(StringRes.CODE_3000_MESSAGE);
        } else {
            builder.setTitle(StringRes.DEFAULT_TITLE).setMessage(StringRes.DEFAULT_MESSAGE);
        }
        builder.setNegativeButton(StringRes.NEGATIVE_LABEL, null)
                .setPositiveButton(StringRes.POSITIVE_LABEL, (dialog, which) -> onActionConfirmClick(flag, text, dialog, which)).show();
    }

    /**
     * Chat item menu handler.
     *
     * @param item The {@link MenuItem}
     */
    private void handleChatMenu(MenuItem item, FeedRecord feedRecord) {
        // Only the record is null-checked. Cases that call methods on feed without their own check
        // need getFeed() to be non-null.
        if (feedRecord == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }
        Feed feed = feedRecord.getFeed();
        int menuId = item.getItemId();
        // Read only by the flag toggle case. It stays true when the item type matches none of the
        // known kinds.
        boolean flagEmpty = true;
        switch (menuId) {
            case 100: {
                // Item type 7 copies the error message of the transaction. All other types copy
                // the display text of the attached record.
                if (feedRecord.getItemType() == 7) {
                    String text = TransactionMessages.getErrorMessage(feed);
                    ClipboardUtil.copy(getHostActivity(), text);
                    break;
                }
                String text = LaunchWebAppCallback.getDisplayText(TransactionMessages.getAttachedRecord(feed));
                ClipboardUtil.copy(getHostActivity(), text);
                break;
            }
            case 101: {
                // With DELETE_V2 on, every delete path in this switch goes through its dialog
                // instead of acting directly.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                // A positive amount needs the chat item delete dialog. Otherwise the feed is only
                // marked unread.
                if (TransactionMessages.getAmount(feed) > 0) {
                    showDeleteChatItemDialog(feed);
                    break;
                }
                if (presenter != null) {
                    presenter.updateItemRead(feed, false);
                }
                break;
            }
            case 102:
                openMessageDetail(feedRecord, true);
                break;
            case 103: {
                MediaItem record = feed.getBoardComment();
                if (record == null) {
                    break;
                }
                // Rich text wins when it is non-empty. Otherwise the plain text is forwarded.
                String data = !TextUtils.isEmpty(record.getRichText()) ? record.getRichText() : record.getText();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.CREATE_BINDER));
                args.putBoolean("show_current_binder", false);
                args.putString("data", data);
                // The URL preview travels with the forwarded text only while previews are enabled
                // in the push settings.
                if (MepCoreManager.getInstance().getPushManager().getSettings().isUrlPreviewEnabled()) {
                    args.putString("url_preview", record.getUrlPreview());
                }
                args.putInt("action_id", 114);
                args.putString("old_custom_info", record.getCustomInfo());
                FragmentNavigator.navigateTo(getHostActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args,
                        "forward_binder_fragment");
                break;
            }
            // Both ids open the same action screen with type 79.
            case 104:
            case 139:
                startActivity(NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 79, feed));
                break;
            case 105: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteMessageDialog(feed);
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.updateItemRead(feed, false);
                    }
                }
                AudioPlaybackManager playbackManager = attachmentHelper;
                // Playback stops only if this exact record is the one playing.
                if (playbackManager != null && playbackManager.isPlaying(feedRecord)) {
                    stopPlayback();
                }
                break;
            }
            case 106: {
                if (feed == null) {
                    break;
                }
                TaskEntity todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                String text = todo.getName();
                ClipboardUtil.copy(getHostActivity(), text);
                break;
            }
            case 107: {
                if (feed == null) {
                    break;
                }
                TodoItem todo = feed.getTodo();
                if (todo == null) {
                    break;
                }
                showForwardBinder(todo);
                break;
            }
            case 108: {
                TodoItem todoItem = feed.getTodo();
                if (todoItem != null && !todoItem.isDeleted()) {
                    BinderActionUtil.showNotifyAlert(requireContext(), todoItem.getName(), (dialog, which) -> onDeleteTodoConfirmed(feed, dialog, which));
                    break;
                }
                Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                break;
            }
            case 110:
                if (feed == null) {
                    break;
                }
                showFeedDetail(feed);
                break;
            case 111:
                handleCommentItem(feedRecord, feed.getBoardComment());
                break;
            case 112: {
                if (presenter != null) {
                    presenter.updateTargetFlag(feed.getTargetObject(), true);
                }
                break;
            }
            case 113:
                if (feedRecord.getItemType() == 9) {
                    UserBinder meet = feed.getMeet();
                    // A feed of type 804 copies the recording link. The presenter is not
                    // null-checked on this path.
                    if (feedRecord.getFeed().getFeedType() == 804) {
                        presenter.copyRecordingLink(feedRecord.getFeed(), meet, feed.getSessionRecordingSequence());
                        break;
                    }
                    if (meet != null) {
                        boolean forExternalUser = MepCoreManager.getInstance().getPushManager().getPreferences().isEnabled();
                        String link = MeetLinkBuilder.buildMeetLink(meet.getMeetSessionKey(), forExternalUser);
                        // Nothing is copied when no link could be built.
                        if (!TextUtils.isEmpty(link)) {
                            ClipboardHelper.copy(link);
                        }
                    }
                    break;
                }
                // Resource feeds only refresh the item. Other feeds copy the link of their file.
                if (feedRecord.isResourceFeed()) {
                    notifyItemChanged(feed, feed.getResource());
                    break;
                }
                copyFileLink(feed.getFile());
                break;
            case 114:
                // The resource and the page are cleared so the picker acts on the feed record
                // alone.
                pendingFeed = feedRecord;
                pendingResource = null;
                pendingPage = null;
                showSelectionPicker();
                break;
            case 115:
                FileRules.validate(feed.getFirstPage());
                break;
            case 116: {
                if (presenter != null) {
                    presenter.updateTargetFlag(feed.getTargetObject(), false);
                }
                break;
            }
            case 117: {
                List<Document2> items = new ArrayList<>();
                List<BinderPage> pages = feed.getPages();
                // Precedence is the first page's file, then the resource's file, then all files of
                // the feed. With several pages only the first page's file is added, though the
                // full page list is still passed on.
                if (ListUtils.isEmpty(pages)) {
                    Document3 resource = feed.getResource();
                    if (resource != null) {
                        items.add(resource.getResourceFile());
                    } else {
                        items.addAll(feed.getFiles());
                    }
                } else {
                    items.add(pages.get(0).getFile());
                }
                openCopyToBinder(feed, items, pages);
                break;
            }
            case 118: {
                UserBinder meetSession = feed.getMeet();
                // getMeet() must be non-null here. External meets open the edit dialog.
                if (meetSession.isExternalMeet()) {
                    showEditMeetDialog(feed);
                    break;
                }
                // A one-off meet with no original session key is edited directly with option 10.
                // Recurring meets, or meets that carry an original key, ask about the series
                // first.
                if (!meetSession.isRecurringMeet() && TextUtils.isEmpty(meetSession.getOriginalSessionKey())) {
                    setMeetEditOption(feed, 10);
                    break;
                }
                showRecurringMeetConfirm(feed);
                break;
            }
            case 119:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteReplyDialog(feed, "delete_chat_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deleteChatReply(feed);
                    }
                }
                break;
            case 121:
                handleCommentItem(feedRecord, TransactionMessages.getAttachedRecord(feed));
                break;
            case 122:
                handleCommentItem(feedRecord, feed.getPageComment());
                break;
            case 123:
                handleCommentItem(feedRecord, feed.getTodoComment());
                break;
            case 124:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteReplyDialog(feed, "delete_page_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deletePageReply(feed);
                    }
                }
                break;
            case 125:
                handleCommentItem(feedRecord, feed.getTransactionComment());
                break;
            case 126:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.DELETE_V2)) {
                    showDeleteReplyDialog(feed, "delete_todo_reply_dlg");
                    break;
                }
                if (feed != null) {
                    if (presenter != null) {
                        presenter.deleteTodoReply(feed);
                    }
                }
                break;
            case 127:
                showDeleteConfirmDialog(feed, "delete_todo_attachment_dlg");
                break;
            case 128:
                prepareItems(feed, feed.getTodoReference());
                break;
            case 130:
                openFirstItem(feed.getTodoReference());
                break;
            case 132:
                onItemsLoaded(feed.getTodoReference());
                break;
            case 134:
                showRenameDialog(feed);
                break;
            case 135: {
                Binder2 signature = feed.getSignature();
                if (signature != null && !signature.isDeleted()) {
                    if (!signature.canDelete()) {
                        BinderActionUtil.showAlert(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
                        break;
                    }
                    BinderActionUtil.showNotifyAlert(requireContext(), signature.getName(), (dialog, which) -> onSignatureDeleteConfirmed(feed, signature, dialog, which));
                    break;
                }
                Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                break;
            }
            case 136:
                showDeleteConfirmDialog(feed, "delete_pages_dlg");
                break;
            case 138:
                openMoveFolderPicker(feed.getTodo());
                break;
            case 140: {
                List<BinderPage> pages = feed.getPages();
                Document2 file;
                if (ListUtils.isEmpty(pages)) {
                    Document3 resource = feed.getResource();
                    // Same precedence as the copy case, but only one file is taken. Without pages
                    // or a resource, getFiles() must hold at least one entry, or get(0) throws.
                    file = resource != null ? resource.getResourceFile() : feed.getFiles().get(0);
                } else {
                    file = pages.get(0).getFile();
                }
                sendItemToController(file);
                break;
            }
            case 141: {
                if (feed == null) {
                    break;
                }
                View footer = this.footerLayout;
                // The footer is hidden and footerHidden recorded before the presenter hears of the
                // update.
                if (footer != null) {
                    footer.setVisibility(View.GONE);
                    footerHidden = true;
                }
                if (presenter != null) {
                    presenter.onItemUpdated(feed);
                }
                break;
            }
            case 142:
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntent(getContext(), page));
                        break;
                    }
                    Log.w("ChatFragment", "MENU_ID_EDITABLE_BY: invalid page!");
                }
                break;
            case 143: {
                // kind of the item, its id and whether its flag info is empty
                String id;
                String type;
                if (feedRecord.getItemType() == 1) {
                    flagEmpty = TextUtils.isEmpty(feed.getBoardComment().getFlagInfo());
                    id = feed.getBoardComment().getId();
                    type = "comment";
                } else if (feedRecord.getItemType() != 8 && feedRecord.getItemType() != 5 && feedRecord.getItemType() != 10
                        && feedRecord.getItemType() != 7 && feedRecord.getItemType() != 12 && feedRecord.getItemType() != 28) {
                    if (feedRecord.getItemType() == 11) {
                        flagEmpty = TextUtils.isEmpty(feed.getTodo().getFlagInfo());
                        id = feed.getTodo().getId();
                        type = "todo";
                    } else if (feedRecord.getItemType() != 29 && feedRecord.getItemType() != 32) {
                        if (feedRecord.getItemType() != 22 && feedRecord.getItemType() != 35) {
                            // Any other type sends an empty id and type, with flagEmpty left true.
                            id = "";
                            type = "";
                        } else {
                            flagEmpty = TextUtils.isEmpty(feed.getSignature().getFlagInfo());
                            id = feed.getSignature().getId();
                            type = "signature";
                        }
                    } else {
                        flagEmpty = TextUtils.isEmpty(feed.getTransaction().getFlagInfo());
                        id = feed.getTransaction().getId();
                        type = "transaction";
                    }
                } else {
                    flagEmpty = TextUtils.isEmpty(feed.getFile().getFlagInfo());
                    id = feed.getFile().getId();
                    type = "file";
                }
                // The presenter is not null-checked here.
                presenter.toggleFlag(type, id, flagEmpty);
                break;
            }
            case 144:
                presenter.showCommentEditor(feed.getBoardComment());
                break;
            case 146: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isDeleted()) {
                    if (!transaction.canDelete()) {
                        BinderActionUtil.showAlert(requireContext(), TransactionMessages.getDeleteDeniedMessage(feed));
                        break;
                    }
                    BinderActionUtil.showNotifyAlert(requireContext(), transaction.getTitle(), (dialog, which) ->
                            onTransactionDeleteConfirmed(feed, transaction, dialog, which));
                    break;
                }
                Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                break;
            }
            case 147:
            case 148:
            case 149:
            case 150:
                // Ids 147 and 149 open the action screen with type 10. Ids 148 and 150 open it
                // with type 20.
                startActivity(menuId != 147 && menuId != 149 ? NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 20, feed)
                        : NewActionActivity.createFromFeedIntent(requireContext(), binder.getBoardId(), 10, feed));
                break;
            case 151:
                if (feed == null || feed.getTodo() == null) {
                    break;
                }
                confirmAction(151, feed);
                break;
            case 152: {
                if (feed == null) {
                    break;
                }
                TodoItem todo = feed.getTodo();
                // A completed to-do gets no reminder picker.
                if (todo == null || todo.isCompleted()) {
                    break;
                }
                // The picker starts from the current reminder time. A chosen timestamp goes to
                // remindAtTime for this to-do.
                DateTimePickers.showDateTimePicker(getContext(), this, todo.getMyReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onRemindPickerClick(todo, tag, view), timestamp -> remindAtTime(todo, timestamp));
                break;
            }
            case 154:
                prepareItems(feed, feed.getSignatureReference());
                break;
            case 155:
                openFirstItem(feed.getSignatureReference());
                break;
            case 156:
                onItemsLoaded(feed.getSignatureReference());
                break;
            case 157:
                showDeleteConfirmDialog(feed, "delete_esign_attachment_dlg");
                break;
            case 158:
                prepareItems(feed, feed.getTransactionReference());
                break;
            case 159:
                openFirstItem(feed.getTransactionReference());
                break;
            case 160:
                onItemsLoaded(feed.getTransactionReference());
                break;
            case 161:
                showDeleteConfirmDialog(feed, "delete_action_attachment_dlg");
                break;
            case 162: {
                Transaction transaction = feed.getTransaction();
                if (transaction != null && !transaction.isCompleted()) {
                    confirmAction(162, feed);
                }
                break;
            }
            case 163: {
                Binder2 signature = feed.getSignature();
                if (signature != null && !signature.isCompleted()) {
                    confirmAction(163, feed);
                }
                break;
            }
            case 164:
                if (feed != null) {
                    BinderPage page = feed.getFirstPage();
                    if (page != null) {
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), page));
                        break;
                    }
                    Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                }
                break;
            case 165: {
                if (feed == null) {
                    break;
                }
                Transaction transaction = feed.getTransaction();
                // A transaction with status 30 gets no reminder picker.
                if (transaction == null || transaction.getStatus() == 30) {
                    break;
                }
                DateTimePickers.showDateTimePicker(getContext(), this, transaction.getReminderTime(), "REMIND_DATE_PICKER",
                        (tag, view) -> onRemindDatePickerClick(transaction, tag, view), timestamp -> remindTransactionAt(transaction, timestamp));
                break;
            }
            case 166: {
                Transaction transaction = feed.getTransaction();
                // Reopen is offered only when the transaction reports it can be reopened. For
                // to-dos the condition is being completed.
                if (transaction != null && transaction.canReopen()) {
                    confirmReopen(166, feed);
                }
                break;
            }
            case 167: {
                if (feed == null) {
                    break;
                }
                TaskEntity todo = feed.getTodo();
                if (todo != null && todo.isCompleted()) {
                    confirmReopen(167, feed);
                }
                break;
            }
            case 168: {
                Binder2 signature = feed.getSignature();
                if (signature != null && signature.canReopen()) {
                    confirmReopen(168, feed);
                }
                break;
            }
            case 169:
                // Stored before the launch, so the message is known to the fragment while the
                // launched screen is open.
                currentMessage = feed;
                activityLauncher.launch(null);
                break;
            default:
                break;
        }
    }
}
