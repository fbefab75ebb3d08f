package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrazo.mepwl.R;

/** The state tag of a flow in lists: overdue, due soon, or the user's turn. */
public class FlowTagTextView extends AppCompatTextView {

    public FlowTagTextView(Context context) {
        super(context);
    }

    public FlowTagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showOverdue() {
        setText(R.string.home_flow_overdue);
    }

    public void showDueSoon() {
        setText(R.string.home_flow_due_soon);
    }

    public void showYourTurn() {
        setText(R.string.home_flow_your_turn);
    }
}
