/*
 * Lets a host register for action-state, loading and selection updates from a channel picker and
 * ask it to refresh.
 */
package com.belrazo.mepsdk.social;

public interface SocialChannelPicker {
    void setListener(Listener listener);

    void refresh();

    interface Listener {
        void setActionEnabled(boolean enabled);

        void showLoading(boolean show);

        void onSelectionChanged(SelectionListener.Selection selection);
    }
}
