/*
 * Holds one gallery row; GalleryFileAdapter picks the icon by type and loads thumbnails from url,
 * used as a local file path.
 */
package app.browser.list;

public class GalleryFile {

    public String number;
    public String name;
    public String description;
    public String url;
    public String type;

    public GalleryFile(String number, String name, String description, String url, String type) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
