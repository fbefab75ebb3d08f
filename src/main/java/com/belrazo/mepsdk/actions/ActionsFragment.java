/*
 * Builds a ListView whose rows mirror the items field one to one: onActions refills items and the
 * adapter together, so a tapped row position indexes straight into items. A presenter is made in
 * onCreateView only when the fragment arguments yield a binder, and onDestroyView clears and drops
 * it. Without a binder no presenter is started and the list stays empty.
 */
package com.belrazo.mepsdk.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionItem;
import app.actions.ActionsInteractor;
import app.actions.BinderActionsPresenter2;
import app.binder.presenter.ConversationView;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.TaskEntity;
import app.model2.Transaction;
import app.model2.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import base.BaseFragment;
import parcel.ParcelUtil;

/**
 * The actions tab of a chat (BinderFragment): the chat's to-dos, sign files and transactions, the
 * ones waiting on the user ("your turn") first, then the other pending ones. It gets the chat's
 * arguments (its UserBinderVO); the chat's action list (BinderActionsPresenter2) loads them.
 */
public class ActionsFragment extends BaseFragment implements ActionsInteractor.ActionsInteractorCallback {

    /**
     * Holds the actions in the same order as the adapter's rows, so a row position from a tap is a
     * valid index here; it must always change in step with the adapter.
     */
    private final List<ActionItem> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BinderActionsPresenter2 actions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        // The adapter starts with its own empty list; rows are only added in onActions.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        // a tap opens the action's details, as the chat opens them (BinderFragment.openTodoOrFlow)
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row position indexes items because the rows were added in item order. An entity
            // other than a TaskEntity, such as a Binder2 or a Transaction, does nothing when
            // tapped.
            Object entity = items.get(position).getEntity();
            if (entity instanceof TaskEntity && getParentFragment() instanceof ConversationView) {
                ((ConversationView) getParentFragment()).openTodoOrFlow((TaskEntity) entity, false);
            }
        });

        // Missing arguments, or a parcel that unwraps to null, give no binder, and then no
        // presenter is created.
        UserBinderVO vo = getArguments() == null ? null
                : (UserBinderVO) ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder binder = vo == null ? null : vo.toUserBinder();
        if (binder != null) {
            actions = new BinderActionsPresenter2(true);
            // The presenter gets a new Board that carries only the chat's board id.
            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            actions.loadBinderActions(board, this);
            actions.reload(); // fetches the chat, then its actions (onUpToDateChanged)
        }
        return listView;
    }

    @Override
    public void onActions(List<ActionItem> yourTurns, List<ActionItem> pendingActions, boolean hasCompleted,
                          boolean hasMorePending, boolean hasMoreYourTurn) {
        // Each callback replaces the whole list, with your-turn items first. Example: 2 your-turn
        // and 3 pending items give rows 0 to 4, and a tap on row 3 opens pendingActions.get(1).
        items.clear();
        items.addAll(yourTurns);
        items.addAll(pendingActions);
        // items is updated even when there is no adapter yet; the guard only skips rebuilding the
        // rows.
        if (adapter != null) {
            adapter.clear();
            for (ActionItem item : items) {
                adapter.add(titleOf(item));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /** Completed actions are not listed in the tab. */
    @Override
    public void onCompletedActions(List<ActionItem> completedActions, boolean hasMore) {
    }

    @Override
    public void onDestroyView() {
        // The presenter is cleared and nulled with the view, so a new view in onCreateView makes a
        // fresh one.
        if (actions != null) {
            actions.clear();
            actions = null;
        }
        super.onDestroyView();
    }

    /**
     * Any other entity type gets an empty title, so it still takes a row and keeps the row
     * positions aligned with items.
     */
    private static String titleOf(ActionItem item) {
        Object entity = item.getEntity();
        if (entity instanceof TaskEntity) {
            return ((TaskEntity) entity).getName();
        } else if (entity instanceof Binder2) {
            return ((Binder2) entity).getName();
        } else if (entity instanceof Transaction) {
            return ((Transaction) entity).getTitle();
        }
        return "";
    }
}
