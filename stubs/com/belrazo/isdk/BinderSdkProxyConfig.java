package com.belrazo.isdk;

/**
 * Stands in for the client core's proxy settings (the service's native client library, which is
 * not part of this project). Nothing in the app builds one.
 */
public class BinderSdkProxyConfig {
}
