package com.belrazo.binder.ui.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;

import java.util.List;

import app.actionobject.AudioPlaybackManager;
import contact.FeedRecord;
import feature.FeatureToggles;
import helper.DialogHelper;
import app.interactor.MyProfileInteractorImpl;
import layer.LayerHolder;
import listener.ChatListener;
import app.model2.BaseObject;
import model.Binder2;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.TodoItem;
import model.Transaction;
import app.model2.UserBinder;
import mvp.MvpFragment;
import app.res.FeatureFlags;
import app.res.StringRes;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.FileActionRules;
import util.FileChecks;
import app.util2.FilePermissions;
import util.FileRestrictions;
import app.util2.FileRules;
import util.MediaItemRules;
import app.util2.UrlPreviewUtil;
import app.util2.WorkflowUtil;
import app.workspace.MepCoreManager;

/**
 * Chat fragment driven by ChatPresenter. It handles clicks, focus and touch on its own views, and
 * the callbacks from the action panel, connect panel, composer and audio playback.
 */
public class ChatFragment extends MvpFragment<ChatPresenter> implements
        ChatView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ActionPanel.ActionListener, View.OnTouchListener, AudioPlaybackManager.PlaybackCallback, ConnectPanel.ConnectListener,
    ComposerView.ComposerListener {

    private static int pageSize = 20;
    private MXActionBanner actionBanner;
    private MXCommonBanner commonBanner;
    private LayerHolder chatContext;
    private TextView hintView;
    private Button actionButton;
    private DialogHelper dialogHelper;
    private View emptyView;
    private ChatListener bannerStyle;
    private TextView titleText;
    private ViewGroup attachmentBar;
    private ImageView avatarView;
    private UrlPreviewUtil.LinkPreview lastMeta;
    private ConnectPanel connectPanel;
    private View headerView;
    private Button toggleButton;
    private View emptyHeader;
    private ComposerView acdBannerHelper;
    private UserBinder binder;
    private ListView messageList;
    private TextView countView;
    private FeedAdapter messageAdapter;
    private ContextThemeWrapper themedContext;
    private ChatBroadcastReceiver broadcastReceiver;
    private View footerView;
    private FeedRecord selectedItem;
    private TextView headerText;
    private boolean dragging;
    private TextView statusText;
    private LinearLayout actionContainer;
    private ImageView badgeView;
    private ChatController chatController;
    private boolean isLoadingMore = false;
    Document2 pendingResource = null;
    BinderPage pendingPage = null;
    private float alphaValue = 0f;
    private int[] anchorLocation = new int[2];
    private boolean headerAdded = false;
    private final e.c_2<Intent> activityLauncher;
    private boolean autoSend;
    private int newMessageCount;

    // Builds the popup menu for a chat item, choosing the entries by feed type and by the user's rights
    private void buildContextMenu(View view, final FeedRecord item){
        // No menu is built while dragging. This return also skips clearReplyTarget below, so the
        // reply target survives a drag.
        if(dragging)
            return;

        // Every entry goes into group 1. The item id passed to Menu.add is what onMessageMenuItem
        // receives, so any id changed here must also change in that handler. Ids such as 110
        // (favorite), 141 (select) and 169 (add member) are shared across item types, but each
        // type's delete entry has its own id.
        PopupMenu menu = new PopupMenu(requireContext(), view);
        menu.setOnMenuItemClickListener(menuItem -> onMessageMenuItem(item, menuItem));
        Menu menuWrapper = menu.getMenu();

        // The reply target is cleared before any of the early returns below, so it is cleared even
        // when no popup appears.
        clearReplyTarget();

        final int type = item.getType();
        final Feed feed = item.getFeed();
        final int feedType = feed.getFeedType();
        final FlowItem flowItem = feed.getFlow();
        boolean bookmarked = flowItem != null && flowItem.isBookmarked();
        boolean favorite = feed.isFavorite();
        // Per-item rights are derived from the feed owner and the current user. Most entries below
        // need one of these checks to pass as well as the type-specific conditions.
        final FileActionRules permissions = new FileActionRules(feed.getOwner(), ChatSession.getCurrentUser());
        // check by business rules
        boolean hasFileShare = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestJoinTime(bannerStyle));
        boolean hasFileForward = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestRepeatTime(bannerStyle));
        boolean hasFileAssign = FileChecks.isWithinWindow(feed, BinderUtil.getEarliestEndTime(bannerStyle));
        boolean isEnabled = FeatureToggles.get().isEnabled(FeatureFlags.ALLOW_CHAT_ACTIONS);

        // A non-null bannerStyle overrides the global ALLOW_CHAT_ACTIONS flag. Only types 1 and 0
        // consult isEnabled, and there a false value means no popup at all.
        if(bannerStyle != null ){
            isEnabled = bannerStyle.isAllowed();
        }
        // Computed once here, though cases 22 and 29/32 also call isSelectingBinder() again
        // directly.
        boolean isSelectable = isSelectingBinder();

        // Any return inside this switch skips menu.show(), so no popup appears even if some
        // entries were already added. A break always reaches show(), including for default and for
        // cases that added nothing.
        switch(type){
            case 1:
                // This return happens before any entry is added, so a disabled chat shows no menu
                // for this type.
                if(!isEnabled) return;

                if(flowItem != null) {
                    if (permissions.canOpen()) {
                        menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                    }
                    if (permissions.canToggleBookmark()) {
                        if (bookmarked)
                            menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                        else
                            menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                    }
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                if (permissions.canCopyLink()) {
                    menuWrapper.add(1, 103, 0, getString(StringRes.edit));
                }
                if (permissions.canDownload()) {
                    menuWrapper.add(1, 100, 0, getString(StringRes.download));
                }
                if (hasFileShare && FileChecks.isAttached(feed)) {
                    if(permissions.canShare())
                        menuWrapper.add(1, 111, 0, getString(StringRes.share));
                }
                if (permissions.canMove()) {
                    menuWrapper.add(1, 104, 0, getString(StringRes.move_to));
                }
                if (permissions.canPin()) {
                    menuWrapper.add(1, 147, 0, getString(StringRes.pin));
                }
                if (permissions.canUnpin()) {
                    menuWrapper.add(1, 148, 0, getString(StringRes.unpin));
                }
                // The label depends on whether the comment has a pin. An empty or null pin gives
                // toggle_on, anything else gives toggle_off. The same id 143 is used this way in
                // several types.
                if (permissions.canRename()) {
                    String pin = feed.getBoardComment().getPin();
                    menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(pin) ? StringRes.toggle_on : StringRes.toggle_off));
                }
                if (permissions.canRemove(feed.getBoardComment())) {
                    menuWrapper.add(1, 144, 0, getString(StringRes.remove_note));
                }
                if (hasFileForward && FileChecks.isRemovable(feed) ) {
                    if(permissions.canReassign()) {
                        // RECALL_MESSAGE only changes the label, not the id or the conditions.
                        String title = FeatureToggles.get().isEnabled(FeatureFlags.RECALL_MESSAGE) ? getString(StringRes.delete_message) : getString(StringRes.delete);
                        // Order 2 sorts delete after the order-0 entries and after add member
                        // (order 1), whatever the insertion order. For example, favorite, delete,
                        // add member are shown as favorite, add member, delete.
                        menuWrapper.add(1, 101, 2, title);
                    }
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            case 0:
                if(!isEnabled) return;

                if (flowItem != null) {
                    if (permissions.canOpen()) {
                        menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                    }
                    if (permissions.canToggleBookmark()) {
                        if (bookmarked)
                            menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                        else
                            menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                    }
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                if (hasFileForward  && FileChecks.isRemovable(feed)) {
                    if(permissions.canReassign()) {
                        String title = FeatureToggles.get().isEnabled(FeatureFlags.RECALL_MESSAGE) ? getString(StringRes.delete_message) : getString(StringRes.delete);
                        // Same rules as type 1, but the delete entry uses id 105 instead of 101.
                        menuWrapper.add(1, 105, 2, title);
                    }
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            case 24: {
                // Computed once for all feed types in this case, although only 102 and 260 use it.
                boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                if (feedType == 102) {
                    // Favorite is hidden when the flow item's status is 80.
                    if (permissions.canToggleFavorite() && flowItem.getStatus() != 80) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (!downloadRestricted && permissions.canDownload()) {
                        menuWrapper.add(1, 100, 0, getString(StringRes.download));
                    }
                    if (!downloadRestricted && hasFileShare && FileChecks.isAttached(feed) && permissions.canShare()) {
                        menuWrapper.add(1, 121, 0, getString(StringRes.share));
                    }
                    if (hasFileForward && FileChecks.isRemovable(feed) && permissions.canReassign()) {
                        menuWrapper.add(1, 119, 2, getString(StringRes.delete));
                    }
                } else if (feedType == 260) {
                    // For feed type 260, read-only items get none of the file entries, but the
                    // shared select and add-member entries below still apply.
                    if (!item.isReadOnly()) {
                        if (permissions.canToggleFavorite()) {
                            menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                        }
                        if (!downloadRestricted && permissions.canDownload()) {
                            menuWrapper.add(1, 100, 0, getString(StringRes.download));
                        }
                        if (!downloadRestricted && hasFileShare && FileChecks.isAttached(feed) && permissions.canShare()) {
                            menuWrapper.add(1, 121, 0, getString(StringRes.share));
                        }
                        if (hasFileForward && FileChecks.isRemovable(feed) && permissions.canReassign()) {
                            menuWrapper.add(1, 124, 2, getString(StringRes.delete));
                        }
                    }
                } else if (feedType == 1206) {
                    MediaItem mediaItem = feed.getMediaItem();
                    if (mediaItem.isDeleted()) {
                        // A deleted media item gives no popup. No entry has been added yet in this
                        // branch.
                        return;
                    }
                    if (permissions.canEditItem()) {
                        menuWrapper.add(1, 154, 0, getString(StringRes.edit));
                    }
                    if (permissions.canForward()) {
                        menuWrapper.add(1, 155, 0, getString(StringRes.forward));
                    }
                    if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                        menuWrapper.add(1, 156, 0, getString(StringRes.mark_done));
                    }
                    List<BaseObject> attachments = mediaItem.getAttachments();
                    long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                    // every attachment has to be deletable
                    boolean canDeleteAll = true;
                    // A null attachment list leaves canDeleteAll true, as does an empty one. The
                    // loop stops at the first attachment that fails.
                    if (attachments != null) {
                        for (BaseObject attachment : attachments) {
                            // A BinderPage is checked through its file. Any other attachment type
                            // is passed to canDeleteFile as null.
                            Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                    : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                            if (!FilePermissions.canDeleteFile(file, endTime)) {
                                canDeleteAll = false;
                                break;
                            }
                        }
                    }
                    if (canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                        menuWrapper.add(1, 157, 2, getString(StringRes.delete));
                    }
                } else if (feedType == 1231) {
                    // Same rules as 1206, applied to the reply media item, with ids 158 to 161.
                    MediaItem mediaItem = feed.getReplyMediaItem();
                    if (mediaItem.isDeleted()) {
                        return;
                    }
                    if (permissions.canEditItem()) {
                        menuWrapper.add(1, 158, 0, getString(StringRes.edit));
                    }
                    if (permissions.canForward()) {
                        menuWrapper.add(1, 159, 0, getString(StringRes.forward));
                    }
                    if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                        menuWrapper.add(1, 160, 0, getString(StringRes.mark_done));
                    }
                    List<BaseObject> attachments = mediaItem.getAttachments();
                    long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                    // every attachment has to be deletable
                    boolean canDeleteAll = true;
                    if (attachments != null) {
                        for (BaseObject attachment : attachments) {
                            Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                    : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                            if (!FilePermissions.canDeleteFile(file, endTime)) {
                                canDeleteAll = false;
                                break;
                            }
                        }
                    }
                    if (canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                        menuWrapper.add(1, 161, 2, getString(StringRes.delete));
                    }
                }
                // These two entries apply to every feed type of case 24, including types matched
                // by none of the branches above.
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 9: {
                // A deleted meeting gives no popup.
                if (feed.isMeetDeleted()) {
                    return;
                }
                if (flowItem != null && permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }
                // Feed type 804 never gets forward, and it is the only type here that can get
                // select message.
                if (feed.getFeedType() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (permissions.canSendToChat()) {
                    menuWrapper.add(1, 113, 0, getString(StringRes.forward));
                }
                UserBinder meet = feed.getMeet();
                boolean hasLink = BinderUtil.isMeetBlockedByStatus(meet);
                boolean isOnline = MepCoreManager.getInstance().getPushManager().getSettings().isEnabled();
                // Share needs all four checks, including the push settings being enabled at the
                // time the menu is built.
                if (BinderUtil.isInviteable(meet) && permissions.canShare() && hasLink && isOnline) {
                    menuWrapper.add(1, 118, 0, getString(StringRes.share));
                }
                if (!feed.isActorActive() && feedType == 804) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    // Unlike most cases, add member here uses order 0. It therefore sorts with the
                    // other entries instead of after them.
                    menuWrapper.add(1, 169, 0, getString(StringRes.add_member));
                }
                break;
            }
            case 8:
            case 5:
            case 10:
            case 7:
            case 12:
            case 28: {
                // Feeds that are not server feeds give no popup.
                if (!feed.isServerFeed()) {
                    return;
                }
                final boolean isImage    = FileRules.isImage(feed.getFirstPage());
                final boolean isVideo    = FileRules.isVideo(feed.getFirstPage());
                // Restricted items lose preview, add-to-team-feed, reply and bookmark. The entries
                // after this block still apply to them.
                if (!item.isRestricted()) {
                    BinderPage page = feed.getFirstPage();
                    if (isSelectable && isImage && FileRules.isPreviewable(page)) {
                        menuWrapper.add(1, 164, 0, getString(StringRes.preview));
                    }
                    if (isSelectable && isImage && MyProfileInteractorImpl.getInstance().getOrganization().isTeamEnabled()) {
                        menuWrapper.add(1, 142, 0, getString(StringRes.add_to_team_feed));
                    }
                    if (flowItem != null) {
                        boolean isNonPreviewFile = feed.getFirstPage() == null;
                        Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type, isNonPreviewFile);
                        // A file with no first page gets reply only when OPEN_NON_PREVIEW_FILE is
                        // on. Files with a first page only need canOpenChat.
                        if ((FeatureToggles.get().isEnabled(FeatureFlags.OPEN_NON_PREVIEW_FILE) || !isNonPreviewFile) && permissions.canOpenChat()) {
                            menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                        }
                        if (permissions.canToggleBookmark()) {
                            if (bookmarked)
                                menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                            else
                                menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                        }
                    }
                }

                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                // defaultPage stays null when the feed has no pages. Star and mark-done both test
                // the same page, so at most one of the two can appear.
                BinderPage defaultPage = null;
                if (feed.getPages().size() > 0) {
                    defaultPage = (BinderPage) feed.getPages().get(0);
                }
                if (FileRules.isDocument(defaultPage) && permissions.canStar()) {
                    menuWrapper.add(1, 115, 0, getString(StringRes.star_page));
                }
                // Only type 7 offers download in this group.
                if (type == 7 && permissions.canDownload()) {
                    menuWrapper.add(1, 100, 0, getString(StringRes.download));
                }
                if(permissions.canViewDetails()){
                    menuWrapper.add(1, 140, 0, getString(StringRes.message_info));
                }
                if (permissions.canEditItem()) {
                    menuWrapper.add(1, 117, 0, getString(StringRes.edit));
                }
                if (permissions.canForward()) {
                    menuWrapper.add(1, 113, 0, getString(StringRes.forward));
                }
                // Move, pin and unpin are never offered when the first page is an image or a
                // video.
                if (permissions.canMove() && !isImage && !isVideo) {
                    menuWrapper.add(1, 139, 0, getString(StringRes.move_to));
                }
                if (permissions.canPin() && !isImage && !isVideo) {
                    menuWrapper.add(1, 149, 0, getString(StringRes.pin));
                }
                if (permissions.canUnpin() && !isImage && !isVideo) {
                    menuWrapper.add(1, 150, 0, getString(StringRes.unpin));
                }
                if (!FileRules.isDocument(defaultPage) && permissions.canMarkDone()) {
                    menuWrapper.add(1, 114, 0, getString(StringRes.mark_done));
                }
                // The label toggles on whether the file note is empty, in the same way as the pin
                // check in type 1.
                if (permissions.canRename()) {
                    String pin = feed.getFile().getNote();
                    menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(pin) ? StringRes.toggle_on : StringRes.toggle_off));
                }
                // This Board carries only the board id of the current binder. Its latest workflow
                // is then passed to canOpenFile.
                Board junitBoard = new Board();
                junitBoard.setBoardId(binder.getBoardId());
                if (FilePermissions.canOpenFile(feed.getFile(), hasFileAssign, junitBoard.getLatestWorkflow(), false) && permissions.canJoin()) {
                    menuWrapper.add(1, 136, 2, getString(StringRes.delete));
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 11: {
                if (!item.isReadOnly()) {
                    final TodoItem todo = feed.getTodo();
                    if (todo != null) {
                        if (permissions.canOpenChat()) {
                            menuWrapper.add(1, 138, 0, getString(StringRes.reply));
                        }
                        boolean hasAssignee = todo.getAssignee() != null;
                        // These calls pass the string resource id straight to the Menu.add
                        // overload that takes a title resource.
                        if (canReopenTodo(todo) && !hasAssignee) {
                            menuWrapper.add(1, 167, 0, StringRes.reopen);
                        }
                        boolean hasMenu = false;
                        if (canEditTodo2(todo) && !hasAssignee) {
                            menuWrapper.add(1, 151, 0, StringRes.edit_item);
                            hasMenu = true;
                        }
                        // The reminder entry is offered only when edit_item was not added, so at
                        // most one of ids 151 and 152 appears.
                        if (canEditTodoRemind2(todo) && !hasAssignee
                                && !hasMenu) {
                            // A reminder time above 0 means one is already set, so the label reads
                            // edit instead of set.
                            if (todo.getReminderTime() > 0L) {
                                menuWrapper.add(1, 152, 0, StringRes.edit_reminder);
                            } else {
                                menuWrapper.add(1, 152, 0, StringRes.set_reminder);
                            }
                        }
                        if ((feedType == 600 ||
                                feedType == 601 ||
                                feedType == 604) && permissions.canToggleFavorite()) {
                            menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                        }
                        if (!todo.isCompleted() && permissions.canEditItem()) {
                            menuWrapper.add(1, 107, 0, getString(StringRes.edit));
                        }
                        if (permissions.canRename() && (feedType == 600 || feedType == 604)) {
                            String note = todo.getNote();
                            menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off));
                        }
                        if ((!todo.isCompleted() || permissions.canReassign())
                                && FeatureToggles.get().isEnabled(FeatureFlags.TODO_DELETE) && permissions.canTransfer(todo)
                        ) {
                            menuWrapper.add(1, 108, 2, getString(StringRes.delete));
                        }
                        if ((feedType == 600 ||
                                feedType == 601 ||
                                feedType == 604) && !feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                        if (BinderUtil.canAddMember(feed.getOwner())) {
                            menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                        }
                    }
                }
                break;
            }
            case 22: {
                Binder2 signatureFile = feed.getFeedSignatureFile();
                if(signatureFile == null){
                    return;
                }

                int fileStatus = signatureFile.getStatus();
                // Status 40 only gets reply, because the block below excludes 40, so id 102 is
                // never added twice.
                if (fileStatus == 40 && flowItem != null && permissions.canViewChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }

                // && binds tighter than ||, so only status 30 requires self-sign. For example,
                // status 20 enters without self-sign, status 30 without self-sign does not, and
                // status 40 never enters.
                if(fileStatus == 0 ||
                   fileStatus == 20 ||
                    fileStatus == 30 && feed.isFeedSelfSign()){

                    if (flowItem != null) {
                        if (permissions.canViewChat()) {
                            menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                        }
                        if (permissions.canToggleBookmark()) {
                            if (bookmarked)
                                menuWrapper.add(1, 116, 0, getString(StringRes.toggle_off));
                            else
                                menuWrapper.add(1, 112, 0, getString(StringRes.toggle_on));
                        }
                    }
                    // Status 0 gets no favorite entry.
                    if(fileStatus != 0 && permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }

                    Binder2 fileOriginal = feed.getFeedOriginalSignatureFile();
                    final boolean hostEnabled = binder.getHost().isEnabled();
                    // Reopen needs an active session or a type-100 board, as well as
                    // canReopenContent and binder selection.
                    if(WorkflowUtil.canReopenContent(fileOriginal) && isSelectingBinder() && (MepCoreManager.getInstance().getSessionManager().isActive() || binder.isBoardType100())){
                        menuWrapper.add(1, 168, 0, StringRes.reopen);
                    }
                    // ACD binders get no edit entries
                    if(!binder.isAcd() && isSelectingBinder() && !fileOriginal.isClosed() && BinderActionUtil.canEditEntity(hostEnabled, fileOriginal) && (binder.isBoardType100() || MepCoreManager.getInstance().getSessionManager().isActive())){
                        menuWrapper.add(1, 163, 0, StringRes.edit_item);
                    }
                    // Rename requires a self-signed feed or status 20.
                    if (permissions.canRename() &&
                            (feed.isFeedSelfSign() || fileStatus == 20)) {
                        String desc = fileOriginal.getDescription();
                        menuWrapper.add(1, 143, 0, getString(TextUtils.isEmpty(desc) ? StringRes.toggle_on : StringRes.toggle_off));
                    }
                    // Delete needs a non-ACD binder, a viewable original and canLink. It also
                    // needs status 20 or, for other statuses, binder selection.
                    if(!binder.isAcd() && FilePermissions.canViewFile(fileOriginal)  && permissions.canLink()
                            && (fileStatus == 20 || isSelectable)){
                        menuWrapper.add(1, 135, 2, getString(StringRes.delete));
                    }
                }
                // Select applies to statuses 20 and 30 regardless of self-sign, unlike the block
                // above.
                if((fileStatus == 20 || fileStatus == 30)
                        && !feed.isActorActive()){
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 15: {
                if (permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, getString(StringRes.reply));
                }
                if (permissions.canToggleFavorite()) {
                    menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                }
                // Share needs a flow item whose reference is not restricted, together with the
                // usual attachment, rights and time-window checks.
                if (flowItem != null && !FileRestrictions.isRestricted((BinderReference) flowItem.getReference()) && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                    menuWrapper.add(1, 122, 0, getString(StringRes.share));
                }
                if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                    menuWrapper.add(1, 134, 2, getString(StringRes.delete));
                }
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 2: {
                // Read-only items keep only add member.
                if (!item.isReadOnly()) {
                    boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                    if (permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(favorite ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (!downloadRestricted && permissions.canDownload()) {
                        menuWrapper.add(1, 100, 0, getString(StringRes.download));
                    }
                    if (!downloadRestricted && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                        menuWrapper.add(1, 123, 0, getString(StringRes.share));
                    }
                    if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                        menuWrapper.add(1, 124, 2, getString(StringRes.delete));
                    }
                    if (!feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 25: {
                if (!item.isReadOnly()) {
                    if (permissions.canToggleFavorite()) {
                        menuWrapper.add(1, 110, 0, getString(item.getFeed().isFavorite() ? StringRes.toggle_off : StringRes.toggle_on));
                    }
                    if (feed.getFeedType() == 605) {
                        boolean downloadRestricted = FileRestrictions.isRestricted(FileChecks.getReference(feed));
                        if (!downloadRestricted && permissions.canDownload()) {
                            menuWrapper.add(1, 100, 0, getString(StringRes.download));
                        }
                        if (!downloadRestricted && FileChecks.isAttached(feed) && permissions.canShare() && hasFileShare) {
                            menuWrapper.add(1, 125, 0, getString(StringRes.share));
                        }
                        if (FileChecks.isRemovable(feed) && permissions.canReassign() && hasFileForward) {
                            menuWrapper.add(1, 126, 2, getString(StringRes.delete));
                        }
                        if (!feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                    } else {
                        MediaItem mediaItem = feed.getTodoMediaItem();
                        // The favorite entry may already have been added, but returning here means
                        // no popup is shown.
                        if (mediaItem.isDeleted()) {
                            return;
                        }
                        if (permissions.canEditItem()) {
                            menuWrapper.add(1, 128, 0, getString(StringRes.edit));
                        }
                        if (permissions.canForward()) {
                            menuWrapper.add(1, 130, 0, getString(StringRes.forward));
                        }
                        if (MediaItemRules.canMarkDone(mediaItem) && permissions.canMarkDone()) {
                            menuWrapper.add(1, 132, 0, getString(StringRes.mark_done));
                        }
                        List<BaseObject> attachments = mediaItem.getAttachments();
                        long endTime = BinderUtil.getEarliestEndTime(bannerStyle);
                        // every attachment has to be deletable
                        boolean canDeleteAll = true;
                        if (attachments != null) {
                            for (BaseObject attachment : attachments) {
                                Document2 file = attachment instanceof Document2 ? (Document2) attachment
                                        : attachment instanceof BinderPage ? ((BinderPage) attachment).getFile() : null;
                                if (!FilePermissions.canDeleteFile(file, endTime)) {
                                    canDeleteAll = false;
                                    break;
                                }
                            }
                        }
                        if (!feed.getTodo().isCompleted() && canDeleteAll && MediaItemRules.canDelete(mediaItem) && permissions.canReassign()) {
                            menuWrapper.add(1, 127, 2, getString(StringRes.delete));
                        }
                        if (!feed.isActorActive()) {
                            menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                        }
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 29:
            case 32: {
                Transaction transaction = feed.getTransaction();
                if (permissions.canOpenChat()) {
                    menuWrapper.add(1, 102, 0, StringRes.reply);
                }
                if(permissions.canViewTransaction(transaction)) {
                    // A total step count above 0 gives the edit_reminder label, otherwise
                    // set_reminder. The id is 165 either way.
                    if (transaction.getTotalSteps() > 0L) {
                        menuWrapper.add(1, 165, 0, StringRes.edit_reminder);
                    } else {
                        menuWrapper.add(1, 165, 0, StringRes.set_reminder);
                    }
                }
                // A start time of 0 means not started. In that branch only select and rename are
                // possible.
                if (transaction != null && transaction.getStartTime() != 0) {
                    final boolean hostEnabled = binder.getHost().isEnabled();
                    if(isSelectingBinder() && WorkflowUtil.canReopenContent(transaction)){
                        menuWrapper.add(1, 166, 0, StringRes.reopen);
                    }
                    if(isSelectingBinder() && WorkflowUtil.canEditContent(transaction)){
                        menuWrapper.add(1, 162, 0, StringRes.edit_item);
                    }
                    if (permissions.canRename()){
                        String note = feed.getTransaction().getDescription();
                        menuWrapper.add(1, 143, 0, TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off);
                    }
                    // Delete needs all four checks: nobody has completed the transaction, it is
                    // not overdue (unless the binder is being selected), the host settings allow
                    // editing, and it is reassignable.
                    if (transaction.getCompletedBy() == null
                            && (!transaction.isOverdue() || isSelectable)
                            && BinderActionUtil.canEditEntity(hostEnabled, transaction)
                            && transaction.isReassignable()) {
                        menuWrapper.add(1, 146, 2, StringRes.delete);
                    }
                    // Only feed type 1220 gets select message, whether or not the transaction has
                    // started.
                    if (feed.getFeedType() == 1220 && !feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, StringRes.select_message);
                    }
                } else {
                    if (feed.getFeedType() == 1220 && !feed.isActorActive()) {
                        menuWrapper.add(1, 141, 0, StringRes.select_message);
                    }
                    if (permissions.canRename()){
                        String note = feed.getTransaction().getDescription();
                        menuWrapper.add(1, 143, 0, TextUtils.isEmpty(note) ? StringRes.toggle_on : StringRes.toggle_off);
                    }
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            }
            case 6:
                if (!feed.isActorActive()) {
                    menuWrapper.add(1, 141, 0, getString(StringRes.select_message));
                }
                if (BinderUtil.canAddMember(feed.getOwner())) {
                    menuWrapper.add(1, 169, 1, getString(StringRes.add_member));
                }
                break;
            default:
                break;
        }

        // show menu
        menu.show();
    }

}
