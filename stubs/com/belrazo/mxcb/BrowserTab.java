// Stand-in for the co-browsing SDK's browser tab (the co-browsing engine is a media service that
// can't be had here): one tab of the shared browser, as TabListener hears of it: the address it
// shows.
package com.belrazo.mxcb;

public class BrowserTab {
    private final String url;

    public BrowserTab(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
