// Stand-in for the co-browsing SDK's browser tab (the co-browsing engine is a media service that
// can't be had here): one tab of the shared browser, as TabListener hears of it.
package com.belrazo.mxcb;

public class BrowserTab {
}
