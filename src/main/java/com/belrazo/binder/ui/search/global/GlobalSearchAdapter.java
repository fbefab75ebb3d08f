/*
 * Shows global search results in a RecyclerView, with a header at position 0 (filter control and
 * result count) and each later position p showing items.get(p - 1). getItemViewType maps each
 * result's type string to a layout and onCreateViewHolder inflates it. onBindViewHolder then sends
 * the row to a per-type bind method, which fills whichever views that layout has and highlights
 * the keyword. Clicking a meeting session queries the meeting through joinMeet. Any other click
 * shows progress and fetches the binder, after which ItemOpenCallback calls back into the open
 * methods, which record the target with the GlobalSearchController taken from ObjectCache. Filter
 * state, keyword, listeners and the measured description width are shared by all rows.
 */
package com.belrazo.binder.ui.search.global;

import app.feed.decision.FeedTextFactory2;
import app.feed.decision.IconKind;

import app.workspace.MepCoreManager;

import app.chat.ChatImpl;
import app.chat.GlobalSearchController;
import app.chat.TodoImpl;

import app.core.InteractorFactory;
import app.core.ObjectCache;

import app.color.ThemeColors;

import app.interactor.ListItems;
import app.interactor.ResultCallback;

import app.model2.BaseObject;
import model.BinderComment;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Binder2;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;

import app.placeholder.ProjectActivity;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.PluralsRes;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import app.util2.ActivityAction;
import app.util2.ActivityWatcher;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.FilePermissions;
import app.util2.FileRules;
import app.util2.TimeFormatter;

import files.FileUtils;

