package clipflow;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.AbsFlowDetailsPresenter;
import app.actionobject.BaseFlowViewHolder;
import app.actionobject.FlowDetailsView;
import app.model2.Document2;

/**
 * The details page of a clip flow (flow object type 70: a recorded clip, a Document2): the clip as
 * the header, which opens it when tapped, and the flow's feeds with the comment bar below.
 */
public class FlowDetailsFragment extends AbsFlowDetailsFragment<FlowDetailsFragment.ClipPresenter, Document2, FlowDetailsFragment.ClipHolder> {
    public static final String TAG = "FlowDetailsFragment";

    @Override
    protected ClipPresenter createPresenter() {
        return new ClipPresenter();
    }

    @Override
    protected ClipHolder createFlowViewHolder() {
        View headerView = LayoutInflater.from(getActivity()).inflate(com.belrazo.mepwl.R.layout.clip_flow_header, null, false);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return new ClipHolder(getContext(), headerView, this);
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The clip row has no menu of its own.
    }

    /** Loads the clip flow and its feeds (everything is the base presenter's). */
    public static class ClipPresenter extends AbsFlowDetailsPresenter<FlowDetailsView, Document2> {
    }

    /** The clip row: its name; a tap opens the clip. */
    public static class ClipHolder extends BaseFlowViewHolder<Document2> {
        private final TextView titleText;

        public ClipHolder(Context context, View itemView, ActionListener listener) {
            super(context, itemView, listener);
            titleText = itemView.findViewById(com.belrazo.mepwl.R.id.titleText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void updateViews(int position) {
            super.updateViews(position);
            if (item != null && titleText != null) {
                titleText.setText(item.getDisplayName());
            }
        }

        @Override
        public void onClick(View v) {
            if (item != null && actionListener != null) {
                actionListener.onFileClick(item, false);
            }
        }
    }
}
