package com.belrazo.binder.ui.chat;

import app.chat.ChatController;

import adapter.BaseRecyclerAdapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.res.ColorRes;
import res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.StringRes;
import app.res.PluralsRes;
import app.workspace.MepCoreManager;
import core.AppContext;
import feature.FeatureToggles;
import config.BotConfig;
import app.color.ThemeColors;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import quote.QuoteViewHolder;

import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.MediaItem;
import model.Signer;
import app.model2.Submission;
import app.util2.AvatarUtil;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.ImageLoader;
import util.QuoteUtils;
import app.util2.TimeFormatter;
import app.util2.TransactionMessages;

import files.FileUtil;

import contact.FeedRecord;

/**
 * The adapter that used for the list view in chat room.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {

    public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "exampleapp"));

    private BitmapDrawable archiveDrawable;

    private BitmapDrawable pdfDrawable;

    private BitmapDrawable editDrawable;

    private BitmapDrawable fileDrawable;

    private BitmapDrawable audioDrawable;

    /**
     * Every color field starts at 0, which means unset. The setters skip a color of 0.
     */
    private int activeTextColor = 0;

    private int fileTextColor = 0;

    private int transprintBgColor = 0;

    private int defaultBgColor = 0;

    private int headerBgColor = 0;

    private int inactiveTextColor = 0;

    private int timeTextColor = 0;

    private boolean hideActionInFull = false;

    private int thumbnailHeight = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter. That
     * thread must therefore have a Looper, normally the main thread.
     */
    private Handler mDataHandler = new Handler();

    private Context mContext;

    protected BinderChatController chatController;

    private List<Boolean> selectionMap;

    protected ChatController controller;

    /**
     * The kind of icon span created for an inline item. Quotes use QUOTE.
     */
    enum ItemKind {
        QUOTE, FILE, MEET, TODO, TRANSACTION
    }

    private void setAvatar(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        if (chatItemViewHolder.avatarImage == null) return;
        // My own messages never show an avatar. The return also skips the tag and the visibility
        // logic below.
        if (feedRecord.isMine()) {
            chatItemViewHolder.avatarImage.setVisibility(View.GONE);
            return;
        }
        chatItemViewHolder.avatarImage.setTag(feedRecord);
        // View type 10 always uses the default binder icon instead of a user avatar.
        if (feedRecord.getViewType() == 10) {
            chatItemViewHolder.avatarImage.setAvatarPictureResource(DrawableIds.binder_icon_default);
        } else {
            Feed feed = feedRecord.getFeed();
            BoardUser boardUser = feed.getActor();
            if (boardUser != null) {
                Board binder = feed.getBoard();
                if (binder != null && binder.isPersonal() && boardUser.isOwner()) {
                    // the owner of a personal board is shown with the current user's avatar
                    chatItemViewHolder.avatarImage.setTag(ViewIds2.avatar, MepCoreManager.getInstance().getPushManager().getCurrentUser().getAvatarPath());
                    ImageLoader.loadMyAvatar(feedRecord, boardUser, chatItemViewHolder.avatarImage);
                } else {
                    String url = AvatarUtil.getAvatarPath(boardUser);
                    chatItemViewHolder.avatarImage.setAvatar(url, DisplayNameUtils.getInitials(boardUser));
                    if (TextUtils.isEmpty(url)) {
                        // When there is no avatar URL, the view is tagged with
                        // "boardId/feedId/sequence", for example "b1/f9/42", before the
                        // asynchronous load. The tag names the board, feed and user the load was
                        // started for.
                        String tag = String.format("%s/%s/%s", feedRecord.getFeed().getBoardId(), feedRecord.getFeed().getId(), Long.valueOf(boardUser.getSequence()));
                        chatItemViewHolder.avatarImage.setTag(ViewIds2.avatar, tag);
                        ImageLoader.loadUserAvatar(feedRecord, boardUser, chatItemViewHolder.avatarImage);
                    }
                }
            } else {
                // A feed without an actor gets an empty URL and the default initials.
                String url = "";
                chatItemViewHolder.avatarImage.setAvatar(url, DisplayNameUtils.getDefaultInitials(null));
            }
            if (boardUser != null) {
                boolean isBot = boardUser.isBot() && BotConfig.isBotBadgeEnabled();
                chatItemViewHolder.avatarImage.setBotBadgeVisible(isBot);
            }
        }
        // Only rows for which shouldShowHeader2 is true show the avatar, so consecutive rows can
        // share one.
        boolean shouldShowAvatar = shouldShowHeader2(getItemIndex(feedRecord));
        chatItemViewHolder.avatarImage.setVisibility(shouldShowAvatar ? View.VISIBLE : View.GONE);
    }

    private void setFeedPin(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        if (chatItemViewHolder == null || feedRecord == null) {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + chatItemViewHolder + ", feed = " + feedRecord);
            return;
        }
        Board board = feedRecord.getFeed().getBoard();
        // The pin banner is hidden when the feed has no board. Every view access below is
        // null-checked because not every row layout has these views.
        if (board == null) {
            if (chatItemViewHolder.pinLayout != null) {
                chatItemViewHolder.pinLayout.setVisibility(View.GONE);
            }
            return;
        }
        if (chatItemViewHolder.pinLayout != null) {
            chatItemViewHolder.pinLayout.setVisibility(View.VISIBLE);
        }
        if (chatItemViewHolder.pinTitleText != null) {
            chatItemViewHolder.pinTitleText.setText(BinderUtil.getPinTitle(feedRecord.getFeed()));
        }
        String pinnedBy = feedRecord.getFeed().getBoard().getPinnedBy();
        if (chatItemViewHolder.pinnedByText != null) {
            // Falls back to the sender's name when the board records no pinner.
            String name = TextUtils.isEmpty(pinnedBy) ? getSenderName(feedRecord) : pinnedBy;
            chatItemViewHolder.pinnedByText.setText(name);
        }
        if (chatItemViewHolder.pinCountText != null) {
            // The pin count both selects the plural form and fills the format argument. The result
            // is lower-cased.
            chatItemViewHolder.pinCountText.setText(AppContext.getQuantityString(PluralsRes.pinned_count, board.getPinCount(), Integer.valueOf(board.getPinCount())).toLowerCase());
            chatItemViewHolder.pinCountText.setVisibility(chatController.isReadOnly() ? View.GONE : View.VISIBLE);
        }
        if (chatItemViewHolder.pinActionText != null) {
            chatItemViewHolder.pinActionText.setText(AppContext.formatString(StringRes.pin_action_format, mContext.getString(StringRes.pin_action_label).toUpperCase()));
        }
        if (chatItemViewHolder.pinActionText != null) {
            // Read-only rooms never show the pin action. Otherwise the feature flag chooses
            // between the broader canManagePin check and the plain canUnpin check.
            if (chatController.isReadOnly()) {
                chatItemViewHolder.pinActionText.setVisibility(View.GONE);
            } else if (FeatureToggles.getInstance().isEnabled(FeatureFlags.pin_permission_check)) {
                chatItemViewHolder.pinActionText.setVisibility(BinderUtil.canManagePin(board) ? View.VISIBLE : View.GONE);
            } else {
                chatItemViewHolder.pinActionText.setVisibility(board.canUnpin() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void bindContentWithFooter(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindContentBody(chatItemViewHolder, feedRecord);
        bindFooter(chatItemViewHolder, feedRecord);
    }

    private void setFileName(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        if (chatItemViewHolder.contentText == null) return;
        Feed feed = feedRecord.getFeed();
        FlowItem flowItem = feed.getFlowItem();
        if (flowItem != null && flowItem.showsNameAndTime()) {
            if (chatItemViewHolder.nameTimeView != null) {
                // The file name gets a minimum width of the name/time view plus 20dp, so the text
                // is never narrower than that line. Other flow items reset the minimum to 0,
                // because recycled views keep the old value.
                int padding = FragmentNavigator.dpToPx(mContext, 20f);
                int width = chatItemViewHolder.nameTimeView.getRealWidth() + padding;
                chatItemViewHolder.contentText.setMinWidth(width);
            }
        } else {
            chatItemViewHolder.contentText.setMinWidth(0);
        }
        MediaItem mediaItem = feed.getMediaItem();
        if (mediaItem != null) {
            String name;
            if (!TextUtils.isEmpty(mediaItem.getDisplayName())) {
                name = mediaItem.getDisplayName();
            } else {
                name = mediaItem.getName();
            }
            // An edited file has the edit marker appended to its name. setQuote uses the same
            // marker.
            String editTag = mediaItem.isEdited() ? "~!@#_EDIT_TAG_~!@#" : "";
            chatItemViewHolder.contentText.setText(name + editTag);
        } else {
            chatItemViewHolder.contentText.setText("");
        }
        chatItemViewHolder.contentText.setTag(feedRecord);
        if (chatItemViewHolder.uploadProgress != null) {
            // The upload spinner stays visible until the feed reports the upload finished.
            boolean isUploadFinish = feed.isUploaded();
            chatItemViewHolder.uploadProgress.setVisibility(isUploadFinish ? View.GONE : View.VISIBLE);
        }
        if (mediaItem != null) {
            setFileInfo(chatItemViewHolder, mediaItem, feedRecord);
        }
    }

    private void setTransactionInfo2(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        Feed feed = feedRecord.getFeed();
        Binder2 bookInfo = feed.getReferencedBinder();
        // The holder is reset before the early return. A recycled row for an item without a
        // referenced binder then keeps none of the previous item's card state.
        resetHolder(chatItemViewHolder);
        if (bookInfo == null) return;
        chatItemViewHolder.arrowIcon.setImageResource(DrawableIds.doc_w20);
        chatItemViewHolder.checkIcon.setText(mContext.getString(StringRes.Binder));
        if (chatItemViewHolder.subtitleText != null) {
            chatItemViewHolder.subtitleText.setText(bookInfo.getName());
        }
        String intro = bookInfo.getDescription();
        if (TextUtils.isEmpty(intro)) {
            if (chatItemViewHolder.descriptionText != null) {
                chatItemViewHolder.descriptionText.setVisibility(View.GONE);
            }
        } else if (chatItemViewHolder.descriptionText != null) {
            chatItemViewHolder.descriptionText.setVisibility(View.VISIBLE);
            chatItemViewHolder.descriptionText.setText(intro);
        }

        chatItemViewHolder.separatorView.setVisibility(View.VISIBLE);
        chatItemViewHolder.previewImage.setVisibility(View.VISIBLE);
        chatItemViewHolder.durationText.setVisibility(View.VISIBLE);
        chatItemViewHolder.durationText.setText(bookInfo.getDetailText());
        chatItemViewHolder.sizeLabelText.setVisibility(View.GONE);

        int docReviewStatus = bookInfo.getStatus();
        // Status 30 is drawn with the signed icon and label and 40 with the declined ones. Neither
        // shows the progress ring.
        if (docReviewStatus == 30) {
            chatItemViewHolder.transactionProgress.setVisibility(View.GONE);
            chatItemViewHolder.statusArrow.setVisibility(View.VISIBLE);
            chatItemViewHolder.statusArrow.setImageResource(DrawableIds.signed_w20);
            if (chatItemViewHolder.reactionBar != null) {
                chatItemViewHolder.reactionBar.setVisibility(View.VISIBLE);
            }
            if (chatItemViewHolder.amountText != null) {
                chatItemViewHolder.amountText.setText(AppContext.getString(StringRes.signed));
            }
        } else if (docReviewStatus == 40) {
            chatItemViewHolder.transactionProgress.setVisibility(View.GONE);
            chatItemViewHolder.statusArrow.setVisibility(View.VISIBLE);
            chatItemViewHolder.statusArrow.setImageResource(DrawableIds.declined_w20);
            if (chatItemViewHolder.reactionBar != null) {
                chatItemViewHolder.reactionBar.setVisibility(View.VISIBLE);
            }
            if (chatItemViewHolder.amountText != null) {
                chatItemViewHolder.amountText.setText(AppContext.getString(StringRes.declined));
            }
        } else if (FileUtil.isAssignedToMe(bookInfo.getCurrentStep())) {

            if (chatItemViewHolder.replyCountText != null) {
                chatItemViewHolder.replyCountText.setVisibility(View.VISIBLE);
                chatItemViewHolder.replyCountText.setTag(feedRecord);
                chatItemViewHolder.replyCountText.setText(mContext.getString(StringRes.view));
            }
        } else {
            // Single pass over the submissions. It counts the completed ones, records the index of
            // the first one still open, and records the index of my step. Example: [done, done,
            // open (other), open (mine)] gives acceptedNumber=2, firstPendingIndex=2 and
            // myStepIndex=3.
            int acceptedNumber = 0;
            int firstPendingIndex = -1;
            int myStepIndex = -1;

            List<Submission> transList = bookInfo.getSubmissions();
            if (transList != null && !transList.isEmpty()) {
                for (int i = 0; i < transList.size(); i++) {
                    Submission submission = transList.get(i);
                    if (submission.isCompleted()) {
                        acceptedNumber++;
                    } else if (firstPendingIndex == -1) {
                        firstPendingIndex = i;
                    }
                    if (FileUtil.isAssignedToMe(submission)) {
                        // keep the first of my steps that is still open
                        if (myStepIndex == -1 || transList.get(myStepIndex).isCompleted()) {
                            myStepIndex = i;
                        }
                    }
                }
            }
            int acceptedNum = acceptedNumber;
            if (chatItemViewHolder.amountText != null) {
                chatItemViewHolder.amountText.setText(AppContext.getString(StringRes.review));
            }
            chatItemViewHolder.transactionProgress.setVisibility(View.VISIBLE);
            chatItemViewHolder.statusArrow.setVisibility(View.GONE);
            chatItemViewHolder.reactionBar.setVisibility(View.VISIBLE);
            // transactionProgress is drawn as a fraction of completed submissions over all of
            // them, for example 2 of 4, starting at the top (-90 degrees).
            chatItemViewHolder.transactionProgress.setMaxNum(transList.size());
            chatItemViewHolder.transactionProgress.setProgressNum(acceptedNum);
            chatItemViewHolder.transactionProgress.setStartAngle(-90);
            chatItemViewHolder.transactionProgress.setStatus(TransactionProgressView.ProgressStatus.PROGRESS);
            String status;
            // In non-sequential order the count text, such as "2/4", is shown only when none of
            // the steps is mine. Otherwise the text is pending review.
            boolean bSigned = bookInfo.isSequential();
            if (!bSigned) {
                if (myStepIndex == -1) {
                    status = acceptedNum + "/" + transList.size();
                } else {
                    status = AppContext.getString(StringRes.pending_review);
                }
            } else {
                if (myStepIndex == -1) {
                    status = acceptedNum + "/" + transList.size();
                } else if (firstPendingIndex == -1) {
                    status = AppContext.getString(StringRes.pending_review);
                } else {
                    // Sequential order with the example [done, done, open, open (mine)]: my step
                    // is 3-2=1 place behind the first open step, so the text reports 1 pending
                    // before mine. If my step comes before the first open step, it is already
                    // completed.
                    if (myStepIndex > firstPendingIndex) {
                        status = AppContext.formatString(StringRes.versions_pending_review, Integer.valueOf(myStepIndex - firstPendingIndex));
                    } else if (myStepIndex < firstPendingIndex) {
                        status = AppContext.getString(StringRes.pending_review);
                    } else {
                        // Equal indices mean the first open step is mine, so the status text is
                        // cleared. firstPendingIndex only ever points at a step that is not
                        // completed.
                        if (transList.get(myStepIndex).isCompleted())
                            status = AppContext.getString(StringRes.pending_review);
                        else
                            status = null;
                    }
                }
            }

            if (chatItemViewHolder.currencyText != null) {
                chatItemViewHolder.currencyText.setVisibility(View.VISIBLE);
                chatItemViewHolder.currencyText.setText(status);
            }

        }
        long reviewDate = bookInfo.getDueDate();
        if (chatItemViewHolder.statusText != null) {
            // The due date is shown only while a date is set and the status is below 30. The
            // signed (30) and declined (40) states above hide it.
            boolean isReviewDateSet = reviewDate > 0 && bookInfo.getStatus() < 30;
            chatItemViewHolder.statusText.setVisibility(isReviewDateSet ? View.VISIBLE : View.GONE);
        }
        // The text is still filled in whenever a date exists. approvedBefore lets the formatter
        // tell finished items from open ones.
        if (reviewDate > 0 && chatItemViewHolder.statusText != null) {
            chatItemViewHolder.statusText.setTextColor(ThemeColors.getColor(mContext, ColorRes.due_date_text_color, 0));
            boolean approvedBefore = bookInfo.getStatus() >= 30;
            String text = TimeFormatter.formatDueDate(mContext, reviewDate, approvedBefore);
            chatItemViewHolder.statusText.setText(text);
        }
    }

    private void applyTextColors(FeedRecord feedRecord, ChatItemViewHolder chatItemViewHolder) {
        if (feedRecord == null || chatItemViewHolder == null) return;
        boolean isMine = feedRecord.isMine();
        // My messages use activeTextColor/fileTextColor. Others use
        // headerBgColor/inactiveTextColor.
        int activeColor = isMine ? activeTextColor : headerBgColor;
        int inactiveColor = isMine ? fileTextColor : inactiveTextColor;

        // A color of 0 means no color was configured, and the layout's own color is kept.
        if (chatItemViewHolder.subtitleText != null && activeColor != 0) {
            chatItemViewHolder.subtitleText.setTextColor(activeColor);
        }
        if (chatItemViewHolder.nameText != null && activeColor != 0) {
            chatItemViewHolder.nameText.setTextColor(activeColor);
        }
        if (chatItemViewHolder.bodyText != null && inactiveColor != 0) {
            chatItemViewHolder.bodyText.setTextColor(inactiveColor);
            // Links in the body use the same color as the body text.
            chatItemViewHolder.bodyText.setLinkTextColor(inactiveColor);
        }
    }

    private void bindHeaderWithAttachments(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        bindHeaderContent(chatItemViewHolder, feedRecord);
        bindAttachments(chatItemViewHolder, feedRecord);
    }

    /**
     * Only logs the holder and feed. No view is changed.
     */
    private void setCallInfo(ChatItemViewHolder holder, FeedRecord record) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, record);
    }

    private void bindHeaderWithFooter(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindHeaderContent(chatItemViewHolder, feedRecord);
        bindFooter(chatItemViewHolder, feedRecord);
    }

    private void setQuoteCard(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        FlowItem flowItem = feedRecord.getFeed().getFlowItem();
        if (flowItem != null && flowItem.showsNameAndTime()) {
            if (chatItemViewHolder.quoteContainer != null) {
                // Same rule as the file name, with a 40dp margin. The minimum width is reset to 0
                // otherwise, because recycled views keep it.
                int width = chatItemViewHolder.nameTimeView.getRealWidth() + FragmentNavigator.dpToPx(mContext, 40f);
                chatItemViewHolder.quoteContainer.setMinimumWidth(width);
            }
        } else {
            chatItemViewHolder.quoteContainer.setMinimumWidth(0);
        }
        QuoteViewHolder quoteView = chatItemViewHolder.quoteView;
        if (quoteView != null) {
            quoteView.bind(feedRecord);
        }
    }

    private void setSignInfo(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord) {
        Feed feed = feedRecord.getFeed();
        if (chatItemViewHolder.signTimeText != null) {
            chatItemViewHolder.signTimeText.setText(DateFormatter.formatTimestamp(feed.getCreatedTime()));
        }
        Binder2 signBinder = feed.getSignBinder();
        Binder2 binder = feed.getReferencedBinder();
        if (chatItemViewHolder.signFileText != null && signBinder != null) {
            chatItemViewHolder.signFileText.setText(binder.getName());
            chatItemViewHolder.signFileText.setEnabled(true);
        }
        if (chatItemViewHolder.signFileLayout != null) {
            chatItemViewHolder.signFileLayout.setEnabled(true);
        }
        String actorName;
        if (feed.getActor().isMyself()) {
            actorName = mContext.getString(StringRes.you);
        } else {
            actorName = TransactionMessages.getActorName(feed);
        }
        String message;
        // The feed type decides the sentence. Each branch must assign message, and unknown types
        // fall through to an empty string.
        switch (feedRecord.getFeedType()) {
            case 1200:
                if (signBinder == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                    message = "";
                } else {
                    int status = signBinder.getStatus();
                    // Status 0 gives a completion message only once the current signer has signed.
                    // Status 30 tells "completed" (all signed) from "signed". Status 40 names the
                    // decliner only when submissions exist.
                    if (status == 0) {
                        message = feed.getCurrentSigner().hasSigned() ? AppContext.formatString(StringRes.completed_by_format, actorName) : "";
                    } else if (status == 30) {
                        message = feed.isAllSigned() ? AppContext.formatString(StringRes.completed_by_format, actorName)
                                : AppContext.formatString(StringRes.signed_by_format, actorName);
                    } else if (status == 40) {
                        message = signBinder.getSubmissions() != null && !signBinder.getSubmissions().isEmpty()
                                ? AppContext.formatString(StringRes.declined_by_format, actorName)
                                : AppContext.getString(StringRes.signature_declined);
                    } else {
                        message = "";
                    }
                }
                break;
            case 1201:
                message = AppContext.formatString(StringRes.signature_removed_format, actorName);
                // A removed signature file can no longer be opened, so the link is disabled and
                // the feed's stored object name is shown instead of the binder's name.
                if (chatItemViewHolder.signFileLayout != null) {
                    chatItemViewHolder.signFileLayout.setEnabled(false);
                }
                if (chatItemViewHolder.signFileText != null) {
                    chatItemViewHolder.signFileText.setEnabled(false);
                    chatItemViewHolder.signFileText.setText(feed.getObjectName());
                }
                break;
            case 1204:
                if (signBinder != null) {
                    long dueDate = signBinder.getDueDate();
                    String who = feed.isActorMyself() ? AppContext.getString(StringRes.you) : actorName;
                    // A due date of 0 means the date was removed. Today's date is shown as "today"
                    // instead of a formatted date.
                    if (dueDate == 0L) {
                        message = AppContext.formatString(StringRes.due_date_removed_format, who);
                    } else {
                        String dateText;
                        if (DateFormatter.isToday(dueDate)) {
                            dateText = AppContext.getString(StringRes.today);
                        } else {
                            dateText = TimeFormatter.formatDate(dueDate, false);
                        }
                        message = feed.isActorMyself() ? AppContext.formatString(StringRes.due_date_changed_self_format, dateText)
                                : AppContext.formatString(StringRes.due_date_changed_format, actorName, dateText);
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_UPDATE. Invalid signature file!!");
                    message = "";
                }
                break;
            case 1205:
                if (signBinder != null) {
                    long dueDate = signBinder.getDueDate();
                    message = DateFormatter.isToday(dueDate) ? AppContext.getString(StringRes.due_today)
                            : AppContext.formatString(StringRes.due_on_format, TimeFormatter.formatDate(dueDate, false));
                } else {
                    Log.w("ChatListViewAdapter",
                            "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                    message = "";
                }
                break;
            case 1208:
                if (signBinder != null) {
                    // In sequential order only the first submission's signer is waited on. Both
                    // branches index element 0, so a reopened file is expected to have at least
                    // one submission.
                    if (signBinder.isSequential()) {
                        Signer signer = signBinder.getSubmissions().get(0).getSigner();
                        String signerName = signer.isMyself() ? mContext.getString(StringRes.you_signer) : DisplayNameUtils.getDisplayName(signer);
                        message = AppContext.formatString(StringRes.waiting_for_signer, signerName);
                    } else {
                        List<Submission> submissions = signBinder.getSubmissions();
                        List<Signer> signers = new ArrayList<>();
                        boolean assignedToMe = false;
                        for (Submission submission : submissions) {
                            signers.add(submission.getSigner());
                            if (FileUtil.isAssignedToMe(submission)) {
                                assignedToMe = true;
                            }
                        }
                        Signer firstSigner = signers.get(0);
                        String signerName;
                        // "You" wins over the first signer's name when any submission is mine. A
                        // non-empty role name for a role-assigned first signer overrides both.
                        if (assignedToMe) {
                            signerName = mContext.getString(StringRes.you_signer);
                        } else {
                            signerName = DisplayNameUtils.getDisplayName(firstSigner);
                        }
                        if (firstSigner.isRoleAssignee()) {
                            String roleName = TransactionMessages.getRoleDisplayName(feed, firstSigner.getRoleId(), 203);
                            if (!TextUtils.isEmpty(roleName)) {
                                signerName = roleName;
                            }
                        }
                        // The count excludes the named signer. For example, 4 signers give "name
                        // and 3 others", and exactly 2 use the "and one other" form.
                        if (signers.size() == 1) {
                            message = AppContext.formatString(StringRes.waiting_for_signer, signerName);
                        } else if (signers.size() == 2) {
                            message = AppContext.formatString(StringRes.waiting_for_signer_and_one_other, signerName);
                        } else {
                            message = AppContext.formatString(StringRes.waiting_for_signer_and_others, signerName, Integer.valueOf(signers.size() - 1));
                        }
                    }
                    if (chatItemViewHolder.signFileLayout != null) {
                        chatItemViewHolder.signFileLayout.setEnabled(true);
                    }
                    if (chatItemViewHolder.signFileText != null) {
                        chatItemViewHolder.signFileText.setEnabled(true);
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                    message = "";
                }
                break;
            case 1209: {
                String who = feed.isActorMyself() ? AppContext.getString(StringRes.you) : actorName;
                message = AppContext.formatString(StringRes.signature_updated_format, who, TransactionMessages.getSignFileName(feed));
                break;
            }
            case 1213: {
                BoardUser owner = feed.getSignBinder().getOwner();
                String label = mContext.getString(StringRes.Binder);
                // A null owner falls back to the generic "assigned" wording rather than "assigned
                // to you".
                message = owner != null && owner.isMyself() ? AppContext.formatString(StringRes.assigned_to_you_format, label)
                        : AppContext.formatString(StringRes.assigned_format, label);
                break;
            }
            case 1214: {
                BoardUser actor = feed.getActor();
                String label = mContext.getString(StringRes.Binder);
                String who = actor != null && actor.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(actor);
                message = AppContext.formatString(StringRes.actor_item_format, who, label);
                break;
            }
            case 1215:
                message = TransactionMessages.getSignFeedMessage(actorName, feed, mContext);
                break;
            default:
                message = "";
                break;
        }
        if (chatItemViewHolder.signInfoText != null) {
            chatItemViewHolder.signInfoText.setText(message);
        }
    }

    private void bindTransaction(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindTransactionCard(chatItemViewHolder, feedRecord, context);
        bindTransactionActions(chatItemViewHolder, feedRecord);
    }

    private void setTimeTextColor(ChatItemViewHolder chatItemViewHolder, int index, Feed feed) {
        // Indexes past the end of selectionMap are skipped entirely, leaving the time view as it
        // was. A true entry shows the formatted creation time, and false hides it.
        if (chatItemViewHolder.timeText != null && index < selectionMap.size()) {
            // A timeTextColor of 0 keeps the layout's color.
            if (timeTextColor != 0) {
                chatItemViewHolder.timeText.setTextColor(timeTextColor);
            }
            boolean showTime = selectionMap.get(index);
            if (showTime) {
                long sendTime = feed.getCreatedTime();
                String timeText = TimeFormatter.formatTime(sendTime);
                chatItemViewHolder.timeText.setText(timeText);
                chatItemViewHolder.timeText.setVisibility(View.VISIBLE);
            } else {
                chatItemViewHolder.timeText.setVisibility(View.GONE);
            }
        }
    }

    private void setQuote(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord, MediaItem mediaItem) {
        if (mediaItem == null) return;
        // A media item with a quote preview is shown expanded in the quote view, and the text path
        // below is skipped.
        if (mediaItem.hasQuotePreview()) {
            if (chatItemViewHolder.infoLayout != null) {
                chatItemViewHolder.infoLayout.setVisibility(View.VISIBLE);
            }
            if (chatItemViewHolder.quoteView != null) {
                chatItemViewHolder.quoteView.setExpanded(true);
                chatItemViewHolder.quoteView.bind(feedRecord);
            }
            return;
        }
        String rtfFile = QuoteUtils.getQuoteText(mediaItem);
        String quoteText = "[QUOTE]" + rtfFile;
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(quoteText);
        int startIndex = quoteText.indexOf("[QUOTE]");
        // 7 is the length of "[QUOTE]", so the span covers exactly the placeholder at the start of
        // the text.
        int endIndex = quoteText.indexOf("[QUOTE]") + 7;
        strBuilder.setSpan(createIconSpan(feedRecord, ItemKind.QUOTE), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        if (chatItemViewHolder.quoteText != null) {
            chatItemViewHolder.quoteText.setVisibility(View.VISIBLE);
            String editTag = mediaItem.isEdited() ? "~!@#_EDIT_TAG_~!@#" : "";
            // The quote text is prefixed with the quote marker and ends with the edit marker when
            // the item was edited.
            chatItemViewHolder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + rtfFile + editTag);
        }
    }

    private void setDescription(ChatItemViewHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        if (chatItemViewHolder.subtitleText != null && feedRecord != null) {
            chatItemViewHolder.subtitleText.setText(TransactionMessages.getTitle(feedRecord.getFeed()));
        }
    }
}
