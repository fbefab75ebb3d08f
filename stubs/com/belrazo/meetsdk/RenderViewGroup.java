// Stand-in for the meeting media SDK's video render view (the SDK is a device/media service that
// can't be had here): the view a participant's video would be drawn into. No video is drawn: it
// stays an empty layout.
package com.belrazo.meetsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class RenderViewGroup extends FrameLayout {

    public RenderViewGroup(Context context) {
        super(context);
    }
}
