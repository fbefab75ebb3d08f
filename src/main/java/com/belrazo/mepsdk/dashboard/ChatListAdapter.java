/*
 * Shows chat and contact search results in a RecyclerView and lets the user narrow them by a
 * case-insensitive substring of the chat title or contact full name, highlighting the typed text
 * in each title. setItems stores the full set in allItems, and filter rebuilds filteredItems from
 * it. filterText is shared by filter and onBindViewHolder so the highlight matches the filter. A
 * row click opens the chat through OpenChat or hands a chat-less contact to the listener. The
 * action button always reports both objects to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import app.workspace.MepCoreManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.SearchResultItem;
import app.color.ThemeColors;
import app.call.util.SessionUtils;
import core.AppContext;
import app.model2.BinderInfo;
import app.model2.User;
import app.model2.UserBinder;
import app.res.ColorRes;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util.StringUtils;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    /**
     * Full unfiltered result set. getAllItems returns this same list object, so changes made
     * through it are picked up by the next filter call.
     */
    private List<SearchResultItem> allItems = new ArrayList<SearchResultItem>();
    private Context context;
    private ChatListAdapter.ChatClickListener chatClickListener;
    private ChatListAdapter.EmptyStateListener emptyStateListener;
    private ChatListAdapter.LayoutStyle layoutStyle = ChatListAdapter.LayoutStyle.NORMAL;

    /**
     * Rows actually shown. Both getItemCount and onBindViewHolder positions index into this list,
     * never into allItems.
     */
    private List<SearchResultItem> filteredItems = new ArrayList<>();
    /**
     * Last filter text. onBindViewHolder hands it to the highlighter, and setItems re-applies it
     * to new data.
     */
    private String filterText = "";
    /**
     * Set up once with style 0 and the theme's primary color, then reused for every row title.
     */
    private KeywordHighlighter avatarHelper;

    public ChatListAdapter(Context context, ChatListAdapter.ChatClickListener listener) {
        this.context = context;
        this.chatClickListener = listener;
        avatarHelper = new KeywordHighlighter();
        avatarHelper.setTypefaceStyle(0).setHighlightColor(ThemeColors.getThemeColor(context, ColorRes.primary, 0));
    }

    /**
     * Same as the two-argument constructor but fixes the row layout. onCreateViewHolder reads the
     * style when it inflates each holder.
     */
    public ChatListAdapter(Context context, ChatClickListener listener, LayoutStyle layoutStyle) {
        this(context, listener);
        this.layoutStyle = layoutStyle;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // NORMAL inflates the plain row. Any other value, which can only be CARD, inflates the
        // card row.
        if (layoutStyle == LayoutStyle.NORMAL)
        view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chatItemNormal, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chatItemCard, parent, false);
        return new ChatViewHolder(view);
    }

    /**
     * A row click on a contact with no chat reaches onContactClicked. The action button always
     * reaches onChatClicked, where chat may be null.
     */
    public interface ChatClickListener {
        void onChatClicked(UserBinder chat, BinderInfo user);

        void onContactClicked(BinderInfo user);
    }

    /**
     * Called only at the end of a non-empty filter. Neither empty filter text nor setItems without
     * a filter calls it.
     */
    interface EmptyStateListener {
        void onHasItems();

        void onNoItems();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        BinderInfo user = filteredItems.get(position).getStatus();
        UserBinder binder= filteredItems.get(position).getChat();
        User member = user;
        // Falls back to the chat's peer when the status entry is null, has a blank user id or has
        // status code 0. With no chat, member stays the status entry, which may be null.
        if (user == null || StringUtils.isBlank(user.getUserId()) || user.getStatusCode() == 0) {
            if (binder != null) {
                member = binder.getPeer();
            }
        }
        // Must use the same title rule as filter, chat title first and contact full name
        // otherwise, or the highlight would not line up with the match.
        if (binder != null) {
            avatarHelper.highlight(BinderUtil.getMeetTitle(binder), filterText)
                    .into(holder.titleView);
        } else {
            avatarHelper.highlight(DisplayNameUtils.getFullName(member), filterText)
                    .into(holder.titleView);
        }

        boolean online = true;
        // A hidden meet row is dimmed to half alpha, shows the offline label and hides its badge
        // and avatar. It also turns presence off for the cover below.
        if (binder != null && BinderUtil.isHiddenMeet(binder)) {
            online = false;
            holder.subtitleView.setText(AppContext.getString(StringRes.offlineStatus));
            holder.itemView.setAlpha(0.5f);
            holder.unreadBadge.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setText(SessionUtils.getSessionLabel(member));
            holder.itemView.setAlpha(1.0f);
            // A contact with no chat shows a count of zero.
            int unreadCount = 0;
            if (binder != null)
                unreadCount = binder.getUnreadCount();
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.unreadBadge.setUnreadCount(unreadCount);
        }
        // For example, presence enabled, avatar disabled and a visible row gives bindChat the
        // member and gives bindUser true. Any other combination gives null or false.
        boolean showOnlineStatus = FeatureConfig.isPresenceEnabled() && online;
        boolean showAvatar = FeatureConfig.isAvatarEnabled();
        if (binder != null) {
            ParticipantViewBinder.bindChat(
                    holder.coverView,
                    binder,
                    !showOnlineStatus || showAvatar ? null : member);
        } else {
            ParticipantViewBinder.bindUser(
                    holder.coverView,
                    member,
                    showOnlineStatus && !showAvatar);
        }

        // Set again on every bind, so a recycled holder never keeps the previous row's chat or
        // user.
        holder.itemView.setOnClickListener((v)->{
            openChat(binder, user, v);
        });

        // Whether the org is a paid vendor with calls available per the ACL decides whether the
        // start divider shows and whether the action button's enabled state is updated.
        boolean isPaidVendor = MepCoreManager.getInstance().getGroupManager().getOrgConfig().isPaidVendor() && MepCoreManager.getInstance().getAclManager().isCallAvailable();
        // the call button stays enabled for an ongoing meet, else only for a usable contact
        boolean isCallEnabled = true;
        // Example: user is null but the chat has an ongoing, non-hidden meet. The first group is
        // true and the second is false, so the call stays enabled.
        if ((user == null || user.isDisabled() || (binder != null && binder.isReadOnly()))
                && (binder == null || !binder.hasOngoingMeet() || BinderUtil.isHiddenMeet(binder))) {
            isCallEnabled = false;
        }
        holder.startDivider.setVisibility(isPaidVendor? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams params = holder.endDivider.getLayoutParams();
        // Only CARD rows with constraint params change here. The end divider gets a 40 dp end
        // margin when call controls show and 0 dp otherwise. It is reset on every bind because
        // holders are reused.
        if (layoutStyle == LayoutStyle.CARD && params instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) params;
            int rightMargin = isPaidVendor?
                    FragmentNavigator.dpToPx(context, 40f) : FragmentNavigator.dpToPx(context, 0f);
            constraintParams.setMarginEnd(rightMargin);
            holder.endDivider.setLayoutParams(constraintParams);
        }
        // The enabled state is set only for paid vendors.
        if (isPaidVendor)
            holder.actionButton.setEnabled(isCallEnabled);
        holder.actionButton.setOnClickListener((v)-> {

            dispatchChatClick(binder, user, v);

        });
    }

    /**
     * A chat opens directly through OpenChat without the listener. Only a chat-less contact
     * reaches the listener, and when both are null nothing happens.
     */
    private void openChat(UserBinder chat, BinderInfo user, View v) {

        if(chat != null) {
            new OpenChat(context, null).open(chat);
        } else if(user != null){
            if(chatClickListener != null) {
                chatClickListener.onContactClicked(user);
            }
        }
    }

    private void dispatchChatClick(UserBinder chat, BinderInfo user, View v) {

        if(chatClickListener != null) {
            chatClickListener.onChatClicked(chat, user);
        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 if the list is null.
        return filteredItems !=null? filteredItems.size() : 0;
    }

    public List<SearchResultItem> getAllItems() {
        return allItems;
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView coverView;
        private ImageView avatar;
        private TextView titleView;
        private TextView subtitleView;
        private ExUnreadBadgeTextView unreadBadge;
        private final ImageButton actionButton;
        private final View startDivider;
        private final View endDivider;

        public ChatViewHolder(View view) {
            super(view);
            coverView = view.findViewById(ViewIds2.coverView);
            avatar = view.findViewById(ViewIds2.chatAvatar);
            titleView = view.findViewById(ViewIds2.titleText);
            subtitleView = view.findViewById(ViewIds2.subtitleText);
            unreadBadge = view.findViewById(ViewIds2.unreadBadge);
            actionButton = view.findViewById(ViewIds2.actionButton);
            startDivider = view.findViewById(ViewIds2.startDivider);
            endDivider = view.findViewById(ViewIds2.endDivider);
        }
    }

    /**
     * Matches case-insensitively on the same title rule as binding. For example, "ann" keeps a
     * contact whose full name is "Anna Lee". Empty text restores every item without calling the
     * empty-state listener.
     */
    public void filter(String text) {
        this.filterText = text;
        if(StringUtils.isEmpty(text)) {
            filteredItems.clear();
            filteredItems.addAll(allItems);
            notifyDataSetChanged();
        } else {
            // filteredItems is rebuilt from allItems on every call, so narrowing or widening the
            // text never depends on the previous result.
            Iterator iterator = allItems.listIterator();
            filteredItems.clear();
            while(iterator.hasNext()) {
                SearchResultItem resultItem = (SearchResultItem) iterator.next();
                BinderInfo user = resultItem.getStatus();
                User member = user;
                UserBinder binder= resultItem.getChat();
                // Uses the same member fallback as onBindViewHolder, so the name tested is the
                // name displayed.
                if (user == null || StringUtils.isBlank(user.getUserId()) || user.getStatusCode() == 0) {
                    if (binder != null) {
                        member = binder.getPeer();
                    }
                }
                if (binder != null) {
                    // check if binder title contains search text
                    if (BinderUtil.getMeetTitle(binder).toLowerCase().contains(this.filterText.toLowerCase())) {
                        filteredItems.add(resultItem);
                    }
                } else {
                    if (DisplayNameUtils.getFullName(member).toLowerCase().contains(this.filterText.toLowerCase())) {
                        filteredItems.add(resultItem);
                    }
                }
            }
            if (emptyStateListener != null) {
                if (filteredItems.isEmpty()) {
                    emptyStateListener.onNoItems();
                } else {
                    emptyStateListener.onHasItems();
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the items into allItems rather than keeping the caller's list. With an active filter
     * it delegates to filter, which filters the new data, notifies the empty-state listener and
     * refreshes the view.
     */
    public void setItems(List<SearchResultItem> items) {
        this.allItems.clear();
        this.allItems.addAll(items);

        this.filteredItems.clear();
        if(StringUtils.isEmpty(filterText)) {
            this.filteredItems.addAll(items);
            notifyDataSetChanged();
        } else {
            filter(filterText);
        }
    }

    public void setEmptyStateListener(ChatListAdapter.EmptyStateListener listener) {
        this.emptyStateListener = listener;
    }

    public enum LayoutStyle {
        NORMAL,
        CARD
    }
}
