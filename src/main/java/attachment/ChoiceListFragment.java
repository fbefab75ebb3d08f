/*
 * Shows a form field's choices as a single-choice list and returns the tapped one to the calling
 * activity. parseChoices turns the argument string into the list, and the current choice is
 * checked if it appears there. A tap sets the result and finishes the activity.
 */
package attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a form field to pick from ("arg_key_choices": a JSON array, or one choice a
 * line), the current one checked ("arg_key_current_selected_choice"), "arg_key_label" as the title.
 * A pick ends the screen with RESULT_OK and the choice under "arg_key_new_select_choice".
 */
public class ChoiceListFragment extends Fragment {

    /**
     * Tries a JSON array first, so ["A","B"] gives A and B. "A\n\nB" is not a JSON array, so it is
     * split by line and the empty line is dropped, which also gives A and B. Null or empty input
     * gives an empty list.
     */
    static List<String> parseChoices(String choices) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(choices)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(choices);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } catch (JSONException e) {
            for (String choice : choices.split("\n")) {
                if (!choice.isEmpty()) {
                    list.add(choice);
                }
            }
        }
        return list;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // With no arguments an empty bundle is used, so every lookup below returns null and the
        // list is empty.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        List<String> choices = parseChoices(args.getString("arg_key_choices"));
        ListView listView = new ListView(inflater.getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice, choices));
        // indexOf returns -1 when the current choice is null or not in the list, and then nothing
        // is checked.
        int current = choices.indexOf(args.getString("arg_key_current_selected_choice"));
        if (current >= 0) {
            listView.setItemChecked(current, true);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Activity activity = getActivity();
            if (activity != null) {
                Intent data = new Intent();
                // position indexes the same list the adapter shows, so the returned string is
                // exactly the tapped row.
                data.putExtra("arg_key_new_select_choice", choices.get(position));
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        String label = args.getString("arg_key_label");
        if (getActivity() != null && !TextUtils.isEmpty(label)) {
            getActivity().setTitle(label);
        }
        return listView;
    }
}
