package com.belrazo.mepsdk.quicklink;

import app.actionitems.WebAppLink;

/**
 * The quick link service provider factory.
 */

public class QuickLinkProviderFactory {
    /**
     * Create proper {@code QuickLinkServiceProvider} based on {@code WebAppLink}'s identity.
     *
     * @return The proper service provider.
     */
    public static QuickLinkServiceProvider createServiceProvider(WebAppLink webAppLink) {
        switch (webAppLink.getIdentity()) {
            case "app":
                return new AppSchemeServiceProvider();
            case "stonehage":
                return new SrlServiceProvider();
            case "JWT":
                return new JwtServiceProvider();
            default:
                return new PlainUrlServiceProvider();
        }
    }
}
