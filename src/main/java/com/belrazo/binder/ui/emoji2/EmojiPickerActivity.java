/*
 * Builds a picker entirely in code: a six-column GridView over a fixed array of emoji strings,
 * with an adapter that gives each cell a centered TextView. A tap puts the tapped string under
 * EXTRA_EMOJI in an OK result and closes the activity. Leaving with back sets no result, so the
 * caller gets the default canceled one.
 */
package com.belrazo.binder.ui.emoji2;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The emoji picker of message reactions: a grid of emoji; a tap returns it (EXTRA_EMOJI) to the
 * page that opened the picker (contract.TextResultContract).
 */
public class EmojiPickerActivity extends AppCompatActivity {
    public static final String EXTRA_EMOJI = "emoji";

    /**
     * Each entry is one emoji written in UTF-16, some as surrogate pairs. Array order is grid
     * order, and both the adapter and the click listener index this same array by position.
     */
    private static final String[] EMOJI = {
            "\uD83D\uDC4D", "\uD83D\uDC4E", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE2E",
            "\uD83D\uDE22", "\uD83D\uDE21", "\uD83C\uDF89", "\uD83D\uDE4F", "\uD83D\uDC4F", "\uD83D\uDD25",
            "\u2705", "\u274C", "\uD83D\uDC40", "\uD83D\uDCAF", "\uD83D\uDE00", "\uD83D\uDE09",
            "\uD83D\uDE0D", "\uD83E\uDD14", "\uD83D\uDE4C", "\uD83D\uDCAA", "\uD83D\uDC4B", "\uD83D\uDE80"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(6);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return EMOJI.length;
            }

            @Override
            public Object getItem(int position) {
                return EMOJI[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when it is a TextView. Every cell is then fully reset, so
                // a recycled view never keeps an old emoji.
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                view.setText(EMOJI[position]);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMOJI, EMOJI[position]));
            finish();
        });
        setContentView(grid);
    }
}
