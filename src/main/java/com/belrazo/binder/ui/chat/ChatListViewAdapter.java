package com.belrazo.binder.ui.chat;

import listener.ChatListener;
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
import android.os.SystemClock;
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
import app.model2.Transaction;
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
import integration.model.ViewResponse;
import core.AppContext;
import feature.FeatureToggles;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import uibase.ClickSpan;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.meet.MeetManager;
import app.model2.Binder2;
import model.FeedAttachment;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import util.DurationUtil;
import core.AppState;
import files.FileUtil;
import preview.LinkPreviewHelper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.LinearLayout;
import com.belrazo.binder.ui.action.ActionUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;

import app.model2.PositionComment;
import app.res.ColorRes2;
import app.res.Placeholders;
import util.FeedUtil;
import util.PositionCommentText;
import app.util2.UrlPreviewUtil;
import android.net.Uri;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import app.model2.User;
import app.model2.WorkflowStep;
import app.model2.Submission;
import app.model2.FlowItem;
import app.util2.LaunchWebAppCallback;
import app.util2.FileRules;
import contact.PlaybackState;
import vcard.VCardLoader;
import app.feed.decision.ActionTypeFactory;
import app.feed.decision.FeedType;
import adapter.ItemClickEvent;
import app.feed.BinderFeedFragment;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import app.workspace.MepCoreManager;
import app.interactor.AppSession;
import app.model2.MediaItem;

import app.actionobject.AudioItemViewHolder;
import app.model2.Board;
import app.model2.MediaItem;
import app.util2.FilePermissions;
import android.util.Size;
import com.belrazo.binder.ui.util.BitmapUtils;
import kotlin.Unit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import app.res.PluralsRes;
import config.BotConfig;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import app.util2.AvatarUtil;
import util.QuoteUtils;
import android.widget.ProgressBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import app.res.R;
import core.AppResources;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.RoundImageView;
import java.util.Map;
import app.model2.BoardUser;
import app.richtext.ClickCallbacks;
import app.link.LinkInfo;
import android.widget.Space;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import app.model2.TodoItem;
import app.util2.AdapterUtil;
import parcel.ParcelUtil;
import android.os.Bundle;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import app.interactor.BinderRepository.BinderMember;

