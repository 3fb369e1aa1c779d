/*
 * Stand-in for the ads consent SDK (com.google.ads.consent), which the registry does not serve:
 * an ad service, not rebuilt. One ad technology provider.
 */
package com.google.ads.consent;

public class AdProvider {
    private final String id, name, privacyPolicyUrl;

    public AdProvider(String id, String name, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getPrivacyPolicyUrlString() { return privacyPolicyUrl; }
}
