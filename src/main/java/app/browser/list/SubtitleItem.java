package app.browser.list;

/**
 * Plain value holder; every field is a string.
 */
public class SubtitleItem {
    public String name;
    public String url;
    public String headers;
    public String userAgent;

    public SubtitleItem(String name, String url, String headers, String userAgent) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
    }
}
