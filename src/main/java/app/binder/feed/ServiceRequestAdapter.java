/*
 * Feeds a RecyclerView with service-request binders. It keeps a full sorted list and a displayed
 * list. The displayed list holds either all items, with an optional tip row first, or only the
 * search matches. setItems replaces the full list, requests the organization's routing channels
 * and calls sortItems, which sorts by a stored preference; update then rebuilds the displayed list
 * and refreshes the view. Each bound row shows a title, dates, an unread count and a coloured
 * channel badge, and a tap opens either a chat or the request's files page.
 */
package app.binder.feed;

import parcel.ParcelUtil;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.ColorPalette;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import core.AppContext;

import app.model2.UserBinder;
import app.model2.TemplateEntity;

import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.Preferences;
import app.util2.TimeFormatter;

import app.interactor.ResultCallback;
import app.interactor.SRChannelListInteractorImpl;
import app.interactor.MyProfileInteractorImpl;

import app.util.StringUtils;

public class ServiceRequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ServiceRequestAdapter";
    /** The service request's page (its files), made by name: app.binder.feed.ServiceRequestFragment. */
    private static final String SR_PAGE_CLASS = "app.binder.feed.ServiceRequestFragment";
    /**
     * Same value as ServiceRequestFragment.TAG, and passed as the fragment tag when the page is
     * shown.
     */
    private static final String SR_PAGE_TAG = "k";


    /**
     * Told the item count and the enabled flag each time the displayed list is rebuilt or
     * filtered; the count never includes the tip row.
     */
    interface OnCountChangedListener {
        void onCountChanged(int itemCount, boolean enable);
    }

    private Context context;
    private OnCountChangedListener listener;
    /**
     * When false, rows are drawn at half opacity; the flag is also passed to the count listener.
     */
    private boolean enabled;
    /**
     * Together with searchText, holds the last arguments given to update, so that sortItems can
     * rebuild the same view after re-sorting.
     */
    private boolean searching;
    private String searchText;
    /**
     * The full list, sorted in place by sortItems and never shown directly.
     */
    private List<UserBinder> allItems = new ArrayList<>();
    /**
     * What the RecyclerView shows; index 0 may hold a UserBinder with no id that stands for the
     * tip row.
     */
    private List<UserBinder> displayItems = new ArrayList<>();
    /**
     * Filled by the channel callback in setItems; onBindViewHolder searches it for each row's
     * badge colour and falls back to its first entry's sequence.
     */
    private List<TemplateEntity> channels = new ArrayList<>();

    /**
     * The "time" comparators order by last feed timestamp, and the "activity" ones by reopen time,
     * or by created time when reopen time is 0.
     */
    private final Comparator<UserBinder> descByTime = (item1, item2) -> compareTimeDesc(item1, item2);

    private final Comparator<UserBinder> ascByTime = (item1, item2) -> compareTimeAsc(item1, item2);

    private final Comparator<UserBinder> descByActivity = (item1, item2) -> compareActivityDesc(item1, item2);

    private final Comparator<UserBinder> ascByActivity = (item1, item2) -> compareActivityAsc(item1, item2);

    public ServiceRequestAdapter(Context context) {
        this.context = context;
    }

    /**
     * Caches the views of one service-request row so that binding does not look them up again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;
        private TextView title;
        private TextView dateText;
        private TextView subtitle;
        private ImageView avatar;
        private ExUnreadBadgeTextView unreadBadge;
        private MXSRTypeBadgeView typeBadge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(ViewIds2.tv_title);
            dateText = itemView.findViewById(ViewIds2.tv_date);
            subtitle = itemView.findViewById(ViewIds2.tv_activity);
            avatar = itemView.findViewById(ViewIds2.attachments);
            unreadBadge = itemView.findViewById(ViewIds2.unread_badge);
            container = itemView.findViewById(ViewIds2.item_container);
            typeBadge = itemView.findViewById(ViewIds2.type_badge);
        }
    }

    /**
     * The tip row holds only its close icon, which bindTip wires to dismissTip.
     */
    class TipViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;

        public TipViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds2.iv_close);
        }
    }

    /**
     * Explicit comparisons give -1, 0 or 1 without subtracting longs; for example, timestamps 200
     * and 100 give -1, so the newer item comes first.
     */
    private static int compareTimeDesc(UserBinder item1, UserBinder item2) {
        long time1 = item1.getLastFeedTimestamp();
        long time2 = item2.getLastFeedTimestamp();
        return time1 > time2 ? -1 : ((time1 == time2) ? 0 : 1);
    }

    private static int compareTimeAsc(UserBinder item1, UserBinder item2) {
        long time1 = item1.getLastFeedTimestamp();
        long time2 = item2.getLastFeedTimestamp();
        return time1 < time2 ? -1 : ((time1 == time2) ? 0 : 1);
    }

    private static int compareActivityDesc(UserBinder item1, UserBinder item2) {
        // A reopened item counts from its reopen time; for example, reopen 0 and created 500 give
        // 500, while reopen 900 gives 900.
        long activity1 = item1.getReopenTime() == 0 ? item1.getCreatedTime() : item1.getReopenTime();
        long activity2 = item2.getReopenTime() == 0 ? item2.getCreatedTime() : item2.getReopenTime();
        return activity1 > activity2 ? -1 : ((activity1 == activity2) ? 0 : 1);
    }

    private static int compareActivityAsc(UserBinder item1, UserBinder item2) {
        long activity1 = item1.getReopenTime() == 0 ? item1.getCreatedTime() : item1.getReopenTime();
        long activity2 = item2.getReopenTime() == 0 ? item2.getCreatedTime() : item2.getReopenTime();
        return activity1 < activity2 ? -1 : ((activity1 == activity2) ? 0 : 1);
    }

    /**
     * displayItems is cleared first because both rebuildDisplayList and filterItems only append to
     * it.
     */
    public void update(String text, boolean isSearch) {
        searching = isSearch;
        searchText = text;
        displayItems.clear();
        if (!isSearch) {
            rebuildDisplayList();
        } else {
            filterItems(searchText);
        }
        notifyDataSetChanged();
    }

    public void setListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter keeps its own list; the caller's list is only read here.
     */
    public void setItems(List<UserBinder> items) {
        allItems.clear();
        allItems.addAll(items);
        channels.clear();
        // Channels are asked for by organization id, and the callback adds them when they arrive;
        // a null result adds nothing.
        new SRChannelListInteractorImpl()
                .retrieveChannels3(MyProfileInteractorImpl.getInstance().getOrgId(), new ResultCallback<List<TemplateEntity>>() {
                    @Override
                    public void onSuccess(List<TemplateEntity> items) {
                        Log.d(TAG, "retrieveSRChannels: ");
                        if (items != null)
                            channels.addAll(items);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
        // Channels are kept in ascending sequence order, after which sortItems re-sorts the items
        // and redraws.
        Collections.sort(channels, ServiceRequestComparators.BY_SEQUENCE);
        sortItems();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The sort preference is stored per organization under the org id plus "_sr_sort_type" and
     * defaults to 1. A value of 1 sorts newest feed first, 3 oldest feed first and 2 newest
     * activity first; any other value sorts oldest activity first.
     */
    public void sortItems() {
        int sortType = (int) Preferences.get(context, MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 1);
        if (sortType == 1) {
            Collections.sort(allItems, descByTime);
        } else if (sortType == 3) {
            Collections.sort(allItems, ascByTime);
        } else if (sortType == 2) {
            Collections.sort(allItems, descByActivity);
        } else {
            Collections.sort(allItems, ascByActivity);
        }
        // Re-applies the current search, or the full list, so the displayed rows follow the new
        // order.
        update(searchText, searching);
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * A row whose id is empty is the tip (type 1), and every other row is type 2;
     * onCreateViewHolder maps these types to layouts.
     */
    @Override
    public int getItemViewType(int position) {
        if (StringUtils.isEmpty(displayItems.get(position).getId())) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            UserBinder item = displayItems.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.container.setAlpha(enabled ? 1.0f : 0.5f);
            vh.title.setText(BinderUtil.getMeetTitle(item));
            int count = item.getFeedUnreadCount();
            // The title is bold only while the item has unread feeds.
            vh.title.getPaint().setFakeBoldText(count > 0);
            vh.avatar.setVisibility(item.getInnerBoard().hasFile() ? View.VISIBLE : View.GONE);
            bindDate(vh, item);

            long time = item.getLastFeedTimestamp();
            // Times from today, or times TimeFormatter treats as recent, use the "recently"
            // wording; all others use the "on date" wording.
            if (DateFormatter.isToday(time) || TimeFormatter.isRecent(time)) {
                vh.subtitle.setText(AppContext.getString(StringRes.last_activity_recently, TimeFormatter.formatTimestamp(time, false, true)));
            } else {
                vh.subtitle.setText(AppContext.getString(StringRes.last_activity_on_date, TimeFormatter.formatTimestamp(time, false, true)));
            }

            vh.unreadBadge.setUnreadCount(count);

            // Builds a probe entity from the org id and the channel sequence padded to 12 digits.
            // For example, sequence 42 gives the id ending in 000000000042, and indexOf compares
            // channels against it with equals. Routing channel 0 means the row uses the first
            // channel's sequence.
            TemplateEntity base = new TemplateEntity();
            base.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            long channelSeq = item.getRoutingChannel() == 0 ? channels.get(0).getSequence() : item.getRoutingChannel();
            base.setItemId(String.format("00000000-0000-0000-0000-%012d", channelSeq));
            int index = channels.indexOf(base);
            String[] colors = ColorPalette.TYPE_COLORS;
            // The palette index wraps around. For example, index 9 with 8 colors picks colors[1];
            // a channel not found (-1) gets the last colour.
            String color = colors[Math.floorMod(index, colors.length)];
            vh.typeBadge.setTypeColor(Color.parseColor(color));
            vh.typeBadge.setText(base.getName());
            // The click captures this row's item, colour and sequence, so the listener is reset on
            // every bind.
            holder.itemView.setOnClickListener(v -> onItemClick(item, color, channelSeq, v));
        } else if (holder instanceof TipViewHolder) {
            bindTip((TipViewHolder) holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the tip layout; any other type gets the service-request row.
        if (viewType == 1) {
            View item = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_sr_tip, parent, false);
            return new TipViewHolder(item);
        }
        View item = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_service_request, parent, false);
        // On Android Q and later in dark mode, the row's card container, if present, gets an
        // elevation of 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(AppContext.getContext())) {
            View container = item.findViewById(ViewIds2.card_container);
            if (container != null) {
                container.setElevation(12);
            }
        }
        return new ItemViewHolder(item);
    }

    /**
     * Shows the reopen time with a reopen icon when reopen time is set, and otherwise the created
     * time with no icon. Times from today or yesterday use the "recently" strings.
     */
    private void bindDate(ItemViewHolder vh, UserBinder item) {
        long time1 = item.getReopenTime();
        if (time1 != 0) {
            vh.dateText.setCompoundDrawablesWithIntrinsicBounds(AppContext.getDrawable(DrawableIds.ic_reopen), null, null, null);
            if (DateFormatter.isToday(time1) || DateFormatter.isYesterday(time1)) {
                vh.dateText.setText(AppContext.getString(StringRes.reopened_recently, TimeFormatter.formatDateTime(time1), false, true));
            } else {
                vh.dateText.setText(AppContext.getString(StringRes.reopened_on_date, TimeFormatter.formatDateTime(time1), false, true));
            }
        } else {
            long time2 = item.getCreatedTime();
            // Clears any icon left on a recycled view by an earlier reopened row.
            vh.dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (DateFormatter.isToday(time2) || DateFormatter.isYesterday(time2)) {
                vh.dateText.setText(AppContext.getString(StringRes.created_recently, TimeFormatter.formatTimestamp(time2, false, true)));
            } else {
                vh.dateText.setText(AppContext.getString(StringRes.created_on_date, TimeFormatter.formatTimestamp(time2, false, true)));
            }
        }
    }

    private void onItemClick(UserBinder item, String color, long channelSeq, View v) {
        openItem(item, color, channelSeq);
    }

    /**
     * Board type 100 opens straight into a chat. Any other item first checks AI server deployment,
     * and the page is opened from that callback.
     */
    private void openItem(UserBinder item, String color, long channelSeq) {
        if (item.isBoardType100()) {
            Log.d(TAG, "onBindViewHolder: open flow conversation.");
            (new OpenChat(context, null)).open(item);
        } else {
            Log.d(TAG, "onBindViewHolder: open service request.");
            MyProfileInteractorImpl.getInstance().checkIfAIServerDeployed(isOffLine -> openServiceRequestPage(item, color, channelSeq, isOffLine));
        }
    }

    /**
     * Returns kotlin.Unit to fit the callback type. The "UserBinderVO" key is read back by
     * ServiceRequestFragment.onCreate, which also receives the badge colour and channel sequence.
     */
    private static kotlin.Unit openServiceRequestPage(UserBinder item, String color, long channelSeq, Boolean isOffLine) {
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(item);
        args.putParcelable("UserBinderVO", ParcelUtil.wrap(vo));
        args.putString("type_badge_color", color);
        args.putLong("type_channel_sequence", channelSeq);
        FragmentNavigator.showFragment(AppContext.getContext(), Navigator.getTargetClass(8), SR_PAGE_CLASS, args, SR_PAGE_TAG);
        return null;
    }

    private void bindTip(TipViewHolder vh) {
        vh.icon.setOnClickListener(v -> dismissTip(v));
    }

    /**
     * The tip flag is stored per organization and defaults to true, so the tip shows until it is
     * dismissed. The key, trailing space included, must match the one in dismissTip exactly.
     */
    private void rebuildDisplayList() {
        displayItems.addAll(allItems);
        Boolean srTip = (Boolean) Preferences.get(AppContext.getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true);
        if (srTip) {
            // An item without id is shown as the tip row.
            displayItems.add(0, new UserBinder());
        }
        if (listener != null) {
            listener.onCountChanged(allItems.size(), enabled);
        }
    }

    /**
     * Matching is case-insensitive substring search on the title, then on the board description;
     * else-if adds each item at most once. An empty query adds no rows but still reports the full
     * count.
     */
    private void filterItems(String text) {
        if (!StringUtils.isEmpty(text)) {
            // Start the searching.
            for (UserBinder item : allItems) {
                if (BinderUtil.getMeetTitle(item).toLowerCase().contains(text.toLowerCase())) {
                    displayItems.add(item);
                } else if (item.getInnerBoard().getDescription().toLowerCase().contains(text.toLowerCase())) {
                    displayItems.add(item);
                }
            }
            if (listener != null) listener.onCountChanged(displayItems.size(), enabled);
        } else {
            if (listener != null) {
                listener.onCountChanged(allItems.size(), enabled);
            }
        }
    }

    /**
     * Stores false so later rebuilds skip the tip, then removes index 0, where rebuildDisplayList
     * places the tip.
     */
    private void dismissTip(View v) {
        Preferences.put(AppContext.getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
        displayItems.remove(0);
        notifyDataSetChanged();
    }
}
