package com.belrazo.mepsdk.social;

import android.text.TextUtils;

/**
 * What the social channel picker reports to its host as the user picks: the channel chosen.
 */
final class SelectionListener {

    private SelectionListener() {
    }

    /** The picked channel; valid once a channel is chosen. */
    static final class Selection {
        final String channel;

        Selection(String channel) {
            this.channel = channel;
        }

        boolean isValid() {
            return !TextUtils.isEmpty(channel);
        }
    }
}
