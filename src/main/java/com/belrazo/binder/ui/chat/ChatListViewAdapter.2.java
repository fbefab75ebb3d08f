package com.belrazo.binder.ui.chat;

import uibase.BaseRecyclerAdapter;
import uibase.ClickSpan;

import theme.ThemeManager;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RelativeLayout;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.StringRes;
import app.color.ThemeColors;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.model2.BaseObject;
import app.model2.Feed;
import model.Binder2;
import model.FeedAttachment;
import app.model2.UserBinder;
import app.util2.TransactionMessages;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import util.DurationFormatter;
import core.AppContext;
import core.AppState;
import files.FileUtil;
import preview.LinkPreviewHelper;

import contact.FeedRecord;

/**
 * Binds chat feed records to rows and handles their clicks and long clicks. It lazily caches one
 * icon drawable per item kind, split into own and others' items, so the two tints never overwrite
 * each other. A color field left at 0 means "not set", and every tinting step skips it.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {

    private BaseObject attachmentInfo;

    private BitmapDrawable otherQuoteDrawable;
    private BitmapDrawable bubbleDrawable;
    private BitmapDrawable otherFileDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable actionDrawable;
    private BitmapDrawable ownMeetDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable ownTodoDrawable;
    private BitmapDrawable bottomDrawable;
    private BitmapDrawable ownTransactionDrawable;

    private int ownBubbleColor = ThemeManager.getInstance().getPrimaryColor();

    private int mActiveTextColor = 0;
    private int fileColor = 0;
    private int mTintColor = 0;
    private int headerColor = 0;
    private int otherColor = 0;
    private int disabledColor = 0;

    private int systemIconColor = 0;
    private int highlightColor = 0;
    private boolean highlighted = false;
    private int avatarSize = 0;
    private Handler handler = new Handler();
    private Context context;
    private ColorFilter colorFilter;
    protected ChatItemViewHolder itemViewHolder;

    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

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
                String fileName = FileUtil.getFeedFileName(feed);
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
        SpannableStringBuilder ssb = itemViewHolder.buildTitle(context, item).append(time);
        int callStatus = feed.getCallStatus();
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
        if (feed.isDeleted()) {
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
                    if (MeetManager.isSessionActive(session.getSessionKey())) {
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
                    holder.timeView.setText(String.format("%s - %s", startText, DurationFormatter.formatDuration(getContext(),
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
                bindPlaceholderText(holder, item);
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
                Binder2 binder = feed.getBinder();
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
}
