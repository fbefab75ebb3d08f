package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;

import app.binder.create.FeedbackFragment;
import app.model2.Board;
import app.res.R;
import app.workspace.MepCoreManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import core.AppContext;

/**
 * The closed-office banner of a live-chat (ACD) conversation under the chat: shown while the chat
 * is attached in ACD mode, its board is an ACD board and the office is closed (office status 60,
 * AppContext.getOfficeStatus()). Its action opens the leave-a-message screen (FeedbackFragment) for
 * the board's routing channel, unless the org turned leaving messages off. The composer (the chat
 * screen) is told through ComposerListener.
 */
public class PageListener {

    /** The chat screen that the banner belongs to. */
    public interface ComposerListener {
    }

    private boolean acdMode;
    private Activity activity;
    private View bannerView;
    private ComposerListener listener;
    private boolean locked;
    private Board board;
    /** The office status read again (MepClientInternal.openLiveChat, ChatPresenter.refreshOfficeStatus). */
    private final Observer<Integer> officeStatusObserver = status -> updateOfficeStatus();

    public void setAcdMode(boolean acdMode) {
        this.acdMode = acdMode;
    }

    public void attach(Activity activity, View bannerView, ComposerListener listener) {
        this.activity = activity;
        this.bannerView = bannerView;
        this.listener = listener;
        AppContext.getInstance().getOfficeStatus().observeForever(officeStatusObserver);
        updateOfficeStatus();
    }

    /** A board that is not an ACD board hides the banner. */
    public void setLocked(Board board, boolean reload) {
        this.board = board;
        locked = board == null || !board.isAcd();
        updateOfficeStatus();
    }

    public void updateOfficeStatus() {
        if (bannerView != null) {
            Integer status = AppContext.getInstance().getOfficeStatus().getValue();
            boolean closed = status != null && status == 60;
            bannerView.setVisibility(acdMode && !locked && closed ? View.VISIBLE : View.GONE);
            if (closed && bannerView instanceof ViewGroup && ((ViewGroup) bannerView).getChildCount() == 0) {
                View banner = LayoutInflater.from(bannerView.getContext()).inflate(R.layout.acd_office_closed_banner, (ViewGroup) bannerView, true);
                View leaveMessage = banner.findViewById(R.id.btn_leave_message);
                leaveMessage.setVisibility(MepCoreManager.getInstance().getGroupManager().getGroup().isAcdLeaveMessageDisabled() ? View.GONE : View.VISIBLE);
                leaveMessage.setOnClickListener(v -> leaveMessage());
            }
        }
    }

    /** Opens the leave-a-message screen for the routing channel of the live chat. */
    private void leaveMessage() {
        if (activity == null || board == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong(FeedbackFragment.ARG_ROUTING_CHANNEL, board.getRoutingChannel());
        FragmentNavigator.startFragment(activity, Navigator.getActivityClass(8), FeedbackFragment.class.getName(), args, null);
    }

    public void detach() {
        AppContext.getInstance().getOfficeStatus().removeObserver(officeStatusObserver);
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
        bannerView = null;
        listener = null;
    }

    public void destroy() {
        detach();
        activity = null;
    }
}
