/*
 * Holds the strings for one record row. RecordListAdapter shows filePath as text and also uses it
 * to load the row's thumbnail.
 */
package app.browser.list;

public class RecordItem {
    public String number;
    public String name;
    public String description;
    public String date;
    public String filePath;
    public String playlistUrl;

    public RecordItem(String number, String name, String description, String date, String filePath, String playlistUrl) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.date = date;
        this.filePath = filePath;
        this.playlistUrl = playlistUrl;
    }
}
