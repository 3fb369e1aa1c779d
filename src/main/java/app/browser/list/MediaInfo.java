package app.browser.list;

/**
 * One media address found in a page, with the headers and user agent it must be fetched with.
 */
public class MediaInfo {
    public String name;
    public String url;
    public String headers;
    public String userAgent;
    public String quality;
    public long size;
    public String type;
    public String dateTime;

    public MediaInfo(String name, String url, String headers, String userAgent, String quality, long size, String type, String dateTime) {
        this.name = name;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.quality = quality;
        this.size = size;
        this.type = type;
        this.dateTime = dateTime;
    }

    public String getUrl() {
        return url;
    }

    public String getHeaders() {
        return headers;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getMediaType() {
        return type;
    }
}