/**
 * The adapter that used for the list view in chat room.
 * <p>
 * Adapter over FeedRecord rows that also serves as the shared click and long-click listener for
 * its item views. Each view is routed by its id and the FeedRecord stored as its tag, then
 * reported to ActionListener.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Callbacks the adapter raises for feed actions, option toggles, selection and per-item
     * actions. The adapter does not handle these itself. While no listener is set, taps that route
     * through it are dropped.
     */
    public static interface ActionListener {
        void onItemAction(ActionType type, FeedRecord record, View v, Object object);

        void onAction(Feed feed);

        void onActionWithList(Feed feed, String value, List<String> optionSelectedIds);

        void onActionWithFlag(Feed pageObj, String flag, boolean isOpen);
    }

    /**
     * The kind chooses which icon createIconSpan draws, for example MEET for meeting topics.
     */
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
        this.mContext = context; // the merged parts read it under both names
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
                this.mChatListener = this.dateFormatter;
                loadStyleColors();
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
        setQuote(vh, item, mediaItem);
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
            bindAttachmentAction(vh, item);
        }
    }

    private void updateWarningVisibility(ChatItemHolder vh, FeedRecord item) {
        if (vh.lockBadge != null) {
            // The badge is hidden for active rows and for status 10 regardless of any other
            // condition.
            if (item.isActive() || item.getStatus() == 10) {
                vh.lockBadge.setVisibility(View.GONE);
            } else {
                BoardUser actionBy = item.getFeed().getActor();
                boolean lastOfGroup = isLastOfGroup(getItemIndex(item));
                // All four conditions must hold for the badge to show. getActor() must be
                // non-null on this path, because its group identity is read.
                if (lastOfGroup && FeatureToggles.getInstance()
                        .isEnabled(FeatureFlags.showLockBadge)
                        && MyProfileInteractorImpl.getInstance().isActive() && !actionBy.getGroupIdentity().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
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
        if (feed.getActor().isSignedInUser()) {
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
                    if (newMember.isSignedInUser()) {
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
                nameText.setOnClickListener(v -> ChatListViewAdapter.this.onEmailResourceClick(item, position, v));
            }

            // file action
            ImageView more = (ImageView) attachmentItemView.findViewById(ViewIds2.attachmentMore);
            if (more != null) {
                more.setOnClickListener(v -> ChatListViewAdapter.this.onEmailShareClick(item, position, v));

                boolean visible = ConfigManager.getInstance().isShareVisible();
                if (null != dateFormatter) {
                    visible = visible && dateFormatter.isShareAllowed();
                }
                // The more button is hidden whenever the global config turns sharing off.
                if (!visible) {
                    more.setVisibility(View.GONE);
                }
            }
            parent.addView(attachmentItemView);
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

            bindReferencedBinderInfo(vh, item);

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
                    users = tx.getReferences(user -> isStatusEnded(user));
                } else if (type == 50) {
                    users = null;
                } else {
                    users = tx.getReferences(null);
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

        setAvatar(vh, item);

        List<Document3> files = item.getFeed().loadEmailAttachments();
        if (null != files && !files.isEmpty()) {
            bindFileList(item, vh);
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

    private BitmapDrawable otherQuoteDrawable;
    private BitmapDrawable otherFileDrawable;
    private BitmapDrawable ownMeetDrawable;
    private BitmapDrawable ownTodoDrawable;
    private BitmapDrawable ownTransactionDrawable;
    private int otherColor = 0;

    private int systemIconColor = 0;

    private void bindMessageText(ChatItemHolder holder, FeedRecord item, Context context) {
        ItemKind kind = null;
        String name = null;
        Feed feed = item.getFeed();
        String time = (" - " + 
                DateFormatter.formatTimestamp(item.getFeed().getCreatedTime()));
        int feedType = feed.getType();
        // "[ICONTAG]" is a placeholder that the icon span covers
        switch (feedType) {
            case 1200: {
                String fileName = feed.getDisplayFileName();
                String iconTag = "[ICONTAG] " + fileName;
                String msg = AppContext.getFormattedString(StringRes.fileSharedMessage, iconTag);
                kind = ItemKind.FILE;
                String content = msg + time;
                SpannableString ss = new SpannableString(content);
                ImageSpan ic = createIconSpan(item, kind);
                // The icon span covers exactly the 9 characters of "[ICONTAG]", found by its first
                // occurrence in the formatted text. If a localized template drops the tag, indexOf
                // returns -1 and setSpan throws.
                ss.setSpan(ic, content.indexOf("[ICONTAG]"), content.indexOf("[ICONTAG]") + 9,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ClickSpan fileClickableSpan = new ClickSpan(avatarSize,
                    (view, span) -> handleFileClick(item, holder, view, span));
                // The clickable span covers the first place the file name appears anywhere in the
                // string, template text included. With "a.pdf" it spans 5 characters starting at
                // that index.
                ss.setSpan(fileClickableSpan, content.indexOf(fileName),
                        content.indexOf(fileName) + fileName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageView != null) {
                    holder.messageView.setText(ss);
                    holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                return;
            }
            case 805:
                name = TransactionMessages.getActorName(feed);
                kind = ItemKind.MEET;
                String iconTag = "[ICONTAG] " + feed.getMeetTopic();
                String msg = AppContext.getFormattedString(StringRes.meetSharedMessage, name, iconTag);
                String content = msg + time;
                SpannableString ss = new SpannableString(content);
                ImageSpan ic = createIconSpan(item, kind);
                ss.setSpan(ic, content.indexOf("[ICONTAG]"), content.indexOf("[ICONTAG]") + 9,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageView != null) {
                    holder.messageView.setText(ss);
                }
                return;
            // The variables declared under case 805 share the switch block's scope, so this case
            // and 1221 assign them rather than redeclare them. Putting braces around case 805
            // would stop these cases from compiling.
            case 603:
                name = TransactionMessages.getActorName(feed);
                kind = ItemKind.TODO;
                iconTag = "[ICONTAG] " + feed.getTodo().getName();
                msg = AppContext.getFormattedString(StringRes.itemSharedMessage, name, iconTag);
                content = msg + time;
                ss = new SpannableString(content);
                ic = createIconSpan(item, kind);
                ss.setSpan(ic, content.indexOf("[ICONTAG]"), content.indexOf("[ICONTAG]") + 9,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageView != null) {
                    holder.messageView.setText(ss);
                }
                return;
            case 1221:
                name = TransactionMessages.getActorName(feed);
                kind = ItemKind.TRANSACTION;
                String title = feed.getTransactionTitle();
                // Without this, the concatenation below would show the literal text "null" after
                // the icon.
                if(title == null) {
                    title = "";
                }
                iconTag = "[ICONTAG] " + title;
                msg = AppContext.getFormattedString(StringRes.itemSharedMessage, name, iconTag);
                content = String.format("%s%s", msg, time);
                ss = new SpannableString(content);
                ic = createIconSpan(item, kind);
                ss.setSpan(ic, content.indexOf("[ICONTAG]"), content.indexOf("[ICONTAG]") + 9,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.messageView != null) {
                    holder.messageView.setText(ss);
                    holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                return;
        }
        // Reached only for feed types the switch did not handle.
        SpannableStringBuilder ssb = binderData.buildTitle(context, item).append(time);
        int callStatus = feed.getMeetStatus();
        if (callStatus == 10 || callStatus == 20 || callStatus == 30) {
            if (holder.messageView != null) {
                holder.messageView.setText(ssb);
                holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            holder.messageView.setText(ssb);
            holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Views are reset before content is refreshed so a recycled holder carries nothing over from
     * its previous item.
     */
    private void bindBody(ChatItemHolder holder, FeedRecord item, Context context) {
        resetViews(holder, item);
        refreshContent(holder, item);
    }

    /**
     * Rows are recycled, so every optional view is first returned to its default visibility, line
     * count, typeface and colors before this item's state is applied.
     */
    private void bindMessageState(ChatItemHolder holder, FeedRecord item, Context context) {
        if (item == null) {
            return;
        }
        if (holder.repeatView != null) {
            holder.repeatView.setVisibility(View.GONE);
        }
        if (holder.messageView != null) {
            holder.messageView.setVisibility(View.GONE);
            holder.messageView.setMaxLines(1);
            holder.messageView.setTypeface(holder.messageView.getTypeface(), Typeface.ITALIC);
        }
        if (holder.titleView != null) {
            holder.titleView.setVisibility(View.GONE);
            holder.titleView.setTextColor(ThemeColors.getColor(holder.titleView, ColorRes.secondaryText));
        }
        if (holder.actionLayout != null) {
            holder.actionLayout.setVisibility(View.GONE);
        }
        if (holder.infoLayout != null) {
            holder.infoLayout.setVisibility(View.VISIBLE);
        }
        if (holder.joinLayout != null) {
            holder.joinLayout.setVisibility(View.GONE);
        }
        if (holder.detailLayout != null) {
            holder.detailLayout.setVisibility(View.VISIBLE);
        }
        if (holder.statusLayout != null) {
            holder.statusLayout.setVisibility(View.GONE);
        }
        if (holder.timeView != null) {
            holder.timeView.setVisibility(View.GONE);
        }
        if (holder.accessoryView != null) {
            holder.accessoryView.setVisibility(View.VISIBLE);
        }
        if (holder.iconView != null) {
            holder.iconView.clearColorFilter();
        }
        Feed feed = item.getFeed();
        UserBinder session = feed.getUserBinder();
        String binderName = null;
        if (session != null) {
            binderName = session.getTopic();
        }
        // Falls back to the meet topic when the session has no topic or there is no session.
        if (TextUtils.isEmpty(binderName)) {
            binderName = feed.getMeetTopic();
        }
        // Deleted feeds show only the status row with the meet topic and skip all per-type
        // handling.
        if (feed.isMeetDeleted()) {
            String statusText = feed.getMeetTopic();
            if (holder.statusLayout != null) {
                holder.statusLayout.setVisibility(View.VISIBLE);
            }
            if (holder.titleView != null) {
                holder.titleView.setText(statusText);
                holder.titleView.setTextColor(ThemeColors.getColor(holder.titleView, ColorRes.primaryText));
                holder.titleView.setVisibility(View.VISIBLE);
            }
            holder.iconView.setImageResource(DrawableIds.statusIcon);
            holder.iconView.setVisibility(View.GONE);
            if (holder.accessoryView != null) {
                holder.accessoryView.setVisibility(View.GONE);
            }
            return;
        }
        holder.statusLayout.setVisibility(View.GONE);
        int textColor;
        int dateColor;
        int iconColor;
        // Own and others' items use different color sets. Any of these may still be 0, which the
        // steps below treat as "keep the current color".
        if (item.isMine()) {
            textColor = mActiveTextColor;
            dateColor = mTintColor;
            iconColor = fileColor;
        } else {
            textColor = headerColor;
            dateColor = disabledColor;
            iconColor = otherColor;
        }
        int feedType = feed.getType();
        int btnText;
        int showMessage;
        int showTime;
        int icon;
        // For 802 the join row replaces the info row only when meet status is 20 and the scheduled
        // time is not earlier than the session's last start time. Otherwise it shows as an
        // ordinary scheduled message.
        if (feedType == 802) {
            if (feed.getMeetStatus() != 20 || feed.getScheduledTime() < session.getLastStartTime()) {
                if (holder.infoLayout != null) {
                    holder.infoLayout.setVisibility(View.VISIBLE);
                }
                if (holder.joinLayout != null) {
                    holder.joinLayout.setVisibility(View.GONE);
                }
                btnText = StringRes.meetScheduledMessage;
                showMessage = 1;
                icon = 1;
            } else {
                if (holder.infoLayout != null) {
                    holder.infoLayout.setVisibility(View.GONE);
                }
                if (holder.joinLayout != null) {
                    holder.joinLayout.setVisibility(View.VISIBLE);
                }
                if (holder.joinButton != null) {
                    holder.joinButton.setTag(item);
                    // The button text depends on whether a session with this key is already
                    // active.
                    if (MeetManager.isRunningMeet(session.getSessionKey())) {
                        holder.joinButton.setText(StringRes.returnToMeet);
                    } else {
                        holder.joinButton.setText(StringRes.joinMeet);
                    }
                }
                if (holder.joinTitleView != null) {
                    holder.joinTitleView.setText(AppContext.getFormattedString(StringRes.meetInProgressMessage, binderName));
                }
                // btnText, showMessage, showTime and icon act as plain switches below, where 0
                // means off.
                btnText = 0;
                showMessage = 0;
                icon = 0;
            }
            showTime = 1;
        } else if (feedType == 803) {
            btnText = StringRes.meetUpdatedMessage;
            showMessage = 1;
            icon = 1;
            showTime = 1;
        } else if (feedType == 800) {
            btnText = 0;
            showMessage = 0;
            icon = 0;
            showTime = 1;
        } else if (feedType == 804) {
            btnText = StringRes.meetInvitationMessage;
            if (holder.detailLayout != null) {
                holder.detailLayout.setVisibility(View.GONE);
            }
            if (holder.actionLayout != null) {
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.actionLayout.setTag(item);
            }
            if (holder.noteView != null && feed.getNote() != null) {
                holder.noteView.setText(feed.getNote());
            }
            if (holder.messageView != null) {
                holder.messageView.setMaxLines(2);
            }
            showMessage = 1;
            icon = 1;
            showTime = 0;
        } else {
            if (feedType == 805) {
                btnText = StringRes.meetShareStatus;
                showMessage = 1;
            } else if (feedType == 806) {
                btnText = StringRes.meetCanceledMessage;
                showMessage = 1;
            } else if (feedType != 801) {
                btnText = 0;
                showMessage = 0;
            } else {
                btnText = StringRes.meetEndedMessage;
                showMessage = 1;
            }
            icon = 1;
            showTime = 1;
        }
        if (holder.titleView != null && textColor != 0) {
            holder.titleView.setTextColor(textColor);
        }
        if (holder.messageView != null && dateColor != 0) {
            holder.messageView.setTextColor(dateColor);
        }
        // The name is prefixed with " [ICONTAG] " so the icon span can sit right before it. The
        // color span runs from just after the tag to the end of the message, so any template text
        // after the name is colored as well.
        if (showMessage != 0 && holder.messageView != null) {
            boolean noTitle = TextUtils.isEmpty(binderName);
            String message = AppContext.getFormattedString(btnText, " [ICONTAG] " + binderName);
            SpannableString ss = new SpannableString(message);
            ImageSpan spannableString = createIconSpan(item, ItemKind.MEET);
            ss.setSpan(spannableString, message.indexOf("[ICONTAG]"), message.indexOf("[ICONTAG]") + 9,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!noTitle) {
                if (iconColor != 0) {
                    ss.setSpan(new ForegroundColorSpan(iconColor),
                            message.indexOf("[ICONTAG]") + 9, message.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (feedType == 804 || feedType == 801) {
                    ss.setSpan(new ForegroundColorSpan(ThemeColors.getColor(this.context, ColorRes.accent, 0)),
                            message.indexOf("[ICONTAG]") + 9, message.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.messageView.setText(ss);
            holder.messageView.setVisibility(View.VISIBLE);
        } else {
            if (holder.titleView != null) {
                holder.titleView.setText(binderName);
                holder.titleView.setVisibility(View.VISIBLE);
            }
        }
        int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        if (showTime != 0) {
            if (holder.timeView != null) {
                holder.timeView.setVisibility(View.VISIBLE);
                // Types other than 802 and 803 show the start time plus the duration. A start of
                // 10:00 and an end of 11:30 give 5,400,000 ms, formatted as the duration. 802
                // shows the scheduled time and 803 the updated time.
                if (feedType != 802 && feedType != 803) {
                    String startText = DateUtils.formatDateTime(getContext(), feed.getStartTime(),
                            AndroidUtils.is24HourFormatFlag(getContext()) | dateFlags);
                    long meetTime = feed.getStartTime();
                    long duration = feed.getEndTime() - meetTime;
                    holder.timeView.setText(String.format("%s - %s", startText, DurationUtil.formatDuration(getContext(),
                            duration)));
                } else if (feedType == 802) {
                    String scheduledText = DateUtils.formatDateTime(getContext(), feed.getScheduledTime(),
                            AndroidUtils.is24HourFormatFlag(getContext()) | dateFlags);
                    holder.timeView.setText(scheduledText);
                } else {
                    String updatedText = DateUtils.formatDateTime(getContext(), feed.getUpdatedTime(),
                            AndroidUtils.is24HourFormatFlag(getContext()) | dateFlags);
                    holder.timeView.setText(updatedText);
                }
            }
        } else {
            if (holder.timeView != null) {
                holder.timeView.setVisibility(View.GONE);
            }
        }
        if (showTime != 0) {
            if (holder.repeatView != null) {
                holder.repeatView.setVisibility(View.GONE);
                if (feedType != 802 && feedType != 803) {
                    AppState appState = AppContext.getInstance().getAppState();
                    if (appState != null && session != null) {
                        RepeatEntity entity = appState.getRepeatManager()
                                .getRepeatEntity(session.getMeetId());
                        if (entity != null) {
                            String repeatText = AppContext.getString(StringRes.repeatsLabel) + " ";
                            // The text is set whenever an entity exists, but the row becomes
                            // visible only for a nonzero frequency type.
                            if (entity.getFreqType() != 0) {
                                repeatText = repeatText + BinderUtil.getRepeatText(entity);
                                holder.repeatView.setVisibility(View.VISIBLE);
                            }
                            // An end type of 4 shows the "never ends" label. Any other end type
                            // formats the entity's end date with abbreviated weekday and month.
                            String endString = entity.getEndType() != 4
                                    ? DateUtils.formatDateTime(this.context, entity.getEndDate().getTime(),
                                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                                                    | DateUtils.FORMAT_ABBREV_MONTH)
                                    : this.context.getString(StringRes.repeatNeverEnds);
                            // Result: "<repeats label> <repeat text> \n<ends label>: <end>".
                            repeatText = repeatText + " \n" + this.context.getString(StringRes.repeatEndsLabel)
                                    + ": " + endString;
                            holder.repeatView.setText(repeatText);
                        }
                    }
                }
            }
        } else {
            if (holder.repeatView != null) {
                holder.repeatView.setVisibility(View.GONE);
            }
        }
        if (holder.iconView != null) {
            RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            int timeColor;
            // With an icon, a calendar image is pinned to the top. Without one, a triangle is
            // centered vertically. textColor and timeColor fall back to theme colors only when
            // their source color is 0.
            if (icon != 0) {
                holder.iconView.setImageResource(DrawableIds.morecal);
                holder.iconView.setColorFilter(ThemeColors.getColor(holder.iconView, ColorRes.accent));
                rparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                timeColor = textColor == 0 ? ThemeColors.getColor(this.context, ColorRes.secondaryText, 0) : textColor;
                if (textColor == 0) {
                    textColor = ThemeColors.getColor(this.context, ColorRes.secondaryText, 0);
                }
            } else {
                holder.iconView.setImageResource(DrawableIds.triangle);
                holder.iconView.setColorFilter(colorFilter);
                rparams.addRule(RelativeLayout.CENTER_VERTICAL);
                timeColor = iconColor == 0 ? ThemeColors.getColor(this.context, ColorRes.accent, 0) : iconColor;
                textColor = iconColor == 0 ? ThemeColors.getColor(this.context, ColorRes.accent, 0) : iconColor;
            }
            holder.iconView.setLayoutParams(rparams);
            holder.iconView.setVisibility(View.VISIBLE);
            // A nonzero dateColor replaces the filter set just above.
            if (dateColor != 0) {
                holder.iconView.setColorFilter(new LightingColorFilter(0xFF000000, dateColor));
            }
            if (holder.timeView != null) {
                holder.timeView.setTextColor(timeColor);
            }
            if (holder.repeatView != null) {
                holder.repeatView.setTextColor(textColor);
            }
        }
    }

    /**
     * Optional views are cleared first. A non-empty URL shows a link preview in place of the text.
     * An empty or null URL shows the attachment text and hides the preview container.
     */
    private void bindAttachmentInfo(ChatItemHolder holder, FeedRecord item, Context context) {
        clearOptionalViews(holder, item, context);
        FeedAttachment attachment = item.getFeed().getAttachment();
        if (attachment != null) {
            String url = attachment.getUrl();
            boolean flag = TextUtils.isEmpty(url);
            if (!flag) {
                bindSelectionIndicator(holder, item);
                holder.contentView.setVisibility(View.GONE);
                LinkPreviewHelper.setSize(avatarSize);
                View titleContainer = LinkPreviewHelper.createPreview(context,
                        url, true, null);
                // The container is emptied first so a recycled row never stacks a second preview.
                holder.previewContainer.removeAllViews();
                holder.previewContainer.addView(titleContainer);
                holder.previewContainer.setVisibility(View.VISIBLE);
            } else {
                bindPlaceholder(holder, item);
                if (holder.contentView != null) {
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.contentView.setText(attachment.getText());
                }
                holder.previewContainer.setVisibility(View.GONE);
            }
            int status = attachment.getStatus();
            long endTime = attachment.getDueTime();
            // The due date shows only when a due time is set and the status is below 30. Its text
            // is still filled in for any positive due time.
            if (holder.dueDateView != null) {
                holder.dueDateView.setVisibility((endTime > 0L)
                        && status < 30
                                ? View.VISIBLE
                                : View.GONE);
            }
            if (endTime > 0L) {
                if (holder.dueDateView != null) {
                    holder.dueDateView.setText(AppContext.getFormattedString(StringRes.dueDateMessage,
                            DateFormatter.formatDate(endTime, false)));
                }
            }
        }
    }

    /**
     * Returns an icon span for the given kind, tinted by the row's view type and ownership. In
     * view types 2, 24 and 25, quotes take the tint or disabled color while other kinds take the
     * file or other color. Types 3, 20, 21 and 23 always use the system icon color.
     */
    private ImageSpan createIconSpan(FeedRecord item, ItemKind kind) {
        int drawableColor;
        int itemType = item.getViewType();
        switch (itemType) {
            case 3:
            case 20:
            case 21:
            case 23:
                drawableColor = systemIconColor;
                break;
            case 2:
            case 24:
            case 25:
                if (kind == ItemKind.QUOTE) {
                    if (item.isMine()) {
                        drawableColor = mTintColor;
                    } else {
                        drawableColor = disabledColor;
                    }
                } else if (item.isMine()) {
                    drawableColor = fileColor;
                } else {
                    drawableColor = otherColor;
                }
                break;
            default:
                if (item.isMine()) {
                    drawableColor = fileColor;
                } else {
                    drawableColor = otherColor;
                }
                break;
        }
        int verticalAlignment = ImageSpan.ALIGN_BASELINE;
        BitmapDrawable drawable;
        switch (kind) {
            case QUOTE: {
                if (item.isMine()) {
                    if (bubbleDrawable == null) {
                        bubbleDrawable = createIconDrawable(DrawableIds.iconQuotes);
                    }
                    if (drawableColor != 0) {
                        // The cached drawable is shared by every span of the same kind and
                        // ownership, so setting its filter recolors all of them. Multiplying RGB
                        // by zero and adding the color turns every pixel's RGB into the color
                        // while keeping its alpha. A pixel (200,10,10) with color 0xFF2196F3
                        // becomes (0x21,0x96,0xF3). A zero color leaves whatever filter the
                        // drawable already had.
                        bubbleDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = bubbleDrawable;
                } else {
                    if (otherQuoteDrawable == null) {
                        otherQuoteDrawable = createIconDrawable(DrawableIds.iconQuotes);
                    }
                    if (drawableColor != 0) {
                        otherQuoteDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = otherQuoteDrawable;
                }
                // Quote icons align to the bottom of the line, and every other kind aligns to the
                // baseline.
                verticalAlignment = ImageSpan.ALIGN_BOTTOM;
                break;
            }
            case FILE: {
                Feed feed = item.getFeed();
                Binder2 binder = feed.getBinder2();
                // Inaccessible files in a binder with status 30 get a fresh drawable on every
                // call, so the shared colorFilter never lands on the cached own or other file
                // icons.
                if ((feed.getType() == 1200) && binder != null && binder.getStatus() == 30 && !feed.isAccessible()) {
                    drawable = createIconDrawable(DrawableIds.typeFile);
                    drawable.setColorFilter(colorFilter);
                } else if (item.isMine()) {
                    if (badgeDrawable == null) {
                        badgeDrawable = createIconDrawable(DrawableIds.typeFile);
                    }
                    if (drawableColor != 0) {
                        badgeDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = badgeDrawable;
                } else {
                    if (otherFileDrawable == null) {
                        otherFileDrawable = createIconDrawable(DrawableIds.typeFile);
                    }
                    if (drawableColor != 0) {
                        otherFileDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = otherFileDrawable;
                }
                break;
            }
            case MEET:
                if (item.isMine()) {
                    if (ownMeetDrawable == null) {
                        ownMeetDrawable = createIconDrawable(DrawableIds.iconOutlineActivity);
                    }
                    if (drawableColor != 0) {
                        ownMeetDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = ownMeetDrawable;
                } else {
                    if (actionDrawable == null) {
                        actionDrawable = createIconDrawable(DrawableIds.iconOutlineActivity);
                    }
                    if (drawableColor != 0) {
                        actionDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = actionDrawable;
                }
                break;
            case TODO:
                if (item.isMine()) {
                    if (ownTodoDrawable == null) {
                        ownTodoDrawable = createIconDrawable(DrawableIds.iconOutlineTodo);
                    }
                    if (drawableColor != 0) {
                        ownTodoDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = ownTodoDrawable;
                } else {
                    if (avatarDrawable == null) {
                        avatarDrawable = createIconDrawable(DrawableIds.iconOutlineTodo);
                    }
                    if (drawableColor != 0) {
                        avatarDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = avatarDrawable;
                }
                break;
            case TRANSACTION: {
                if (item.isMine()) {
                    if (ownTransactionDrawable == null) {
                        ownTransactionDrawable = createIconDrawable(DrawableIds.typeFile);
                    }
                    if (drawableColor != 0) {
                        ownTransactionDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = ownTransactionDrawable;
                } else {
                    if (bottomDrawable == null) {
                        bottomDrawable = createIconDrawable(DrawableIds.typeFile);
                    }
                    if (drawableColor != 0) {
                        bottomDrawable.setColorFilter(new LightingColorFilter(0xFF000000, drawableColor));
                    }
                    drawable = bottomDrawable;
                }
                break;
            }
            // Every current ItemKind has a case, so this is reached only by kinds added later,
            // which get no span.
            default:
                drawable = null;
                break;
        }
        if (drawable == null) {
            return null;
        }
        return new ImageSpan(drawable, verticalAlignment);
    }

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

    private int                                                        mActiveSubTextColor = 0;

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
    private List<Boolean>                                              mBoardSelectionsEnabled;
    private ChatListener                                               mChatListener;

    private void bindTextContent(ChatItemHolder holder, FeedRecord record, Context context) {
        // feed type 610 has its own layout
        if (record.getFeed().getType() == 610) {
            bindStatusTextOf(holder, record);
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

    private void bindTransactionProgress(ChatItemHolder holder, FeedRecord record) {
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

    private void bindUploadContent(ChatItemHolder holder, FeedRecord record, Context context) {
        Feed feed = record.getFeed();
        // While content still has to be loaded, loading is posted to the progress view and binding
        // stops here. Header, sender, extra info and footer are not bound on this pass. Without an
        // uploadProgress view, binding continues without loading.
        if (FeedUtil.shouldLoadContent(feed) && !record.isContentLoaded()) {
            View uploadProgress = holder.uploadProgress;
            if (uploadProgress != null) {
                uploadProgress.post(() -> this.refreshItem(record));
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
            holder.uploadProgress.setProgress((int) feed.getProgressPercent());
        }
        bindSenderInfo(holder, record, true);
        bindAttachmentInfo(holder, record, context);
        bindFeedFooter(holder, feed);
    }

    private void bindTransactionStepProgress(ChatItemHolder holder, FeedRecord record) {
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
            List<Transaction.TransactionStep> steps = transaction.getSteps();
            // firstPendingSequence is set by the first step without an action, in list order, and
            // never moves after that. Steps that share that sequence leave it unchanged. It stays
            // Integer.MIN_VALUE only when every step has an action.
            int firstPendingSequence = Integer.MIN_VALUE;
            int index = 0;
            int mySequence = Integer.MIN_VALUE;
            int doneCount = 0;
            int myIndex = 0;
            // a step with a recorded action counts as done
            for (Transaction.TransactionStep step : steps) {
                index++;
                List<Transaction.TransactionStepLog> actions = step.getActionLogs();
                // A step counts as done only when its last action is non-null. A null or empty
                // action list counts as pending.
                if ((actions != null && !actions.isEmpty() ? (Transaction.TransactionStepLog) actions.get(actions.size() - 1) : null) != null) {
                    doneCount++;
                } else if (firstPendingSequence == Integer.MIN_VALUE || firstPendingSequence == step.getSequence()) {
                    firstPendingSequence = (int) step.getSequence();
                }
                BoardUser assignee = step.getAssignee();
                // Only the first step assigned to the current user counts. myIndex is 1-based, so
                // the step is steps.get(myIndex - 1). Example: steps with sequences 1, 2, 3, where
                // only step 1 has an action and step 3 is mine, give firstPendingSequence 2,
                // doneCount 1, mySequence 3 and myIndex 3.
                if (assignee != null && assignee.isMyself() && mySequence == Integer.MIN_VALUE) {
                    mySequence = (int) step.getSequence();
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
            for (Transaction.TransactionStep step : steps) {
                List<Transaction.TransactionStepLog> actions = step.getActionLogs();
                if ((actions != null && !actions.isEmpty() ? (Transaction.TransactionStepLog) actions.get(actions.size() - 1) : null) != null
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
    private static void resetTransactionViews(ChatItemHolder holder) {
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

    private void bindPageFeed(ChatItemHolder holder, FeedRecord record) {
        if (holder.headerLayout != null) {
            if (record.isSameSenderAsPrevious()) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }
        View quoteView = holder.quoteLayout;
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
        if (page != null && (page.getPageType() != 60 || page.hasThumbnail())) {
            bindFileInfo(holder, record, true);
        }
        setFeedTitle(holder, FeedUtil.getFeedText(record.getFeed()));
        bindLinkPreview(holder, record, item);
    }

    private void bindLinkPreviewCard(ChatItemHolder holder, MediaItem item, FeedRecord record) {
        mHandler.removeCallbacksAndMessages(holder);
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
                holder.cardLayout.setOnClickListener(v -> openUrlInBrowser(preview, v));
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
                    mHandler.postAtTime(() -> this.bindLinkPreviewCard(holder, item, record), holder, SystemClock.uptimeMillis() + 10000L);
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
                        holder.secondarySubtitleText.setText(preview.getSubtitle());
                    }
                    // Without a preview image, the star icon is shown in place of the image.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        holder.pinIcon.setVisibility(View.GONE);
                        holder.starIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.pinIcon.setVisibility(View.VISIBLE);
                        holder.starIcon.setVisibility(View.GONE);
                        if (holder.pinIcon != null) {
                            ImageLoader.loadImage(preview.getImage(), 0, 0, AppContext.getDimen(Placeholders.link_preview_image_size), AppContext.getDimen(Placeholders.link_preview_image_size), holder.pinIcon);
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
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.use_brand_text_color)) {
            int brandColor = ColorRes2.brand_text_color;
            mActiveTextColor = AppContext.getColor(brandColor);
            mActiveSubTextColor = AppContext.getColor(brandColor);
            mTintColor = AppContext.getColor(brandColor);
            mTertiaryTextColor = AppContext.getColor(brandColor);
            mSubTextColor = AppContext.getColor(brandColor);
        }
    }

    private void setFeedPositionComment(ChatItemHolder holder, FeedRecord record) {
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
            if (record.isSameSenderAsPrevious()) {
                holder.headerLayout.setVisibility(View.GONE);
            } else {
                holder.headerLayout.setVisibility(View.VISIBLE);
            }
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        holder.commentPreview.setTag(record);
        showPositionPreview(holder, page, comment);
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

    private void bindFileFeedText(ChatItemHolder holder, FeedRecord record) {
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
                    && (mBoardSelectionsEnabled == null || !mBoardSelectionsEnabled.get(position).booleanValue())) {
                return false;
            }
        }
        return true;
    }

    private void bindReactions(ChatItemHolder holder, FeedRecord record) {
        if (holder.reactionView != null) {
            if (BinderUtil.isConversationFeatureEnabled()) {
                holder.reactionView.setVisibility(View.VISIBLE);
                holder.reactionView.setTag(record.getFeed());
                holder.reactionView.setReactions(record.getFeed().getReactions());
                // The listeners are replaced on every bind, so each one acts on the holder bound
                // last.
                holder.reactionView.setOnNewReaction(emotion -> this.dispatchAction(holder, emotion));
                holder.reactionView.setOnReactionClick((emotion, on) -> this.dispatchFlagAction(holder, emotion, on));
                holder.reactionView.setOnReactionLongClick((emotion, users) -> this.dispatchListAction(holder, emotion, users));
            } else {
                holder.reactionView.setVisibility(View.GONE);
            }
        }
    }
    private Bitmap cachedBitmap;
    private BitmapDrawable cachedDrawable;
    private int secondaryColor = 0;
    private int mState = 0;

    private void bindContactItem(final ChatItemHolder holder, final FeedRecord wrapper, final Context context) {
        // The recycled holder is reset before any asynchronous load, so stale contact text and
        // avatars from an earlier row are not shown.
        TextView readStatusText = holder.readStatusText;
        if (readStatusText != null) {
            readStatusText.setText("");
            holder.readStatusText.setVisibility(View.GONE);
        }
        View avatarView = holder.avatarView;
        if (avatarView != null) {
            avatarView.setVisibility(View.GONE);
        }
        View editedText = holder.editedText;
        if (editedText != null) {
            editedText.setTag(wrapper);
        }

        // An already parsed card is bound at once with no download. Only records without one fetch
        // the content and parse it off the UI thread.
        VCard vCard = wrapper.getVCard();
        if (vCard != null) {
            bindVCardContent(holder, wrapper, vCard);
            View view = holder.editedText;
            if (view != null) {
                // This is a keyed tag, so the record stored as the default tag above stays in
                // place.
                view.setTag(ViewIds2.tag_vcard, wrapper.getVCard());
            }
            return;
        }
        final Document3 resource = wrapper.getFeed().getResource();
        resource.ensureContentPath(new BaseObject.Callback() {

            // This runs when the loader reports back. The record is marked loaded even when the
            // card is null. bindVCardContent then turns a null card into a plain-file fallback
            // instead of binding it.
            private void applyLoadedVCard(FeedRecord record, ChatItemHolder holder, String contentPath, VCard vcard) {
                record.setLoaded(true);
                bindVCardContent(holder, record, vcard);
                if (pendingTasks != null) {
                    pendingTasks.remove(contentPath);
                }
            }

            @Override
            public void onProgress(String requestId, long read, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String error) {
                Log.e("OnDownloadListener", "download errorCode={},errorMessage={}", Integer.valueOf(errorCode), error);
            }

            @Override
            public void onCompleted(String requestId, final String contentPath) {
                // large files are parsed in a lighter mode
                AsyncTask<String, Void, VCard> loader = new VCardLoader(resource.getContentLength() > 64000L, new VCardLoader.Callback() {
                    @Override
                    public void onVCardLoaded(VCard vCard) {
                        applyLoadedVCard(wrapper, holder, contentPath, vCard);
                    }
                });
                // The task starts before it is stored. Tasks are keyed by content path, so two
                // rows with the same path leave only the later task in the map. The earlier task
                // still runs and still binds its own holder.
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{contentPath});
                pendingTasks.put(contentPath, loader);
            }
        });
    }

    private boolean isLastOfGroup(int position) {
        if (position < getCount() - 1) {
            int kind = getItem(position + 1).getKind();
            Feed nextFeed = getItem(position + 1).getFeed();
            Feed feed = getItem(position).getFeed();

            // A row gets no header only when the next row is a plain kind (not 20, 21, 3, 30 or
            // 31), has the same actor display name, and is not selected. The last row always gets
            // a header. selectionStates must hold at least getCount() entries.
            if (kind != 20 &&
                    kind != 21 &&
                    kind != 3 &&
                    kind != 30 &&
                    kind != 31 &&
                    (TextUtils.equals(nextFeed.getActor().getDisplayName(), feed.getActor().getDisplayName())) &&
                    !selectionStates.get(position + 1)) {
                return false;
            }

        }
        return true;
    }


    /**
     * Own messages use the active color and others use the header color. A color of 0 counts as
     * unset and is never applied.
     */
    private void applyTextColor(FeedRecord wrapper, View view) {
        int color;
        if (wrapper != null && view != null) {
            if (wrapper.isMine()) {
                color = this.mActiveTextColor;
            } else {
                color = this.headerColor;
            }
            if (view instanceof FlexibleRichTextView) {
                if (color != 0) {
                    ((FlexibleRichTextView) view).setTextColor(color);
                }
            } else if ((view instanceof TextView) && color != 0) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    private void bindVCardContent(final ChatItemHolder holder, final FeedRecord wrapper, VCard vCard) {
        if (vCard == null) {
            if (holder.readStatusText != null) {
                // The fallback is posted to the view's queue, so it runs on the UI thread after
                // the current bind finishes.
                holder.readStatusText.post(new Runnable() {
                    @Override
                    public void run() {
                        markVcfAsFile(wrapper);
                    }
                });
            }
            return;
        }
        try {
            if (holder.editedText != null) {
                holder.editedText.setTag(ViewIds2.tag_vcard, vCard);
            }
            wrapper.setVCard(vCard);
            SimpleProperty formattedName = vCard.getFormattedName();
            String fullName = "";
            if (formattedName != null) {
                fullName = (String) formattedName.getValue();
            }
            StructuredName structuredName = vCard.getStructuredName();
            String firstName = "";
            String lastName = "";
            if (structuredName != null) {
                firstName = structuredName.getGiven();
                lastName = structuredName.getFamily();
            }
            List<Photo> photos = vCard.getPhotos();
            // With no photo the avatar shows only initials built from the given and family names.
            // Both names default to empty when the card has no structured name.
            if (photos == null || photos.isEmpty()) {
                if (holder.avatarView != null) {
                    holder.avatarView.setVisibility(0);
                    holder.avatarView.setAvatar(
                            null,
                            DisplayNameUtils.buildInitials(firstName, lastName)
                    );
                }

            } else {
                // Only the first photo is used. The initials are still passed along with it.
                byte[] avatar = photos.get(0).getData();
                if (holder.avatarView != null) {
                    holder.avatarView.setVisibility(View.VISIBLE);
                    holder.avatarView.setPhoto(
                            avatar,
                            DisplayNameUtils.buildInitials(firstName, lastName)
                    );
                }
            }
            if (holder.readStatusText != null) {
                holder.readStatusText.setText(fullName);
                holder.readStatusText.setVisibility(0);
            }
            if (holder.progressIndicator != null) {
                holder.progressIndicator.setVisibility(8);
            }


        } catch (Exception e) {
            if (holder.readStatusText != null) {
                holder.readStatusText.post(new Runnable() {
                    @Override
                    public void run() {
                        markVcfAsFileRetry(wrapper);
                    }
                });
            }

        }
    }

    private void bindCommonViews(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        bindImage(holder, wrapper);
        setDescription(holder, wrapper, context);
        ImageView imageView;
        if (holder.typeIcon != null) {
            // The type icon is hidden while the record is in progress, and the more icon is shown
            // instead.
            holder.typeIcon.setVisibility(wrapper.isInProgress() ? 8 : 0);
            holder.typeIcon.setTag(wrapper);
        }
        Object playbackState = wrapper.getPlaybackState();
        // The instanceof check also skips a null state, leaving the icon image unchanged.
        if (playbackState instanceof PlaybackState) {
            PlaybackState playbackState2 = (PlaybackState) playbackState;
            if (holder.typeIcon != null) {
                if (playbackState2 == PlaybackState.PLAYING) {
                    holder.typeIcon.setImageResource(DrawableIds.ic_audio_pause);
                } else {
                    holder.typeIcon.setImageResource(DrawableIds.ic_audio_play);
                }
            }
        }
        if (holder.uploadProgress != null) {
            BinderPage page = wrapper.getFeed().getFirstPage();
            // Progress is shown while the first page is missing or not yet on the server. The type
            // icon stays disabled for that time.
            boolean showProgress = page == null || !page.isServerPage();
            holder.uploadProgress.setVisibility(showProgress ? 0 : 8);
            if (holder.typeIcon != null) {
                holder.typeIcon.setEnabled(showProgress ^ true);
            }
        }
        imageView = holder.moreIcon;
        if (imageView != null) {
            imageView.setVisibility(wrapper.isInProgress() ? 0 : 8);
        }
        if (holder.loadingProgress != null) {
            holder.loadingProgress.setVisibility(wrapper.isInProgress() ? 0 : 8);
            // The percentage is truncated to a whole number, so 99.9 shows as 99.
            holder.loadingProgress.setProgress((int) wrapper.getFeed().getProgressPercent());
        }
    }

    private void bindActionItem(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        boolean enabled = true;
        Feed feed = wrapper.getFeed();
        if (holder.actionTimeText != null) {
            holder.actionTimeText.setText(DateFormatter.formatTimestamp(feed.getTimestamp()));
        }
        int actionType = wrapper.getActionType();
        if (actionType == 600) {
            Transaction transaction = feed.getTransaction();
            if (transaction != null) {
                if (holder.actionTitleText != null) {
                    holder.actionTitleText.setText(transaction.getTitle());
                    holder.actionTitleText.setEnabled(true);
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
            BoardUser owner = feed.getBoard().getOwner();
            String description = null;
            if (owner != null) {
                if (owner.isExternal()) {
                    // An external owner with no role name leaves description null, so the
                    // description view is cleared.
                    String roleName = TransactionMessages.getRoleName(feed, owner.getDisplayName(), 203);
                    if (!TextUtils.isEmpty(roleName)) {
                        description = AppContext.getFormattedString(StringRes.action_by, roleName);
                    }
                } else if (owner.isMyself()) {
                    description = AppContext.getString(StringRes.action_by_you);
                } else {
                    String ownerName = DisplayNameUtils.getShortName(owner);
                    description = AppContext.getFormattedString(StringRes.action_by, ownerName);
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 604) {
            // The description stays empty unless both a transaction and a creator exist.
            String description = "";
            Transaction transaction = feed.getTransaction();
            if (transaction != null) {
                BoardUser creator = feed.getCreator();
                if (creator != null) {
                    if (creator.isMyself()) {
                        description = AppContext.getString(StringRes.action_by_you);
                    } else {
                        String creatorName = DisplayNameUtils.getShortName(creator);
                        // For external creators a non-empty role name replaces the short name.
                        // Otherwise the short name stays.
                        if (creator.isExternal()) {
                            String roleName = TransactionMessages.getRoleName(feed, creator.getDisplayName(), 203);
                            if (!TextUtils.isEmpty(roleName)) {
                                creatorName = roleName;
                            }
                        }
                        description = AppContext.getFormattedString(StringRes.action_by, creatorName);
                    }
                }
                if (holder.actionTitleText != null) {
                    holder.actionTitleText.setText(transaction.getTitle());
                    holder.actionTitleText.setEnabled(true);
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1200) {
            String description = "";
            Binder2 binder = feed.getBinder2();
            Binder2 targetBinder = feed.getSignatureFile();
            if (holder.actionTitleText != null) {
                if (targetBinder != null) {
                    holder.actionTitleText.setText(targetBinder.getTitle());
                }
                holder.actionTitleText.setEnabled(true);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(true);
            }
            if (binder != null) {
                // A single assignee is described by name. An external assignee's role name
                // replaces the name when it is non-empty.
                if (binder.hasSingleAssignee()) {
                    User assignee = ((Submission) binder.getAssignees().get(0)).getUser();
                    String assigneeName = assignee.isMyself() ? AppContext.getString(StringRes.you_assignee) : DisplayNameUtils.getDisplayName(assignee);
                    if (assignee.isExternal()) {
                        String roleName = TransactionMessages.getRoleName(feed, assignee.getDisplayName(), 203);
                        if (!TextUtils.isEmpty(roleName)) {
                            assigneeName = roleName;
                        }
                    }
                    description = AppContext.getFormattedString(StringRes.assigned_one, assigneeName);
                } else {
                    List<Submission> submissions = binder.getAssignees();
                    List<User> assignees = new ArrayList<>();
                    boolean includesMe = false;
                    for (Submission submission : submissions) {
                        assignees.add(submission.getUser());
                        if (FileUtil.isMySubmission(submission)) {
                            includesMe = true;
                        }
                    }
                    String firstName = context.getString(StringRes.assignee_default);
                    if (!assignees.isEmpty()) {
                        User first = assignees.get(0);
                        // If any submission is mine, the first slot uses the "you" label, even
                        // when the first assignee is someone else. For an external first assignee,
                        // a non-empty role name still takes precedence.
                        String name = includesMe ? context.getString(StringRes.you_assignee) : DisplayNameUtils.getDisplayName(first);
                        if (first.isExternal()) {
                            firstName = TransactionMessages.getRoleName(feed, first.getDisplayName(), 203);
                            if (TextUtils.isEmpty(firstName)) {
                                firstName = name;
                            }
                        } else {
                            firstName = name;
                        }
                    }
                    // A list of zero or one assignee falls back to the one-assignee text. With
                    // four assignees the many-assignee text gets the first name and 3.
                    if (assignees.size() <= 1) {
                        description = AppContext.getFormattedString(StringRes.assigned_one, firstName);
                    } else if (assignees.size() == 2) {
                        description = AppContext.getFormattedString(StringRes.assigned_two, firstName);
                    } else {
                        description = AppContext.getFormattedString(StringRes.assigned_many, firstName, assignees.size() - 1);
                    }
                }
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1220) {
            String description = "";
            TaskEntity task = feed.getTaskItem();
            if (holder.actionTitleText != null) {
                if (task != null) {
                    holder.actionTitleText.setText(task.getTitle());
                }
                holder.actionTitleText.setEnabled(true);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(true);
            }
            if (task != null) {
                description = TransactionMessages.getActionText(mContext, task.getStatus(), feed, 203);
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1301) {
            WorkflowStep step = feed.getWorkflowStep();
            BoardUser actor = feed.getActor();
            String actorName = actor != null && actor.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(actor);
            String stepTitle = BinderActionUtil.getStepTitle(step, false);
            String description = AppContext.getFormattedString(StringRes.step_action_by, actorName, stepTitle);
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
        } else if (actionType == 1310 || actionType == 1320 || actionType == 1321) {
            if (feed.getWorkflow() != null) {
                if (holder.actionTitleText != null) {
                    String workflowTitle = feed.getWorkflow().getName();
                    // A workflow with no title gets empty text, so a recycled row does not keep an
                    // earlier title.
                    if (!TextUtils.isEmpty(workflowTitle)) {
                        holder.actionTitleText.setText(workflowTitle);
                    } else {
                        holder.actionTitleText.setText("");
                    }
                    holder.actionTitleText.setEnabled(true);
                }
                int workflowAction = wrapper.getActionType();
                if (workflowAction == 1310) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1310));
                    }
                } else if (workflowAction == 1320) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1320));
                    }
                } else if (workflowAction == 1321) {
                    if (holder.actionDescText != null) {
                        holder.actionDescText.setText(mContext.getString(StringRes.workflow_action_1321));
                    }
                }
                if (holder.actionContainer != null) {
                    holder.actionContainer.setEnabled(true);
                }
            }
        } else if (actionType == 1331) {
            String description = "";
            BoardUser actor = feed.getActor();
            String actorName;
            if (actor.isMyself()) {
                actorName = context.getString(StringRes.you);
            } else {
                actorName = DisplayNameUtils.getDisplayName(actor);
            }
            WorkflowStep step = feed.getWorkflowStep();
            String title;
            boolean titleVisible;
            // TextUtils.equals accepts a null step action, which then falls to the empty-title
            // branch.
            if (TextUtils.equals(feed.getStepAction(), "DELETE_STEP")) {
                int stepCount = feed.getDeletedWorkflowStepsCount();
                // A delete of more than one step gets the counted message, unless the step type is
                // 75. For example, stepCount 3 with type 40 gives step_deleted_multiple with the
                // actor and 3. stepCount 1, or any count with type 75, gives the single-step text
                // naming the step.
                if (stepCount > 1 && step.getStepType() != 75) {
                    description = AppContext.getFormattedString(StringRes.step_deleted_multiple, actorName, stepCount);
                    enabled = false;
                } else {
                    description = AppContext.getFormattedString(StringRes.step_deleted, TransactionMessages.getStepName(feed), actorName);
                }
                title = step.getName();
                // a removed step is shown but can no longer be opened
                titleVisible = enabled;
                // Order matters here: titleVisible has to copy enabled before this reset.
                // Afterwards a multi-step delete hides the title, and a single-step delete keeps
                // it visible but disabled.
                enabled = false;
            } else {
                if (TextUtils.equals(feed.getStepAction(), "ADD_STEP")) {
                    int stepType = feed.getWorkflowStep().getStepType();
                    // Types 60 and 74 share the same added text. Unlisted types get their text
                    // from the action type factory.
                    if (stepType == 60) {
                        description = AppContext.getFormattedString(StringRes.step_added_60, actorName);
                    } else if (stepType == 74) {
                        description = AppContext.getFormattedString(StringRes.step_added_60, actorName);
                    } else if (stepType == 30) {
                        description = AppContext.getFormattedString(StringRes.step_added_30, actorName);
                    } else if (stepType == 31) {
                        description = AppContext.getFormattedString(StringRes.step_added_31, actorName);
                    } else if (stepType == 20) {
                        description = AppContext.getFormattedString(StringRes.step_added_20, actorName);
                    } else if (stepType == 40) {
                        description = AppContext.getFormattedString(StringRes.step_added_40, actorName);
                    } else if (stepType == 41) {
                        description = AppContext.getFormattedString(StringRes.step_added_41, actorName);
                    } else if (stepType == 50) {
                        description = AppContext.getFormattedString(StringRes.step_added_50, actorName);
                    } else if (stepType == 70) {
                        description = AppContext.getFormattedString(StringRes.step_added_70, actorName);
                    } else if (stepType == 72) {
                        description = AppContext.getFormattedString(StringRes.step_added_72, actorName, context.getString(StringRes.step_added_72_name));
                    } else {
                        description = ActionTypeFactory.INSTANCE.forType(FeedType.fromValue(stepType)).buildAddedText(mContext, feed).getText();
                    }
                    // The display title is preferred, and the step name is used when it is empty.
                    String displayTitle = step.getBaseObjectTitle();
                    title = TextUtils.isEmpty(displayTitle) ? step.getName() : displayTitle;
                } else {
                    // Step actions other than add or delete show an empty but visible title with
                    // no description.
                    title = "";
                }
                titleVisible = true;
            }
            if (holder.actionDescText != null) {
                holder.actionDescText.setText(description);
            }
            if (holder.actionTitleText != null) {
                holder.actionTitleText.setText(title);
                holder.actionTitleText.setEnabled(enabled);
                holder.actionTitleText.setVisibility(titleVisible ? 0 : 8);
            }
            if (holder.actionContainer != null) {
                holder.actionContainer.setEnabled(enabled);
            }
        }
    }

    // a meet between exactly two members that has no scheduled start time
    private static boolean isUnstartedPairMeet(FeedRecord feedRecord) {
        Feed feed;
        // Only kind 30 records with a meet qualify. Any missing piece returns false.
        if (feedRecord.getKind() != 30 || (feed = feedRecord.getFeed()) == null || feed.getMeet() == null) {
            return false;
        }
        UserBinder meet = feed.getMeet();
        BoardUser host = meet.getHost();
        // The host must exist and still be on the board. The board must have exactly two members,
        // and a scheduled start time of 0 means none was set.
        if (host == null || host.isDeletedFromBoard() || meet.getBoard().getMembers().size() != 2 || meet.getScheduledStartTime() != 0) {
            return false;
        }
        return true;
    }

    private void bindStatusViews(ChatItemHolder holder, FeedRecord wrapper, Context context) {
        bindHeaderWithFooter(holder, wrapper, context);
        refreshContent(holder, wrapper);
    }

    private static void bindSenderAvatars(ChatItemHolder holder, List<BinderReference> mediaItems) {
        // The caller must pass at least one reference, because the first element is read without a
        // check. The preview and title views are shown only when that reference has a related
        // object. Otherwise they keep whatever state they had.
        List<BaseObject> relations = mediaItems.get(0).getReferences();
        BaseObject object = (relations == null || relations.isEmpty()) ? null : relations.get(0);
        BinderPage page = null;
        String title = null;
        if (object != null) {
            if (object instanceof Document2) {
                Document2 doc = (Document2) object;
                page = doc.getFirstPage();
                title = doc.getName();
            } else if (object instanceof BinderPage) {
                page = (BinderPage) object;
                title = page.getName();
            }

            if (TextUtils.isEmpty(title)) {
                // An untitled page of type 60 is labelled with the host of its URL. Any other
                // untitled object, including a null page, uses the file-rule display name.
                if (page == null || page.getPageType() != 60) {
                    title = FileRules.getDisplayName(page);
                } else {
                    title = Uri.parse(page.getUrl()).getHost();
                }
            }
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(title);
        }
        if (mediaItems.size() > 1) {
            holder.sizeLabelText.setVisibility(View.VISIBLE);
            // Two to ten items show "+1" to "+9", so ten items show "+9". Eleven or more all show
            // "9+". A single item hides the label.
            if (mediaItems.size() > 10) {
                holder.sizeLabelText.setText("9+");
            } else {
                holder.sizeLabelText.setText(String.format("+%d", new Object[]{Integer.valueOf(mediaItems.size() - 1)}));
            }
        } else {
            holder.sizeLabelText.setVisibility(View.GONE);
        }
    }

    /**
     * A null feed is never visible. Type 200 depends on its transaction state, the listed types
     * are always hidden, and every other type is shown.
     */
    private boolean isVisibleItem(Feed feed) {
        if (feed == null) {
            return false;
        }
        switch (feed.getFeedType()) {
            case 200:
                // transactions in state 5 or 6 are hidden
                int stateCode = TransactionMessages.getStateCode(feed);
                return 5 != stateCode && 6 != stateCode;
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            default:
                return true;
        }
    }

    private void bindFileDescription(final ChatItemHolder holder, FeedRecord feedRecord, Context context) {
        if (feedRecord == null) {
            return;
        }
        Feed feed = feedRecord.getFeed();
        final FlowItem flow = feed.getFlow();
        // Records without a flow bind nothing. Only media items set the description text.
        if (flow == null) {
            return;
        }
        final BaseObject object = flow.getBaseObject();
        if (object instanceof MediaItem) {
            MediaItem mediaItem = (MediaItem) object;
            bindTextContent(holder, mediaItem.hasMedia() ? AppContext.getString(StringRes.media_title_default) : LaunchWebAppCallback.getMediaTitle(mediaItem));
        }
    }

    /**
     * Does nothing for a null item or an empty file list. In the empty case, file views from a
     * previously bound row stay as they were.
     */
    private void bindFileList(FeedRecord item, ChatItemHolder data) {
        if (item == null) {
            return;
        }
        List<Document3> files = item.getFeedInfo().loadEmailAttachments();
        if (files != null && !files.isEmpty()) {
            // Clears the container before adding, so rebinding a recycled holder does not append a
            // second copy of the file views.
            clearAttachments(data);
            item.setFilesShown(true);
            for (int i = 0; i < files.size(); i++) {
                createItemView(data.bodyContainer, files.get(i), item, i);
            }
            if (data != null) {
                View[] dividers = data.fileDividers;
                if (dividers != null && dividers.length > 0) {
                    // Only the first divider is made visible here, and the others keep their
                    // current state.
                    dividers[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Later sources override earlier ones: the feature toggle, then the ChatListener, then the
     * user profile. When a profile exists, its chat flag alone decides the interaction part.
     */
    private boolean canInteract () {
        boolean enableInteract = FeatureToggles.getInstance().isEnabled(FeatureFlags.chat_interaction_enabled);
        ChatListener cp = this.dateFormatter;
        if (cp != null) {
            enableInteract = cp.isInteractionEnabled();
        }
        if (AppSession.getInstance().getUserProfile() != null) {
            enableInteract = AppSession.getInstance().getUserProfile().isChatEnabled();
        }
        // With no session manager, access counts as allowed. A highlighted state blocks
        // interaction regardless of the other checks.
        boolean sessionAccessAllowed = true;
        if (MepCoreManager.getInstance().getAclManager() != null) {
            sessionAccessAllowed = MepCoreManager.getInstance().getAclManager().isSessionEnabled();
        }
        return enableInteract && sessionAccessAllowed && !highlighted;
    }

    /**
     * Shows a file or page that a flow item refers to, with an "uploaded by" note. Returns early
     * for a null item or when there is no flow item.
     */
    private void setFlowBaseFileForNote(ChatItemHolder data, FeedRecord item, Context context) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }

        String questionText = "";
        Document2 doc = null;
        BinderPage page = null;
        User owner = null;
        BaseObject poster = flow.getBaseObject();
        if (poster instanceof Document2) {
            doc = (Document2) poster;
            page = doc.getFirstPage();
            questionText = doc.getName();
        } else if (poster instanceof BinderPage) {
            page = (BinderPage) poster;
            doc = page.getFile();
            questionText = doc.getName();
        }
        // The owner is the page creator first. When the page has no creator, it falls back to the
        // uploader of the document's source file.
        if (page != null) {
            owner = page.getCreator();
        }
        if (owner == null && doc != null) {
            Document3 originalResource = doc.getOriginalResource();
            if (originalResource != null) {
                owner = originalResource.getUploader();
            }
        } else if (doc == null) {
            // Only logs here. Binding continues with whatever text and null values were collected.
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }
        // questionText stays empty when the flow object is neither a Document2 nor a BinderPage.
        bindTextContent(data, questionText);

        if (data.noteText != null) {
            String name = DisplayNameUtils.getDisplayName(owner);
            // The note is hidden when no display name resolves, so a recycled holder does not show
            // a stale uploader.
            data.noteText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                data.noteText.setText(AppContext.getFormattedString(StringRes.uploaded_by_format, name));
            }
        }
        bindImagePreview(data, doc, page, true);
    }

    /**
     * Requires a non-null page. The width and height size both the placeholder and the thumbnail
     * request.
     */
    private static void bindPageImage(ChatItemHolder data, boolean isFlow, BinderPage page, int width, int height) {
        if (isFlow && FileRules.isVideo(page)) {
            // Large media is not loaded automatically unless on Wi-Fi or already downloaded.
            if (!AndroidUtils.isOnWifi() && !page.isOriginalImageExist() && page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
                if (data.typeIcon != null) {
                    data.typeIcon.setVisibility(View.VISIBLE);
                    // Tags the icon with the page and its target image view, so a later tap can
                    // start the deferred load without looking either up again.
                    data.typeIcon.setTag(ViewIds2.tag_page, page);
                    data.typeIcon.setTag(ViewIds2.tag_image_view, data.playIcon);
                }
            } else {
                if (data.typeIcon != null) {
                    data.typeIcon.setVisibility(View.GONE);
                }
                // The placeholder is drawn at the requested size until the page image arrives, so
                // the row keeps its dimensions while loading.
                Drawable d = FileRules.createPlaceholder(width, height);
                FileRules.loadPageImage(page, data.playIcon, d);
            }
        } else {
            ImageLoader.loadPageThumbnailSized(page, data.playIcon, width, height);
        }
    }

    private void onEmailResourceClick(FeedRecord item, int index, View v) {
        dispatchEmailResource(item, index);
    }

    /**
     * Handles a position comment on a page. Text is bound only when the comment has any, and the
     * image is bound only when the page exists and is not deleted.
     */
    private void setFlowBaseFileForPositionComment(ChatItemHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        // Also handle position comments on page.
        BaseObject poster = flow.getBaseObject();
        if (poster instanceof PositionComment) {
            PositionComment comment = (PositionComment) poster;
            BinderPage page = comment.getPage();
            String questionText = LaunchWebAppCallback.getCommentText(comment);
            if (!TextUtils.isEmpty(questionText)) {
                bindTextContent(data, questionText);
            }
            if (page != null && !page.isDeleted()) {
                bindImageWithFile(data, page, comment, item);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    /**
     * View.post queues the binding on the UI thread to run after the current pass. The lambdas
     * capture page, holder and comment as they are at this call.
     */
    private void showPositionPreview(ChatItemHolder holder, BinderPage page, PositionComment comment) {
        if (page != null && !page.isDeleted()) {
            final String imageUrl = page.getThumbnailPath();
            // With no thumbnail URL, the preview is drawn from the page itself rather than
            // fetched.
            if (TextUtils.isEmpty(imageUrl)) {
                holder.previewView.post(() -> bindImageDrawable(page, holder, comment));
            } else {
                holder.previewView.post(() -> {
                    bindImageUrl(holder, imageUrl, comment, page);
                });
            }
        } else {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
        }
    }

    private void onEmailShareClick(FeedRecord item, int index, View v) {
        dispatchEmailShare(item, index);
    }

    /**
     * Only a UserBinder flow object is shown. Any other type, or a null item or flow, leaves the
     * holder unchanged.
     */
    private void setFlowBaseFileForMeetStart(ChatItemHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }

        BaseObject poster = flow.getBaseObject();
        UserBinder userBinder = null;
        if (poster instanceof UserBinder) {
            userBinder = (UserBinder) poster;
        }
        if (userBinder == null) {
            return;
        }

        String summary = userBinder.getTopic();
        // With an empty topic, linkText is not touched and keeps any earlier text.
        if (!TextUtils.isEmpty(summary)) {
            // The placeholder tag is replaced by the meet icon.
            summary = "[ICONTAG] " + summary.replace("\n", "");
            SpannableString ss = new SpannableString(summary);
            // The tag is always at index 0 because it is prepended. "[ICONTAG]" has 9 characters,
            // so the span covers indices 0 to 9 and leaves the space and topic as plain text.
            ss.setSpan(createIconSpan(item, ItemKind.MEET), summary.indexOf("[ICONTAG]"), summary.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (data.linkText != null) {
                if (!TextUtils.isEmpty(ss)) {
                    data.linkText.setText(ss);
                } else {
                    data.linkText.setText("");
                }
            }
        }
    }

    /**
     * Consumes every touch event, so a view using it as its touch listener never passes touches on
     * to its own click handling.
     */
    private static boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Shows a Binder2 flow object with its name, a "created by" note and the binder icon. Returns
     * early for any other object type.
     */
    private void setFlowBaseFileForBinder(ChatItemHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        BaseObject poster = flow.getBaseObject();
        Binder2 binder = null;
        if (poster instanceof Binder2) {
            binder = (Binder2) poster;
        }
        if (binder == null) {
            return;
        }
        String binderName = binder.getName();
        if (!TextUtils.isEmpty(binderName)) {
            bindTextContent(data, binderName);
        }
        Document2 doc = (Document2) poster;
        BoardUser owner = binder.getOwner();
        if (data.noteText != null) {
            data.noteText.setVisibility(View.VISIBLE);
            String ownerName = DisplayNameUtils.getDisplayName(owner);
            data.noteText.setText(AppContext.getFormattedString(StringRes.created_by_format, ownerName));
        }

        if (data.replyContainer != null) {
            data.replyContainer.setVisibility(View.VISIBLE);
            // Drops the container background so this row does not show the bubble from a recycled
            // holder.
            data.replyContainer.setBackground(null);
        }
        if (data.playIcon != null) {

            data.playIcon.setImageResource(DrawableIds.ic_binder);
            data.playIcon.setVisibility(View.VISIBLE);
        }
    }

    private void onSignClick(FeedRecord item, ChatItemHolder data, View v, ItemClickEvent tag) {
        if (listener != null) {

            // The title view is passed as the anchor, not the clicked view v, and the tag argument
            // is always null.
            listener.onItemAction(ActionType.SIGN, item, data.titleText, null);
        }
    }

    /**
     * Shows a Transaction flow object. Other types, or a null item or flow, leave the holder
     * unchanged.
     */
    private void setFlowBaseFileForTransaction(ChatItemHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        BaseObject poster = flow.getBaseObject();
        Transaction transaction = null;
        if (poster instanceof Transaction) {
            transaction = (Transaction) poster;
        }
        if (transaction == null) {
            return;
        }
        String transactionName = transaction.getTitle();
        if (data.linkText != null) {

            // An empty title is written as "" so a recycled holder does not keep the previous
            // row's text.
            if (!TextUtils.isEmpty(transactionName)) {
                data.linkText.setText(transactionName);
            } else {
                data.linkText.setText("");
            }
        }
        if (data.replyContainer != null) {
            data.replyContainer.setVisibility(View.VISIBLE);
            data.replyContainer.setBackground(null);
        }
        if (data.playIcon != null) {
            // A transaction's own icon takes precedence over the generic icon for its type.
            if (FeedTextFactory2.isIntegration(transaction)) {
                FeedTextFactory2.loadIcon(context, transaction, data.playIcon, IconKind.ACTION_ICON);
            } else {
                data.playIcon.setImageResource(BinderActionUtil.getTransactionTitleRes(transaction));
            }
            data.playIcon.setVisibility(View.VISIBLE);
        }
        if (data.noteText != null) {
            data.noteText.setVisibility(View.VISIBLE);
            String ownerName = DisplayNameUtils.getFullName(transaction.getInitiator());
            data.noteText.setText(AppContext.getFormattedString(StringRes.created_by_format, ownerName));
        }
    }

    /**
     * Sets default state first and then applies per-feed-type overrides. The order matters because
     * the override branches disable views that the defaults enable on every bind.
     */
    private void setFeedBaseFileForFeedInfo(ChatItemHolder data, FeedRecord item) {
        Transaction trans = item.getFeedInfo().getTransaction();
        Feed feed = item.getFeedInfo();
        if (data.dateLabelText != null) {
            if (trans != null) {
                data.dateLabelText.setText(trans.getTitle());
            }
            data.dateLabelText.setEnabled(true);
        }
        if (data.badgeIcon != null) {
            data.badgeIcon.setEnabled(true);
        }
        if (data.stateText != null) {
            data.stateText.setText(DateFormatter.formatTime(feed.getTimestamp()));
        }
        // Feed types not listed below leave timeLabelText untouched, so it may still show a
        // recycled row's text.
        int feedtype = feed.getFeedType();
        switch (feedtype) {
            case 1221: {
                if (data.dateLabelText != null) {
                    data.dateLabelText.setText(feed.getTransactionTitle());
                    data.dateLabelText.setEnabled(false);
                }
                if (data.badgeIcon != null) {
                    data.badgeIcon.setEnabled(false);
                }
                String partyName = "";
                if (feed.isFromMe()) {
                    partyName = context.getString(StringRes.you);
                } else {
                    partyName = TransactionMessages.getActorName(feed);
                }
                int stepStatus = feed.getStepStatus();
                String onText = "";
                // Step statuses with no dedicated string fall through to ActionTypeFactory.
                switch (stepStatus) {
                    case 10:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_10, partyName);
                        break;
                    case 20:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_20, partyName);
                        break;
                    case 50:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_50, partyName);
                        break;
                    case 75:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_75, partyName);
                        break;
                    case 77:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_77, partyName);
                        break;
                    default:
                        onText = ActionTypeFactory.Companion.forCode(stepStatus).withFeed(context, feed).build();
                        break;
                }
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1222: {
                if (trans != null) {

                    int transactionType = trans.getTransactionType();

                    boolean fromOthers = feed.isFromOthers();
                    String partyName = "";
                    if (feed.isFromMe()) {
                        partyName = AppContext.getString(StringRes.you);
                    } else {
                        partyName = TransactionMessages.getActorName(feed);
                    }
                    if (data.timeLabelText != null) {
                        if (transactionType == 10) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_10, partyName));
                            } else {
                                // Only the first step is examined. With no steps and a role other
                                // than 30 or 40, the label is not set.
                                List<Transaction.TransactionStep> steps = feed.getSteps();
                                if (steps == null || steps.isEmpty()) {
                                    if (feed.getRole() == 30) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_role_30));
                                    } else if (feed.getRole() == 40) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_role_40));
                                    }
                                } else {
                                    // The "pending" text applies only while the first step has
                                    // status 200. Any other status lists the assignees instead.
                                    if (steps.get(0).getStatus() == 200) {
                                        if (steps.get(0).getAssignee().isMyself()) {
                                            data.timeLabelText.setText(context.getString(StringRes.type_10_pending_you));
                                        } else {
                                            data.timeLabelText.setText(context.getString(StringRes.type_10_pending));
                                        }
                                    } else {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                    }
                                }
                            }
                        } else if (transactionType == 20) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_20, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_20_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_20_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (transactionType == 50) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_50, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_50_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_50_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (transactionType == 75) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_75, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    if (feed.getRole() == 30) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_75_role_30));
                                    } else if (feed.getRole() == 40) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_75_role_40));
                                    }
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_75_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (transactionType == 77) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_77, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_77_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_77_assigned));
                                }
                            }
                        } else {
                            data.timeLabelText.setText(ActionTypeFactory.Companion.forCode(transactionType).withFeed(context, feed).build());
                        }
                    }
                }
                break;
            }
            case 1223: {
                String name = TransactionMessages.getActorName(feed);

                String nameString = feed.isFromMe() ? AppContext.getString(StringRes.you) : name;
                String stateText = AppContext.getFormattedString(StringRes.actor_action_format, nameString, TransactionMessages.getTargetName(feed));
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(stateText);
                }
                break;
            }
            case 1225: {
                if (trans != null) {
                    int transactionType = trans.getTransactionType();
                    // Transaction type 0 uses approval text prefixed with the actor, or "you" when
                    // the feed is from the current user. Every other type uses the result text.
                    if (transactionType == 0) {
                        String name = TransactionMessages.getApprovalText(feed);
                        if (data.timeLabelText != null) {
                            String nameString = item.getFeedInfo().isFromMe() ? context.getString(StringRes.you) : TransactionMessages.getActorName(feed);
                            data.timeLabelText.setText(String.format("%1$s %2$s", nameString, name));
                        }
                    } else {
                        String onText = TransactionMessages.getActionMessage(feed, 203);
                        if (data.timeLabelText != null) {
                            data.timeLabelText.setText(onText);
                        }
                    }
                }
                break;
            }
            case 1229: {
                if (trans != null) {
                    String onText = context.getString(StringRes.action_by_format, item.getFeedInfo().isFromMe() ? context.getString(StringRes.you) : TransactionMessages.getActorName(feed));
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1232: {
                if (trans != null) {
                    int transactionType = trans.getTransactionType();
                    String onText = TransactionMessages.getActionLabel(context, transactionType, feed, 203);
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1227: {
                if (trans != null) {
                    int transactionType = trans.getTransactionType();
                    long time = feed.getEventTime();
                    boolean today = DateFormatter.isToday(time);
                    String dateTime = "";
                    // A date is formatted only for events that are not today. Today's events use
                    // the dateless strings, and dateTime stays empty.
                    if (!today) {
                        dateTime = TimeFormatter.formatDateTime(time, false);
                    }
                    String onText = "";
                    if (transactionType == 10) {
                        onText = today ? AppContext.getString(StringRes.type_10_today) : AppContext.getFormattedString(StringRes.type_10_on_date, dateTime);
                    } else if (transactionType == 20) {
                        onText = today ? AppContext.getString(StringRes.type_20_today) : AppContext.getFormattedString(StringRes.type_20_on_date, dateTime);
                    } else if (transactionType == 50) {
                        onText = today ? AppContext.getString(StringRes.type_50_today) : AppContext.getFormattedString(StringRes.type_50_on_date, dateTime);
                    } else if (transactionType == 75) {
                        onText = today ? AppContext.getString(StringRes.type_75_today) : AppContext.getFormattedString(StringRes.type_75_on_date, dateTime);
                    } else if (transactionType == 77) {
                        onText = today ? AppContext.getString(StringRes.type_77_today) : AppContext.getFormattedString(StringRes.type_77_on_date, dateTime);
                    } else {
                        onText = ActionTypeFactory.Companion.forCode(transactionType).withFeed(context, feed).build();
                    }
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1235: {
                BoardUser owner = feed.getBoard().getOwner();
                Transaction tran = feed.getTransaction();
                // Returns from the whole method rather than the case. Nothing after the switch
                // runs, and the label keeps its earlier value.
                if (tran == null) {
                    return;
                }
                String typeStr = "";
                // Type 77 has its own name string. Other types take their name from
                // BinderActionUtil.
                if (tran.getTransactionType() == 77) {
                    typeStr = AppContext.getString(StringRes.type_77_name);
                } else {
                    typeStr = BinderActionUtil.getTransactionName(tran, false);
                }
                String onText = owner != null && owner.isMyself() ? AppContext.getFormattedString(StringRes.updated_by_you_format, typeStr) : AppContext.getFormattedString(StringRes.updated_format, typeStr);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1236: {
                BoardUser opp = feed.getActor();
                String name = opp != null && opp.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(opp);
                String typeStr = "";
                Transaction tran = feed.getTransaction();
                if (tran.getTransactionType() == 77) {
                    typeStr = AppContext.getString(StringRes.type_77_name);
                } else {
                    typeStr = BinderActionUtil.getTransactionName(tran, false);
                }
                String onText = AppContext.getFormattedString(StringRes.actor_type_format, name, typeStr);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1237: {
                BoardUser opp = feed.getActor();
                String name = opp != null && opp.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(opp);
                TransactionMessages.getTargetName(feed);
                String onText = TransactionMessages.buildActionLine(name, feed, context);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
        }
    }

    /**
     * Changing viewType only takes effect through a rebind. notifyDataSetChanged rebinds every
     * visible row, not just this item.
     */
    private void refreshItem(FeedRecord item) {
        item.viewType = 28;
        notifyDataSetChanged();
    }

    /**
     * Falls back to the feed's default comment when there is no flow comment.
     */
    private void setFlowBaseFileForComment(ChatItemHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        MediaItem flowComment = feed.getFlowComment();
        bindFeedText(data, item, flowComment == null ? feed.getComment() : flowComment);

    }

    /**
     * The reaction view's tag is cast to Feed, so any other tag type throws ClassCastException.
     * Always returns null.
     */
    private Unit onTagClick(ChatItemHolder data, String tags) {
        if (listener != null) {
            listener.onAction((Feed) data.reactionView.getTag());
        }
        return null;
    }
    private int selectedColor = 0;

    /**
     * Holders are recycled, so every optional view is hidden or reset before the feed type picks a
     * binder. Views are null-checked because not every layout has them. An unlisted feed type, a
     * null flow, or an unlisted flow base type gets only this reset.
     */
    private void bindItemViews(final ChatItemHolder holder, final FeedRecord item, Context context) {
        // The media rows (files) have no info, body container or body text.
        if (holder.infoLayout != null)
            holder.infoLayout.setVisibility(View.GONE);
        if (holder.bodyContainer != null)
            holder.bodyContainer.setVisibility(View.GONE);
        if (holder.bodyText != null) {
            holder.bodyText.setVisibility(View.GONE);
            holder.bodyText.setTag(item);
        }
        View container = holder.uploadProgress;
        if (container != null) {
            // The upload progress view shows only for feeds that are not yet server feeds.
            if (item.getFeed().isServerFeed()) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(View.GONE);
        }
        View view = holder.noteText;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = holder.replyContainer;
        if (view != null) {
            view.setVisibility(View.GONE);
            holder.replyContainer.setBackground(AppContext.getDrawable(DrawableIds.previewBackground));
        }
        TextView titleView = holder.linkText;
        if (titleView != null) {
            holder.linkText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.assigneeText != null)
            holder.assigneeText.setVisibility(View.GONE);
        if (holder.commentPreview != null)
            holder.commentPreview.setVisibility(View.GONE);
        Feed feed = item.getFeed();
        int feedType1 = feed.getFeedType();
        switch (feedType1) {
            case 102:
                FlowItem flow = feed.getFlow();
                if (flow == null) break;
                int baseType = flow.getBaseObjectType();
                if (baseType == 10) {
                    this.setFlowBaseFileForNote(holder, item, context);
                } else if (baseType == 70) {
                    this.bindStatusViews(holder, item, context);
                } else if (baseType == 20) {
                    this.bindAttachmentAndText(holder, item, context);
                } else if (baseType == 60) {
                    this.setFlowBaseFileForTransactionOf(holder, item, context);
                } else if (baseType == 50) {
                    this.bindFeedFooter(holder, item, context);
                } else if (baseType == 80) {
                    this.bindBody(holder, item, context);
                }
                break;
            case 605:
            case 606:
                this.bindAttachmentHeader(holder, item);
                break;
            case 1206:
                this.setFlowBaseFileForBinder(holder, item);
                break;
            case 1231:
                this.bindTransactionInfo(holder, item);
                break;
            case 260:
                if (feed.isPositionCommentReply()) {
                    this.bindFileAttachment(holder, item, context);
                }
                break;
        }
    }

    /**
     * The Feed is read from the reaction view's tag, so that tag must hold a Feed before this runs
     * or the cast fails. Nothing happens without a listener, and the result is always null.
     */
    private Unit dispatchFlagAction(ChatItemHolder holder, String flagName, Boolean flag) {
        ActionListener listener = ChatListViewAdapter.this.listener;
        if (listener != null) {
            Feed feed = (Feed) holder.reactionView.getTag();
            listener.onActionWithFlag(feed, flagName, flag);
        }
        return null;
    }

    private void refreshContent(ChatItemHolder holder, FeedRecord item) {
        if (item == null) return;
        Feed feed = item.getFeed();
        MediaItem quote = feed.getBoardComment();
        setQuote(holder, item, quote);
    }

    /**
     * Same rule as dispatchFlagAction: the reaction view's tag must hold a Feed, and the method
     * always returns null.
     */
    private Unit dispatchListAction(final ChatItemHolder holder, String command, List<String> values) {
        ActionListener listener = ChatListViewAdapter.this.listener;
        if (listener != null) {
            Feed feed = (Feed) holder.reactionView.getTag();
            listener.onActionWithList(feed, command, values);
        }
        return null;
    }

    private void applyNameTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        TextView nameTextView = holder.titleText;
        if (nameTextView == null) return;
        // lineSpacing is used here as a text color. A value of 0 means no override, so a fully
        // transparent color cannot be applied.
        if (this.lineSpacing != 0) {
            holder.titleText.setTextColor(this.lineSpacing);
        }
    }

    private static Boolean isStatusEnded(BinderReference ref) {
        // Returns true only for reference type 5.
        return ref.getType() == 5;
    }

    private void bindSizeLabel(ChatItemHolder holder, FeedRecord item) {
        if (holder.ownerText != null) {
            Feed feed = item.getFeed();
            long endTime = feed.getMeetEndedTime();
            String format = DateFormatter.format(endTime);
            String s = AppContext.getString(StringRes.meetEndedAt, format);
            holder.ownerText.setText(s);
        }
        // The click listener is attached only when actions are enabled for the item.
        if (holder.actionsLayout != null && isActionEnabled(item)) {
            holder.actionsLayout.setOnClickListener(this);
        }
    }

    private static void openUrlInBrowser(UrlPreviewUtil.LinkPreview linkPreview, View view) {
        try {
            // A malformed URL is only logged, and no browser opens.
            AndroidUtils.openUrl(AppContext.getContext(), new URL(linkPreview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void applyIncomingTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int textColor = item.isMine() ? this.mActiveTextColor : this.headerColor;
        // Your own messages use mActiveTextColor and others use headerColor. A value of 0 leaves
        // both views unchanged.
        if (textColor == 0) return;
        if (holder.dueText != null) {
            holder.dueText.setTextColor(this.context.getResources().getColor(ColorRes2.badgeTextColor));
            holder.dueText.setBackgroundColor(textColor);
        }
        if (holder.subtitleText != null) {
            holder.subtitleText.setTextColor(textColor);
        }
    }

    /** The feed's title line: its text in the title view, where the row has one. */
    private void setFeedTitle(ChatItemHolder holder, String title) {
        if (holder.titleText != null) {
            holder.titleText.setText(title);
        }
    }

    /** Up to three assignee avatars; the slots beyond the list are hidden. */
    private void bindAssigneeAvatars(ChatItemHolder holder, List<BoardUser> assignees) {
        View[] slots = {holder.firstAssigneeAvatar, holder.secondAssigneeAvatar, holder.thirdAssigneeAvatar};
        for (int i = 0; i < slots.length; i++) {
            View slot = slots[i];
            if (slot == null) {
                continue;
            }
            if (i >= assignees.size()) {
                slot.setVisibility(View.GONE);
                continue;
            }
            slot.setVisibility(View.VISIBLE);
            if (slot instanceof MXAvatarImageView) {
                final MXAvatarImageView avatarView = (MXAvatarImageView) slot;
                final BoardUser user = assignees.get(i);
                final String initials = DisplayNameUtils.getInitials(user);
                avatarView.setTag(ViewIds2.avatar, user.getId());
                avatarView.setAvatar(null, initials);
                AvatarUtil.loadAvatarSmall(user, new BaseObject.Callback() {
                    @Override
                    public void onCompleted(String id, String path) {
                        // The row may have been rebound to another assignee meanwhile.
                        if (TextUtils.equals(user.getId(), (String) avatarView.getTag(ViewIds2.avatar))) {
                            avatarView.setAvatarPath(path, initials);
                        }
                    }

                    @Override
                    public void onProgress(String id, long sent, long total) {
                    }

                    @Override
                    public void onError(String id, int errorCode, String errorMsg) {
                    }
                });
            }
        }
    }

    private void bindMediaItem(ChatItemHolder holder, MediaItem comment, FeedRecord item) {
        this.bindLinkPreviewCard(holder, comment, item);
    }

    private void bindAttachmentAndText(ChatItemHolder holder, FeedRecord item, Context context) {
        this.bindHeaderWithFooter(holder, item, context);
        this.bindFooter(holder, item);
    }

    /**
     * A VCF that cannot be parsed falls back to view type 8. The full data change makes the list
     * rebind, so the item can get a holder for its new view type.
     */
    private void markVcfAsFile(FeedRecord item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.viewType = 8;
        this.notifyDataSetChanged();
    }

    private void updateStatusIcon(ChatItemHolder holder, Feed feed) {
        if (holder.lockIcon == null) return;
        if (feed == null) return;
        // The lock icon shows only for a visible item whose first page has type 20.
        if (this.isVisibleItem(feed)) {
            BinderPage binderPage = feed.getFirstPage();
            if (binderPage == null) {
                holder.lockIcon.setVisibility(View.GONE);
            } else {
                int pageType = binderPage.getPageType();
                if (pageType == 20) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
            }
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same fallback as markVcfAsFile: view type 8 and a full rebind.
     */
    private void markVcfAsFileRetry(FeedRecord item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.viewType = 8;
        this.notifyDataSetChanged();
    }

    private void bindImage(ChatItemHolder holder, FeedRecord item) {
        this.bindImageContent(holder, item, false);
    }

    private static void bindImageDrawable(BinderPage page, ChatItemHolder holder, PositionComment comment) {
        Drawable drawable = FileRules.getFileIcon(page);
        // Page width and height are cast to int, which drops any fraction.
        holder.commentPreview.setPositionImage(BitmapUtils.drawableToBitmap(drawable), comment.getPositionCommentIndex(),
                (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
    }

    private void bindImageContent(ChatItemHolder holder, FeedRecord item, boolean padding) {
        Feed feed = item.getFeed();
        FlowItem flow = feed.getFlow();
        int bubbleSize = (int) context.getResources().getDimension(Placeholders.fileBubbleMinSize);
        if (flow != null && flow.isFlowTodo()) {
            if (holder.replyContainer != null) {
                int replyWidth = holder.nameTimeView.getRealWidth() + AndroidUtils.dpToPx(context, 40f);
                holder.replyContainer.setMinimumWidth(replyWidth > bubbleSize ? replyWidth : bubbleSize);
            }
        } else {
            holder.replyContainer.setMinimumWidth(bubbleSize);
        }
        View dueView = holder.dueText;
        if (dueView != null) {
            dueView.setVisibility(View.GONE);
        }
        BinderPage firstPage = feed.getFirstPage();
        ImageView imageView = holder.typeIcon;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        // View type 22 shows the original signature file instead of the feed's file.
        Document2 document = item.getViewType() == 22 ?
                feed.getFeedOriginalSignatureFile() : feed.getFile();
        if (firstPage == null) {
            // With no page the placeholder is 1.2 times wider than high. For example, a 100px
            // minimum gives a 120 by 100 bubble.
            holder.replyContainer.setMinimumWidth((int) (bubbleSize * 1.2));
            holder.replyContainer.setMinimumHeight(bubbleSize);
            holder.playIcon.setVisibility(View.VISIBLE);
            // Replaces any image URL tag left on this view by an earlier bind.
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
            View v = holder.playIcon;
            if (v != null) {
                RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                iconParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                iconParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.playIcon.setLayoutParams(iconParams);
            }
            // The icon comes from the feed's file, else from the resource's file, else the default
            // file icon.
            Document3 resource = feed.getResource();
            if (document == null && resource != null) {
                document = resource.getResourceFile();
            }
            if (document != null) {
                int iconRes = FilePermissions.getFileIcon(FilePermissions.getFileType(document));
                holder.playIcon.setImageResource(iconRes);
            } else {
                holder.playIcon.setImageResource(DrawableIds.defaultFileIcon);
            }
        } else {
            holder.replyContainer.setMinimumWidth(bubbleSize);
            holder.replyContainer.setMinimumHeight(bubbleSize);
            holder.playIcon.setVisibility(View.VISIBLE);
            int pageCount = 0;
            if (document != null) {
                pageCount = document.getPageCount();
            }
            TextView pageCountView = holder.dueText;
            // The page count label shows only for documents with more than one page.
            if (pageCountView != null && pageCount > 1) {
                pageCountView.setVisibility(View.VISIBLE);
                String pageCountText = AppContext.getString(StringRes.pageCount, pageCount);
                pageCountView.setText(pageCountText);
            }
            Size pageSize = firstPage.getSize();
            int w = pageSize.getWidth();
            int h = pageSize.getHeight();
            float scale = TempFiles.computeScale(w, h);
            int scaledW = (int) (w * scale);
            int scaledH = (int) (h * scale);
            int maxSize = context.getResources().getDimensionPixelSize(Placeholders.thumbnailMaxSize);
            // The scaled page size is capped at the thumbnail maximum. If either side scales to 0,
            // the box becomes a maxSize square. If one side is over the cap, the ratio is taken
            // from the unscaled w and h. For example, with maxSize 200 and a 400 by 100 page at
            // scale 1, the box becomes 200 by 50.
            if (scaledW == 0 || scaledH == 0) {
                scaledW = scaledH = maxSize;
            } else if (scaledW > maxSize || scaledH > maxSize) {
                // fit the longer side to the maximum size, keeping the aspect ratio
                if (scaledW > scaledH) {
                    // For example, with maxSize 200 and a 300 by 600 page, the else branch gives
                    // 100 by 200.
                    scaledH = (int) ((float) h / w * maxSize);
                    scaledW = maxSize;
                } else {
                    scaledW = (int) ((float) w / h * maxSize);
                    scaledH = maxSize;
                }
            }
            View pv = holder.playIcon;
            if (pv != null) {
                RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) pv.getLayoutParams();
                iconParams.width = scaledW;
                iconParams.height = scaledH;
                holder.playIcon.setLayoutParams(iconParams);
            }
            bindPageImage(holder, padding, firstPage, scaledW, scaledH);
        }
    }

    private static void bindImageUrl(ChatItemHolder holder, String url, PositionComment comment, BinderPage page) {
        holder.commentPreview.setPositionImageUrl(url, comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
    }

    private void applyTimeTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int bgColor = item.isMine() ? this.mActiveTextColor : this.headerColor;
        // Same color choice as applyIncomingTextColor, applied to the body text.
        if (bgColor == 0) return;
        holder.bodyText.setTextColor(bgColor);
    }

    private void dispatchEmailResource(FeedRecord item, Integer resId) {
        ActionListener listener;
        // Nothing is sent unless both the listener and the item are non-null.
        if (this.listener != null && item != null) {
            listener = ChatListViewAdapter.this.listener;
            listener.onItemAction(ActionType.EMAIL_RESOURCE, item, null, resId);
        }
    }

    private void bindFileAttachment(ChatItemHolder holder, FeedRecord item, Context context) {
        this.setFlowBaseFileForPositionComment(holder, item);
        this.bindFooter(holder, item);
    }

    private void dispatchEmailShare(FeedRecord item, Integer resId) {
        if (this.listener != null && item != null) {
            listener.onItemAction(ActionType.EMAIL_RESOURCE_SHARE, item, null, resId);
        }
    }

    private void bindSelectionIndicator(ChatItemHolder holder, FeedRecord item) {
        ImageView imageView = holder.commentIcon;
        if (imageView == null) return;
        Feed feed = item.getFeed();
        Board board = feed.getOwner();
        if (board == null) return;
        // Deleted users are removed through the iterator so the list can change during the walk.
        // The receipt then needs more than one remaining user.
        List<BoardUser> userList = board.getUsersFiltered(true);
        Iterator<BoardUser> iter = userList.iterator();
        while (iter.hasNext()) {
            BoardUser user = iter.next();
            if (user.isDeleted()) {
                iter.remove();
            }
        }
        // The read receipt shows only for your own messages in a group chat. Messages from others
        // leave the icon as it is.
        if (this.isGroupChatEnabled() && userList.size() > 1) {
            if (item.isMine()) {
                ImageView commentIcon = holder.commentIcon;
                if (commentIcon != null) {
                    commentIcon.setVisibility(View.VISIBLE);
                    holder.commentIcon.setImageResource(DrawableIds.readReceiptIcon);
                    long groupUpdateTime = this.binder != null ? this.binder.getLastAccessedTime() : 0;
                    long msgTimestamp = feed.getCreatedTime();
                    // seen once the last access is later than the message
                    if (groupUpdateTime > msgTimestamp) {
                        holder.commentIcon.setColorFilter(colorFilter);
                    } else {
                        int color = ThemeColors.getThemeColor(context, ColorRes.unreadIndicatorColor, 0);
                        // A black multiplier zeroes the icon's red, green and blue, and the added
                        // color replaces them, so the whole icon is drawn in the unread color
                        // while its alpha is kept.
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, color);
                        holder.commentIcon.setColorFilter(lightingColorFilter);
                    }
                }
            }
        } else {
            ImageView commentIcon = holder.commentIcon;
            if (commentIcon != null) {
                commentIcon.setVisibility(View.GONE);
            }
        }
    }

    private void bindSenderName(final ChatItemHolder holder, BinderReference ref, boolean assigned, boolean mine) {
        if (ref == null) return;
        int lineColor = 0;
        // The name color depends on two flags: mine and assigned. If the chosen field is 0, a
        // fallback color is used.
        int nameColor = mine ? (assigned ? this.mineSubtitleColor : this.otherTintColor)
                : (assigned ? this.incomingSelfColor : this.incomingOtherColor);

        List<BaseObject> list = ref.getReferences();
        if (list != null && !list.isEmpty()) {
            // Only the first reference is labeled. A null or empty list leaves the body hidden and
            // the text as it was.
            BaseObject object = list.get(0);
            if (object != null) {
                String fileName = FileRules.getFileLabel(object);
                holder.bodyContainer.setVisibility(View.VISIBLE);
                holder.durationText.setText(fileName);
            }
        }

        TextView nameView;
        if (assigned) {
            holder.assigneeText.setVisibility(View.VISIBLE);
            nameView = holder.durationText;
            if (nameColor == 0) {
                lineColor = ThemeColors.getViewColor(nameView, ColorRes.assignedTextColor);
            } else {
                lineColor = nameColor;
            }
            nameView.setTextColor(lineColor);
        } else {
            holder.assigneeText.setVisibility(View.GONE);
            nameView = holder.durationText;
            if (nameColor == 0) {
                // When no name color is set, the theme text color is used.
                nameView.setTextColor(ThemeColors.getViewColor(nameView, ColorRes.textColor));
            } else {
                nameView.setTextColor(nameColor);
            }
        }
    }

    private void bindImagePreview(ChatItemHolder holder, Document2 file, BinderPage page, boolean padding) {
        ImageView imageView = holder.typeIcon;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        View v = holder.replyContainer;
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        // There are three cases. With no page the preview is hidden. A page of type 60 with no
        // thumbnail gets a wrap-content box and the no-thumbnail icon. Otherwise the box is sized
        // from the page.
        if (page == null) {
            View previewView = holder.replyContainer;
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
            holder.playIcon.setVisibility(View.GONE);
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
            if (holder.noteText != null) {
                holder.noteText.setVisibility(View.GONE);
            }
        } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
            ViewGroup.LayoutParams layoutParams = holder.replyContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.replyContainer.setLayoutParams(layoutParams);
            holder.playIcon.setImageResource(DrawableIds.noThumbnailIcon);
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
        } else {
            holder.playIcon.setVisibility(View.VISIBLE);

            int thumbWidth = 0;
            int thumbHeight = 0;
            {
                Size pageSize = page.getSize();
                int w = pageSize.getWidth();
                int h = pageSize.getHeight();
                float scale = TempFiles.computeFitScale(w, h);
                thumbWidth = (int) (w * scale);
                thumbHeight = (int) (h * scale);
            }
            // A page that scales to 0 on either side gets the default thumbnail size.
            if (thumbWidth == 0 || thumbHeight == 0) {
                thumbWidth = context.getResources().getDimensionPixelSize(Placeholders.thumbnailDefaultWidth);
                thumbHeight = context.getResources().getDimensionPixelSize(Placeholders.thumbnailDefaultHeight);
            }

            if (holder.replyContainer != null) {
                final int minWH = context.getResources().getDimensionPixelSize(Placeholders.thumbnailMinSize);
                {
                    ViewGroup.LayoutParams containerParams = holder.replyContainer.getLayoutParams();
                    // Each side is raised to at least the minimum. For example, with a 48px
                    // minimum, 30 by 80 becomes 48 by 80.
                    containerParams.width = thumbWidth < minWH ? minWH : thumbWidth;
                    containerParams.height = thumbHeight >= minWH ? thumbHeight : minWH;
                    holder.replyContainer.setLayoutParams(containerParams);
                }
            }

            bindPageImage(holder, padding, page, thumbWidth, thumbHeight);
        }
    }

    private void clearAttachments(final ChatItemHolder holder) {
        if (holder != null) {
            if (holder.bodyContainer != null) {
                holder.bodyContainer.removeAllViews();
            }
        }
        if (holder != null) {
            // Only the first action view is hidden.
            if (holder.actionViews != null && holder.actionViews.length > 0) {
                holder.actionViews[0].setVisibility(View.GONE);
            }
        }
    }

    private void bindFileInfo(ChatItemHolder holder, FeedRecord item, boolean padding) {
        User creator;
        Feed feed = item.getFeed();
        BinderPage page = feed.getFirstPage();
        Document2 doc = feed.getFile();
        // The page comes from the feed's first page, else from the file's first page.
        if (page == null && doc != null) {
            page = doc.getFirstPage();
        }
        if (page != null) {
            creator = page.getCreator();
        } else {
            creator = null;
        }
        // If there is no page creator, the creator comes from the file's original resource.
        if (creator == null && doc != null) {
            Document3 originalResource = doc.getOriginalResource();
            if (originalResource != null) {
                creator = originalResource.getResource();
            }
        }
        TextView noteView = holder.noteText;
        if (noteView != null) {
            String name = DisplayNameUtils.getFullName(creator);
            // The "created by" note is hidden when the name is empty.
            holder.noteText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                holder.noteText.setText(AppContext.getString(StringRes.createdBy, name));
            }
        }
        this.bindImagePreview(holder, doc, page, padding);
    }

    private void bindTimeAndName(ChatItemHolder holder, FeedRecord item) {
        Feed feed = item.getFeed();
        Board board = feed.getOwner();
        BoardUser user = feed.getActor();

        long updateTime = feed.getTimestamp();

        String name;
        // View type 10 shows the placeholder text, or the sender's email when that text is empty.
        if (item.getViewType() == 10) {
            name = item.getFeed().getPlaceholderText();
            if (TextUtils.isEmpty(name))
                name = item.getFeed().getSenderEmail();
        } else {
            // In an inbox board with a transaction-enabled actor, the local user's name override
            // is shown.
            if (board != null && board.isInbox() && user != null && user.isTransactionEnabled()) {
                name = board.getSelfBoardUser().getNameOverride();
            } else {
                name = TransactionMessages.getStatusText(feed);
            }
        }

        if (holder.nameTimeView != null) {
            // The width goes back to wrap content on every bind, so a reused holder does not keep
            // an earlier size.
            ViewGroup.LayoutParams nameTimeParams = holder.nameTimeView.getLayoutParams();
            nameTimeParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.nameTimeView.setLayoutParams(nameTimeParams);
            if (this.lineSpacing != 0) {
                holder.nameTimeView.setTimeTextColor(this.lineSpacing);
            }
            // The name shows only on others' messages where a header is due. Otherwise the name is
            // blank and the time has no " - " prefix.
            if (!item.isMine() && (this.isFirstOfGroup(this.getItemIndex(item)))) {
                if (this.highlightColor != 0) {
                    holder.nameTimeView.setNameTextColor(this.highlightColor);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                if (holder.emailText != null && user != null && user.hasEmail()) {
                    holder.emailText.setVisibility(View.VISIBLE);
                }
                holder.nameTimeView.setNameAndTime(name, " - " + DateFormatter.format(updateTime));
            } else {
                View v = holder.emailText;
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                holder.nameTimeView.setNameAndTime("", DateFormatter.format(updateTime));
            }
        }
    }

    private void bindImageWithFile(ChatItemHolder holder, BinderPage page, PositionComment comment, FeedRecord item) {
        if (holder.typeIcon != null) {
            holder.typeIcon.setVisibility(View.GONE);
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        // The position comment preview and the reply container are used one at a time: showing
        // this one hides the other.
        holder.replyContainer.setVisibility(View.GONE);
        holder.commentPreview.setTag(item);
        bindImageFrame(holder, page, comment);
    }

    private void applyColorToPicker(FeedRecord item, AudioItemViewHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int durationColor = item.isMine() ?
                this.mActiveTextColor : this.headerColor;
        // Same color choice, applied to the audio duration. A value of 0 leaves the holder's color
        // as it is.
        if (durationColor == 0) return;
        holder.setDurationColor(durationColor);
    }

    private void bindTextContent(ChatItemHolder holder, String body) {
        if (holder.linkText != null) {
            if (!TextUtils.isEmpty(body)) {
                // Only "\n" is removed, so the link text reads as one line. The end ellipsis is
                // set in bindItemViews.
                body = body.replace("\n", "");
                holder.linkText.setText(body);
            } else {
                holder.linkText.setText("");
            }
        }
    }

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

    private List<Boolean> selectionMap;

    protected ChatController controller;

    private void setAvatar(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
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
                if (binder != null && binder.isPersonalRoom() && boardUser.isOwner()) {
                    // the owner of a personal board is shown with the current user's avatar
                    chatItemViewHolder.avatarImage.setTag(ViewIds2.avatar, AvatarUtil.getAvatarPath(AppSession.getInstance().getCurrentUser()));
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
        // Only rows for which isLastOfGroup is true show the avatar, so consecutive rows can
        // share one.
        boolean shouldShowAvatar = isLastOfGroup(getItemIndex(feedRecord));
        chatItemViewHolder.avatarImage.setVisibility(shouldShowAvatar ? View.VISIBLE : View.GONE);
    }

    private void setFeedPin(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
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
            chatItemViewHolder.pinTitleText.setText(DisplayNameUtils.getFeedTitle(feedRecord.getFeed()));
        }
        String pinnedBy = feedRecord.getFeed().getBoard().getPinnedBy();
        if (chatItemViewHolder.pinnedByText != null) {
            // Falls back to the sender's name when the board records no pinner.
            String name = TextUtils.isEmpty(pinnedBy) ? getItemTitle(feedRecord) : pinnedBy;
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

    private void bindContentWithFooter(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindItemViewsOf(chatItemViewHolder, feedRecord);
        bindFooter(chatItemViewHolder, feedRecord);
    }

    private void setFileName(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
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
            if (!TextUtils.isEmpty(mediaItem.getRichText())) {
                name = mediaItem.getRichText();
            } else {
                name = mediaItem.getText();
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
            boolean isUploadFinish = feed.isServerFeed();
            chatItemViewHolder.uploadProgress.setVisibility(isUploadFinish ? View.GONE : View.VISIBLE);
        }
        if (mediaItem != null) {
            setFileInfo(chatItemViewHolder, mediaItem, feedRecord);
        }
    }

    private void bindReferencedBinderInfo(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
        Feed feed = feedRecord.getFeed();
        Binder2 referencedBinder = feed.getReferencedBinder();
        // The holder is reset before the early return. A recycled row for an item without a
        // referenced binder then keeps none of the previous item's card state.
        resetTransactionViews(chatItemViewHolder);
        if (referencedBinder == null) return;
        if (chatItemViewHolder.arrowIcon != null) {
            chatItemViewHolder.arrowIcon.setImageResource(DrawableIds.doc_w20);
        }
        if (chatItemViewHolder.checkIcon != null) {
            chatItemViewHolder.checkIcon.setContentDescription(mContext.getString(StringRes.Binder));
        }
        if (chatItemViewHolder.subtitleText != null) {
            chatItemViewHolder.subtitleText.setText(referencedBinder.getName());
        }
        String description = referencedBinder.getDescription();
        if (TextUtils.isEmpty(description)) {
            if (chatItemViewHolder.descriptionText != null) {
                chatItemViewHolder.descriptionText.setVisibility(View.GONE);
            }
        } else if (chatItemViewHolder.descriptionText != null) {
            chatItemViewHolder.descriptionText.setVisibility(View.VISIBLE);
            chatItemViewHolder.descriptionText.setText(description);
        }

        chatItemViewHolder.separatorView.setVisibility(View.VISIBLE);
        chatItemViewHolder.previewImage.setVisibility(View.VISIBLE);
        chatItemViewHolder.durationText.setVisibility(View.VISIBLE);
        chatItemViewHolder.durationText.setText(referencedBinder.getFileName());
        chatItemViewHolder.sizeLabelText.setVisibility(View.GONE);

        int docReviewStatus = referencedBinder.getStatus();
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
        } else if (FileUtil.isAssignedToMe(referencedBinder.getCurrentStep())) {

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

            List<Submission> transList = referencedBinder.getSubmissions();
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
            chatItemViewHolder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
            String status;
            // In non-sequential order the count text, such as "2/4", is shown only when none of
            // the steps is mine. Otherwise the text is pending review.
            boolean bSigned = referencedBinder.isSequential();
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
        long reviewDate = referencedBinder.getDueDate();
        if (chatItemViewHolder.statusText != null) {
            // The due date is shown only while a date is set and the status is below 30. The
            // signed (30) and declined (40) states above hide it.
            boolean isReviewDateSet = reviewDate > 0 && referencedBinder.getStatus() < 30;
            chatItemViewHolder.statusText.setVisibility(isReviewDateSet ? View.VISIBLE : View.GONE);
        }
        // The text is still filled in whenever a date exists. approvedBefore lets the formatter
        // tell finished items from open ones.
        if (reviewDate > 0 && chatItemViewHolder.statusText != null) {
            chatItemViewHolder.statusText.setTextColor(ThemeColors.getColor(mContext, ColorRes.due_date_text_color, 0));
            boolean approvedBefore = referencedBinder.getStatus() >= 30;
            String text = TimeFormatter.formatDueDate(mContext, reviewDate, approvedBefore);
            chatItemViewHolder.statusText.setText(text);
        }
    }

    private void applyTextColors(FeedRecord feedRecord, ChatItemHolder chatItemViewHolder) {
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

    private void bindHeaderWithAttachments(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
        bindHeaderContent(chatItemViewHolder, feedRecord);
        bindFileListOf(chatItemViewHolder, feedRecord);
    }

    /**
     * Only logs the holder and feed. No view is changed.
     */
    private void setCallInfo(ChatItemHolder holder, FeedRecord record) {
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, record);
    }

    private void bindHeaderWithFooter(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindHeaderContent(chatItemViewHolder, feedRecord);
        bindFooter(chatItemViewHolder, feedRecord);
    }

    private void setQuoteCard(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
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
        AudioItemViewHolder quoteView = chatItemViewHolder.quoteView;
        if (quoteView != null) {
            quoteView.bind(feedRecord);
        }
    }

    private void setSignInfo(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord) {
        Feed feed = feedRecord.getFeed();
        if (chatItemViewHolder.signTimeText != null) {
            chatItemViewHolder.signTimeText.setText(DateFormatter.formatTimestamp(feed.getCreatedTime()));
        }
        Binder2 signBinder = feed.getSignBinder();
        Binder2 binder = feed.getReferencedBinder();
        if (chatItemViewHolder.signFileText != null && signBinder != null) {
            chatItemViewHolder.signFileText.setText(signBinder.getName());
            chatItemViewHolder.signFileText.setEnabled(true);
            // the sign file's name is its link: the sign file's page (its signers, its activity)
            chatItemViewHolder.signFileText.setOnClickListener(v -> onSignClick(feedRecord, chatItemViewHolder, v, null));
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
                        message = feed.getFeedSignatureSignee().isSubmitted() ? AppContext.formatString(StringRes.completed_by_format, actorName) : "";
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
                    chatItemViewHolder.signFileText.setText(feed.getSignatureName());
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
                        User signer = signBinder.getSubmissions().get(0).getUser();
                        String signerName = signer.isMyself() ? mContext.getString(StringRes.you_signer) : DisplayNameUtils.getDisplayName(signer);
                        message = AppContext.formatString(StringRes.waiting_for_signer, signerName);
                    } else {
                        List<Submission> submissions = signBinder.getSubmissions();
                        List<User> signers = new ArrayList<>();
                        boolean assignedToMe = false;
                        for (Submission submission : submissions) {
                            signers.add(submission.getUser());
                            if (FileUtil.isAssignedToMe(submission)) {
                                assignedToMe = true;
                            }
                        }
                        User firstSigner = signers.get(0);
                        String signerName;
                        // "You" wins over the first signer's name when any submission is mine. A
                        // non-empty role name for a role-assigned first signer overrides both.
                        if (assignedToMe) {
                            signerName = mContext.getString(StringRes.you_signer);
                        } else {
                            signerName = DisplayNameUtils.getDisplayName(firstSigner);
                        }
                        if (!TextUtils.isEmpty(firstSigner.getRoleId())) {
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

    private void bindTransaction(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        bindTransactionItemOf(chatItemViewHolder, feedRecord, context);
        bindTransactionStepProgress(chatItemViewHolder, feedRecord);
    }

    private void setTimeTextColor(ChatItemHolder chatItemViewHolder, int index, Feed feed) {
        // Indexes past the end of selectionMap are skipped entirely, leaving the time view as it
        // was. A true entry shows the formatted creation time, and false hides it.
        if (chatItemViewHolder.timeText != null && selectionMap != null && index < selectionMap.size()) {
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

    private void setQuote(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord, MediaItem mediaItem) {
        if (mediaItem == null) return;
        // A media item with a quote preview is shown expanded in the quote view, and the text path
        // below is skipped.
        if (mediaItem.hasMedia()) {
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

    private void setDescription(ChatItemHolder chatItemViewHolder, FeedRecord feedRecord, Context context) {
        if (chatItemViewHolder.subtitleText != null && feedRecord != null) {
            chatItemViewHolder.subtitleText.setText(TransactionMessages.getTitle(feedRecord.getFeed()));
        }
    }

    /**
     * Both theme colors are read once, when the adapter is built; a later theme change is not
     * picked up until a new adapter exists.
     */
    private int mixedColor = ThemeManager.getInstance().getMixedColor();

    private int incomingTextColor = 0;

    private ChatListener chatListener;

    /**
     * A color of 0 counts as "not set", and that view keeps the color it already has. Own messages
     * use fileColor and mTintColor; others use incomingTextColor and disabledColor.
     */
    private void applyTextColors2(FeedRecord item, ChatItemHolder data) {
        if (item == null || data == null)
            return;

        boolean isOwn = item.isOwnMessage();
        int linkTextColor = isOwn ? fileColor : incomingTextColor;
        int timeColor = isOwn ? mTintColor : disabledColor;

        if (data.extraText != null && timeColor != 0)
            data.extraText.setTextColor(timeColor);
        if (data.linkText != null && linkTextColor != 0)
            data.linkText.setTextColor(linkTextColor);
        if (data.noteText != null && timeColor != 0)
            data.noteText.setTextColor(timeColor);
        if (data.assigneeText != null && linkTextColor != 0)
            data.assigneeText.setTextColor(linkTextColor);

        if (data.quoteView != null) {
            applyColorToPicker(item, data.quoteView);
        }

        applyTextColor(item, data.bodyText);
    }

    /**
     * Resets first because the holder is recycled. A transaction then shows one of three states:
     * completed, an action button, or in progress at 0/1.
     */
    private void bindTransactionItem(ChatItemHolder data, FeedRecord item) {
        Transaction transaction = item.getFeed().getTransaction();
        resetTransactionViews(data);
        if (transaction == null)
            return;

        data.feedIcon.setImageResource(R.drawable.ic_transaction);
        data.typeLabel.setText(context.getString(R.string.transaction));
        if (data.subtitleText != null)
            data.subtitleText.setText(transaction.getTitle());

        String description = transaction.getSubTitle();
        if (TextUtils.isEmpty(description)) {
            if (data.descriptionText != null)
                data.descriptionText.setVisibility(View.GONE);
        } else if (data.descriptionText != null) {
            data.descriptionText.setVisibility(View.VISIBLE);
            data.descriptionText.setText(description);
        }

        // getAssignees() must not return null; an empty list hides the three avatar slots and
        // their container.
        List<BoardUser> assignees = transaction.getAssignees();
        if (assignees.isEmpty()) {
            data.firstAssigneeAvatar.setVisibility(View.GONE);
            data.secondAssigneeAvatar.setVisibility(View.GONE);
            data.thirdAssigneeAvatar.setVisibility(View.GONE);
            data.assigneesContainer.setVisibility(View.GONE);
        } else {
            data.assigneesContainer.setVisibility(View.VISIBLE);
            bindAssigneeAvatars(data, assignees);
        }

        if (transaction.isCompleted()) {
            data.progressView.setVisibility(View.GONE);
            data.statusIcon.setVisibility(View.VISIBLE);
            data.statusIcon.setImageResource(R.drawable.ic_completed);
            if (data.progressContainer != null)
                data.progressContainer.setVisibility(View.VISIBLE);
            if (data.statusText != null)
                data.statusText.setText(AppResources.getString(R.string.completed));
        } else if (transaction.isYourTurn()) {
            if (data.actionButton != null) {
                data.actionButton.setVisibility(View.VISIBLE);
                data.actionButton.setTag(item);
                data.actionButton.setText(context.getString(R.string.action_button_text));
            }
        } else {
            data.progressView.setVisibility(View.VISIBLE);
            data.statusIcon.setVisibility(View.GONE);
            data.progressContainer.setVisibility(View.VISIBLE);
            data.progressView.setMaxNum(1.0F);
            data.progressView.setProgressNum(0.0F);
            data.progressView.setStartAngle(-90.0F);
            data.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
            if (data.progressText != null) {
                data.progressText.setVisibility(View.VISIBLE);
                data.progressText.setText("0/1");
            }
            if (data.statusText != null)
                data.statusText.setText(AppResources.getString(R.string.in_progress));
        }

        long dueTime = transaction.getDueTime();
        // Shown only for a positive due time on an open transaction. The text is still set when
        // the transaction is completed, even though it stays hidden.
        if (data.dueDateText != null)
            data.dueDateText.setVisibility(dueTime > 0L && !transaction.isCompleted() ? View.VISIBLE : View.GONE);
        if (dueTime > 0L && data.dueDateText != null) {
            data.dueDateText.setTextColor(ThemeColors.getColor(data.dueDateText, R.attr.dueDateTextColor));
            data.dueDateText.setText(TimeFormatter.formatDueDate(context, dueTime, transaction.isCompleted()));
        }
    }

    /**
     * Every lookup may return null when the inflated layout lacks that id. The avatar and comment
     * icon send clicks back to this adapter.
     */
    private void initCommonViews(ChatItemHolder data, View v) {
        data.indicatorIcon = (ImageView) v.findViewById(R.id.indicator_icon);
        data.sendingProgress = (ProgressBar) v.findViewById(R.id.sending_progress);
        data.rightSideContainer = (ViewGroup) v.findViewById(R.id.right_side_container);
        MXAvatarImageView avatar = (MXAvatarImageView) v.findViewById(R.id.avatar);
        // setAvatar binds the sender's picture through avatarImage
        data.avatarView = data.avatarImage = avatar;
        if (avatar != null) {
            avatar.setBorder(2, getAdapterContext().getResources().getColor(R.color.avatar_border));
            data.avatarView.setOnClickListener(this);
            data.avatarView.setOnLongClickListener(this);
        }
        data.nameText = (TextView) v.findViewById(R.id.name_text);
        data.nameTimeView = (NameAndTimeTextView) v.findViewById(R.id.name_and_time);
        data.secondaryNameText = (AppCompatTextView) v.findViewById(R.id.secondary_name);
        ImageView comment = (ImageView) v.findViewById(R.id.comment_icon);
        data.commentIcon = comment;
        if (comment != null)
            comment.setOnClickListener(this);
        data.badgeIcon = (ImageView) v.findViewById(R.id.badge_icon);
        data.reactionView = (MsgReactionView) v.findViewById(R.id.reaction_view);
    }

    /**
     * The sender line of a row: the participant's name (not shown on the user's own messages) and
     * the badge shown while they are online.
     */
    private void bindUserInfo(ChatItemHolder data, BoardUser user, boolean online, boolean own) {
        if (data.nameText != null) {
            data.nameText.setVisibility(own ? View.GONE : View.VISIBLE);
            data.nameText.setText(user.getDisplayName());
        }
        if (data.badgeIcon != null) {
            data.badgeIcon.setVisibility(online ? View.VISIBLE : View.GONE);
        }
    }

    private void bindFeedUser(ChatItemHolder data, FeedRecord item) {
        if (item == null)
            return;

        // getFeed() must be non-null here; only the participant is checked.
        BoardUser participant = item.getFeed().getParticipant();
        if (participant != null)
            bindUserInfo(data, participant, participant.isOnline(), item.isOwnMessage());
    }

    public enum ChatFilter {
        NONE,
        CHAT
    }

    @Override
    protected void bindView(View v, Context context, int i) {
        // The holder must already be stored under holderTag (createItemView), or the next lines throw. The
        // bubble drawable may be absent.
        ChatItemHolder data = (ChatItemHolder) v.getTag(ViewIds2.holderTag);
        GradientDrawable d = (GradientDrawable) v.getTag(ViewIds2.drawableTag);
        FeedRecord item = getItem(i);
        if (item == null)
            return;
        if (item.getType() == FeedRecord.BEGINNING) {
            v.findViewById(ViewIds2.editButton).setTag(item);
            v.findViewById(ViewIds2.addMembersButton).setTag(item);
            data.descText.setText(new Board(binderData.getBinderId()).getDescription());
            return;
        }

        // Each clickable child carries the current record so the shared click handlers can tell
        // which item was hit. Rows are recycled, so these tags are refreshed on every bind.
        if (data.playIcon != null) data.playIcon.setTag(item);
        if (data.arrowIcon != null) data.arrowIcon.setTag(item);
        if (data.footerContainer != null) data.footerContainer.setTag(item);
        if (data.moreIcon != null) data.moreIcon.setTag(item);
        if (data.titleText != null) data.titleText.setTag(item);
        if (data.rightSideContainer != null) data.rightSideContainer.setTag(item);
        if (data.linkText != null) data.linkText.setTag(item);
        if (data.contentText != null) data.contentText.setTag(item);
        if (data.avatarView != null) data.avatarView.setTag(item);
        if (data.bodyContainer != null) data.bodyContainer.setTag(item);
        if (data.lockIcon != null) data.lockIcon.setTag(item);
        if (data.actionText != null) data.actionText.setTag(item);
        if (data.loadingProgress != null) data.loadingProgress.setTag(item);
        if (data.commentIcon != null) data.commentIcon.setTag(item);
        if (data.actionsLayout != null) data.actionsLayout.setTag(item);
        if (data.descriptionText != null) data.descriptionText.setTag(item);
        if (data.rootView != null) data.rootView.setTag(item);

        boolean roundBottomLeft = false;

        setTimeTextColor(data, i, item.getFeed());
        setAvatar(data, item);
        updateWarningVisibility(data, item);
        bindTimeAndName(data, item);
        bindSelectionIndicator(data, item);
        bindStarIcon(data, item);

        // Only the types that set roundBottomLeft (5, 7, 8, 10, 12, 28) reshape the reply area and
        // play icon below.
        switch (item.getType()) {
            case 0:
                setQuoteCard(data, item);
                break;
            case 1:
                bindFeedType1(data, item);
                break;
            case 2:
                bindLinkFeed(data, item);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindFeedHeader(data, item, context);
                break;
            case 5:
                bindContentWithFooter(data, item, context);
                bindCommonViews(data, item, context); // the file row's views: its icon or page, its name
                roundBottomLeft = true;
                break;
            case 6:
                setFeedPinOf(data, item, context);
                break;
            case 7:
                bindFeedBookmark(data, item);
                roundBottomLeft = true;
                break;
            case 8:
            case 12:
                bindFileDescription(data, item, context);
                roundBottomLeft = true;
                break;
            case 9:
                setFeedBaseFileForFeedInfo(data, item);
                break;
            case 10:
                bindCommonViews(data, item, context);
                refreshContent(data, item); // a voice message: its player shows its length (setQuote)
                roundBottomLeft = true;
                break;
            case 11:
                bindTransactionItem(data, item);
                break;
            case 14:
                bindStatusTextOf(data, item);
                break;
            case 15:
                setCallInfo(data, item);
                break;
            case 18:
                bindMessage(data, item, context);
                break;
            case 19:
                bindFeedType19(data, item);
                break;
            case 22:
                bindReferencedBinderInfo(data, item);
                break;
            case 24:
            case 25:
                bindAttachmentHeader(data, item);
                break;
            case 26:
                setSignInfo(data, item);
                break;
            case 28:
                bindContactItem(data, item, context);
                roundBottomLeft = true;
                break;
            case 29:
                bindFileAttachments(data, item, context);
                break;
            case 30:
                setFlowBaseFileForMeetStart(data, item);
                break;
            case 31:
                setFlowBaseFileForComment(data, item);
                break;
            case 32:
                bindTransaction(data, item, context);
                break;
            case 33:
                setFlowBaseFileForNote(data, item, context);
                break;
            case 34:
                setFlowBaseFileForTransactionOf(data, item, context);
                break;
            case 35:
                setFlowBaseFileForPositionComment(data, item);
                break;
            default:
                break;
        }

        // Bubble color and corner radii, depending on the neighbouring items
        float radiusDp = this.context.getResources().getDimension(R.dimen.space_18);
        float topLeft = 0f, bottomLeft = 0f;
        if (d != null) {
            // setCornerRadii takes x/y pairs for top-left, top-right, bottom-right, bottom-left.
            // Own bubbles always keep bottom-right square; incoming ones always keep bottom-left
            // square. The first and last branches of each side give the same shape.
            if (item.isOwnMessage()) {
                d.setColor(mixedColor);

                if (isFirstOfGroup(i) && !isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, 0, 0, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                } else if (!isFirstOfGroup(i) && isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, 0, 0, radiusDp, radiusDp, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = 0f;
                } else if (!isFirstOfGroup(i) && !isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, 0, 0, 0, 0, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = 0f;
                } else {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, 0, 0, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                }
            } else {
                // With an accent of 0 the drawable keeps the color from its previous bind.
                if (accentColor != 0)
                    d.setColor(accentColor);
                if (isFirstOfGroup(i) && !isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, 0, 0});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                } else if (!isFirstOfGroup(i) && isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{0, 0, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp});
                    topLeft = 0f;
                    bottomLeft = radiusDp;
                } else if (!isFirstOfGroup(i) && !isLastOfGroup(i)) {
                    d.setCornerRadii(new float[]{0, 0, radiusDp, radiusDp, radiusDp, radiusDp, 0, 0});
                    topLeft = 0f;
                    bottomLeft = radiusDp;
                } else {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, 0, 0});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                }
            }
        }

        if (roundBottomLeft) {
            if (data.replyContainer != null && data.replyContainer.getBackground() instanceof GradientDrawable) {
                GradientDrawable replyBg = (GradientDrawable) data.replyContainer.getBackground();
                // topLeft goes to the top-left corner and bottomLeft to the top-right corner. The
                // bottom corners stay square.
                replyBg.setCornerRadii(new float[]{topLeft, topLeft, bottomLeft, bottomLeft, 0, 0, 0, 0});
            }
            if (data.playIcon != null) {
                ((RoundImageView) data.playIcon).setRadii(topLeft, bottomLeft, 0, 0);
            }
        }

        if (item.getType() == 29) {
            if (data.subtitleText != null && data.subtitleText.getBackground() != null) {
                GradientDrawable tagBg = new GradientDrawable();
                tagBg.setColor(avatarSize);
                tagBg.setCornerRadii(new float[]{topLeft, topLeft, bottomLeft, bottomLeft, 0, 0, 0, 0});
                data.subtitleText.setBackground(tagBg);
            }
        }

        // Only the item whose feed id equals attachmentInfo's gets the pin color; every other row
        // is reset to transparent because rows are recycled.
        if (attachmentInfo != null && attachmentInfo instanceof Feed) {
            if (attachmentInfo.getId().equals(item.getFeed().getId())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
                    v.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.msg_board_pin_background_dark, null));
                } else {
                    v.setBackgroundColor(context.getResources().getColor(R.color.msg_board_pin_background));
                }
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        bindSelectionIndicator(data, item);
    }

    public void setFilter(ChatFilter filter) {
        switch (filter) {
            case CHAT:
                super.applyFilter("chat");
                break;
            default:
                super.applyFilter("");
                break;
        }
    }

    /**
     * Picks the member with the smallest created time, skipping yourself, teams and deleted
     * members; on a tie the first one listed wins. If no one qualifies, binder keeps its previous
     * value.
     */
    public void findEarliestItem() {
        Board board = new Board();
        board.setObjectId(binderData.getBinderId());
        List<BoardUser> members = board.getMembers();
        if (members.isEmpty())
            return;

        for (BoardUser p : members) {
            if (p.isMyself())
                continue;
            if (p.isTeam() || p.isDeleted())
                continue;

            binder = p;
            break;
        }

        for (BoardUser p : members) {
            if (p.isMyself())
                continue;
            if (p.isTeam() || p.isDeleted())
                continue;

            if (binder.getCreatedTime() > p.getCreatedTime()) {
                binder = p;
            }
        }
    }

    /**
     * Compares by identity, not equals, in a linear scan. Returns null for the last item or for a
     * record not in the list.
     */
    public FeedRecord getNextItem(FeedRecord item) {
        for (int i = 0; i < getCount(); i++) {
            if (item == getItem(i)) {
                if (i == getCount() - 1)
                    return null;

                return getItem(i + 1);
            }

        }
        return null;
    }

    @Override
    public boolean matchesFilter(FeedRecord record, String filterKey) {
        // Only the "chat" key filters. Any other key, including the empty one set for NONE, lets
        // every record through.
        if (filterKey.equals("chat")) {
            return record.isChat();
        }

        return true;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Bitmaps are recycled and must not be drawn afterwards. pendingTasks becomes null only when
     * it held tasks; an empty map stays in place.
     */
    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
        if (cachedBitmap2 != null) {
            cachedBitmap2.recycle();
            cachedBitmap2 = null;
        }
        if (cachedBitmap3 != null) {
            cachedBitmap3.recycle();
            cachedBitmap3 = null;
        }
        if (cachedBitmap4 != null) {
            cachedBitmap4.recycle();
            cachedBitmap4 = null;
        }
        if (pendingTasks != null && !pendingTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : pendingTasks.entrySet()) {
                // cancel(true) also interrupts a task that is already running.
                entry.getValue().cancel(true);
            }
            pendingTasks = null;
        }

        cachedDrawable1 = null;
        bubbleDrawable = null;
        badgeDrawable = null;
        cachedDrawable3 = null;
        actionDrawable = null;
        cachedDrawable6 = null;
        avatarDrawable = null;
        cachedDrawable8 = null;
        bottomDrawable = null;
        cachedDrawable10 = null;
    }

    @Override
    public int getItemViewType(int position) {
        FeedRecord item = getItem(position);
        // -1 is returned for a missing item and falls outside the 0..71 range.
        if (item == null) {
            return -1;
        }

        boolean secondaryType = false;
        // Type 16 always maps to the even type. Type 30 uses the odd type when it is not
        // expandable; every other type uses it for incoming messages. Example: an incoming type 11
        // gives 2*11+1 = 23.
        if (item.getType() != 16) {
            if (item.getType() == 30) {
                secondaryType = !isExpandableItem(item);
            } else {
                secondaryType = !item.isOwnMessage();
            }
        }

        int baseType = 2 * item.getType();
        return secondaryType ? baseType + 1 : baseType;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts for each of types 0 to 35. A type of 36 or more would give a view type past
        // this count.
        return 36 * 2;
    }

    @Override
    public long getItemId(int position) {
        // Positions change on insert, so these ids are not stable.
        return position;
    }

    // One flag per item: whether a date divider is shown before it
    public void computeTimeFlags() {
        // selectionStates must have been set before this call; it is cleared and rebuilt from
        // scratch.
        selectionStates.clear();

        if (getCount() > 0) {
            Feed lastFeed = getItem(getCount() - 1).getFeed();
            // If the last record has no feed, the first comparison runs against Long.MAX_VALUE.
            long lastTime = lastFeed != null ? lastFeed.getCreatedTime() : Long.MAX_VALUE;

            // Walks backwards from the second-to-last item, inserting at index 0 so the list ends
            // up in list order. With n items and none null it holds n entries, because the leading
            // entry added after the loop is always TRUE. A null item adds nothing.
            for (int i = getCount() - 2; i >= 0; i--) {
                FeedRecord item = getItem(i);
                if (item != null) {
                    Feed feed = item.getFeed();
                    if (feed == null) {
                        selectionStates.add(0, Boolean.FALSE);
                        continue;
                    }

                    // Types 16 and 14 always get a divider and do not move lastTime.
                    if (item.getType() == 16) {
                        selectionStates.add(0, Boolean.TRUE);
                        continue;
                    }

                    if (item.getType() == 14) {
                        selectionStates.add(0, Boolean.TRUE);
                        continue;
                    }

                    long itemTime = feed.getCreatedTime();
                    if (DateFormatter.isSameDay(lastTime, itemTime)) {
                        selectionStates.add(0, Boolean.FALSE);
                        continue;
                    }

                    selectionStates.add(0, Boolean.TRUE);
                    // lastTime moves only when the day changes, so every later comparison is
                    // against the most recent day boundary.
                    lastTime = itemTime;
                }
            }

            selectionStates.add(0, Boolean.TRUE);
        }
    }
    private int sideMargin = 0;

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
        ChatItemHolder holder = new ChatItemHolder();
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
                applyColorToPicker(item, holder.quoteView = new AudioItemViewHolder(view));
                findViews(holder, view);
                View vg = holder.rootView;
                if (vg != null) {
                    vg.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    // The background of the row's root must be a GradientDrawable or this cast
                    // throws ClassCastException; a null background passes through as null. Every
                    // bubble case below captures the drawable the same way.
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 1:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.textMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.textOther, null);
                }
                holder.contentText = (FlexibleRichTextView) view.findViewById(ViewIds2.messageText);
                // The text kinds take the full bubble maximum width, with no inset subtracted.
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth));
                holder.contentText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        // The record is read from the text view's tag when the event fires rather
                        // than captured at creation, so a recycled row reports the record bound to
                        // it last. A missing tag, or one that is not a FeedRecord, sends nothing,
                        // yet the press is still consumed because the method returns true.
                        Object tag = holder.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        // A null tag skips the listener. The 0 passed as the action object
                        // autoboxes to an Integer.
                        FeedRecord record = (FeedRecord) holder.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) holder.contentText.getTag();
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
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(callback);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                applyTextColor(item, holder.contentText);
                holder.cardLayout = (ConstraintLayout) view.findViewById(ViewIds2.cardLayout);
                holder.contentLayout = (ConstraintLayout) view.findViewById(ViewIds2.contentLayout);
                holder.bottomLayout = (ConstraintLayout) view.findViewById(ViewIds2.bottomLayout);
                holder.secondaryTitleText = (AppCompatTextView) view.findViewById(ViewIds2.secondaryTitle);
                holder.secondarySubtitleText = (AppCompatTextView) view.findViewById(ViewIds2.secondarySubtitle);
                holder.tertiaryText = (AppCompatTextView) view.findViewById(ViewIds2.tertiaryText);
                holder.pinIcon = (ImageView) view.findViewById(ViewIds2.pinIcon);
                holder.muteIcon = (ImageView) view.findViewById(ViewIds2.muteIcon);
                holder.starIcon = (ImageView) view.findViewById(ViewIds2.starIcon);
                holder.uploadBar = (ProgressBar) view.findViewById(ViewIds2.uploadBar);
                findViews(holder, view);
                View vg2 = holder.rootView;
                if (vg2 != null) {
                    vg2.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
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
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIconLarge);
                holder.playIcon.setOnClickListener(this);
                holder.playIcon.setOnLongClickListener(this);
                holder.linkText = (TextView) view.findViewById(ViewIds2.linkText);
                holder.linkText.setOnClickListener(this);
                holder.linkText.setOnLongClickListener(this);
                holder.extraText = (TextView) view.findViewById(ViewIds2.extraText);
                holder.bodyText = (FlexibleRichTextView) view.findViewById(ViewIds2.bodyText);
                // Body text is limited to the bubble maximum less 25dp. For example, a 600px
                // maximum at density 2.0 leaves 600 − 50 = 550px. The plain text kinds 1 and 29
                // use the full maximum instead.
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback2 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onLinkClick(LinkInfo info) {
                        ClickCallbacks.defaultLinkClick(this, info);
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = holder.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) holder.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) holder.bodyText.getTag();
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
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(ActionType.FLOW_SHOW_KEYBOARD, finalRecord, v, null);
                            }
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onImageClick(ImageView iv) {
                        ClickCallbacks.defaultImageClick(this, iv);
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(callback2);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.noteText = (TextView) view.findViewById(ViewIds2.noteText);
                holder.infoLayout = (LinearLayout) view.findViewById(ViewIds2.infoLayout);
                view.findViewById(ViewIds2.menuButton).setOnClickListener(this);
                holder.bodyContainer = (ViewGroup) view.findViewById(ViewIds2.bodyContainer);
                holder.bodyContainer.setOnClickListener(this);
                holder.bodyContainer.setOnLongClickListener(this);
                holder.durationText = (TextView) view.findViewById(ViewIds2.durationText);
                holder.assigneeText = (TextView) view.findViewById(ViewIds2.assigneeText);
                holder.statusImage = (ImageView) view.findViewById(ViewIds2.statusImage);
                holder.quoteView = new AudioItemViewHolder(view);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(ViewIds2.commentPreview);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyTextColors2(item, holder);
                findViews(holder, view);
                View vg3 = holder.rootView;
                if (vg3 != null) {
                    vg3.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                view = View.inflate(parent.getContext(), LayoutRes.dateHeader, null);
                holder.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                holder.authorText = (TextView) view.findViewById(ViewIds2.authorText);
                applyNameTextColor(item, holder);
                break;
            case 5:
            case 8:
            case 12:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.mediaMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.mediaOther, null);
                }
                holder.loadingProgress = (ProgressBar) view.findViewById(ViewIds2.loadingProgress);
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                holder.playIcon.setOnClickListener(this);
                holder.playIcon.setOnLongClickListener(this);
                holder.typeIcon = (ImageView) view.findViewById(ViewIds2.typeIcon);
                holder.typeIcon.setOnClickListener(this);
                holder.moreIcon = (ImageView) view.findViewById(ViewIds2.moreIcon);
                ImageView imageView = holder.moreIcon;
                // moreIcon is optional in the media layouts, but dueText is used directly and must
                // be present in both.
                if (imageView != null) {
                    imageView.setOnClickListener(this);
                }
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                holder.dueText = (TextView) view.findViewById(ViewIds2.dueText);
                // The due text is drawn at 60% opacity.
                holder.dueText.setAlpha(0.6f);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                applyIncomingTextColor(item, holder);
                findViews(holder, view);
                View vg4 = holder.rootView;
                if (vg4 != null) {
                    vg4.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 6:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.pinMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.pinOther, null);
                }
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.quoteText);
                holder.subtitleText.setOnClickListener(this);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                applyTextColor(item, holder.subtitleText);
                findViews(holder, view);
                View vg5 = holder.rootView;
                if (vg5 != null) {
                    vg5.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 7:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.eventMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.eventOther, null);
                }
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                holder.playIcon.setOnClickListener(this);
                holder.playIcon.setOnLongClickListener(this);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.nameText);
                holder.nameText = (TextView) view.findViewById(ViewIds2.descriptionText);
                holder.commentCountText = (TextView) view.findViewById(ViewIds2.commentCountText);
                applyTextColors(item, holder);
                findViews(holder, view);
                View vg6 = holder.rootView;
                if (vg6 != null) {
                    vg6.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 9:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.formMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.formOther, null);
                }
                holder.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.emailText);
                holder.nameText = (TextView) view.findViewById(ViewIds2.editedText);
                // actionButton and rightContainer get listeners without null checks, so both form
                // layouts must contain them.
                holder.actionButton = (MaterialButton) view.findViewById(ViewIds2.actionButton);
                holder.actionButton.setOnClickListener(this);
                holder.sizeText = (TextView) view.findViewById(ViewIds2.sizeText);
                holder.dateText = (TextView) view.findViewById(ViewIds2.dateText);
                holder.mediaContainer = (ViewGroup) view.findViewById(ViewIds2.nameTime);
                holder.commentContainer = (ViewGroup) view.findViewById(ViewIds2.commentContainer);
                holder.checkIcon = (ImageView) view.findViewById(ViewIds2.avatarView);
                holder.rightContainer = (LinearLayout) view.findViewById(ViewIds2.infoRow);
                holder.rightContainer.setOnClickListener(this);
                holder.attachmentContainer = (ViewGroup) view.findViewById(ViewIds2.footerContainer);
                holder.thumbnailImage = (ImageView) view.findViewById(ViewIds2.statusIcon);
                holder.pageText = (TextView) view.findViewById(ViewIds2.sizeLabel);
                holder.countText = (TextView) view.findViewById(ViewIds2.pageText);
                holder.spacer = (Space) view.findViewById(ViewIds2.spacer);
                findViews(holder, view);
                View vg7 = holder.rootView;
                if (vg7 != null) {
                    vg7.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                }
                // These two lines run whether or not rootView was found, so pageText and
                // thumbnailImage must exist in both form layouts.
                holder.pageText.setTextColor(this.avatarSize);
                holder.thumbnailImage.setColorFilter(this.colorFilter);
                break;
            case 10:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.audioMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.audioOther, null);
                }
                holder.titleText = (TextView) view.findViewById(ViewIds2.headerText);
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                holder.playIcon.setOnClickListener(this);
                holder.playIcon.setOnLongClickListener(this);
                holder.expandIcon = (ImageView) view.findViewById(ViewIds2.expandIcon);
                applyColorToPicker(item, holder.quoteView = new AudioItemViewHolder(view.findViewById(ViewIds2.audioView)));
                holder.quoteView.contentView.setOnClickListener(this); // a tap plays, a second tap stops (ActionType.AUDIO)
                // The audio row has a single action view, kept in a one-element array.
                holder.actionViews = new View[1];
                holder.actionViews[0] = view.findViewById(ViewIds2.actionViews);
                holder.bodyContainer = (LinearLayout) view.findViewById(ViewIds2.linearBody);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                findViews(holder, view);
                View vg8 = holder.rootView;
                if (vg8 != null) {
                    vg8.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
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
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                holder.timeText = (TextView) view.findViewById(ViewIds2.timeText);
                holder.statusIcon = (ImageView) view.findViewById(ViewIds2.statusIconImage);
                holder.descriptionText = (FlexibleRichTextView) view.findViewById(ViewIds2.description);
                holder.statusText = (TextView) view.findViewById(ViewIds2.statusText);
                holder.replyCountText = (TextView) view.findViewById(ViewIds2.replyCountText);
                // A tap on the reply count goes to this adapter's onClick.
                holder.replyCountText.setOnClickListener(this);
                holder.replyCountText.setBackgroundColor(this.avatarSize);
                holder.reactionBar = view.findViewById(ViewIds2.reactionBar);
                holder.selectionOverlay = view.findViewById(ViewIds2.selectionOverlay);
                holder.transactionProgress = (TransactionProgressView) view.findViewById(ViewIds2.transactionProgress);
                holder.amountText = (TextView) view.findViewById(ViewIds2.amountText);
                holder.currencyText = (TextView) view.findViewById(ViewIds2.currencyText);
                holder.statusArrow = (ImageView) view.findViewById(ViewIds2.statusArrow);
                holder.durationText = (TextView) view.findViewById(ViewIds2.durationView);
                holder.sizeLabelText = (TextView) view.findViewById(ViewIds2.sizeLabelView);
                holder.previewImage = (ImageView) view.findViewById(ViewIds2.previewImage);
                holder.separatorView = view.findViewById(ViewIds2.separator);
                // The transaction row's own views (bindTransactionItem, bindTransactionStepProgress);
                // its progress ring is the transactionProgress view.
                holder.progressView = holder.transactionProgress;
                holder.feedIcon = (ImageView) view.findViewById(R.id.feedIcon);
                holder.typeLabel = (TextView) view.findViewById(R.id.typeLabel);
                holder.dueDateText = (TextView) view.findViewById(R.id.dueDateText);
                holder.assigneesContainer = view.findViewById(R.id.assigneesContainer);
                holder.firstAssigneeAvatar = view.findViewById(R.id.firstAssigneeAvatar);
                holder.secondAssigneeAvatar = view.findViewById(R.id.secondAssigneeAvatar);
                holder.thirdAssigneeAvatar = view.findViewById(R.id.thirdAssigneeAvatar);
                holder.progressContainer = view.findViewById(R.id.progressContainer);
                holder.progressText = (TextView) view.findViewById(R.id.progressText);
                holder.transactionStatusView = (TransactionStatusView2) view.findViewById(R.id.transactionStatusView);
                holder.statusDetailText = (TextView) view.findViewById(R.id.statusDetailText);
                // The status icon's background is cleared only on API 29 or later while in dark
                // mode. On older releases isDarkMode is never called, because the &&
                // short-circuits.
                if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(this.context)) {
                    holder.statusIcon.setBackground(null);
                }
                // Here findViews runs after the type-specific lookups and before the rich-text
                // setup. The row gets its click listeners but no GradientDrawable is captured, so
                // the drawable tag stays null for these kinds.
                findViews(holder, view);
                View vg9 = holder.rootView;
                if (vg9 != null) {
                    vg9.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                }
                holder.descriptionText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                holder.descriptionText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback3 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = holder.descriptionText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, holder.descriptionText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) holder.descriptionText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) holder.descriptionText.getTag();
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
                            final FeedRecord finalRecord = record;
                            if (ChatListViewAdapter.this.listener != null) {
                                ChatListViewAdapter.this.listener.onItemAction(ActionType.FLOW_SHOW_KEYBOARD, finalRecord, v, null);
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
                holder.descriptionText.setNeedHighLightMentionMe(false);
                holder.descriptionText.setLinkClickable(true);
                holder.descriptionText.setOnViewClickListener(callback3);
                holder.descriptionText.setOnLongClickListener(this);
                holder.descriptionText.setImgClickable(true);
                break;
            case FeedRecord.BEGINNING:
                view = View.inflate(parent.getContext(), LayoutRes.chatBeginning, null);
                holder.descText = (TextView) view.findViewById(ViewIds2.descriptionText);
                view.findViewById(ViewIds2.editButton).setOnClickListener(this);
                view.findViewById(ViewIds2.addMembersButton).setOnClickListener(this);
                break;
            case 13:
                // Built from the method's context parameter, whereas the default row uses the
                // adapter's stored context.
                view = new ProgressBar(context);
                break;
            case 14:
                view = View.inflate(parent.getContext(), LayoutRes.systemMessage, null);
                holder.label2Text = (TextView) view.findViewById(ViewIds2.label2);
                holder.label1Text = (TextView) view.findViewById(ViewIds2.label1);
                holder.actionText = (TextView) view.findViewById(ViewIds2.actionText);
                holder.badgeText = (TextView) view.findViewById(ViewIds2.badgeText);
                holder.actionText.setOnClickListener(this);
                holder.divider = view.findViewById(ViewIds2.divider);
                holder.headerContainer = (ViewGroup) view.findViewById(ViewIds2.headerContainer);
                break;
            case 15:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.callMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.callOther, null);
                }
                holder.bodyText = (FlexibleRichTextView) view.findViewById(ViewIds2.bodyText);
                holder.bodyText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth) - FragmentNavigator.dpToPx(this.context, 25.0f));
                holder.bodyText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback4 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) holder.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        Object tag = holder.bodyText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || !(tag instanceof FeedRecord))) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, (FeedRecord) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) holder.bodyText.getTag();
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
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(callback4);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);
                holder.commentPreview = (PositionCommentPreview) view.findViewById(ViewIds2.commentPreviewAlt);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                applyTimeTextColor(item, holder);
                findViews(holder, view);
                View vg10 = holder.rootView;
                if (vg10 != null) {
                    vg10.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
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
                holder.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                holder.bodyContainer = (ViewGroup) view.findViewById(ViewIds2.bodyContainer); // the mail's attachment rows
                applyTextColor(item, holder.titleText);
                findViews(holder, view);
                View vg11 = holder.rootView;
                if (vg11 != null) {
                    vg11.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 19:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.unknownMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.unknownOther, null);
                }
                holder.titleText = (TextView) view.findViewById(ViewIds2.titleText);
                findViews(holder, view);
                // Unlike the other bubble kinds, rootView is used here without a null check, so
                // findViews must set it for both unknown-item layouts.
                gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                break;
            case 26:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.signMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.signOther, null);
                }
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                // the sign file's name, the status sentence and the time setSignInfo shows
                holder.signFileText = (TextView) view.findViewById(R.id.sign_file_text);
                holder.signInfoText = (TextView) view.findViewById(R.id.sign_info_text);
                holder.signTimeText = (TextView) view.findViewById(R.id.sign_time_text);
                holder.playIcon = (ImageView) view.findViewById(ViewIds2.playIcon);
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyContainer);
                applyTextColor(item, holder.subtitleText);
                findViews(holder, view);
                View vg12 = holder.rootView;
                if (vg12 != null) {
                    vg12.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 28:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.personMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.personOther, null);
                }
                holder.avatarView = (MXAvatarImageView) view.findViewById(ViewIds2.avatarImage);
                holder.readStatusText = (TextView) view.findViewById(ViewIds2.readStatusText);
                holder.editedText = (TextView) view.findViewById(ViewIds2.editedTextAlt);
                holder.editedText.setTextColor(this.avatarSize);
                TextView textView = holder.editedText;
                if (textView != null) {
                    textView.setOnClickListener(this);
                }
                holder.replyContainer = (ViewGroup) view.findViewById(ViewIds2.replyCountContainer);
                holder.progressIndicator = (CircularProgressIndicator) view.findViewById(ViewIds2.progressIndicator);
                findViews(holder, view);
                View vg13 = holder.rootView;
                if (vg13 != null) {
                    vg13.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                    gradientDrawable = (GradientDrawable) holder.rootView.getBackground();
                    break;
                }
                break;
            case 29:
                if (item.isMine()) {
                    view = View.inflate(parent.getContext(), LayoutRes.browseMine, null);
                } else {
                    view = View.inflate(parent.getContext(), LayoutRes.browseOther, null);
                }
                holder.contentText = (FlexibleRichTextView) view.findViewById(ViewIds2.messageText);
                holder.contentText.setMaxWidth(this.context.getResources().getDimensionPixelSize(Placeholders.maxBubbleWidth));
                holder.contentText.setTextColor(ThemeColors.getThemeColor(this.context, ColorRes.textColor, 0));
                FlexibleRichTextView.ViewClickListener callback5 = new FlexibleRichTextView.ViewClickListener() {
                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public boolean onLongClick(View v) {
                        if (ChatListViewAdapter.this.listener != null) {
                            // This long press reports the record captured when the view was
                            // created, not the view's tag, unlike the long-press handlers of the
                            // other rich-text kinds.
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.CONTAINER_LONG, item, holder.contentText, null);
                        }
                        return true;
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onButtonClick(View buttonView) {
                        FeedRecord record = (FeedRecord) holder.contentText.getTag();
                        if (!(ChatListViewAdapter.this.listener == null || record == null)) {
                            ChatListViewAdapter.this.listener.onItemAction(ActionType.MXBUTTON, record, buttonView, 0);
                        }
                    }

                    @Override // com.belrazo.binder.ui.bbcode.FlexibleRichTextView.ViewClickListener
                    public void onContentClick(View v) {
                        FeedRecord record = (FeedRecord) holder.contentText.getTag();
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
                holder.contentText.setNeedHighLightMentionMe(false);
                holder.contentText.setLinkClickable(true);
                holder.contentText.setOnViewClickListener(callback5);
                holder.contentText.setOnLongClickListener(this);
                holder.contentText.setImgClickable(true);
                applyTextColor(item, holder.contentText);
                holder.subtitleText = (TextView) view.findViewById(ViewIds2.subtitleText);
                holder.nameText = (TextView) view.findViewById(ViewIds2.description);
                holder.statusText = (TextView) view.findViewById(ViewIds2.statusText);
                holder.replyCountText = (TextView) view.findViewById(ViewIds2.replyCountText);
                holder.replyCountText.setOnClickListener(this);
                holder.replyCountText.setBackgroundColor(this.avatarSize);
                holder.reactionBar = view.findViewById(ViewIds2.reactionBar);
                holder.selectionOverlay = view.findViewById(ViewIds2.selectionOverlay);
                holder.transactionProgress = (TransactionProgressView) view.findViewById(ViewIds2.transactionProgress);
                holder.amountText = (TextView) view.findViewById(ViewIds2.amountText);
                holder.currencyText = (TextView) view.findViewById(ViewIds2.currencyText);
                holder.statusLayout = (LinearLayout) view.findViewById(ViewIds2.linkLayout);
                holder.statusArrow = (ImageView) view.findViewById(ViewIds2.statusArrow);
                holder.statusLayout = (LinearLayout) view.findViewById(ViewIds2.linkLayout);
                holder.transactionStatus = (TransactionStatusView2) view.findViewById(ViewIds2.transactionStatus);
                findViews(holder, view);
                View vg14 = holder.rootView;
                if (vg14 != null) {
                    vg14.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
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
                holder.actionsLayout = view.findViewById(ViewIds2.actionsLayoutRoot);
                holder.ownerText = (TextView) view.findViewById(ViewIds2.ownerText);
                findViews(holder, view);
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
                holder.dateLabelText = (TextView) view.findViewById(ViewIds2.dateLabel);
                holder.badgeIcon = (ImageView) view.findViewById(ViewIds2.badgeIcon);
                holder.timeLabelText = (TextView) view.findViewById(ViewIds2.timeLabel);
                holder.stateText = (TextView) view.findViewById(ViewIds2.stateText);
                // rootView is looked up explicitly and given its click listeners before findViews
                // runs; no background drawable is captured for these kinds.
                holder.rootView = (ViewGroup) view.findViewById(ViewIds2.rootView);
                View vg15 = holder.rootView;
                if (vg15 != null) {
                    vg15.setOnClickListener(this);
                    holder.rootView.setOnLongClickListener(this);
                }
                findViews(holder, view);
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
        view.setTag(ViewIds2.holderTag, holder);
        // Every row routes touches through handleItemTouch. If that returns true the touch is
        // consumed and the view's own click handling does not see it.
        view.setOnTouchListener((view2, motionEvent) -> onTouch(view2, motionEvent));
        AdapterUtil.attachTo(this, view);
        return view;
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


    // ---- the feeds of the chat, as the chat screen hands them over (oldest first)

    /** Set when updated feeds changed their row kind: rebuild() makes their rows again. */
    public boolean pendingRebuild;
    private long readTimestamp;
    private long highlightTimestamp;

    private static List<FeedRecord> recordsOf(List<Feed> feeds) {
        List<FeedRecord> records = new ArrayList<>();
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (feed != null) {
                    records.add(FeedRecord.from(feed));
                }
            }
        }
        return records;
    }

    /** The feeds of the chat; readTime is when the user last read it (for the unread position). */
    public void setItems(List<Feed> feeds, long readTime) {
        this.readTimestamp = readTime;
        setItems(feeds);
    }

    public void setItems(List<Feed> feeds) {
        List<FeedRecord> records = recordsOf(feeds);
        if (binderData != null) {
            // the chat's feeds are loaded from its first one: the beginning row comes before them
            records.add(0, FeedRecord.beginning(binderData.getBinderId()));
        }
        setItems(records);
        computeTimeFlags();
    }

    /** Newer feeds, shown after the others; a feed already shown is updated instead. */
    public void appendFeeds(List<Feed> feeds) {
        for (FeedRecord record : recordsOf(feeds)) {
            int at = getItems().indexOf(record);
            if (at >= 0) {
                getItems().set(at, record);
            } else {
                getItems().add(record);
            }
        }
        setItems(new ArrayList<FeedRecord>(getItems()));
        computeTimeFlags();
    }

    public void addItems(List<Feed> feeds) {
        appendFeeds(feeds);
    }

    /** Older feeds, shown before the others. */
    public void prependFeeds(List<Feed> feeds) {
        List<FeedRecord> older = recordsOf(feeds);
        older.removeAll(getItems());
        addItems(0, older);
        computeTimeFlags();
    }

    public boolean removeItem(Feed feed) {
        return feed != null && removeItem(FeedRecord.from(feed));
    }

    /** The rows of these feeds show them again; a changed row kind needs rebuild(). */
    public void updateItems(List<Feed> feeds) {
        for (FeedRecord record : recordsOf(feeds)) {
            int at = getItems().indexOf(record);
            if (at >= 0) {
                if (getItems().get(at).getViewType() != record.getViewType()) {
                    pendingRebuild = true;
                }
                getItems().set(at, record);
            } else {
                getItems().add(record);
            }
        }
        setItems(new ArrayList<FeedRecord>(getItems()));
    }

    public void rebuild() {
        pendingRebuild = false;
        computeTimeFlags();
    }

    public void reloadItems() {
        setItems(new ArrayList<FeedRecord>(getItems()));
        computeTimeFlags();
    }

    /** The position of the feed with this id, -1 when it is not shown. */
    public int findPosition(String feedId) {
        for (int i = 0; i < getCount(); i++) {
            FeedRecord record = getItem(i);
            if (record != null && record.getFeed() != null && TextUtils.equals(feedId, record.getFeed().getId())) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String feedId) {
        return findPosition(feedId);
    }

    /** The first row created after the last read time, -1 when there is none. */
    public int getUnreadPosition() {
        if (readTimestamp <= 0) {
            return -1;
        }
        for (int i = 0; i < getCount(); i++) {
            FeedRecord record = getItem(i);
            if (record != null && record.getFeed() != null && !record.isMine() && record.getFeed().getCreatedTime() > readTimestamp) {
                return i;
            }
        }
        return -1;
    }

    public int getLastReadPosition() {
        return getUnreadPosition();
    }

    public int getScrollPosition() {
        return getUnreadPosition();
    }

    /** Rows of this time are shown highlighted (a search hit). */
    public void setHighlightTimestamp(long timestamp) {
        this.highlightTimestamp = timestamp;
        this.highlighted = timestamp > 0;
        notifyDataSetChanged();
    }

    public void unregisterListeners() {
        clearListener();
    }

    public void cleanup() {
        release();
    }

    // ---- names the binders above call for the ones defined above

    /** The views every row has; rootView is the bubble (or the row itself). */
    private void findViews(ChatItemHolder holder, View view) {
        initCommonViews(holder, view);
        holder.rootView = view.findViewById(ViewIds2.rootView);
        if (holder.rootView == null) {
            holder.rootView = view;
        }
    }

    /** A text message: its text (BBCode, mentions, links, bot buttons) and its reactions. */
    private void bindFeedType1(ChatItemHolder holder, FeedRecord record) {
        if (holder.contentText != null) {
            holder.contentText.setText(binderData != null ? binderData.buildFeedText(context, record).toString() : "");
            holder.contentText.setTag(record);
        }
        bindReactions(holder, record);
    }

    /** A row of another kind (a join request…): the feed's text in its bubble. */
    private void bindFeedType19(ChatItemHolder holder, FeedRecord record) {
        holder.titleText.setText(binderData.buildTitle(context, record));
    }

    private void bindLinkFeed(ChatItemHolder holder, FeedRecord record) {
        bindLinkPreviewCard(holder, record.getFeed().getBoardComment(), record);
    }

    private void bindLinkPreview(ChatItemHolder holder, FeedRecord record, MediaItem item) {
        bindLinkPreviewCard(holder, item, record);
    }

    private void bindStatusTextOf(ChatItemHolder holder, FeedRecord record) {
        bindStatusText(holder, record, context);
    }

    private void bindPlaceholder(ChatItemHolder holder, FeedRecord record) {
        bindMessageText(holder, record, context);
    }

    private void bindItemViewsOf(ChatItemHolder holder, FeedRecord record) {
        bindItemViews(holder, record, context);
    }

    private void bindFileListOf(ChatItemHolder holder, FeedRecord record) {
        bindFileList(record, holder);
    }

    private void bindTransactionItemOf(ChatItemHolder holder, FeedRecord record, Context context) {
        bindTransactionItem(holder, record);
    }

    private void setFeedPinOf(ChatItemHolder holder, FeedRecord record, Context context) {
        setFeedPin(holder, record);
    }

    private void setFlowBaseFileForTransactionOf(ChatItemHolder holder, FeedRecord record, Context context) {
        setFlowBaseFileForTransaction(holder, record);
    }

    private void bindActionButtons(ChatItemHolder holder, FeedRecord record) {
        bindActionItem(holder, record, context);
    }

    private void resetViews(ChatItemHolder holder, FeedRecord record) {
        clearOptionalViews(holder, record, context);
    }

    private void bindSenderInfo(ChatItemHolder holder, FeedRecord record, boolean show) {
        if (show) {
            bindFeedUser(holder, record);
        }
    }

    private void bindFeedFooter(ChatItemHolder holder, Feed feed) {
        updateStatusIcon(holder, feed);
    }

    private void bindFeedFooter(ChatItemHolder holder, FeedRecord record, Context context) {
        bindContentWithFooter(holder, record, context);
    }

    private void bindFeedText(ChatItemHolder holder, FeedRecord record, Object comment) {
        bindFileFeedText(holder, record);
    }

    private void bindFooter(ChatItemHolder holder, FeedRecord record) {
        bindReactions(holder, record);
    }

    private void bindHeaderContent(ChatItemHolder holder, FeedRecord record) {
        bindFeedHeader(holder, record, context);
    }

    private boolean isActionEnabled(FeedRecord record) {
        return record != null && record.isAccessible() && canInteract();
    }

    private void bindImageFrame(ChatItemHolder holder, BinderPage page, PositionComment comment) {
        bindImageDrawable(page, holder, comment);
    }

    /** The position of the row of this record, -1 when it is not shown. */
    private int getItemIndex(FeedRecord record) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == record) {
                return i;
            }
        }
        return -1;
    }

    private void setFileInfo(ChatItemHolder holder, MediaItem mediaItem, FeedRecord record) {
        bindSizeLabel(holder, record);
    }

    private Context getAdapterContext() {
        return context;
    }

    /** A meet row opens into its larger card while the pair meet has not started. */
    private boolean isExpandableItem(FeedRecord record) {
        return isUnstartedPairMeet(record);
    }

    private boolean hasExpandedLayout(FeedRecord record) {
        return isExpandableItem(record);
    }

    /** A new reaction is asked for: the listener opens the picker for the feed of the reaction view. */
    private Unit dispatchAction(ChatItemHolder holder, String emotion) {
        if (listener != null) {
            listener.onAction((Feed) holder.reactionView.getTag());
        }
        return null;
    }

    /** Read receipts show in chats where members may interact. */
    private boolean isGroupChatEnabled() {
        return canInteract();
    }

    /** Until release(). */
    private boolean isActive() {
        return pendingTasks != null;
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
        public View accessoryView, actionContainer, actionLayout, actionsLayout, assigneesContainer, attachmentLayout, detailLayout, divider, firstAssigneeAvatar, secondAssigneeAvatar, thirdAssigneeAvatar, footerContainer, headerLayout, joinLayout, mediaLayout, pendingIcon, pinLayout, positionLayout, progressContainer, quoteContainer, reactionBar, selectionOverlay, signFileLayout, statusExtraView, previewView;
        public TextView actionDescText, actionText, actionTimeText, actionTitleText, contentView, dueDateText, dueDateView, editedText, extraText, fileInfoText, joinButton, joinTitleView, messageText, messageView, noteView, pinActionText, pinCountText, pinTitleText, pinnedByText, progressText, repeatView, signFileText, signInfoText, signTimeText, sizeLabelText, stateText, statusDetailText, timeView, titleView, typeLabel;
        public ImageView attachmentIcon, blockedIcon, feedIcon, iconView, indicatorIcon, previewImage, statusImage, uploadIcon;
        public ViewGroup attachmentContainer, bodyContainer, commentContainer, fileContainer, headerContainer, mediaContainer, previewContainer, replyContainer, rightSideContainer;
        public LinearLayout rightContainer, statusLayout;
        public View[] fileDividers;
        public FlexibleRichTextView bodyText, descriptionText;
        public MXAvatarImageView avatarImage;
        public AppCompatTextView secondaryNameText;
        public ProgressBar sendingProgress, uploadBar;
        public Space spacer;
        public CircularProgressIndicator progressIndicator;
        public TransactionProgressView progressView;
        public TransactionStatusView2 transactionStatusView;
        public MsgReactionView reactionView;
        public AudioItemViewHolder quoteView;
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
                } else if (id == ViewIds2.feedContainer || id == ViewIds2.feedContentView || id == ViewIds2.rootView) {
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
                } else if (id == ViewIds2.editButton) {
                    if (listener != null) {
                        listener.onItemAction(ActionType.BEGINNING_EDIT, null, v, new Board(binderData.getBinderId()).getDescription());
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
                    if (page != null && !page.isOriginalImageExist()) {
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
        if (id == ViewIds2.avatarView || id == ViewIds2.avatar) {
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
                || id == ViewIds2.messageText
                || id == ViewIds2.rootView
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

    /** A tap on the file name inside a file-activity line opens that file's page. */
    private void handleFileClick(FeedRecord item, ChatItemHolder holder, View view, ClickSpan span) {
        if (listener != null) listener.onItemAction(ActionType.PAGE, item, view, null);
    }
}
