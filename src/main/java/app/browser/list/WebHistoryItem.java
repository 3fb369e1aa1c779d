/*
 * Holds one web history row: number, name, description, date and URL, as public fields with
 * getters. WebHistoryAdapter binds each field to a view and searches name, description and URL.
 */
package app.browser.list;

public class WebHistoryItem {
    public String number;
    public String name;
    public String description;
    public String date;
    public String url;

    public WebHistoryItem(String number, String name, String description, String date, String url) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.date = date;
        this.url = url;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDate() {
        return this.date;
    }

    public String getUrl() {
        return this.url;
    }
}
