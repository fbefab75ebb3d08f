package com.belrazo.binder.ui.chat;

import callback.ChatListener;

import adapter.BaseRecyclerAdapter;

import theme.ThemeManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import res.R;
import app.color.ThemeColors;
import core.AppResources;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.model2.BaseObject;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Feed;
import model.Participant;
import model.Transaction;

import transaction.TransactionHelper;
import app.util2.DateFormatter;
import app.util2.TimeFormatter;

import contact.FeedRecord;

public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Matches the scheme built by the format call, then "://" and every following non-whitespace
     * character, so a link ends at the first space or line break.
     */
    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));

    private OnItemActionListener listener;

    /**
     * Both theme colors are read once, when the adapter is built; a later theme change is not
     * picked up until a new adapter exists.
     */
    private int mixedColor = ThemeManager.getInstance().getMixedColor();

    private int accentColor = ThemeManager.getInstance().getAccentColor();

    private int fileColor = 0;

    private int mTintColor = 0;

    private int otherTintColor = 0;

    private int defaultColor = 0;

    private int incomingTextColor = 0;

    private int disabledColor = 0;

    private BoardUser binder;

    private BaseObject attachmentInfo;

    private Bitmap avatarBitmap, cachedBitmap2, cachedBitmap3, cachedBitmap4;
    private BitmapDrawable cachedDrawable1, bubbleDrawable, badgeDrawable, cachedDrawable3, actionDrawable, cachedDrawable6, avatarDrawable, cachedDrawable8, bottomDrawable, cachedDrawable10;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();

    private int avatarSize = 0;

    private Handler handler = new Handler();

    private List<Boolean> selectionStates;

    protected ChatItemViewHolder binderData;
    private Context context;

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
        List<Participant> assignees = transaction.getAssignees();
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
        } else if (transaction.getActionData() != null && TransactionHelper.hasAction(transaction.getActionData())) {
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
        data.avatarView = avatar;
        if (avatar != null) {
            avatar.setBorder(2, getAdapterContext().getResources().getColor(R.color.avatar_border));
            data.avatarView.setOnClickListener(this);
            data.avatarView.setOnLongClickListener(this);
        }
        data.nameText = (TextView) v.findViewById(R.id.name_text);
        data.nameAndTimeText = (NameAndTimeTextView) v.findViewById(R.id.name_and_time);
        data.secondaryNameText = (AppCompatTextView) v.findViewById(R.id.secondary_name);
        ImageView comment = (ImageView) v.findViewById(R.id.comment_icon);
        data.commentIcon = comment;
        if (comment != null)
            comment.setOnClickListener(this);
        data.badgeIcon = (ImageView) v.findViewById(R.id.badge_icon);
        data.reactionView = (MsgReactionView) v.findViewById(R.id.reaction_view);
    }

    private void bindFeedUser(ChatItemHolder data, FeedRecord item) {
        if (item == null)
            return;

        // getFeed() must be non-null here; only the participant is checked.
        Participant participant = item.getFeed().getParticipant();
        if (participant != null)
            bindUserInfo(data, participant, participant.isOnline(), item.isOwnMessage());
    }

    public enum ChatFilter { NONE, CHAT };

    @Override
    protected void bindView(View v, Context context, int i) {
        // The holder must already be stored under tag_item_data, or the next lines throw. The
        // bubble drawable may be absent.
        ChatItemHolder data = (ChatItemHolder) v.getTag(R.id.tag_item_data);
        GradientDrawable d = (GradientDrawable) v.getTag(R.id.tag_item_bg);
        FeedRecord item = getItem(i);
        if (item == null)
            return;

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
        if (data.bodyContainer != null) data.bodyContainer.setTag(item);
        if (data.lockIcon != null) data.lockIcon.setTag(item);
        if (data.actionText != null) data.actionText.setTag(item);
        if (data.loadingProgress != null) data.loadingProgress.setTag(item);
        if (data.commentIcon != null) data.commentIcon.setTag(item);
        if (data.actionsLayout != null) data.actionsLayout.setTag(item);
        if (data.descriptionText != null) data.descriptionText.setTag(item);

        boolean roundBottomLeft = false;

        bindDateText(data, i, item.getFeed());
        bindAvatar(data, item);
        updateWarningVisibility(data, item);
        bindTimeAndName(data, item);
        bindSelectionIndicator(data, item);
        bindStarIcon(data, item);

        // Only the types that set roundBottomLeft (5, 7, 8, 10, 12, 28) reshape the reply area and
        // play icon below.
        switch (item.getType()) {
            case 0:
                bindFeedType0(data, item);
                break;
            case 1:
                bindFeedType1(data, item);
                break;
            case 2:
                bindFeedType2(data, item);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindFeedType3(data, item, context);
                break;
            case 5:
                bindFeedType5(data, item, context);
                roundBottomLeft = true;
                break;
            case 6:
                bindFeedType6(data, item, context);
                break;
            case 7:
                bindFeedBookmark(data, item);
                roundBottomLeft = true;
                break;
            case 8:
            case 12:
                bindLinkMessage(data, item, context);
                roundBottomLeft = true;
                break;
            case 9:
                bindFeedType9(data, item, context);
                break;
            case 10:
                bindFeedType10(data, item, context);
                roundBottomLeft = true;
                break;
            case 11:
                bindTransactionItem(data, item);
                break;
            case 14:
                bindFeedType14(data, item);
                break;
            case 15:
                bindFeedType15(data, item);
                break;
            case 18:
                bindFeedType18(data, item, context);
                break;
            case 19:
                bindFeedType19(data, item);
                break;
            case 22:
                bindFeedType22(data, item);
                break;
            case 24:
            case 25:
                bindFeedType24(data, item, context);
                break;
            case 26:
                bindFeedType26(data, item);
                break;
            case 28:
                bindFeedType28(data, item, context);
                roundBottomLeft = true;
                break;
            case 29:
                bindFileAttachments(data, item, context);
                break;
            case 30:
                bindFeedType30(data, item);
                break;
            case 31:
                bindFeedType31(data, item);
                break;
            case 32:
                bindFeedType32(data, item, context);
                break;
            case 33:
                bindFeedType33(data, item, context);
                break;
            case 34:
                bindFeedType34(data, item, context);
                break;
            case 35:
                bindFeedType35(data, item);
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

                if (shouldShowHeader(i) && !shouldShowHeader2(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, 0, 0, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                } else if (!shouldShowHeader(i) && shouldShowHeader2(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, 0, 0, radiusDp, radiusDp, radiusDp, radiusDp});
                    topLeft = radiusDp;
                    bottomLeft = 0f;
                } else if (!shouldShowHeader(i) && !shouldShowHeader2(i)) {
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
                if (shouldShowHeader(i) && !shouldShowHeader2(i)) {
                    d.setCornerRadii(new float[]{radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, 0, 0});
                    topLeft = radiusDp;
                    bottomLeft = radiusDp;
                } else if (!shouldShowHeader(i) && shouldShowHeader2(i)) {
                    d.setCornerRadii(new float[]{0, 0, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp, radiusDp});
                    topLeft = 0f;
                    bottomLeft = radiusDp;
                } else if (!shouldShowHeader(i) && !shouldShowHeader2(i)) {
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
            if (data.replyContainer != null && data.replyContainer.getBackground() != null) {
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

        bindOverlay(data, item);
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
        Board binder2 = new Board();
        binder2.setObjectId(binderData.getBinderId());
        List<BoardUser> sub2 = binder2.getMembers();
        if (sub2.isEmpty())
            return;

        for (BoardUser p : sub2) {
            if (p.isMyself())
                continue;
            if (p.isTeam() || p.isDeleted())
                continue;

            binder = p;
            break;
        }

        for (BoardUser p : sub2) {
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
    public boolean matchesFilter(FeedRecord record, String cc) {
        // Only the "chat" key filters. Any other key, including the empty one set for NONE, lets
        // every record through.
        if (cc.equals("chat")) {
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
}
