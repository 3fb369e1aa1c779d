/*
 * Holds one ad provider's id, name and privacy URL as public fields for AdProviderAdapter rows.
 */
package app.browser.list;

public class AdProvider {

    public String id;
    public String name;
    public String privacyUrl;

    public AdProvider(String id, String name, String privacyUrl) {
        this.id = id;
        this.name = name;
        this.privacyUrl = privacyUrl;
    }
}
