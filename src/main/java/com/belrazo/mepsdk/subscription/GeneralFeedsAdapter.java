/*
 * Feeds a RecyclerView with ShortcutItems, kept in a master list sorted by the GeneralFeedsUtil
 * comparator. It shows either every item or only those whose board id equals the filter.
 * getItemCount rebuilds filteredFeeds on every call and onBindViewHolder reads from it, so binding
 * relies on getItemCount having run with the current filter. removeFeeds, updateFeeds and
 * setFilter call notifyDataSetChanged themselves, while addFeeds, removeFeedsOf and setFeeds leave
 * that to the caller. Each row shows text and tints the title drawable. It also loads its icon
 * asynchronously, through a board or group lookup keyed by an id taken from the image URL.
 */
package com.belrazo.mepsdk.subscription;

import core.AppContext;

import android.content.Context;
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
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeneralFeedsAdapter extends RecyclerView.Adapter<GeneralFeedsAdapter.FeedViewHolder> {

    /**
     * This is the master list that every mutator works on; setFeeds replaces it with the caller's
     * list.
     */
    private List<ShortcutItem> feeds = new ArrayList<>();
    private FeedClickListener listener;
    private String filterKeyword;
    /**
     * This is derived from feeds; with no filter it is the very same list object, not a copy.
     */
    private List<ShortcutItem> filteredFeeds;
    private Context context;

    public GeneralFeedsAdapter(Context context, FeedClickListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null or empty keyword means no filter. The filtered list is rebuilt in O(n) on each
        // call, because RecyclerView calls this method often.
        if (TextUtils.isEmpty(filterKeyword)) {
            filteredFeeds = feeds;
        } else if (feeds != null) {
            filteredFeeds = new ArrayList<>();
            for (ShortcutItem i : feeds) {
                if (TextUtils.equals(i.getBoardId(), filterKeyword)) {
                    filteredFeeds.add(i);
                }
            }
        }
        return (filteredFeeds != null) ? filteredFeeds.size() : 0;
    }

    /**
     * A null or empty input is ignored. Items are appended without deduplication, and then the
     * whole list is re-sorted.
     */
    public void addFeeds(List<ShortcutItem> items) {
        if ((items != null) && !items.isEmpty()) {
            feeds.addAll(items);
            final var cmp = GeneralFeedsUtil.getFeedComparator();
            Collections.sort(feeds, cmp);
        }
    }

    /**
     * Removes every item whose board id equals the binder's; the binder must not be null, and no
     * notification is sent.
     */
    public void removeFeedsOf(UserBinder binder) {
        for (Iterator<ShortcutItem> it = feeds.iterator(); it.hasNext(); ) {
            final var feed = it.next();
            if (TextUtils.equals(feed.getBoardId(), binder.getBoardId())) {
                it.remove();
            }
        }
    }

    /**
     * For each removed feed, only the first item whose board id equals the feed's object id and
     * whose group id equals the feed's id is removed; any later duplicates stay.
     */
    public void removeFeeds(List<Feed> removedFeeds) {
        if (removedFeeds == null) {
            return;
        }
        for (Feed f : removedFeeds) {
            for (Iterator<ShortcutItem> it = feeds.iterator(); it.hasNext(); ) {
                final var item = it.next();
                if (TextUtils.equals(f.getObjectId(), item.getBoardId()) &&
                        TextUtils.equals(f.getId(), item.getGroupId())) {
                    it.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Each incoming item updates the first existing item with the same target in place through
     * copyFrom; unmatched items go through addFeeds. The list is re-sorted only when something was
     * added, so updated items keep their positions. The items list must not be null.
     */
    public void updateFeeds(List<ShortcutItem> items) {
        List<ShortcutItem> added = null;
        for (ShortcutItem incoming : items) {
            boolean update = false;
            for (ShortcutItem existing : feeds) {
                if (incoming.isSameTarget(existing)) {
                    existing.copyFrom(incoming);
                    update = true;
                    break;
                }
            }
            if (!update) {
                if (added == null) {
                    added = new ArrayList<>();
                }
                added.add(incoming);
            }
        }
        if ((added != null) && !added.isEmpty()) {
            addFeeds(added);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FeedViewHolder holder, int position) {
        // The position indexes the filtered list from the last getItemCount call, not the master
        // list.
        holder.bind(filteredFeeds.get(position));
    }

    @Override
    public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final var itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.itemGeneralFeed, parent, /* attachToRoot */ false);
        return new FeedViewHolder(itemView);
    }

    /**
     * The caller's list is kept by reference and sorted in place, so it must be non-null and
     * mutable; later adds and removes also change it.
     */
    public void setFeeds(List<ShortcutItem> feeds) {
        this.feeds = feeds;
        final var cmp = GeneralFeedsUtil.getFeedComparator();
        Collections.sort(feeds, cmp);
    }

    /**
     * The filter is a board id compared for exact equality, and null shows every item.
     */
    void setFilter(String boardId) {
        this.filterKeyword = boardId;
        notifyDataSetChanged();
    }

    public interface FeedClickListener {
        void onFeedClick(ShortcutItem feed);
    }

    /**
     * It is an inner class so it can read the adapter's context and listener.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {
        private final int iconSize;
        private TextView groupView;
        private ImageView iconView;
        private TextView titleView;
        private TextView descriptionView;

        public FeedViewHolder(View itemView) {
            super(itemView);
            groupView = itemView.findViewById(ViewIds2.sizeOrGroupView);
            iconView = itemView.findViewById(ViewIds2.iconView);
            titleView = itemView.findViewById(ViewIds2.titleView);
            descriptionView = itemView.findViewById(ViewIds2.descriptionView);
            itemView.setOnClickListener(this::onItemClicked);
            // The icon size is read once per holder and used as the row height in applyMargins.
            iconSize = context.getResources().getDimensionPixelSize(Placeholders.iconSize);
        }

        private void onItemClicked(View view) {
            // The item comes from the tag that bind sets, so a click reports whatever item the row
            // currently shows.
            final var feed = (ShortcutItem) view.getTag();
            if (listener != null) {
                listener.onFeedClick(feed);
            }
        }

        /**
         * Board items with a non-empty board id are resolved through the binder resource download,
         * and group items through the org resource lookup. Any other item, or a lookup error,
         * leaves the placeholder in place.
         */
        private void loadIcon(ShortcutItem item, String resId) {
            if (ShortcutItem.isBoardItem(item) && !TextUtils.isEmpty(item.getBoardId())) {
                Log.d("GeneralFeedsAdapter", "loadIcon: board resource");
                BinderUtil.downloadBinderResource(item.getBoardId(), resId,
                        new ResultCallback<String>() {
                            @Override
                            public void onCompleted(String url) {
                                showIcon(url);
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
            } else if (ShortcutItem.isGroupItem(item)) {
                Log.d("GeneralFeedsAdapter", "loadIcon: group resource");
                MyProfileInteractorImpl.getInstance().getOrgResource(resId, new ResultCallback<>() {
                    @Override
                    public void onCompleted(String url) {
                        showIcon(url);
                    }

                    @Override
                    public void onError(int errorCode, String message) {

                    }
                });
            }
        }

        /**
         * Fresh layout params are built on each bind: full width, a height of iconSize, and equal
         * side margins. Only the row at position 0 gets a top margin, which leaves a gap above the
         * list.
         */
        private void applyMargins(int pos) {
            final var params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iconSize);
            params.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.itemMargin);
            params.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.itemMargin);
            // The holder position can be NO_POSITION (-1) during layout changes; the row then gets
            // no top margin.
            if (pos == 0) {
                params.topMargin = context.getResources().getDimensionPixelSize(Placeholders.itemMargin);
            }
            itemView.setLayoutParams(params);
        }

        /**
         * For example, an image of "/files/r42?v=2" gives a last slash at index 6 and a '?' at
         * index 10, so the resource id is "r42".
         */
        private void loadIconForUrl(ShortcutItem item) {
            final var url = item.getImage();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // resource id is the last path segment, without the query string
            int s = url.lastIndexOf("/");
            // Searching from just after the last slash means a '?' earlier in the path is never
            // taken as the end of the id.
            int e = url.indexOf("?", s + 1);
            // Only a URL containing a slash yields an id; a URL ending in a slash passes an empty
            // id on to loadIcon.
            if ((s >= 0) && (s < url.length())) {
                if (e != -1) {
                    loadIcon(item, url.substring(s + 1, e));
                } else {
                    loadIcon(item, url.substring(s + 1));
                }
            }
        }

        private void showIcon(String url) {
            var request = Glide.with(AppContext.getContext())
                    .load(url);
            request.placeholder(DrawableIds.feedIconPlaceholder).error(DrawableIds.feedIconPlaceholder)
                    .into(iconView);
        }

        public void bind(ShortcutItem item) {
            itemView.setTag(item);
            // The placeholder is set before the asynchronous load, so a recycled row does not keep
            // the previous item's icon.
            iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                    DrawableIds.feedIconPlaceholder, null));
            loadIconForUrl(item);

            titleView.setText(item.getName());
            // The subtitle wins over the description; either one is parsed as HTML and shown as
            // plain text with its markup dropped.
            if (!TextUtils.isEmpty(item.getSubtitle())) {
                descriptionView.setText(Html.fromHtml(item.getSubtitle()).toString());
            } else if (!TextUtils.isEmpty(item.getDescription())) {
                descriptionView.setText(Html.fromHtml(item.getDescription()).toString());
            } else {
                descriptionView.setText("");
            }
            // Index 0 of the compound drawables is the left drawable, which gets the theme icon
            // tint.
            final var drs = titleView.getCompoundDrawables();
            if ((drs != null) && (drs.length > 0)) {
                final var d = drs[0];
                final int color = ThemeColors.getViewColor(titleView, ColorRes.iconTint);
                AndroidUtils.tintDrawable(d, color);
            }

            // The reference type fills the group view, which is hidden when the type is empty.
            groupView.setVisibility(TextUtils.isEmpty(item.getReferenceType()) ? View.GONE
                    : View.VISIBLE);
            groupView.setText(item.getReferenceType());
            applyMargins(getAdapterPosition());
        }
    }
}
