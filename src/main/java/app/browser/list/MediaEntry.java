/*
 * Carries an id, name, path, url and type for one media entry, readable through getters or
 * directly, since the fields are public and nothing here copies or checks them.
 */
package app.browser.list;

public class MediaEntry {

    public String id;
    public String name;
    public String path;
    public String url;
    public String type;

    public MediaEntry(String id, String name, String path, String url, String type) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.url = url;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
