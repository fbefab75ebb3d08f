/*
 * Displays quick links (WebAppLink) as list rows, horizontal cards or a full list, chosen by mode.
 * On non-tablets in modes 0 and 1, getItemCount rebuilds displayedItems as the first 3 or 4 sorted
 * links plus the shared MORE_ITEM marker. getItemViewType detects that marker by identity and it
 * binds as a "more" cell. items stays sorted by QuickLinksUtil's comparator whenever setItems or
 * addItems runs, and updateItems merges incoming links into it. Each holder tags its view with its
 * bound link, so clicks and asynchronous icon downloads resolve against the link currently shown.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.WebAppLink;
import app.color.ThemeColors;
import app.call.util.ModuleInfoProvider;
import app.call.util.QuickLinksUtil;
import core.AppContext;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DashboardAdapter2 extends RecyclerView.Adapter<DashboardAdapter2.ItemViewHolder> {

    /**
     * Selects the normal link layout. VIEW_TYPE_MORE selects the "more" layout.
     */
    private static final int VIEW_TYPE_WEBAPP = 0;
    private static final int VIEW_TYPE_MORE = 1;
    /**
     * Marker for the "more" cell. It is recognised only by reference equality (==), so an
     * equal-looking new WebAppLink is not treated as the marker.
     */
    public static final WebAppLink MORE_ITEM = new WebAppLink();

    private DashboardAdapter2.OnItemClickListener listener;
    private List<WebAppLink> items = new ArrayList<>();
    /**
     * Truncated view of items used when not showing everything. Only getItemCount fills it, so
     * getItem depends on RecyclerView having asked for the count first.
     */
    private List<WebAppLink> displayedItems = new ArrayList<>();
    private Context context;
    // 0: list rows, 1: cards, 2: all items
    private int mode;
    /**
     * Read only by the margin code at bind time. setExpanded does not refresh rows itself.
     */
    private boolean expanded = false;

    public DashboardAdapter2(Context context, int mode,
            DashboardAdapter2.OnItemClickListener listener) {
        this.listener = listener;
        this.context = context;
        this.mode = mode;
    }

    public void setListener(DashboardAdapter2.OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(WebAppLink item);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == MORE_ITEM ? VIEW_TYPE_MORE : VIEW_TYPE_WEBAPP;
    }

    private WebAppLink getItem(int position) {
        // Uses the same condition as getItemCount, so positions always index the list whose size
        // was reported.
        if (shouldShowAllItems())
            return items.get(position);
        else
            return displayedItems.get(position);
    }

    private boolean shouldShowAllItems() {
        // Tablets ignore mode and always get the full list.
        return mode == 2 || AndroidUtils.isTablet(context);
    }

    @Override
    public int getItemCount() {
        if (shouldShowAllItems()) {
            return items.size();
        } else {
            // show at most maxItemsToShow items, followed by a more item if there are more
            int maxItemsToShow = (mode == 1) ? 4 : 3;
            displayedItems.remove(MORE_ITEM);

            if (items != null) {
                displayedItems.clear();
                if (items.size() > maxItemsToShow) {
                    displayedItems.addAll(items.subList(0, maxItemsToShow));
                    displayedItems.add(MORE_ITEM);
                } else {
                    displayedItems.addAll(items);
                }
                return displayedItems.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Null or empty input is ignored. New links are merged and the whole list is re-sorted. There
     * is no notify call, so the caller must refresh.
     */
    public void addItems(List<WebAppLink> _items) {
        if (_items == null || _items.isEmpty()) {
            return;
        }
        items.addAll(_items);
        Collections.sort(items, QuickLinksUtil.getComparator());
    }

    /**
     * Drops every link whose source id equals the binder's id. There is no notify call here
     * either.
     */
    public void removeItemsOf(UserBinder binder) {
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            WebAppLink i = (WebAppLink) iterator.next();
            if (TextUtils.equals(i.getSourceId(), binder.getBinderId())) {
                iterator.remove();
            }
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * For each feed, removes at most one link: the first whose source id equals the feed's board
     * id and whose binder id equals the feed id. Then it refreshes once.
     */
    public void removeItems(List<Feed> feeds) {
        if (feeds != null) {
            for (Feed feed : feeds) {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    WebAppLink item = (WebAppLink) iterator.next();
                    if (TextUtils.equals(feed.getBoardId(), item.getSourceId()) && TextUtils.equals(feed.getId(), item.getBinderId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * For each incoming link, the first existing match (isSameItem) is updated in place if
     * Android-compatible, otherwise removed. Unmatched compatible links are collected and added,
     * and addItems sorts them. Existing order is re-sorted only when something new is added.
     */
    public void updateItems(List<WebAppLink> _items) {
        List<WebAppLink> toAdd = new ArrayList<>();
        for (WebAppLink aIt : _items) {
            boolean existed = false;
            Iterator<WebAppLink> iterator = items.iterator();
            while (iterator.hasNext()) {
                WebAppLink dashboardItem = iterator.next();
                if (aIt.isSameItem(dashboardItem)) {
                    existed = true;
                    if (QuickLinksUtil.isAndroidCompatible(aIt)) {
                        dashboardItem.copyFrom(aIt);
                    } else {
                        iterator.remove();
                    }
                    break;
                }
            }
            // if item does not exist and is android compatible add to list.
            if (!existed && QuickLinksUtil.isAndroidCompatible(aIt)) {
                toAdd.add(aIt);
            }
        }
        // add non existed items
        if (!toAdd.isEmpty()) {
            addItems(toAdd);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DashboardAdapter2.ItemViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public DashboardAdapter2.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Mode 1 picks card layouts, with a branded variant when the organization enables phone
        // branding. Other modes use row layouts for both view types.
        app.interactor.MyProfileInteractor interactor = MyProfileInteractorImpl.getInstance();
        boolean isPhoneBrandingEnabled = interactor.getOrganization().isPhoneBrandingEnabled();
        boolean isBottomSheetRow = mode == 1;
        View view;
        if (viewType == VIEW_TYPE_MORE) {
            if (isBottomSheetRow) {
                if (isPhoneBrandingEnabled) {
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkMoreCardBranded, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkMoreCard, parent, false);
                }
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkMoreRow, parent, false);
            }
        } else {
            if (isBottomSheetRow) {
                if (isPhoneBrandingEnabled) {
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkCardBranded, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkCard, parent, false);
                }
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.quickLinkRow, parent, false);
            }
        }
        return new ItemViewHolder(view);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView titleView;
        private TextView subtitleView;
        private TextView moreTextView;

        /**
         * The click handler is attached once per holder and reads the link from the view tag, so
         * it follows whatever link bind last set.
         */
        public ItemViewHolder(View view) {
            super(view);
            avatar = view.findViewById(ViewIds2.itemAvatar);
            titleView = view.findViewById(ViewIds2.titleText);
            subtitleView = view.findViewById(ViewIds2.subtitleText);
            moreTextView = view.findViewById(ViewIds2.moreText);

            view.setOnClickListener((v)-> {
                onItemClicked(v);
            });
        }

        /**
         * Side margins use edgeMargin and vertical margins use itemSpacing. When expanded, the
         * first row's top margin or the last row's bottom margin becomes edgeMargin so the list is
         * inset at its ends.
         */
        private void setGridMargins(int position) {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int leftMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
            int topMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
            int rightMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
            int bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
            if (expanded) {
                if (position == 0) {
                    // first item
                    topMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                } else if (position == getItemCount() - 1) {
                    // last item
                    bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                }
            }
            layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            this.itemView.setLayoutParams(layoutParams);
        }

        private void setCardLayout(int position) {
            float sw = Resources.getSystem().getDisplayMetrics().widthPixels;
            // Two cards fit across the screen after 40 dp of spacing. For example, 1080 px wide at
            // density 3 gives (1080 − 120) / 2 = 480 px per card.
            int itemWidth = (int) ((sw - 40 * context.getResources().getDisplayMetrics().density) / 2.0f);
            int itemHeight = context.getResources().getDimensionPixelSize(Placeholders.cardHeight);

            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    itemWidth,
                    itemHeight);

            // The first card gets the edge inset on the left and the last card gets it on the
            // right. Middle cards get itemSpacing on both sides.
            if (position == 0) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
            } else if (position == getItemCount() - 1) {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
            } else {
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
            }

            layoutParams.topMargin = context.getResources().getDimensionPixelSize(Placeholders.cardVerticalMargin);
            layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.cardVerticalMargin);

            this.itemView.setLayoutParams(layoutParams);
        }

        /**
         * Mode 0 makes the "more" cell a full-width row, with an edge bottom margin when expanded.
         * Other modes make it a fixed-size card that closes the row with the edge inset on the
         * right.
         */
        private void setMoreMargins() {
            if (mode == 0) {
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                layoutParams.topMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
                if (expanded) {
                    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);
                } else {
                    layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
                }
                this.itemView.setLayoutParams(layoutParams);
            } else {
                int itemWidth = context.getResources().getDimensionPixelSize(Placeholders.moreCardWidth);
                int itemHeight = context.getResources().getDimensionPixelSize(Placeholders.cardHeight);

                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                        itemWidth,
                        itemHeight);
                layoutParams.leftMargin = context.getResources().getDimensionPixelSize(Placeholders.itemSpacing);
                layoutParams.rightMargin = context.getResources().getDimensionPixelSize(Placeholders.edgeMargin);

                layoutParams.topMargin = context.getResources().getDimensionPixelSize(Placeholders.cardVerticalMargin);
                layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(Placeholders.cardVerticalMargin);

                this.itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * A link with a source id fetches its file from that binder, otherwise from the
         * organization's resources. Errors are ignored, leaving the default icon that bindItem
         * set.
         */
        private void loadAvatarFor(WebAppLink item, String filename) {
            if (!TextUtils.isEmpty(item.getSourceId())) {
                BinderUtil.downloadBinderResource(item.getSourceId(), filename, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String localPath) {
                        // The holder may have been recycled to another link before the download
                        // finished, so the image loads only if this view is still tagged with the
                        // same link.
                        if (itemView.getTag() == item) {
                            loadImage(localPath);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            } else {
                MyProfileInteractorImpl.getInstance().getOrgResource(filename, new ResultCallback<String>() {
                    @Override
                    public void onSuccess(String localPath) {
                        if (itemView.getTag() == item) {
                            loadImage(localPath);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
        }

        private void loadImage(String localPath) {
            if (!TextUtils.isEmpty(localPath)) {
                // Uses the application context, so the load is not tied to the calling screen. The
                // default icon covers both the loading and the failed state.
                Glide.with(AppContext.getAppContext())
                        .load(localPath)
                        .placeholder(DrawableIds.defaultQuickLinkIcon)
                        .error(DrawableIds.defaultQuickLinkIcon)
                        .into(avatar);
            }
        }

        /**
         * Takes the file name between the last '/' and the next '?'. For example,
         * "files/logo.png?size=2" gives "logo.png". An icon with no '/' loads nothing.
         */
        private void bindUrlThumbnail(WebAppLink item) {
            String thumbnail = item.getIcon();
            if (!TextUtils.isEmpty(thumbnail)) {
                int index = thumbnail.lastIndexOf("/");
                int nextQIndex = thumbnail.indexOf("?", index + 1);
                if (index >= 0 && index < thumbnail.length()) {
                    String filename;
                    if (nextQIndex != -1) {
                        filename = thumbnail.substring(index + 1, nextQIndex);
                    } else {
                        filename = thumbnail.substring(index + 1);
                    }
                    // load image
                    loadAvatarFor(item, filename);
                }
            }
        }

        /**
         * Same file-name extraction as bindUrlThumbnail, but reads the tiled icon, which card mode
         * uses.
         */
        private void bindStoredThumbnail(WebAppLink item) {
            String thumbnail = item.getTiledIcon();
            if (!TextUtils.isEmpty(thumbnail)) {
                int index = thumbnail.lastIndexOf("/");
                int nextQIndex = thumbnail.indexOf("?", index + 1);

                if (index >= 0 && index < thumbnail.length()) {
                    String filename;
                    if (nextQIndex != -1) {
                        filename = thumbnail.substring(index + 1, nextQIndex);
                    } else {
                        filename = thumbnail.substring(index + 1);
                    }
                    // load image
                    loadAvatarFor(item, filename);
                }
            }
        }

        public void bind(WebAppLink item) {
            // The tag must be set first, because click handling and the download callbacks compare
            // against it.
            this.itemView.setTag(item);
            if (item != MORE_ITEM) {
                bindItem(item);
            } else {
                if (mode == 0) {
                    // Example: 7 links in mode 0 give 4 hidden ones, so the plural text gets 4,
                    // unless quicklink modules exist, in which case a "view all" label replaces
                    // the count. Other modes keep the layout's own text.
                    if (items.size() > 3) {
                        int itemCount = items.size() - 3;
                        if (itemCount > 0) {
                            if (!ModuleInfoProvider.getModules("quicklink").isEmpty()) {
                                moreTextView.setText(context.getString(StringRes.viewAllLinks));
                            } else {
                                moreTextView.setText(context.getResources().getQuantityString(PluralsRes.moreItems, itemCount, itemCount));
                            }
                        }
                    }
                }
                setMoreMargins();
            }
        }

        private void bindItem(WebAppLink item) {
            // Resets the icon to the default first, so a recycled holder does not show the
            // previous link's image while the new one downloads.
            avatar.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), DrawableIds.defaultQuickLinkIcon, null));
            if (mode == 1) {
                // thumbnail
                bindStoredThumbnail(item);
            } else {
                // icon
                bindUrlThumbnail(item);
            }

            titleView.setText(item.getName());
            subtitleView.setText(item.getDescription());
            if (mode == 1) {
                // In card mode, the first compound drawable, the left one, is tinted with the
                // theme primary color.
                Drawable[] drawables = titleView.getCompoundDrawables();
                if (drawables != null && drawables.length > 0) {
                    AndroidUtils.tintDrawable(drawables[0], ThemeColors.getViewColor(titleView, ColorRes.primary));
                }
                // margin
                setCardLayout(getAdapterPosition());
            } else {
                // margin
                setGridMargins(getAdapterPosition());
            }
        }

        /**
         * The listener also receives MORE_ITEM when the "more" cell is tapped, so it must tell the
         * marker apart by reference.
         */
        private void onItemClicked(View v) {
            WebAppLink item = (WebAppLink) v.getTag();
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    /**
     * Keeps the caller's list object and sorts it in place, which reorders the caller's list. It
     * does not refresh the view.
     */
    public void setItems(List<WebAppLink> _items) {
        items = _items;
        Collections.sort(items, QuickLinksUtil.getComparator());
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
