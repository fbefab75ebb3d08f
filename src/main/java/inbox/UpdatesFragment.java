package inbox;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model2.BinderInfo;
import base.BaseFragment;
import com.belrazo.binder.ui.util.FragmentNavigator;

/**
 * The updates page of the profile tab (ProfileFragment's updates row): the pending conversations
 * InboxEntryPresenter keeps. Tapping one opens its chat.
 */
public class UpdatesFragment extends BaseFragment implements InboxView {

    private final InboxEntryPresenter presenter = new InboxEntryPresenter();
    private final List<BinderInfo> conversations = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView text = new TextView(parent.getContext());
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                text.setPadding(padding, padding, padding, padding);
                return new RecyclerView.ViewHolder(text) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                BinderInfo conversation = conversations.get(position);
                ((TextView) holder.itemView).setText(conversation.getDisplayName());
                holder.itemView.setOnClickListener(v -> presenter.loadRelationConversation(conversation));
            }

            @Override
            public int getItemCount() {
                return conversations.size();
            }
        };
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attach(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void showConversations(List<BinderInfo> list) {
        conversations.clear();
        if (list != null) {
            conversations.addAll(list);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showPeer(String boardId) {
        if (!TextUtils.isEmpty(boardId)) {
            FragmentNavigator.openBinder(getContext(), boardId, false);
        }
    }

    @Override
    public void showError(String message) {
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            app.util2.ToastUtil.show(getContext(), message, android.widget.Toast.LENGTH_SHORT);
        }
    }
}
