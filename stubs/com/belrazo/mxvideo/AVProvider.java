// Stand-in for the meeting's audio/video engine (a device/media service that can't be had here):
// which roster entries' videos are requested into which views, at which quality. No frames flow:
// a requested view stays empty.
package com.belrazo.mxvideo;

import android.view.ViewGroup;

import com.belrazo.meetsdk.ApiCallback;

import java.util.HashMap;
import java.util.Map;

public class AVProvider {

    public enum VideoQuality {
        Low, Standard, High, HD
    }

    private final Map<ViewGroup, String> requested = new HashMap<>();
    private final Map<ViewGroup, VideoQuality> qualities = new HashMap<>();

    public void requestVideo(String rosterId, VideoQuality quality, ViewGroup view, ApiCallback<Void> callback) {
        requested.put(view, rosterId);
        qualities.put(view, quality);
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void unRequestVideo(String rosterId, ViewGroup view, ApiCallback<Void> callback) {
        if (rosterId != null && rosterId.equals(requested.get(view))) {
            requested.remove(view);
            qualities.remove(view);
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /** The roster entry whose video is requested into the view; null for none. */
    public String getRequestedRoster(ViewGroup view) {
        return requested.get(view);
    }

    public VideoQuality getRequestedQuality(ViewGroup view) {
        return qualities.get(view);
    }
}
