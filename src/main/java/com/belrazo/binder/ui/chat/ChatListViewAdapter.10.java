package com.belrazo.binder.ui.chat;

import parcel.ParcelUtil;
import app.listener.ChatListener;

import app.adapter.BaseRecyclerAdapter;

import app.theme.ThemeManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.res.ViewIds2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.util.Log;
import java.util.List;

import app.actionobject.AudioItemViewHolder;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.TodoItem;
import app.interactor.BinderRepository.BinderMember;
import app.util2.BinderUtil;
import app.util2.FileRules;
import contact.FeedRecord;

/**
 * Adapter over FeedRecord rows that also serves as the shared click and long-click listener for
 * its item views. Each view is routed by its id and the FeedRecord stored as its tag, then
 * reported to ActionListener.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {

    private BoardUser binder;
    private ActionListener listener;
    private ChatListener dateFormatter;
    private List<Boolean> selectionStates;
    private BaseObject attachmentInfo;
    private int ownBubbleColor = ThemeManager.getInstance().getOwnBubbleColor();
    private int accentColor = ThemeManager.getInstance().getAccentColor();
    private int fileColor = 0, defaultColor = 0, incomingSelfColor = 0, fileColor2 = 0;
    private BitmapDrawable bubbleDrawable, badgeDrawable, cachedDrawable3;
    private Handler handler = new Handler();

    public enum ChatFilter {
        NONE,
        CHAT
    }

    public enum ActionType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        CANCEL_UPLOADING,
        MXBUTTON,
        SIGN,
        FLOW,
        FLOW_SHOW_KEYBOARD,
        ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL,
        WORKFLOW_STEP
    }

    public static class ChatItemHolder {
        public TextView nameText;
        public TextView ownerText;
        public TextView readStatusText;
        public ImageView statusIcon;
        public View readStatus;
        public MsgReactionView msgReactionView;
        public MaterialButton actionButton;
        public ConstraintLayout cardLayout;
        public ImageView thumbnailImage;
        public ConstraintLayout contentLayout;
        public ImageView thumbnailIcon;
        public ConstraintLayout bottomLayout;
        public ViewGroup containerLayout;
        private AppCompatTextView tertiaryText;
        public TextView timeText;
        private AppCompatTextView secondaryTitleText;
        public TextView titleText;
        private AppCompatTextView secondarySubtitleText;
        public TextView descText;
        private ImageView lockBadge;
        public FlexibleRichTextView commentText;
        private ImageView playIcon;
        public ImageView commentIcon;
        private ImageView pinIcon;
        public TextView statusText;
        private ProgressBar progress;
        public TextView readStatusLabel;
        public View separatorView;
        public ImageView arrowIcon;
        public LinearLayout infoLayout;
        public ViewGroup opsContainer;
        public ViewGroup extraInfoLayout;
        public AudioItemViewHolder audioViewHolder;
        public TextView pageText;
        public TextView durationText;
        public ViewGroup meetMsgLayout;
        public ViewGroup countLayout;
        public ViewGroup quoteLayout;
        public PositionCommentPreview commentPreview;
        public ProgressBar uploadProgress;
        public TextView sizeText;
        public ProgressBar loadingProgress;
        public ImageView checkIcon;
        public FlexibleRichTextView contentText;
        public Space bottomSpace;
        public TextView editStatusText;
        public NameAndTimeTextView nameTimeView;
        public TextView noteText;
        public AppCompatTextView emailText;
        public TextView commentCountText;
        public MXAvatarImageView smallAvatarView;
        public ImageView statusArrow;
        public TextView replyCountText;
        public TextView countText;
        public TextView authorText;
        public FlexibleRichTextView quoteText;
        public CircularProgressIndicator circularProgress;
        public TextView subtitleText;
        public ImageView badgeIcon;
        public TextView statusLabelText;
        public View[] actionViews;
        public ImageView moreIcon;
        public View selectionLayout;
        public TextView badgeText;
        public TextView label1Text;
        public ViewGroup fileLayout;
        public TextView dateLabelText;
        public TextView label2Text;
        public View replyLayout;
        public ImageView lockIcon;
        public View rootView;
        public ImageView typeIcon;
        public TransactionProgressView transactionProgress;
        public ImageView starIcon;
        public TextView timeLabelText;
        public ViewGroup todoLayout;
        public TextView dueText;
        public MXAvatarImageView avatarView;
        public TextView assigneeText;
        public TextView linkText;
        public LinearLayout buttonsLayout;
        public ImageView muteIcon;
        public ImageView expandIcon;
        public ImageView cancelIcon;
        public TransactionStatusView2 transactionStatus;
        public ViewGroup transactionLayout;
        public ImageView fileIcon;
        public TextView amountText;
        public TextView currencyText;
        public TextView dateText;
        public TextView labelText;
    }

    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Refreshes the list only while the adapter is active and only when the member's user id
     * matches the current binder's id. Other members' entries are logged and otherwise ignored.
     */
    public void onUserEnteredBinder(BinderMember binderMember) {
        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", binderMember.user.getEmail());
        if (!isActive()) {
            return;
        }
        // Runs before notifyDataSetChanged so the rebind sees the updated earliest item.
        if (binder != null && binder.getId().equals(binderMember.user.getId())) {
            findEarliestItem();
            notifyDataSetChanged();
        }
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Pending handler callbacks are dropped first so that work posted for the old data cannot run
     * against rows that are about to be rebound.
     */
    @Override
    public void notifyDataSetChanged() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.notifyDataSetChanged();
        // Zero means no override is set, and the theme colours read at construction stay in
        // effect. A non-zero value replaces them, but only after the rebind has been requested.
        if (defaultColor != 0) {
            ownBubbleColor = defaultColor;
        }
        if (fileColor2 != 0) {
            accentColor = fileColor2;
        }
    }

    /**
     * Maps a clicked view to an ActionType. Views without a FeedRecord tag are ignored. Branches
     * that call the listener themselves return early. Every other branch either sets actionType
     * for the single dispatch at the end or leaves it null, which means nothing is reported.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        ActionType actionType = null;
        if (v.getTag() instanceof FeedRecord) {
            FeedRecord item = (FeedRecord) v.getTag();
            // Cancelling an upload is handled before the validity check, so it still reaches the
            // listener for records that are not yet valid.
            if (id == ViewIds2.cancelUploadButton) {
                if (listener != null) {
                    listener.onItemAction(ActionType.CANCEL_UPLOADING, item, v, v.getTag());
                }
                return;
            } else if (item == null || !item.isValid()) {
                return;
            }

            Feed feed = item.getFeed();
            if (id == ViewIds2.audioView) {
                actionType = ActionType.AUDIO;
            } else {
                if (id == ViewIds2.pageContainer || id == ViewIds2.pageThumbnail || id == ViewIds2.pagePreview) {
                    // Feeds of type 250 never open a page or sign action from the page views.
                    if (feed.getType() == 250) {
                        return;
                    }
                    switch (item.getBoType()) {
                        case 22:
                        case 35:
                            actionType = ActionType.SIGN;
                            break;
                        default:
                            actionType = ActionType.PAGE;
                            break;
                    }
                } else if (id == ViewIds2.feedContainer || id == ViewIds2.feedContentView) {
                    // Pending records and type-250 feeds ignore taps on the feed body.
                    if (item.isPending()) {
                        return;
                    }
                    if (feed.getType() == 250) {
                        return;
                    }
                    if (feed.isTodoFeed()) {
                        // todo message
                        TodoItem todoItem = feed.getTodo();
                        if (listener != null && todoItem != null) {
                            listener.onItemAction(ActionType.TODO, item, v, todoItem);
                        }
                        return;
                    } else {
                        switch (item.getBoType()) {
                            case 33:
                                // Within bo type 33 the action depends on the feed type. A
                                // workflow step is reported only for ADD_STEP or UPDATE_STEP with
                                // a non-null step. Any other feed type leaves actionType null.
                                if (item.getFeedType() == 1200) {
                                    actionType = ActionType.SIGN;
                                } else if (item.getFeedType() == 1220) {
                                    actionType = ActionType.FLOW;
                                } else if (item.getFeedType() == 600) {
                                    FeedRecord finalItem = item;
                                    TodoItem todoItem = feed.getTodo();
                                    if (listener != null && todoItem != null) {
                                        listener.onItemAction(ActionType.TODO, finalItem, v, todoItem);
                                    }
                                    return;
                                } else if (item.getFeedType() == 1331 &&
                                            (TextUtils.equals(feed.getAction(), "ADD_STEP") || 
                                            TextUtils.equals(feed.getAction(), "UPDATE_STEP"))) {
                                                if(feed.getStep() != null){
                                                    actionType = ActionType.WORKFLOW_STEP;
                                                }
                                }

                                break;
                            case 7:
                                actionType = ActionType.PAGE;
                                break;
                            case 28:
                                actionType = ActionType.SHOW_CONTACT_DETAILS;
                                break;
                            case 29:
                            case 15:
                            case 2:
                            case 31:
                            case 24:
                            case 32:
                                actionType = ActionType.FLOW;
                                break;
                            case 22:
                            case 35:
                                actionType = ActionType.SIGN;
                                break;
                            // Expired feeds of this bo type are not clickable.
                            case 9:
                                if (feed.isExpired()) {
                                    return;
                                }
                                actionType = ActionType.FLOW;
                                break;
                            // In a read-only binder these types produce no action, so the keyboard
                            // is not offered.
                            case 0:
                            case 1:
                                if (!BinderUtil.isReadOnly(feed.getBinder())) {
                                    actionType = ActionType.FLOW_SHOW_KEYBOARD;
                                }
                                break;
                            // Unlisted bo types fall back to opening a page.
                            default:
                                actionType = ActionType.PAGE;
                                break;
                        }
                    }
                } else if (id == ViewIds2.avatarView) {
                    actionType = ActionType.AVATAR;
                } else if (id == ViewIds2.addMembersButton) {
                    if (listener != null) {
                        listener.onItemAction(ActionType.BEGINNING_ADD_MEMBERS, null, v, null);
                    }
                    return;
                } else if (id == ViewIds2.joinMeetButton) {
                    FeedRecord finalItem = item;
                    if (listener != null) {
                        listener.onItemAction(ActionType.JOIN_MEET, finalItem, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds2.playRecordingButton) {
                    FeedRecord finalItem1 = item;
                    if (listener != null) {
                        listener.onItemAction(ActionType.PLAY_MEET_RECORDING, finalItem1, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds2.videoPlayButton) {
                    // Page and thumbnail come from separate view tags. If the page still needs
                    // downloading, the tap only loads the thumbnail and hides the play button, and
                    // no VIDEO action is reported.
                    BinderPage page = (BinderPage) v.getTag(ViewIds2.pageTag);
                    ImageView thumbnailView = (ImageView) v.getTag(ViewIds2.thumbnailTag);
                    if (page != null && page.needsDownload()) {
                        FileRules.loadThumbnail(page, thumbnailView);
                        v.setVisibility(View.GONE);
                        return;
                    }
                    actionType = ActionType.VIDEO;
                } else if (id == ViewIds2.flowContainer || id == ViewIds2.flowCard || id == ViewIds2.flowHeader || id == ViewIds2.flowContent) {
                    if (feed.isTodoFeed()) {
                        // todo message
                        TodoItem todoItem = feed.getTodo();
                        if (listener != null && todoItem != null) {
                            listener.onItemAction(ActionType.TODO, item, v, todoItem);
                        }
                        return;
                    }
                    actionType = ActionType.FLOW;
                } else if (id == ViewIds2.attachmentView) {
                    if (feed.getType() == 606) {
                        if (!feed.getTodoObject().isDeleted()) {
                            actionType = ActionType.TODO_ATTACHMENT;
                        }
                    } else if (feed.getType() == 1206) {
                        if (!feed.getSignatureObject().isDeleted())
                            actionType = ActionType.ESIGN_ATTACHMENT;
                    } else if (feed.getType() == 1231) {
                        if (!feed.getTransactionObject().isDeleted())
                            actionType = ActionType.TRANSACTION_ATTACHMENT;
                    }
                } else if (id == ViewIds2.flowObjectView) {
                    // Bo type 31 opens as a flow; any other object behind this view opens as a
                    // base-object page.
                    if (item.getBoType() == 31) {
                        actionType = ActionType.FLOW;
                    } else {
                        actionType = ActionType.FLOW_BASE_OBJECT_PAGE;
                    }
                } else if (id == ViewIds2.feedDetailButton) {
                    // Opens the feed detail screen directly instead of going through the listener.
                    // The feed is copied into a BinderFeedVO and passed in the bundle under the
                    // key "BinderFeedVO". actionType stays null, so nothing else is reported.
                    FeedRecord finalItem2 = item;
                    final BinderFeedVO binderFeedVO = new BinderFeedVO();
                    binderFeedVO.copyFrom(finalItem2.getFeed());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("BinderFeedVO", ParcelUtil.wrap(binderFeedVO));
                    FragmentNavigator.startFragment(getContext(), Navigator.getActivityClass(8), BinderFeedFragment.class.getName(), bundle);
                } else if (id == ViewIds2.saveContactButton) {
                    actionType = ActionType.SAVE_CONTACT;
                } else if (id == ViewIds2.audioCallButton) {
                    actionType = ActionType.INITIATE_AUDIO_CALL;
                } else if (id == ViewIds2.todoFlowView) {
                    if (feed.isTodoFeed()) {
                        // todo message
                        TodoItem todoItem = feed.getTodo();
                        if (listener != null && todoItem != null) {
                            listener.onItemAction(ActionType.TODO, item, v, todoItem);
                        }
                        return;
                    }
                    actionType = ActionType.FLOW;
                }
            }

            // A single generic dispatch for every branch that only set actionType. The extra
            // object is always null here.
            if (listener != null && actionType != null) {
                listener.onItemAction(actionType, item, v, null);
            }
        }
    }

    /**
     * Long presses on the avatar report AVATAR_LONG. Long presses on any listed container view
     * report CONTAINER_LONG with the tagged record.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        FeedRecord item = (FeedRecord) v.getTag();
        if (id == ViewIds2.avatarView) {
            if (listener != null)
                listener.onItemAction(ActionType.AVATAR_LONG, item, v, null);
        } else if (id == ViewIds2.feedContainer
                || id == ViewIds2.messageContainer
                || id == ViewIds2.flowContainer
                || id == ViewIds2.flowObjectView
                || id == ViewIds2.flowHeader
                || id == ViewIds2.pageContainer
                || id == ViewIds2.attachmentView
                || id == ViewIds2.flowContent
                || id == ViewIds2.feedContentView
                || id == ViewIds2.quoteContainer) {
            if (listener != null)
                listener.onItemAction(ActionType.CONTAINER_LONG, item, v, null);
        }

        // Always returns true, so the long press is consumed even for view ids that report
        // nothing, and no click follows it.
        return true;
    }

    public void setCurrentBinder(BaseObject attachment) {
        this.attachmentInfo = attachment;
    }

    public static interface ActionListener {
        void onItemAction(ActionType type, FeedRecord record, View v, Object object);

        void onAction(Feed feed);

        void onActionWithList(Feed feed, String value, List<String> optionSelectedIds);

        void onActionWithFlag(Feed pageObj, String flag, boolean isOpen);
    }

}
