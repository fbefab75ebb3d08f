package mention;

import app.res.AppRegistry;
import app.workspace.MepCoreManager;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import core.AppContext;

import app.color.ThemeColors;
import app.res.ColorRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleRes;
import mep.ViewIds;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.link.LinkInfo;

import app.model2.BoardUser;
import app.model2.MediaItem;
import app.model2.UserBinder;

import util.MediaTextFormatter;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.MentionStyle;
import app.util2.DisplayNameUtils;

import app.interactor.ChatMessage;
import app.interactor.MyProfileInteractorImpl;

/**
 * The list may end with one placeholder item, a MentionFeedItem with empty text. It renders as the
 * loading row while more pages exist.
 */
public class MentionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MENTION = 0;
    private static final int TYPE_LOADING = 1;
    /**
     * Read once when the adapter is built. It is not refreshed by later read-marking, so items
     * keep their unread look until a new adapter is created.
     */
    private final long lastSeenTimestamp;

    private final List<MentionFeedItem> items = new ArrayList<>(0);
    private final OnMentionClickListener listener;

    private boolean hasMore;

    private void onItemClicked(MentionFeedItem item, View view) {
        if (listener != null) {
            listener.onMentionClick(item);
        }
    }

    public MentionsAdapter(@Nullable OnMentionClickListener onPlayListener) {
        listener = onPlayListener;

        final ChatMessage longKey = MyProfileInteractorImpl
                .getInstance().findUserTag("Mention_List_Last_Timestamp");

        // A missing profile entry gives 0, so every item with a positive updatedTime shows as new.
        lastSeenTimestamp = longKey == null ? 0 : Long.valueOf(longKey.getValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The row type is decided by the item's text. Any item whose text is null or empty renders as
     * the loading row.
     */
    @Override
    public int getItemViewType(int position) {
        final MentionFeedItem item = items.get(position);
        final String entryId = item.getText();
        if (TextUtils.isEmpty(entryId)) {
            return TYPE_LOADING;
        } else {
            return TYPE_MENTION;
        }
    }

    /**
     * Any trailing placeholder is dropped before appending, so at most one stays at the end. It is
     * removed only when the list holds two or more entries. A null list stores hasMore but adds
     * nothing.
     */
    public void appendMentions(List<MentionFeedItem> items, boolean hasMore) {
        this.hasMore = hasMore;
        if (this.items.size() > 1) {
            MentionFeedItem last = this.items.get(this.items.size() - 1);
            if (TextUtils.isEmpty(last.getText())) {
                this.items.remove(last);
            }
        }
        if (items != null) {
            this.items.addAll(items);
            if (hasMore) {
                // Added after the new items so it stays last and the next append can strip it.
                this.items.add(new MentionFeedItem()); // Empty item to trigger loading
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, placeholder included. A list holding only the placeholder is not
     * empty.
     */
    public List<MentionFeedItem> getMentions() {
        return items;
    }

    /**
     * Returns null past the end. A negative position is not guarded, so ArrayList.get throws.
     */
    public MentionFeedItem getMention(int position) {
        if (items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_loading_more, parent, false);
            return new LoadingViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_mention, parent, false);
        return new MentionViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MentionViewHolder) {
            final MentionFeedItem item = items.get(position);
            if (item == null) {
                return;
            }

            // Both the binder lookup and the chat opened on click are keyed by the item's text. If
            // the binder has no meet title, the title falls back to feedId.
            final UserBinder userBinder = MepCoreManager.getInstance().getConversationManager().getBinderById(item.getText());

            final long updatedTime  = item.getUpdatedTime();
            // Strictly newer than the last-seen time. An equal time counts as already seen.
            final boolean newItem = updatedTime > lastSeenTimestamp;

            MentionViewHolder h = (MentionViewHolder) holder;
            // rootView holds the unread indicator, not the row root, so only the indicator is
            // hidden.
            h.rootView.setVisibility(newItem ? View.VISIBLE : View.GONE);
            BoardUser user = item.getUser();
            if (user != null) {
                com.belrazo.mepsdk.widget.ParticipantViewBinder.showItemWithSelf(h.avatarView, user, false);
            }

            String title = BinderUtil.getMeetTitle(userBinder);
            if (TextUtils.isEmpty(title)) {
                title = item.getFeedId();
            }
            h.titleView.setText(AppContext.getString(StringRes.mention_in_format, title));
            final String name = DisplayNameUtils.getUserShortName(user);
            h.nameView.setText(name);
            h.contentView.setMaxLines(4);
            h.contentView.setEllipsize(TextUtils.TruncateAt.END);
            h.contentView.setNeedHighLightMentionMe(true);
            h.contentView.setHighlightType(MentionStyle.BOLD);
            h.contentView.setTextColor(ThemeColors.getViewColor(h.contentView, ColorRes.content_text));
            h.contentView.setLineHeight(24);
            h.contentView.setFirstBaselineToTopHeight(11);
            h.contentView.setLastBaselineToBottomHeight(7);
            h.contentView.setTextAppearance(StyleRes.mention_content_text);
            h.contentView.setLinkClickable(true);
            h.contentView.setImgClickable(true);
            h.contentView.setRootViewClickEnabled(false);
            // Screen width minus 96dp. For example, if 96dp converts to 288px, a 1080px screen
            // gives 792px.
            h.contentView.setMaxWidth((int) FragmentNavigator
                    .getScreenSize(h.contentView.getContext()).width
                    - FragmentNavigator.dpToPx(h.contentView.getContext(), 96.0F));
            // Only image taps do anything. Long clicks return false, so they are not consumed and
            // the row's context menu can still open.
            h.contentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View v) {

                }

                @Override
                public void onImageClick(ImageView iv) {
                    FragmentNavigator.openImageViewer(iv.getContext(), iv);
                }

                @Override
                public void onLinkClick(LinkInfo linkInfo) {

                }

                @Override
                public boolean onViewLongClick(View topView) {
                    return false;
                }

                @Override
                public void onImageViewClick(View imageView) {

                }
            });
            final MediaItem mediaItem = item.getBinder();
            if (mediaItem != null) {
                String content = MediaTextFormatter.format(mediaItem);
                h.contentView.setText(content);
            }

            // Shows updatedTime, the same value used for the unread check, not timestamp.
            final String timeString = DateFormatter.formatTime(updatedTime, false);
            h.timeView.setText(timeString);
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnClickListener(view -> onItemClicked(item, view));
        } else {
            ((LoadingViewHolder) holder).progressBar.setVisibility(hasMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does not notify the view and leaves hasMore unchanged. Callers must call
     * notifyDataSetChanged.
     */
    public void clear() {
        items.clear();
    }

    /**
     * MentionFeedItem does not override equals, so only the same instance is removed. Does not
     * notify.
     */
    public void removeMention(MentionFeedItem item) {
        items.remove(item);
    }

    /**
     * Does not notify, unlike appendMentions. A null list makes addAll throw NullPointerException.
     */
    public void replaceMentions(List<MentionFeedItem> items, boolean hasMore) {
        this.items.clear();
        this.items.addAll(items);
        this.hasMore = hasMore;
        if (hasMore) {
            this.items.add(new MentionFeedItem());
        }
    }

    public interface OnMentionClickListener {
        void onMentionClick(MentionFeedItem item);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        MXCoverView avatarView;
        TextView nameView;
        TextView timeView;
        FlexibleRichTextView contentView;
        TextView titleView;

        public MentionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(ViewIds.unread_indicator);
            nameView = itemView.findViewById(ViewIds.tv_name);
            timeView = itemView.findViewById(ViewIds.tv_time);
            avatarView = itemView.findViewById(ViewIds.cover_view);
            contentView = itemView.findViewById(ViewIds.tv_content);
            titleView = itemView.findViewById(ViewIds.tv_title);
        }
    }

    /**
     * Inner class. The progress bar shows only while the adapter's hasMore is true.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(ViewIds.loading_progress);
        }
    }
}
