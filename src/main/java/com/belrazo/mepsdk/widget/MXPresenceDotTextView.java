package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.interactor.PresenceInteractor;

/**
 * The signed-in user's presence: the status dot and the custom title, or the status name.
 */
public class MXPresenceDotTextView extends MXPresenceTextView {

    public MXPresenceDotTextView(Context context) {
        super(context);
    }

    public MXPresenceDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXPresenceDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStatus(PresenceInteractor.PresenceData presence) {
        setPresence(presence.status, presence.customized ? presence.title : null, presence.type);
    }
}
