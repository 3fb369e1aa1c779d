package app.browser.list;

/**
 * One bookmark row: the same number, name, description, date and url as a web history row.
 */
public class BookmarkItem extends WebHistoryItem {

    public BookmarkItem(String number, String name, String description, String date, String url) {
        super(number, name, description, date, url);
    }
}
