package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import android.widget.Toast;

import app.interactor.Callback2;
import app.model2.TemplateEntity;
import app.res.MepClientInternal;
import model.LiveChannel;
import com.belrazo.mepwl.R;

/**
 * The dashboard's live chat card: its title and the live chat channels the user can start a chat
 * in. A tap on a channel opens its live chat (MepClientInternal.openLiveChat): the one the user
 * has open on it (the channel's board, DashboardPresenter.syncFolders), else a new one; a refusal
 * (live chat off, a user who may not start one) shows its reason.
 */
public class ACDLayout extends LinearLayout {
    private final TextView titleView;
    private final LinearLayout rows;
    private final List<TemplateEntity> channels = new ArrayList<>();

    public ACDLayout(Context context) {
        this(context, null);
    }

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setText(R.string.home_live_chat_title);
        titleView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        addView(titleView);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    private void openLiveChat(TemplateEntity channel) {
        String boardId = channel.getBoard() == null ? null : channel.getBoard().getBoardId();
        MepClientInternal.openLiveChat(new LiveChannel(channel.getSequence(), boardId), new Callback2<Void>() {
            @Override
            public void onError(int code, String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setACDData(List<TemplateEntity> entities) {
        refreshItems(entities);
    }

    public void refreshItems(List<TemplateEntity> entities) {
        channels.clear();
        appendItems(entities);
    }

    public void addItems(List<TemplateEntity> entities) {
        appendItems(entities);
    }

    public void appendItems(List<TemplateEntity> entities) {
        if (entities != null) {
            channels.addAll(entities);
        }
        rows.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (TemplateEntity channel : channels) {
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setText(channel.getName());
            row.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setOnClickListener(v -> openLiveChat(channel));
            rows.addView(row);
        }
    }
}
