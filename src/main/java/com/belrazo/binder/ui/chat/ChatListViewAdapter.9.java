package com.belrazo.binder.ui.chat;

import listener.ChatListener;

import app.chat.ChatController;

import adapter.BaseRecyclerAdapter;

import theme.ThemeManager;

import richtext.ClickCallbacks;
import richtext.LinkInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.ColorRes;
import app.res.Placeholders;
import app.res.ViewIds2;
import app.res.LayoutRes;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.actionobject.AudioItemViewHolder;
import app.color.ThemeColors;
import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.TodoItem;

import app.util2.AdapterUtil;
import app.util2.BinderUtil;

import contact.FeedRecord;

/**
 * Builds one row view per FeedRecord. This adapter is itself the click and long-click listener for
 * most tappable parts of every row, so its onClick and onLongClick have to tell those views apart.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Matches the scheme built by String.format, followed by "://" and any run of non-whitespace,
     * so a match stops at the first space. The pattern is compiled once for the class.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", new Object[]{"belrazo"}));

    private ActionListener listener;

    protected ChatController chatController;
    private List<Boolean> selectionStates;

    private boolean highlighted = false;

    public interface ActionListener {
        void onAction(Feed record);

        void onActionWithList(Feed record, String field, List<String> list);

        void onActionWithFlag(Feed feed, String field, boolean isSet);

        void onItemAction(ActionType actionType, FeedRecord feedRecord, View view, Object object);
    }

    private Context context;
    protected BinderData binderData;

    /**
     * Both colours are read once when the adapter is constructed; a theme change after that is not
     * seen by an existing adapter.
     */
    private int ownBubbleColor = ThemeManager.getInstance().getBubbleColor();
    private int accentColor = ThemeManager.getInstance().getAccentColor();

    /**
     * These colours and sizes start at 0, which as an ARGB colour is fully transparent, until
     * something assigns them.
     */
    private int mActiveTextColor = 0;
    private int fileColor = 0;
    private int mTintColor = 0;
    private int mineSubtitleColor = 0;
    private int otherTintColor = 0;
    private int defaultColor = 0;
    private int headerColor = 0;
    private int sideMargin = 0;
    private int disabledColor = 0;
    private int incomingSelfColor = 0;
    private int incomingOtherColor = 0;
    private int fileColor2 = 0;
    private int lineSpacing = 0;
    private int highlightColor = 0;
    private BitmapDrawable actionDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable bottomDrawable;
    private BitmapDrawable bubbleDrawable;
    private Bitmap avatarBitmap;
    private Bitmap cachedBitmap2;
    private Bitmap cachedBitmap3;
    private Bitmap cachedBitmap4;
    private BitmapDrawable cachedDrawable3;
    private BitmapDrawable cachedDrawable6;
    private BitmapDrawable cachedDrawable8;
    private BitmapDrawable cachedDrawable10;

    /**
     * A HashMap is not synchronized, so these tasks should only be touched from one thread.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    private int avatarSize = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * construction must happen on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();
    private ChatListener dateFormatter;
    private BaseObject attachmentInfo;
    private ColorFilter colorFilter;

    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    // Inflates the row layout for the item's view type and wires its click handling.
    @Override // adapter.BaseRecyclerAdapter
    protected View createItemView(Context context, int position, ViewGroup parent, int viewType) {
        View view;
        // The record is fetched by position, so position must be valid for the current data when
        // the view is created.
        FeedRecord item = getItem(position);
        GradientDrawable gradientDrawable = null;
        // A fresh holder per row. Each case fills only the fields its layout has, and every other
        // field stays null.
        ChatItemViewHolder data2 = new ChatItemViewHolder();
        // The row kind comes from the record's own getViewType(), not from the viewType argument,
        // so the layout always follows the record at this position even if the two values
        // disagree. Codes that share a case (2/24/25, 3/20/21/23, 5/8/12, 11/22/32, 31/33/34/35)
        // share one layout pair. Any code without a case, such as 4, 17 or 27, falls to the
        // default and gets a blank View.
        switch (item.getViewType()) {
            case 0:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.quoteMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.quoteOther, null);
                }
                // menuButton must exist in both quote layouts; its taps go to this adapter's
                // onClick.
                view.findViewById(ViewIds2.menuButton).setOnClickListener(this);
                // The quote holder is created and coloured for this row before findViews fills the
                // shared holder fields.
                applyColorToPicker(item, data2.quoteView = new AudioItemViewHolder(view));
                findViews(data2, view);
                View vg = data2.rootView;
                if (vg != null) {
                    vg.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    // The background of the row's root must be a GradientDrawable or this cast
                    // throws ClassCastException; a null background passes through as null. Every
                    // bubble case below captures the drawable the same way.
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 1:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.textMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.textOther, null);
                }
                data2.contentText = (FlexibleRichTextView) view.findViewById(ViewIds2.messageText);
                // The text kinds take the full bubble maximum width, with no inset subtracted.
                data2.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth));
                data2.contentText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        // The record is read from the text view's tag when the event fires rather
                        // than captured at creation, so a recycled row reports the record bound to
                        // it last. A missing tag, or one that is not a FeedRecord, sends nothing,
                        // yet the press is still consumed because the method returns true.
                        Object tag = data2.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, data2.contentText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        // A null tag skips the listener. The 0 passed as the action object
                        // autoboxes to an Integer.
                        FeedRecord record = (FeedRecord) data2.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) data2.contentText.getTag();
                        // Taps on the body text are ignored when the feed owner is channel-bound
                        // or the record is not accessible. getFeed() must be non-null here,
                        // because it is dereferenced before either test.
                        if (record != null && !BinderUtil.isChannelBound(record.getFeed().getOwner()) && record.isAccessible()) {
                            final ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(actionType, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                // Mention highlighting is off; links and inline images are clickable and routed
                // through the callback. A long press on the view itself also goes to this adapter.
                data2.contentText.setNeedHighLightMentionMe(false);
                data2.contentText.setLinkClickable(true);
                data2.contentText.setOnViewClickListener(callback);
                data2.contentText.setOnLongClickListener(this);
                data2.contentText.setImgClickable(true);
                applyTextColor(item, data2.contentText);
                data2.cardLayout = (ConstraintLayout) view.findViewById(ViewIds2.cardLayout);
                data2.contentLayout = (ConstraintLayout) view.findViewById(ViewIds2.contentLayout);
                data2.bottomLayout = (ConstraintLayout) view.findViewById(ViewIds2.bottomLayout);
                data2.secondaryTitleText = (AppCompatTextView) view.findViewById(ViewIds2.secondaryTitle);
                data2.secondarySubtitleText = (AppCompatTextView) view.findViewById(ViewIds2.secondarySubtitle);
                data2.tertiaryText = (AppCompatTextView) view.findViewById(ViewIds2.tertiaryText);
                data2.pinIcon = (ImageView) view.findViewById(ViewIds2.pinIcon);
                data2.muteIcon = (ImageView) view.findViewById(ViewIds2.muteIcon);
                data2.starIcon = (ImageView) view.findViewById(ViewIds2.starIcon);
                data2.uploadBar = (ProgressBar) view.findViewById(ViewIds2.uploadBar);
                findViews(data2, view);
                View vg2 = data2.rootView;
                if (vg2 != null) {
                    vg2.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 2:
            case 24:
            case 25:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.linkMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.linkOther, null);
                }
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIconLarge);
                data2.playIcon.setOnClickListener(this);
                data2.playIcon.setOnLongClickListener(this);
                data2.linkText = (TextView) view.findViewById(ViewIds2.linkText);
                data2.linkText.setOnClickListener(this);
                data2.linkText.setOnLongClickListener(this);
                data2.extraText = (TextView) view.findViewById(ViewIds2.extraText);
                data2.bodyText = (FlexibleRichTextView) view.findViewById(ViewIds2.bodyText);
                // Body text is limited to the bubble maximum less 25dp. For example, a 600px
                // maximum at density 2.0 leaves 600 − 50 = 550px. The plain text kinds 1 and 29
                // use the full maximum instead.
                data2.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                data2.bodyText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback2 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = data2.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, data2.bodyText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) data2.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) data2.bodyText.getTag();
                        if (record != null && !BinderUtil.isChannelBound(record.getFeed().getOwner()) && record.isAccessible()) {
                            if (record.getFeed().isTodoFeed()) {
                                final TodoItem item = record.getFeed().getTodo();
                                final ActionType actionType = ActionType.TODO;
                                final FeedRecord editId = record;
                                if (!(ChatListViewAdapter.this.listener == null || item == null)) {
                                    ChatListViewAdapter.this.listener.onItemAction(actionType, editId, v, item);
                                    return;
                                }
                                return;
                            }
                            final ActionType actionType2 = ActionType.FLOW_SHOW_KEYBOARD;
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(actionType2, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                data2.bodyText.setNeedHighLightMentionMe(false);
                data2.bodyText.setLinkClickable(true);
                data2.bodyText.setOnViewClickListener(callback2);
                data2.bodyText.setOnLongClickListener(this);
                data2.bodyText.setImgClickable(true);
                data2.noteText = (TextView) view.findViewById(ViewIds2.noteText);
                data2.infoLayout = (LinearLayout) view.findViewById(ViewIds2.infoLayout);
                view.findViewById(ViewIds2.menuButton).setOnClickListener(this);
                data2.bodyContainer = (ViewGroup) view.findViewById(ViewIds2.bodyContainer);
                data2.bodyContainer.setOnClickListener(this);
                data2.bodyContainer.setOnLongClickListener(this);
                data2.durationText = (TextView) view.findViewById(ViewIds2.durationText);
                data2.assigneeText = (TextView) view.findViewById(ViewIds2.assigneeText);
                data2.statusImage = (ImageView) view.findViewById(ViewIds2.statusImage);
                data2.quoteView = new AudioItemViewHolder(view);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                data2.commentPreview = (PositionCommentPreview) view.findViewById(ViewIds2.commentPreview);
                data2.commentPreview.setOnClickListener(this);
                data2.commentPreview.setOnLongClickListener(this);
                applyTextColors2(item, data2);
                findViews(data2, view);
                View vg3 = data2.rootView;
                if (vg3 != null) {
                    vg3.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                view = View.inflate(parent.getContext(), LayoutRes.dateHeader, null);
                data2.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                data2.authorText = (TextView) view.findViewById(ViewIds2.authorText);
                applyNameTextColor(item, data2);
                break;
            case 5:
            case 8:
            case 12:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.mediaMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.mediaOther, null);
                }
                data2.loadingProgress = (ProgressBar) view.findViewById(ViewIds2.loadingProgress);
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                data2.playIcon.setOnClickListener(this);
                data2.playIcon.setOnLongClickListener(this);
                data2.typeIcon = (ImageView) view.findViewById(ViewIds2.typeIcon);
                data2.typeIcon.setOnClickListener(this);
                data2.moreIcon = (ImageView) view.findViewById(ViewIds2.moreIcon);
                ImageView imageView = data2.moreIcon;
                // moreIcon is optional in the media layouts, but dueText is used directly and must
                // be present in both.
                if (imageView != null) {
                    imageView.setOnClickListener(this);
                }
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                data2.dueText = (TextView) view.findViewById(ViewIds2.dueText);
                // The due text is drawn at 60% opacity.
                data2.dueText.setAlpha(0.6f);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                applyIncomingTextColor(item, data2);
                findViews(data2, view);
                View vg4 = data2.rootView;
                if (vg4 != null) {
                    vg4.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 6:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.pinMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.pinOther, null);
                }
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.quoteText);
                data2.subtitleText.setOnClickListener(this);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                applyTextColor(item, data2.subtitleText);
                findViews(data2, view);
                View vg5 = data2.rootView;
                if (vg5 != null) {
                    vg5.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 7:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.eventMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.eventOther, null);
                }
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                data2.playIcon.setOnClickListener(this);
                data2.playIcon.setOnLongClickListener(this);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.nameText);
                data2.nameText = (TextView) view.findViewById(ViewIds2.descriptionText);
                data2.commentCountText = (TextView) view.findViewById(ViewIds2.commentCountText);
                applyTextColors(item, data2);
                findViews(data2, view);
                View vg6 = data2.rootView;
                if (vg6 != null) {
                    vg6.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 9:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.formMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.formOther, null);
                }
                data2.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.emailText);
                data2.nameText = (TextView) view.findViewById(ViewIds2.editedText);
                // actionButton and rightContainer get listeners without null checks, so both form
                // layouts must contain them.
                data2.actionButton = (MaterialButton) view.findViewById(ViewIds2.actionButton);
                data2.actionButton.setOnClickListener(this);
                data2.sizeText = (TextView) view.findViewById(ViewIds2.sizeText);
                data2.dateText = (TextView) view.findViewById(ViewIds2.dateText);
                data2.mediaContainer = (ViewGroup) view.findViewById(ViewIds2.nameTime);
                data2.commentContainer = (ViewGroup) view.findViewById(ViewIds2.commentContainer);
                data2.checkIcon = (ImageView) view.findViewById(ViewIds2.avatarView);
                data2.rightContainer = (LinearLayout) view.findViewById(ViewIds2.infoRow);
                data2.rightContainer.setOnClickListener(this);
                data2.attachmentContainer = (ViewGroup) view.findViewById(ViewIds2.footerContainer);
                data2.thumbnailImage = (ImageView) view.findViewById(ViewIds2.statusIcon);
                data2.pageText = (TextView) view.findViewById(ViewIds2.sizeLabel);
                data2.countText = (TextView) view.findViewById(ViewIds2.pageText);
                data2.spacer = (Space) view.findViewById(ViewIds2.spacer);
                findViews(data2, view);
                View vg7 = data2.rootView;
                if (vg7 != null) {
                    vg7.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                }
                // These two lines run whether or not rootView was found, so pageText and
                // thumbnailImage must exist in both form layouts.
                data2.pageText.setTextColor(this.avatarSize);
                data2.thumbnailImage.setColorFilter(this.colorFilter);
                break;
            case 10:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.audioMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.audioOther, null);
                }
                data2.titleText = (TextView) view.findViewById(ViewIds2.headerText);
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                data2.playIcon.setOnClickListener(this);
                data2.playIcon.setOnLongClickListener(this);
                data2.expandIcon = (ImageView) view.findViewById(ViewIds2.expandIcon);
                // The audio row has a single action view, kept in a one-element array.
                data2.actionViews = new View[1];
                data2.actionViews[0] = view.findViewById(ViewIds2.actionViews);
                data2.bodyContainer = (LinearLayout) view.findViewById(ViewIds2.linearBody);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                findViews(data2, view);
                View vg8 = data2.rootView;
                if (vg8 != null) {
                    vg8.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 11:
            case 22:
            case 32:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.transactionMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.transactionOther, null);
                }
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                data2.timeText = (TextView) view.findViewById(ViewIds2.timeText);
                data2.statusIcon = (ImageView) view.findViewById(ViewIds2.statusIconImage);
                data2.descriptionText = (FlexibleRichTextView) view.findViewById(ViewIds2.description);
                data2.statusText = (TextView) view.findViewById(ViewIds2.statusText);
                data2.replyCountText = (TextView) view.findViewById(ViewIds2.replyCountText);
                // A tap on the reply count goes to this adapter's onClick.
                data2.replyCountText.setOnClickListener(this);
                data2.replyCountText.setBackgroundColor(this.avatarSize);
                data2.reactionBar = view.findViewById(ViewIds2.reactionBar);
                data2.selectionOverlay = view.findViewById(ViewIds2.selectionOverlay);
                data2.transactionProgress = (TransactionProgressView) view.findViewById(ViewIds2.transactionProgress);
                data2.amountText = (TextView) view.findViewById(ViewIds2.amountText);
                data2.currencyText = (TextView) view.findViewById(ViewIds2.currencyText);
                data2.statusArrow = (ImageView) view.findViewById(ViewIds2.statusArrow);
                data2.durationText = (TextView) view.findViewById(ViewIds2.durationView);
                data2.sizeLabelText = (TextView) view.findViewById(ViewIds2.sizeLabelView);
                data2.previewImage = (ImageView) view.findViewById(ViewIds2.previewImage);
                data2.separatorView = view.findViewById(ViewIds2.separator);
                // The status icon's background is cleared only on API 29 or later while in dark
                // mode. On older releases isDarkMode is never called, because the &&
                // short-circuits.
                if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(this.context)) {
                    data2.statusIcon.setBackground(null);
                }
                // Here findViews runs after the type-specific lookups and before the rich-text
                // setup. The row gets its click listeners but no GradientDrawable is captured, so
                // the drawable tag stays null for these kinds.
                findViews(data2, view);
                View vg9 = data2.rootView;
                if (vg9 != null) {
                    vg9.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                }
                data2.descriptionText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                data2.descriptionText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback3 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = data2.descriptionText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, data2.descriptionText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) data2.descriptionText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) data2.descriptionText.getTag();
                        if (record != null && !BinderUtil.isChannelBound(record.getFeed().getOwner()) && record.isAccessible()) {
                            if (record.getFeed().isTodoFeed()) {
                                final TodoItem item = record.getFeed().getTodo();
                                final ActionType actionType = ActionType.TODO;
                                final FeedRecord editId = record;
                                if (!(ChatListViewAdapter.this.listener == null || item == null)) {
                                    ChatListViewAdapter.this.listener.onItemAction(actionType, editId, v, item);
                                    return;
                                }
                                return;
                            }
                            final ActionType actionType2 = ActionType.FLOW_SHOW_KEYBOARD;
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(actionType2, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                data2.descriptionText.setNeedHighLightMentionMe(false);
                data2.descriptionText.setLinkClickable(true);
                data2.descriptionText.setOnViewClickListener(callback3);
                data2.descriptionText.setOnLongClickListener(this);
                data2.descriptionText.setImgClickable(true);
                break;
            case 13:
                // Built from the method's context parameter, whereas the default row uses the
                // adapter's stored context.
                view = new ProgressBar(context);
                break;
            case 14:
                view = View.inflate(parent.getContext(), LayoutRes.systemMessage, null);
                data2.label2Text = (TextView) view.findViewById(ViewIds2.label2);
                data2.label1Text = (TextView) view.findViewById(ViewIds2.label1);
                data2.actionText = (TextView) view.findViewById(ViewIds2.actionText);
                data2.badgeText = (TextView) view.findViewById(ViewIds2.badgeText);
                data2.actionText.setOnClickListener(this);
                data2.divider = view.findViewById(ViewIds2.divider);
                data2.headerContainer = (ViewGroup) view.findViewById(ViewIds2.headerContainer);
                break;
            case 15:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.callMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.callOther, null);
                }
                data2.bodyText = (FlexibleRichTextView) view.findViewById(ViewIds2.bodyText);
                data2.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                data2.bodyText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback4 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) data2.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = data2.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, data2.bodyText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) data2.bodyText.getTag();
                        if (record != null && !BinderUtil.isChannelBound(record.getFeed().getOwner()) && record.isAccessible()) {
                            final ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(actionType, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                data2.bodyText.setNeedHighLightMentionMe(false);
                data2.bodyText.setLinkClickable(true);
                data2.bodyText.setOnViewClickListener(callback4);
                data2.bodyText.setOnLongClickListener(this);
                data2.bodyText.setImgClickable(true);
                data2.commentPreview = (PositionCommentPreview) view.findViewById(ViewIds2.commentPreviewAlt);
                data2.commentPreview.setOnClickListener(this);
                data2.commentPreview.setOnLongClickListener(this);
                applyTimeTextColor(item, data2);
                findViews(data2, view);
                View vg10 = data2.rootView;
                if (vg10 != null) {
                    vg10.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 16:
                view = View.inflate(parent.getContext(), LayoutRes.typing, null);
                break;
            case 18:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.feedMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.feedOther, null);
                }
                data2.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                applyTextColor(item, data2.titleText);
                findViews(data2, view);
                View vg11 = data2.rootView;
                if (vg11 != null) {
                    vg11.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 19:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.unknownMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.unknownOther, null);
                }
                data2.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                findViews(data2, view);
                // Unlike the other bubble kinds, rootView is used here without a null check, so
                // findViews must set it for both unknown-item layouts.
                gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                break;
            case 26:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.signMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.signOther, null);
                }
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                data2.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                applyTextColor(item, data2.subtitleText);
                findViews(data2, view);
                View vg12 = data2.rootView;
                if (vg12 != null) {
                    vg12.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 28:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.personMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.personOther, null);
                }
                data2.avatarView = (MXAvatarImageView) view.findViewById(ViewIds2.avatarImage);
                data2.readStatusText = (TextView) view.findViewById(ViewIds2.readStatusText);
                data2.editedText = (TextView) view.findViewById(ViewIds2.editedTextAlt);
                data2.editedText.setTextColor(this.avatarSize);
                TextView textView = data2.editedText;
                if (textView != null) {
                    textView.setOnClickListener(this);
                }
                data2.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                data2.progressIndicator = (CircularProgressIndicator) view.findViewById(ViewIds2.progressIndicator);
                findViews(data2, view);
                View vg13 = data2.rootView;
                if (vg13 != null) {
                    vg13.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) data2.rootView.getBackground();
                    break;
                }
                break;
            case 29:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.browseMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.browseOther, null);
                }
                data2.contentText = (FlexibleRichTextView) view.findViewById(ViewIds2.messageText);
                data2.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth));
                data2.contentText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback5 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        if (ChatListViewAdapter.this.listener != null) {
                            // This long press reports the record captured when the view was
                            // created, not the view's tag, unlike the long-press handlers of the
                            // other rich-text kinds.
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, item, data2.contentText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) data2.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) data2.contentText.getTag();
                        // No channel-bound check is made for this kind. An inaccessible record
                        // does nothing; a null record passes this test but is dropped by the
                        // non-null check below. The action sent is FLOW rather than
                        // FLOW_SHOW_KEYBOARD.
                        if (record == null || record.isAccessible()) {
                            final ActionType actionType = ActionType.FLOW;
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null && finalRecord != null) {
                                ChatListViewAdapter.this.listener.onItemAction(actionType, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                data2.contentText.setNeedHighLightMentionMe(false);
                data2.contentText.setLinkClickable(true);
                data2.contentText.setOnViewClickListener(callback5);
                data2.contentText.setOnLongClickListener(this);
                data2.contentText.setImgClickable(true);
                applyTextColor(item, data2.contentText);
                data2.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                data2.nameText = (TextView) view.findViewById(ViewIds2.description);
                data2.statusText = (TextView) view.findViewById(ViewIds2.statusText);
                data2.replyCountText = (TextView) view.findViewById(ViewIds2.replyCountText);
                data2.replyCountText.setOnClickListener(this);
                data2.replyCountText.setBackgroundColor(this.avatarSize);
                data2.reactionBar = view.findViewById(ViewIds2.reactionBar);
                data2.selectionOverlay = view.findViewById(ViewIds2.selectionOverlay);
                data2.transactionProgress = (TransactionProgressView) view.findViewById(ViewIds2.transactionProgress);
                data2.amountText = (TextView) view.findViewById(ViewIds2.amountText);
                data2.currencyText = (TextView) view.findViewById(ViewIds2.currencyText);
                data2.statusLayout = (LinearLayout) view.findViewById(ViewIds2.linkLayout);
                data2.statusArrow = (ImageView) view.findViewById(ViewIds2.statusArrow);
                data2.statusLayout = (LinearLayout) view.findViewById(ViewIds2.linkLayout);
                data2.transactionStatus = (TransactionStatusView2) view.findViewById(ViewIds2.transactionStatus);
                findViews(data2, view);
                View vg14 = data2.rootView;
                if (vg14 != null) {
                    vg14.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                    break;
                }
                break;
            case 30:
                // The meeting layout is chosen by hasExpandedLayout, not by isMine. This kind gets
                // no click or long-click listeners from this method.
                if (hasExpandedLayout(item)) {
                    view = View.inflate(parent.getContext(), LayoutRes.meetMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.meetOther, null);
                }
                data2.actionsLayout = view.findViewById(ViewIds2.actionsLayoutRoot);
                data2.ownerText = (TextView) view.findViewById(ViewIds2.ownerText);
                findViews(data2, view);
                break;
            case 31:
            case 33:
            case 34:
            case 35:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.reactionMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.reactionOther, null);
                }
                data2.dateLabelText = (TextView) view.findViewById(ViewIds2.dateLabel);
                data2.badgeIcon = (ImageView) view.findViewById(ViewIds2.badgeIcon);
                data2.timeLabelText = (TextView) view.findViewById(ViewIds2.timeLabel);
                data2.stateText = (TextView) view.findViewById(ViewIds2.stateText);
                // rootView is looked up explicitly and given its click listeners before findViews
                // runs; no background drawable is captured for these kinds.
                data2.rootView = (ViewGroup) view.findViewById(ViewIds2.rootView);
                View vg15 = data2.rootView;
                if (vg15 != null) {
                    vg15.setOnClickListener(this);
                    data2.rootView.setOnLongClickListener(this);
                }
                findViews(data2, view);
                break;
            default:
                // Codes without a case get a blank View, so this method never returns null; the
                // blank row still carries the holder tag.
                view = new View(this.context);
                break;
        }
        // The two tags are the row's GradientDrawable and its holder. The drawable tag stays null
        // for date headers, the progress row, system messages, typing, kinds 11/22/32, 29 and 30,
        // the reaction kinds, the default row, and any bubble whose rootView was not found. Code
        // that reads this tag has to accept null.
        view.setTag(ViewIds2.drawableTag, gradientDrawable);
        view.setTag(ViewIds2.holderTag, data2);
        // Every row routes touches through handleItemTouch. If that returns true the touch is
        // consumed and the view's own click handling does not see it.
        view.setOnTouchListener((view2, motionEvent) -> handleItemTouch(view2, motionEvent));
        AdapterUtil.attachTo(this, view);
        return view;
    }

}
