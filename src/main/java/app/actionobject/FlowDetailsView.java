package app.actionobject;

import java.util.List;

import app.model2.BaseObject;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.FlowItem;
import app.mvp.BaseView;

/**
 * The flow-details page as AbsFlowDetailsPresenter sees it: the header object, its activities
 * (the feeds under it) and the input. AbsFlowDetailsFragment implements it; the page views of the
 * flows (to-do, e-sign, transaction, message) extend it. The presenter's names that differ from
 * the page's are defaults reaching the page's methods.
 */
public interface FlowDetailsView extends BaseView {

    // The activity list.
    void setListData(List<Feed> feeds);

    void updateFeeds(List<Feed> feeds);

    void appendFeeds(List<Feed> feeds);

    void removeFeeds(List<Feed> feeds);

    void notifyAdapterChanged();

    void updateReaction(Feed feed, String reaction, boolean isAdded);

    void openEmojiPicker(Feed feed);

    void openReactionUsers(Feed feed, String emojiName, List<String> userIds);

    // The flow and its object.
    void onFlowDataReady(FlowItem item);

    /** A new object for the page: the page makes a new presenter keyed by it. */
    void onItemLoaded(BaseObject result);

    void setBinder(Board binder);

    /** Whether the user may write into the flow (the input is enabled). */
    void onLoadState(boolean loading);

    void onDataRefreshed();

    void onRefreshState();

    void refreshInputState();

    void setAddButtonVisible(String binderId, boolean visible);

    void onBinderUnavailable();

    void onCompleteTodo(boolean completed);

    // Members and mentions.
    void onMembersAdded(List<BoardUser> users);

    void onMembersChanged(List<BoardUser> users);

    /** Offers to add the mentioned users who are not members of the binder. */
    void showMentionPicker(List<String> newUsers, List<BoardUser> allUsers);

    // Messages and navigation.
    void showErrorMessage(int code, String msg);

    void showPinMessage(boolean pinned);

    void showDeleteBaseDialog();

    void showNotSupported();

    void dismissAlert();

    void confirmDelete();

    void openBinderFile(Document2 file);

    void openUrl(String url);

    void close();

    // The presenter's names.
    default void setActivities(List<Feed> feeds) {
        setListData(feeds);
    }

    default void updateActivities(List<Feed> feeds) {
        updateFeeds(feeds);
    }

    default void addActivities(List<Feed> feeds) {
        appendFeeds(feeds);
    }

    default void removeActivities(List<Feed> feeds) {
        removeFeeds(feeds);
    }

    default void onFlowInitialized(FlowItem flow) {
        onFlowDataReady(flow);
    }

    default void onBaseObjectChanged(BaseObject baseObject) {
        onItemLoaded(baseObject);
    }

    default void showDocument(Document2 file) {
        openBinderFile(file);
    }

    default void onPinStatusChanged(boolean pinned) {
        showPinMessage(pinned);
    }

    /** The board's members, for the mention list. */
    default void showTeamMembers(List<BoardUser> members) {
        onMembersAdded(members);
    }

    default void showMembersChanged(List<BoardUser> members) {
        onMembersChanged(members);
    }

    /** A comment was sent: mentioned users who are not in the binder may be added. */
    default void onCommentSent(List<String> mentions, List<BoardUser> members) {
        if (mentions != null && !mentions.isEmpty()) {
            showMentionPicker(mentions, members);
        }
    }

    /** canWrite is the presenter's answer to whether the flow takes input now. */
    default void setWritePermission(boolean canWrite) {
        onLoadState(canWrite);
    }

    default void refresh() {
        onDataRefreshed();
    }

    default void onWorkflowUpdated() {
        onDataRefreshed();
    }

    default void refreshBinder() {
        onRefreshState();
    }

    default void refreshFlow() {
        notifyAdapterChanged();
    }

    default void refreshFlowDetails() {
        notifyAdapterChanged();
    }

    default void refreshThumbnail() {
        notifyAdapterChanged();
    }

    default void refreshCapabilities() {
        refreshInputState();
    }

    /** 3010: the file is larger than the upload limit. */
    default void showFileLimitExceeded() {
        showErrorMessage(3010, null);
    }

    default void showInviteError() {
        showErrorMessage(0, null);
    }

    /** The video upload ended (done or failed). */
    default void onVideoCreated() {
        hideProgress();
    }

    /** The binder's up-to-date state changed; pages that show it override. */
    default void setNotifyState(Board binder) {
    }

    /** The binder's bots; pages that list them (mentions) override. */
    default void setBots(List<Bot> bots) {
    }
}
