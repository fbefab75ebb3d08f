/*
 * Binds one row of a feed list to its views. bindData fetches a FeedRecord from the FeedProvider
 * by index and fills the shared parts first: time, status line and reactions. It then asks
 * FeedProvider.resolveType for a numeric type that routes the feed to at most one specialised bind
 * method, for edited text, files, status, system events, titles, summaries, quotes or plain text.
 * Each view is looked up once in the constructor and may be missing from a given layout, so most
 * uses are null-guarded. onClick reads the FeedRecord stored in the clicked view's tag and hands
 * it to OnFeedItemClickListener or opens a recording, while reaction events go to
 * OnReactionListener.
 */
package app.actionobject;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.color.ThemeColors;
import core.AppContext;
import app.link.LinkInfo;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BoardUser;
import app.model2.FeedInfo;
import app.model2.Feed;
import app.model2.BinderReference;
import app.model2.MediaItem;
import app.model2.Submission;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.AvatarBadgeUtil;
import app.util2.AvatarUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.TextFormatter;
import app.util2.TimeFormatter;
import app.util2.TransactionMessages;
import app.util2.WorkflowUtil;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.chat.MsgReactionView;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import contact.FeedRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import kotlin.Unit;

public class BinderFeedViewHolder extends BaseViewHolder implements View.OnClickListener {
    private static final String TAG = "K";
    /**
     * Supplies the FeedRecord for each data index in bindData, and the static resolveType that
     * picks the bind branch.
     */
    private FeedProvider feedProvider;
    private TextUtils.TruncateAt ellipsize;
    private int maxLines;

    private int viewType = 0;

    private TextView subtitleText;
    private TextView createdTimeText;
    private TextView timeText;

    private MXAvatarImageView avatarView;
    private ImageView avatarBadge;
    private NameAndTimeTextView nameAndTimeView;
    private FlexibleRichTextView contentText;

    private ImageView playButton;
    private TextView titleText;
    private TextView detailText;
    private TextView quoteText;
    private ProgressBar progressBar;
    private ImageView iconView;
    private ImageView statusIcon;
    private TextView badgeView;

    private TextView actionText;
    /**
     * Built over the same root view as this holder, and used only by bindFileFeed to bind the
     * record.
     */
    public AudioItemViewHolder statusHelper;
    private LinearLayout reactionContainer;
    private Button actionButton;
    private OnFeedItemClickListener feedItemClickListener;
    private OnReactionListener reactionListener;

    /**
     * Its tag holds the Feed last bound by bindReactions, which the reaction callbacks read back
     * and pass to the listener.
     */
    public MsgReactionView reactionView;

