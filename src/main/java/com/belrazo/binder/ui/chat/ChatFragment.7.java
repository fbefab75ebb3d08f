package com.belrazo.binder.ui.chat;

import core.AppContext;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import app.actionobject.AudioPlaybackManager;
import app.core.ObjectCache;
import app.interactor.Callback2;
import config.FeatureFlags;
import app.chat.ChatController;
import dialog.AlertDialogBuilder;
import contact.FeedRecord;
import folder.SelectFolderFragment;
import app.model2.BaseObject;
import model.Binder2;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import model.ChatComment;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import model.MeetRecord;
import model.Member;
import app.model2.PositionComment;
import app.model2.UserBinder;
import mvp.MvpFragment;
import parcel.ParcelUtil;
import permission.PermissionHelper;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.StringRes;
import app.util2.Preferences;
import app.util2.UrlPreviewUtil;
import util.UserUtils;
import app.workspace.MepCoreManager;
import workspace.SessionManager;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.RecordingPopup;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends MvpFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ActionListener, View.OnTouchListener, AudioPlaybackManager.PlaybackCallback, ChatStatusPanel.StatusActionListener, PageListener.ComposerListener {
    private MXActionBanner actionBanner;
    private Button audioButton;
    private View emptyView;
    private RecordingPopup recordingPopup;
    private TextView statusText;
    private ViewGroup attachmentBar;
    private AudioPlaybackManager attachmentHelper;
    private ImageView recordingDot;
    private RelativeLayout inputContainer;
    private View bannerContainer;
    private View footerBar;
    private UrlPreviewUtil.LinkPreview lastMeta;
    private MaterialButton inputModeButton;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private ListView messageList;
    private LinearLayout actionContainer;
    private MaterialButton expandButton;
    private View topBar;
    private FeedRecord selectedItem;
    private boolean recording;
    private LinearLayout newMessagesBar;
    private TextView titleText;
    private AlphaAnimation blinkAnimation;
    private LinearLayout actionLayout;
    private ImageView badgeView;
    private FeedAdapter messageAdapter;
    private boolean isRecording;
    private float downY = 0.0f;
    private int sidePadding = 0;
    private int initialUnread = 0;
    private boolean footerHidden = false;
    private boolean isSticky;
    private boolean autoSend;
    private boolean voiceMode;
    private boolean pendingInitialScroll;
    private boolean closing;
    private int accentColor;
    private Handler handler;

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    /**
     * setSelectionFromTop counts header views as positions, so adapter positions are shifted by
     * the header count.
     */
    private void scrollToPosition(int position, int offset) {
        this.messageList.setSelectionFromTop(position + this.messageList.getHeaderViewsCount(), offset);
    }

    /**
     * A page in the reference contributes its containing file to the document list.
     */
    private void copyReferenceFiles(Feed feed, BinderReference reference) {
        List<Document2> documents = new ArrayList<>();
        ArrayList<BinderPage> pages = new ArrayList<>();

        for (BaseObject item : reference.getReferences()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof BinderPage) {
                documents.add(((BinderPage) item).getFile());
            }
        }

        openCopyToBinder(feed, documents, pages);
    }

    private void showEditMeetDialog(Feed feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(AppContext.getString(StringRes.editMeetTitle));
        builder.setMessage(AppContext.getString(StringRes.editMeetMessage));
        builder.setListener(this);
        builder.setPositiveButton(AppContext.getString(StringRes.okLabel), this);
        builder.setNegativeButton(AppContext.getString(StringRes.cancelLabel), this);
        // The object and item ids ride in the dialog arguments so the button callback can find the
        // meet feed again.
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "edit_external_meet_confirm_dlg");
    }

    private void checkTwoFactorThenShowMenu(FeedRecord feed, View anchor) {
        Log.i("ChatFragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, anchor);
        if (feed == null) {
            Log.w("ChatFragment", "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }

        String boardId = feed.getFeed().getBoardId();
        ChatController chatController = (ChatController) ObjectCache.getInstance().get(boardId, "ChatController");
        // The check runs only when this board's controller is cached, has an enabled handler, and
        // isTransientError holds for the feed. On failure or error no menu is shown; the error is
        // only logged.
        if (chatController != null && chatController.getEnabled() != null && isTransientError(feed)) {
            chatController.getEnabled().checkTwoFactor(anchor, new Callback2<Boolean>() {
                @Override
                public void onCompleted(Boolean success) {
                    Log.i("ChatFragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", success);
                    if (success) {
                        buildContextMenu(anchor, feed);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("ChatFragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }
            });
        } else {
            Log.i("ChatFragment", "check2FABeforeShowContextMenu: No 2FA required");
            buildContextMenu(anchor, feed);
        }
    }

    private void scrollToTop() {
        // Row 0 is placed 50px below the list's top edge.
        this.messageList.setSelectionFromTop(0, 50);
    }

    /**
     * A null file is ignored. The current chat's board is passed as the source so the folder
     * picker can tell where the file comes from.
     */
    private void moveFile(Document2 file) {
        if (file == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("sourceBoardId", getSourceBoardId());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        EntityVO vo = new BinderFileVO();
        vo.setItemId(file.getId());
        vo.setObjectId(file.getObjectId());
        args.putParcelable("entity", ParcelUtil.wrap(vo));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        FragmentNavigator.showFragment(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
    }

    private void openBinderSettings() {
        FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class, super.getArguments());
    }

    /**
     * The return value is the permission state at call time, not the result of the request. The
     * request is asynchronous, and onGranted runs later through the callback. Returns false when
     * the fragment is detached from its activity.
     */
    private boolean checkRecordPermission(Runnable onGranted) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // The lambda passes requestCode to runIfNotNull, so a null onGranted is allowed.
        PermissionHelper.Callback callback = requestCode -> ChatFragment.runIfNotNull(onGranted, requestCode);
        permissionRequester.request(activity, 20190, callback);
        return PermissionHelper.hasPermission(activity, "android.permission.RECORD_AUDIO");
    }

    private void onNewMessagesBarClick(View view) {
        // The offset stacks 16dp plus the height of every overlay currently shown, so the unread
        // row lands just below them rather than under the top bar or banners.
        int offset = FragmentNavigator.dpToPx(getActivity(), 16.0f);
        if (topBar.isShown()) {
            offset += topBar.getHeight();
        }
        if (bannerContainer.isShown()) {
            offset += bannerContainer.getHeight();
        }
        if (actionBanner.isShown()) {
            offset += actionBanner.getHeight();
        }
        if (actionContainer.isShown()) {
            offset += actionContainer.getHeight();
        }
        if (footerBar.isShown()) {
            offset += footerBar.getHeight();
        }
        // With no unread position, pendingInitialScroll is set before anything else. If
        // initialUnread is below the list size, the unread start is already loaded, so the list
        // goes to the top. For example, 30 unread against 20 rows gives 10, which is not below
        // zero, so more feeds are loaded instead.
        FeedAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            int position = adapter.getUnreadPosition();
            if (position != -1) {
                int top = offset;
                // Posted so the scroll runs after the list has laid out. top is a final copy of
                // offset for the lambda.
                messageList.post(() -> scrollToPosition(position, top));
            } else {
                pendingInitialScroll = true;
                if (initialUnread - getTotalItemCount() < 0) {
                    messageList.post(() -> scrollToTop());
                } else if (presenter != null) {
                    ((ChatPresenter) presenter).loadFeeds(true, null, false);
                }
            }
        }
        newMessagesBar.setVisibility(View.GONE);
        footerHidden = true;
    }

    private void openFile(Document2 file) {
        if (presenter != null) {
            ((ChatPresenter) presenter).openDocument(file, null);
        }
    }

    private void showConfirmDialog() {
        String title = AppContext.getString(binder.isInbox() ? StringRes.titleInbox : StringRes.titleDefault);
        String message = AppContext.getString(binder.isInbox() ? StringRes.messageInbox : StringRes.messageDefault);
        new AlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.dismissLabel, null)
                .show();
    }

    private void updateExpandButton() {
        // The expand button appears once the input wraps to 4 or more lines.
        if (messageInput.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    private void closeChatView(View view) {
        // closing is set before the presenter is cleared and dialogs are dismissed.
        closing = true;
        if (presenter != null) {
            ((ChatPresenter) presenter).setTitleWithId(null, null);
            presenter.dismissDialog();
        }
        setBadge(false, 0);
    }

    /**
     * The reference must hold at least one document or page; get(0) throws on an empty list. A
     * page contributes its containing file.
     */
    private void openFirstReferenceFile(BinderReference reference) {
        List<Document2> documents = new ArrayList<>();
        for (BaseObject item : reference.getReferences()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof BinderPage) {
                documents.add(((BinderPage) item).getFile());
            }
        }
        openFile(documents.get(0));
    }

    private void updateModeIcon(int mode) {
        MaterialButton button = inputModeButton;
        if (button == null) {
            return;
        }

        // 101 and 102 also clear the button background. Unlisted modes leave the button unchanged.
        switch (mode) {
            case 101:
            case 102:
                button.setBackgroundResource(0);
                inputModeButton.setIconResource(DrawableIds.voiceIcon);
                break;
            case 103:
                button.setIconResource(DrawableIds.voiceIcon);
                break;
            case 104:
                button.setIconResource(DrawableIds.voiceActiveIcon);
                break;
            default:
                break;
        }
    }

    private void updateInputVisibility(boolean enabled) {
        if (enabled) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (attachmentBar != null) {
                attachmentBar.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Without a presenter the hidden state is left untouched. With no session manager, both
        // the input and the live-meet button default to visible.
        if (presenter == null) return;

        // Determine if user has permission
        boolean canUseInput;
        SessionManager sessionManager = MepCoreManager.getInstance().getSessionManager();
        if (sessionManager != null) {
            canUseInput = MepCoreManager.getInstance().getSessionManager().canView();
        } else {
            canUseInput = true;
        }

        // Show or hide based on permission
        if (messageInput != null) {
            messageInput.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }
        if (attachmentBar != null) {
            attachmentBar.setVisibility(canUseInput ? View.VISIBLE : View.GONE);
        }

        // The live-meet button needs both the session's link-meet permission and the feature flag,
        // unless there is no session manager at all.
        boolean liveMeetAllowed = MepCoreManager.getInstance().getSessionManager() == null
                || (MepCoreManager.getInstance().getSessionManager().canLinkMeet() && FeatureFlags.isLiveMeetEnabled());

        if (inputModeButton != null) {
            inputModeButton.setVisibility(liveMeetAllowed ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshAdapter() {
        FeedAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setAdapterChatMode() {
        FeedAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            // notifyDataSetChanged makes visible rows rebind under the new mode.
            adapter.setMode(ChatListViewAdapter.Mode.CHAT);
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    private void startBlinkAnimation() {
        // Fades fully out and back with reverse repeat, so one blink cycle takes 1 second. It runs
        // until cancelled, which discardRecording does.
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        blinkAnimation.setDuration(500L);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        recordingDot.startAnimation(blinkAnimation);
    }

    private void adjustListPadding(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int screenWidth = right - left;
        int newPadding = 0;

        // Wider than 600dp gets 10% side padding on each side. For example, a 1200px-wide layout
        // pads 120px left and right.
        if (screenWidth > FragmentNavigator.dpToPx(getActivity(), 600.0f)) {
            newPadding = screenWidth * 10 / 100;
        }

        // Padding is changed only when the value differs, because setPadding inside a
        // layout-change callback would otherwise trigger another layout every time. The adapter
        // refresh is posted so rows rebind after the new padding takes effect.
        if (sidePadding != newPadding) {
            messageList.setPadding(newPadding, messageList.getPaddingTop(),
                    newPadding, messageList.getPaddingBottom());
            messageList.post(() -> refreshAdapter());
            sidePadding = newPadding;
        }
    }

    private void clearAdapterMode() {
        FeedAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setMode(ChatListViewAdapter.Mode.NONE);
            this.messageAdapter.notifyDataSetChanged();
        }
    }

    private void toggleVoiceLayout(boolean show) {
        if (statusText != null) {
            statusText.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (inputContainer != null) {
            inputContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        AudioRecorder.getInstance().stopRecording(true);
        // Orientation stays locked while playback is running; it is released only when nothing is
        // playing.
        if (attachmentHelper != null && !attachmentHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        selectedItem = null;
        isRecording = false;
        isSticky = false;
        autoSend = false;
        // All recording flags are cleared before switching back to text mode, so the UI rebuild
        // sees no recording in progress.
        onTextOrVoiceClicked(false);
        toggleVoiceLayout(false);
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
    }

    private void hideActionsBar(View view) {
        // The flag is stored per board, so hiding the actions bar in one chat leaves the others
        // unaffected.
        Preferences.put(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.TRUE);
    }

    private void onItemAction(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }

        FlowItem flowItem = feed.getFlow();
        if (flowItem == null) {
            return;
        }

        BaseObject flowObject = flowItem.getBaseObject();
        if (flowObject == null) {
            return;
        }

        // Page
        if (flowObject instanceof BinderPage) {
            BinderPage page = (BinderPage) flowObject;
            // Deleted pages are ignored rather than opened.
            if (!page.isDeleted()) {
                openPage(feed, pageType, page);
            }
            return;
        }

        // A deleted binder is ignored. Otherwise it opens in the sign view with the feed's owner
        // board.
        if (flowObject instanceof Binder2) {
            Binder2 binder2 = (Binder2) flowObject;
            if (binder2.isDeleted()) {
                return;
            }

            Board board = feed.getOwner();
            Navigator.navigateToSignAtFileView(getContext(), board, binder2, false);
            return;
        }

        // Document
        if (flowObject instanceof Document2) {
            openPage(feed, pageType, flowObject);
        }
    }

    private void confirmDelete(final int position, final Feed feed) {
        new AlertDialogBuilder(requireActivity()).setTitle(StringRes.confirmDeleteTitle).setMessage(StringRes.confirmDeleteMessage).setPositiveButton(StringRes.okLabel, (dialog, which) -> ChatFragment.this.onSendYesClick(position, feed, dialog, which)).setNegativeButton(StringRes.cancelLabel, null).show();
    }

    private void onChoiceNo(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(false, false);
        }
    }

    private String buildLinkPreviewJson(String text, ChatComment comment) {
        if (MepCoreManager.getInstance().getCurrentUser().getOrganization().isLinkPreviewEnabled()) {
            String url = UrlPreviewUtil.findFirstUrl(text);
            if (!TextUtils.isEmpty(url)) {
                // Reuse the stored preview when it still points at the same link
                if (comment != null && !TextUtils.isEmpty(comment.getLinkPreview())) {
                    try {
                        if (TextUtils.equals(new Gson().fromJson(comment.getLinkPreview(), UrlPreviewUtil.LinkPreview.class).getUrl(), UrlPreviewUtil.normalizeUrl(url))) {
                            return comment.getLinkPreview();
                        }
                    } catch (Exception e) {
                        Log.e("ChatFragment", "to json error");
                    }
                }
                // The stored preview is reused only when its URL equals the normalized link in the
                // text. A parse failure is logged and falls through. The cached lastMeta is used
                // when it matches the link; otherwise a minimal object with just the URL and the
                // current time is built. The URL goes through Gson so that quotes or backslashes
                // in it are escaped in the JSON.
                return lastMeta != null && TextUtils.equals(UrlPreviewUtil.normalizeUrl(url), lastMeta.getUrl()) ? new Gson().toJson(lastMeta)
                        : "{ \"url\": " + new Gson().toJson(url) + ", \"timestamp\": " + System.currentTimeMillis() + "}";
            }
        }
        // An empty string means no preview: either link preview is off for the user's organization
        // or the text holds no URL.
        return "";
    }

    private void onChoiceYes(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(true, false);
        }
    }

    private void handleTargetAction(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        // Target priority: the page-comment page, then a position comment's page, then the whole
        // file when there is no first page, then the first live page.
        BinderPage targetPage;
        if (feed.getPageComment() != null) {
            targetPage = feed.getPageComment().getPage();
            if (targetPage != null) {
                openPage(feed, pageType, targetPage);
                return;
            }
        }
        if (feed.getFlow() != null
            && feed.getFlow().getBaseObject() != null
            && feed.getFlow().getBaseObject() instanceof PositionComment) {

            targetPage = ((PositionComment) feed.getFlow().getBaseObject()).getPage();
            if (targetPage != null) {
                openPage(feed, pageType, targetPage);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openPage(feed, pageType, feed.getFile());
            return;
        }
        // Picks the first page that is not null and not deleted. If every page is null or deleted,
        // the last element is passed on. If the list is null or empty, null is passed.
        targetPage = null;
        List<BinderPage> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                targetPage = pages.get(i);
                if (targetPage != null && !targetPage.isDeleted()) {
                    break;
                }
            }
        }
        openPage(feed, pageType, targetPage);
    }

    private void showActorInfo(Feed feed) {
        Member actor = feed.getActor();
        if (actor != null) {
            String name = UserUtils.getDisplayName(actor, true);
            new AlertDialogBuilder(requireContext())
                    .setTitle(StringRes.memberInfoTitle)
                    .setMessage(getString(StringRes.memberInfoMessage, name))
                    .setPositiveButton(StringRes.dismissLabel, null)
                    .show();
        }
    }

    /**
     * Returns null when there are no arguments or no wrapped UserBinderVO.
     */
    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder().getBoardId();
        }
        return null;
    }

    private void onChoiceNoNotify(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatPresenter) presenter).setFooterVisible(false, true);
        }
    }

    private void notifyItemChanged(Feed feedData, MeetRecord meetData) {
        if (presenter != null) {
            ((ChatPresenter) presenter).showItemOptions(feedData, meetData);
        }
    }

    private void animateInputX(float offset) {
        animateViewsX(offset, offset);
        updateFloatingIconPosition();
        badgeView.setVisibility(View.VISIBLE);
    }

    private int getTotalItemCount() {
        FeedAdapter adapter = this.messageAdapter;
        if (adapter != null && messageList != null) {
            // The count includes header views, matching list positions rather than adapter
            // positions. It is 0 while the adapter or list is missing.
            return adapter.getCount() + messageList.getHeaderViewsCount();
        }
        return 0;
    }

    private void openChatSettings(View anchor) {
        FragmentActivity activity = requireActivity();
        OpenChatSetting settings = new OpenChatSetting(activity, null, false);
        settings.startChat(binder);
    }

    private void onTextOrVoiceClicked(boolean isClicked) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (inputModeButton != null) {
            if (!isClicked) {
                voiceMode = false;
                if (isDefaultStyle()) {
                    actionLayout.setVisibility(View.VISIBLE);
                    // Going back to text cancels the delayed message 3 that voice mode schedules
                    // when autoSend is set.
                    handler.removeMessages(3);
                    updateModeIcon(101);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    audioButton.setVisibility(View.INVISIBLE);
                    inputModeButton.setIconResource(DrawableIds.voiceIcon);
                }
            } else {
                // Voice input is blocked while a meeting holds the audio
                if (MeetManager.hasActiveMeet() && MeetManager.getInstance().isAudioConnected()) {
                    MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.meetInProgressMessage), null);
                    autoSend = false;
                    return;
                }
                voiceMode = true;
                if (isDefaultStyle()) {
                    actionLayout.setVisibility(View.INVISIBLE);
                    updateModeIcon(102);
                    if (autoSend) {
                        // Message 3 is posted after 3 seconds only when autoSend was set before
                        // entering voice mode.
                        handler.sendEmptyMessageDelayed(3, 3000L);
                    }
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                    audioButton.setVisibility(View.VISIBLE);
                    inputModeButton.setIconResource(DrawableIds.keyboardIcon);
                }
                if (statusText != null) {
                    statusText.setVisibility(autoSend ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    private void animateViewsX(float buttonOffset, float containerOffset) {
        // The button is clamped to the range 0 to screen width minus button width. For example, a
        // 1080px screen and a 120px button cap x at 960. The container is moved without clamping.
        float buttonX = inputModeButton.getX() - buttonOffset;
        if (buttonX < 0.0f) {
            buttonX = 0.0f;
        } else if (buttonX > FragmentNavigator.getScreenSize(getActivity()).width - inputModeButton.getWidth()) {
            buttonX = FragmentNavigator.getScreenSize(getActivity()).width - inputModeButton.getWidth();
        }
        float containerX = inputContainer.getX() - containerOffset;
        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), containerX);
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(inputModeButton, "x", inputModeButton.getX(), buttonX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(buttonAnimator, containerAnimator);
        // A zero duration applies the new positions on the next frame instead of animating.
        set.setDuration(0L);
        set.start();
    }

    /**
     * Never returns null: a missing argument bundle or wrapper yields an empty UserBinder.
     */
    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return new UserBinder();
        }
        UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder();
        }
        return new UserBinder();
    }

    private boolean onRecordTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && !recording) {
            // onGranted is null here, so a first touch only asks for permission. Recording starts
            // only when the permission is already held.
            if (checkRecordPermission(null)) {
                recordingPopup.show();
                audioButton.setText(StringRes.recordingLabel);
                audioButton.setBackgroundResource(DrawableIds.recordButtonPressedBackground);
                audioButton.setTextColor(getResources().getColor(ColorRes2.recordingColor));
                isRecording = true;
                startRecording();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            recordingPopup.dismiss();
            audioButton.setText(StringRes.holdToRecordLabel);
            audioButton.setBackgroundResource(DrawableIds.recordButtonBackground);
            audioButton.setTextColor(getResources().getColor(ColorRes2.defaultColor));
            if (recording) {
                isRecording = false;
                // Releasing above the button cancels the recording
                if (event.getY() < 0f) {
                    discardRecording();
                } else {
                    stopRecording();
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void openReference(Feed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openMessageFile(feed, feed.getReference(), pageType);
    }

    private void animateInputContainerX(float offset) {
        float containerX = inputContainer.getX() - offset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputContainer, "x", inputContainer.getX(), containerX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(0L);
        set.start();
    }
}
