/*
 * Checks the HTTP chunked framing that ChunkedPrintStream writes to the stream it wraps.
 */
package app.cast;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkedPrintStreamTest {

    @Test
    public void framesEachWriteAsAChunkAndEndsTheBodyOnlyOnClose() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        ChunkedPrintStream out = new ChunkedPrintStream(new PrintStream(sent));

        out.write("abcdefghijklmnopqrstuvwxyz".getBytes(), 0, 26);
        out.write(new byte[0], 0, 0);
        out.println("hi");
        out.write('x');
        out.close();

        // Each non-empty write becomes one chunk with its length in hex: 26 is 1a, "hi\n" is 3 and
        // 'x' is 1. The empty write adds nothing, and close alone writes the closing 0 chunk.
        assertEquals("1a\r\nabcdefghijklmnopqrstuvwxyz\r\n3\r\nhi\n\r\n1\r\nx\r\n0\r\n\r\n", sent.toString());
    }
}
