package app.cast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * HTTP requests with the page's headers (a JSON object) and user agent.
 */
public class HttpClient {

    /**
     * A connection that follows redirects and has already been sent, so getURL() is the final
     * URL; null on failure.
     */
    public HttpURLConnection connect(String url, Map<String, String> form, String headersJson, String userAgent) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.equals("")) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headersJson != null && !headersJson.equals("")) {
                JSONObject headers = new JSONObject(headersJson);
                for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                    String name = names.next();
                    String lower = name.toLowerCase(Locale.ENGLISH);
                    if (!lower.equals("range") && !lower.equals("user-agent")) {
                        connection.setRequestProperty(name, headers.get(name).toString());
                    }
                }
            }
            connection.getResponseCode();
            return connection;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public HttpURLConnection open(String url, Map<String, String> form, String headersJson, String userAgent) {
        return connect(url, form, headersJson, userAgent);
    }

    /**
     * The whole body as text in the content type's charset, UTF-8 by default.
     */
    public String readResponse(InputStream in, String contentType) throws Exception {
        String charset = "UTF-8";
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=\"?([^;\"]+)").matcher(contentType);
            if (m.find()) charset = m.group(1).trim();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(charset);
    }

    public String readBody(InputStream in, String contentType) throws Exception {
        return readResponse(in, contentType);
    }
}
