/*
 * Shows a flat list of recent chats, one item_chat row each with title, last-update time, unread
 * count and cover, and opens a chat on tap. setChats replaces the list, sorts it newest first and
 * rebinds everything. addChats and removeChats edit the list without sorting or notifying, which
 * leaves the refresh to the caller. The time shown on each row is the same value used to order the
 * rows.
 */
package app.actionitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.AppContext;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.util2.DateFormatter;

public class RecentChatAdapter extends RecyclerView.Adapter<RecentChatAdapter.ChatViewHolder> {

    /**
     * Kept newest first by setChats; addChats appends at the end without re-sorting.
     */
    private List<UserBinder> chats = new ArrayList<>();
    private boolean compact = false;
    private Context context;

    public RecentChatAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        // The position indexes chats directly, since this adapter has no header or footer rows.
        final UserBinder chat = chats.get(position);
        holder.nameView.setText(BinderUtil.getMeetTitle(chat));
        holder.timeView.setText(AppContext.getString(StringRes.updated_time, DateFormatter.formatDateTime(sortTimeOf(chat), false)));
        holder.unreadBadge.setUnreadCount(chat.getFeedUnreadCount());

        bindCover(holder, chat);
        holder.itemView.setOnClickListener(view -> openChat(chat, view));
    }

    /**
     * More than three members shows an overflow count of total minus three, for example 2 for 5
     * members; otherwise the label is hidden. Chats without a cover get a participant-based cover,
     * others the plain cover.
     */
    private void bindCover(ChatViewHolder holder, UserBinder chat) {
        int totalMembers = chat.getTotalMembers();
        if (totalMembers > 3) {
            holder.overflowView.setText(AppContext.getString(StringRes.more_members_count , (totalMembers - 3)));
            holder.overflowView.setVisibility(View.VISIBLE);
        } else {
            holder.overflowView.setVisibility(View.GONE);
        }
        holder.avatarView.setVisibility(View.VISIBLE);
        if (!chat.hasCover()) {
            ParticipantViewBinder.showBinderCover(holder.avatarView, chat, false);
        } else {
            ParticipantViewBinder.showBinderCoverPlain(holder.avatarView, chat);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return chats != null ? chats.size() : 0;
    }

    /**
     * Appends without sorting or calling notifyDataSetChanged; the caller must refresh the view.
     */
    public void addChats(List<UserBinder> list) {
        if (this.chats == null) {
            this.chats = new ArrayList<>();
        }
        this.chats.addAll(list);
    }

    public boolean hasNoChats() {
        return chats == null ? true : chats.isEmpty();
    }

    /**
     * Removes every entry equal to one in the list, by UserBinder equality, and does not notify.
     */
    public void removeChats(List<UserBinder> list) {
        if (this.chats == null) {
            this.chats = new ArrayList<>();
        }
        this.chats.removeAll(list);
    }

    /**
     * Replaces the content, sorts newest first, then rebinds all rows.
     */
    public void setChats(List<UserBinder> list) {
        this.chats.clear();
        this.chats.addAll(list);
        sortChats();
        notifyDataSetChanged();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    private void openChat(UserBinder chat, View view) {
        OpenChat openChat = new OpenChat(this.context, null);
        openChat.open(chat);
    }

    /**
     * Newest first: compareByTime returns -1 when the first chat's time is larger, for example 200
     * against 100.
     */
    private final Comparator<UserBinder> recentOrder = (o1, o2) -> compareByTime(o1, o2);

    /**
     * For meets, the start time once started, otherwise the creation time; for other chats, the
     * last feed timestamp when positive, otherwise the inner board's update time.
     */
    private long sortTimeOf(UserBinder chat) {
        long ms = chat.isMeet() ?
                (chat.isMeetStarted() ? chat.getMeetStartTime() : chat.getCreatedTime()) :
                (chat.getLastFeedTimestamp() > 0 ? chat.getLastFeedTimestamp() : chat.getInnerBoard().getUpdatedTime());
        return ms;
    }

    private int compareByTime(UserBinder o1, UserBinder o2) {
        long time1 = sortTimeOf(o1);
        long time2 = sortTimeOf(o2);
        if (time1 < time2) {
            return 1;
        }
        if (time1 > time2) {
            return -1;
        }
        return 0;
    }

    /**
     * Caching is enabled on each chat only while the sort runs, where sortTimeOf is called twice
     * per comparison, and is disabled afterwards.
     */
    public void sortChats() {
        for (UserBinder chat : chats) {
            chat.setCacheEnabled(true);
        }
        Collections.sort(chats, recentOrder);
        for (UserBinder chat : chats) {
            chat.setCacheEnabled(false);
        }
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView avatarView;
        public TextView overflowView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds2.chat_title);
            timeView = itemView.findViewById(ViewIds2.chat_subtitle);
            unreadBadge = itemView.findViewById(ViewIds2.unread_badge);
            avatarView = itemView.findViewById(ViewIds2.chat_cover);
            overflowView = itemView.findViewById(ViewIds2.member_overflow);
        }
    }
}
