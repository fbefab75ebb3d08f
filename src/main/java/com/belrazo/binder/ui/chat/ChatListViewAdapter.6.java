package com.belrazo.binder.ui.chat;

import core.AppContext;

import adapter.BaseRecyclerAdapter;

import app.actionobject.AudioItemViewHolder;

import app.color.ThemeColors;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import model.BoardComment;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.PositionComment;
import app.model2.User;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.FileRules;
import app.util2.TempFiles;
import app.util2.TransactionMessages;
import app.util2.UrlPreviewUtil;

import icon.IconUtils;

import app.workspace.MepCoreManager;

import contact.FeedRecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BitmapUtils;
import com.belrazo.util.Log;

import hc.w_2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {

    private ActionListener listener;

    private int mActiveTextColor = 0;
    private int mineSubtitleColor = 0;
    private int otherTintColor = 0;

    private int headerColor = 0;
    private int selectedColor = 0;
    private int disabledColor = 0;
    private int incomingSelfColor = 0;
    private int incomingOtherColor = 0;


    private Context context;
    private ColorFilter colorFilter;
    private int lineSpacing = 0;

    private int highlightColor = 0;

    private boolean highlighted = false;

    private int avatarSize = 0;

    public interface ActionListener {
        void onAction(Feed item);

        void onActionWithFlag(Feed item, String command, boolean checked);

        void onActionWithList(Feed item, String command, List<String> list);

        void onItemAction(ActionType action, FeedRecord item, View anchor, Object extra);
    }

    private BoardUser binder;

    private Bitmap avatarBitmap;
    private BitmapDrawable avatarDrawable;

    private BitmapDrawable cachedDrawable1;

    private BitmapDrawable actionDrawable;

    private Bitmap cachedBitmap2;

    private BitmapDrawable cachedDrawable6;

    private BaseObject attachmentInfo;
    private Bitmap cachedBitmap3;
    private BitmapDrawable bubbleDrawable;

    private Bitmap cachedBitmap4;

    /**
     * Holders are recycled, so every optional view is hidden or reset before the feed type picks a
     * binder. Views are null-checked because not every layout has them. An unlisted feed type, a
     * null flow, or an unlisted flow base type gets only this reset.
     */
    private void bindItemViews(final ChatItemHolder holder, final FeedRecord item, Context context) {
        holder.infoLayout.setVisibility(View.GONE);
        holder.bodyContainer.setVisibility(View.GONE);
        holder.bodyText.setVisibility(View.GONE);
        holder.bodyText.setTag(item);
        View container = holder.uploadProgress;
        if (container != null) {
            // The upload progress view shows only for feeds that are not yet server feeds.
            if (item.getFeed().isServerFeed()) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }
        if (holder.playIcon != null) {
            holder.playIcon.setVisibility(View.GONE);
        }
        View view = holder.noteText;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = holder.replyContainer;
        if (view != null) {
            view.setVisibility(View.GONE);
            holder.replyContainer.setBackground(AppContext.getDrawable(DrawableIds.previewBackground));
        }
        TextView titleView = holder.linkText;
        if (titleView != null) {
            holder.linkText.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (holder.assigneeText != null)
            holder.assigneeText.setVisibility(View.GONE);
        if (holder.commentPreview != null)
            holder.commentPreview.setVisibility(View.GONE);
        Feed feed = item.getFeed();
        int feedType1 = feed.getFeedType();
        switch (feedType1) {
            case 102:
                FlowItem flow = feed.getFlow();
                if (flow == null) break;
                int baseType = flow.getBaseObjectType();
                if (baseType == 10) {
                    this.bindTopSection(holder, item, context);
                } else if (baseType == 70) {
                    this.bindStatusViews(holder, item, context);
                } else if (baseType == 20) {
                    this.bindAttachmentAndText(holder, item, context);
                } else if (baseType == 60) {
                    this.bindFeedHeader2(holder, item, context);
                } else if (baseType == 50) {
                    this.bindFeedFooter(holder, item, context);
                } else if (baseType == 80) {
                    this.bindBody(holder, item, context);
                }
                break;
            case 605:
            case 606:
                this.bindAttachmentHeader(holder, item);
                break;
            case 1206:
                this.bindFeedBody(holder, item);
                break;
            case 1231:
                this.bindTransactionInfo(holder, item);
                break;
            case 260:
                if (feed.isPositionCommentReply()) {
                    this.bindFileAttachment(holder, item, context);
                }
                break;
        }
    }

    /**
     * The Feed is read from the reaction view's tag, so that tag must hold a Feed before this runs
     * or the cast fails. Nothing happens without a listener, and the result is always null.
     */
    private w_2 dispatchFlagAction(ChatItemHolder holder, String flagName, Boolean flag) {
        ActionListener listener = ChatListViewAdapter.this.listener;
        if (listener != null) {
            Feed feed = (Feed) holder.reactionView.getTag();
            listener.onActionWithFlag(feed, flagName, flag);
        }
        return null;
    }

    private void refreshContent(ChatItemHolder holder, FeedRecord item) {
        if (item == null) return;
        Feed feed = item.getFeed();
        BoardComment quote = feed.getBoardComment();
        bindQuote(holder, item, quote);
    }

    /**
     * Same rule as dispatchFlagAction: the reaction view's tag must hold a Feed, and the method
     * always returns null.
     */
    private w_2 dispatchListAction(final ChatItemHolder holder, String command, List<String> values) {
        ActionListener listener = ChatListViewAdapter.this.listener;
        if (listener != null) {
            Feed feed = (Feed) holder.reactionView.getTag();
            listener.onActionWithList(feed, command, values);
        }
        return null;
    }

    private void applyNameTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        TextView nameTextView = holder.titleText;
        if (nameTextView == null) return;
        // lineSpacing is used here as a text color. A value of 0 means no override, so a fully
        // transparent color cannot be applied.
        if (this.lineSpacing != 0) {
            holder.titleText.setTextColor(this.lineSpacing);
        }
    }

    private static Boolean isStatusEnded(BinderReference ref) {
        // Returns true only for reference type 5.
        return ref.getType() == 5;
    }

    private void bindSizeLabel(ChatItemHolder holder, FeedRecord item) {
        if (holder.ownerText != null) {
            Feed feed = item.getFeed();
            long endTime = feed.getMeetEndedTime();
            String format = DateFormatter.format(endTime);
            String s = AppContext.getString(StringRes.meetEndedAt, format);
            holder.ownerText.setText(s);
        }
        // The click listener is attached only when actions are enabled for the item.
        if (holder.actionsLayout != null && isActionEnabled(item)) {
            holder.actionsLayout.setOnClickListener(this);
        }
    }

    private static void openUrlInBrowser(UrlPreviewUtil.LinkPreview linkPreview, View view) {
        try {
            // A malformed URL is only logged, and no browser opens.
            AndroidUtils.openUrl(AppContext.getContext(), new URL(linkPreview.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void applyIncomingTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int textColor = item.isMine() ? this.mActiveTextColor : this.headerColor;
        // Your own messages use mActiveTextColor and others use headerColor. A value of 0 leaves
        // both views unchanged.
        if (textColor == 0) return;
        if (holder.dueText != null) {
            holder.dueText.setTextColor(this.context.getResources().getColor(ColorRes2.badgeTextColor));
            holder.dueText.setBackgroundColor(textColor);
        }
        if (holder.subtitleText != null) {
            holder.subtitleText.setTextColor(textColor);
        }
    }

    private void bindMediaItem(ChatItemHolder holder, BoardComment comment, FeedRecord item) {
        this.bindMediaContent(holder, comment, item);
    }

    private void bindAttachmentAndText(ChatItemHolder holder, FeedRecord item, Context context) {
        this.bindHeaderSection(holder, item, context);
        this.bindInfoFooter(holder, item);
    }

    /**
     * A VCF that cannot be parsed falls back to view type 8. The full data change makes the list
     * rebind, so the item can get a holder for its new view type.
     */
    private void markVcfAsFile(FeedRecord item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.viewType = 8;
        this.notifyDataSetChanged();
    }

    private void updateStatusIcon(ChatItemHolder holder, Feed feed) {
        if (holder.lockIcon == null) return;
        if (feed == null) return;
        // The lock icon shows only for a visible item whose first page has type 20.
        if (this.isVisibleItem(feed)) {
            BinderPage binderPage = feed.getFirstPage();
            if (binderPage == null) {
                holder.lockIcon.setVisibility(View.GONE);
            } else {
                int pageType = binderPage.getPageType();
                if (pageType == 20) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
            }
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same fallback as markVcfAsFile: view type 8 and a full rebind.
     */
    private void markVcfAsFileRetry(FeedRecord item) {
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        item.viewType = 8;
        this.notifyDataSetChanged();
    }

    private void bindImage(ChatItemHolder holder, FeedRecord item) {
        this.bindImageContent(holder, item, false);
    }

    private static void bindImageDrawable(BinderPage page, ChatItemHolder holder, PositionComment comment) {
        Drawable drawable = FileRules.getFileIcon(page);
        // Page width and height are cast to int, which drops any fraction.
        holder.commentPreview.setPositionImage(BitmapUtils.drawableToBitmap(drawable), comment.getPositionCommentIndex(),
                (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
    }

    private void bindImageContent(ChatItemHolder holder, FeedRecord item, boolean padding) {
        Feed feed = item.getFeed();
        FlowItem flow = feed.getFlow();
        int bubbleSize = (int) context.getResources().getDimension(Placeholders.fileBubbleMinSize);
        if (flow != null && flow.isFlowTodo()) {
            if (holder.replyContainer != null) {
                int replyWidth = holder.nameTimeView.getRealWidth() + AndroidUtils.dpToPx(context, 40f);
                holder.replyContainer.setMinimumWidth(replyWidth > bubbleSize ? replyWidth : bubbleSize);
            }
        } else {
            holder.replyContainer.setMinimumWidth(bubbleSize);
        }
        View dView = holder.dueText;
        if (dView != null) {
            dView.setVisibility(View.GONE);
        }
        BinderPage binderPage2 = feed.getFirstPage();
        ImageView imageView = holder.typeIcon;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        // View type 22 shows the original signature file instead of the feed's file.
        Document2 document = item.getViewType() == 22 ?
                feed.getFeedOriginalSignatureFile() : feed.getFile();
        if (binderPage2 == null) {
            // With no page the placeholder is 1.2 times wider than high. For example, a 100px
            // minimum gives a 120 by 100 bubble.
            holder.replyContainer.setMinimumWidth((int) (bubbleSize * 1.2));
            holder.replyContainer.setMinimumHeight(bubbleSize);
            holder.playIcon.setVisibility(View.VISIBLE);
            // Replaces any image URL tag left on this view by an earlier bind.
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
            View v = holder.playIcon;
            if (v != null) {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
                layoutParams1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.playIcon.setLayoutParams(layoutParams1);
            }
            // The icon comes from the feed's file, else from the resource's file, else the default
            // file icon.
            Document3 msg = feed.getResource();
            if (document == null && msg != null) {
                document = msg.getResourceFile();
            }
            if (document != null) {
                int iconRes = IconUtils.getFileIconRes(document, true);
                holder.playIcon.setImageResource(iconRes);
            } else {
                holder.playIcon.setImageResource(DrawableIds.defaultFileIcon);
            }
        } else {
            holder.replyContainer.setMinimumWidth(bubbleSize);
            holder.replyContainer.setMinimumHeight(bubbleSize);
            holder.playIcon.setVisibility(View.VISIBLE);
            int pageCount = 0;
            if (document != null) {
                pageCount = document.getPageCount();
            }
            TextView dd = holder.dueText;
            // The page count label shows only for documents with more than one page.
            if (dd != null && pageCount > 1) {
                dd.setVisibility(View.VISIBLE);
                String pageCountText = AppContext.getString(StringRes.pageCount, pageCount);
                dd.setText(pageCountText);
            }
            Size pageSize = binderPage2.getSize();
            int w = pageSize.getWidth();
            int h = pageSize.getHeight();
            float scale = TempFiles.computeScale(w, h);
            int scaledW = (int) (w * scale);
            int scaledH = (int) (h * scale);
            int maxSize = context.getResources().getDimensionPixelSize(Placeholders.thumbnailMaxSize);
            // The scaled page size is capped at the thumbnail maximum. If either side scales to 0,
            // the box becomes a maxSize square. If one side is over the cap, the ratio is taken
            // from the unscaled w and h. For example, with maxSize 200 and a 400 by 100 page at
            // scale 1, the box becomes 200 by 50.
            if (scaledW == 0 || scaledH == 0) {
                scaledW = scaledH = maxSize;
            } else if (scaledW > maxSize || scaledH > maxSize) {
                // fit the longer side to the maximum size, keeping the aspect ratio
                if (scaledW > scaledH) {
                    // For example, with maxSize 200 and a 300 by 600 page, the else branch gives
                    // 100 by 200.
                    scaledH = (int) ((float) h / w * maxSize);
                    scaledW = maxSize;
                } else {
                    scaledW = (int) ((float) w / h * maxSize);
                    scaledH = maxSize;
                }
            }
            View pv = holder.playIcon;
            if (pv != null) {
                RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) pv.getLayoutParams();
                lp2.width = scaledW;
                lp2.height = scaledH;
                holder.playIcon.setLayoutParams(lp2);
            }
            bindPageImage(holder, padding, binderPage2, scaledW, scaledH);
        }
    }

    private static void bindImageUrl(ChatItemHolder holder, String url, PositionComment comment, BinderPage page) {
        holder.commentPreview.setPositionImageUrl(url, comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
    }

    private void applyTimeTextColor(FeedRecord item, ChatItemHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int bgColor = item.isMine() ? this.mActiveTextColor : this.headerColor;
        // Same color choice as applyIncomingTextColor, applied to the body text.
        if (bgColor == 0) return;
        holder.bodyText.setTextColor(bgColor);
    }

    private void dispatchEmailResource(FeedRecord item, Integer resId) {
        ActionListener listener;
        // Nothing is sent unless both the listener and the item are non-null.
        if (this.listener != null && item != null) {
            listener = ChatListViewAdapter.this.listener;
            listener.onItemAction(ActionType.EMAIL_RESOURCE, item, null, resId);
        }
    }

    private void bindFileAttachment(ChatItemHolder holder, FeedRecord item, Context context) {
        this.bindFlowHeader(holder, item);
        this.bindInfoFooter(holder, item);
    }

    private void dispatchEmailShare(FeedRecord item, Integer resId) {
        if (this.listener != null && item != null) {
            listener.onItemAction(ActionType.EMAIL_RESOURCE_SHARE, item, null, resId);
        }
    }

    private void bindSelectionIndicator(ChatItemHolder holder, FeedRecord item) {
        ImageView imageView = holder.commentIcon;
        if (imageView == null) return;
        Feed feed = item.getFeed();
        Board board = feed.getOwner();
        if (board == null) return;
        // Deleted users are removed through the iterator so the list can change during the walk.
        // The receipt then needs more than one remaining user.
        List<BoardUser> userList = board.getUsersFiltered(true);
        Iterator<BoardUser> iter = userList.iterator();
        while (iter.hasNext()) {
            BoardUser user = iter.next();
            if (user.isDeleted()) {
                iter.remove();
            }
        }
        // The read receipt shows only for your own messages in a group chat. Messages from others
        // leave the icon as it is.
        if (this.isGroupChatEnabled() && userList.size() > 1) {
            if (item.isMine()) {
                ImageView imageView2 = holder.commentIcon;
                if (imageView2 != null) {
                    imageView2.setVisibility(View.VISIBLE);
                    holder.commentIcon.setImageResource(DrawableIds.readReceiptIcon);
                    long groupUpdateTime = this.binder != null ? this.binder.getLastAccessedTime() : 0;
                    long msgTimestamp = feed.getCreatedTime();
                    // seen once the last access is later than the message
                    if (groupUpdateTime > msgTimestamp) {
                        holder.commentIcon.setColorFilter(colorFilter);
                    } else {
                        int color = ThemeColors.getThemeColor(context, ColorRes.unreadIndicatorColor, 0);
                        // A black multiplier zeroes the icon's red, green and blue, and the added
                        // color replaces them, so the whole icon is drawn in the unread color
                        // while its alpha is kept.
                        LightingColorFilter lightingColorFilter = new LightingColorFilter(Color.BLACK, color);
                        holder.commentIcon.setColorFilter(lightingColorFilter);
                    }
                }
            }
        } else {
            ImageView imageView3 = holder.commentIcon;
            if (imageView3 != null) {
                imageView3.setVisibility(View.GONE);
            }
        }
    }

    private void bindSenderName(final ChatItemHolder holder, BinderReference ref, boolean assigned, boolean mine) {
        if (ref == null) return;
        int lineColor = 0;
        // The name color depends on two flags: mine and assigned. If the chosen field is 0, a
        // fallback color is used.
        int nameColor = mine ? (assigned ? this.mineSubtitleColor : this.otherTintColor)
                : (assigned ? this.incomingSelfColor : this.incomingOtherColor);

        List<BaseObject> list = ref.getReferences();
        if (list != null && !list.isEmpty()) {
            // Only the first reference is labeled. A null or empty list leaves the body hidden and
            // the text as it was.
            BaseObject object = list.get(0);
            if (object != null) {
                String fileName = FileRules.getFileLabel(object);
                holder.bodyContainer.setVisibility(View.VISIBLE);
                holder.durationText.setText(fileName);
            }
        }

        TextView nameView;
        if (assigned) {
            holder.assigneeText.setVisibility(View.VISIBLE);
            nameView = holder.durationText;
            if (nameColor == 0) {
                lineColor = ThemeColors.getViewColor(nameView, ColorRes.assignedTextColor);
            } else {
                lineColor = nameColor;
            }
            nameView.setTextColor(lineColor);
        } else {
            holder.assigneeText.setVisibility(View.GONE);
            nameView = holder.durationText;
            if (nameColor == 0) {
                // When no name color is set, avatarSize is used as the text color.
                nameView.setTextColor(this.avatarSize);
            } else {
                nameView.setTextColor(nameColor);
            }
        }
    }

    private void bindImagePreview(ChatItemHolder holder, Document2 file, BinderPage page, boolean padding) {
        ImageView imageView = holder.typeIcon;
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        View v = holder.replyContainer;
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        // There are three cases. With no page the preview is hidden. A page of type 60 with no
        // thumbnail gets a wrap-content box and the no-thumbnail icon. Otherwise the box is sized
        // from the page.
        if (page == null) {
            View previewView = holder.replyContainer;
            if (previewView != null) {
                previewView.setVisibility(View.GONE);
            }
            holder.playIcon.setVisibility(View.GONE);
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
            if (holder.noteText != null) {
                holder.noteText.setVisibility(View.GONE);
            }
        } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
            ViewGroup.LayoutParams layoutParams = holder.replyContainer.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.replyContainer.setLayoutParams(layoutParams);
            holder.playIcon.setImageResource(DrawableIds.noThumbnailIcon);
            holder.playIcon.setTag(ViewIds2.imageUrlTag, "");
        } else {
            holder.playIcon.setVisibility(View.VISIBLE);

            int W = 0;
            int H = 0;
            {
                Size pageSize = page.getSize();
                int w = pageSize.getWidth();
                int h = pageSize.getHeight();
                float scale = TempFiles.computeFitScale(w, h);
                W = (int) (w * scale);
                H = (int) (h * scale);
            }
            // A page that scales to 0 on either side gets the default thumbnail size.
            if (W == 0 || H == 0) {
                W = context.getResources().getDimensionPixelSize(Placeholders.thumbnailDefaultWidth);
                H = context.getResources().getDimensionPixelSize(Placeholders.thumbnailDefaultHeight);
            }

            if (holder.replyContainer != null) {
                final int minWH = context.getResources().getDimensionPixelSize(Placeholders.thumbnailMinSize);
                {
                    ViewGroup.LayoutParams layoutParams2 = holder.replyContainer.getLayoutParams();
                    // Each side is raised to at least the minimum. For example, with a 48px
                    // minimum, 30 by 80 becomes 48 by 80.
                    layoutParams2.width = W < minWH ? minWH : W;
                    layoutParams2.height = H >= minWH ? H : minWH;
                    holder.replyContainer.setLayoutParams(layoutParams2);
                }
            }

            bindPageImage(holder, padding, page, W, H);
        }
    }

    private void clearAttachments(final ChatItemHolder holder) {
        if (holder != null) {
            if (holder.bodyContainer != null) {
                holder.bodyContainer.removeAllViews();
            }
        }
        if (holder != null) {
            // Only the first action view is hidden.
            if (holder.actionViews != null && holder.actionViews.length > 0) {
                holder.actionViews[0].setVisibility(View.GONE);
            }
        }
    }

    private void bindFileInfo(ChatItemHolder holder, FeedRecord item, boolean padding) {
        User page2;
        Feed feed = item.getFeed();
        BinderPage page = feed.getFirstPage();
        Document2 doc = feed.getFile();
        // The page comes from the feed's first page, else from the file's first page.
        if (page == null && doc != null) {
            page = doc.getFirstPage();
        }
        if (page != null) {
            page2 = page.getCreator();
        } else {
            page2 = null;
        }
        // If there is no page creator, the creator comes from the file's original resource.
        if (page2 == null && doc != null) {
            Document3 msg = doc.getOriginalResource();
            if (msg != null) {
                page2 = msg.getResource();
            }
        }
        TextView noteView = holder.noteText;
        if (noteView != null) {
            String name = DisplayNameUtils.getFullName(page2);
            // The "created by" note is hidden when the name is empty.
            holder.noteText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                String s3 = AppContext.getString(StringRes.createdBy, name);
                holder.noteText.setText(s3);
            }
        }
        this.bindImagePreview(holder, doc, page, padding);
    }

    private void bindTimeAndName(ChatItemHolder holder, FeedRecord item) {
        Feed feed = item.getFeed();
        Board board = feed.getOwner();
        BoardUser user = feed.getActor2();

        long updateTime = feed.getTimestamp();

        String name;
        // View type 10 shows the placeholder text, or the sender's email when that text is empty.
        if (item.getViewType() == 10) {
            name = item.getFeed().getPlaceholderText();
            if (TextUtils.isEmpty(name))
                name = item.getFeed().getSenderEmail();
        } else {
            // In an inbox board with a transaction-enabled actor, the local user's name override
            // is shown.
            if (board != null && board.isInbox() && user != null && user.isTransactionEnabled()) {
                name = MepCoreManager.getInstance().getPushManager().getLocalUser().getNameOverride();
            } else {
                name = TransactionMessages.getStatusText(feed);
            }
        }

        if (holder.nameTimeView != null) {
            // The width goes back to wrap content on every bind, so a reused holder does not keep
            // an earlier size.
            ViewGroup.LayoutParams layoutParams2 = holder.nameTimeView.getLayoutParams();
            layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.nameTimeView.setLayoutParams(layoutParams2);
            if (this.lineSpacing != 0) {
                holder.nameTimeView.setTimeTextColor(this.lineSpacing);
            }
            // The name shows only on others' messages where a header is due. Otherwise the name is
            // blank and the time has no " - " prefix.
            if (!item.isMine() && (this.shouldShowHeader(this.getPosition(item)))) {
                if (this.highlightColor != 0) {
                    holder.nameTimeView.setNameTextColor(this.highlightColor);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                if (holder.emailText != null && user != null && user.hasEmail()) {
                    holder.emailText.setVisibility(View.VISIBLE);
                }
                holder.nameTimeView.setNameAndTime(name, " - " + DateFormatter.format(updateTime));
            } else {
                View v = holder.emailText;
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
                holder.nameTimeView.setVisibility(View.VISIBLE);
                holder.nameTimeView.setNameAndTime("", DateFormatter.format(updateTime));
            }
        }
    }

    private void bindImageWithFile(ChatItemHolder holder, BinderPage page, PositionComment comment, FeedRecord item) {
        if (holder.typeIcon != null) {
            holder.typeIcon.setVisibility(View.GONE);
        }
        holder.commentPreview.setVisibility(View.VISIBLE);
        // The position comment preview and the reply container are used one at a time: showing
        // this one hides the other.
        holder.replyContainer.setVisibility(View.GONE);
        holder.commentPreview.setTag(item);
        bindImageFrame(holder, page, comment);
    }

    private void applyColorToPicker(FeedRecord item, AudioItemViewHolder holder) {
        if (item == null) return;
        if (holder == null) return;
        int durationColor = item.isMine() ?
                this.mActiveTextColor : this.headerColor;
        // Same color choice, applied to the audio duration. A value of 0 leaves the holder's color
        // as it is.
        if (durationColor == 0) return;
        holder.setDurationColor(durationColor);
    }

    private void bindTextContent(ChatItemHolder holder, String body) {
        if (holder.linkText != null) {
            if (!TextUtils.isEmpty(body)) {
                // Only "\n" is removed, so the link text reads as one line. The end ellipsis is
                // set in bindItemViews.
                body = body.replace("\n", "");
                holder.linkText.setText(body);
            } else {
                holder.linkText.setText("");
            }
        }
    }
}
