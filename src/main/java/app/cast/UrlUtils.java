package app.cast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * URL, network and media-type helpers shared by the servers, the players and the browser.
 */
public class UrlUtils {

    /**
     * ref resolved against base (an absolute ref stays as it is), or "error".
     */
    public static String resolveUrl(String base, String ref) {
        try {
            return new URL(new URL(base), ref).toString();
        } catch (Exception e) {
            return "error";
        }
    }

    public static String resolve(String base, String ref) {
        return resolveUrl(base, ref);
    }

    /**
     * This device's IPv4 address on the local network, or the loopback address without one.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public static String localIpAddress() {
        return getLocalIpAddress();
    }

    public static String getDeviceIpAddress() {
        return getLocalIpAddress();
    }

    /**
     * The MIME type of a lower-case file extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String extension) {
        switch (extension) {
            case "mp3": return "audio/mp3";
            case "aac": return "audio/aac";
            case "m4a": return "audio/mp4";
            case "wav": return "audio/wav";
            case "flac": return "audio/flac";
            case "ogg": return "audio/ogg";
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "3gp": return "video/3gpp";
            case "ts": return "video/mp2t";
            case "m3u8": return "application/x-mpegURL";
            case "mpd": return "application/dash+xml";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "srt": return "application/x-subrip";
            case "vtt": return "text/vtt";
            case "xml": return "text/xml";
            default: return "application/octet-stream";
        }
    }

    public static String mimeTypeForExtension(String extension) {
        return getMimeType(extension);
    }

    /**
     * The current date and time as the lists show it.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("dd MMMM yyyy HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String currentDateTime() {
        return getCurrentDate();
    }

    /**
     * The number in the text, or 0 when there is none.
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