import badge.BinderBadges;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.KeywordHighlighter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import app.model2.Feed;
import com.bumptech.glide.util.Util;
import core.AppContext;
import common.Logger;
import app.util.StringUtils;
import dialog.AlertDialogBuilder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag used by joinMeet and ItemOpenCallback.
     */
    static final String TAG = "i";
    /**
     * Width in pixels of the first description view measured on layout; it is 0 until then, and
     * while it is 0 file names are shown unshortened.
     */
    private int textWidth;
    private View.OnClickListener filterClickListener;
    /**
     * Header filter state set by setFilterState and setFilterTag; bindHeader reads it each time
     * the header is bound.
     */
    private boolean filterActive;
    private int filterCount;
    private String filterTag;
    private OnTransactionClickListener transactionClickListener;
    private String keyword;
    /**
     * Result rows, where adapter position p shows element p - 1 because the header takes position
     * 0. setItems replaces this reference with the caller's list, and addItems appends into it.
     */
    private List<ListItems.ListItem> items = new ArrayList<>();
    /**
     * Count shown in the header; only setItems sets it, from the list size, so rows appended by
     * addItems do not change it.
     */
    private int totalCount = 0;
    private Activity activity;
    /**
     * Looked up in ObjectCache and may be null, so every open method checks it and each of its
     * getters before recording anything.
     */
    private GlobalSearchController controller;
    private KeywordHighlighter highlighter;

    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        this.controller = (GlobalSearchController) ObjectCache.getInstance().get((String) null, "GlobalSearchController");
        this.highlighter = new KeywordHighlighter();
        // Dark-mode highlight colors are used only on API 29 or later with dark mode on; older
        // versions always get the light pair.
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(this.activity)) {
            this.highlighter.setBackgroundColor(activity.getResources().getColor(ColorRes2.highlight_background_dark)).setTextColor(-1);
        } else {
            this.highlighter.setBackgroundColor(activity.getResources().getColor(ColorRes2.highlight_background)).setTextColor(-16777216);
        }
    }

    /**
     * Dispatches the two types that share the file layout; any other type leaves the holder
     * unbound.
     */
    private void bindFileOrSignatureItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        if ("file".equals(listItem.getType())) {
            bindDocumentItem(itemViewHolder, listItem);
        } else if ("signature".equals(listItem.getType())) {
            bindSignatureItem(itemViewHolder, listItem);
        }
    }

    /**
     * Session rows show the start–end time range in the subtitle and a month and day badge taken
     * from the start time only, so a session ending on another day still shows its start date.
     */
    private void bindSessionItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        UserBinder userBinder = (UserBinder) listItem.getItem();
        long meetStartTime = BinderUtil.getMeetStartTime(userBinder);
        long meetEndTime = BinderUtil.getMeetEndTime(userBinder);
        // Only the time of day is formatted, combined with the flag from is24HourFormatFlag.
        String startTime = DateUtils.formatDateTime(this.activity, meetStartTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(this.activity));
        String endTime = DateUtils.formatDateTime(this.activity, meetEndTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.is24HourFormatFlag(this.activity));
        if (itemViewHolder.boardTitleView != null) {
            itemViewHolder.boardTitleView.setText(AppContext.getString(StringRes.session_time_range, startTime, endTime));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(meetStartTime);
        if (itemViewHolder.monthView != null) {
            // %tb gives the abbreviated month name and %td the two-digit day in the default
            // locale, so a start on the 5th shows 05.
            itemViewHolder.monthView.setText(String.format("%tb", calendar));
        }
        if (itemViewHolder.dayOfMonthView != null) {
            itemViewHolder.dayOfMonthView.setText(String.format("%td", calendar));
        }
        if (itemViewHolder.descriptionView != null) {
            this.highlighter.load(userBinder.getDisplayName(), this.keyword)
                    .into(itemViewHolder.descriptionView);
        }
    }

    /**
     * Comment rows show the chat title, the creator's avatar, the comment time, the creator's name
     * in the chat's context, and the comment text with the keyword highlighted.
     */
    private void bindCommentItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        BinderComment comment = (BinderComment) listItem.getItem();
        if (itemViewHolder.titleView != null) {
            itemViewHolder.titleView.setText(BinderUtil.getChatTitle(listItem.getBinderInfo()));
        }
        if (itemViewHolder.coverView != null) {
            ParticipantViewBinder.bindUser(itemViewHolder.coverView, comment.getCreator(), false);
        }
        if (itemViewHolder.boardTitleView != null) {
            itemViewHolder.boardTitleView.setText(TimeFormatter.formatCommentTime(comment.getTimestamp()));
        }
        if (itemViewHolder.nameView != null) {
            itemViewHolder.nameView.setText(DisplayNameUtils.getFullNameForContext(comment.getCreator(), listItem.getBinderInfo()));
        }
        if (itemViewHolder.contentView != null) {
            this.highlighter.load(comment.getText(), this.keyword)
                    .into(itemViewHolder.contentView);
        }
    }

    /**
     * Styles the filter control as active or inactive, then sets its tag and click listener and
     * writes the result count. filterView, filterContainer and filterCountView are used without
     * null checks, so the header layout must contain them.
     */
    private void bindHeader(HeaderViewHolder headerViewHolder) {
        if (this.filterActive) {
            TextView filterView = headerViewHolder.filterView;
            int activeColor = ColorRes.highlight_color;
            filterView.setTextColor(ThemeColors.getColor(filterView, activeColor));
            headerViewHolder.filterCountView.setTextColor(ThemeColors.getColor(headerViewHolder.filterView, activeColor));
            headerViewHolder.filterCountView.setVisibility(View.VISIBLE);
            headerViewHolder.filterCountView.setText("" + this.filterCount);
            // The active state keeps the label's existing end drawable and recolors it, whereas
            // the inactive branch replaces it with a new filter icon.
            Drawable[] compoundDrawables = headerViewHolder.filterView.getCompoundDrawables();
            Drawable background = AppContext.getDrawable(DrawableIds.filter_active_background);
            background.setColorFilter(new LightingColorFilter(-16777216, ThemeColors.getColor(headerViewHolder.filterView, activeColor)));
            headerViewHolder.filterContainer.setBackground(background);
            if (compoundDrawables != null) {
                // tint the trailing icon of the filter label
                Drawable endDrawable = compoundDrawables[2];
                if (endDrawable != null) {
                    int size = AppContext.getDimensionPixelSize(Placeholders.filter_icon_size);
                    // setCompoundDrawables draws with the drawable's own bounds, so the bounds are
                    // set before attaching it.
                    endDrawable.setBounds(0, 0, size, size);
                    endDrawable.setColorFilter(new LightingColorFilter(-16777216, ThemeColors.getColor(headerViewHolder.filterContainer, activeColor)));
                    headerViewHolder.filterView.setCompoundDrawables(null, null, endDrawable, null);
                }
            }
        } else {
            TextView filterView = headerViewHolder.filterView;
            int inactiveColor = ColorRes.secondary_text_color;
            int color = ThemeColors.getColor(filterView, inactiveColor);
            LightingColorFilter filter = new LightingColorFilter(-16777216, color);
            TextView labelView = headerViewHolder.filterView;
            labelView.setTextColor(ThemeColors.getColor(labelView, inactiveColor));
            Drawable icon = AppContext.getDrawable(DrawableIds.ic_filter);
            icon.setColorFilter(filter);
            int size = AppContext.getDimensionPixelSize(Placeholders.filter_icon_size);
            // Same bounds rule as in the active branch.
            icon.setBounds(0, 0, size, size);
            headerViewHolder.filterView.setCompoundDrawables(null, null, icon, null);
            // The count is hidden and the container background removed so that a rebound header
            // loses any earlier active styling.
            headerViewHolder.filterCountView.setVisibility(View.GONE);
            headerViewHolder.filterContainer.setBackground(null);
        }
        headerViewHolder.filterView.setTag(this.filterTag);
        headerViewHolder.filterView.setOnClickListener(this.filterClickListener);
        TextView resultCountView = headerViewHolder.resultCountView;
        if (resultCountView != null) {
            // Exactly one result uses the singular string. Every other count, 0 included, uses the
            // plural one, and counts above 20 show as 20+, so 35 gives 20+ and 7 gives 7.
            if (this.totalCount == 1) {
                resultCountView.setText(String.format(AppContext.getRawString(StringRes.one_result), "" + this.totalCount));
            } else {
                resultCountView.setText(String.format(AppContext.getRawString(StringRes.results_count), this.totalCount > 20 ? "20+" : "" + this.totalCount));
            }
        }
    }

    /**
     * Signature rows reuse the file layout but show a fixed signature icon at signature icon size
     * instead of a document thumbnail.
     */
    private void bindSignatureItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        Binder2 signatureFile = (Binder2) listItem.getItem();
        if (itemViewHolder.titleView != null) {
            itemViewHolder.titleView.setText(BinderUtil.getChatTitle(listItem.getBinderInfo()));
        }
        if (itemViewHolder.descriptionView != null) {
            this.highlighter.load(signatureFile.getName(), this.keyword)
                    .into(itemViewHolder.descriptionView);
        }
        if (itemViewHolder.boardTitleView != null) {
            itemViewHolder.boardTitleView.setText(DisplayNameUtils.getFullName(signatureFile.getCreator()) + " • " + TimeFormatter.formatCreatedTime(signatureFile.getCreatedTime()));
        }
        if (itemViewHolder.thumbnailView != null) {
            ViewGroup.LayoutParams layoutParams = itemViewHolder.thumbnailView.getLayoutParams();
            layoutParams.width = AppContext.getDimensionPixelSize(Placeholders.signature_icon_size);
            layoutParams.height = AppContext.getDimensionPixelSize(Placeholders.signature_icon_size);
            itemViewHolder.thumbnailView.setLayoutParams(layoutParams);
            // Clearing the tag and any pending Glide request on this recycled view stops an
            // earlier file thumbnail load from replacing the icon; loadThumbnail also compares the
            // tag with the document id before loading.
            itemViewHolder.thumbnailView.setTag(null);
            // Glide.with throws for a destroyed activity, so the clear is skipped in that case.
            if (!this.activity.isDestroyed()) {
                Glide.with(this.activity).clear(itemViewHolder.thumbnailView);
            }
            itemViewHolder.thumbnailView.setImageResource(DrawableIds.ic_signature);
            // The workflow indicator is shown only when the signature's board isTypeOne, and only
            // for layouts that have a thumbnail view, since this check sits inside that branch.
            Board board = new Board(signatureFile.getBinder());
            if (itemViewHolder.boardAvatarView != null) {
                itemViewHolder.boardAvatarView.setVisibility(board.isTypeOne() ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void bindTodoItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        TodoItem todoItem = (TodoItem) listItem.getItem();
        if (itemViewHolder.titleView != null) {
            itemViewHolder.titleView.setText(BinderUtil.getChatTitle(listItem.getBinderInfo()));
        }
        if (itemViewHolder.descriptionView != null) {
            this.highlighter.load(todoItem.getTitle(), this.keyword)
                    .into(itemViewHolder.descriptionView);
        }
        if (itemViewHolder.boardTitleView != null) {
            itemViewHolder.boardTitleView.setText(DisplayNameUtils.getFullName(todoItem.getCreator()) + " • " + TimeFormatter.formatCreatedTime(todoItem.getCreatedTime()));
        }
        Board board = new Board(todoItem.getBinder());
        if (itemViewHolder.boardAvatarView != null) {
            itemViewHolder.boardAvatarView.setVisibility(board.isTypeOne() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Transaction rows put the creator and time in contentView rather than in the subtitle that
     * the other types use.
     */
    private void bindTransactionItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        Transaction transaction = (Transaction) listItem.getItem();
        if (itemViewHolder.actionIconView != null) {
            // Integration transactions get their icon from FeedTextFactory2; all others use a
            // fixed resource chosen by BinderActionUtil.
            if (FeedTextFactory2.isIntegration(transaction)) {
                FeedTextFactory2.showIcon(this.activity, transaction, itemViewHolder.actionIconView, IconKind.ACTION_ICON);
            } else {
                itemViewHolder.actionIconView.setImageResource(BinderActionUtil.getTransactionTitleRes(transaction));
            }
        }
        if (itemViewHolder.titleView != null) {
            itemViewHolder.titleView.setText(BinderUtil.getChatTitle(listItem.getBinderInfo()));
        }
        if (itemViewHolder.descriptionView != null) {
            this.highlighter.load(transaction.getTitle(), this.keyword)
                    .into(itemViewHolder.descriptionView);
        }
        if (itemViewHolder.contentView != null) {
            itemViewHolder.contentView.setText(DisplayNameUtils.getFullName(transaction.getCreator()) + " • " + TimeFormatter.formatCreatedTime(transaction.getCreatedTime()));
        }
        Board board = new Board(transaction.getBinder());
        if (itemViewHolder.boardAvatarView != null) {
            itemViewHolder.boardAvatarView.setVisibility(board.isTypeOne() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rows for a whole binder show its cover, a badge when BinderBadges reports one, the
     * highlighted binder name, and the member count with the creation time.
     */
    private void bindUserBoardItem(ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        UserBinder userBinder = (UserBinder) listItem.getItem();
        if (itemViewHolder.userBoardCoverView != null) {
            ParticipantViewBinder.bindBinder(itemViewHolder.userBoardCoverView, userBinder);
        }
        if (itemViewHolder.userBoardBadgeView != null) {
            itemViewHolder.userBoardBadgeView.setVisibility(BinderBadges.hasBadge(userBinder) ? View.VISIBLE : View.GONE);
        }
        if (itemViewHolder.userBoardNameView != null) {
            this.highlighter.load(BinderUtil.getBinderName(userBinder), this.keyword)
                    .into(itemViewHolder.userBoardNameView);
        }
        if (itemViewHolder.userBoardInfoView != null) {
            // The member count is passed twice, once to pick the plural form and once as the
            // format argument.
            String info = AppContext.getQuantityString(PluralsRes.member_count, userBinder.getMemberCount(), userBinder.getMemberCount()) + " • " + AppContext.getString(StringRes.time_label, TimeFormatter.formatCreatedTime(userBinder.getCreatedTime()));
            itemViewHolder.userBoardInfoView.setText(info);
        }
    }

    /**
     * Records the chat to open with the controller's feeds, then records the item with the
     * controller's binders.
     */
    final void openItem(UserBinder userBinder, ListItems.ListItem listItem, String type) {
        if (this.controller != null && this.controller.getFeeds() != null) {
            // only regular binders keep the position for files
            boolean withPosition = !userBinder.isBoardType100() && "file".equals(type);
            this.controller.getFeeds().record(null, new Feed(new ChatImpl(userBinder), withPosition ? String.valueOf(listItem.getPosition()) : "0"));
        }
        new Board().setBoardId(listItem.getId());
        BaseObject item = listItem.getItem();
        if ("signature".equals(type)) {
            item.setBoardId(listItem.getId());
        }
        if (this.controller != null && this.controller.getBinders() != null) {
            this.controller.getBinders().record(null, (Document2) item);
        }
    }

    /**
     * Meeting rows do not fetch the binder. The meeting is queried by session key and row id, and
     * it opens only if the returned binder has a participant who is the signed-in user. A null
     * result, no such participant, or an error shows the error dialog.
     */
    private void joinMeet(ListItems.ListItem listItem) {
        InteractorFactory.getInstance().createTeamInteractor().queryMeet(((UserBinder) listItem.getItem()).getMeetSessionKey(), listItem.getId(), (String) null, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                boolean hasEnabledParticipant = false;
                if (userBinder != null) {
                    Iterator<BoardUser> iterator = userBinder.getParticipants().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().isSignedInUser()) {
                            hasEnabledParticipant = true;
                            break;
                        }
                    }
                }
                if (userBinder != null && hasEnabledParticipant) {
                    if (GlobalSearchAdapter.this.controller != null && GlobalSearchAdapter.this.controller.getUserBinders() != null) {
                        GlobalSearchAdapter.this.controller.getUserBinders().record(null, userBinder);
                    }
                    // Returning here means the error dialog below is reached only on the failure
                    // paths.
                    return;
                }
                GlobalSearchAdapter.this.showErrorDialog();
            }

            @Override
            public void onError(int errorCode, String message) {
                GlobalSearchAdapter.this.showErrorDialog();
                Logger.d(GlobalSearchAdapter.TAG, "queryMeet errorCode==" + errorCode + " ,message==" + message);
            }
        });
    }

    /**
     * Comments always pass the row position, whatever the binder type.
     */
    final void openComment(UserBinder userBinder, ListItems.ListItem listItem) {
        if (this.controller != null && this.controller.getFeeds() != null) {
            this.controller.getFeeds().record(null, new Feed(new ChatImpl(userBinder), String.valueOf(listItem.getPosition())));
        }
    }

    final void openTodo(UserBinder userBinder, ListItems.ListItem listItem) {
        if (this.controller != null && this.controller.getFeeds() != null) {
            this.controller.getFeeds().record(null, new Feed(new ChatImpl(userBinder), userBinder.isBoardType100() ? "0" : String.valueOf(listItem.getPosition())));
        }
        if (this.controller != null && this.controller.getTodos() != null) {
            this.controller.getTodos().record(null, new TodoImpl((TodoItem) listItem.getItem()));
        }
    }

    /**
     * Transactions pass an empty string, not "0", in type-100 binders. The transaction is not
     * opened here; instead a watcher action waits for the next chat or project activity.
     */
    final void openTransaction(final UserBinder userBinder, final ListItems.ListItem listItem) {
        if (this.controller != null && this.controller.getFeeds() != null) {
            this.controller.getFeeds().record(null, new Feed(new ChatImpl(userBinder), userBinder.isBoardType100() ? "" : String.valueOf(listItem.getPosition())));
        }
        // hand the transaction over once the chat screen is shown
        ActivityWatcher.getInstance().add(new ActivityAction() {
            @Override
            public boolean matches(Activity activity) {
                return (activity instanceof OpenChat.ChatActivity) || (activity instanceof ProjectActivity);
            }

            @Override
            public void run(Activity activity) {
                // The listener is read when the action runs, not when it is registered, so a
                // listener set after the click is still used; with none set, the action does
                // nothing.
                if (GlobalSearchAdapter.this.transactionClickListener != null) {
                    Transaction transaction = (Transaction) listItem.getItem();
                    // Stamps the binder's board id onto the transaction before handing it on.
                    transaction.setBoardId(userBinder.getBoardId());
                    GlobalSearchAdapter.this.transactionClickListener.onTransactionClick(transaction);
                }
            }
        });
    }

    /**
     * Returns how many characters of text fit on the first line at the given width with the given paint.
     * Returns 0 for null or empty text.
     */
    private int measureLineEnd(String text, TextPaint textPaint, int width) {
        if (StringUtils.isEmpty(text)) {
            return 0;
        }
        return new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false).getLineEnd(0);
    }

    /**
     * The same four comment types that getItemViewType maps to view type 1.
     */
    static boolean isCommentType(String type) {
        return "comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type);
    }

    /**
     * Session rows open through joinMeet without a progress indicator. All other rows show
     * progress, fetch the binder by row id, and leave hiding the progress to ItemOpenCallback.
     */
    private void onItemClick(String type, ListItems.ListItem listItem, View view) {
        if ("session".equals(type)) {
            joinMeet(listItem);
        } else {
            ProgressHelper.showProgress(this.activity);
            MepCoreManager.getInstance().getConversationManager().fetchBinder(listItem.getId(), new ItemOpenCallback(this, type, listItem));
        }
    }

    /**
     * Only a call made while textWidth is 0 records the width, and it then rebinds every row so
     * setEllipsizedText can shorten names. If the view measured 0, textWidth stays 0 and a later
     * layout tries again.
     */
    private void onTextWidthReady(ItemViewHolder itemViewHolder) {
        if (this.textWidth == 0) {
            this.textWidth = itemViewHolder.descriptionView.getWidth();
            notifyDataSetChanged();
        }
    }

    /**
     * Loads the first page's thumbnail only if the view's tag still holds this document's id, so a
     * recycled row now showing another item ignores the result. The extension-based file icon
     * serves as both placeholder and error image.
     */
    private void loadThumbnail(ItemViewHolder itemViewHolder, Document2 document2) {
        if (document2.getId().equals(itemViewHolder.thumbnailView.getTag())) {
            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
            options.placeholder(FilePermissions.getFileIcon(FileUtils.getExtension(document2.getName())))
                    .error(FilePermissions.getFileIcon(FileUtils.getExtension(document2.getName())))
                    .transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(Placeholders.thumbnail_corner_radius)));
            if (!this.activity.isDestroyed()) {
                Glide.with(this.activity).load(document2.getFirstPage() != null ? document2.getFirstPage().getThumbnailPath() : "")
                        .apply(options)
                        .into(itemViewHolder.thumbnailView);
            }
        }
    }

    /**
     * When the first page exists but has no thumbnail path yet, this shows the file icon at once,
     * asks the page to ensure its thumbnail path, and loads again when that succeeds or fails.
     * Otherwise it loads directly.
     */
    private void loadThumbnailWhenReady(final ItemViewHolder itemViewHolder, final Document2 document2) {
        BinderPage page = document2.getFirstPage();
        if (StringUtils.isEmpty(page != null ? page.getThumbnailPath() : "") && page != null) {
            loadThumbnail(itemViewHolder, document2);
            page.ensureThumbnailPath(new BaseObject.Callback() {
                @Override
                public void onSuccess(String key, String value) {
                    GlobalSearchAdapter.this.loadThumbnail(itemViewHolder, document2);
                }

                @Override
                public void onProgress(String key, long progress, long total) {
                }

                @Override
                public void onError(String key, int errorCode, String errorMessage) {
                    GlobalSearchAdapter.this.loadThumbnail(itemViewHolder, document2);
                }
            });
        } else {
            loadThumbnail(itemViewHolder, document2);
        }
    }

    /**
     * Loads the first page's own file from FileRules.getPagePath and adds that path to Glide's
     * cache key, so a changed path is not served from the old cache entry. bindDocumentItem calls
     * this only when the first page exists.
     */
    private void loadPageThumbnail(ItemViewHolder itemViewHolder, Document2 document2) {
        if (itemViewHolder.thumbnailView.getTag().equals(document2.getId())) {
            com.bumptech.glide.request.BaseRequestOptions<com.bumptech.glide.request.RequestOptions> options = new com.bumptech.glide.request.RequestOptions();
            options.transform(new RoundedCornersTransform(AppContext.getDimensionPixelSize(Placeholders.thumbnail_corner_radius)))
                    .signature(new com.bumptech.glide.signature.ObjectKey(FileRules.getPagePath(document2.getFirstPage())));
            if (!this.activity.isDestroyed()) {
                Glide.with(this.activity)
                        .load(FileRules.getPagePath(document2.getFirstPage()))
                        .apply(options)
                        .skipMemoryCache(false)
                        .into(itemViewHolder.thumbnailView);
            }
        }
    }

    /**
     * Shows the file name with the keyword highlighted. When the name does not fit on one line of
     * textWidth, the end of the name is cut and the extension is kept.
     */
    private void setEllipsizedText(TextView textView, Document2 document2) {
        String name = document2.getName();
        if (name == null) {
            name = "";
        }
        if (this.textWidth != 0) {
            int lineEnd = measureLineEnd(name, textView.getPaint(), this.textWidth);
            // Nothing is shortened when the whole name fits on the first line.
            if (name.length() > lineEnd) {
                // keep the extension visible after the ellipsis
                String key = FileUtils.getExtension(document2.getName());
                // Extension length plus one for its dot, or 0 when the name has no extension.
                int length = StringUtils.isEmpty(key) ? 0 : key.length() + 1;
                // Leaves room for the three dots, the dot and the key. Example: lineEnd 20 and key
                // "pdf" give i = 20 - 3 - 4 = 13, so the first 13 characters are followed by "..."
                // and ".pdf". If i is 0 or less, the name stays whole.
                int i = (lineEnd - 3) - length;
                if (i > 0) {
                    name = name.substring(0, i) + "..." + (!StringUtils.isEmpty(key) ? "." + key : "");
                }
            }
        }
        this.highlighter.load(name, this.keyword)
                .into(textView);
    }

    /**
     * Shared by all failure paths: a null or failed binder fetch, and a meeting that cannot be
     * joined.
     */
    final void showErrorDialog() {
        new AlertDialogBuilder(this.activity)
                .setTitle(StringRes.error_title)
                .setMessage(StringRes.error_message)
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    /**
     * The listener is replaced on every bind, so a recycled holder opens its current row.
     */
    private void setItemClickListener(RecyclerView.ViewHolder viewHolder, final String type, final ListItems.ListItem listItem) {
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                GlobalSearchAdapter.this.onItemClick(type, listItem, view);
            }
        });
    }

    /**
     * File rows show the chat title, the shortened name, the creator and time, and a thumbnail;
     * the workflow indicator is always hidden.
     */
    private void bindDocumentItem(final ItemViewHolder itemViewHolder, ListItems.ListItem listItem) {
        Document2 document2 = (Document2) listItem.getItem();
        if (itemViewHolder.titleView != null) {
            itemViewHolder.titleView.setText(BinderUtil.getChatTitle(listItem.getBinderInfo()));
        }
        if (itemViewHolder.descriptionView != null) {
            // A one-shot layout listener reports the description width to onTextWidthReady. The
            // text is set right away, unshortened if no width is known yet.
            itemViewHolder.descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    itemViewHolder.descriptionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    GlobalSearchAdapter.this.onTextWidthReady(itemViewHolder);
                }
            });
            setEllipsizedText(itemViewHolder.descriptionView, document2);
        }
        if (itemViewHolder.boardTitleView != null) {
            itemViewHolder.boardTitleView.setText(DisplayNameUtils.getFullNameForContext(document2.getCreator(), listItem.getBinderInfo()) + " • " + TimeFormatter.formatCreatedTime(document2.getCreatedTime()));
        }
        if (itemViewHolder.thumbnailView != null) {
            ViewGroup.LayoutParams layoutParams = itemViewHolder.thumbnailView.getLayoutParams();
            layoutParams.width = AppContext.getDimensionPixelSize(Placeholders.file_thumbnail_size);
            layoutParams.height = AppContext.getDimensionPixelSize(Placeholders.file_thumbnail_size);
            itemViewHolder.thumbnailView.setLayoutParams(layoutParams);
            // The tag marks which document this view belongs to; loadThumbnail and
            // loadPageThumbnail compare it before loading.
            itemViewHolder.thumbnailView.setTag(document2.getId());
            // A first page with no thumbnail path and page type 0 is loaded from its page file;
            // every other case goes through loadThumbnailWhenReady.
            if (document2.getFirstPage() != null && StringUtils.isEmpty(document2.getFirstPage().getThumbnailPath()) && document2.getFirstPage().getPageType() == 0) {
                loadPageThumbnail(itemViewHolder, document2);
            } else {
                loadThumbnailWhenReady(itemViewHolder, document2);
            }
        }
        if (itemViewHolder.boardAvatarView != null) {
            itemViewHolder.boardAvatarView.setVisibility(View.GONE);
        }
    }

    public void setTransactionClickListener(OnTransactionClickListener listener) {
        this.transactionClickListener = listener;
    }

    /**
     * Notifies only position 0, so just the header is rebound.
     */
    public void setFilterState(boolean active, int count) {
        this.filterActive = active;
        this.filterCount = count;
        notifyItemRangeChanged(0, 1);
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    /**
     * Replaces the list, resets the header count to its size and rebinds everything.
     */
    public void setItems(List<ListItems.ListItem> list) {
        this.items = list;
        this.totalCount = list.size();
        notifyDataSetChanged();
    }

    /**
     * Does not refresh rows; the new keyword is highlighted at the next bind.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setFilterClickListener(View.OnClickListener listener) {
        this.filterClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // one extra row for the header
        return this.items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        String type = this.items.get(position - 1).getType();
        if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
            return 1;
        }
        if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
            return 2;
        }
        if ("todo".equals(type)) {
            return 3;
        }
        if ("session".equals(type)) {
            return 4;
        }
        if ("transaction".equals(type)) {
            return 5;
        }
        if ("user_board".equals(type)) {
            return 6;
        }
        return 1;
    }

    /**
     * Dispatches on the type string again rather than on the view type, so a folder, or any type
     * not listed, binds no content but still gets the click listener.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            bindHeader(headerViewHolder);
        } else if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
            ListItems.ListItem listItem = this.items.get(position - 1);
            String type = listItem.getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                bindCommentItem(itemViewHolder, listItem);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileOrSignatureItem(itemViewHolder, listItem);
            } else if ("todo".equals(type)) {
                bindTodoItem(itemViewHolder, listItem);
            } else if ("session".equals(type)) {
                bindSessionItem(itemViewHolder, listItem);
            } else if ("transaction".equals(type)) {
                bindTransactionItem(itemViewHolder, listItem);
            } else if ("user_board".equals(type)) {
                bindUserBoardItem(itemViewHolder, listItem);
            }
            setItemClickListener(viewHolder, type, listItem);
        }
    }

    /**
     * The header type builds a HeaderViewHolder; every other type builds an ItemViewHolder around
     * its layout, with unknown types using the comment layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 0) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_header, viewGroup, false));
        }
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_comment_item, viewGroup, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_file_item, viewGroup, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_todo_item, viewGroup, false);
        } else if (viewType == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_session_item, viewGroup, false);
        } else if (viewType == 5) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_transaction_item, viewGroup, false);
        } else if (viewType == 6) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_user_board_item, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.search_comment_item, viewGroup, false);
        }
        return new ItemViewHolder(view);
    }

    /**
     * Appends into the list from the last setItems call and rebinds all rows; totalCount is left
     * unchanged.
     */
    public void addItems(List<ListItems.ListItem> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * One holder class serves all item layouts. Each field is null when its layout lacks that id,
     * which is why the bind methods check each view before using it.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MXCoverView coverView;
        TextView nameView;
        TextView boardTitleView;
        TextView contentView;
        ImageView thumbnailView;
        TextView descriptionView;
        View dateBackgroundView;
        TextView monthView;
        TextView dayOfMonthView;
        ImageView actionIconView;
        WorkFlowIndicator boardAvatarView;
        MXCoverView userBoardCoverView;
        AppCompatImageView userBoardBadgeView;
        TextView userBoardNameView;
        TextView userBoardInfoView;

        public ItemViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(ViewIds2.title);
            coverView = (MXCoverView) view.findViewById(ViewIds2.cover);
            nameView = (TextView) view.findViewById(ViewIds2.name);
            boardTitleView = (TextView) view.findViewById(ViewIds2.subtitle);
            contentView = (TextView) view.findViewById(ViewIds2.content);
            thumbnailView = (ImageView) view.findViewById(ViewIds2.thumbnail);
            descriptionView = (TextView) view.findViewById(ViewIds2.description);
            View dateBackground = view.findViewById(ViewIds2.date_background);
            dateBackgroundView = dateBackground;
            // The date badge background is tinted with the theme highlight color once, when the
            // holder is created.
            if (dateBackground != null) {
                dateBackground.getBackground().setColorFilter(new LightingColorFilter(-16777216, ThemeColors.getColor(dateBackgroundView, ColorRes.highlight_color)));
            }
            monthView = (TextView) view.findViewById(ViewIds2.month);
            dayOfMonthView = (TextView) view.findViewById(ViewIds2.day);
            actionIconView = (ImageView) view.findViewById(ViewIds2.action_icon);
            boardAvatarView = (WorkFlowIndicator) view.findViewById(ViewIds2.workflow_indicator);
            userBoardCoverView = (MXCoverView) view.findViewById(ViewIds2.user_board_cover);
            userBoardBadgeView = (AppCompatImageView) view.findViewById(ViewIds2.user_board_badge);
            userBoardNameView = (TextView) view.findViewById(ViewIds2.user_board_name);
            userBoardInfoView = (TextView) view.findViewById(ViewIds2.user_board_info);
        }
    }

    /**
     * Receives a transaction, with its board id set, after the chat or project screen opened by
     * openTransaction appears.
     */
    interface OnTransactionClickListener {
        void onTransactionClick(Transaction transaction);
    }

    /**
     * Header views; resultCountView may be absent, while bindHeader uses the other three
     * unchecked.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView filterView;
        ConstraintLayout filterContainer;
        TextView filterCountView;
        TextView resultCountView;

        public HeaderViewHolder(View view) {
            super(view);
            filterView = (TextView) view.findViewById(ViewIds2.filter);
            filterContainer = (ConstraintLayout) view.findViewById(ViewIds2.filter_container);
            filterCountView = (TextView) view.findViewById(ViewIds2.filter_count);
            resultCountView = (TextView) view.findViewById(ViewIds2.result_count);
        }
    }

    /**
     * Glide transformation that center-crops to the target size and then rounds the corners by
     * radius.
     */
    class RoundedCornersTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final byte[] idBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(com.bumptech.glide.load.Key.CHARSET);
        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        /**
         * The disk cache key combines a fixed id string with the radius as four big-endian bytes,
         * so thumbnails cached at one radius are not reused for another.
         */
        @Override
        public void updateDiskCacheKey(MessageDigest digest) {
            digest.update(idBytes);
            digest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bitmap, int width, int height) {
            return com.bumptech.glide.load.resource.bitmap.TransformationUtils.roundedCorners(pool, com.bumptech.glide.load.resource.bitmap.TransformationUtils.centerCrop(pool, bitmap, width, height), radius);
        }

        /**
         * Two transforms are equal when their radii match, and hashCode also depends only on
         * radius, which keeps the two consistent for Glide's cache keys.
         */
        @Override
        public boolean equals(Object o) {
            boolean isSame = false;
            if (o instanceof RoundedCornersTransform) {
                RoundedCornersTransform other = (RoundedCornersTransform) o;
                if (radius == other.radius) {
                    isSame = true;
                }
            }
            return isSame;
        }

        @Override
        public int hashCode() {
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }
}
