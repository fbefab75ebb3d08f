package com.belrazo.binder.ui.chat;

import adapter.BaseRecyclerAdapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.color.ThemeColors;
import com.belrazo.binder.ui.action.ActionUtils;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;
import config.AppConfig;
import core.AppContext;
import customization.ChatListener;
import contact.FeedRecord;
import java.util.HashMap;
import java.util.List;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.Feed;
import app.model2.MediaItem;
import app.model2.PositionComment;
import model.Transaction;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.Placeholders;
import app.res.StringRes;
import theme.ThemeManager;
import app.util2.BinderUtil;
import util.FeedUtil;
import app.util2.ImageLoader;
import util.PositionCommentText;
import app.util2.UrlPreviewUtil;

public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements
        View.OnClickListener, View.OnLongClickListener {

    private BoardUser                                                  mBoard;
    // Drawable
    private BitmapDrawable                                             mDrawableBelrazoLogo;

    private BitmapDrawable                                             mDrawableRightArrow;

    private BitmapDrawable                                             mDrawableMessage;

    private BitmapDrawable                                             mDrawablePin;

    private BitmapDrawable                                             mDrawableRedpoint;

    private BitmapDrawable                                             mDrawableStar;

    private BitmapDrawable                                             mDrawableJoin;

    /**
     * The accent colour is read once, when the adapter is created. A later theme change does not
     * update it.
     */
    private int                                                        mAccentColor     = ThemeManager.getInstance()
            .getAccentColor();

    private int                                                        mActiveTextColor = 0;

    private int                                                        mActiveSubTextColor = 0;

    private int                                                        mTintColor       = 0;

    private int                                                        mTertiaryTextColor = 0;

    private int                                                        mSubTextColor    = 0;

    private int                                                        mTextColor       = 0;

    private int                                                        mTextTitleColor  = 0;

    private int                                                        mDisabledTextColor = 0;

    private int                                                        mSmallMesColor   = 0;

    private int                                                        mSmallMesColorOther = 0;

    private int                                                        mTextColor1 = 0;

    private int                                                        mTextSize1 = 0;

    private int                                                        mTextSize2 = 0;

    private int                                                        mBackgroundColor = 0;

    HashMap<String, AsyncTask>                                         mPendingTasks    = new HashMap<String, AsyncTask>();

    private boolean                                                    mHighlight       = false;
    private int                                                        mHighlightColor  = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the adapter must
     * be created on a thread that has one. Posted preview refreshes run on that thread.
     */
    private Handler                                                    mHandler         = new Handler();

    private Context                                                    mContext;
    private ColorFilter                                                mColorFilter;
    protected ChatDataProvider                                         binderData;
    private List<Boolean>                                              mBoardSelectionsEnabled;
    private ChatListener                                               mChatListener;

    /**
     * The kind chooses which icon createIconSpan draws. bindFileFeedText uses FILE.
     */
    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindTextContent(ChatItemViewHolder holder, FeedRecord record, Context context) {
        // feed type 610 has its own layout
        if (record.getFeed().getType() == 610) {
            bindSystemMessage(holder, record);
            return;
        }
        SpannableStringBuilder builder = binderData.buildFeedText(context, record);
        TextView messageText = holder.messageText;
        if (messageText != null) {
            // The max-lines limit is lifted on every bind, so a limit set while the view showed
            // another item does not carry over.
            messageText.setMaxLines(Integer.MAX_VALUE);
            holder.messageText.setText(builder);
            // LinkMovementMethod makes clickable spans in the built text respond to taps.
            holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindTransactionProgress(ChatItemViewHolder holder, FeedRecord record) {
        Transaction transaction = record.getFeed().getTransaction();
        int status = transaction.getStatus();
        Transaction.CustomStatus customStatus = transaction.getCustomStatus();
        // Every branch assigns both title and detail, so the null checks below decide what is
        // written.
        String detail;
        String title;
        if (customStatus != null) {
            View statusView = holder.transactionStatusView;
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
                holder.transactionStatusView.setStatus(customStatus);
            }
            detail = null;
            title = null;
        } else if (status != 50) {
            // Statuses other than 30 and 40 draw the progress ring. Statuses 30 and 40 show the
            // completed or canceled icon and title.
            if (status != 30 && status != 40) {
                View transactionLayout = holder.transactionLayout;
                if (transactionLayout != null) {
                    transactionLayout.setVisibility(View.VISIBLE);
                }
                View statusView = holder.transactionStatusView;
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
                holder.progressView.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressContainer.setVisibility(View.VISIBLE);
                title = AppContext.getString(StringRes.transaction_in_progress);
                Transaction.Step currentStep = TransactionUtil.getCurrentStep(transaction);
                int stepCount = TransactionUtil.getStepCount(transaction);
                int currentSequence = TransactionUtil.getCurrentStepSequence(transaction);
                int completedCount = TransactionUtil.getCompletedStepCount(transaction);
                int pendingCount = TransactionUtil.getPendingStepCount(transaction);
                TransactionProgressView.Status progressStatus = TransactionProgressView.Status.PROGRESS;
                if (currentStep == null) {
                    detail = new StringBuilder().append(currentSequence == Integer.MIN_VALUE ? stepCount : completedCount).append("/").append(stepCount).toString();
                    progressStatus = TransactionProgressView.Status.DISABLE;
                } else if (currentStep.isCompleted()) {
                    detail = AppContext.getString(StringRes.transaction_waiting);
                } else if (currentStep.getSequence() > currentSequence) {
                    detail = AppContext.formatString(StringRes.transaction_steps_pending_count, pendingCount);
                } else if (currentStep.getSequence() == currentSequence && !currentStep.isCompleted()) {
                    holder.progressContainer.setVisibility(View.GONE);
                    View actionButton = holder.actionButton;
                    if (actionButton != null) {
                        // The action button is shown only for transaction status 10. The tag gives
                        // the click handler the record.
                        actionButton.setVisibility(status == 10 ? View.VISIBLE : View.GONE);
                        holder.actionButton.setTag(record);
                        // Transaction type 30, with a step not assigned to me, gets the review
                        // label. Every other case gets the default action label.
                        if (transaction.getType() == 30 && !ActionUtils.isAssignedToMe(currentStep)) {
                            holder.actionButton.setText(mContext.getString(StringRes.transaction_action_review));
                        } else {
                            holder.actionButton.setText(mContext.getString(StringRes.transaction_action_default));
                        }
                    }
                    detail = null;
                } else {
                    detail = AppContext.getString(StringRes.transaction_waiting);
                }
                TransactionProgressView progressView = holder.progressView;
                float maxNum = stepCount;
                progressView.setMaxNum(maxNum);
                holder.progressView.setProgressNum(currentSequence != Integer.MIN_VALUE ? completedCount : maxNum);
                holder.progressView.setStartAngle(-90.0F);
                holder.progressView.setStatus(progressStatus);
            } else {
                View transactionLayout = holder.transactionLayout;
                if (transactionLayout != null) {
                    transactionLayout.setVisibility(View.VISIBLE);
                }
                holder.progressView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                int iconRes = DrawableIds.ic_transaction_closed;
                if (status == 30) {
                    title = AppContext.getString(StringRes.transaction_completed);
                    iconRes = DrawableIds.ic_transaction_completed;
                    // For status 30 and 40 the detail is "" rather than null, so statusDetailText
                    // is still made visible, with empty text. bindTransactionStepProgress skips
                    // empty strings instead.
                    detail = "";
                } else if (status == 40) {
                    title = AppContext.getString(StringRes.transaction_canceled);
                    detail = "";
                } else {
                    title = null;
                    detail = null;
                }
                holder.statusIcon.setImageResource(iconRes);
                View progressContainer = holder.progressContainer;
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.VISIBLE);
                }
            }
        } else {
            View statusView = holder.transactionStatusView;
            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);
                holder.transactionStatusView.showTerminated();
            }
            detail = null;
            title = null;
        }
        // A null title or detail leaves whatever text the view already held. resetTransactionViews
        // only hides statusDetailText; it never clears its text.
        if (title != null) {
            TextView statusText = holder.statusText;
            if (statusText != null) {
                statusText.setText(title);
            }
        }
        if (detail != null) {
            View statusDetailText = holder.statusDetailText;
            if (statusDetailText != null) {
                statusDetailText.setVisibility(View.VISIBLE);
                holder.statusDetailText.setText(detail);
            }
        }
    }

    private void bindUploadContent(ChatItemViewHolder holder, FeedRecord record, Context context) {
        Feed feed = record.getFeed();
        // While content still has to be loaded, loading is posted to the progress view and binding
        // stops here. Header, sender, extra info and footer are not bound on this pass. Without an
        // uploadProgress view, binding continues without loading.
        if (FeedUtil.shouldLoadContent(feed) && !record.isContentLoaded()) {
            View uploadProgress = holder.uploadProgress;
            if (uploadProgress != null) {
                uploadProgress.post(() -> this.loadFeedContent(record));
                return;
            }
        }
        boolean sameSender = record.isSameSenderAsPrevious();
        View headerLayout = holder.headerLayout;
        if (headerLayout != null) {
            headerLayout.setVisibility(sameSender ? View.GONE : View.VISIBLE);
        }
        ImageView uploadIcon = holder.uploadIcon;
        if (uploadIcon != null) {
            uploadIcon.setVisibility(record.isUploading() ? View.VISIBLE : View.GONE);
        }
        View uploadProgress = holder.uploadProgress;
        if (uploadProgress != null) {
            uploadProgress.setVisibility(!record.isUploading() ? View.GONE : View.VISIBLE);
            // The upload progress is truncated to an int before it is shown.
            holder.uploadProgress.setProgress((int) feed.getUploadProgress());
        }
        bindSenderInfo(holder, record, true);
        bindExtraInfo(holder, record, context);
        bindFeedFooter(holder, feed);
    }

    private void bindTransactionStepProgress(ChatItemViewHolder holder, FeedRecord record) {
        Transaction transaction = record.getFeed().getTransaction();
        int status = transaction.getStatus();
        String title;
        String detail;
        // Statuses of 30 and above take the finished layout without a ring. Any such status other
        // than 30, 40 or 50 gets the closed icon and no title or detail.
        if (status >= 30) {
            Transaction.CustomStatus customStatus = transaction.getCustomStatus();
            if (customStatus != null) {
                holder.transactionStatusView.setVisibility(View.VISIBLE);
                holder.transactionStatusView.setStatus(customStatus);
            }
            holder.progressView.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            int iconRes = DrawableIds.ic_transaction_closed;
            if (status == 30) {
                title = AppContext.getString(StringRes.transaction_done_title);
                detail = AppContext.getString(StringRes.transaction_done_detail);
                iconRes = DrawableIds.ic_transaction_completed;
            } else if (status == 40) {
                title = AppContext.getString(StringRes.transaction_closed_title);
                detail = AppContext.getString(StringRes.transaction_closed_detail);
                holder.transactionStatusView.showClosed();
            } else if (status == 50) {
                title = AppContext.getString(StringRes.transaction_closed_title);
                detail = AppContext.getString(StringRes.transaction_closed_detail);
                holder.transactionStatusView.showTerminated();
            } else {
                detail = null;
                title = null;
            }
            holder.statusIcon.setImageResource(iconRes);
        } else {
            holder.transactionStatusView.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
            List<Transaction.Step> steps = transaction.getSteps();
            // firstPendingSequence is set by the first step without an action, in list order, and
            // never moves after that. Steps that share that sequence leave it unchanged. It stays
            // Integer.MIN_VALUE only when every step has an action.
            int firstPendingSequence = Integer.MIN_VALUE;
            int index = 0;
            int mySequence = Integer.MIN_VALUE;
            int doneCount = 0;
            int myIndex = 0;
            // a step with a recorded action counts as done
            for (Transaction.Step step : steps) {
                index++;
                List<Transaction.StepAction> actions = step.getActions();
                // A step counts as done only when its last action is non-null. A null or empty
                // action list counts as pending.
                if ((actions != null && !actions.isEmpty() ? (Transaction.StepAction) actions.get(actions.size() - 1) : null) != null) {
                    doneCount++;
                } else if (firstPendingSequence == Integer.MIN_VALUE || firstPendingSequence == step.getSequence()) {
                    firstPendingSequence = step.getSequence();
                }
                BoardUser assignee = step.getAssignee();
                // Only the first step assigned to the current user counts. myIndex is 1-based, so
                // the step is steps.get(myIndex - 1). Example: steps with sequences 1, 2, 3, where
                // only step 1 has an action and step 3 is mine, give firstPendingSequence 2,
                // doneCount 1, mySequence 3 and myIndex 3.
                if (assignee != null && assignee.isMyself() && mySequence == Integer.MIN_VALUE) {
                    mySequence = step.getSequence();
                    myIndex = index;
                }
            }
            // DONE means no step is pending. DISABLE means the user has no step in this
            // transaction. Otherwise the ring shows PROGRESS, even when the user's step is not the
            // next one.
            TransactionProgressView.Status progressStatus = firstPendingSequence == Integer.MIN_VALUE ? TransactionProgressView.Status.DONE
                    : mySequence == Integer.MIN_VALUE ? TransactionProgressView.Status.DISABLE
                    : TransactionProgressView.Status.PROGRESS;
            int waitingCount = 0;
            // waitingCount counts steps that have no action and a sequence below mine. It stays 0
            // when the user has no step. In the example above, only step 2 counts, so the detail
            // reads one step pending.
            for (Transaction.Step step : steps) {
                List<Transaction.StepAction> actions = step.getActions();
                if ((actions != null && !actions.isEmpty() ? (Transaction.StepAction) actions.get(actions.size() - 1) : null) != null
                        || mySequence == Integer.MIN_VALUE || mySequence <= step.getSequence()) {
                    continue;
                }
                waitingCount++;
            }
            if (firstPendingSequence == Integer.MIN_VALUE) {
                title = AppContext.getString(StringRes.transaction_done_title);
                detail = AppContext.getString(StringRes.transaction_done_detail);
            } else if (mySequence == Integer.MIN_VALUE) {
                title = AppContext.getString(StringRes.transaction_not_started);
                // Remaining is steps.size() - doneCount. For example, 5 steps with 2 done show 3.
                detail = AppContext.formatString(StringRes.transaction_steps_remaining_count, steps.size() - doneCount);
            } else if (mySequence == firstPendingSequence) {
                // myIndex is only nonzero when mySequence was found, and this branch requires
                // that, so myPosition is never -1 here.
                int myPosition = myIndex - 1;
                // Step status 20 shows the in-progress title and status 30 the canceled title. Any
                // other status offers the action button.
                if (steps.get(myPosition).getStatus() == 20) {
                    title = AppContext.getString(StringRes.transaction_step_in_progress);
                    detail = AppContext.formatString(StringRes.transaction_steps_remaining_count, steps.size() - doneCount);
                } else if (steps.get(myPosition).getStatus() == 30) {
                    title = AppContext.getString(StringRes.transaction_canceled);
                    detail = AppContext.getString(StringRes.transaction_closed_title);
                } else {
                    title = AppContext.getString(StringRes.transaction_step_pending);
                    detail = AppContext.getString(StringRes.transaction_action_default);
                    View actionButton = holder.actionButton;
                    if (actionButton != null) {
                        actionButton.setVisibility(status == 10 ? View.VISIBLE : View.GONE);
                        holder.actionButton.setTag(record);
                    }
                }
            } else if (mySequence > firstPendingSequence) {
                title = AppContext.getString(StringRes.transaction_waiting_for_others);
                detail = AppContext.formatString(StringRes.transaction_steps_pending_count, waitingCount);
            } else if (mySequence < firstPendingSequence) {
                title = AppContext.getString(StringRes.transaction_step_in_progress);
                detail = AppContext.formatString(StringRes.transaction_steps_remaining_count, steps.size() - doneCount);
            } else {
                detail = null;
                title = null;
            }
            holder.progressView.setMaxNum(steps.size());
            // When nothing is pending the ring is drawn full at steps.size(). Otherwise it shows
            // doneCount out of steps.size().
            holder.progressView.setProgressNum(firstPendingSequence == Integer.MIN_VALUE ? (float) steps.size() : doneCount);
            holder.progressView.setStartAngle(-90.0F);
            holder.progressView.setStatus(progressStatus);
        }
        if (!TextUtils.isEmpty(title)) {
            TextView statusText = holder.statusText;
            if (statusText != null) {
                statusText.setText(title);
            }
        }
        if (!TextUtils.isEmpty(detail)) {
            View statusDetailText = holder.statusDetailText;
            if (statusDetailText != null) {
                statusDetailText.setVisibility(View.VISIBLE);
                holder.statusDetailText.setText(detail);
            }
        }
    }

    /**
     * The bind methods only ever set statusDetailText and progressContainer to VISIBLE. This reset
     * is what hides them again when a recycled holder is bound. transactionLayout is left VISIBLE
     * on purpose.
     */
    private static void resetTransactionViews(ChatItemViewHolder holder) {
        View actionButton = holder.actionButton;
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
        View statusView = holder.transactionStatusView;
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        View statusExtraView = holder.statusExtraView;
        if (statusExtraView != null) {
            statusExtraView.setVisibility(View.GONE);
        }
        View progressContainer = holder.progressContainer;
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        View transactionLayout = holder.transactionLayout;
        if (transactionLayout != null) {
            transactionLayout.setVisibility(View.VISIBLE);
        }
        View statusDetailText = holder.statusDetailText;
        if (statusDetailText != null) {
            statusDetailText.setVisibility(View.GONE);
        }
    }

    private void bindPageFeed(ChatItemViewHolder holder, FeedRecord record) {
        if (holder.headerLayout != null) {
            if (record.getFeed().shouldHideSender()) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }
        View quoteView = holder.quoteView;
        if (quoteView != null) {
            quoteView.setVisibility(View.GONE);
        }
        // The sibling sections are hidden first, because a recycled holder may still show views
        // from another feed type.
        View mediaLayout = holder.mediaLayout;
        if (mediaLayout != null) {
            mediaLayout.setVisibility(View.GONE);
        }
        View commentText = holder.commentText;
        if (commentText != null) {
            commentText.setVisibility(View.GONE);
            holder.commentText.setTag(record);
        }
        View attachmentLayout = holder.attachmentLayout;
        if (attachmentLayout != null) {
            attachmentLayout.setVisibility(View.GONE);
        }
        View positionLayout = holder.positionLayout;
        if (positionLayout != null) {
            positionLayout.setVisibility(View.GONE);
        }
        TextView titleText = holder.titleText;
        if (titleText != null) {
            titleText.setEllipsize(TextUtils.TruncateAt.END);
        }
        MediaItem item = record.getFeed().getMediaItem();
        BinderPage page = record.getFeed().getPage();
        // A page of type 60 gets a thumbnail only when it is available. Other page types always
        // get one when a page exists.
        if (page != null && (page.getPageType() != 60 || page.isAvailable())) {
            bindPageThumbnail(holder, record, true);
        }
        setFeedTitle(holder, FeedUtil.getFeedText(record.getFeed()));
        bindLinkPreview(holder, record, item);
    }

    private void bindLinkPreviewCard(ChatItemViewHolder holder, MediaItem item, FeedRecord record) {
        int cacheStatus = UrlPreviewUtil.getCacheStatus(item);
        // Cache status 4 hides the card. For my own messages, the content text shrinks back to
        // wrap_content.
        if (cacheStatus == 4) {
            holder.cardLayout.setVisibility(View.GONE);
            if (item.getCreator().isMyself()) {
                View contentText = holder.contentText;
                if (contentText != null) {
                    // The cast requires contentText to sit inside a LinearLayout.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentText.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.contentText.setLayoutParams(params);
                }
            }
        } else {
            UrlPreviewUtil.LinkPreview preview = UrlPreviewUtil.readCachedPreview(item);
            if (preview != null) {
                if (item.getCreator().isMyself()) {
                    View contentText = holder.contentText;
                    if (contentText != null) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentText.getLayoutParams();
                        // With a card shown, my own message text is widened to the card width so
                        // both line up.
                        params.width = AppContext.getDimen(Placeholders.link_preview_card_width);
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        holder.contentText.setLayoutParams(params);
                    }
                }
                holder.cardLayout.setVisibility(View.VISIBLE);
                holder.cardLayout.setOnClickListener(v -> openLinkPreview(preview, v));
                holder.cardLayout.setTag(record);
                holder.cardLayout.setOnLongClickListener(this);
                // Cache status 1 shows the pending icon and schedules a rebind of this holder
                // 10000 ms (10 s) later. The pending task keeps the holder, item and record alive
                // until it runs.
                if (cacheStatus == 1) {
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    holder.bottomLayout.setVisibility(View.GONE);
                    holder.pendingIcon.setVisibility(View.VISIBLE);
                    holder.blockedIcon.setVisibility(View.GONE);
                    holder.tertiaryText.setTextColor(ThemeColors.getThemeColor(mContext, ColorRes.text_color_secondary, 0));
                    holder.tertiaryText.setText(UrlPreviewUtil.extractHost(preview.getUrl()));
                    mHandler.postDelayed(() -> this.refreshLinkPreview(holder, item, record), 10000L);
                } else if (cacheStatus == 2) {
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    holder.bottomLayout.setVisibility(View.GONE);
                    holder.pendingIcon.setVisibility(View.GONE);
                    holder.blockedIcon.setVisibility(View.VISIBLE);
                    holder.tertiaryText.setText(UrlPreviewUtil.extractHost(preview.getUrl()));
                    holder.tertiaryText.setTextColor(ThemeColors.getThemeColor(mContext, ColorRes.text_color_primary, 0));
                } else {
                    holder.contentLayout.setVisibility(View.GONE);
                    holder.bottomLayout.setVisibility(View.VISIBLE);
                    if (holder.secondaryTitleText != null) {
                        holder.secondaryTitleText.setText(preview.getTitle());
                    }
                    if (holder.secondarySubtitleText != null) {
                        holder.secondarySubtitleText.setText(preview.getDescription());
                    }
                    // Without a preview image, the star icon is shown in place of the image.
                    if (TextUtils.isEmpty(preview.getImageUrl())) {
                        holder.pinIcon.setVisibility(View.GONE);
                        holder.starIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.pinIcon.setVisibility(View.VISIBLE);
                        holder.starIcon.setVisibility(View.GONE);
                        if (holder.pinIcon != null) {
                            ImageLoader.loadImage(preview.getImageUrl(), holder.pinIcon, AppContext.getDimen(Placeholders.link_preview_image_size));
                        }
                    }
                }

                // The dark card colours apply only on API 29 (Q) and later. The cast requires the
                // card background to be a GradientDrawable, and setColor changes that drawable in
                // place.
                if (AndroidUtils.isDarkMode(mContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    GradientDrawable drawable = (GradientDrawable) holder.cardLayout.getBackground();
                    drawable.setColor(AppContext.getColor(ColorRes2.link_card_background_dark));
                    holder.cardLayout.setBackground(drawable);
                    holder.cardLayout.setBackground(drawable);
                    holder.secondaryTitleText.setTextColor(Color.WHITE);
                    holder.secondarySubtitleText.setTextColor(Color.WHITE);
                    holder.tertiaryText.setTextColor(Color.WHITE);
                    ImageView starIcon = holder.starIcon;
                    int iconTint = ColorRes2.link_card_icon_tint_dark;
                    starIcon.setColorFilter(AppContext.getColor(iconTint));
                    holder.blockedIcon.setColorFilter(AppContext.getColor(iconTint));
                }
            }
        }
    }

    /**
     * Without a listener, all colour and size fields stay 0. The bind code treats 0 as "use the
     * theme default".
     */
    private void loadStyleColors() {
        ChatListener listener = mChatListener;
        if (listener != null) {
            mBackgroundColor = listener.getBackgroundColor();
            mTextSize2 = mChatListener.getSecondaryTextSize();
            mTextTitleColor = mChatListener.getTextColor();
            mDisabledTextColor = mChatListener.getTextColor();
            mSmallMesColor = mChatListener.getTextColor();
            mSmallMesColorOther = mChatListener.getTextColor();
            mTextColor1 = mChatListener.getTextColor();
            mTextSize1 = mChatListener.getTextSize();
            mActiveTextColor = mChatListener.getActiveTextColor();
            mActiveSubTextColor = mChatListener.getActiveTextColor();
            mTintColor = mChatListener.getActiveTextColor();
            mTertiaryTextColor = mChatListener.getActiveTextColor();
            mSubTextColor = mChatListener.getActiveTextColor();
            mTextColor = mChatListener.getPrimaryTextColor();
        }
        // This runs after the listener values, so with the flag on the brand colour overrides the
        // five active colours the listener set. Text sizes and the other colours keep the listener
        // values.
        if (AppConfig.getInstance().isEnabled(FeatureFlags.use_brand_text_color)) {
            int brandColor = ColorRes2.brand_text_color;
            mActiveTextColor = AppContext.getColor(brandColor);
            mActiveSubTextColor = AppContext.getColor(brandColor);
            mTintColor = AppContext.getColor(brandColor);
            mTertiaryTextColor = AppContext.getColor(brandColor);
            mSubTextColor = AppContext.getColor(brandColor);
        }
    }

    private void setFeedPositionComment(ChatItemViewHolder holder, FeedRecord record) {
        PositionComment comment = record.getFeed().getPositionComment();
        // A record without a position comment is logged and left as bound before, with no views
        // changed.
        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedPositionComment: no position comment!");
            return;
        }
        BinderPage page = comment.getPage();
        // The header is set explicitly both ways, because a recycled holder can arrive with either
        // visibility.
        if (holder.headerLayout != null) {
            if (record.getFeed().shouldHideSender()) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(record);
        bindPositionCommentPreview(holder, page, comment);
        String text = PositionCommentText.getText(comment);
        View commentText = holder.commentText;
        if (commentText != null) {
            commentText.setTag(record);
            holder.commentText.setVisibility(View.VISIBLE);
            // An edited comment gets the marker suffix appended; an unedited one shows the plain
            // text.
            if (comment.isEdited()) {
                holder.commentText.setText(text + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.commentText.setText(text);
            }
        }
    }

    private void bindFileFeedText(ChatItemViewHolder holder, FeedRecord record) {
        // Newlines in the feed text are removed before it is placed after the icon placeholder.
        String text = "[TAGICON] " + FeedUtil.getFeedText(record.getFeed()).replace("\n", "");
        String formatted = AppContext.formatString(StringRes.file_feed_format, text);
        int labelColor;
        int textColor;
        if (record.isMine()) {
            labelColor = mTintColor;
            textColor = mActiveSubTextColor;
        } else {
            labelColor = mSmallMesColor;
            textColor = mDisabledTextColor;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(formatted);
        // 9 is the length of "[TAGICON]", so the icon span replaces exactly that placeholder. 33
        // is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at either edge is not pulled into the
        // span.
        builder.setSpan(createIconSpan(record, ItemKind.FILE), formatted.indexOf("[TAGICON]"), formatted.indexOf("[TAGICON]") + 9, 33);
        // The label colour covers only the part of the formatted string before the argument. This
        // assumes file_feed_format ends with that argument. Example: "File: " plus "[TAGICON]
        // a.pdf" (15 chars) gives length 21, so the span covers 0 to 6.
        builder.setSpan(new ForegroundColorSpan(labelColor == 0 ? ThemeColors.getThemeColor(mContext, ColorRes.text_color_secondary, 0) : labelColor), 0, formatted.length() - text.length(), 33);
        holder.fileInfoText.setText(builder);
        // A colour of 0 means "not set by the listener" and falls back to the theme colour. An
        // explicit fully transparent colour therefore cannot be chosen.
        holder.fileInfoText.setTextColor(textColor == 0 ? ThemeColors.getThemeColor(mContext, ColorRes.text_color_primary, 0) : textColor);
    }

    private boolean isFirstOfGroup(int position) {
        // Positions 0 and 1 always count as first of a group. So does any position at or past
        // getCount(). Otherwise the item continues its group only when all of these hold: the
        // previous item's type is not 20, 21, 3, 30 or 31; both feeds have the same actor id; and
        // selection is off for this position. mBoardSelectionsEnabled must have an entry for every
        // position checked.
        if (position > 1 && position < getCount()) {
            int previous = position - 1;
            Feed previousFeed = getItem(previous).getFeed();
            Feed feed = getItem(position).getFeed();
            int previousType = getItem(previous).getItemType();
            if (previousType != 20 && previousType != 21 && previousType != 3 && previousType != 30 && previousType != 31
                    && TextUtils.equals(previousFeed.getActor().getId(), feed.getActor().getId())
                    && !mBoardSelectionsEnabled.get(position).booleanValue()) {
                return false;
            }
        }
        return true;
    }

    private void bindReactions(ChatItemViewHolder holder, FeedRecord record) {
        if (holder.reactionView != null) {
            if (BinderUtil.isConversationFeatureEnabled()) {
                holder.reactionView.setVisibility(View.VISIBLE);
                holder.reactionView.setTag(record.getFeed());
                holder.reactionView.setReactions(record.getFeed().getReactions());
                // The listeners are replaced on every bind, so each one acts on the holder bound
                // last.
                holder.reactionView.setOnNewReaction(emotion -> this.handleNewReaction(holder, emotion));
                holder.reactionView.setOnReactionClick((emotion, on) -> this.handleReactionClick(holder, emotion, on));
                holder.reactionView.setOnReactionLongClick((emotion, users) -> this.handleReactionLongClick(holder, emotion, users));
            } else {
                holder.reactionView.setVisibility(View.GONE);
            }
        }
    }
}
