/*
 * Binds the meeting roster to a list with two view types: one shared invite placeholder row and
 * one row per participant. refreshHeader appends the placeholder when inviting is permitted. It
 * runs from the constructor and after clearItems, so a cleared list gets the row back. sortItems
 * orders participants by the base rule and keeps the placeholder last. createItemView inflates the
 * layout for the row type, stores a ViewHolder in the view tag and sizes the cell as a square from
 * the screen. The cell and cover sizes are cached in baseSize and coverSize on first use.
 * bindItemView fills names, role labels, invite-state and audio-status icons.
 */
package com.belrazo.binder.ui.meet.participant;

import app.res.AppRegistry;

import core.AppContext;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import app.model2.SessionRoster;

import app.util2.AdapterUtil;

import app.res.FeatureFlags;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.Comparator;

public class ParticipantAdapter extends BaseParticipantAdapter {

    // Keeps the invite placeholder after all participants
    private static Comparator<SessionRoster> participantComparator = new Comparator<SessionRoster> () {
        @Override
        public int compare(SessionRoster lhs, SessionRoster rhs) {
            // Compares by identity with the single placeholder instance. Any pair of real entries
            // falls through to compareParticipants.
            if (lhs == placeholderItem && rhs != placeholderItem) {
                return 1;
            } else if (lhs != placeholderItem && rhs == placeholderItem) {
                return -1;
            } else {
                return BaseParticipantAdapter.compareParticipants(lhs, rhs);
            }
        }
    };

    // Placeholder entry rendered as the invite button
    public static final SessionRoster placeholderItem = new SessionRoster(null, null, null) {
        @Override
        public long getSsrc() {
            return -1L;
        }
    };

    /**
     * Cell side in pixels. A value of 0 means not yet computed, and once set it is reused for
     * every later cell of this adapter instance.
     */
    private int baseSize = 0;
    /**
     * Cover side in pixels, cached the same way as baseSize, with 0 meaning not yet computed.
     */
    private int coverSize = 0;

    public ParticipantAdapter(Context context) {
        super(context);
        refreshHeader();
    }

