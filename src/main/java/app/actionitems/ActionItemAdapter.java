package app.actionitems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import app.interactor.Callback2;
import app.chat.ChatController;
import app.core.ObjectCache;
import app.feed.decision.ActionTypeFactory;
import app.feed.decision.FeedTextFactory2;
import app.feed.decision.IconKind;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Binder2;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import app.placeholder.ProjectActivity;
import app.res.AppRegistry;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MepError;
import app.res.StringRes;
import app.res.ViewIds2;
import app.evreza.StepUtilsKt;
import app.util.StringUtils;
import app.util2.ActivityAction;
import app.util2.ActivityWatcher;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.Preferences;

import com.google.android.material.color.MaterialColors;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.domain.OpenChat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

class ActionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly by getItemCount, getItemViewType and onBindViewHolder. Index 0 may hold the
     * blank guide placeholder, so code that changes this list from outside must call a notify
     * method afterwards.
     */
    public List<UserBinder> items = new ArrayList<>();
    /**
     * May be null; the transaction callback checks it before building a Transaction, so an unset
     * listener just drops the notification.
     */
    TransactionListener listener;
    /**
     * Used for inflation, string lookup, the dark mode check, preferences and the not-found
     * dialog.
     */
    private Context context;

    interface TransactionListener {
        void onTransactionSelected(Transaction transaction);
    }

    public ActionItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * getItemViewType returns one of these two values and onCreateViewHolder compares against the
     * guide value only.
     */
    private static final int VIEW_TYPE_GUIDE = 0x01;
    private static final int VIEW_TYPE_NORMAL = 0x02;

    class GuideViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public GuideViewHolder(View itemView) {
            super(itemView);
            // Tapping this image dismisses the guide; bindGuideHolder attaches the listener and
            // the tint.
            imageView = itemView.findViewById(ViewIds2.guideDismiss);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private ImageView iconView;
        private TextView headerView;
        private WorkFlowIndicator workflowIndicator;
        private TextView titleView;
        private TextView subtitleView;
        private TextView timeView;
        private ImageView checkmark;
        private ImageView tintedIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            checkmark = itemView.findViewById(ViewIds2.checkmark);
            iconView = itemView.findViewById(ViewIds2.icon);
            titleView = itemView.findViewById(ViewIds2.title);
            subtitleView = itemView.findViewById(ViewIds2.subtitle);
            timeView = itemView.findViewById(ViewIds2.time);
            headerView = itemView.findViewById(ViewIds2.header);
            divider = itemView.findViewById(ViewIds2.divider);
            tintedIcon = itemView.findViewById(ViewIds2.tintedIcon);

            // The tint comes from the theme attribute and is applied once here, so a recycled
            // holder keeps it without rebinding.
            tintedIcon.setColorFilter(MaterialColors.getColor(tintedIcon, ColorRes.iconTint));
            workflowIndicator = itemView.findViewById(ViewIds2.workflowIndicator);
        }
    }

    /**
     * The second argument is 0 for board type 100 and the item's feed sequence otherwise, e.g.
     * feed sequence 42 on an ordinary board opens at 42, on a type 100 board at 0.
     */
    private void openItem(UserBinder item) {
        AppRegistry.openBinder(item.getBoardId(),
                item.isBoardType100() ? 0 : item.getFeedSequence(),
                new TaskOpenCallback(this, item));
    }

    /**
     * Success does not act at once; it queues a TaskOpenedAction so the listener is told only
     * after the opened screen is showing. Errors other than object-not-found are ignored silently.
     */
    class TaskOpenCallback implements Callback2<Void> {

        final ActionItemAdapter adapter;
        final UserBinder userBinder;

        TaskOpenCallback(ActionItemAdapter adapter, UserBinder userBinder) {
            this.adapter = adapter;
            this.userBinder = userBinder;
        }

        @Override
        public void onSuccess(Void data) {
            ActivityWatcher.getInstance().add(new TaskOpenedAction(this));
        }

        @Override
        public void onError(int code, String message) {
            if (code == MepError.MEPObjectNotFoundError.getErrorCode()) {
                showNotFoundDialog();
            }
        }

        class TaskOpenedAction extends ActivityAction {
            final TaskOpenCallback callback;

            TaskOpenedAction(TaskOpenCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean matches(Activity act) {
                // Only a chat activity or a ProjectActivity triggers the action; other activities
                // leave it waiting in ActivityWatcher.
                return act instanceof OpenChat.ChatActivity || act instanceof ProjectActivity;
            }

            @Override
            public void perform(Activity act) {
                // The no-argument Handler posts to the looper of the thread calling perform, with
                // a 500 ms delay before the listener is notified.
                new Handler().postDelayed(() -> {
                    notifyTransactionSelected(userBinder);
                }, 500);
            }

            private void notifyTransactionSelected(UserBinder userBinder) {
                // A fresh Transaction carries just the outer board id and the item id, which is
                // all the listener receives.
                if (callback.adapter.listener != null) {
                    Transaction transaction = new Transaction();
                    transaction.setBoardId(userBinder.getBoardId());
                    transaction.setItemId(userBinder.getItemId());
                    callback.adapter.listener.onTransactionSelected(transaction);
                }
            }
        }
    }

    /**
     * Shared by all three open callbacks when the binder is not found; the negative button has no
     * listener, so it only closes the dialog.
     */
    final void showNotFoundDialog() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.objectNotFoundTitle)
                .setMessage(StringRes.objectNotFoundMessage)
                .setNegativeButton(StringRes.dismiss, null).show();
    }

    private void bindGuideHolder(GuideViewHolder holder) {
        // The white filter is applied only on Android Q and later in dark mode; every other case
        // clears the filter so a previous binding's tint does not linger.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context))
            holder.imageView.setColorFilter(Color.WHITE);
        else
            holder.imageView.setColorFilter(null);

        holder.imageView.setOnClickListener((v) -> {
            onGuideDismissed(v);
        });
    }

    private void bindBasicHolder(RecyclerView.ViewHolder holder, UserBinder item) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.iconView.setImageResource(DrawableIds.todoIcon);

        TodoItem todoItem = new TodoItem();
        todoItem.setBoardId(item.getInnerBoardId());
        todoItem.setItemId(item.getItemId());

        if (todoItem.getDueTime() > 0 && DateFormatter.isOverdue(todoItem.getDueTime())) {
            viewHolder.titleView.setText(StringRes.todoOverdue);
        } else {
            viewHolder.titleView.setText(StringRes.todoDue);
        }
        viewHolder.subtitleView.setText(todoItem.getTitle());
        viewHolder.timeView.setText(DateFormatter.formatDate(item.getEnabledTime()));

        // The click listener is replaced on every bind, so a recycled row never opens the item it
        // showed before.
        holder.itemView.setOnClickListener((v) -> {
            onChatItemClicked(item, todoItem, v);
        });
    }

    private void bindSignatureHolder(RecyclerView.ViewHolder holder, UserBinder item) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.iconView.setImageResource(DrawableIds.signatureIcon);

        Binder2 binderItem = new Binder2();
        binderItem.setBoardId(item.getInnerBoardId());
        binderItem.setItemId(item.getItemId());

        if (binderItem.getDueDate() > 0 && DateFormatter.isOverdue(binderItem.getDueDate())) {
            viewHolder.titleView.setText(StringRes.signatureOverdue);
        } else {
            viewHolder.titleView.setText(StringRes.awaitingSignature);
        }
        viewHolder.subtitleView.setText(binderItem.getName());
        viewHolder.timeView.setText(DateFormatter.formatDate(item.getEnabledTime()));

        holder.itemView.setOnClickListener((v) -> {
            onMessageItemClicked(item, v);
        });
    }

    /**
     * Integration transactions get their icon drawn by FeedTextFactory2; the rest get a resource
     * id chosen by BinderActionUtil.
     */
    private void bindTransactionHolder(RecyclerView.ViewHolder holder, UserBinder item) {
        Transaction transaction = new Transaction();
        transaction.setBoardId(item.getInnerBoardId());
        transaction.setItemId(item.getItemId());

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        if (FeedTextFactory2.isIntegration(transaction)) {
            FeedTextFactory2.showIcon(context, transaction, viewHolder.iconView, IconKind.ACTION_ICON);
        } else {
            int iconId = BinderActionUtil.getTransactionTitleRes(transaction);
            viewHolder.iconView.setImageResource(iconId);
        }

        String status = getStatusText(transaction);
        viewHolder.titleView.setText(status);

        viewHolder.subtitleView.setText(transaction.getTitle());
        viewHolder.timeView.setText(DateFormatter.formatDate(item.getEnabledTime()));

        holder.itemView.setOnClickListener((v) -> {
            onSimpleItemClicked(item, v);
        });
    }

    /**
     * Five status codes map to fixed strings, each with an overdue variant that takes precedence.
     * Code 10 also checks the current step's status before choosing between approved and
     * in-review. Any other code is delegated to the object ActionTypeFactory creates for that
     * code.
     */
    private String getStatusText(Transaction transaction) {
        String statusText;
        // Computed once for all branches; a due time of 0 or less never counts as overdue.
        boolean isOverdue = transaction.getDueTime() > 0 && DateFormatter.isOverdue(transaction.getDueTime());

        switch (transaction.getDetailStatus()) {
            case 50:
                if (isOverdue) {
                    statusText = context.getResources().getString(StringRes.draftOverdue);
                } else {
                    statusText = context.getResources().getString(StringRes.draft);
                }
                break;
            case 10:
                if (isOverdue) {
                    statusText = context.getResources().getString(StringRes.reviewOverdue);
                } else if (StepUtilsKt.findCurrentStep(transaction).getStatus() == 200) {
                    statusText = context.getResources().getString(StringRes.reviewApproved);
                } else {
                    statusText = context.getResources().getString(StringRes.inReview);
                }
                break;
            case 20:
                if (isOverdue) {
                    statusText = context.getResources().getString(StringRes.pendingOverdue);
                } else {
                    statusText = context.getResources().getString(StringRes.pending);
                }
                break;
            case 75:
                if (isOverdue) {
                    statusText = context.getResources().getString(StringRes.signingOverdue);
                } else {
                    statusText = context.getResources().getString(StringRes.awaitingSignature);
                }
                break;
            case 77:
                if (isOverdue) {
                    statusText = context.getResources().getString(StringRes.completedOverdue);
                } else {
                    statusText = context.getResources().getString(StringRes.completed);
                }
                break;
            default:
                // Unlisted codes rely on ActionTypeFactory to supply a builder for them.
                statusText = ActionTypeFactory.factory.create(transaction.getDetailStatus())
                        .build(context, transaction)
                        .getText();
                break;
        }

        return statusText;
    }

    /**
     * Storing true makes replaceItems stop inserting the placeholder. The removal assumes the
     * guide is still at index 0, which holds because only replaceItems inserts it, and it does so
     * at index 0.
     */
    private void onGuideDismissed(View view) {
        Preferences.put(context, "show_guide_message", true);

        // Remove the guide item at the top
        items.remove(0);
        // A full refresh also recomputes which row is last, so the divider on the new last row is
        // hidden.
        notifyDataSetChanged();
    }

    /**
     * The analytics event is sent right after the open request, before its callback has run.
     */
    private void onChatItemClicked(UserBinder item, TodoItem todoItem, View view) {
        AppRegistry.openBinder(
                item.getBoardId(),
                item.isBoardType100() ? 0 : item.getFeedSequence(),
                new OpenChatCallback(this, item, todoItem));

        Analytics.getInstance().track("action_items", "action_item");
    }

    class OpenChatCallback implements Callback2<Void> {
        final ActionItemAdapter adapter;
        final UserBinder userBinder;
        final TodoItem todo;

        OpenChatCallback(ActionItemAdapter adapter, UserBinder userBinder, TodoItem todo) {
            this.adapter = adapter;
            this.userBinder = userBinder;
            this.todo = todo;
        }

        @Override
        public void onSuccess(Void data) {
            ActivityWatcher.getInstance().add(new ChatOpenedAction(this));
        }

        @Override
        public void onError(int code, String message) {
            if (code == MepError.MEPObjectNotFoundError.getErrorCode()) {
                adapter.showNotFoundDialog();
            }
        }

        class ChatOpenedAction extends ActivityAction {

            final OpenChatCallback callback;

            ChatOpenedAction(OpenChatCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean matches(Activity act) {
                return act instanceof OpenChat.ChatActivity || act instanceof ProjectActivity;
            }

            @Override
            public void perform(Activity act) {
                // Waits 500 ms after the chat or project activity is matched before looking up the
                // controller.
                new Handler().postDelayed(() -> {
                    sendMessageToChat(callback.userBinder, callback.todo);
                }, 500);
            }

            private void sendMessageToChat(UserBinder userBinder, TodoItem todo) {
                // The controller is fetched from ObjectCache by board id; if none is cached,
                // nothing is opened.
                ChatController controller = (ChatController)
                        ObjectCache.getInstance().get(userBinder.getBoardId(), "ChatController");
                if (controller != null) {
                    // The item id is converted to a string by concatenation.
                    controller.openTodo2("" + todo.getItemId());
                }
            }
        }
    }

    private void onMessageItemClicked(UserBinder item, View view) {
        AppRegistry.openBinder(
                item.getBoardId(),
                item.isBoardType100() ? 0 : item.getFeedSequence(),
                new ConversationOpenCallback(this, item));
        Analytics.getInstance().track("action_items", "action_item");
    }

    class ConversationOpenCallback implements Callback2<Void> {
        final ActionItemAdapter adapter;
        final UserBinder userBinder;

        ConversationOpenCallback(ActionItemAdapter adapter, UserBinder userBinder) {
            this.adapter = adapter;
            this.userBinder = userBinder;
        }

        @Override
        public void onSuccess(Void data) {
            ActivityWatcher.getInstance().add(new ConversationOpenedAction(this));
        }

        @Override
        public void onError(int code, String message) {
            if (code == MepError.MEPObjectNotFoundError.getErrorCode()) {
                adapter.showNotFoundDialog();
            }
        }

        class ConversationOpenedAction extends ActivityAction {

            final ConversationOpenCallback callback;

            ConversationOpenedAction(ConversationOpenCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean matches(Activity activity) {
                return activity instanceof OpenChat.ChatActivity || activity instanceof ProjectActivity;
            }

            @Override
            public void perform(Activity act) {
                // This path waits 1000 ms, twice the delay used by the other two actions.
                new Handler().postDelayed(() -> {
                    notifyChatConversation(callback.userBinder);
                }, 1000);
            }

            private void notifyChatConversation(UserBinder item) {
                // This Binder2 is keyed by the outer board id; the row itself was bound using the
                // inner board id.
                Binder2 binderItem = new Binder2();
                binderItem.setBoardId(item.getBoardId());
                binderItem.setItemId(item.getItemId());

                ChatController controller = (ChatController)
                        ObjectCache.getInstance().get(item.getBoardId(), "ChatController");
                if (controller != null) {
                    // The Binder2 sequence is passed to the controller as a string.
                    controller.openSignature2("" + binderItem.getSequence());
                }
            }
        }
    }

    /**
     * Transaction rows open through openItem and, unlike the other two row types, send no
     * analytics event.
     */
    private void onSimpleItemClicked(UserBinder item, View view) {
        openItem(item);
    }

    /**
     * Copies the given entries into the existing list instead of keeping the caller's list. For
     * example, with 3 entries and the guide not yet dismissed, the list ends with 4 entries and
     * the blank placeholder at index 0.
     */
    public void replaceItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);

        // Defaults to false, so the guide appears until onGuideDismissed stores true.
        boolean showGuideMessage = (boolean) Preferences.get(context, "show_guide_message", false);
        if (!showGuideMessage) {
            // A blank UserBinder has no id, which is exactly what getItemViewType treats as the
            // guide.
            this.items.add(0, new UserBinder());
        }

        notifyDataSetChanged();
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Any entry with an empty id gets the guide layout, not only the one at index 0.
     */
    @Override
    public int getItemViewType(int position) {
        // The guide item has no id
        return StringUtils.isEmpty(items.get(position).getId()) ? VIEW_TYPE_GUIDE : VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than the view type; both were derived from the
        // same id check.
        if (holder instanceof GuideViewHolder) {
            GuideViewHolder viewHolder = (GuideViewHolder) holder;
            bindGuideHolder(viewHolder);
        } else if (holder instanceof ItemViewHolder) {
            UserBinder item = items.get(position);

            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // The header is a fixed prefix character followed by the formatted meet title of the
            // binder.
            viewHolder.headerView.setText("\u30fb" + context.getString(StringRes.binderTitleFormat, BinderUtil.getMeetTitle(item)));
            // The checkmark shows when the item was enabled at or after the organization's
            // creation time; INVISIBLE keeps its space in the layout.
            if (item.getEnabledTime() >= MyProfileInteractorImpl.getInstance().getOrganization().getCreatedTime())
                viewHolder.checkmark.setVisibility(View.VISIBLE);
            else
                viewHolder.checkmark.setVisibility(View.INVISIBLE);
            // GONE removes the indicator's space entirely for boards that are not type 100.
            viewHolder.workflowIndicator.setVisibility(item.isBoardType100() ? View.VISIBLE : View.GONE);

            if (item.getItemType().equals("signature")) {
                bindSignatureHolder(holder, item);
            } else if (item.getItemType().equals("transaction")) {
                bindTransactionHolder(holder, item);
            } else {
                bindBasicHolder(holder, item);
            }

            // The divider is hidden only on the final row, e.g. with 5 entries only position 4 has
            // none.
            if (position == getItemCount() - 1) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type other than the guide value gets the action item layout.
        if (viewType == VIEW_TYPE_GUIDE) {
            View rootView = LayoutInflater.from(context).inflate(LayoutRes.guideItem, parent, false);
            return new GuideViewHolder(rootView);
        } else {
            View rootView = LayoutInflater.from(context).inflate(LayoutRes.actionItem, parent, false);
            return new ItemViewHolder(rootView);
        }
    }
}
