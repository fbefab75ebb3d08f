package bots;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.model2.Board;
import app.model2.BoardUser;
import base.BaseFragment;

/**
 * The bots of a chat: its members that are bots, by name. Opened from the chat's settings with
 * the chat's board id ("key_binder_id").
 */
public class BotsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        String binderId = getArguments() == null ? null : getArguments().getString("key_binder_id");
        List<String> names = new ArrayList<>();
        if (binderId != null) {
            for (BoardUser member : new Board(binderId).getMembers()) {
                if (member.isBot()) {
                    names.add(member.getDisplayName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        return listView;
    }
}
