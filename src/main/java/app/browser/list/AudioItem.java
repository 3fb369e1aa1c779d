/*
 * Holds one audio row's number, name, description and URL as strings, which AudioAdapter copies
 * into the row's TextViews.
 */
package app.browser.list;

public class AudioItem {

    public String number;
    public String name;
    public String description;
    public String url;

    public AudioItem(String number, String name, String description, String url) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.url = url;
    }
}
