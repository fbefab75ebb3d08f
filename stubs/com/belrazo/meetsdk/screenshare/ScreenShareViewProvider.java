// Stand-in for the meeting media SDK's screen-share view provider (the SDK is a device/media service
// that can't be had here): makes the view a shared screen would be drawn into. No frames flow: the
// view stays empty.
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.view.ViewGroup;

import com.belrazo.meetsdk.RenderViewGroup;

public class ScreenShareViewProvider {

    public ViewGroup createView(Context context) {
        return new RenderViewGroup(context);
    }
}
