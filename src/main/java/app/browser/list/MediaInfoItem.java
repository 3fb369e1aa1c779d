/*
 * Holds a title, a URL, a thumbnail URL and an icon resource id for one media entry, as public
 * fields with matching getters. iconResId is a boxed Integer, so it can be null.
 */
package app.browser.list;

public class MediaInfoItem {
    public String title;
    public String url;
    public String thumbUrl;
    public Integer iconResId;

    public MediaInfoItem(String title, String url, String thumbUrl, Integer iconResId) {
        this.title = title;
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.iconResId = iconResId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getThumbUrl() {
        return this.thumbUrl;
    }

    public Integer getIconResId() {
        return this.iconResId;
    }
}
