package app.feed;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.Placeholders;
import app.res.ViewIds2;

import app.call.util.LinkifyUtil;

import app.color.ThemeColors;

import app.feed.decision.ActionTypeFactory;
import app.feed.decision.FeedTextFactory2;
import app.feed.decision.IconKind;

import app.interactor.MyProfileInteractorImpl;

import app.model2.Activity2;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.MediaItem;
import app.model2.Document2;
import app.model2.BaseObject;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.Binder2;

import app.util2.DisplayNameUtils;
import app.util2.FilePermissions;
import app.util2.FileRules;
import app.util2.ImageLoader;
import app.util2.TimeFormatter;
import app.util2.UrlPreviewUtil;
import app.util2.UrlPreviewUtil.LinkPreview;


import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import core.AppContext;
import app.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set by handleSelection on an allowed long click and kept until the next allowed one.
     */
    private Activity2 selectedItem;
    private int selectedPosition;
    /**
     * Backing list; every mutator re-sorts it with comparator before notifying, so positions
     * always follow created time, newest first.
     */
    private List<Activity2> items = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * Created on the constructing thread's Looper; it carries the delayed link-preview re-checks
     * that bindStatus posts.
     */
    private Handler handler = new Handler();

    /**
     * Delegates to compareNewestFirst; entries with equal created times keep their relative order,
     * because Collections.sort is stable.
     */
    private Comparator<Activity2> comparator = (o1, o2) -> {
        return compareNewestFirst(o1, o2);
    };

    public Activity2 getSelectedItem() {
        return selectedItem;
    }

    /**
     * Removal matches by Activity2.equals; entries in the argument that are not in the list are
     * ignored.
     */
    public void removeItems(Collection<Activity2> items) {
        this.items.removeAll(items);
        Collections.sort(this.items, comparator);
        // Pending re-checks are dropped because the full rebind posts new ones for any preview
        // still loading; without this, each rebind would add another polling chain for the same
        // row.
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setItems(List<Activity2> items) {
        this.items.clear();
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /** Changed items replace their old versions (matched by Activity2.equals); then every row is rebound. */
    public void updateItems(Collection<Activity2> items) {
        // Removing before adding makes an incoming item replace its equal old copy instead of
        // appearing twice; items not present before are simply added.
        this.items.removeAll(items);
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        // resetItems does not read the collection; it only clears pending re-checks and rebinds
        // every row.
        resetItems(items);
    }

    public void resetItems(Collection<Activity2> items) {
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        String baseObjectType = items.get(position).getBaseObjectType();
        if ("comment".equals(baseObjectType)) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Activity2 item = items.get(position);
        String baseObjectType = item.getBaseObjectType();
        if ("comment".equals(baseObjectType)) {
            bindComment((CommentHolder) holder, item);
        } else if ("file".equals(baseObjectType)) {
            bindFile((FileHolder) holder, item);
        } else if ("signature".equals(baseObjectType)) {
            bindSignature((FileHolder) holder, item);
        } else if ("todo".equals(baseObjectType)) {
            bindTodo((FileHolder) holder, item);
        } else if ("transaction".equals(baseObjectType)) {
            bindTransaction((FileHolder) holder, item);
        }
        // Listeners are reset on each bind because holders are recycled; the lambdas capture this
        // bind's item, while the long click reads the holder's adapter position when it fires.
        holder.itemView.setOnLongClickListener(v -> {
            return onHolderLongClicked(item, holder, v);
        });
        holder.itemView.setOnClickListener(v -> {
            onHolderClicked(item, v);
        });
    }

    private void onHolderClicked(Activity2 item, View v) {
        if (listener != null) {
            listener.onItemAction(item);
        }
    }

    /**
     * Returning true consumes the long click; false lets the view's default long-click handling
     * continue.
     */
    private boolean onHolderLongClicked(Activity2 item, RecyclerView.ViewHolder holder, View v) {
        return handleSelection(item, holder.getAdapterPosition());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the comment layout; every other type, including 2, inflates the file layout.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.commentItem, parent, false);
            return new CommentHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.fileItem, parent, false);
        return new FileHolder(v);
    }

    private void bindSignature(FileHolder holder, Activity2 item) {
        // The Binder2 is identified only by the entry's base object id and binder id; its name,
        // creator and created time are then read from it.
        final Binder2 binder = new Binder2();
        binder.setId(item.getBaseObject());
        binder.setBinderId(item.getBinderId());
        BoardUser creator = binder.getCreator();
        holder.titleView.setText(binder.getName());
        holder.detailView.setText(DisplayNameUtils.getContactName(creator) + " \u2022 " + TimeFormatter.formatTime(binder.getCreatedTime()));
        holder.iconView.setImageResource(DrawableIds.signatureIcon);
    }

    private void bindTodo(FileHolder holder, Activity2 item) {
        final TodoItem todo = new TodoItem();
        todo.setId(item.getBaseObject());
        todo.setBinderId(item.getBinderId());
        BoardUser creator = todo.getCreator();
        holder.titleView.setText(todo.getName());
        holder.detailView.setText(DisplayNameUtils.getContactName(creator) + " \u2022 " + TimeFormatter.formatTime(todo.getCreatedTime()));
        holder.iconView.setImageResource(DrawableIds.todoIcon);

    }

    private void bindTransaction(FileHolder holder, Activity2 item) {
        final Transaction transaction = new Transaction();
        transaction.setId(item.getBaseObject());
        transaction.setBinderId(item.getBinderId());
        BoardUser creator = transaction.getCreator();
        holder.titleView.setText(transaction.getTitle());
        holder.detailView.setText(DisplayNameUtils.getContactName(creator) + " \u2022 " + TimeFormatter.formatTime(transaction.getCreatedTime()));
        // Statuses 10, 20, 30, 50, 75 and 77 each map to a fixed drawable, and 78 hands the view
        // to FeedTextFactory2. Any other value, for example 40, is resolved by ActionTypeFactory
        // from the status plus the transaction's subtype.
        int approvalState = transaction.getStatus();
        if (approvalState == 10) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon10);
        } else if (approvalState == 20) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon20);
        } else if (approvalState == 30) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon30);
        } else if (approvalState == 50) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon50);
        } else if (approvalState == 75) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon75);
        } else if (approvalState == 77) {
            holder.iconView.setImageResource(DrawableIds.transactionIcon77);
        } else if (approvalState == 78) {
            FeedTextFactory2.showIcon(holder.iconView.getContext(), transaction, holder.iconView,
                    IconKind.ACTION_ICON);
        } else {
            holder.iconView.setImageResource(ActionTypeFactory.INSTANCE.fromStatus(approvalState).withSubType(transaction.getSubType()).getIconRes());
        }
    }

    /**
     * Picks the icon source from the document's first page, and the first matching test wins. A
     * type-0 page with no local path shows the drawable FileRules gives for it, so such a page
     * never waits for a download even if it has a thumbnail. A page with a thumbnail but no path
     * waits on ensureThumbnailPath. Anything else, including a missing first page, goes straight
     * to loadAvatar.
     */
    private void bindFile(FileHolder holder, Activity2 item) {
        final Document2 fileSignature = new Document2();
        final FileHolder target = holder;
        fileSignature.setId(item.getBaseObject());
        fileSignature.setBinderId(item.getBinderId());
        BoardUser creator = fileSignature.getCreator();
        holder.titleView.setText(fileSignature.getName());
        holder.detailView.setText(DisplayNameUtils.getContactName(creator) + " \u2022 " + TimeFormatter.formatTime(fileSignature.getCreatedTime()));
        // Glide loads the drawable itself, with the same drawable as placeholder and error image,
        // so the icon shows it whether or not the request succeeds; corners are rounded by the
        // thumbnailCornerRadius dimension.
        if (fileSignature.getFirstPage() != null && StringUtils.isEmpty(fileSignature.getFirstPage().getPath()) && fileSignature.getFirstPage().getPageType() == 0) {
            RequestOptions options = new RequestOptions();
            Drawable fileIcon = FileRules.getThumbnailDrawable(fileSignature.getFirstPage());
            options.placeholder(fileIcon)
                    .error(fileIcon)
                    .transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(Placeholders.thumbnailCornerRadius)));
            ((RequestBuilder) Glide.with(target.iconView)
                    .load(fileIcon)
                    .apply(options)
                    .skipMemoryCache(false))
                    .into(target.iconView);
        } else if (fileSignature.getFirstPage() != null && fileSignature.getFirstPage().hasThumbnail() && StringUtils.isEmpty(fileSignature.getFirstPage().getPath())) {
            // load the thumbnail once its download has completed
            fileSignature.getFirstPage().ensureThumbnailPath(new BaseObject.Callback() {
                @Override
                public void onCompleted(String key, String value) {
                    // Once the path is available, loadAvatar reads it from the first page;
                    // progress and error reports are ignored, so a failed download loads nothing
                    // here.
                    loadAvatar(target.iconView, fileSignature);
                }

                @Override
                public void onProgress(String key, long progress, long total) {

                }

                @Override
                public void onError(String key, int errorCode, String errorMessage) {

                }
            });
        } else {
            // Covers a missing first page and a page that already has a path; loadAvatar uses the
            // file-type icon as placeholder and error image.
            loadAvatar(target.iconView, fileSignature);
        }
    }

    /**
     * Builds a MediaItem from the entry's ids and fills the row from it. The actor's name goes to
     * titleView, the creation time to subtitleView, and the comment text to timeView, which is
     * then linkified. The link preview is bound last by bindStatus.
     */
    private void bindComment(final CommentHolder holder, Activity2 item) {
        MediaItem comment = new MediaItem();
        final MediaItem target = comment;
        comment.setId(item.getBaseObject());
        comment.setBinderId(item.getBinderId());
        final BoardUser creator = comment.getActor();
        holder.titleView.setText(DisplayNameUtils.getContactName(creator));
        holder.subtitleView.setText(TimeFormatter.formatTime(comment.getCreatedTime()));
        ParticipantViewBinder.showItemWithSelf(holder.coverView, creator, false);
        holder.timeView.setText(comment.getText());
        LinkifyUtil.autoLinkText(holder.timeView);
        // The text view gets its own click and long-click listeners that mirror the row's, so
        // tapping or holding the comment text acts on the entry like the rest of the row.
        holder.timeView.setOnClickListener(v -> {
            onItemClicked(item, v);
        });
        holder.timeView.setOnLongClickListener(v -> {
            return onCommentLongClicked(item, holder, v);
        });
        // The MediaItem is used to read the cached preview. The Activity2 lets long clicks on the
        // preview select the entry and lets delayed re-checks confirm that the row still shows it.
        bindStatus(holder, target, item);

    }

    private boolean onCommentLongClicked(Activity2 item, CommentHolder holder, View v) {
        return handleSelection(item, holder.getAdapterPosition());
    }

    private void onItemClicked(Activity2 item, View v) {
        if (listener != null) {
            listener.onItemAction(item);
        }
    }

    // Returns true (consuming the long click) when the item may not be selected.
    private boolean handleSelection(Activity2 item, int position) {
        // Restriction applies only to binders whose type is non-zero; for type 0 any user may
        // select. Example: binder type 1 with a restricted profile user returns true, and
        // selectedItem stays unchanged.
        final BinderInfo binderInfo = new BinderInfo(item.getBinderId());
        if (binderInfo.getBinderType() != 0) {
            if (MyProfileInteractorImpl.getInstance().getUser().isRestricted()) {
                return true;
            }
        }

        // Records the position passed in, which is the holder's adapter position at click time and
        // can be RecyclerView.NO_POSITION while the holder is being updated.
        setSelectedPosition(position);
        selectedItem = item;
        return false;
    }

    /**
     * Shows the full preview. It hides the loading/failed container, shows the content container
     * and fills the labels. It then shows either the remote image or, when the preview has no
     * image URL, the default icon.
     */
    private static void bindDetails(final CommentHolder holder, final LinkPreview preview) {
        holder.textContainer.setVisibility(View.GONE);
        holder.emptyContainer.setVisibility(View.VISIBLE);
        if (holder.titleLabel != null) {
            holder.titleLabel.setText(preview.getTitle());
        }
        if (holder.subtitleLabel != null) {
            holder.subtitleLabel.setText(preview.getSubtitle());
        }
        // TextUtils.isEmpty treats null and "" alike, so both count as having no image.
        if (TextUtils.isEmpty(preview.getImage())) {
            holder.fileIcon.setVisibility(View.GONE);
            holder.errorIcon.setVisibility(View.VISIBLE);
        } else {
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.errorIcon.setVisibility(View.GONE);
            if (holder.fileIcon != null) {
                ImageLoader.loadImageWithResource(preview.getImage(), holder.fileIcon,
                        AppContext.getDimensionPixelSize(Placeholders.previewImageDimen));
            }
        }
    }

    private static void applyDarkTheme(CommentHolder holder) {
        // Recolors only in dark mode on API level Q or later; otherwise the layout's own colors
        // stay.
        if (!AndroidUtils.isDarkMode(AppContext.getContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Assumes imageContainer's background is a GradientDrawable; any other background type
        // makes this cast throw ClassCastException.
        GradientDrawable backgroundShape = (GradientDrawable) holder.imageContainer.getBackground();
        backgroundShape.setColor(AppContext.getColor(ColorRes2.darkPreviewBackground));
        holder.imageContainer.setBackground(backgroundShape);
        holder.imageContainer.setBackground(backgroundShape);
        // These three labels are used without the null checks that bindDetails applies, so this
        // path needs all three in the layout.
        holder.titleLabel.setTextColor(Color.WHITE);
        holder.subtitleLabel.setTextColor(Color.WHITE);
        holder.stateLabel.setTextColor(Color.WHITE);
        final ImageView errorIcon = holder.errorIcon;
        final int tint = ColorRes2.darkPreviewIconTint;
        errorIcon.setColorFilter(AppContext.getColor(tint));
        holder.tintIcon.setColorFilter(AppContext.getColor(tint));
    }

    /**
     * Chooses the preview state from UrlPreviewUtil's cache status for the comment. Status 4, or
     * no cached preview, hides the preview. Status 1 shows the progress bar and host and checks
     * again in 10 s. Status 2 shows the failed icon and host in the failure color. Any other
     * status shows the full preview via bindDetails.
     */
    private void bindStatus(final CommentHolder holder, final MediaItem item,
            final Activity2 activity) {
        final int status = UrlPreviewUtil.getCacheStatus(item);
        if (status == 4) {
            holder.imageContainer.setVisibility(View.GONE);
            return;
        }

        LinkPreview preview = UrlPreviewUtil.readCachedPreview(item);
        if (preview == null) {
            holder.imageContainer.setVisibility(View.GONE);
            return;
        }

        // A click opens the preview URL; a long click selects the entry, as a long click on the
        // row does.
        holder.imageContainer.setVisibility(View.VISIBLE);
        holder.imageContainer.setOnClickListener(v -> {
            openLink(preview, v);
        });
        holder.imageContainer.setOnLongClickListener(v -> {
            return onFileLongClicked(activity, holder, v);
        });
        if (status == 1) {
            holder.textContainer.setVisibility(View.VISIBLE);
            holder.emptyContainer.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.tintIcon.setVisibility(View.GONE);
            holder.stateLabel.setText(UrlPreviewUtil.extractHost(preview.getUrl()));
            holder.stateLabel.setTextColor(ThemeColors.getViewColor(holder.fileIcon, ColorRes.loadingTextColor));
            // check the preview again while it is still loading
            handler.postDelayed(() -> {
                // After 10000 ms the holder is checked again; if the status is still 1, bindStatus
                // posts another check, so polling goes on until the status changes or the row
                // shows a different entry.
                rebindAfterDelay(holder, item, activity);
            }, 10000L);
        } else if (status == 2) {
            holder.textContainer.setVisibility(View.VISIBLE);
            holder.emptyContainer.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.tintIcon.setVisibility(View.VISIBLE);
            holder.stateLabel.setText(UrlPreviewUtil.extractHost(preview.getUrl()));
            holder.stateLabel.setTextColor(AppContext.getColor(ColorRes2.previewFailedText));
        } else {
            bindDetails(holder, preview);
        }
        // Runs for every visible preview state; the hidden cases above return before reaching it.
        applyDarkTheme(holder);
    }

    private void rebindAfterDelay(CommentHolder holder, MediaItem item, Activity2 activity) {
        int pos = holder.getAdapterPosition();
        // Skips the re-check in three cases: the holder has no adapter position, the position is
        // past the current list, or the entry there no longer equals the activity captured when
        // the check was posted. Example: after a removal shifts another entry into position 3,
        // items.get(3) differs and nothing is rebound.
        if (pos == RecyclerView.NO_POSITION || pos >= items.size() || !activity.equals(items.get(pos))) {
            return;
        }
        bindStatus(holder, item, activity);
    }

    private boolean onFileLongClicked(Activity2 activity, CommentHolder holder, View v) {
        return handleSelection(activity, holder.getAdapterPosition());
    }

    /**
     * The preview URL is parsed with java.net.URL; a malformed one is only printed as a stack
     * trace, and nothing opens.
     */
    private static void openLink(LinkPreview preview, View view) {
        try {
            FragmentNavigator.openUrl(AppContext.getContext(), new URL(preview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking for equal items already present, so an entry added twice appears
     * twice; updateItems is the path that replaces equal copies.
     */
    public void addItems(Collection<Activity2> items) {
        this.items.addAll(items);
        Collections.sort(this.items, comparator);
        handler.removeCallbacksAndMessages(null);
        notifyDataSetChanged();
    }

    /**
     * Orders by created time, descending. For times 100 and 200, Long.compare(200, 100) is
     * positive, so the item created at 200 sorts first.
     */
    private static int compareNewestFirst(Activity2 o1, Activity2 o2) {
        return Long.compare(o2.getCreatedTime(), o1.getCreatedTime());
    }

    /**
     * Loads the first page's path into the icon, with the document's file-type icon as placeholder
     * and error image, center-cropped and rounded by RoundedCornersTransform.
     */
    private void loadAvatar(final ImageView iconView, final Document2 document2) {
        RequestOptions options = new RequestOptions();
        options.placeholder(FilePermissions.getFileIcon(FilePermissions.getFileType(document2)))
                .error(FilePermissions.getFileIcon(FilePermissions.getFileType(document2)))
                .transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(Placeholders.thumbnailCornerRadius)));
        ((RequestBuilder) Glide.with(iconView)
                .load(document2.getFirstPage() != null ? document2.getFirstPage().getPath() : "")
                .apply(options)
                .skipMemoryCache(false))
                .into(iconView);
    }

    /**
     * Receives the Activity2 whenever a row or a comment's text is tapped; no call is made while
     * no listener is set.
     */
    public interface ItemClickListener {
        void onItemAction(Activity2 activity);
    }

    private class FileHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView detailView;
        private ImageView iconView;

        public FileHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds2.itemIcon);
            titleView = itemView.findViewById(ViewIds2.itemTitle);
            detailView = itemView.findViewById(ViewIds2.itemDetail);
        }
    }

    /**
     * Holds the comment row's cover, name, subtitle and text views plus the link-preview views;
     * timeView receives the comment text.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout emptyContainer;
        public ConstraintLayout imageContainer;
        public ConstraintLayout textContainer;
        private AppCompatTextView stateLabel;
        private AppCompatTextView titleLabel;
        private AppCompatTextView subtitleLabel;
        private ImageView fileIcon;
        private ImageView errorIcon;
        private ImageView tintIcon;
        private ProgressBar progressBar;
        private MXCoverView coverView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView timeView;

        public CommentHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIds2.itemIcon);
            titleView = itemView.findViewById(ViewIds2.itemTitle);
            subtitleView = itemView.findViewById(ViewIds2.itemSubtitle);
            timeView = itemView.findViewById(ViewIds2.itemDetail);
            imageContainer = itemView.findViewById(ViewIds2.linkPreview);
            textContainer = itemView.findViewById(ViewIds2.linkPreviewLoading);
            emptyContainer = itemView.findViewById(ViewIds2.linkPreviewContent);
            stateLabel = itemView.findViewById(ViewIds2.linkPreviewHost);
            titleLabel = itemView.findViewById(ViewIds2.linkPreviewTitle);
            subtitleLabel = itemView.findViewById(ViewIds2.linkPreviewSubtitle);
            fileIcon = itemView.findViewById(ViewIds2.linkPreviewImage);
            errorIcon = itemView.findViewById(ViewIds2.linkPreviewDefaultImage);
            tintIcon = itemView.findViewById(ViewIds2.linkPreviewFailedIcon);
            progressBar = itemView.findViewById(ViewIds2.linkPreviewProgress);
        }
    }

    /**
     * Glide transform that center-crops to the requested size and then rounds the corners by
     * radius pixels. Transforms with equal radii count as equal, which lets Glide reuse cached
     * results.
     */
    class RoundedCornersTransform extends BitmapTransformation {
        // cache key prefix, combined with the radius in the disk cache key
        private final byte[] idBytes;
        private int radius;

        public RoundedCornersTransform(int radius) {
            this.idBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(this.idBytes);
            // The radius goes in as four big-endian bytes after the prefix; for example, radius 8
            // adds 00 00 00 08, so different radii produce different disk cache keys.
            messageDigest.update(ByteBuffer.allocate(4).putInt(this.radius).array());
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, this.radius);
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            check:
            {
                if (o instanceof RoundedCornersTransform) {
                    RoundedCornersTransform other = (RoundedCornersTransform) o;
                    if (this.radius == other.radius) {
                        result = true;
                        break check;
                    }
                }

                result = false;
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Hashes only the radius with a fixed seed, which matches equals, since equals also
            // compares only the radius.
            return Util.hashCode(-569625254, Util.hashCode(this.radius));
        }
    }
}
