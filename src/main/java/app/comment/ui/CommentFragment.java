/*
 * Shows one position comment with its replies and lets the user copy, edit, delete or react to the
 * comment and to single replies, handing each data change to CommentPresenter. The base fragment
 * owns the list, toolbar, input box and menus, and calls the hooks overridden here. createAdapter
 * and createPresenter build the parts, and initToolbar and onFlowDataReady keep the title current;
 * onFlowDataReady also starts loading replies. Menu entries for the comment itself use group 20
 * and reach onContextItem, while entries for one reply reach onOptionsItem. The edit actions set
 * replyMode, editingComment and selectedFeed, which onSendClicked then reads to choose where typed
 * text goes.
 */
package app.comment.ui;

import app.actionobject.AbsFlowDetailsFragment;
import contact.FeedRecord;
import feature.FeatureToggles;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import app.model2.PositionComment;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.call.util.ClipboardUtil;
import app.util2.CommentUtil;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.LoadingDialog;

import java.util.List;

public class CommentFragment extends AbsFlowDetailsFragment<CommentPresenter, PositionComment, FeedInfo> implements CommentView {
    public static final String TAG;

    /**
     * Makes the toolbar's navigation arrow act like the system back button; getActivity() is null
     * once the fragment is detached, and then the click is ignored.
     */
    public class NavigationClickListener implements View.OnClickListener {
        public NavigationClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (CommentFragment.this.getActivity() != null) {
                CommentFragment.this.getActivity().onBackPressed();
            }
        }
    }

    /**
     * Only the author of a comment may edit or delete it; a null item counts as not editable.
     */
    private boolean canEdit(MediaItem mediaItem) {
        return mediaItem != null && mediaItem.getActor().isMyself();
    }

    /**
     * Handles the ids that buildContextMenu adds for the comment itself; any other id does nothing
     * here. Edit stores the comment in editingComment and sets replyMode to 3, the value
     * onSendClicked checks before sending the typed text to updatePositionComment. Delete only
     * opens a confirmation, and nothing is removed until its positive button is pressed.
     */
    private void onContextItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1014:
                ClipboardUtil.copyText(getActivity(), CommentUtil.getLink((MediaItem) this.baseObject));
                break;
            case 1015:
                editingComment = (MediaItem) baseObject;
                replyMode = 3;
                showEditReply();
                break;
            case 1016:
                showDeleteDialog();
                break;
            case 1039:
                openEmojiPicker(getBaseFeed());
                break;
        }
    }

    /**
     * The tag given to showDialog is the one onDialogButtonClick matches, so both strings must
     * stay equal; the positive button reports back to this fragment.
     */
    private void showDeleteDialog() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(StringRes.delete_comment));
        builder.setMessage(getResources().getString(StringRes.delete_comment_message));
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    /**
     * A missing base object, or one without an id, is treated as a comment still being written:
     * the toolbar says new comment, the input gets its hint and is activated, and the title step
     * is skipped. Otherwise the title is the object's title passed through String.valueOf, which
     * shows a null title as the text null. With no toolbar yet nothing happens, which is why both
     * initToolbar and onFlowDataReady call this.
     */
    private void updateToolbar() {
        if (this.toolbar != null) {
            if (this.baseObject == null || TextUtils.isEmpty(this.baseObject.getId())) {
                this.toolbar.setTitle(StringRes.new_comment);
                if (inputController != null) {
                    inputController.setHintRes(StringRes.add_a_comment);
                }
                setInputActive(true);
                return;
            }
            this.toolbar.setTitle(String.valueOf(this.baseObject.getTitle()));
        }
    }

    /**
     * Edit and delete are offered only to the author and only while sending is allowed. Edit also
     * needs the comment unpinned and CommentUtil.canActOn to accept the earliest join time, while
     * delete needs canActOn to accept the earliest repeat time. Copy and add reaction each have
     * their own check. The order values place the items as copy 1, edit 2, add reaction 3 and
     * delete 4, whatever order they are added in.
     */
    @Override
    protected void buildContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (canCopyMessage()) {
            contextMenu.add(20, 1014, 1, getString(StringRes.copy));
        }
        if (canEdit((MediaItem) this.baseObject) && canSendFeeds()) {
            if (!CommentUtil.isPinned((MediaItem) this.baseObject) && CommentUtil.canActOn((MediaItem) this.baseObject, BinderUtil.getEarliestJoinTime(this.chatSettings))) {
                contextMenu.add(20, 1015, 2, getString(StringRes.edit));
            }
            if (CommentUtil.canActOn((MediaItem) this.baseObject, BinderUtil.getEarliestRepeatTime(this.chatSettings))) {
                contextMenu.add(20, 1016, 4, getString(StringRes.delete));
            }
        }
        if (BinderUtil.canAddMember(((MediaItem) this.baseObject).getOwnerBinder())) {
            contextMenu.add(20, 1039, 3, getString(StringRes.add_reaction));
        }
    }

    /**
     * Acts on one reply, whose page comment comes from the record's feed. Edit remembers that feed
     * in selectedFeed and sets replyMode to 4, so onSendClicked, which treats every mode except 3
     * alike, passes the text to sendNewComment and on to that reply. Delete asks for confirmation
     * first only while the confirm_delete_reply feature flag is on; otherwise onDeleteComment runs
     * at once.
     */
    @Override
    protected void onOptionsItem(MenuItem menuItem, FeedRecord feedRecord) {
        MediaItem pageComment = feedRecord.getFeed().getPageComment();
        switch (menuItem.getItemId()) {
            case 1017:
                ClipboardUtil.copyText(getActivity(), CommentUtil.getLink(pageComment));
                break;
            case 1018:
                selectedFeed = feedRecord.getFeed();
                editingComment = pageComment;
                replyMode = 4;
                showEditReply();
                break;
            case 1019:
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirm_delete_reply)) {
                    showDeleteReplyDialog(feedRecord.getFeed());
                } else {
                    onDeleteComment(feedRecord.getFeed());
                }
                break;
        }
    }

    @Override
    protected void onSendClicked() {
        if (this.replyMode == 3) {
            if (this.inputView != null) {
                updatePositionComment(this.inputView.getText().toString());
            }
        } else {
            sendNewComment(this.inputView.getText().toString());
        }
    }

    @Override
    protected void onDeleteComment(Feed feed) {
        this.presenter.deleteComment(feed);
    }

    /**
     * The header fills the list's width and wraps its content height (-1 and -2 are MATCH_PARENT
     * and WRAP_CONTENT). FeedInfo reads the fragment arguments, which must therefore be set; when
     * they hold the key x, the adapter is also given an empty PositionComment.
     */
    @Override
    protected FeedInfo createAdapter() {
        View headerView = LayoutInflater.from(getActivity()).inflate(LayoutRes.position_comment_header, null, false);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        FeedInfo feedInfo = new FeedInfo(getContext(), headerView, this);
        feedInfo.init(getArguments());
        if (getArguments().containsKey("x")) {
            feedInfo.setPositionComment(new PositionComment());
        }
        return feedInfo;
    }

    @Override
    protected CommentPresenter createPresenter() {
        return new CommentPresenter();
    }

    @Override
    protected boolean hasMenu() {
        return false;
    }

    @Override
    protected void initToolbar() {
        // The toolbar id must exist in the loaded layout. 0 is View.VISIBLE, and updateToolbar
        // sets the first title right away.
        this.toolbar = (MaterialToolbar) findViewById(ViewIds2.toolbar);
        this.toolbar.setVisibility(0);
        this.toolbar.setNavigationOnClickListener(new NavigationClickListener());
        updateToolbar();
    }

    @Override
    public void onDialogButtonClick(LoadingDialog loadingDialog) {
        // The base class handles the click first; only the delete dialog built in showDeleteDialog
        // leads to deleting the position comment.
        super.onDialogButtonClick(loadingDialog);
        if ("tag_delete_position_comment".equals(loadingDialog.getTag())) {
            this.presenter.deletePositionComment();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only group 20 items, the ones buildContextMenu adds, are handled here; every item still
        // goes to super, whose return value is passed on.
        if (menuItem.getGroupId() == 20) {
            onContextItem(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the list header once the base class has set up the views and the adapter.
        if (this.adapter != null) {
            this.adapter.setShowHeader(false);
        }
    }

    @Override
    public void setListData(List<Feed> list) {
        super.setListData(list);
    }

    @Override
    public void onFlowDataReady(FlowItem record) {
        // The title may only be known after the flow data arrives, so the toolbar is refreshed
        // here before replies start loading.
        super.onFlowDataReady(record);
        updateToolbar();
        if (this.presenter != null) {
            this.presenter.subscribeFeeds();
        }
    }

    /**
     * Sends the text as an edit of the reply chosen in onOptionsItem; with no reply chosen, the
     * presenter ignores it. selectedFeed is cleared so that a later send does not reach the same
     * reply.
     */
    public void sendNewComment(String text) {
        this.presenter.updateComment(this.selectedFeed, text, null);
        this.selectedFeed = null;
    }

    public void updatePositionComment(String text) {
        this.presenter.updatePositionComment(text);
    }

    static {
        TAG = "a";
    }
}
