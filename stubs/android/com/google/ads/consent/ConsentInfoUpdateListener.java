/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which the registry does not serve:
 * an ad service, not rebuilt.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
