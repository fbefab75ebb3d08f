/*
 * Drives a search results list with two sections, chats in matchedChats and chats in otherChats,
 * followed by one loading footer that is always the last row. setChats copies and orders the
 * lists, puts a fresh UserBinder at the front of each non-empty list as a header placeholder, and
 * triggers a full rebind. getItemViewType treats an entry with an empty board ID as a header, and
 * onBindViewHolder maps each position back into the right list. The query from setQuery is
 * highlighted in matched titles, and for other chats it decides which member names lead the
 * subtitle.
 */
package app.actionitems;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import core.AppContext;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.color.ThemeColors;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;

public class ChatSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sorted newest first, with a header placeholder at index 0 whenever it is non-empty; adapter
     * positions 0 to size-1 map straight onto it.
     */
    private List<UserBinder> matchedChats = new ArrayList<>();
    /**
     * Header placeholder at index 0 when non-empty; adapter position p maps to index p -
     * matchedChats.size(), so this section follows straight after the matched one.
     */
    private List<UserBinder> otherChats = new ArrayList<>();
    private String query = "";
    private KeywordHighlighter avatarLoader;
    /**
     * Decides whether the footer's progress bar is visible when the footer is bound.
     */
    private boolean showProgress;
    private Context context;

    public ChatSearchAdapter(Context context) {
        this.context = context;
        this.avatarLoader = new KeywordHighlighter();
        // Style 0 and the theme accent color set how the highlighter marks query text in titles
        // and member names.
        avatarLoader.setStyle(0)
                .setHighlightColor(ThemeColors.getThemeColor(context, ColorRes.accentColor, 0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 0 header, 1 matched chat, 2 other chat; any other
        // value, in practice 3, gets the loading footer.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_section_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat, parent, false);
            return new MatchedChatViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_chat, parent, false);
            return new OtherChatViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_loading_footer, parent, false);
            return new LoadingViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // A header's title depends on the section its position falls in. Example: with
            // matchedChats [header, A, B] and otherChats [header, C], position 0 gets the matched
            // title, and position 3, not below size 3, gets the other-chats title.
            if (!matchedChats.isEmpty() && position < matchedChats.size()) {
                ((HeaderViewHolder) holder).titleView.setText(StringRes.matched_chats_header);
            } else {
                ((HeaderViewHolder) holder).titleView.setText(StringRes.other_chats_header);
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        } else if (holder instanceof MatchedChatViewHolder) {
            // Matched positions index matchedChats directly because the matched section starts at
            // position 0.
            bindMatchedChat((MatchedChatViewHolder) holder, matchedChats.get(position), position);
        } else if (holder instanceof OtherChatViewHolder) {
            // Subtracts the matched section's length, header included, to index otherChats; with
            // three matched entries, position 4 reads otherChats[1].
            bindOtherChat((OtherChatViewHolder) holder, otherChats.get(position - matchedChats.size()), position);
        }
    }

    private void bindMatchedChat(MatchedChatViewHolder holder, UserBinder chat, int position) {
        avatarLoader.highlight(BinderUtil.getMeetTitle(chat), query)
                .into(holder.nameView);

        // The subtitle shows the same timestamp that orders the list, so a row's displayed time
        // agrees with its place.
        holder.timeView.setText(AppContext.getString(StringRes.updated_time, DateFormatter.formatDateTime(sortTimeOf(chat), false)));
        holder.unreadBadge.setUnreadCount(chat.getFeedUnreadCount());

        bindMatchedCover(holder, chat);
        holder.itemView.setOnClickListener(view -> openMatchedChat(chat, view));
    }

    private void bindOtherChat(OtherChatViewHolder holder, UserBinder chat, int position) {
        holder.nameView.setText(BinderUtil.getMeetTitle(chat));

        // Builds a comma-separated list of the chat's members: those matching the query in the
        // first pass, then the rest in the second pass, so matching names lead the subtitle.
        Iterator<BoardUser> iterator = chat.getInnerBoard().getUsers().iterator();
        StringBuilder matchedNames = new StringBuilder();
        List<BoardUser> others = new ArrayList<>();
        while (iterator.hasNext()) {
            BoardUser user = iterator.next();
            if (matchesQuery(user, query)) {
                matchedNames.append(DisplayNameUtils.getUserDisplayName(user) + ", ");
                iterator.remove();
            } else {
                others.add(user);
            }
        }
        iterator = others.iterator();
        while (iterator.hasNext()) {
            BoardUser user = iterator.next();
            matchedNames.append(DisplayNameUtils.getUserDisplayName(user) + ", ");
        }

        if (!TextUtils.isEmpty(matchedNames)) {
            holder.timeView.setVisibility(View.VISIBLE);
            // Drops the trailing separator, so "Ann, Bob, " becomes "Ann, Bob"; the highlighter
            // then marks query text inside this list.
            String matches = matchedNames.substring(0, matchedNames.length() - 2);
            avatarLoader.highlightMatches(matches, query, true)
                    .into(holder.timeView);
        } else {
            // With no member names the subtitle is cleared, so a recycled row does not keep an
            // earlier chat's names.
            holder.timeView.setText("");
        }
        holder.unreadBadge.setUnreadCount(chat.getFeedUnreadCount());

        bindOtherCover(holder, chat);
        holder.itemView.setOnClickListener(view -> openOtherChat(chat, view));
    }

    /**
     * Only three members fit beside the cover: for 5 members the overflow label gets 2 through
     * more_members_count, and at 3 or fewer it is hidden.
     */
    private void bindMatchedCover(MatchedChatViewHolder holder, UserBinder chat) {
        int totalMembers = chat.getTotalMembers();
        if (totalMembers > 3) {
            holder.overflowView.setText(AppContext.getString(StringRes.more_members_count, (totalMembers - 3)));
            holder.overflowView.setVisibility(View.VISIBLE);
        } else {
            holder.overflowView.setVisibility(View.GONE);
        }
        holder.avatarView.setVisibility(View.VISIBLE);
        // Chats without their own cover get the participant-based cover; chats with one get the
        // plain cover.
        if (!chat.hasCover()) {
            ParticipantViewBinder.showBinderCover(holder.avatarView, chat, false);
        } else {
            ParticipantViewBinder.showBinderCoverPlain(holder.avatarView, chat);
        }
    }

    /**
     * Same overflow and cover rules as bindMatchedCover, applied to the other-chat holder.
     */
    private void bindOtherCover(OtherChatViewHolder holder, UserBinder chat) {
        int totalMembers = chat.getTotalMembers();
        if (totalMembers > 3) {
            holder.overflowView.setText(AppContext.getString(StringRes.more_members_count, (totalMembers - 3)));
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
        // Both lists already include their header placeholders; the +1 is the loading footer, so
        // with no chats the count is 1 and position 0 is the footer.
        return matchedChats.size() + otherChats.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first, so the last position never indexes into either list.
        if (position == getItemCount() - 1) {
            // A Loading ViewHolder
            return 3;
        } else if (!matchedChats.isEmpty() && position < matchedChats.size()) {
            // "MATCHED" section: its header or a matched chat
            if (TextUtils.isEmpty(matchedChats.get(position).getBoardId())) {
                return 0;
            }
            return 1;
        } else {
            // "OTHERS" section: its header or another chat
            if (TextUtils.isEmpty(otherChats.get(position - matchedChats.size()).getBoardId())) {
                return 0;
            }
            return 2;
        }
    }

    /**
     * Replaces both sections. matchedChats are sorted before the header placeholder goes in, so
     * the placeholder takes no part in the time ordering; otherChats keep the caller's order. An
     * empty input list gets no header.
     */
    public void setChats(List<UserBinder> matchedChats, List<UserBinder> otherChats) {
        this.matchedChats.clear();
        this.matchedChats.addAll(matchedChats);
        this.sortMatchedChats();
        if (this.matchedChats != null && !this.matchedChats.isEmpty()) {
            // Add the Header before MatchedChats with empty UserBinder
            this.matchedChats.add(0, new UserBinder());
        }
        this.otherChats.clear();
        this.otherChats.addAll(otherChats);
        if (!this.otherChats.isEmpty()) {
            // Add the Header before OtherChats with empty UserBinder
            this.otherChats.add(0, new UserBinder());
        }
        // Full rebind, since the position of every row may shift.
        notifyDataSetChanged();
    }

    /**
     * Does not notify; the new query is read when rows are next bound, for example after setChats.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public void setShowProgress(boolean show) {
        this.showProgress = show;
        // Only turning progress on triggers a rebind; turning it off just stores the flag, which
        // the footer picks up the next time it is bound.
        if (this.showProgress) {
            notifyDataSetChanged();
        }
    }

    /**
     * Case-insensitive substring test of one member against the query. The display name is tested
     * with the query as given; for the other fields spaces are removed first, so "555 12" matches
     * a phone containing "55512". An empty query matches at the name check, since every string
     * contains the empty string.
     */
    private boolean matchesQuery(BoardUser user, String query) {
        // Check User NAME
        if (DisplayNameUtils.getUserDisplayName(user).toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User EMAIL
        if (!TextUtils.isEmpty(query)) {
            query = query.replace(" ", "");
        }
        String userEmail = user.getEmail();
        if (!TextUtils.isEmpty(userEmail) && userEmail.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User PHONE
        String userPhone = user.getPhoneNumber();
        if (!TextUtils.isEmpty(userPhone) && userPhone.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User JOB TITLE
        String userJobTitle = user.getJobTitle();
        if (!TextUtils.isEmpty(userJobTitle) && userJobTitle.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User COMPANY
        String userCompany = user.getCompany();
        if (!TextUtils.isEmpty(userCompany) && userCompany.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User FIRST NAME
        String userFirstName = user.getFirstName();
        if (!TextUtils.isEmpty(userFirstName) && userFirstName.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        // Check User LAST NAME
        String userLastName = user.getLastName();
        if (!TextUtils.isEmpty(userLastName) && userLastName.toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        return false;
    }

    /**
     * Holds the title view of a section header row.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds2.section_title);
        }
    }

    /**
     * Matched and other chat rows share item_chat and the same view IDs; separate classes let
     * onBindViewHolder pick the binding by holder type.
     */
    class MatchedChatViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView avatarView;
        public TextView overflowView;

        public MatchedChatViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds2.chat_title);
            timeView = itemView.findViewById(ViewIds2.chat_subtitle);
            unreadBadge = itemView.findViewById(ViewIds2.unread_badge);
            avatarView = itemView.findViewById(ViewIds2.chat_cover);
            overflowView = itemView.findViewById(ViewIds2.member_overflow);
        }
    }

    class OtherChatViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private ExUnreadBadgeTextView unreadBadge;
        public MXCoverView avatarView;
        public TextView overflowView;

        public OtherChatViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds2.chat_title);
            timeView = itemView.findViewById(ViewIds2.chat_subtitle);
            unreadBadge = itemView.findViewById(ViewIds2.unread_badge);
            avatarView = itemView.findViewById(ViewIds2.chat_cover);
            overflowView = itemView.findViewById(ViewIds2.member_overflow);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(ViewIds2.loading_progress);
        }
    }

    /**
     * Opens the tapped chat through OpenChat with this adapter's context.
     */
    private void openMatchedChat(UserBinder chat, View view) {
        OpenChat openChat = new OpenChat(this.context, null);
        openChat.open(chat);
    }

    private void openOtherChat(UserBinder chat, View view) {
        OpenChat openChat = new OpenChat(this.context, null);
        openChat.open(chat);
    }

    /**
     * Newest-first ordering built on compareByTime.
     */
    private final Comparator<UserBinder> recentOrder = (o1, o2) -> compareByTime(o1, o2);

    /**
     * Time a chat is ordered and shown by: for meets, the start time once started, else the
     * creation time; for other chats, the last feed timestamp when positive, else the inner
     * board's update time.
     */
    private long sortTimeOf(UserBinder chat) {
        long ms = chat.isMeet() ?
                (chat.isMeetStarted() ? chat.getMeetStartTime() : chat.getCreatedTime()) :
                (chat.getLastFeedTimestamp() > 0 ? chat.getLastFeedTimestamp() : chat.getInnerBoard().getUpdatedTime());
        return ms;
    }

    /**
     * Reversed comparison so larger times sort first: times 200 and 100 return -1, which puts the
     * 200 chat ahead.
     */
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
     * Caching is turned on for each chat only while Collections.sort runs, where each comparison
     * reads sortTimeOf on both chats, and is turned off again afterwards.
     */
    public void sortMatchedChats() {
        for (UserBinder chat : matchedChats) {
            chat.setCacheEnabled(true);
        }
        Collections.sort(matchedChats, recentOrder);
        for (UserBinder chat : matchedChats) {
            chat.setCacheEnabled(false);
        }
    }
}
