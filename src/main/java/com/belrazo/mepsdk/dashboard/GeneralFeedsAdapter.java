/*
 * Shows feed shortcut cards in a RecyclerView: up to four feeds, then a trailing "more" card when
 * the list holds more than four. The full list lives in feeds and is kept sorted with
 * GeneralFeedsUtil's comparator by setFeeds, addFeeds and mergeFeeds. getItemCount rebuilds
 * visibleFeeds from feeds on each call, and getItemViewType and onBindViewHolder then index
 * visibleFeeds by position. Each FeedViewHolder sizes its card from the screen width and margin
 * dimensions and fills its text right away. It fetches the icon URL asynchronously from a board or
 * an org resource and hands it to Glide. A click passes the ShortcutItem stored in the view's tag
 * to the listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.ShortcutItem;
import core.AppContext;
import app.call.util.GeneralFeedsUtil;
import app.color.ThemeColors;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.Placeholders;
import app.res.ViewIds2;
import app.util2.BinderUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {
    /**
     * Sentinel compared by identity, not equals: getItemViewType and bind treat a position as the
     * "more" card only when this exact instance is there, so it carries no feed data of its own.
     */
    static final ShortcutItem moreItem = new ShortcutItem();
    private OnFeedClickListener clickListener;
    private Context context;
    /**
     * Full feed list, sorted on every add; setFeeds replaces it with the caller's own list object.
     */
    private List<ShortcutItem> feeds = new ArrayList();
    /**
     * Derived list rebuilt by getItemCount; adapter positions index this list, not feeds.
     */
    private List<ShortcutItem> visibleFeeds = new ArrayList();

    public interface OnFeedClickListener {
        void onFeedClicked(ShortcutItem item);
    }

    public GeneralFeedsAdapter(Context context, OnFeedClickListener listener) {
        this.clickListener = listener;
        this.context = context;
    }

    class FeedViewHolder extends RecyclerView.ViewHolder {
        private TextView badgeView;
        private TextView detailView;
        private ImageView iconView;
        private final int itemHeight;
        private TextView nameView;
        /**
         * Width for the "more" card; feed cards take a width from the screen size instead (see
         * applyLayoutParams).
         */
        private final int moreItemWidth = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_more_item_width);

        public FeedViewHolder(View itemView) {
            super(itemView);
            this.itemHeight = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_item_height);
            this.badgeView = itemView.findViewById(ViewIds2.badge);
            this.iconView = itemView.findViewById(ViewIds2.icon);
            this.nameView = itemView.findViewById(ViewIds2.name);
            this.detailView = itemView.findViewById(ViewIds2.detail);
            // The item comes from the tag set in bind, so the listener gets whatever the holder
            // was last bound to, including moreItem.
            itemView.setOnClickListener(view -> onItemClicked(view));
        }

        private void onItemClicked(View view) {
            ShortcutItem item = (ShortcutItem) view.getTag();
            // With no listener the click is dropped.
            if (GeneralFeedsAdapter.this.clickListener != null) {
                GeneralFeedsAdapter.this.clickListener.onFeedClicked(item);
            }
        }

        /**
         * A board item with a non-empty board id downloads the resource from that binder;
         * otherwise a group item asks the org resources, and any other item keeps the default icon
         * set in bind. Both error callbacks are empty, so a failed lookup also leaves the default
         * icon.
         */
        private void loadBoardIcon(ShortcutItem item, String resourceId) {
            if (ShortcutItem.isBoardItem(item) && !TextUtils.isEmpty(item.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadBinderResource(item.getBoardId(), resourceId, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String url) {
                        FeedViewHolder.this.showIcon(url);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
                // Returning here keeps a board item from also running the group lookup.
                return;
            }
            if (ShortcutItem.isGroupItem(item)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().getOrgResource(resourceId, new ResultCallback<String>() {
                    @Override
                    public void onCompleted(String url) {
                        FeedViewHolder.this.showIcon(url);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
            }
        }

        /**
         * A feed card is the screen width minus two edge margins wide; for example, a 1080 px
         * screen with a 16 px edge margin gives 1048 px. The "more" card (view type 1) uses
         * moreItemWidth instead. Position 0 gets the edge margin on the left, the last position
         * gets item spacing on the left and the edge margin on the right, and the others get
         * spacing on the left only. A single item matches position 0 first, so it gets no right
         * margin.
         */
        private void applyLayoutParams(int adapterPosition) {
            int itemViewType = getItemViewType();
            int screenWidth = (int) (FragmentNavigator.getScreenSize(GeneralFeedsAdapter.this.context).width - (GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_edge_margin) * 2));
            RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(itemViewType == 1 ? this.moreItemWidth : screenWidth, this.itemHeight);
            if (adapterPosition == 0) {
                param.leftMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_edge_margin);
            } else if (adapterPosition == GeneralFeedsAdapter.this.getItemCount() - 1) {
                param.leftMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_item_spacing);
                param.rightMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_edge_margin);
            } else {
                param.leftMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_item_spacing);
            }
            param.topMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_item_spacing);
            param.bottomMargin = GeneralFeedsAdapter.this.context.getResources().getDimensionPixelSize(Placeholders.feed_item_spacing);
            this.itemView.setLayoutParams(param);
        }

        // The resource id is the last path segment of the image URL, without its query string.
        private void loadFeedIcon(ShortcutItem item) {
            String image = item.getImage();
            if (TextUtils.isEmpty(image)) {
                return;
            }
            // For "a/b/res123?x=1", lastIndex is 3 and index is 10, so "res123" is passed on; with
            // no "?" the whole tail after the slash is used, and a string with no "/" gives
            // lastIndex -1, so no icon is loaded.
            int lastIndex = image.lastIndexOf("/");
            int index = image.indexOf("?", lastIndex + 1);
            if (lastIndex >= 0 && lastIndex < image.length()) {
                if (index != -1) {
                    loadBoardIcon(item, image.substring(lastIndex + 1, index));
                } else {
                    loadBoardIcon(item, image.substring(lastIndex + 1));
                }
            }
        }

        private void showIcon(String url) {
            if (!TextUtils.isEmpty(url)) {
                // Glide loads with the application context and shows the default icon both while
                // loading and on failure; an empty URL leaves the current icon.
                Glide.with(AppContext.getContext()).load(url).placeholder(DrawableIds.default_feed_icon).error(DrawableIds.default_feed_icon).into(this.iconView);
            }
        }

        /**
         * The "more" card gets only its tag and layout. Feed cards reset the icon to the default
         * before the async load starts, so a recycled holder does not keep the previous item's
         * icon.
         */
        public void bind(ShortcutItem item) {
            this.itemView.setTag(item);
            if (item != GeneralFeedsAdapter.moreItem) {
                this.iconView.setImageDrawable(ResourcesCompat.getDrawable(GeneralFeedsAdapter.this.context.getResources(), DrawableIds.default_feed_icon, null));
                loadFeedIcon(item);
                this.nameView.setText(item.getName());
                // The detail line falls back from subtitle to description to empty text, and
                // Html.fromHtml(...).toString() drops the markup so only plain text shows.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    this.detailView.setText(Html.fromHtml(item.getSubtitle()).toString());
                } else if (!TextUtils.isEmpty(item.getDescription())) {
                    this.detailView.setText(Html.fromHtml(item.getDescription()).toString());
                } else {
                    this.detailView.setText("");
                }
                // Tints the first of the name view's compound drawables with the theme's feed icon
                // color.
                Drawable[] drawable = this.nameView.getCompoundDrawables();
                if (drawable != null && drawable.length > 0) {
                    AndroidUtils.tintDrawable(drawable[0], ThemeColors.getViewColor(this.nameView, ColorRes.feed_icon_tint));
                }
                // The badge shows only when there is a reference type.
                this.badgeView.setVisibility(TextUtils.isEmpty(item.getReferenceType()) ? View.GONE : View.VISIBLE);
                this.badgeView.setText(item.getReferenceType());
            }
            // Runs for both kinds of card, using the current adapter position so first and last
            // margins match the position.
            applyLayoutParams(getAdapterPosition());
        }
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate;
        // View type 1 comes from getItemViewType for moreItem and gets the narrower "more" layout.
        if (viewType == 1) {
            inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.general_feed_more_item, parent, false);
        } else {
            inflate = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.general_feed_item, parent, false);
        }
        return new FeedViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        holder.bind(this.visibleFeeds.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        Object item = this.visibleFeeds.get(position);
        return item == moreItem ? 1 : 0;
    }

    // Shows at most four feeds, followed by the "more" item when there are more.
    @Override
    public int getItemCount() {
        // Rebuilt on every call: with 6 feeds, visibleFeeds holds the first 4 plus moreItem,
        // giving a count of 5; with exactly 4 feeds the count is 4 and there is no "more" card.
        this.visibleFeeds.remove(moreItem);
        if (this.feeds == null) {
            return 0;
        }
        this.visibleFeeds.clear();
        if (this.feeds.size() > 4) {
            this.visibleFeeds.addAll(this.feeds.subList(0, 4));
            this.visibleFeeds.add(moreItem);
        } else {
            this.visibleFeeds.addAll(this.feeds);
        }
        return this.visibleFeeds.size();
    }

    /**
     * Keeps the caller's list by reference and sorts it in place, so later adds, removals and
     * merges change that same list; no change notification is sent here.
     */
    public void setFeeds(List<ShortcutItem> mFeeds) {
        this.feeds = mFeeds;
        Collections.sort(mFeeds, GeneralFeedsUtil.getFeedComparator());
    }

    /**
     * Null or empty input is ignored; otherwise the whole list is re-sorted after appending.
     */
    public void addFeeds(List<ShortcutItem> mFeeds) {
        if (mFeeds != null && !mFeeds.isEmpty()) {
            this.feeds.addAll(mFeeds);
            Collections.sort(this.feeds, GeneralFeedsUtil.getFeedComparator());
        }
    }

    /**
     * Removes every item whose board id equals the binder's; TextUtils.equals treats two nulls as
     * equal, so items without a board id go too when the binder has none.
     */
    public void removeBinderFeeds(UserBinder binder) {
        Iterator<ShortcutItem> iterator = this.feeds.iterator();
        while (iterator.hasNext()) {
            ShortcutItem item = iterator.next();
            if (TextUtils.equals(item.getBoardId(), binder.getBoardId())) {
                iterator.remove();
            }
        }
    }

    /**
     * For each Feed, removes only the first cached item whose board id matches the feed's binder
     * id and whose group id matches the feed's id. A null list changes nothing and sends no
     * notification.
     */
    public void removeMembers(List<Feed> feeds) {
        if (feeds != null) {
            Iterator<Feed> feedIterator = feeds.iterator();
            while (feedIterator.hasNext()) {
                Feed feed = feedIterator.next();
                Iterator<ShortcutItem> fit = this.feeds.iterator();
                while (fit.hasNext()) {
                    ShortcutItem cached = fit.next();
                    if (TextUtils.equals(feed.getBinderId(), cached.getBoardId()) && TextUtils.equals(feed.getId(), cached.getGroupId())) {
                        fit.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * An incoming item that isSameTarget matches updates the first matching existing item in place
     * through copyFrom. Unmatched items are collected and appended in one addFeeds call, which
     * re-sorts the whole list; items updated in place are re-sorted only when at least one new
     * item is added. The adapter is notified in every case.
     */
    public void mergeFeeds(List<ShortcutItem> newFeeds) {
        List<ShortcutItem> tmpFeeds = null;
        for (ShortcutItem incoming : newFeeds) {
            boolean newFeed = true;
            Iterator<ShortcutItem> existingIterator = this.feeds.iterator();
            while (true) {
                if (existingIterator.hasNext()) {
                    ShortcutItem existing = existingIterator.next();
                    if (incoming.isSameTarget(existing)) {
                        newFeed = false;
                        existing.copyFrom(incoming);
                        break;
                    }
                } else {
                    break;
                }
            }
            if (newFeed) {
                if (tmpFeeds == null) {
                    tmpFeeds = new ArrayList<>();
                }
                tmpFeeds.add(incoming);
            }
        }
        if (tmpFeeds != null && !tmpFeeds.isEmpty()) {
            addFeeds(tmpFeeds);
        }
        notifyDataSetChanged();
    }

    public void setClickListener(OnFeedClickListener listener) {
        this.clickListener = listener;
    }
}
