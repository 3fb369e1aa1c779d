/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which the registry does not serve:
 * an ad service, not rebuilt. a = the consent status was updated, b = the update failed.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void a(ConsentStatus consentStatus);

    void b(String reason);
}
