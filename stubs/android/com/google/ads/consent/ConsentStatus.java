/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which the registry does not serve:
 * an ad service, not rebuilt. Only the members the app calls.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
