package com.belrazo.binder.ui.chat;

import chatconfig.ChatListener;

import adapter.BaseRecyclerAdapter;
import adapter.ItemClickEvent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import app.res.FeatureFlags;
import app.res.DrawableIds;
import app.res.ViewIds2;
import app.res.StringRes;
import app.feed.decision.FeedTextFactory2;
import app.feed.decision.ActionTypeFactory;
import app.feed.decision.IconKind;
import app.workspace.MepCoreManager;
import feature.FeatureToggles;
import core.AppContext;
import app.interactor.AppSession;
import app.util2.BinderActionUtil;
import app.util2.TransactionMessages;
import app.util2.ImageLoader;
import app.util2.TimeFormatter;
import app.util2.DateFormatter;
import app.util2.DisplayNameUtils;
import app.util2.FileRules;
import util.LaunchWebAppCallback;
import app.model2.User;
import app.model2.BaseObject;
import app.model2.Feed;
import model.Binder2;
import app.model2.PositionComment;
import app.model2.UserBinder;
import app.model2.Document3;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.FlowItem;
import model.FlowComment;
import app.model2.BoardUser;
import model.Transaction;
import contact.FeedRecord;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import callback.CallbackResult;
import java.util.HashMap;
import java.util.List;

/**
 * Binds FeedRecord rows of the chat list and serves as the click and long-click listener for its
 * own item views. Holders are recycled, so each bind step either sets a field or leaves the
 * earlier row's value in place.
 */
