/*
 * Wraps a PrintStream so each write reaches it as one chunk of HTTP/1.1 chunked transfer encoding:
 * hex length, CRLF, the bytes, CRLF. Single bytes and println lines go through the same array
 * write, so each becomes its own chunk, and close sends the terminating chunk before closing the
 * target.
 */
package app.cast;

import androidx.annotation.NonNull;

import java.io.PrintStream;

public class ChunkedPrintStream extends PrintStream {

    public byte[] crlf;
    public PrintStream target;

    /*
     * CONSTRUCTOR
     */

    public ChunkedPrintStream(PrintStream target) {
        super(target);
        crlf = "\r\n".getBytes();
        this.target = target;
    }


    @Override
    public boolean checkError() {
        return target.checkError();
    }

    @Override
    public void close() {
        // The zero-size last chunk "0\r\n\r\n" ends the body. A zero-length write emits nothing,
        // so only close ends it.
        byte[] length = Integer.toHexString(0).getBytes();
        this.target.write(length, 0, length.length);
        this.target.write(crlf, 0, crlf.length);
        this.target.write(crlf, 0, crlf.length);
        this.target.close();
    }

    @Override
    public void flush() {
        this.target.flush();
    }

    @Override
    public void println() {
        byte[] line = "\n".getBytes();
        this.write(line, 0, line.length);
    }

    @Override
    public void println(String s) {
        // The line ends in a bare LF and goes out as one chunk; for "ok" that is "3\r\nok\n\r\n".
        byte[] line = (s+"\n").getBytes();
        this.write(line, 0, line.length);
    }

    @Override
    public void write(int oneByte) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte)oneByte;
        this.write(bytes, 0, bytes.length);
    }

    @Override
    public void write(@NonNull byte[] buf, int off, int len) {
        if (len == 0) {
            return;
        }
        // The size is lowercase hex with no padding: 26 bytes give "1a", then CRLF, the data and
        // CRLF.
        byte[] length = Integer.toHexString(len).getBytes();
        this.target.write(length, 0, length.length);
        this.target.write(crlf, 0, crlf.length);
        this.target.write(buf, off, len);
        this.target.write(crlf, 0, crlf.length);
    }

}
