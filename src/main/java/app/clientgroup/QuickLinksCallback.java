package app.clientgroup;

import java.util.List;

import app.actionitems.WebAppLink;

/**
 * Receives the quick links to show (the subscription links followed by the default ones).
 */
public interface QuickLinksCallback {
    void onQuickLinksLoaded(List<WebAppLink> links);
}
