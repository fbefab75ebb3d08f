package com.belrazo.mepsdk.quicklink;

import app.actionitems.WebAppLink;

import app.interactor.Callback2;

/**
 * The implementation of plain text url service provider.
 */

public class PlainUrlServiceProvider implements QuickLinkServiceProvider {
    @Override
    public void generateLink(WebAppLink data, Callback2<String> callback) {
        if (callback != null) {
            callback.onSuccess(data.getUrl());
        }
    }
}
