/*
 * Renders one calendar entry row from a MeetSlot: the title, start time and host line, a stack of
 * up to three overlapping participant avatars with an extra-members count, and buttons and colors
 * that depend on state. bind first resets everything a previous binding could have shown, then
 * branches on whether the binder is a meet, an open entry or a closed entry. Meet rows attach the
 * shared click listener to the more icon, the join text and the primary button, each tagged with
 * an ActionTag whose type code tells the listener which action applies. The row itself is tagged
 * with the UserBinder. The avatar layout relies on avatarCount, which bindAvatars resets and
 * addAvatar advances.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.call.util.ImageTintHelper;
import app.color.ThemeColors;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.util2.AvatarUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import util.DurationUtil;

import contact.MeetSlot;

import core.AppContext;

import java.util.List;

public class EventViewHolder extends RecyclerView.ViewHolder {
    public Context context;
    public View rootView;
    public TextView titleText;
    public TextView statusText;
    public TextView descriptionText;
    public TextView moreCountText;
    public TextView dateText;
    public TextView endTimeText;
    public TextView joinButtonText;
    public ImageView moreIcon;
    public RelativeLayout avatarContainer;
    public MXCoverView coverView;
    public LinearLayout attachmentLayout;
    public Button primaryButton;
    public Button secondaryButton;
    /**
     * One listener shared by the row, the more icon, the join text and both buttons. It must tell
     * them apart by the view or by its tag: the row carries a UserBinder, and the others carry an
     * ActionTag where one is set.
     */
    private final View.OnClickListener clickListener;
    public View divider;
    public ImageView recordIcon;
    public AppCompatImageView statusIcon;

    /**
     * Edge length of an avatar in dp. addAvatar converts it to pixels with the display density,
     * and bindAvatars converts it with dp2px.
     */
    public final int avatarSizeDp = 28;
    /**
     * Serves both as the next child index in avatarContainer and as the multiplier for that
     * avatar's right margin. bindAvatars resets it before adding avatars.
     */
    private int avatarCount = 0;

    public EventViewHolder(Context context, View itemView, View.OnClickListener listener) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        this.clickListener = listener;

        dateText = itemView.findViewById(ViewIds2.eventDate);
        endTimeText = itemView.findViewById(ViewIds2.eventEndTime);
        titleText = itemView.findViewById(ViewIds2.eventTitle);
        statusText = itemView.findViewById(ViewIds2.eventStatus);
        descriptionText = itemView.findViewById(ViewIds2.eventDescription);
        moreCountText = itemView.findViewById(ViewIds2.eventMoreCount);

        joinButtonText = itemView.findViewById(ViewIds2.eventJoin);
        moreIcon = itemView.findViewById(ViewIds2.eventMore);
        avatarContainer = itemView.findViewById(ViewIds2.eventAvatars);
        coverView = itemView.findViewById(ViewIds2.eventCover);
        attachmentLayout = itemView.findViewById(ViewIds2.eventAttachments);
        primaryButton = itemView.findViewById(ViewIds2.eventPrimaryButton);
        secondaryButton = itemView.findViewById(ViewIds2.eventSecondaryButton);
        divider = itemView.findViewById(ViewIds2.eventDivider);
        recordIcon = itemView.findViewById(ViewIds2.eventRecordIcon);
        statusIcon = itemView.findViewById(ViewIds2.eventStatusIcon);
    }

    /**
     * Adds one avatar, wrapped in a rounded card with a white border, at position avatarCount and
     * aligned to the container's right edge. A null user is skipped without advancing avatarCount.
     * Group entries, and users for which isOwnerRoleTwo holds, get the team drawable instead of a
     * picture with initials.
     */
    private void addAvatar(BoardUser user) {
        if (user == null) {
            return;
        }
        Context ctx = avatarContainer.getContext();
        float density = ctx.getResources().getDisplayMetrics().density;
        MXAvatarImageView avatarImageView = new MXAvatarImageView(ctx);
        String uuid = AvatarUtil.getAvatarLabel(user);
        avatarImageView.setBorderWidth(2);
        if (!user.isGroupType() && !user.isOwnerRoleTwo()) {
            String initials = DisplayNameUtils.getAvatarInitials(user);
            avatarImageView.setAvatarPicture(uuid, initials);
        } else {
            avatarImageView.setAvatarPictureResource(DrawableIds.teamAvatar);
        }
        avatarImageView.setBadgeVisible(false);

        // Wrap in MaterialCardView
        MaterialCardView cardView = new MaterialCardView(ctx);
        cardView.setRadius(FragmentNavigator.dp2px(ctx, 4));
        cardView.setStrokeColor(Color.WHITE);
        cardView.setStrokeWidth(FragmentNavigator.dp2px(ctx, 2));
        cardView.setElevation(0);

        cardView.addView(avatarImageView);

        // At density 2 the card is 56 px. The margin is 0 for avatar index 0,
        // (int)(1*28*2*0.71)=39 px for index 1 and 79 px for index 2, so each avatar overlaps the
        // one before it.
        int sizePx = (int) (avatarSizeDp * density);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(sizePx, sizePx);
        // Avatars overlap, each one shifted left by 71% of its width
        params.rightMargin = (int) (avatarCount * avatarSizeDp * density *0.71);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        cardView.setLayoutParams(params);
        // The container was emptied first, so index avatarCount always appends, and later avatars
        // are drawn over earlier ones.
        avatarContainer.addView(cardView, avatarCount++);
    }

    /**
     * Tag attached to the clickable views of a meet row so the shared listener knows the binder
     * and which action was asked for. Where type is not set, as on the more icon and the join
     * text, it keeps its default of 0.
     */
    public static class ActionTag {
        public UserBinder binder;
        // Action code read by the click listener
        public int type;
    }

    /**
     * The count comes from getTotalMembers but the avatars come from getParticipants, so fewer
     * avatars than the count are drawn when the participant list is shorter. Example: 5 total
     * members shows the extra count formatted with 2 and sizes the container for 3 avatars.
     */
    private void bindAvatars(UserBinder binder) {
        List<BoardUser> participants = binder.getParticipants();

        coverView.setVisibility(View.GONE);
        avatarContainer.setVisibility(View.VISIBLE);
        moreCountText.setVisibility(View.VISIBLE);

        avatarCount = 0;

        int count = binder.getTotalMembers();

        int maxVisible = 3;
        if (count> maxVisible) {
            int extra = count - maxVisible;
            moreCountText.setText(AppContext.formatString(StringRes.moreMembersCount, extra));
            moreCountText.setVisibility(View.VISIBLE);
            count = maxVisible;
        } else {
            moreCountText.setVisibility(View.GONE);
        }

        // Old avatars are removed before resizing. The width is 28 dp for one avatar and
        // (int)(28*count*0.9) dp otherwise, for example 75 dp for three, 50 dp for two and 0 for
        // none.
        avatarContainer.removeAllViews();
        ViewGroup.LayoutParams lp = avatarContainer.getLayoutParams();
        lp.width = FragmentNavigator.dp2px(avatarContainer.getContext(),
                (count == 1) ? avatarSizeDp : (int)(avatarSizeDp * count * 0.9));
        avatarContainer.setLayoutParams(lp);

        // A null or empty participant list leaves the container sized but blank.
        if (participants == null || participants.isEmpty()) {
            return;
        }

        for (int i = 0; i < count; i++) {
            if (i < participants.size()) {
                addAvatar(participants.get(i));
            }
        }
    }

    /**
     * Clears only the strike-through bit on each paint and keeps the other flags.
     */
    private void clearStrikeThrough() {
        dateText.setPaintFlags(dateText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        endTimeText.setPaintFlags(endTimeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        descriptionText.setPaintFlags(descriptionText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        titleText.setPaintFlags(titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Sets only the strike-through bit on each paint and keeps the other flags.
     */
    private void addStrikeThrough() {
        dateText.setPaintFlags(dateText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        endTimeText.setPaintFlags(endTimeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        descriptionText.setPaintFlags(descriptionText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Primary text color for the date, time, title and status; secondary color for the description
     * and the count; accent color for the divider.
     */
    private void applyActiveColors() {
        int textColor = ThemeColors.getViewColor(itemView, ColorRes.textPrimary);
        int secondaryColor = ThemeColors.getViewColor(itemView, ColorRes.textSecondary);
        dateText.setTextColor(textColor);
        endTimeText.setTextColor(textColor);
        titleText.setTextColor(textColor);
        statusText.setTextColor(textColor);
        descriptionText.setTextColor(secondaryColor);
        moreCountText.setTextColor(secondaryColor);
        divider.setBackgroundColor(ThemeColors.getViewColor(itemView, ColorRes.accentColor));
    }

    /**
     * Uses one disabled color for every text and the divider.
     */
    private void applyCanceledColors() {
        int color = ThemeColors.getViewColor(itemView, ColorRes.disabledColor);
        dateText.setTextColor(color);
        endTimeText.setTextColor(color);
        titleText.setTextColor(color);
        statusText.setTextColor(color);
        descriptionText.setTextColor(color);
        moreCountText.setTextColor(color);
        divider.setBackgroundColor(color);
    }

    /**
     * item must be a MeetSlot or the cast throws. asOrganizer forces the organizer button and
     * keeps a meet row out of the canceled colors. A null binder hides the whole row and leaves it
     * unbound.
     */
    public void bind(Object item, boolean asOrganizer) {
        MeetSlot eventInfo = (MeetSlot) item;
        UserBinder binder = eventInfo.getBinder();
        if (binder == null) {
            rootView.setVisibility(View.GONE);
            return;
        } else {
            rootView.setVisibility(View.VISIBLE);
        }

        titleText.setText(binder.getDisplayName());

        // The host must be non-null. An empty user id falls back to the default host name string.
        BoardUser owner = binder.getHost();
        String ownerName = !TextUtils.isEmpty(owner.getUserId())
                ? DisplayNameUtils.getUserShortName(owner)
                : this.context.getResources().getString(StringRes.defaultHostName);

        bindAvatars(binder);

        long startTime = BinderUtil.getMeetStartTime(binder);
        String dateStr = DateUtils.formatDateTime(this.context, startTime,
                DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(this.context));
        dateText.setText(dateStr);

        // Resets everything a recycled holder may carry from a previous binding, since only the
        // meet branch sets most of these again.
        endTimeText.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        attachmentLayout.setVisibility(View.GONE);
        recordIcon.setVisibility(View.GONE);
        moreIcon.setOnClickListener(null);
        moreIcon.setTag(null);
        joinButtonText.setOnClickListener(null);
        joinButtonText.setTag(null);

        clearStrikeThrough();

        if (binder.isMeet()) {
            long endTime = BinderUtil.getMeetEndTime(binder);
            String endStr;
            // Meets that are not expired or not ended show "-" plus the end clock time; otherwise
            // the row shows the actual length. Worked example: start 1000500 ms and end 3700200 ms
            // give 3700-1000=2700 s, passed on as 2700000 ms, so both ends are truncated to whole
            // seconds before subtracting.
            if (BinderUtil.isNotExpired(binder) || !binder.isMeetEnded()) {
                endStr = "-" + DateUtils.formatDateTime(this.context, endTime,
                        DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(this.context));
            } else {
                long duration = endTime / 1000 - startTime / 1000;
                endStr = DurationUtil.formatDuration(this.context, duration * 1000);
            }
            endTimeText.setVisibility(View.VISIBLE);
            endTimeText.setText(endStr);

            statusText.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            primaryButton.setOnClickListener(clickListener);
            secondaryButton.setVisibility(View.GONE);
            secondaryButton.setOnClickListener(clickListener);
            moreIcon.setOnClickListener(clickListener);
            joinButtonText.setOnClickListener(clickListener);

            // The more icon and the join text share one tag whose type stays 0.
            ActionTag tag = new ActionTag();
            tag.binder = binder;
            moreIcon.setTag(tag);
            joinButtonText.setTag(tag);

            joinButtonText.setText(this.context.getString(StringRes.joinButtonLabel).toUpperCase());

            // Primary actions are tried in this order: organizer (type 4); then a meet passing
            // shouldShowMeet (type 2 when MeetManager reports being in the meet with this session
            // key, else 1); then a joinable meet (type 0). If none applies, the button stays
            // hidden.
            if (asOrganizer) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(StringRes.organizerAction);
                ActionTag actionTag = new ActionTag();
                actionTag.type = 4;
                actionTag.binder = binder;
                primaryButton.setTag(actionTag);
            } else if (BinderUtil.shouldShowMeet(binder, true, false)) {
                primaryButton.setVisibility(View.VISIBLE);
                ActionTag actionTag = new ActionTag();
                actionTag.binder = binder;
                primaryButton.setTag(actionTag);
                if (MeetManager.isInMeet(binder.getMeetSessionKey())) {
                    actionTag.type = 2;
                    primaryButton.setText(StringRes.meetInProgressAction);
                } else {
                    actionTag.type = 1;
                    primaryButton.setText(StringRes.startMeetAction);
                }
            } else if (BinderUtil.isJoinable(binder)) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(StringRes.joinMeetAction);
                ActionTag actionTag = new ActionTag();
                actionTag.type = 0;
                actionTag.binder = binder;
                primaryButton.setTag(actionTag);
            }

            if (binder.getMeetRecordResource() != null) {
                attachmentLayout.setVisibility(View.VISIBLE);
            } else {
                attachmentLayout.setVisibility(View.GONE);
            }

            // An RSVP status of 20 strikes through the date, time, description and title.
            boolean declined = binder.getRsvpStatus() == 20;
            if (declined) {
                addStrikeThrough();
            } else {
                clearStrikeThrough();
            }

            // Canceled styling needs all three: the meet has not started, isNotExpired is false,
            // and the viewer is not the organizer.
            boolean canceled = !binder.isMeetStarted() && !BinderUtil.isNotExpired(binder) && !asOrganizer;
            if (canceled) {
                applyCanceledColors();
            } else {
                applyActiveColors();
            }

            // The indicator shows only when all of these hold: the host is the current user, there
            // is a scheduled start but no actual start, there are no participants, and the meet is
            // not expired.
            boolean showRecord = owner.isCurrentUser() && binder.getScheduledStartTime() > 0 && binder.getMeetStartTime() <= 0 && !binder.hasParticipants() && !BinderUtil.isExpired(binder);
            recordIcon.setImageResource(DrawableIds.meetIndicator);
            recordIcon.setVisibility(showRecord ? View.VISIBLE : View.GONE);

            String desc = this.context.getResources().getString(StringRes.hostedBy, ownerName);
            descriptionText.setText(desc);
        } else if (binder.isOpenEntry()) {
            statusIcon.setVisibility(View.VISIBLE);
            int color = ThemeColors.getViewColor(statusIcon, ColorRes.accentColor);
            ImageTintHelper.setTint(statusIcon, ColorStateList.valueOf(color));
            applyActiveColors();
            descriptionText.setText(this.context.getResources().getString(StringRes.ownerDescription, ownerName));
        } else if (binder.isClosedEntry()) {
            statusIcon.setVisibility(View.VISIBLE);
            int color = ThemeColors.getViewColor(statusIcon, ColorRes.disabledColor);
            ImageTintHelper.setTint(statusIcon, ColorStateList.valueOf(color));
            applyCanceledColors();
            descriptionText.setText(this.context.getResources().getString(StringRes.ownerDescription, ownerName));
        }

        // Row taps reach the same listener, with the UserBinder itself as the tag rather than an
        // ActionTag.
        rootView.setOnClickListener(clickListener);
        rootView.setTag(binder);
    }
}
