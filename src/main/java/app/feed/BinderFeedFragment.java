package app.feed;

import parcel.ParcelUtil;
import app.util.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mvp.MvpFragment;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.res.AppRegistry;

import app.todo2.TodoDetailsFragment;

import app.model2.Activity2;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.TodoItem;

import app.util2.ToastUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import java.util.Collection;
import java.util.List;

public class BinderFeedFragment extends MvpFragment<TimelinePresenter> implements
        TimelineView, TimelineAdapter.ItemClickListener {
    /**
     * Item ids for the two context menu entries; onContextItemSelected matches on them.
     */
    private static int menuIdDelete = 1;
    private static int menuIdOpen = 2;

    private Toolbar toolbar;
    private View emptyView;
    private TimelineAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With no arguments the binder id falls back to an empty string. setBinderId has to run
        // before attachView because it creates the presenter's repository.
        String binderId = getArguments() != null ? getArguments().getString("binderId") : "";
        presenter = new BinderFeedPresenter();
        presenter.setBinderId(binderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated root is kept in rootView, and onEmpty later anchors its toast on it.
        rootView = inflater.inflate(LayoutRes.pinnedItemsFragment, container,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.toolbar = view.findViewById(ViewIds2.toolbar);
        this.setupToolbar();
        this.recyclerView = view.findViewById(ViewIds2.pinnedItemsList);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        registerForContextMenu(recyclerView);

        this.emptyView = view.findViewById(ViewIds2.emptyView);
        this.adapter = new TimelineAdapter();
        this.adapter.setListener(this);
        this.recyclerView.setAdapter(adapter);

        // Attaching comes last because attachView immediately hands the loaded items to
        // onItemsLoaded. That call needs the adapter to be set already, or its null check would
        // skip the items.
        presenter.attachView(this);

    }

    /**
     * Shows emptyView and hides the list when the adapter holds zero items, and does the reverse
     * otherwise. Before the adapter exists it does nothing.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            final int itemCount = adapter.getItemCount();
            final boolean empty = (itemCount == 0);

            if (emptyView != null) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            }

            if (this.recyclerView != null) {
                this.recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Assumes the host is an AppCompatActivity. It installs the toolbar as the action bar and
     * shows the Up arrow, which onOptionsItemSelected handles by finishing the host.
     */
    private void setupToolbar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, menuIdDelete, Menu.NONE, StringRes.unpin);
        menu.add(Menu.NONE, menuIdOpen, Menu.NONE, StringRes.open);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the item the adapter reports as selected; with none, both entries do nothing.
        // The super result is returned in every case.
        final Activity2 selectedItem = adapter.getSelectedItem();
        if (selectedItem != null) {
            if (item.getItemId() == menuIdDelete) {
                // Delete pinned item
                presenter.onFileAction(selectedItem.getType(), selectedItem.getItemId());
            } else if (item.getItemId() == menuIdOpen) {
                openFeedItem(selectedItem);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemsLoaded(List<Activity2> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void onItemsCreated(Collection<Activity2> items) {
        if (adapter != null) {
            adapter.addItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void onItemsUpdated(Collection<Activity2> items) {
        if (adapter != null) {
            adapter.updateItems(items);
        }
    }

    @Override
    public void onItemsDeleted(Collection<Activity2> items) {
        if (adapter != null) {
            adapter.removeItems(items);
        }
        updateEmptyState();
    }

    @Override
    public void onEmpty() {
        // The presenter calls this after an unpin succeeds; it shows a success toast anchored on
        // the root view.
        ToastUtil.show(rootView, StringRes.unpinSuccess, 0);
    }

    @Override
    public void onItemAction(Activity2 item) {
        openFeedItem(item);
    }

    private void openFeedItem(Activity2 item) {
        if (StringUtils.isEmpty(item.getFeedId())) {
            if (item.getType().equals("file")) {
                openFileItem(item);
            } else if (item.getType().equals("todo")) {
                final TodoItem todoItem = new TodoItem();
                todoItem.setId(item.getItemId());
                todoItem.setBinderId(item.getBinderId());

                final Bundle binderTodoArg = new Bundle();
                final BinderTodoVO binderTodoVO = new BinderTodoVO();
                binderTodoVO.copyFrom(todoItem);
                binderTodoArg.putParcelable("BinderTodoVO", ParcelUtil.wrap(binderTodoVO));
                binderTodoArg.putBoolean("extra_need_clear_focus_for_edittext", true);
                FragmentNavigator.showFragment(getHostActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), binderTodoArg, "TodoDetailsFragment");
            }
        } else {
            // This Feed gets only an id and binder id. A file item opens directly unless
            // getFeedType returns 200; every other case goes back toward the conversation.
            final Feed feed = new Feed();
            feed.setId(item.getFeedId());
            feed.setBinderId(item.getBinderId());
            if (item.getType().equals("file") && feed.getFeedType() != 200) {
                openFileItem(item);
            } else {
                // When the extra_arg_is_from_timeline argument is true, the feed is opened by
                // binder id and feed sequence. Otherwise a local broadcast carries the feed id,
                // converted to a string, in a scroll-to-feed action.
                if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
                    AppRegistry.openFeed(item.getBinderId(), feed.getFeedSequence(), null);
                } else {
                    final Intent scrollToFeedIntent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                    scrollToFeedIntent.putExtra("feed_id", "" + feed.getFeedId());
                    LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(scrollToFeedIntent);
                }

                // Both paths then broadcast the back-to-chat-stream action and close this screen.
                LocalBroadcastManager.getInstance(getHostActivity()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                getHostActivity().finish();
            }
        }
    }

    /**
     * Builds a Document2 carrying only the item id and binder id, with a Board for the binder
     * passed as its parent.
     */
    private void openFileItem(Activity2 item) {
        // Open file
        final Document2 doc = new Document2();
        doc.setId(item.getItemId());
        doc.setBinderId(item.getBinderId());

        final Board parent = new Board(item.getBinderId());
        // A parent of type 20 opens the file with all three option flags true. A missing parent,
        // or one of any other type, uses plain openFile.
        if (doc.getParent() != null && doc.getParent().getType() == 20) {
            Navigator.openFileWithOptions(getContext(), parent, doc, true, true, true);
        } else {
            Navigator.openFile(getContext(), parent, doc);
        }
    }
}
