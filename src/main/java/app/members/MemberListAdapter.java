/*
 * Binds member items to rows of a RecyclerView. Each row shows a title built from the name, email
 * or phone, an optional badge, a presence cover, and a subtitle with either the RSVP answer or the
 * member's role. setItems sorts the given list in place and redraws every row. In that order,
 * members whose isAccessTypeThreeHundred is true come first, then the rest by display name
 * ignoring case. Tapping a row whose user has an id opens that user's profile details.
 */
package app.members;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.call.util.SessionUtils;

import core.AppContext;

import app.model2.BoardUser;
import app.model2.User;

import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.util2.PhoneFormatUtils;

import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {
    protected Context context;
    /**
     * The list passed to setItems is stored by reference, so the caller and this adapter share one
     * list object.
     */
    List<MemberItem> items = new ArrayList<>();

    /**
     * Example: an isAccessTypeThreeHundred member shown as "x" sorts before a plain member shown
     * as "a", while two plain members "b" and "A" order as "A" then "b".
     */
    private static Comparator<MemberItem> memberComparator = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem o1, MemberItem o2) {
            User u1 = o1.getMember();
            boolean a1 = u1 instanceof BoardUser && ((BoardUser) u1).isAccessTypeThreeHundred();
            User u2 = o2.getMember();
            boolean a2 = u2 instanceof BoardUser && ((BoardUser) u2).isAccessTypeThreeHundred();
            if (a1 != a2) {
                return a1 ? -1 : 1;
            }
            // Display names are cached in each item, so repeated comparisons during a sort look
            // each name up only once.
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }
    };

    public MemberListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<MemberItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        MemberItem item = items.get(position);
        final User user = item.getMember();

        // The signed-in user gets the self format around the display name, with no email or phone
        // fallback.
        if (user.isMyself()) {
            holder.title.setText(AppContext.formatString(StringRes.self_name_format, item.getDisplayName()));
        } else {
            // Falls back to the email, then the formatted phone number; if all three are empty the
            // title is cleared.
            String contactName = item.getDisplayName();
            if (!TextUtils.isEmpty(contactName)) {
                holder.title.setText(contactName);
            } else if (!TextUtils.isEmpty(user.getEmail())) {
                holder.title.setText(user.getEmail());
            } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                holder.title.setText(PhoneFormatUtils.formatPhoneNumber(user.getPhoneNumber()));
            } else {
                holder.title.setText("");
            }
        }

        // The badge view may be absent from the row layout, in which case findViewById left it
        // null.
        if (holder.badge != null) {
            holder.badge.setVisibility(shouldShowBadge(user) ? View.VISIBLE : View.GONE);
        }

        boolean showSelfOnline = FeatureConfig.isShowSelfOnline();
        boolean showOffline = FeatureConfig.isShowOffline();
        ParticipantViewBinder.showItemWithSelf(holder.cover, user, showSelfOnline && !showOffline);

        // getRsvp is re-derived from the user's stored status on each call unless a value was set
        // explicitly.
        if (item.getRsvp() != null) {
            // rsvp value
            if (user instanceof BoardUser && ((BoardUser) user).isAccessTypeThreeHundred()) {
                // Example: an isAccessTypeThreeHundred member who accepted shows the owner label
                // directly followed by the accepted text in parentheses, with no space between
                // them.
                holder.subtitle.setText(String.format("%s(%s)", AppContext.getString(StringRes.owner_label), item.getRsvp() ? AppContext.getString(StringRes.rsvp_accepted) : AppContext.getString(StringRes.rsvp_declined)));
            } else {
                holder.subtitle.setText(item.getRsvp() ? AppContext.getString(StringRes.rsvp_accepted) : AppContext.getString(StringRes.rsvp_declined));
            }
        } else {
            // Without an RSVP the subtitle shows the role by order: 10 is admin, 20 is manager,
            // anything else is member. Users that are not a BoardUser get an empty subtitle here.
            if (user instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) user;
                if (boardUser.isAccessTypeThreeHundred()) {
                    holder.subtitle.setText(String.format("%s ", AppContext.getString(StringRes.owner_label)));
                } else if (boardUser.getOrder() == 10) {
                    holder.subtitle.setText(String.format("%s ", AppContext.getString(StringRes.role_admin)));
                } else if (boardUser.getOrder() == 20) {
                    holder.subtitle.setText(String.format("%s ", AppContext.getString(StringRes.role_manager)));
                } else {
                    holder.subtitle.setText(String.format("%s ", AppContext.getString(StringRes.role_member)));
                }
            } else {
                holder.subtitle.setText("");
            }
        }
        // The listener is set again on every bind because holders are recycled, so it always
        // captures the user of the current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rows whose user has an empty id do nothing when tapped.
                if (!TextUtils.isEmpty(user.getUserId())) {
                    context.startActivity(ProfileDetailsActivity.createChatMeetEditIntent(context, user, true, true));
                }
            }
        });

    }

    private boolean shouldShowBadge(User user) {
        return SessionUtils.isUnsupportedSession(user);
    }


    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(LayoutRes.item_member, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Sorting in place also reorders the caller's list, which is the presenter's member list when
     * called from the members screen.
     */
    public void setItems(List<MemberItem> items) {
        this.items = items;
        Collections.sort(items, memberComparator);
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once per inflated row so binding does not search the layout
     * again.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {

        public MXCoverView cover;
        public TextView title;
        public TextView subtitle;
        public ImageView badge;

        public MemberViewHolder(View view) {
            super(view);
            cover = view.findViewById(ViewIds2.member_cover);
            title = view.findViewById(ViewIds2.member_title);
            subtitle = view.findViewById(ViewIds2.member_subtitle);
            badge = view.findViewById(ViewIds2.member_badge);
        }

    }
}
