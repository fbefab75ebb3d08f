package com.belrazo.binder.ui.chat;

import options.ChatListener;

import app.chat.ChatController;

import adapter.BaseRecyclerAdapter;

import theme.ThemeManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.StringRes;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import app.model2.BaseObject;
import app.model2.Feed;
import app.model2.BinderReference;
import app.model2.Document3;
import app.model2.Document2;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.MediaItem;
import app.model2.TaskEntity;
import model.Transaction;

import app.util2.BinderActionUtil;
import app.util2.TransactionMessages;
import app.util2.ImageLoader;
import app.util2.TimeFormatter;
import app.util2.DateFormatter;
import app.util2.TempFiles;
import app.util2.DisplayNameUtils;

import app.interactor.MyProfileInteractorImpl;

import app.core.ObjectCache;
import app.color.ThemeColors;
import app.feed.decision.FeedTextFactory2;
import app.feed.decision.IconKind;
import app.settings.ConfigManager;
import contact.FeedRecord;
import response.ViewResponse;
import core.AppContext;
import feature.FeatureToggles;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;

public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Callbacks the adapter raises for feed actions, option toggles, selection and per-item
     * actions. The adapter does not handle these itself.
     */
    public interface ActionListener {
        void onFeedAction(Feed feed, String action, List<String> values);

        void onFeedOption(Feed feed, String option, boolean enabled);

        void onFeedSelected(Feed feed);

        void onItemAction(ItemAction action, FeedRecord item, View view, Object extra);
    }

    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    public static final Pattern BELRAZO_LINK_PATTERN =
            Pattern.compile(String.format("%s://\\S*", "belrazo"));
    protected ChatItemViewHolder binderData;
    protected ChatController chatController;
    private BitmapDrawable cachedDrawable1, cachedDrawable3, cachedDrawable6,
            cachedDrawable8, cachedDrawable10;
    private BitmapDrawable bubbleDrawable, badgeDrawable, actionDrawable,
            avatarDrawable, bottomDrawable;
    private Bitmap cachedBitmap2, cachedBitmap3, cachedBitmap4;
    private Bitmap avatarBitmap;
    private List<Boolean> selectionStates;
    private ChatListener dateFormatter;
    private BoardUser binder;
    private ColorFilter colorFilter;
    private ActionListener listener;
    private int ownBubbleColor = ThemeManager.getInstance().getOwnBubbleColor();
    private int accentColor = ThemeManager.getInstance().getAccentColor();
    private int mActiveTextColor = 0;
    private int fileColor = 0;
    private int mTintColor = 0;
    private int mineSubtitleColor = 0;
    private int otherTintColor = 0;
    private int defaultColor = 0;
    private int headerColor = 0;
    private int dividerColor = 0;
    private int disabledColor = 0;
    private int incomingSelfColor = 0;
    private int incomingOtherColor = 0;
    private int fileColor2 = 0;
    private int lineSpacing = 0;
    private int highlightColor = 0;
    HashMap<String, AsyncTask> pendingTasks = new HashMap<String, AsyncTask>();
    private boolean highlighted = false;
    private int avatarSize = 0;
    private Context context;
    private Handler handler = new Handler();
    private BaseObject attachmentInfo;

    /**
     * binderData may be null. In that case no controller is looked up, the config colors are never
     * applied, and every color field stays 0, which the bind methods treat as "leave the layout
     * color".
     */
    public ChatListViewAdapter(Context context,
                               ChatItemViewHolder binderData) {
        super(context);
        this.context = context;
        avatarSize = ThemeManager.getInstance().getAvatarSize(this.context);
        colorFilter = ThemeManager.getInstance().getColorFilter(this.context);
        this.binderData = binderData;

        selectionStates = new ArrayList<Boolean>();

        if (binderData != null) {
            // The controller is shared through ObjectCache under the binder id. If no entry
            // exists, dateFormatter stays null and sharing falls back to the global config only.
            this.chatController = (ChatController) ObjectCache.getInstance().get(binderData.getId(),
                    "ChatController");
            if (null != this.chatController) {
                this.dateFormatter = chatController.getMemberList();
                applyConfigColors();
            }

            this.highlighted = this.binderData.isHighlighted();
        }
    }

    /**
     * Builds the title as the due-date prefix followed by the item name. The prefix is gray, the
     * [ICONTAG] placeholder is drawn as an icon, and the name is struck through when completed. If
     * the feed is not type 610 and has no flow, the title is only the prefix, formatted from a due
     * date of 0.
     */
    private void bindTitleSpans(ChatItemHolder vh, FeedRecord item) {

        Feed feed = item.getFeed();
        ItemKind itemKind = null;
        String attrString = "";
        long dueDate = 0;
        int titleLength = 0;
        boolean completed = false;

        if (feed.getFeedType() == 610) {
            TaskEntity todo = feed.getActivityTodo();
            attrString = todo.getName();
            itemKind = ItemKind.TODO;
            attrString = " [ICONTAG] " + attrString;
            dueDate = feed.getTodoDueDate();
            completed = feed.getActivityTodo().isCompleted();
            titleLength = todo.getName().length();
        } else {
            TaskEntity todo = feed.getFlow();

            if (todo != null) {
                attrString = todo.getName();
                itemKind = ItemKind.TODO;
                dueDate = feed.getFlowDueDate();
                completed = todo.isCompleted();
                titleLength = todo.getName().length();
                if (itemKind != null) {
                    attrString = " [ICONTAG] " + attrString;
                } else {
                    attrString = " " + attrString;
                }
            }
        }

        String createdString = context.getString(StringRes.dueDatePrefix,
                AndroidUtils.formatDateOnly(dueDate));
        String dateTitle = createdString + attrString;

        SpannableString ss = new SpannableString(dateTitle);

        // the [ICONTAG] placeholder is drawn as the item kind's icon
        if (itemKind != null) {
            Object span = this.createIconSpan(item, itemKind);
            // The icon span replaces only the placeholder characters, so the text around it keeps
            // its own spans.
            ss.setSpan(span, dateTitle.indexOf("[ICONTAG]"),
                    dateTitle.indexOf("[ICONTAG]") + "[ICONTAG]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // color for the date prefix
        int color = ThemeColors.getThemeColor(context, ColorRes.textColorSecondary, 0);
        // The gray span covers everything before attrString, i.e. the date prefix. For example,
        // with a 7-char prefix and attrString " [ICONTAG] Buy" (14 chars), dateTitle has 21 chars
        // and the span is 0..7.
        ss.setSpan(new ForegroundColorSpan(color), 0, dateTitle.length() - attrString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // strike through completed
        if (completed) {
            // attrString always ends with the name, so the last titleLength chars are exactly the
            // name. For a 3-char name in a 21-char title, the strike covers 18..21.
            ss.setSpan(new StrikethroughSpan(), dateTitle.length() - titleLength,
                    dateTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (vh.titleText != null) {
            vh.titleText.setMaxLines(2);
            vh.titleText.setText(ss);
        }
    }

    private void bindFileItem(ChatItemHolder vh, FeedRecord item, MediaItem mediaItem) {
        bindQuote(vh, item, mediaItem);
    }

    private void bindAttachmentAction(ChatItemHolder vh, FeedRecord item) {
        if (null == item) {
            return;
        }

        BinderReference user = item.getFeed().getSignatureReference();
        if (user != null) {
            bindSenderName(vh, user, user.isDeleted(), item.isActive());
        }
    }

    private void bindTodoHeader(FeedRecord item, ChatItemHolder vh) {
        Feed feed = item.getFeed();
        TaskEntity todo = feed.getTodo();
        String displayName = todo.getName();

        if (vh.linkText != null) {
            if (!TextUtils.isEmpty(displayName)) {
                vh.linkText.setText(displayName);
            } else {
                vh.linkText.setText("");
            }
        }

        if (vh.replyContainer != null) {
            vh.replyContainer.setVisibility(View.VISIBLE);
            vh.replyContainer.setBackground(null);
        }
        if (vh.playIcon != null) {
            vh.playIcon.setImageResource(DrawableIds.todoIcon);
            vh.playIcon.setVisibility(View.VISIBLE);
        }

        if (vh.noteText != null) {
            vh.noteText.setVisibility(View.VISIBLE);
            String name = DisplayNameUtils.getUserShortName(todo.getCreator());
            vh.noteText.setText(AppContext.getFormattedString(StringRes.createdBy, name));
        }
    }

    /**
     * Active rows use the active text and tint colors, others use the header and disabled colors.
     * A color of 0 means unset and is skipped, so the layout default stays.
     */
    private void applyColors(FeedRecord item, ChatItemHolder vh) {
        if (item == null || vh == null) {
            return;
        }

        int titleColor = 0;
        int disability = 0;
        if (item.isActive()) {
            titleColor = this.mActiveTextColor;
            disability = this.mTintColor;
        } else {
            titleColor = this.headerColor;
            disability = this.disabledColor;
        }

        if (vh.titleText != null && titleColor != 0) {
            vh.titleText.setTextColor(titleColor);
        }

        if (vh.expandIcon != null && disability != 0) {
            // The multiply color has zero RGB, so the icon's own RGB is dropped and replaced by
            // the tint, while its alpha, and so its shape, is kept.
            vh.expandIcon.setColorFilter(new LightingColorFilter(0xff000000, disability));
        }

        if (vh.bodyContainer != null && disability != 0) {
            ViewGroup container = vh.bodyContainer;
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Every child of bodyContainer must be a ViewGroup, as the inflated attachment
                // rows are. Any other child type fails this cast.
                ViewGroup attachmentSubView = (ViewGroup) vh.bodyContainer.getChildAt(i);
                AppCompatImageView imageIcon = (AppCompatImageView) attachmentSubView.findViewById(ViewIds2.attachmentIcon);
                if (imageIcon != null) {
                    imageIcon.setColorFilter(new LightingColorFilter(0xff000000, disability));
                }
            }
        }
    }

    private void bindAttachmentHeader(ChatItemHolder vh, FeedRecord item) {
        Feed feed = item.getFeed();
        MediaItem attachment = feed.getTodoComment();

        bindTodoHeader(item, vh);
        if (item.getFeed().getFeedType() == 605) {
            bindFileItem(vh, item, attachment);
        } else if (item.getFeed().getFeedType() == 606) {
            bindAttachedMessage(vh, item);
        }
    }

    private void updateWarningVisibility(ChatItemHolder vh, FeedRecord item) {
        if (vh.lockBadge != null) {
            // The badge is hidden for active rows and for status 10 regardless of any other
            // condition.
            if (item.isActive() || item.getStatus() == 10) {
                vh.lockBadge.setVisibility(View.GONE);
            } else {
                BoardUser actionBy = item.getFeed().getActor2();
                boolean online = shouldShowHeader2(getItemViewType(item));
                // All four conditions must hold for the badge to show. getActor2() must be
                // non-null on this path, because its group identity is read.
                if (online && FeatureToggles.getInstance()
                        .isEnabled(FeatureFlags.showLockBadge)
                        && MyProfileInteractorImpl.getInstance().isActive() && !actionBy.getGroupIdentity().equals(MyProfileInteractorImpl.getInstance().getAvatarUrl())) {
                    vh.lockBadge.setVisibility(View.VISIBLE);
                } else {
                    vh.lockBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindStatusText(ChatItemHolder vh, FeedRecord item, Context context) {

        Feed feed = item.getFeed();

        // Update time
        if (vh.stateText != null) {
            long sec = feed.getTimestamp();
            String text = DateFormatter.formatTimestamp(sec);
            vh.stateText.setText(text);
        }

        TaskEntity todo = feed.getTodo();
        if (vh.dateLabelText != null && todo != null) {
            vh.dateLabelText.setText(todo.getName());
            vh.dateLabelText.setEnabled(true);
        }
        if (vh.badgeIcon != null) {
            vh.badgeIcon.setEnabled(true);
        }

        // STATUS TEXT
        String status = null;
        // When the actor is enabled, the status reads as the self-name string instead of the
        // actor's status text.
        if (feed.getActor2().isEnabled()) {
            status = context.getString(StringRes.selfName);
        } else {
            status = TransactionMessages.getStatusText(feed);
        }

        String text = "";
        long sec = 0;
        switch (item.getType()) {
            case 602: {
                text = AppContext.getFormattedString(StringRes.addedTodo, status);
                break;
            }
            case 603: {
                text = AppContext.getFormattedString(StringRes.addedComment, status);
                if (vh.badgeIcon != null) {
                    vh.badgeIcon.setEnabled(false);
                }
                TaskEntity activityTodo = feed.getActivityTodo();
                if (vh.dateLabelText != null && activityTodo != null) {
                    vh.dateLabelText.setText(activityTodo.getName());
                    vh.dateLabelText.setEnabled(false);
                }
                break;
            }
            case 604: {
                BoardUser newMember = feed.getFirstEffectedUser();
                // A member without an email falls back to the generic "member joined" text, even
                // when the member object exists.
                if (newMember != null && !android.text.TextUtils.isEmpty(newMember.getEmail())) {
                    if (newMember.isEnabled()) {
                        text = AppContext.getString(StringRes.youJoined);
                    } else {
                        String name = DisplayNameUtils.getUserShortName(newMember);
                        text = AppContext.getFormattedString(StringRes.memberJoined, name);
                    }
                } else {
                    text = AppContext.getString(StringRes.memberJoinedUnknown);
                }
                break;
            }
            case 608: {
                text = AppContext.getFormattedString(StringRes.completedTodo, status);
                break;
            }
            case 609: {
                text = AppContext.getFormattedString(StringRes.reopenedTodo, status);
                break;
            }
            case 610: {
                sec = feed.getTodoDueDate();
                // An unset due date shows the "removed" message instead of a formatted date.
                if (DateFormatter.isUnsetDate(sec)) {
                    text = AppContext.getString(StringRes.dueDateRemoved);
                } else {
                    text = AppContext.getFormattedString(StringRes.dueDateChanged, TimeFormatter.formatDate(sec, false));
                }
                break;
            }
            default: {
                break;
            }
        }

        // Update status text
        if (vh.timeLabelText != null) {
            vh.timeLabelText.setText(text);
        }
    }

    /**
     * Inflates one attachment row into parent, choosing the mine or other layout by
     * item.isActive(). position is captured here and passed unchanged to both click handlers.
     */
    private void createItemView(ViewGroup parent, Document3 file, FeedRecord item, final int position) {
        View attachmentItemView = null;
        if (item.isActive()) {
            attachmentItemView = View.inflate(parent.getContext(), LayoutRes.attachmentItemMine, null);
        } else {
            attachmentItemView = View.inflate(parent.getContext(), LayoutRes.attachmentItemOther, null);
        }

        if (attachmentItemView != null) {
            // attachment text
            TextView nameText = (TextView) attachmentItemView.findViewById(ViewIds2.attachmentName);
            if (nameText != null) {
                nameText.setText(file.getDisplayName());
                nameText.setOnClickListener(v -> ChatListViewAdapter.this.onActionClicked(item, position, v));
            }

            // file action
            ImageView more = (ImageView) attachmentItemView.findViewById(ViewIds2.attachmentMore);
            if (more != null) {
                more.setOnClickListener(v -> ChatListViewAdapter.this.onMoreClicked(item, position, v));

                boolean visible = ConfigManager.getInstance().isShareVisible();
                if (null != dateFormatter && dateFormatter.isShareAllowed()) {
                    visible = visible && dateFormatter.isShareAllowed();
                }
                // The more button is hidden whenever the global config turns sharing off.
                if (!visible) {
                    more.setVisibility(View.GONE);
                }
            }
            parent.addView(attachmentItemView);
            notifyDataSetChanged();
        }
    }

    private void bindStarIcon(ChatItemHolder vh, FeedRecord item) {
        if (item == null) {
            return;
        }

        int titleColor = 0;
        if (item.isActive()) {
            titleColor = this.mActiveTextColor;
        } else {
            titleColor = this.headerColor;
        }

        // STAR
        if (vh.attachmentIcon != null) {
            int visibility = item.getFeed().isFavorite() ? View.VISIBLE : View.GONE;
            vh.attachmentIcon.setVisibility(visibility);
            if (titleColor != 0) {
                vh.attachmentIcon.setColorFilter(titleColor);
            }
        }
    }

    /**
     * Optional views are reset to GONE first, so the transaction binding below only needs to turn
     * on what applies. Without the reset, recycled holders would show stale rows.
     */
    private void bindFileAttachments(ChatItemHolder vh, FeedRecord item, Context context) {
        clearOptionalViews(vh, item, context);

        Transaction tx = item.getFeed().getTransaction();
        if (tx != null) {

            bindTransactionHeader(vh, item);

            // transaction icon
            if (FeedTextFactory2.isIntegration(tx)) {
                FeedTextFactory2.showIcon(this.context, tx, vh.statusIcon, IconKind.ACTION_ICON);
            } else {
                int resId = BinderActionUtil.getTransactionTitleRes(tx);
                Glide.with(context).load(resId).placeholder(resId).error(resId).into(vh.statusIcon);
            }

            // transaction name
            vh.timeText.setText(BinderActionUtil.getTransactionName(tx, true));

            // transaction body
            int type = tx.getType();
            if (type == 75) {
                JSONObject transactionParameters = tx.getParameters();
                if (transactionParameters != null) {
                    try {
                        JSONArray files = transactionParameters.optJSONArray("documents");
                        // The documents array is wrapped as {"data": [...]} so Gson can map it
                        // into ViewResponse's data list. If "documents" is missing, putOpt adds
                        // nothing and the payload is "{}".
                        JSONObject payload = new JSONObject();
                        payload.putOpt("data", files);
                        ViewResponse response = new Gson().fromJson(payload.toString(), ViewResponse.class);
                        if (response != null && response.getData() != null && response.getData().size() > 0) {
                            vh.previewImage.setVisibility(View.VISIBLE);
                            vh.durationText.setVisibility(View.VISIBLE);
                            vh.durationText.setText(response.getData().get(0).getName());
                            // The first document's name is shown. For 2..10 documents the badge
                            // shows "+1".."+9", and above 10 it shows "9+". For example, 4
                            // documents show "+3", and 11 show "9+".
                            if (response.getData().size() > 1) {
                                vh.sizeLabelText.setVisibility(View.VISIBLE);
                                if (response.getData().size() > 10) {
                                    vh.sizeLabelText.setText("9+");
                                } else {
                                    vh.sizeLabelText.setText(String.format("+%d", response.getData().size() - 1));
                                }
                            } else {
                                vh.sizeLabelText.setVisibility(View.GONE);
                            }
                        } else {
                            vh.previewImage.setVisibility(View.GONE);
                            vh.durationText.setVisibility(View.GONE);
                            vh.sizeLabelText.setVisibility(View.GONE);
                            vh.separatorView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        vh.previewImage.setVisibility(View.GONE);
                        vh.durationText.setVisibility(View.GONE);
                        vh.sizeLabelText.setVisibility(View.GONE);
                        vh.separatorView.setVisibility(View.GONE);
                    }
                } else {
                    vh.previewImage.setVisibility(View.GONE);
                    vh.durationText.setVisibility(View.GONE);
                    vh.sizeLabelText.setVisibility(View.GONE);
                    vh.separatorView.setVisibility(View.GONE);
                }
            } else {
                List<BinderReference> users = null;
                // Type 30 shows only assignees passing isStatusEnded, type 50 shows no avatars,
                // and every other type shows all assignees.
                if (type == 30) {
                    users = tx.getAssignees(user -> isStatusEnded(user));
                } else if (type == 50) {
                    users = null;
                } else {
                    users = tx.getAssignees(null);
                }

                if (users != null && !users.isEmpty()) {
                    vh.separatorView.setVisibility(View.VISIBLE);
                    bindSenderAvatars(vh, users);
                } else {
                    vh.previewImage.setVisibility(View.GONE);
                    vh.durationText.setVisibility(View.GONE);
                    vh.sizeLabelText.setVisibility(View.GONE);
                    vh.separatorView.setVisibility(View.GONE);
                }
            }

            // expired days text
            int status = tx.getStatus();
            long expiredDays = tx.getExpiredDays();
            if (vh.statusText != null) {
                // The expiry line is visible only while expiredDays > 0 and status < 30. The text
                // below is still set whenever expiredDays > 0.
                vh.statusText.setVisibility(expiredDays > 0 && status < 30 ? View.VISIBLE : View.GONE);
            }

            if (expiredDays > 0) {
                if (vh.statusText != null) {
                    int color = ThemeColors.getThemeColor(this.context, ColorRes.textColorSecondary, 0);
                    vh.statusText.setTextColor(color);
                    vh.statusText.setText(TimeFormatter.formatExpiration(this.context, expiredDays, status >= 30));
                }
            }
        }
    }

    private void bindFeedHeader(ChatItemHolder vh, FeedRecord item, Context context) {
        bindFileInfo(vh, item, true);
        if (vh.subtitleText != null) {
            vh.subtitleText.setTag(item);
            String subtitle = TransactionMessages.getReasonText(item.getFeed());
            if (!TextUtils.isEmpty(subtitle)) {
                vh.subtitleText.setText(subtitle);
            } else {
                vh.subtitleText.setText("");
            }
        }
    }

    private void bindTransactionAction(ChatItemHolder vh, FeedRecord item) {
        if (null == item) {
            return;
        }
        BinderReference user = item.getFeed().getTransactionReference();
        if (user != null) {
            bindSenderName(vh, user, user.isDeleted(), item.isActive());
        }
    }

    /**
     * Decodes a drawable resource and widens its bounds by 3dp. Because gravity is RIGHT, the
     * extra space sits on the left of the bitmap. For example, a 24px icon at density 2 gets
     * bounds 30px wide. A zero intrinsic size gives zero bounds.
     */
    private BitmapDrawable createIconDrawable(int id) {
        BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), id));
        int width = iconDrawable.getIntrinsicWidth();
        int height = iconDrawable.getIntrinsicHeight();
        int padding = FragmentNavigator.dpToPx(context, 3.0F);
        iconDrawable.setBounds(0, 0, width > 0 ? width + padding : 0, height > 0 ? height : 0);
        iconDrawable.setGravity(Gravity.RIGHT);
        return iconDrawable;
    }

    /**
     * Binds a bookmark row. It returns early, leaving the holder as it was, when the first page is
     * missing or its type is not 60.
     */
    private void bindFeedBookmark(ChatItemHolder viewHolder, FeedRecord item) {

        if (item == null || viewHolder == null) {
            return;
        }

        boolean isNoThumbnail = false, isNoTitle = false, isNoDescription = false;

        Feed feed = item.getFeed();
        BinderPage page = feed.getFirstPage();
        if (page == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }

        int pageType = page.getPageType();
        if (pageType != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!", pageType);
            return;
        }

        String title = null;
        Document2 file = page.getFile();
        if (file != null) {
            title = file.getName();
        } else {
            title = page.getName();
        }

        String description = page.getDescription();
        String url = page.getUrl();

        Log.d("ChatListViewAdapter", "setFeedBookMark, hasCover={}, title={}, description={}, url={}",
                page.hasThumbnail(), title, description, url);

        if (!page.hasThumbnail()) {
            viewHolder.replyContainer.setVisibility(View.GONE);
            isNoThumbnail = true;
        } else {
            viewHolder.replyContainer.setVisibility(View.VISIBLE);
            viewHolder.playIcon.setVisibility(View.VISIBLE);

            // Display size is the page size times the scale, truncated to int. For example, a
            // 400x300 page at scale 0.5 becomes 200x150.
            float scale = TempFiles.getScale((int) page.getWidth(), (int) page.getHeight());
            int desiredWidth = (int) (page.getWidth() * scale);
            int desiredHeight = (int) (page.getHeight() * scale);

            if (viewHolder.playIcon != null) {
                // playIcon must sit inside a RelativeLayout for this cast to succeed.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.playIcon
                        .getLayoutParams();
                layoutParams.width = desiredWidth;
                layoutParams.height = desiredHeight;
                viewHolder.playIcon.setLayoutParams(layoutParams);
            }

            ImageLoader.loadPageThumbnailSized(page, viewHolder.playIcon, desiredWidth, desiredHeight);
        }

        if (TextUtils.isEmpty(title)) {
            viewHolder.subtitleText.setVisibility(View.GONE);
            isNoTitle = true;
        } else {
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
            viewHolder.subtitleText.setText(title);
        }

        if (TextUtils.isEmpty(description)) {
            viewHolder.nameText.setVisibility(View.GONE);
            isNoDescription = true;
        } else {
            viewHolder.nameText.setVisibility(View.VISIBLE);
            viewHolder.nameText.setText(description);
        }

        if (TextUtils.isEmpty(url)) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
            viewHolder.commentCountText.setVisibility(View.GONE);
        } else {
            viewHolder.commentCountText.setVisibility(View.VISIBLE);
            // when nothing but the url is shown, let it wrap and be linkified
            boolean urlOnly = isNoThumbnail && isNoTitle && isNoDescription;
            if (urlOnly) {
                viewHolder.commentCountText.setSingleLine(false);
                viewHolder.commentCountText.setEllipsize(null);
                // Mask 15 is Linkify.ALL: web, email, phone and map.
                viewHolder.commentCountText.setAutoLinkMask(15);
            } else {
                viewHolder.commentCountText.setSingleLine();
                viewHolder.commentCountText.setEllipsize(TextUtils.TruncateAt.END);
                // Linking and wrapping are reset explicitly so a recycled holder does not keep the
                // url-only settings.
                viewHolder.commentCountText.setAutoLinkMask(0);
            }
            viewHolder.commentCountText.setText(url);
        }
    }

    /**
     * Hides every optional transaction view, then fills the title and description from the
     * transaction if there is one. The description view is shown only when the text is non-empty.
     */
    private void clearOptionalViews(ChatItemHolder vh, FeedRecord item, Context context) {
        Feed feed = item.getFeed();
        Transaction tx = feed.getTransaction();

        if (vh.replyCountText != null) {
            vh.replyCountText.setVisibility(View.GONE);
        }
        if (vh.transactionStatus != null) {
            vh.transactionStatus.setVisibility(View.GONE);
        }
        if (vh.statusText != null) {
            vh.statusText.setVisibility(View.GONE);
        }
        if (vh.reactionBar != null) {
            vh.reactionBar.setVisibility(View.GONE);
        }
        if (vh.selectionOverlay != null) {
            vh.selectionOverlay.setVisibility(View.GONE);
        }

        if (tx != null) {
            if (vh.subtitleText != null) {
                String title = tx.getTitle();
                vh.subtitleText.setText(title);
            }

            String description = tx.getDescription();
            if (TextUtils.isEmpty(description)) {
                if (vh.descriptionText != null) {
                    vh.descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (vh.descriptionText != null) {
                    vh.descriptionText.setVisibility(View.VISIBLE);
                    vh.descriptionText.setText(description);
                }
            }
        }
    }

    /**
     * applyColors runs last because it walks the attachment rows in bodyContainer. Running it
     * before bindAttachmentList would leave newly added rows untinted.
     */
    private void bindMessage(ChatItemHolder vh, FeedRecord item, Context context) {
        if (item == null || vh == null) {
            return;
        }
        TextView textView = null;
        String text = null;

        // mail title
        textView = vh.titleText;
        if (textView != null) {
            text = item.getFeed().getEmailSubject();
            textView.setText(text);
        }

        bindImage(vh, item);

        bindAvatar(vh, item);

        List<Document3> files = item.getFeed().loadEmailAttachments();
        if (null != files && !files.isEmpty()) {
            bindAttachmentList(item, vh);
        } else {
            clearAttachments(vh);
        }

        // color
        applyColors(item, vh);
    }

    private void bindTransactionInfo(ChatItemHolder vh, FeedRecord item) {
        bindActionButtons(vh, item);
        bindTransactionAction(vh, item);
    }

    private String getItemTitle(FeedRecord feed) {
        if (feed == null)
            return null;
        // binderData must be non-null here, although the constructor accepts null.
        return binderData.getFeedTitle(feed.getFeed());
    }
}
