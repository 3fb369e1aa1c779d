/*
 * Checks that VideoPageParser pulls the list of video qualities and the poster URL out of an embed
 * page's HTML. It also checks the marker strings returned when either is missing.
 */
package app.cast;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPageParserTest {

    /**
     * A backslash before &quot;, the way a quote looks inside a JSON string that is escaped into
     * an HTML attribute.
     */
    private static final String Q = "\\&quot;";

    @Test
    public void takesTheQualitiesAndThePosterOutOfAnEmbedPage() throws Exception {
        String page = "<html><div data-options=\"{" + Q + "videos" + Q + ":[{" + Q + "name" + Q + ":" + Q + "hd" + Q
                + "," + Q + "url" + Q + ":" + Q + "https://cdn.test/v?type=3\\u0026id=7" + Q + "},{"
                + Q + "name" + Q + ":" + Q + "sd" + Q + "," + Q + "url" + Q + ":" + Q + "https://cdn.test/v?type=1" + Q
                + "}]," + Q + "metadataEmbedded" + Q + ":true}\"></div>\n"
                + "<div data-poster=\"{&quot;poster&quot;:&quot;https://cdn.test/p.jpg&quot;}\"></div></html>";
        VideoPageParser parser = new VideoPageParser();

        JSONArray qualities = new JSONArray(parser.extractVideoList(page));
        assertEquals(2, qualities.length());
        assertEquals("hd", qualities.getJSONObject(0).getString("quality"));
        assertEquals("https://cdn.test/v?type=3&id=7", qualities.getJSONObject(0).getString("url"));
        assertEquals("sd", qualities.getJSONObject(1).getString("quality"));
        // The poster comes from the separate data-poster attribute, whose quotes are plain &quot;
        // entities.
        assertEquals("https://cdn.test/p.jpg", parser.extractPoster(page));
    }

    @Test
    public void aPageWithoutTheListGivesErrorAndWithoutAPosterNotfound() {
        VideoPageParser parser = new VideoPageParser();
        // Missing data yields the strings "error" and "notfound", not null or an exception.
        assertEquals("error", parser.extractVideoList("<html></html>"));
        assertEquals("notfound", parser.extractPoster("<html></html>"));
    }
}