    /**
     * Any listener may be null, since every callback checks before use. avatarWidth is stored into
     * viewType, and enableGesture decides which extra click and long-click handlers get wired.
     */
    public BinderFeedViewHolder(View contentView, OnFeedItemClickListener feedItemClickListener,
                                OnReactionListener reactionListener,
                                FeedProvider feedProvider, int viewType, int avatarWidth, boolean enableGesture) {
        // The base class receives the negated gesture flag.
        super(contentView, !enableGesture);
        this.feedItemClickListener = feedItemClickListener;
        this.reactionListener = reactionListener;
        this.feedProvider = feedProvider;
        reactionView = contentView.findViewById(ViewIds2.reactionView);

        nameAndTimeView = contentView.findViewById(ViewIds2.nameAndTimeView);
        avatarView= contentView.findViewById(ViewIds2.avatarView);
        avatarBadge = contentView.findViewById(ViewIds2.avatarBadge);
        subtitleText = contentView.findViewById(ViewIds2.subtitleText);
        timeText = contentView.findViewById(ViewIds2.timeText);
        contentText = contentView.findViewById(ViewIds2.contentText);

        playButton = contentView.findViewById(ViewIds2.playButton);
        progressBar = contentView.findViewById(ViewIds2.progressBar);
        statusHelper = new AudioItemViewHolder(contentView);
        createdTimeText = contentView.findViewById(ViewIds2.createdTimeText);
        iconView = contentView.findViewById(ViewIds2.iconView);
        titleText = contentView.findViewById(ViewIds2.titleText);
        detailText = contentView.findViewById(ViewIds2.detailText);
        quoteText = contentView.findViewById(ViewIds2.quoteText);
        badgeView = contentView.findViewById(ViewIds2.badgeView);
        statusIcon = contentView.findViewById(ViewIds2.statusIcon);
        actionText = contentView.findViewById(ViewIds2.actionText);
        // actionText carries the bound FeedRecord as its tag (set in bindData), so onClick can
        // pass the record to onActionClick.
        if (actionText != null) {
            actionText.setOnClickListener(this);
        }
        reactionContainer = contentView.findViewById(ViewIds2.reactionContainer);
        actionButton = contentView.findViewById(ViewIds2.actionButton);
        this.viewType = avatarWidth;

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // With gestures disabled, long presses on actionText are forwarded to the row's root view,
        // and actionButton gets a click handler. Otherwise actionButton clicks never reach
        // onClick.
        if (!enableGesture) {
            if (actionText != null) {
                actionText.setOnLongClickListener(v -> {
                    contentView.performLongClick();
                    return true;
                });
            }
            if (actionButton != null) {
                actionButton.setOnClickListener(this);
            }
        }

        if (contentText != null) {
            // The theme colour is resolved against the view itself, so it follows the view's own
            // context.
            contentText.setTextColor(ThemeColors.getViewColor(contentText, ColorRes.textPrimary));

            contentText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {

                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onImageClick(ImageView imageView) {
                    // The image URL is expected in the ImageView's tag. Empty or missing tags open
                    // nothing, and a malformed URL is logged and passed on as null.
                    String imageUrl = (String) imageView.getTag();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        URL url;
                        try {
                            url = new URL(imageUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            url = null;
                        }
                        FragmentNavigator.openUrl(AppContext.getContext(), url);
                    }
                }

                @Override
                public boolean onViewLongClick(View view) {
                    // Long presses inside the rich text are redirected to the row so that the
                    // row-level long-press behaviour applies.
                    contentView.performLongClick();
                    return true;
                }

                @Override
                public void onLinkClick(LinkInfo linkInfo) {
                }

                @Override
                public void onViewSelected(View view) {

                }
            });
            contentText.setOnLongClickListener(v -> {
                contentView.performLongClick();
                return true;
            });
        }
    }

    /**
     * 0 means "don't override". Only the text bind methods read it, so it must be set before
     * bindData to take effect on that bind.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * null leaves the view's own ellipsize setting in place. It is applied by the same text bind
     * methods as maxLines.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    @Override
    public void bindData(int dataIndex) {
        // The actionText tag is set before the null-feed check, so even a record without a feed
        // still reaches onActionClick.
        FeedRecord record = feedProvider.getFeedRecord(dataIndex);
        if (actionText != null) {
            actionText.setTag(record);
        }
        Feed binderFeed = record.getFeed();
        if (binderFeed == null)
            return;

        // Time and the name/status line are filled for every feed type, before the type-specific
        // branch.
        bindTime(binderFeed.getTimestamp());

        if (nameAndTimeView != null) {
            String content = TransactionMessages.getStatusText(binderFeed);
            nameAndTimeView.setNameAndTime(content, TimeFormatter.formatTime(binderFeed.getTimestamp()));
        }

        // Only bindQuote can show quoteText again, so a recycled holder never keeps a quote from a
        // previous row.
        if (quoteText != null) {
            quoteText.setVisibility(View.GONE);
        }

        // Reactions are bound before the branch because bindStatus may hide reactionView again for
        // deleted references, and that must win.
        bindReactions(binderFeed);
        int resolveType = FeedProvider.resolveType(binderFeed);

        // Each resolved type maps to one bind method. A value outside 102 to 110 binds nothing
        // beyond the shared header.
        switch (resolveType) {
            case 102:
                bindEditedText(binderFeed, TransactionMessages.getAttachedRecord(binderFeed));
                break;
            case 103:
                bindFileFeed(record);
                break;
            case 104:
                bindStatus(binderFeed);
                break;
            case 105:
                // The system-feed branch resets both containers first, and bindSystemFeed re-shows
                // the reaction container or detail text only for the feed types that need them.
                // The record tag on actionButton is what onClick reads to play a recording.
                if (reactionContainer != null) {
                    reactionContainer.setVisibility(View.GONE);
                    actionButton.setTag(record);
                }

                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                }
                bindSystemFeed(binderFeed);
                break;
            case 106:
                bindTitle(binderFeed);
                break;
            case 107:
                bindSummary(binderFeed);
                break;
            case 108:
                bindTextWithTime(binderFeed);
                break;
            case 109:
                bindQuote(binderFeed);
                break;
            case 110:
                bindPlainText(binderFeed);
                break;
            default:
                break;
        }
    }

    private void bindTime(long timestamp) {
        if (timeText != null) {
            timeText.setText(TimeFormatter.formatTime(timestamp));
        }
    }

    /**
     * Fills the avatar, its badge and the subtitle from the feed's actor. A null actor gives a
     * null label, so the async load is skipped and setAvatar gets that null label directly.
     */
    private void bindAvatar(Feed binderFeed) {
        BoardUser binderContact = binderFeed.getActor();
        String label = null;
        if (binderContact != null) {
            label = AvatarUtil.getAvatarLabel(binderContact);
        }

        // The badge visibility is decided even when the actor is null, by passing null to
        // shouldShowBadge.
        if (avatarBadge != null) {
            avatarBadge.setVisibility(AvatarBadgeUtil.shouldShowBadge(binderContact) ? View.VISIBLE : View.GONE);
        }

        if (avatarView != null) {
            // An empty label with a known actor triggers an async load. On success the loaded
            // value is used. On failure an empty string is passed, leaving only the initials.
            if (TextUtils.isEmpty(label) && binderContact != null) {
                AvatarUtil.loadAvatar(binderContact, new BaseObject.Callback() {
                    @Override
                    public void onProgress(String key, long progress, long total) {

                    }

                    @Override
                    public void onSuccess(String key, String value) {
                        avatarView.setAvatar(value, DisplayNameUtils.getAvatarInitials(binderContact));
                    }

                    @Override
                    public void onFailure(String key, int errorCode, String errorMessage) {
                        avatarView.setAvatar("", DisplayNameUtils.getAvatarInitials(binderContact));
                    }
                });
            } else {
                avatarView.setAvatar(label, DisplayNameUtils.getAvatarInitials(binderContact));
            }
        }

        // The subtitle repeats the same status text that bindData puts into nameAndTimeView.
        if (subtitleText != null) {
            String content = TransactionMessages.getStatusText(binderFeed);
            subtitleText.setText(content);
        }
    }

    /**
     * The avatar is bound before the null checks, so it is filled even when there is no text view
     * or no attached record.
     */
    private void bindEditedText(Feed tf, MediaItem textRecord) {
        bindAvatar(tf);
        if (contentText == null || textRecord == null)
            return;

        // With maxLines 3 and ellipsize END set through the setters, a long message shows three
        // lines ending in an ellipsis. With the defaults 0 and null, the view keeps its own layout
        // settings.
        if (maxLines != 0) {
            contentText.setMaxLines(maxLines);
        }
        if (ellipsize != null) {
            contentText.setEllipsize(ellipsize);
        }
        String realText = TextFormatter.format(textRecord);
        if (textRecord.isModified()) {
            // Marker appended to edited messages
            realText += "~!@#_EDIT_TAG_~!@#";
        }
        contentText.setText(realText);
    }

    /**
     * Shows the created time and the feed content from BinderFlowUtil.getFeedContent, applying the
     * optional line limit and ellipsize.
     */
    private void bindTextWithTime(Feed tf) {
        if (createdTimeText != null) {
            createdTimeText.setText(TimeFormatter.formatTime(tf.getTimestamp()));
        }
        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }
            contentText.setText(BinderFlowUtil.getFeedContent(tf));
        }
    }

    /**
     * Shows the feed content, and for feed type 1200 may additionally reveal quoteText with the
     * signee's message.
     */
    private void bindQuote(Feed tf) {
        if (createdTimeText != null) {
            createdTimeText.setText(TimeFormatter.formatTime(tf.getTimestamp()));
        }
        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }
            // This local String only lives inside this if-block. The quoteText used further down
            // is the TextView field.
            String quoteText = BinderFlowUtil.getFeedContent(tf);
            // Null or empty content is written as an empty string, so the view never shows stale
            // text.
            contentText.setText(TextUtils.isEmpty(quoteText) ? "" : quoteText);
        }

        // The quote appears only when all of these hold: type 1200, a signature file with status
        // 40, at least one signee, and a non-empty message on the signee submission. Otherwise
        // quoteText stays hidden from bindData.
        if (tf.getFeedType() == 1200) {
            Binder2 signatureFile = tf.getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 40) {
                if (signatureFile.getSignees() != null && !signatureFile.getSignees().isEmpty()) {
                    Submission wfAttachment = tf.getFeedSignatureSignee();
                    String message = wfAttachment != null ? wfAttachment.getMessage() : null;
                    if (quoteText != null && !TextUtils.isEmpty(message)) {
                        quoteText.setVisibility(View.VISIBLE);
                        // The message is wrapped in typographic quotes, e.g. ok becomes “ok”.
                        quoteText.setText(String.format("“%s”", message));
                    }
                }
            }
        }
    }

    /**
     * Same as bindTextWithTime, except the text comes from getTransFeedContent.
     */
    private void bindSummary(Feed tf) {
        if (createdTimeText != null) {
            createdTimeText.setText(TimeFormatter.formatTime(tf.getTimestamp()));
        }
        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }
            contentText.setText(BinderFlowUtil.getTransFeedContent(tf));
        }
    }

    /**
     * Fills the avatar, then lets the AudioItemViewHolder bind the whole record, not just the
     * feed.
     */
    private void bindFileFeed(FeedRecord record) {
        bindAvatar(record.getFeed());
        if (statusHelper != null) {
            statusHelper.bind(record);
        }
    }

    /**
     * Sets the type icon, adjusts colours and optional detail or reaction views per feed type,
     * then writes the feed content into titleText.
     */
    private void bindSystemFeed(Feed binderFeed) {
        if (binderFeed == null)
            return;

        bindIcon(binderFeed);
        int feedType = binderFeed.getFeedType();

        // Type 610 colours the title with the error colour. Other types do not set the title
        // colour here.
        if (feedType == 610) {
            if (titleText != null) {
                titleText.setTextColor(ThemeColors.getViewColor(titleText, ColorRes.textError));
            }
        } else if (feedType == 1200) {
            Binder2 signatureFile = binderFeed.getFeedSignatureFile();
            // For type 1200 without a signature file, the method returns before the title text is
            // written.
            if (signatureFile == null)
                return;

            // With status 40, detailText shows the signee's message through the feedStatusFormat
            // string, or is hidden when the message is empty. If detailText or the signee is null,
            // nothing changes and detailText stays hidden from bindData.
            if (signatureFile.getStatus() == 40) {
                Submission signeeWfAttach = binderFeed.getFeedSignatureSignee();
                if (detailText != null && signeeWfAttach != null) {
                    String signeeMsg = signeeWfAttach.getMessage();
                    if (!TextUtils.isEmpty(signeeMsg)) {
                        detailText.setText(AppContext.getString(StringRes.feedStatusFormat, signeeMsg));
                        detailText.setVisibility(View.VISIBLE);
                    } else {
                        detailText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (feedType == 804) {
            // Type 804 re-shows the reaction container that bindData hid for this branch.
            if (reactionContainer != null) {
                reactionContainer.setVisibility(View.VISIBLE);
            }
        }

        String content = BinderFlowUtil.getFeedContent(binderFeed);
        if (titleText != null) {
            titleText.setText(content);
        }
    }

    /**
     * Writes the feed content into the title, then reuses bindStatus for the avatar, action text
     * and status indicators.
     */
    private void bindTitle(Feed binderFeed) {
        if (binderFeed == null)
            return;

        String content = BinderFlowUtil.getFeedContent(binderFeed);
        if (titleText != null) {
            titleText.setText(content);
        }

        bindStatus(binderFeed);
    }

    /**
     * Identical in effect to bindTextWithTime: created time plus feed content, with the optional
     * line limit and ellipsize.
     */
    private void bindPlainText(final Feed binderFeed) {
        if (createdTimeText != null) {
            createdTimeText.setText(TimeFormatter.formatTime(binderFeed.getTimestamp()));
        }
        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }
            contentText.setText(BinderFlowUtil.getFeedContent(binderFeed));
        }
    }

    /**
     * Wires reactionView only when the conversation feature is enabled, otherwise hides it.
     * Listeners are set again on every bind, so they always go through this holder's current tag.
     */
    private void bindReactions(Feed binderFeed) {
        if (reactionView == null || binderFeed == null)
            return;

        if (BinderUtil.isConversationFeatureEnabled()) {
            reactionView.setVisibility(View.VISIBLE);
            // The tag is what the onNewReaction, onReactionClick and onReactionLongClick callbacks
            // later cast to FeedInfo.
            reactionView.setTag(binderFeed);
            reactionView.setReactions(binderFeed.getAllReactions());
            reactionView.setOnNewReaction(s -> onNewReaction(s));
            reactionView.setOnReactionClick((s, b) -> onReactionClick(s, b));
            reactionView.setOnReactionLongClick((s, l) -> onReactionLongClick(s, l));
        } else {
            reactionView.setVisibility(View.GONE);
        }
    }

    /**
     * Adapts the reaction view's Kotlin callback to the Java listener. The reaction string itself
     * is not forwarded.
     */
    private Unit onNewReaction(String reaction) {
        if (reactionListener != null) {
            reactionListener.onNewReaction((FeedInfo) reactionView.getTag());
        }
        return null;
    }

    /**
     * Forwards the tapped reaction and whether it was added, together with the tagged feed.
     */
    private Unit onReactionClick(String reaction, Boolean isAdded) {
        if (reactionListener != null) {
            reactionListener.onReactionClick((FeedInfo) reactionView.getTag(), reaction, isAdded);
        }
        return null;
    }

    /**
     * Forwards the reaction and the ids of the users who gave it, for a long press.
     */
    private Unit onReactionLongClick(String reaction, List<String> userIds) {
        if (reactionListener != null) {
            reactionListener.onReactionLongClick((FeedInfo) reactionView.getTag(), reaction, userIds);
        }
        return null;
    }

    /**
     * Maps feed types to an icon. Some groups keep their drawable's own colours (tint false), and
     * the rest are tinted with the secondary text colour. For example, 262 gets feedType104Icon
     * untinted and 270 gets feedType240Icon tinted.
     */
    private void bindIcon(Feed binderFeed) {
        int resId = 0;
        boolean tint = true;

        switch (binderFeed.getFeedType()) {
            case 104:
            case 262:
            case 611:
                tint = false;
                resId = DrawableIds.feedType104Icon;
                break;
            case 230:
            case 271:
                tint = false;
                resId = DrawableIds.feedType230Icon;
                break;
            case 240:
            case 270:
                resId = DrawableIds.feedType240Icon;
                break;
            case 606:
            case 1206:
            case 1231:
                tint = false;
                resId = DrawableIds.feedType606Icon;
                break;
            case 800:
            case 802:
                resId = DrawableIds.feedType800Icon;
                break;
            case 801:
                resId = DrawableIds.feedType801Icon;
                break;
            case 803:
                resId = DrawableIds.feedType803Icon;
                break;
            case 804:
                resId = DrawableIds.feedType804Icon;
                break;
            case 805:
                resId = DrawableIds.feedType805Icon;
                break;
            case 806:
                resId = DrawableIds.feedType806Icon;
                break;
            default:
                break;
        }

        // For unlisted types resId stays 0, so the icon view is left as it was.
        if (iconView != null && resId != 0) {
            iconView.setImageResource(resId);
            if (tint) {
                iconView.setColorFilter(ThemeColors.getViewColor(iconView, ColorRes.textSecondary));
            } else {
                iconView.clearColorFilter();
            }
        }
    }

    private void bindStatus(Feed binderFeed) {
        bindAvatar(binderFeed);

        BinderReference filesView = null;
        boolean deleted = false;
        if (binderFeed.getFeedType() == 606) {
            filesView = binderFeed.getTodoReference();

        } else if (binderFeed.getFeedType() == 1206) {
            filesView = binderFeed.getSignatureReference();
        } else if (binderFeed.getFeedType() == 1231) {
            filesView = binderFeed.getTransactionReference();
        }

        // The status text is written only when non-empty. Otherwise actionText keeps its previous
        // content. Other feed types have no reference, so deleted stays false.
        if (filesView != null) {
            deleted = filesView.isDeleted();
            String status = WorkflowUtil.getTitleText(filesView);
            if (actionText != null && !TextUtils.isEmpty(status)) {
                actionText.setText(status);
            }
        }

        // Server feeds show the status icon. Any other feed shows the progress bar instead.
        if (binderFeed.isServerFeed()) {
            if (statusIcon != null) {
                statusIcon.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (statusIcon != null) {
                statusIcon.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // A deleted reference shows the badge, highlights the action text and hides reactions,
        // overriding what bindReactions set earlier in bindData.
        if (deleted) {
            if (badgeView != null) {
                badgeView.setVisibility(View.VISIBLE);
            }
            if (actionText != null) {
                actionText.setTextColor(ThemeColors.getViewColor(actionText, ColorRes.textHighlight));
            }
            if (reactionView != null) {
                reactionView.setVisibility(View.GONE);
            }
        } else {
            if (badgeView != null) {
                badgeView.setVisibility(View.GONE);
            }
            if (actionText != null) {
                actionText.setTextColor(ThemeColors.getViewColor(actionText, ColorRes.textSecondary));

                // setForceDarkAllowed exists only from API level 29, so older devices skip the
                // call.
                if (Build.VERSION.SDK_INT >= 29) {
                    actionText.setForceDarkAllowed(false);
                }
            }
        }
    }

    /**
     * Receives clicks from playButton and actionText. record is null when the clicked view's tag
     * is not a FeedRecord.
     */
    public interface OnFeedItemClickListener {
        void onPlayClick(View view, FeedRecord record);

        void onActionClick(View view, FeedRecord record);
    }

    /**
     * Receives reaction events with the feed stored in reactionView's tag.
     */
    public interface OnReactionListener {
        void onReactionLongClick(FeedInfo binderFeed, String reaction, List<String> userIds);

        void onReactionClick(FeedInfo binderFeed, String reaction, boolean isAdded);

        void onNewReaction(FeedInfo binderFeed);
    }

    /**
     * Row taps are not handled here. Only the child views wired in the constructor report clicks.
     */
    @Override
    public void onItemClick(View view, int dataIndex) {

    }

    @Override
    public void onClick(View clickView) {
        // Each clickable child carries its own tag: actionText is tagged in bindData, and
        // actionButton only in the system-feed branch. playButton is not tagged in this class.
        Object tag = clickView.getTag();
        FeedRecord record = null;
        if (tag instanceof FeedRecord) {
            record = (FeedRecord) tag;
        }

        int viewId = clickView.getId();
        if (viewId == ViewIds2.playButton) {
            if (feedItemClickListener != null) {
                feedItemClickListener.onPlayClick(clickView, record);
            }
        } else if (viewId == ViewIds2.actionText) {
            if (feedItemClickListener != null) {
                feedItemClickListener.onActionClick(clickView, record);
            }
        } else if (viewId == ViewIds2.actionButton && record != null) {
            playMeetRecording(record.getFeed());
        }
    }

    /**
     * Opens the feed's session recording URL in the media viewer. A null feed or a null URL is
     * logged and opens nothing.
     */
    private void playMeetRecording(Feed binderFeed) {
        if (binderFeed == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, binderFeed is null");
            return;
        }

        String recordUrl = binderFeed.getSessionRecordingUrl();
        if (recordUrl == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
            return;
        } else {
            Log.d(TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
        }

        // The application context is used instead of the row view's context.
        FragmentNavigator.openMediaUrl(AppContext.getContext(), recordUrl);
    }
}
