/*
 * Holds a file chooser entry; FileChooserAdapter picks the row icon from type: "Up", "Directory"
 * or "File".
 */
package app.browser.list;

public class ChooserFile {

    public String name;
    public String path;
    public String type;

    public ChooserFile(String name, String path, String type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }
}
