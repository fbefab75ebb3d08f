package com.belrazo.mepsdk.quicklink;

import app.actionitems.WebAppLink;

import app.interactor.Callback2;

/**
 * The base quick link service provider.
 */

public interface QuickLinkServiceProvider {
    void generateLink(WebAppLink data, Callback2<String> callback);
}
