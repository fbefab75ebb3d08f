// Stand-in for the meeting media SDK's co-browse provider (the co-browsing engine is a media service
// that can't be had here): the shared browser of a meeting, who controls it and the annotation tool
// in use. No page content flows: the content view stays an empty view; the controller and the tool
// are kept here and the listener hears of their changes.
package com.belrazo.meetsdk;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.mxcb.BrowserTab;

import java.util.ArrayList;
import java.util.List;

public class CoBrowseProvider {

    /** What the co-browse screen hears of the shared browser. */
    public interface Listener {
        void onToolChanged(int type);

        void onControllerChanged(String rosterId);

        void onSessionEnded();

        void onShowWaitingNotice();
    }

    private final View contentView;
    private Listener listener;
    private String controller;
    private int tool;
    private boolean ended;

    /** controller: the roster id of the participant who starts controlling the browser. */
    public CoBrowseProvider(Context context, String controller) {
        this.contentView = new FrameLayout(context);
        this.controller = controller;
    }

    public View getContentView() {
        return contentView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The roster id of the participant who controls the browser. */
    public String getController() {
        return controller;
    }

    public void setController(String rosterId, ApiCallback<Void> callback) {
        if (ended) {
            if (callback != null) {
                callback.onError(new ApiError(404, "co-browse ended"));
            }
            return;
        }
        boolean changed = rosterId != null && !rosterId.equals(controller);
        controller = rosterId;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (changed && listener != null) {
            listener.onControllerChanged(rosterId);
        }
    }

    public void getTool(ApiCallback<Integer> callback) {
        if (callback != null) {
            callback.onCompleted(tool);
        }
    }

    public void setTool(int type, ApiCallback<Void> callback) {
        boolean changed = tool != type;
        tool = type;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (changed && listener != null) {
            listener.onToolChanged(type);
        }
    }

    private final List<BrowserTab> tabs = new ArrayList<>();

    /** The shared browser's open tabs. */
    public List<BrowserTab> getTabs() {
        return new ArrayList<>(tabs);
    }

    /** Opens the address in a new tab of the shared browser. */
    public BrowserTab openTab(String url) {
        BrowserTab tab = new BrowserTab(url);
        tabs.add(tab);
        return tab;
    }

    public void closeTab(BrowserTab tab) {
        tabs.remove(tab);
    }

    /** The co-browse session ended. */
    public void end() {
        if (!ended) {
            ended = true;
            if (listener != null) {
                listener.onSessionEnded();
            }
        }
    }
}
