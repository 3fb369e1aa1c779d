package app.browser.list;

/**
 * Plain value holder; every field is a string, number included.
 */
public class MediaEntry2 {
    public String number;
    public String name;
    public String url;
    public String dateTime;

    public MediaEntry2(String number, String name, String url, String dateTime) {
        this.number = number;
        this.name = name;
        this.url = url;
        this.dateTime = dateTime;
    }
}
