/*
 * Opens the stream once, skips the audio up to the first ICY metadata block, and extracts
 * StreamTitle from it into streamTitle. refresh() must run before getStreamTitle() returns
 * anything but the empty string, and it must run off the main thread because it uses the network.
 */
package app.cast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the title a SHOUTcast/Icecast stream is playing from its ICY metadata.
 */
public class StreamMetadata {
    public final String streamUrl;
    /**
     * Keeps the last title read; a refresh that throws before parsing leaves it unchanged.
     */
    public String streamTitle = "";

    public StreamMetadata(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * Opens the stream asking for metadata and reads its first metadata block.
     */
    public void refresh() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl).openConnection();
        // Asking for metadata makes the server interleave it with the audio and report the spacing
        // in icy-metaint.
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            // Throws when the header is missing or not a number, because without it the block
            // cannot be located.
            int metaInterval = Integer.parseInt(connection.getHeaderField("icy-metaint").trim());
            for (long skipped = 0; skipped < metaInterval; ) {
                // skip may return 0 before the end, so one byte is read instead to make progress;
                // -1 there means the stream ended before the first block.
                long step = in.skip(metaInterval - skipped);
                if (step <= 0) {
                    if (in.read() < 0) throw new java.io.EOFException();
                    step = 1;
                }
                skipped += step;
            }
            // The byte after the audio gives the block size in 16-byte units: 2 means 32 bytes and
            // 0 means no metadata this time. End of stream gives -16, which leaves an empty block.
            int length = in.read() * 16;
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            for (int i = 0; i < length; i++) {
                int b = in.read();
                if (b < 0) break;
                block.write(b);
            }
            // ISO-8859-1 maps each byte to one char. The lazy match stops at the first "';", so a
            // title that contains that sequence is cut there.
            Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(block.toByteArray(), StandardCharsets.ISO_8859_1));
            streamTitle = m.find() ? m.group(1) : "";
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The title as ISO-8859-1 characters; "" when the stream names none.
     */
    public String getStreamTitle() {
        return streamTitle;
    }
}
