package app.actionobject;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.FlowItem;
import app.model2.Submission;

/**
 * Header holder of a flow-details page (position 0 of the page's feed list): shows the flow's
 * object (a to-do, e-sign file, transaction, meet, message) above its activities.
 * AbsFlowDetailsFragment hands it the flow, the object, the editable and loading flags; the
 * adapter calls {@link #bind(int)}, which runs onBind -> bindItem(View, int) -> bindItem(int) ->
 * updateViews(int), and a subclass overrides the step it needs (calling super to go on).
 *
 * @param <T> the object the header shows
 */
public abstract class BaseFlowViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final Context context;
    /** Same context as {@link #context} (the Kotlin holders read it under this name). */
    protected final Context mContext;
    protected Activity activity;
    /** The page that hosts the header; the fragment clears it when its view goes away. */
    protected ActionListener actionListener;
    protected ItemClickListener mItemClickListener;

    /** The object shown; {@link #item} and {@link #model} are the same object under the names the holders use. */
    protected T mBaseObject;
    protected T item;
    protected T model;
    protected FlowItem flow;
    /**
     * The binder of the flow (only its id is set), or the object itself when the header shows a
     * binder (the e-sign file).
     */
    protected Binder2 binder;

    /** A compact header (the flag subclasses pass to the four-argument constructor). */
    protected final boolean mCompact;
    protected boolean editable;
    /** Action buttons are enabled only while the page may be edited. */
    protected boolean mActionEnabled = true;
    protected boolean loading;
    protected boolean selectMode;
    protected boolean selected;
    /** workflow_preview_type of the page's arguments; 102 unless the arguments say otherwise. */
    protected int mPreviewType = 102;
    /** Status of the flow's workflow (10 not started, 30 canceled/withdrawn, ...); 0 without one. */
    protected int status;
    /** The body part of the row, when the layout has one (R.id.flow_body). */
    protected View bodyView;

    public BaseFlowViewHolder(Context context, View itemView) {
        this(context, itemView, null, false);
    }

    public BaseFlowViewHolder(Context context, View itemView, ActionListener listener) {
        this(context, itemView, listener, false);
    }

    public BaseFlowViewHolder(Context context, View itemView, ActionListener listener, boolean compact) {
        super(itemView);
        this.context = context;
        this.mContext = context;
        this.actionListener = listener;
        this.mCompact = compact;
        this.bodyView = itemView.findViewById(com.belrazo.mepwl.R.id.flow_body);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Like the page's onFlowDataReady: the binder carries only the flow's binder id, and the
     * status is the workflow's of that board.
     */
    public void setFlow(FlowItem flow) {
        this.flow = flow;
        if (flow != null) {
            if (!(mBaseObject instanceof Binder2)) {
                binder = new Binder2();
                binder.setObjectId(flow.getBinderId());
            }
            Board board = new Board(flow.getBinderId());
            status = board.getWorkflow() != null ? board.getWorkflow().getStatus() : 0;
        }
    }

    public FlowItem getFlow() {
        return flow;
    }

    @SuppressWarnings("unchecked")
    public void setBaseObject(BaseObject baseObject) {
        bindItem((T) baseObject);
    }

    public T getBaseObject() {
        return mBaseObject;
    }

    public Binder2 getBinder() {
        return binder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        this.mActionEnabled = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The status changed (e.g. after a step was started); subclasses rebind. */
    public void updateStatus(int status) {
        this.status = status;
    }

    public int getItemStatus() {
        return status;
    }

    public int getStatus() {
        return getItemStatus();
    }

    public int getStepStatus() {
        return getItemStatus();
    }

    /** Called by the adapter for the header row. */
    public void bind(int position) {
        onBind(position);
    }

    public void onBind(int position) {
        bindItem(itemView, position);
    }

    public void bindItem(View holder, int position) {
        bindItem(position);
    }

    public void bindItem(int position) {
        updateViews(position);
    }

    public void updateViews(int position) {
    }

    /** Keeps the object shown; subclasses that draw from it override and call super first. */
    public void bindItem(T object) {
        this.mBaseObject = object;
        this.item = object;
        this.model = object;
        if (object instanceof Binder2) {
            this.binder = (Binder2) object;
        }
    }

    public void bindActionView(View view, int flag) {
    }

    public void onItemClick(View view, int position) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * What the header asks of its page. All default to doing nothing, so a page takes only the
     * ones its header uses.
     */
    public interface ActionListener extends ItemClickListener {
        default void onClose() {
        }

        /** A file or page of the object's attachment list was tapped. */
        default void onFileClick(BaseObject fileOrPage, boolean isFromDDR) {
        }

        /** The holders' name for the same tap (ItemClickListener). */
        @Override
        default void onAttachmentClick(BaseObject file, boolean fromVariable) {
            onFileClick(file, fromVariable);
        }

        default void onChangeSigner(Submission signee) {
        }

        default void onMenuClick() {
        }

        default void onSelfAssignedMenuClick() {
        }

        default void onStartClick(boolean start) {
        }
    }

    public interface ItemClickListener {
        default void onAttachmentClick(BaseObject file, boolean fromVariable) {
        }
    }

    public interface PreparationCallback {
        void onPrepareClick();
    }

    public interface FlowCallback extends PreparationCallback {
    }

    /** The e-sign page (SignFlowDetailsFragment). */
    public interface Listener extends FlowCallback, ActionListener {
        void onAttachmentItem(Submission submission);

        /** A signee row's "change signer": the page's name for it is onAttachmentItem (the reassign flow). */
        @Override
        default void onChangeSigner(Submission signee) {
            onAttachmentItem(signee);
        }

        void onSelectionChanged(BaseObject baseObject, boolean fromRelatedItems);
    }
}
