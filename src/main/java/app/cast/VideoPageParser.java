/*
 * Pulls video data out of page text with regular expressions. extractVideoList and extractPoster
 * run extractGroup with fixed patterns, decode HTML entities and turn the leftover "u0026" into
 * "&". Failures yield the string "error", not an exception.
 */
package app.cast;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoPageParser {
    public final JSONObject parseQualityEntry(final String src) {

        JSONObject result = new JSONObject();

        try {

            JSONObject obj = new JSONObject(src);

            // If "url" is missing the entry keeps only "quality"; if "name" is missing it is
            // empty, never null.
            result.put("quality", obj.getString("name"));
            result.put("url", obj.getString("url"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String extractGroup(final String src, final String anchor, String def) {
        String result = "error";
        try {
            // Removing LF and CR lets .*? span what were several lines, since dot does not match
            // line ends here.
            Matcher m1 = Pattern.compile(anchor).matcher(src.replace(Character.toString((char) 10), "").replace(Character.toString((char) 13), ""));
            int i = 0;
            while (m1.find()) {
                final String group = m1.group(1);
                // Only the first match counts: if its group is null, i becomes 1 and later matches
                // are ignored, ending in "notfound".
                if (group != null && i == 0) {
                    return group.replace("\\", "").trim();
                }
                i += 1;
            }

            result = "notfound";

        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return result;
    }

    public String extractVideoList(String src) {
        String result = "error";
        try {
            final String json = Html.fromHtml(extractGroup(src, "videos\\\\&quot;:(.*?),\\\\&quot;metadataEmbedded", null)).toString().replace("u0026", "&");

            JSONArray qualityArray = new JSONArray();
            JSONArray ar = new JSONArray(json);


            for (int i = 0, count = ar.length(); i < count; i++) {

                qualityArray.put(parseQualityEntry(ar.get(i).toString()));
            }
            result = qualityArray.toString();
        } catch (Exception | OutOfMemoryError e) {
        }
        return result;
    }

    public String extractPoster(String src) {
        String result = "error";
        try {
            result = Html.fromHtml(extractGroup(src, "poster\\&quot;:\\&quot;(.*?)\\&quot;", null)).toString().replace("u0026", "&");
        } catch (Exception | OutOfMemoryError e) {
        }
        return result;
    }

}
