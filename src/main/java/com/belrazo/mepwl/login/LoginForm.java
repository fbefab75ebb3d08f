/*
 * Builds a sign-in page in code instead of from a layout: a ScrollView root holding one vertical
 * column. Each adder creates a view, appends it to the column and returns it, so the order of
 * calls is the order on screen. Pages keep the returned views they need and return root from
 * onCreateView. The static helpers read trimmed input and reveal an error line.
 */
package com.belrazo.mepwl.login;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The column the sign-in and sign-up pages are laid out in: a title, inputs, an error line and
 * buttons, one under the other.
 */
final class LoginForm {
    final Context context;
    final ScrollView root;
    /**
     * Every view the adders create goes into this column, never into root directly, because a
     * ScrollView holds a single child.
     */
    final LinearLayout column;

    LoginForm(Context context) {
        this.context = context;
        root = new ScrollView(context);
        root.setFitsSystemWindows(true);
        // the pages are stacked in one container: each covers the one under it
        root.setBackgroundColor(0xFFFFFFFF);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        // The top padding is twice the side padding, giving 48dp above and 24dp on the other
        // sides.
        column.setPadding(pad, pad * 2, pad, pad);
        root.addView(column);
    }

    /**
     * Converts dp to pixels for this screen and truncates the result: at a density of 2.0, dp(24)
     * is 48 px.
     */
    int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    TextView title(int textRes) {
        TextView v = text(textRes);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        v.setPadding(0, 0, 0, dp(16));
        return v;
    }

    TextView text(int textRes) {
        TextView v = new TextView(context);
        // A resource of 0 means no text, so an empty line can be added and filled later.
        if (textRes != 0) {
            v.setText(textRes);
        }
        column.addView(v);
        return v;
    }

    EditText input(int id, int hintRes, int inputType) {
        EditText v = new EditText(context);
        v.setId(id);
        v.setHint(hintRes);
        v.setInputType(inputType);
        v.setSingleLine(true);
        column.addView(v);
        return v;
    }

    EditText password(int id, int hintRes) {
        return input(id, hintRes, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    TextView error(int id) {
        TextView v = new TextView(context);
        v.setId(id);
        v.setTextColor(0xFFD32F2F);
        // Starts hidden so the line takes no room until showError makes it visible.
        v.setVisibility(View.GONE);
        column.addView(v);
        return v;
    }

    Button button(int id, int textRes, View.OnClickListener l) {
        Button b = new Button(context);
        b.setId(id);
        b.setText(textRes);
        b.setGravity(Gravity.CENTER);
        b.setOnClickListener(l);
        // Buttons span the full width of the column.
        column.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return b;
    }

    static String textOf(EditText v) {
        // Never returns null: missing text reads as "", and surrounding spaces are dropped.
        return v.getText() == null ? "" : v.getText().toString().trim();
    }

    static void showError(TextView v, int textRes) {
        v.setText(textRes);
        v.setVisibility(View.VISIBLE);
    }
}
