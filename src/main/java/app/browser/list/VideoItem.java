/*
 * Holds one video row's number, name, description and URL; VideoAdapter shows each and also uses
 * url to make the thumbnail.
 */
package app.browser.list;

public class VideoItem {

    public String number;
    public String name;
    public String description;
    public String url;

    public VideoItem(String number, String name, String description, String url) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.url = url;
    }
}
