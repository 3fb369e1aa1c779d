/*
 * Builds HttpURLConnections that carry the caller's user agent and the page's JSON headers,
 * optionally sends URL-encoded form fields, and reads responses back as text. Every public method
 * goes through request(), and the methods differ only in whether redirects are followed. post()
 * and fetch() read the body and turn any failure into the string "error". The connection methods
 * hand back an already-sent connection or null, which the caller must read and disconnect.
 */
package app.cast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
     * The body of a GET, or "error".
     */
    public String fetch(String url, Map<String, String> form, String headersJson, String userAgent) {
        // Delegates to post, so a non-null form is sent as a POST body; with a null form, request
        // keeps the default GET method.
        return post(url, form, headersJson, userAgent);
    }

    /**
     * The body of a POST of the form fields (a GET without them), or "error".
     */
    public String post(String url, Map<String, String> form, String headersJson, String userAgent) {
        // request has already sent the request, so only the response is left to read here.
        HttpURLConnection connection = request(url, form, headersJson, userAgent, true);
        if (connection == null) {
            return "error";
        }
        // getInputStream throws for error statuses such as 404; that lands in the catch and yields
        // "error".
        try (InputStream in = connection.getInputStream()) {
            return readResponse(in, connection.getContentType());
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        } finally {
            // Disconnects after success and failure alike, once the body has been read or the read
            // has failed.
            connection.disconnect();
        }
    }

    /**
     * A connection that follows redirects and has already been sent, so getURL() is the final
     * URL; null on failure.
     */
    public HttpURLConnection connect(String url, Map<String, String> form, String headersJson, String userAgent) {
        return request(url, form, headersJson, userAgent, true);
    }

    private HttpURLConnection request(String url, Map<String, String> form, String headersJson, String userAgent, boolean followRedirects) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Even when this is true, HttpURLConnection does not follow redirects that switch
            // between http and https.
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The user agent comes only from this parameter; a User-Agent entry in the JSON is
            // skipped below, so it cannot override it.
            if (userAgent != null && !userAgent.equals("")) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headersJson != null && !headersJson.equals("")) {
                JSONObject headers = new JSONObject(headersJson);
                for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                    String name = names.next();
                    String lower = name.toLowerCase(Locale.ENGLISH);
                    // Range is dropped so the request always asks for the whole resource. Names
                    // are compared case-insensitively but sent with their original case.
                    if (!lower.equals("range") && !lower.equals("user-agent")) {
                        connection.setRequestProperty(name, headers.get(name).toString());
                    }
                }
            }
            // Each field becomes key=value joined by '&'. For example, {"q":"a b","n":null} gives
            // "q=a+b&n=", with the order following the map's iteration.
            if (form != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> field : form.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                }
                // Content-Type is set after the page's headers, so it replaces any Content-Type
                // they carried.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body must be written after every setRequestProperty call, because opening
                // the output stream connects the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            // Sends the request and follows any redirects now, so the caller gets a connected
            // object whose getURL() is final. The status is not checked, so error responses still
            // return a connection.
            connection.getResponseCode();
            return connection;
        } catch (Exception e) {
            // A bad URL, malformed header JSON, a timeout or an I/O error all end here as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A connection that does not follow redirects, so the caller sees 301/302/303 itself; null
     * on failure.
     */
    public HttpURLConnection openConnection(String url, Map<String, String> form, String headersJson, String userAgent) {
        return request(url, form, headersJson, userAgent, false);
    }

    /**
     * Behaves exactly like connect: redirects are followed and the request has already been sent.
     */
    public HttpURLConnection openMediaConnection(String url, Map<String, String> form, String headersJson, String userAgent) {
        return connect(url, form, headersJson, userAgent);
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
            // Takes the value after charset=, with or without quotes: "text/html;
            // charset=\"ISO-8859-1\"" gives ISO-8859-1. An unknown charset name makes toString
            // throw.
            Matcher m = Pattern.compile("charset=\"?([^;\"]+)").matcher(contentType);
            if (m.find()) charset = m.group(1).trim();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Buffers the whole body in memory in 4 KB chunks, so this suits pages rather than large
        // media.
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
