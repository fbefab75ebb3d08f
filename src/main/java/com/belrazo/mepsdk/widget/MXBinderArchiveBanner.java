package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The bar of a shared meeting chat that offers to archive it. "Archive" asks whether to archive
 * and whether to tell the members; the three answers go to the listeners set with
 * setChoiceListeners (no, yes, yes without notifying).
 */
public class MXBinderArchiveBanner extends LinearLayout {
    private final TextView text;
    private boolean forAllMembers;
    private DialogInterface.OnClickListener onNo;
    private DialogInterface.OnClickListener onYes;
    private DialogInterface.OnClickListener onNoNotify;

    public MXBinderArchiveBanner(Context context) {
        this(context, null);
    }

    public MXBinderArchiveBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, pad, pad, pad);
        text = new TextView(context);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button archive = new Button(context);
        archive.setText("Archive");
        archive.setOnClickListener(v -> showChoices());
        addView(archive, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setArchiveForAllMembers(false);
        setVisibility(GONE);
    }

    /** Whether archiving archives the chat for every member or only for me. */
    public void setArchiveForAllMembers(boolean all) {
        forAllMembers = all;
        text.setText(all ? "Archive this conversation for all members?" : "Archive this conversation?");
    }

    public boolean isArchiveForAllMembers() {
        return forAllMembers;
    }

    public void setChoiceListeners(DialogInterface.OnClickListener no, DialogInterface.OnClickListener yes,
                                   DialogInterface.OnClickListener noNotify) {
        onNo = no;
        onYes = yes;
        onNoNotify = noNotify;
    }

    private void showChoices() {
        new AlertDialog.Builder(getContext())
                .setMessage(text.getText())
                .setNegativeButton("No", onNo)
                .setPositiveButton("Archive", onYes)
                .setNeutralButton("Archive without notifying", onNoNotify)
                .show();
    }
}
