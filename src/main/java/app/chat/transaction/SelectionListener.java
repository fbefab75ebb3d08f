/*
 * Lists the steps of one step group of a transaction, one row per step, showing the assignee's
 * name and whether the step is completed, pending or in progress. createArguments packs the board
 * id, transaction id and group id. onCreateView reads them back, builds the Transaction from the
 * two ids and filters its steps by the group id.
 */
package app.chat.transaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardUser;
import app.model2.Transaction;
import app.res.StringRes;
import base.BaseFragment;

/**
 * The page of a step group of a transaction (a group row of TransactionStepHelper opens it by this
 * class's name): each assignee of the group's steps and where their step stands.
 */
public class SelectionListener extends BaseFragment {

    public static Bundle createArguments(Transaction transaction, int groupId, int currentGroupId) {
        Bundle args = new Bundle();
        args.putString("board_id", transaction.getObjectId());
        args.putString("transaction_id", transaction.getId());
        args.putInt("step_group_id", groupId);
        args.putInt("current_step_group_id", currentGroupId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        // Without arguments, no rows are added and the list stays empty.
        Bundle args = getArguments();
        List<String> rows = new ArrayList<>();
        if (args != null) {
            Transaction transaction = new Transaction(args.getString("board_id"), args.getString("transaction_id"));
            int groupId = args.getInt("step_group_id");
            for (Transaction.TransactionStep step : transaction.getSteps()) {
                // Only steps of the requested group give rows; with step_group_id 3, a step whose
                // getGroupId() is 2 is skipped.
                if (step.getGroupId() != groupId) {
                    continue;
                }
                BoardUser assignee = step.getAssignee();
                // A step with no assignee still gets a row, with an empty name before the bullet.
                String name = assignee == null ? "" : assignee.getDisplayName();
                // Completed is checked before pending; a step that is neither reads as in
                // progress.
                int state = step.isCompleted() ? StringRes.completed
                        : step.isPending() ? StringRes.pending : StringRes.in_progress;
                rows.add(name + " \u2022 " + getString(state));
            }
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
        return listView;
    }
}