    @Override
    protected void bindItemView(View view, Context context, int position) {
        SessionRoster item = (SessionRoster)super.getItem(position);
        // The holder was attached in createItemView for the same view type. getViewTypeCount keeps
        // recycled views within their type, so the holder has the fields this branch uses.
        ViewHolder holder = (ViewHolder) view.getTag();
        int itemViewType = getItemViewType(position);
        // Invite rows have no cover, so the holder field is null for them.
        if (holder.cover != null) {
            holder.cover.setBackground(null);
        }

        if (itemViewType == 0) {
            holder.inviteIcon.setImageResource(DrawableIds.addParticipant);
            // While sorting is enabled the invite row is drawn at 20% opacity. The label is the
            // invite text in both cases.
            if (isSortingEnabled()) {
                view.setAlpha(0.2f);
                holder.roleText.setText(StringRes.invite);
            } else {
                view.setAlpha(1.0f);
                holder.roleText.setText(StringRes.invite);
            }
        } else {
            view.setBackgroundResource(DrawableIds.participantItemBackground);
            holder.container.setBackgroundColor(AppContext.getColor(ColorRes2.containerBackground));
            holder.nameText.setTextColor(AppContext.getColor(ColorRes2.participantText));
            // The sort key doubles as the display name. An empty or null key shows the no-name
            // text and clears roleText.
            String displayName = item.getSortKey();
            if (TextUtils.isEmpty(displayName)) {
                holder.nameText.setText(StringRes.noName);
                holder.roleText.setText("");
                holder.roleText.setVisibility(View.VISIBLE);
            } else if ((item.isPresenter() || item.isHost()) && item.isMyRoster()) {
                holder.nameText.setText(AppContext.getFormattedString(StringRes.nameWithMe, displayName));
                if (item.isHost() && item.isPresenter()) {
                    holder.roleText.setText(String.format("%s, %s", AppContext.getString(StringRes.host), AppContext.getString(StringRes.presenter)));
                } else {
                    holder.roleText.setText(String.format("%s", AppContext.getString(item.isHost() ? StringRes.host : StringRes.presenter)));
                }
                holder.roleText.setVisibility(View.VISIBLE);
            } else if (item.isHost()) {
                holder.nameText.setText(displayName);
                if (!item.isPresenter()) {
                    holder.roleText.setText(String.format("%s", AppContext.getString(StringRes.host)));
                } else {
                    holder.roleText.setText(String.format("%s, %s", AppContext.getString(StringRes.host), AppContext.getString(StringRes.presenter)));
                }
                holder.roleText.setVisibility(View.VISIBLE);
            } else if (item.isPresenter()) {
                holder.nameText.setText(displayName);
                holder.roleText.setText(String.format("%s", AppContext.getString(StringRes.presenter)));
                holder.roleText.setVisibility(View.VISIBLE);
            } else if (item.isMyRoster()) {
                holder.nameText.setText(AppContext.getFormattedString(StringRes.nameWithMe, displayName));
                holder.roleText.setText(AppContext.getString(StringRes.attendee));
                holder.roleText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(displayName);
                holder.roleText.setText(AppContext.getString(StringRes.attendee));
                holder.roleText.setVisibility(View.VISIBLE);
            }
            // Made visible first. The invite-state branches below may hide it or change its image.
            holder.statusIcon.setVisibility(View.VISIBLE);
            SessionRoster.InviteResponse state = item.getInviteState();
            ParticipantViewBinder.showItemCoverFixed(holder.cover, item);
            // A pending invite replaces the role label set above. An order value of 20 selects the
            // ex-member text instead of the pending text.
            if (state == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE) {
                holder.inviteStateIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.INVISIBLE);
                if (item.getOrder() == 20) {
                    holder.roleText.setText(StringRes.exMemberStatus);
                } else {
                    holder.roleText.setText(StringRes.pendingStatus);
                }
            } else if (state == SessionRoster.InviteResponse.NO_RESPONSE || state == SessionRoster.InviteResponse.LEFT) {
                holder.inviteStateIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(DrawableIds.participantAway);
                if (state == SessionRoster.InviteResponse.NO_RESPONSE) {
                    if (item.getOrder() == 20) {
                        holder.roleText.setText(StringRes.exMemberStatus);
                    } else {
                        holder.roleText.setText(StringRes.pendingStatus);
                    }
                } else {
                    holder.roleText.setText(StringRes.leftStatus);
                }
            } else {
                holder.inviteStateIcon.setVisibility(View.GONE);
                // A result of -1 from getStatusIcon means no icon. INVISIBLE keeps the icon's
                // space in the row, so names stay aligned.
                if (getStatusIcon(item, true) != -1) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setColorFilter(AppContext.getColor(ColorRes2.participantText));
                    holder.statusIcon.setImageResource(getStatusIcon(item, true));
                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }
            }
            boolean isPresenter = item.isPresenter();
            // INVISIBLE rather than GONE keeps the row layout fixed whether or not the entry
            // presents.
            holder.presenterIndicator.setVisibility(isPresenter ? View.VISIBLE :View.INVISIBLE);
            // The cast requires the indicator's drawable to be a GradientDrawable. It is tinted
            // with the theme color, with 0 as the fallback passed to getViewThemeColor.
            GradientDrawable shape = (GradientDrawable)holder.presenterIndicator.getDrawable();
            if(null != shape) {
                shape.setColor(ThemeColors.getViewThemeColor(view, ColorRes.presenterIndicatorColor, 0));
            }
        }
    }

    @Override
    protected View createItemView(Context context, int position, ViewGroup parent, int type) {
        View ret;
        ViewHolder holder = new ViewHolder();
        int itemViewType = getItemViewType(position);
        if (itemViewType == 0) {
            // The invite layout fills only inviteIcon and roleText, so every other holder field
            // stays null for this type. It is inflated without a parent, and applyItemSize then
            // supplies the layout params.
            ret = LayoutInflater.from(context).inflate(LayoutRes.participantInviteItem, null);
            holder.inviteIcon = (ImageView) ret.findViewById(ViewIds2.inviteIcon);
            holder.roleText = (TextView) ret.findViewById(ViewIds2.roleText);
        } else {
            ret = LayoutInflater.from(context).inflate(LayoutRes.participantItem, null);
            holder.container = ret.findViewById(ViewIds2.container);
            holder.cover = (MXCoverView) ret.findViewById(ViewIds2.cover);
            holder.statusIcon = (ImageView) ret.findViewById(ViewIds2.statusIcon);
            holder.nameText = (TextView) ret.findViewById(ViewIds2.nameText);
            holder.roleText = (TextView) ret.findViewById(ViewIds2.roleText);
            holder.presenterIndicator = (ImageView) ret.findViewById(ViewIds2.presenterIndicator);
            holder.inviteStateIcon = (ImageView) ret.findViewById(ViewIds2.inviteStateIcon);
        }
        ret.setTag(holder);
        AdapterUtil.attach(this, ret);
        applyItemSize(context, ret);//set the cell's size
        // Only participant rows have a container and cover to size.
        if (itemViewType != 0) {
            applyCoverSize(context, holder);
        }
        return ret;
    }

    @Override
    public void sortItems() {
        super.sortWith(participantComparator);
    }

    @Override
    public void clearItems() {
        super.clearItems();
        // Puts the invite placeholder back after the base list is emptied, subject to the same
        // checks as at construction.
        refreshHeader();
    }

    @Override
    public int getItemViewType(int position) {
        SessionRoster item = (SessionRoster) super.getItem(position);
        // Identity comparison, so only the shared placeholder instance is type 0.
        if (item == placeholderItem) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getItemViewType (0 for the invite row, 1 for
        // participants).
        return 2;
    }

    private static class ViewHolder {
        public MXCoverView cover;
        public ImageView inviteIcon;
        public TextView nameText;
        public ImageView statusIcon;
        public ImageView presenterIndicator;
        public TextView roleText;
        public View container;
        public ImageView inviteStateIcon;
    }

    /**
     * Calculate and apply the cell's size
     */
    private void applyItemSize(Context context, View view) {
        // The cell side is the screen height in landscape or the width in portrait, divided by 3
        // on tablets or 2 otherwise, minus 10dp. For example, a phone in portrait 1080px wide with
        // 10dp equal to 30px gives 1080 / 2 - 30 = 510px. Integer division drops any remainder.
        if (baseSize == 0) {
            if (AndroidUtils.isTablet(context)) {
                if (AppContext.getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape
                    baseSize = (AppContext.getContext().getResources().
                            getDisplayMetrics().heightPixels / (3)) - AndroidUtils.dpToPx(AppContext.getContext(), 10);
                } else {
                    // Portrait
                    baseSize = (AppContext.getContext().getResources().
                            getDisplayMetrics().widthPixels / (3)) - AndroidUtils.dpToPx(AppContext.getContext(), 10);
                }
            } else {
                if (AppContext.getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape
                    baseSize = (AppContext.getContext().getResources().
                            getDisplayMetrics().heightPixels / (2)) - AndroidUtils.dpToPx(AppContext.getContext(), 10);
                } else {
                    // Portrait
                    baseSize = (AppContext.getContext().getResources().
                            getDisplayMetrics().widthPixels / (2)) - AndroidUtils.dpToPx(AppContext.getContext(), 10);
                }
            }
        }
        // A square cell. These params are the AbsListView type, so the view is meant for a list or
        // grid parent.
        view.setLayoutParams(new AbsListView.LayoutParams(baseSize, baseSize));
    }

    private void applyCoverSize(Context context, ViewHolder holder) {

        // The cover is 58% of the cell side minus the container's current height, truncated and
        // capped at 128dp. With baseSize 510 and a container not yet laid out (height 0), this is
        // 295px. At 3px per dp the cap is 384px, so 295 is used. The result is cached, so later
        // rows reuse the first computed value.
        if (coverSize == 0) {
            int height = holder.container.getHeight();
            coverSize = Math.min((int) (((double)baseSize - height) * 0.58), AndroidUtils.dpToPx(context, 128));
        }
        if (holder.cover != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)holder.cover.getLayoutParams();
            // Requires the cover's params to be ConstraintLayout params. Width and height are set
            // to the same value in place.
            params.width = params.height = coverSize;
        }
    }

    public void refreshHeader() {
        AppRegistry registry = AppRegistry.getInstance();
        boolean isMeet = MeetManager.getInstance().isMeetSession();
        // The invite row needs the ACL to allow invites and the invite feature flag that matches
        // the session kind: meet sessions check the meet flag, others check the call flag.
        boolean canShowHeaderAddBtn = registry.getAclManager().isInviteAllowed() && ((FeatureFlags.isMeetInviteEnabled() && isMeet) || (FeatureFlags.isCallInviteEnabled() && !isMeet));
        boolean isWifiFree = "Belrazo SDK".equals(AppContext.getAppInfo().getBuildInfo().getProduct().getName());
        // When the product name matches, the row also requires an active meet or permission 16.
        // addItem appends the placeholder at the end of the current items.
        if (canShowHeaderAddBtn && (!isWifiFree || MeetManager.getCurrentMeet() != null || MepClientInternal.hasPermission(16))) {
            super.addItem(placeholderItem);
        }
    }
}