public class ChatListViewAdapter extends BaseRecyclerAdapter<FeedRecord> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Color and spacing fields start at 0 until assigned. A 0 color is fully transparent, so it
     * should not be used before it is set.
     */
    private int mActiveTextColor = 0;
    private int incomingSelfColor = 0;
    private int incomingOtherColor = 0;
    private int fileColor2 = 0;
    private int lineSpacing = 0;
    private int highlightColor = 0;
    private BitmapDrawable cachedDrawable1;
    private Bitmap cachedBitmap3;
    private Bitmap cachedBitmap4;
    private BitmapDrawable bubbleDrawable;
    private BitmapDrawable actionDrawable;
    private boolean highlighted = false;
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    private Context context;

    /**
     * Receives item actions from the adapter. While no listener is set, taps that route through it
     * are dropped.
     */
    public interface ActionListener {

        void onActionWithList(Feed feed, String action, List<String> itemIds);

        void onActionWithFlag(Feed feed, String action, boolean flagEnabled);

        void onAction(Feed feed);

        void onItemAction(ActionType action, FeedRecord item, View v, Object tag);
    }

    private ActionListener listener;
    protected ChatBinderData binderData;
    private ChatListener dateFormatter;

    /**
     * Does nothing for a null item or an empty file list. In the empty case, file views from a
     * previously bound row stay as they were.
     */
    private void bindFileList(FeedRecord item, ChatItemViewHolder data) {
        if (item == null) {
            return;
        }
        List<Document3> files = item.getFeedInfo().getFiles();
        if (files != null && !files.isEmpty()) {
            // Clears the container before adding, so rebinding a recycled holder does not append a
            // second copy of the file views.
            clearFileViews(data);
            item.setFilesShown(true);
            for (int i = 0; i < files.size(); i++) {
                addFileView(data.fileContainer, files.get(i), item, i);
            }
            if (data != null) {
                View[] dividers = data.fileDividers;
                if (dividers != null && dividers.length > 0) {
                    // Only the first divider is made visible here, and the others keep their
                    // current state.
                    dividers[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Later sources override earlier ones: the feature toggle, then the ChatListener, then the
     * user profile. When a profile exists, its chat flag alone decides the interaction part.
     */
    private boolean canInteract () {
        boolean enableInteract = FeatureToggles.getInstance().isEnabled(FeatureFlags.chat_interaction_enabled);
        ChatListener cp = this.dateFormatter;
        if (cp != null) {
            enableInteract = cp.isInteractionEnabled();
        }
        if (AppSession.getInstance().getUserProfile() != null) {
            enableInteract = AppSession.getInstance().getUserProfile().isChatEnabled();
        }
        // With no session manager, access counts as allowed. A highlighted state blocks
        // interaction regardless of the other checks.
        boolean sessionAccessAllowed = true;
        if (MepCoreManager.getInstance().getSessionManager() != null) {
            sessionAccessAllowed = MepCoreManager.getInstance().getSessionManager().isAccessAllowed();
        }
        return enableInteract && sessionAccessAllowed && !highlighted;
    }

    /**
     * Shows a file or page that a flow item refers to, with an "uploaded by" note. Returns early
     * for a null item or when there is no flow item.
     */
    private void setFlowBaseFileForNote(ChatItemViewHolder data, FeedRecord item, Context context) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }

        String questionText = "";
        Document2 doc = null;
        BinderPage page = null;
        User owner = null;
        BaseObject poster = flow.getBaseObject();
        if (poster instanceof Document2) {
            doc = (Document2) poster;
            page = doc.getFirstPage();
            questionText = doc.getName();
        } else if (poster instanceof BinderPage) {
            page = (BinderPage) poster;
            doc = page.getFile();
            questionText = doc.getName();
        }
        // The owner is the page creator first. When the page has no creator, it falls back to the
        // uploader of the document's source file.
        if (page != null) {
            owner = page.getCreator();
        }
        if (owner == null && doc != null) {
            Document3 doc3 = doc.getSourceFile();
            if (doc3 != null) {
                owner = doc3.getUploader();
            }
        } else if (doc == null) {
            // Only logs here. Binding continues with whatever text and null values were collected.
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }
        // questionText stays empty when the flow object is neither a Document2 nor a BinderPage.
        bindTextContent(data, questionText);

        if (data.noteText != null) {
            String name = DisplayNameUtils.getDisplayName(owner);
            // The note is hidden when no display name resolves, so a recycled holder does not show
            // a stale uploader.
            data.noteText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                data.noteText.setText(AppContext.getFormattedString(StringRes.uploaded_by_format, name));
            }
        }
        bindImagePreview(data, doc, page, true);
    }

    /**
     * Requires a non-null page. The width and height size both the placeholder and the thumbnail
     * request.
     */
    private static void bindPageImage(ChatItemViewHolder data, boolean isFlow, BinderPage page, int width, int height) {
        if (isFlow && page.isMediaPage()) {
            // Large media is not loaded automatically unless on Wi-Fi or already downloaded.
            if (!AndroidUtils.isOnWifi() && !page.isDownloaded() && page.getMediaFile() != null && page.getMediaFile().getFileSize() > 1024 * 1024 * 2) {
                if (data.typeIcon != null) {
                    data.typeIcon.setVisibility(View.VISIBLE);
                    // Tags the icon with the page and its target image view, so a later tap can
                    // start the deferred load without looking either up again.
                    data.typeIcon.setTag(ViewIds2.tag_page, page);
                    data.typeIcon.setTag(ViewIds2.tag_image_view, data.playIcon);
                }
            } else {
                if (data.typeIcon != null) {
                    data.typeIcon.setVisibility(View.GONE);
                }
                // The placeholder is drawn at the requested size until the page image arrives, so
                // the row keeps its dimensions while loading.
                Drawable d = FileRules.createPlaceholder(width, height);
                FileRules.loadPageImage(page, data.playIcon, d);
            }
        } else {
            ImageLoader.loadPageThumbnail(page, data.playIcon, width, height);
        }
    }

    private void onEmailResourceClick(FeedRecord item, int index, View v) {
        dispatchEmailResource(item, index);
    }

    /**
     * Handles a position comment on a page. Text is bound only when the comment has any, and the
     * image is bound only when the page exists and is not deleted.
     */
    private void setFlowBaseFileForPositionComment(ChatItemViewHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        // Also handle position comments on page.
        BaseObject poster = flow.getBaseObject();
        if (poster instanceof PositionComment) {
            PositionComment comment = (PositionComment) poster;
            BinderPage page = comment.getPage();
            String questionText = LaunchWebAppCallback.getCommentText(comment);
            if (!TextUtils.isEmpty(questionText)) {
                bindTextContent(data, questionText);
            }
            if (page != null && !page.isDeleted()) {
                bindImageWithFile(data, page, comment, item);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    /**
     * View.post queues the binding on the UI thread to run after the current pass. The lambdas
     * capture page, holder and comment as they are at this call.
     */
    private void showPositionPreview(ChatItemViewHolder holder, BinderPage page, PositionComment comment) {
        if (page != null && !page.isDeleted()) {
            final String imageUrl = page.getThumbnailUrl();
            // With no thumbnail URL, the preview is drawn from the page itself rather than
            // fetched.
            if (TextUtils.isEmpty(imageUrl)) {
                holder.previewView.post(() -> bindImageDrawable(page, holder, comment));
            } else {
                holder.previewView.post(() -> {
                    bindImageUrl(holder, imageUrl, comment, page);
                });
            }
        } else {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
        }
    }

    private void onEmailShareClick(FeedRecord item, int index, View v) {
        dispatchEmailShare(item, index);
    }

    /**
     * Only a UserBinder flow object is shown. Any other type, or a null item or flow, leaves the
     * holder unchanged.
     */
    private void setFlowBaseFileForMeetStart(ChatItemViewHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }

        BaseObject poster = flow.getBaseObject();
        UserBinder userBinder = null;
        if (poster instanceof UserBinder) {
            userBinder = (UserBinder) poster;
        }
        if (userBinder == null) {
            return;
        }

        String summary = userBinder.getTopic();
        // With an empty topic, linkText is not touched and keeps any earlier text.
        if (!TextUtils.isEmpty(summary)) {
            // The placeholder tag is replaced by the meet icon.
            summary = "[ICONTAG] " + summary.replace("\n", "");
            SpannableString ss = new SpannableString(summary);
            // The tag is always at index 0 because it is prepended. "[ICONTAG]" has 9 characters,
            // so the span covers indices 0 to 9 and leaves the space and topic as plain text.
            ss.setSpan(createIconSpan(item, ItemKind.MEET), summary.indexOf("[ICONTAG]"), summary.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (data.linkText != null) {
                if (!TextUtils.isEmpty(ss)) {
                    data.linkText.setText(ss);
                } else {
                    data.linkText.setText("");
                }
            }
        }
    }

    /**
     * Consumes every touch event, so a view using it as its touch listener never passes touches on
     * to its own click handling.
     */
    private static boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Shows a Binder2 flow object with its name, a "created by" note and the binder icon. Returns
     * early for any other object type.
     */
    private void setFlowBaseFileForBinder(ChatItemViewHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        BaseObject poster = flow.getBaseObject();
        Binder2 binder = null;
        if (poster instanceof Binder2) {
            binder = (Binder2) poster;
        }
        if (binder == null) {
            return;
        }
        String binderName = binder.getName();
        if (!TextUtils.isEmpty(binderName)) {
            bindTextContent(data, binderName);
        }
        Document2 doc = (Document2) poster;
        BoardUser owner = binder.getOwner();
        if (data.noteText != null) {
            data.noteText.setVisibility(View.VISIBLE);
            String ownerName = DisplayNameUtils.getDisplayName(owner);
            data.noteText.setText(AppContext.getFormattedString(StringRes.created_by_format, ownerName));
        }

        if (data.replyContainer != null) {
            data.replyContainer.setVisibility(View.VISIBLE);
            // Drops the container background so this row does not show the bubble from a recycled
            // holder.
            data.replyContainer.setBackground(null);
        }
        if (data.playIcon != null) {

            data.playIcon.setImageResource(DrawableIds.ic_binder);
            data.playIcon.setVisibility(View.VISIBLE);
        }
    }

    private void onSignClick(FeedRecord item, ChatItemViewHolder data, View v, ItemClickEvent tag) {
        if (listener != null) {

            // The title view is passed as the anchor, not the clicked view v, and the tag argument
            // is always null.
            listener.onItemAction(ActionType.SIGN, item, data.titleText, null);
        }
    }

    /**
     * Shows a Transaction flow object. Other types, or a null item or flow, leave the holder
     * unchanged.
     */
    private void setFlowBaseFileForTransaction(ChatItemViewHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowItem flow = feed.getFlowItem();
        if (flow == null) {
            return;
        }
        BaseObject poster = flow.getBaseObject();
        Transaction transaction = null;
        if (poster instanceof Transaction) {
            transaction = (Transaction) poster;
        }
        if (transaction == null) {
            return;
        }
        String transactionName = transaction.getTitle();
        if (data.linkText != null) {

            // An empty title is written as "" so a recycled holder does not keep the previous
            // row's text.
            if (!TextUtils.isEmpty(transactionName)) {
                data.linkText.setText(transactionName);
            } else {
                data.linkText.setText("");
            }
        }
        if (data.replyContainer != null) {
            data.replyContainer.setVisibility(View.VISIBLE);
            data.replyContainer.setBackground(null);
        }
        if (data.playIcon != null) {
            // A transaction's own icon takes precedence over the generic icon for its type.
            if (FeedTextFactory2.hasCustomIcon(transaction)) {
                FeedTextFactory2.loadIcon(context, transaction, data.playIcon, IconKind.ACTION_ICON);
            } else {
                data.playIcon.setImageResource(BinderActionUtil.getIconRes(transaction));
            }
            data.playIcon.setVisibility(View.VISIBLE);
        }
        if (data.noteText != null) {
            data.noteText.setVisibility(View.VISIBLE);
            String ownerName = DisplayNameUtils.getFullName(transaction.getInitiator());
            data.noteText.setText(AppContext.getFormattedString(StringRes.created_by_format, ownerName));
        }
    }

    /**
     * Sets default state first and then applies per-feed-type overrides. The order matters because
     * the override branches disable views that the defaults enable on every bind.
     */
    private void setFeedBaseFileForFeedInfo(ChatItemViewHolder data, FeedRecord item) {
        Transaction trans = item.getFeedInfo().getTransaction();
        Feed feed = item.getFeedInfo();
        if (data.contentLayout != null) {
            if (trans != null) {
                data.contentLayout.setText(trans.getTitle());
            }
            data.contentLayout.setEnabled(true);
        }
        if (data.badgeIcon != null) {
            data.badgeIcon.setEnabled(true);
        }
        if (data.stateText != null) {
            data.stateText.setText(DateFormatter.formatTime(feed.getTimestamp()));
        }
        // Feed types not listed below leave timeLabelText untouched, so it may still show a
        // recycled row's text.
        int feedtype = feed.getFeedType();
        switch (feedtype) {
            case 1221: {
                if (data.contentLayout != null) {
                    data.contentLayout.setText(feed.getTransactionTitle());
                    data.contentLayout.setEnabled(false);
                }
                if (data.badgeIcon != null) {
                    data.badgeIcon.setEnabled(false);
                }
                String partyName = "";
                if (feed.isFromMe()) {
                    partyName = context.getString(StringRes.you);
                } else {
                    partyName = TransactionMessages.getActorName(feed);
                }
                int ts = feed.getStepStatus();
                String onText = "";
                // Step statuses with no dedicated string fall through to ActionTypeFactory.
                switch (ts) {
                    case 10:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_10, partyName);
                        break;
                    case 20:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_20, partyName);
                        break;
                    case 50:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_50, partyName);
                        break;
                    case 75:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_75, partyName);
                        break;
                    case 77:
                        onText = AppContext.getFormattedString(StringRes.step_update_type_77, partyName);
                        break;
                    default:
                        onText = ActionTypeFactory.Companion.forCode(ts).withFeed(context, feed).build();
                        break;
                }
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1222: {
                if (trans != null) {

                    int ts = trans.getTransactionType();

                    boolean fromOthers = feed.isFromOthers();
                    String partyName = "";
                    if (feed.isFromMe()) {
                        partyName = AppContext.getString(StringRes.you);
                    } else {
                        partyName = TransactionMessages.getActorName(feed);
                    }
                    if (data.timeLabelText != null) {
                        if (ts == 10) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_10, partyName));
                            } else {
                                // Only the first step is examined. With no steps and a role other
                                // than 30 or 40, the label is not set.
                                List<Transaction.TransactionStep> steps = feed.getSteps();
                                if (steps == null || steps.isEmpty()) {
                                    if (feed.getRole() == 30) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_role_30));
                                    } else if (feed.getRole() == 40) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_role_40));
                                    }
                                } else {
                                    // The "pending" text applies only while the first step has
                                    // status 200. Any other status lists the assignees instead.
                                    if (steps.get(0).getStatus() == 200) {
                                        if (steps.get(0).getAssignee().isMyself()) {
                                            data.timeLabelText.setText(context.getString(StringRes.type_10_pending_you));
                                        } else {
                                            data.timeLabelText.setText(context.getString(StringRes.type_10_pending));
                                        }
                                    } else {
                                        data.timeLabelText.setText(context.getString(StringRes.type_10_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                    }
                                }
                            }
                        } else if (ts == 20) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_20, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_20_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_20_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (ts == 50) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_50, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_50_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_50_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (ts == 75) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_75, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    if (feed.getRole() == 30) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_75_role_30));
                                    } else if (feed.getRole() == 40) {
                                        data.timeLabelText.setText(context.getString(StringRes.type_75_role_40));
                                    }
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_75_assigned_to, TransactionMessages.getStepAssignees(feed, 203)));
                                }
                            }
                        } else if (ts == 77) {
                            if (fromOthers) {
                                data.timeLabelText.setText(context.getString(StringRes.reassigned_type_77, partyName));
                            } else {
                                if (feed.getSteps() == null || feed.getSteps().isEmpty()) {
                                    data.timeLabelText.setText(context.getString(StringRes.type_77_created));
                                } else {
                                    data.timeLabelText.setText(context.getString(StringRes.type_77_assigned));
                                }
                            }
                        } else {
                            data.timeLabelText.setText(ActionTypeFactory.Companion.forCode(ts).withFeed(context, feed).build());
                        }
                    }
                }
                break;
            }
            case 1223: {
                String name = TransactionMessages.getActorName(feed);

                String nameString = feed.isFromMe() ? AppContext.getString(StringRes.you) : name;
                String stateText = AppContext.getFormattedString(StringRes.actor_action_format, nameString, TransactionMessages.getTargetName(feed));
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(stateText);
                }
                break;
            }
            case 1225: {
                if (trans != null) {
                    int ts = trans.getTransactionType();
                    // Transaction type 0 uses approval text prefixed with the actor, or "you" when
                    // the feed is from the current user. Every other type uses the result text.
                    if (ts == 0) {
                        String name = TransactionMessages.getApprovalText(feed);
                        if (data.timeLabelText != null) {
                            String nameString = item.getFeedInfo().isFromMe() ? context.getString(StringRes.you) : TransactionMessages.getActorName(feed);
                            data.timeLabelText.setText(String.format("%1$s %2$s", nameString, name));
                        }
                    } else {
                        String onText = TransactionMessages.getResultText(feed, 203);
                        if (data.timeLabelText != null) {
                            data.timeLabelText.setText(onText);
                        }
                    }
                }
                break;
            }
            case 1229: {
                if (trans != null) {
                    String onText = context.getString(StringRes.action_by_format, item.getFeedInfo().isFromMe() ? context.getString(StringRes.you) : TransactionMessages.getActorName(feed));
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1232: {
                if (trans != null) {
                    int ts = trans.getTransactionType();
                    String onText = TransactionMessages.getStatusText(context, ts, feed, 203);
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1227: {
                if (trans != null) {
                    int ts = trans.getTransactionType();
                    long time = feed.getEventTime();
                    boolean today = DateFormatter.isToday(time);
                    String dateTime = "";
                    // A date is formatted only for events that are not today. Today's events use
                    // the dateless strings, and dateTime stays empty.
                    if (!today) {
                        dateTime = TimeFormatter.formatDateTime(time, false);
                    }
                    String onText = "";
                    if (ts == 10) {
                        onText = today ? AppContext.getString(StringRes.type_10_today) : AppContext.getFormattedString(StringRes.type_10_on_date, dateTime);
                    } else if (ts == 20) {
                        onText = today ? AppContext.getString(StringRes.type_20_today) : AppContext.getFormattedString(StringRes.type_20_on_date, dateTime);
                    } else if (ts == 50) {
                        onText = today ? AppContext.getString(StringRes.type_50_today) : AppContext.getFormattedString(StringRes.type_50_on_date, dateTime);
                    } else if (ts == 75) {
                        onText = today ? AppContext.getString(StringRes.type_75_today) : AppContext.getFormattedString(StringRes.type_75_on_date, dateTime);
                    } else if (ts == 77) {
                        onText = today ? AppContext.getString(StringRes.type_77_today) : AppContext.getFormattedString(StringRes.type_77_on_date, dateTime);
                    } else {
                        onText = ActionTypeFactory.Companion.forCode(ts).withFeed(context, feed).build();
                    }
                    if (data.timeLabelText != null) {
                        data.timeLabelText.setText(onText);
                    }
                }
                break;
            }
            case 1235: {
                BoardUser owner = feed.getBoard().getOwner();
                Transaction tran = feed.getTransaction();
                // Returns from the whole method rather than the case. Nothing after the switch
                // runs, and the label keeps its earlier value.
                if (tran == null) {
                    return;
                }
                String typeStr = "";
                // Type 77 has its own name string. Other types take their name from
                // BinderActionUtil.
                if (tran.getTransactionType() == 77) {
                    typeStr = AppContext.getString(StringRes.type_77_name);
                } else {
                    typeStr = BinderActionUtil.getTypeName(tran, false);
                }
                String onText = owner != null && owner.isMyself() ? AppContext.getFormattedString(StringRes.updated_by_you_format, typeStr) : AppContext.getFormattedString(StringRes.updated_format, typeStr);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1236: {
                BoardUser opp = feed.getActor();
                String name = opp != null && opp.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(opp);
                String typeStr = "";
                Transaction tran = feed.getTransaction();
                if (tran.getTransactionType() == 77) {
                    typeStr = AppContext.getString(StringRes.type_77_name);
                } else {
                    typeStr = BinderActionUtil.getTypeName(tran, false);
                }
                String onText = AppContext.getFormattedString(StringRes.actor_type_format, name, typeStr);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
            case 1237: {
                BoardUser opp = feed.getActor();
                String name = opp != null && opp.isMyself() ? AppContext.getString(StringRes.you) : DisplayNameUtils.getDisplayName(opp);
                TransactionMessages.getTargetName(feed);
                String onText = TransactionMessages.getCancelText(name, feed, context);
                if (data.timeLabelText != null) {
                    data.timeLabelText.setText(onText);
                }
                break;
            }
        }
    }

    /**
     * Changing viewType only takes effect through a rebind. notifyDataSetChanged rebinds every
     * visible row, not just this item.
     */
    private void refreshItem(FeedRecord item) {
        item.viewType = 28;
        notifyDataSetChanged();
    }

    /**
     * Falls back to the feed's default comment when there is no flow comment.
     */
    private void setFlowBaseFileForComment(ChatItemViewHolder data, FeedRecord item) {
        if (item == null) {
            return;
        }
        Feed feed = item.getFeedInfo();
        FlowComment flowComment = feed.getFlowComment();
        bindFeedText(data, item, flowComment == null ? feed.getDefaultComment() : flowComment);

    }

    /**
     * The reaction view's tag is cast to Feed, so any other tag type throws ClassCastException.
     * Always returns null.
     */
    private CallbackResult onTagClick(ChatItemViewHolder data, String tags) {
        if (listener != null) {
            listener.onAction((Feed) data.reactionView.getTag());
        }
        return null;
    }

    /**
     * Selects the icon used in an inline icon span, for example MEET for meeting topics.
     */
    enum ItemKind {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }
}
