package com.belrazo.mepsdk.account;

/**
 * What a sign-in did to the device's accounts: a new account was added, or the stored one was
 * signed in again.
 */
public enum AccountOperationState {
    ADDED,
    LOGGED_IN
}
