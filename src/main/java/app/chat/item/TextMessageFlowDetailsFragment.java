/*
 * Shows the detail screen for one text comment, held in baseObject, with a header holder, a
 * toolbar showing the author and creation time, and an options menu for forward, copy, edit, pin,
 * URL-preview removal, reaction and delete. User actions become presenter calls, and the presenter
 * reports back through the TextMessageFlowDetailsView callbacks such as onUrlPreviewDeleted and
 * invalidateMenu. onCreate hands the feed from getFlowFeed to the presenter, which matches change
 * events against it. Editing goes through TextMessageFlowEditFragment, which calls
 * updateTextMessage on this fragment as its target to send the new text with a rebuilt URL
 * preview.
 */
package app.chat.item;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.actionobject.AbsFlowDetailsFragment;
import app.binder.select.ForwardBinderFragment;
import core.AppContext;
import feature.FeatureToggles;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.CommentUtil;
import app.call.util.ClipboardUtil;
import app.util2.TimeFormatter;
import app.util2.ToastUtil;
import app.util2.UrlPreviewUtil;
import app.workspace.MepCoreManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.color.MaterialColors;

/**
 * The generic arguments bind the presenter, the item type kept in baseObject, and the holder type
 * that createAdapter returns.
 */
public class TextMessageFlowDetailsFragment extends
        AbsFlowDetailsFragment<TextMessageFlowDetailsPresenter, MediaItem, AudioMessageHolder> implements
        TextMessageFlowDetailsView, AudioMessageHolder.ContentClickCallback {

    public static final String TAG = TextMessageFlowDetailsFragment.class.getSimpleName();
    /**
     * Set in onViewCreated only when the host is an AppCompatActivity. While it is null,
     * onRefreshState returns early and the title stays blank.
     */
    private ActionBar actionBar;
    /**
     * Captured in onCreate. A null value makes onContentClick return early, and it is passed
     * unchanged to sendCommentReply and openEmojiPicker.
     */
    private Feed flowFeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowFeed = getFlowFeed();
        // The presenter gets the feed only when both objects exist. Without it, the presenter's
        // change and removal callbacks have nothing to compare against and do nothing.
        if (presenter != null && flowFeed != null) {
            presenter.setTrackedFeed(flowFeed);
        }
    }

    /**
     * Called back by the edit fragment with the edited text. The preview JSON is built against the
     * current comment so that a link that did not change keeps its stored preview. The text is
     * then sent through the presenter.
     */
    public void updateTextMessage(String text) {
        String urlPreviewInfo = buildUrlPreviewJson(text, baseObject);
        if (presenter != null) {
            presenter.sendCommentReply(flowFeed, text, urlPreviewInfo, null);
        }
    }

    /**
     * Returns an empty string when URL preview is off in the group config or the text has no URL.
     * Otherwise it returns the old comment's preview JSON unchanged if its url field equals the
     * new URL passed through toHttps. Failing that, it builds a fresh JSON object.
     */
    private String buildUrlPreviewJson(String text, MediaItem oldComment) {
        if (MepCoreManager.getInstance().getGroupManager().getConfig().isUrlPreviewEnabled()) {
            String newUrl = UrlPreviewUtil.findFirstUrl(text);
            if (!TextUtils.isEmpty(newUrl)) {
                // Keep the old preview when it still points to the same URL
                if (oldComment != null &&
                        !TextUtils.isEmpty(oldComment.getUrlPreview())) {
                    // Any exception while parsing the old preview is only logged, and control
                    // falls through to build a new preview.
                    try {
                        if (TextUtils.equals(new Gson().fromJson(oldComment.getUrlPreview(),
                                UrlPreviewUtil.UrlPreview.class).getUrl(), UrlPreviewUtil.toHttps(newUrl))) {
                            return oldComment.getUrlPreview();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "to json error");
                    }
                }
                // The fresh preview stores the URL as it was found in the text, not the toHttps
                // form used in the comparison above, and adds the current time in milliseconds.
                return "{ \"url\": \"" + newUrl + "\", " +
                        "\"timestamp\": " + System.currentTimeMillis() + "}";
            }
        }
        return "";
    }

    /**
     * True only for a non-null comment whose actor is the current user.
     * Edit and delete use it as an ownership check.
     */
    private boolean isMyComment(MediaItem comment) {
        return comment != null && comment.getActor().isMyself();
    }

    private void onBackClicked(View v) {
        close();
    }

    /**
     * Both clickable toolbar children open the author's profile. Nothing happens before baseObject
     * is set.
     */
    private void onPrimaryToolbarClicked(View v) {
        if (baseObject != null) {
            MediaItem comment = baseObject;
            onFeedOpenProfile(comment.getActor());
        }
    }

    private void onSecondaryToolbarClicked(View v) {
        if (baseObject != null) {
            MediaItem comment = baseObject;
            onFeedOpenProfile(comment.getActor());
        }
    }

    /**
     * Retry path from the error dialog. It repeats the same presenter call as menu item 1025.
     */
    private void onDeleteUrlPreviewConfirmed(DialogInterface dialog, int id) {
        presenter.deleteUrlPreview();
    }

    /**
     * The presenter calls this when removing the preview fails. Retry calls deleteUrlPreview
     * again, and Cancel only dismisses the dialog.
     */
    @Override
    public void showDeleteUrlPreviewError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setTitle(StringRes.urlPreviewErrorTitle)
                .setMessage(StringRes.urlPreviewErrorMessage);
        builder.setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.retry, (dialog,id
                ) -> onDeleteUrlPreviewConfirmed(dialog, id));
        builder.show();
    }

    /**
     * Rebuilds the options menu so the remove-preview item reflects the new state, then shows a
     * short toast anchored on rootView.
     */
    @Override
    public void onUrlPreviewDeleted() {
        getHostActivity().invalidateOptionsMenu();
        ToastUtil.showToast(rootView, StringRes.urlPreviewRemoved, Toast.LENGTH_SHORT);
    }

    /**
     * Discarding a voice recording clears the presenter's selected activity.
     */
    @Override
    public void onRecordingCancelled() {
        Log.i(TAG, "onDiscardRecording");
        if (presenter != null) {
            presenter.clearSelectedActivity();
        }
    }

    @Override
    protected void onCreateContextMenu3(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void invalidateMenu() {
        getHostActivity().invalidateOptionsMenu();
    }

    /**
     * Also called directly from menu item 1002 when the confirm-delete feature is off, so it
     * deletes without asking.
     */
    @Override
    protected void onBaseObjectDeleted() {
        if (presenter != null) {
            presenter.deleteComment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (inputController != null) {
            inputController.setHintRes(StringRes.inputHint);
        }
        // The layout's own MaterialToolbar becomes the support action bar. Title and subtitle are
        // set to a single space until onRefreshState fills them in.
        MaterialToolbar extToolbar = view.findViewById(ViewIds2.detailsToolbar);
        extToolbar.setVisibility(View.VISIBLE);
        FragmentActivity activity = getHostActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity supportActivity = (AppCompatActivity) activity;
            supportActivity.setSupportActionBar(extToolbar);
            actionBar = supportActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(" ");
                actionBar.setSubtitle(" ");
            }
            setHasOptionsMenu(true);
        }
        extToolbar.setNavigationIcon(DrawableIds.navBack);
        extToolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        // Listeners go on the toolbar children at positions 1 and 2, whatever views those are.
        // Both open the author profile.
        extToolbar.getChildAt(1).setOnClickListener(v -> onPrimaryToolbarClicked(v));
        extToolbar.getChildAt(2).setOnClickListener(v -> onSecondaryToolbarClicked(v));
        extToolbar.setTitleTextColor(MaterialColors.getColor(extToolbar, ColorRes.toolbarTextColor));
        extToolbar.setSubtitleTextColor(MaterialColors.getColor(extToolbar, ColorRes.toolbarTextColor));
        // Runs here because actionBar has only just been assigned, so the author and time can now
        // be shown.
        onRefreshState();
    }

    /**
     * After the base class handles the loaded item, the presenter starts loading comments through
     * subscribeFeeds.
     */
    @Override
    public void onFlowDataReady(FlowItem feed) {
        super.onFlowDataReady(feed);
        if (presenter != null) {
            presenter.subscribeFeeds();
        }
    }

    @Override
    protected TextMessageFlowDetailsPresenter createPresenter() {
        return new TextMessageFlowDetailsPresenter();
    }

    /**
     * Buttons in the header carry their action in view tags. The msgType tag "bot_account_link"
     * starts bot account linking. "bot_postback" sends a postback with the user id, account and
     * location id tags plus the app locale. Any other type is ignored.
     */
    @Override
    public void onContentClick(View v) {
        if (flowFeed == null) {
            return;
        }
        Log.e(TAG, "MxButton:" + v.getTag(ViewIds2.msgTypeTag) + " -- " +
                v.getTag(ViewIds2.accountTag));
        // The casts expect String tags. A tag that is absent yields null, which is passed on as
        // is.
        String msgType = (String) v.getTag(ViewIds2.msgTypeTag);
        String account = (String) v.getTag(ViewIds2.accountTag);
        String userId = (String) v.getTag(ViewIds2.userIdTag);
        String locId = (String) v.getTag(ViewIds2.locIdTag);
        if ("bot_account_link".equals(msgType)) {
            if (presenter != null) {
                presenter.linkBotAccount(flowFeed);
            }
        } else if ("bot_postback".equals(msgType)) {
            if (presenter != null) {
                presenter.sendBotPostback(flowFeed, userId, account, locId,
                        AppContext.getInstance().getLocale());
            }
        }
    }

    /**
     * Every item goes into group 20 so that onOptionsItemSelected routes only these to
     * handleOptionsItem. Forward and copy need a comment that is not read-only. Edit also needs
     * send rights, ownership and the window checked against the earliest join time. Delete needs
     * send rights, ownership or the owner/admin role, and the window checked against the earliest
     * repeat time.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!CommentUtil.isReadOnly(baseObject)) {
            if (canForwardMessage()) {
                menu.add(20, 1004, Menu.NONE,
                        getString(StringRes.forward));
            }
            if (canCopyMessage()) {
                menu.add(20, 1003, Menu.NONE,
                        getString(StringRes.copy));
            }
        }
        boolean canEdit = CommentUtil.canUseFeedAction(baseObject,
                BinderUtil.getEarliestJoinTime(chatSettings));
        boolean canDelete = CommentUtil.canUseFeedAction(baseObject,
                BinderUtil.getEarliestRepeatTime(chatSettings));
        if (canSendFeeds() && isMyComment(baseObject) && !CommentUtil.isReadOnly(baseObject) && canEdit) {
            menu.add(20, 1001, Menu.NONE,
                    getString(StringRes.edit));
        }
        // The label follows the pin state: an empty getPin means not pinned, so Pin is offered;
        // otherwise Unpin.
        if (baseObject != null && CommentUtil.canTogglePin(binder)) {
            menu.add(20, 1026, Menu.NONE,
                    getString(TextUtils.isEmpty(baseObject.getPin()) ? StringRes.pin : StringRes.unpin));
        }
        if (CommentUtil.canDeleteUrlPreview(baseObject)) {
            menu.add(20, 1025, Menu.NONE, getString(StringRes.removeUrlPreview));
        }
        MediaItem comment = baseObject;
        if (comment != null && BinderUtil.canAddMember(comment.getOwnerBinder())) {
            menu.add(20, 1039, Menu.NONE, getString(StringRes.addReaction));
        }
        if (canSendFeeds() && (isMyComment(baseObject) || isOwnerOrAdmin()) && canDelete) {
            menu.add(20, 1002, Menu.NONE, getString(StringRes.delete));
        }
        // The count includes items added by super. If there are none, the overflow menu is closed
        // rather than shown empty.
        if (menu.size() == 0) {
            getHostActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group 20 items are handled here, but the call still falls through to super, whose return
        // value is used.
        if (item.getGroupId() == 20) {
            handleOptionsItem(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the header layout into rootView, which the toasts later use as their anchor, and
     * wraps it in the holder with this fragment passed as both callback arguments.
     */
    @Override
    protected AudioMessageHolder createAdapter() {
        rootView = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.textMessageHeader, null,
                false);
        AudioMessageHolder messageHolder = new AudioMessageHolder(getContext(),
                rootView, this, this, null, null);
        return messageHolder;
    }

    @Override
    public void releaseAudio() {
        super.releaseAudio();
        // Stops only the player of the holder at adapter position 0, and only if that holder is an
        // AudioMessageHolder.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) viewHolder).releasePlayer();
        }
    }

    @Override
    protected void updateInputState() {
        // The base voice-input behaviour runs only when the voice feature toggle is on. Otherwise
        // the voice layout is hidden.
        if(FeatureToggles.getInstance().isEnabled(FeatureFlags.voiceInput)) {
            super.updateInputState();
        } else if (voiceLayout != null) {
            voiceLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefreshState() {
        // Needs both baseObject and the action bar. The title is the author's name as shown in
        // this binder, and the subtitle is the formatted creation time.
        if (baseObject == null || actionBar == null) return;
        MediaItem comment = baseObject;
        actionBar.setTitle(DisplayNameUtils.getFullNameForContext(comment.getActor(), binder));
        actionBar.setSubtitle(TimeFormatter.formatTime(baseObject.getCreatedTime()));
    }

    /**
     * Maps menu item ids to actions: 1001 edit, 1025 remove preview, 1026 pin toggle, 1039
     * reaction picker, 1002 delete, 1004 forward, 1003 copy.
     */
    private void handleOptionsItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1001: {
                MediaItem comment = baseObject;
                if (comment == null) {
                    return;
                }
                Fragment fragment = new TextMessageFlowEditFragment();
                // The edit fragment gets this fragment as its target so it can call
                // updateTextMessage. Edit type 2 selects that path in its saveMessage.
                fragment.setTargetFragment(this, 0);
                Bundle arguments = new Bundle();
                arguments.putString(TextMessageFlowEditFragment.ORIGINAL_MESSAGE_KEY,
                        CommentUtil.getEditableText(comment));
                arguments.putInt(TextMessageFlowEditFragment.EDIT_TYPE, 2);
                FragmentNavigator.showFragment(getHostActivity(), fragment,
                        arguments, true, TextMessageFlowEditFragment.TAG);
                break;
            }
            case 1025:
                presenter.deleteUrlPreview();
                break;
            case 1026:
                // The third argument is true when the comment is currently unpinned, so it pins;
                // it is false to unpin.
                presenter.updatePinStatus("comment", baseObject.getId(), TextUtils.isEmpty(baseObject.getPin()));
                break;
            case 1039:
                openEmojiPicker(flowFeed);
                break;
            case 1002:
                // With the confirm-delete toggle on, deletion waits for the dialog; otherwise the
                // comment is deleted at once.
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirmDelete)) {
                    showDeleteDialog();
                } else {
                    onBaseObjectDeleted();
                }
                break;
            case 1004: {
                MediaItem comment = baseObject;
                if (comment == null) {
                    return;
                }
                MediaItem bObjComment = comment;
                // Rich text is used when present; otherwise plain text is used.
                String text = !TextUtils.isEmpty(bObjComment.getRichText()) ? bObjComment.getRichText() : bObjComment.getText();
                Bundle args = new Bundle();
                args.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(FeatureFlags.createBinder));
                args.putBoolean("show_current_binder", false);
                args.putString("data", text);
                if (MepCoreManager.getInstance().getGroupManager().getConfig().isUrlPreviewEnabled()) {
                    args.putString("url_preview", bObjComment.getUrlPreview());
                }
                // Action id 179 is the event type that the presenter's onSubscribeEvent passes to
                // handleTextCopyTo. The preview goes along only when previews are enabled, and the
                // current binder is hidden from the picker.
                args.putInt("action_id", 179);
                args.putString("old_custom_info", bObjComment.getCustomInfo());
                FragmentNavigator.showFragmentByName(getHostActivity(),
                        Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), args,
                        "forward_binder_fragment");
                break;
            }
            case 1003: {
                MediaItem comment = baseObject;
                if (comment == null) {
                    return;
                }
                // Copies the text from CommentUtil.getCopyText rather than the raw text field.
                String text = CommentUtil.getCopyText(comment);
                ClipboardUtil.copyText(getHostActivity(), text);
                break;
            }
        }
    }


    /**
     * Builds a confirm dialog with this fragment as the listener for both buttons. The object id
     * and item id are carried in the dialog arguments.
     */
    private void showDeleteDialog() {
        if (baseObject == null) {
            return;
        }
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getHostActivity());
        String title = AppContext.getString(StringRes.deleteTitle);
        String msg = AppContext.getString(StringRes.deleteMessage);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.deleteCancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", baseObject.getObjectId());
        arguments.putString("itemId", baseObject.getId());
        builder.setArguments(arguments);
        super.showDialogFragment(builder.build(), "delete_base_obj_dlg");
    }
}
