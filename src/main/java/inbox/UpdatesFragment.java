/*
 * Lists the pending conversations that InboxEntryPresenter pushes through showConversations. The
 * presenter and the event bus are attached once the view exists and released, in reverse order,
 * when the view goes away. So onConversationReady opens a chat only while the list is shown. A tap
 * opens the conversation's connection card in activity class 8. When the card reports a ready
 * conversation through the bus, its binder is opened.
 */
package inbox;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.event.ItemWrapper;
import app.model2.BinderInfo;
import app.workflow.StartConversationCardFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.UserRelationVO;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import parcel.ParcelUtil;
import base.BaseFragment;
import base.TextRowAdapter;
import com.belrazo.binder.ui.util.FragmentNavigator;

/**
 * The updates page of the profile tab (ProfileFragment's updates row): the pending conversations
 * InboxEntryPresenter keeps. Tapping one shows its connection card; starting the conversation there
 * opens its chat.
 */
public class UpdatesFragment extends BaseFragment implements InboxView {

    private final InboxEntryPresenter presenter = new InboxEntryPresenter();
    /**
     * Backs the adapter; showConversations replaces the contents in place so the adapter's
     * reference stays valid.
     */
    private final List<BinderInfo> conversations = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Each row shows the conversation's display name; a tap goes to showCard.
        adapter = new TextRowAdapter<>(conversations, BinderInfo::getDisplayName, this::showCard);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching lets the presenter deliver conversations, which land in the adapter built just
        // before.
        presenter.attach(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Released in the reverse order of onViewCreated, so no event or presenter update reaches
        // a view that is gone.
        EventBus.getDefault().unregister(this);
        presenter.detach();
        super.onDestroyView();
    }

    /** The connection's card (StartConversationCardFragment): starting the conversation accepts it. */
    private void showCard(BinderInfo conversation) {
        Bundle args = new Bundle();
        // The card gets the conversation as a wrapped UserRelationVO built from the BinderInfo.
        args.putParcelable(UserRelationVO.NAME, ParcelUtil.wrap(UserRelationVO.from(conversation)));
        FragmentNavigator.navigateToFragment(getContext(), Navigator.getActivityClass(8),
                StartConversationCardFragment.class.getName(), args);
    }

    /** The card's conversation is ready: it opens. */
    @Subscribe
    public void onConversationReady(ItemWrapper ready) {
        // The ready item's binder id goes through showPeer, which ignores an empty id.
        showPeer(ready.getItem().getBinderId());
    }

    @Override
    public void showConversations(List<BinderInfo> list) {
        conversations.clear();
        if (list != null) {
            conversations.addAll(list);
        }
        // Before onCreateView the adapter is null; the list is still filled, so the adapter shows
        // it once it is created.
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
        // Without a context (view detached) or with an empty message, nothing is shown.
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            app.util2.ToastUtil.show(getContext(), message, android.widget.Toast.LENGTH_SHORT);
        }
    }
}
