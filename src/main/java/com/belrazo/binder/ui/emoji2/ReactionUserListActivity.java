/*
 * Reads a board id, an emoji and a list of user ids from the intent that createIntent builds. It
 * shows one row per id in a plain list, with the emoji as the title. Each id is looked up among
 * the board's users and shown by display name; an id that matches no member is shown as the raw
 * id. So the row count always equals the id count.
 */
package com.belrazo.binder.ui.emoji2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.model2.Board;
import app.model2.BoardUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Who reacted to a message with one emoji: the names of those chat members (by user id), the emoji
 * as the title.
 */
public class ReactionUserListActivity extends AppCompatActivity {
    private static final String EXTRA_BOARD_ID = "board_id";
    private static final String EXTRA_EMOJI = "emoji";
    private static final String EXTRA_USER_IDS = "user_ids";

    public static Intent createIntent(Context context, String boardId, String emoji, List<String> userIds) {
        Intent intent = new Intent(context, ReactionUserListActivity.class);
        intent.putExtra(EXTRA_BOARD_ID, boardId);
        intent.putExtra(EXTRA_EMOJI, emoji);
        // Copied into an ArrayList because the extra takes one. A null list becomes empty, so the
        // screen shows no rows.
        intent.putStringArrayListExtra(EXTRA_USER_IDS, userIds == null ? new ArrayList<>() : new ArrayList<>(userIds));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_EMOJI));
        List<String> userIds = intent.getStringArrayListExtra(EXTRA_USER_IDS);
        List<String> names = new ArrayList<>();
        if (userIds != null) {
            // The member list is read once, before the loop over the ids.
            List<BoardUser> members = new Board(intent.getStringExtra(EXTRA_BOARD_ID)).getUsers();
            for (String userId : userIds) {
                String name = userId;
                for (BoardUser member : members) {
                    // A member matches on either its user id or its own id, and the first match
                    // wins. For example, ids [a, x] with one member whose user id is a show that
                    // member's display name, then x.
                    if (TextUtils.equals(userId, member.getUserId()) || TextUtils.equals(userId, member.getId())) {
                        name = member.getDisplayName();
                        break;
                    }
                }
                names.add(name);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
