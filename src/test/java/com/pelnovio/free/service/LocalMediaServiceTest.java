/*
 * Checks the file server that LocalMediaService runs on port 3489, and HttpFileServer used
 * directly with a root folder on port 3492. Requests go through LocalHttp.request, and retry
 * absorbs ConnectException while the server thread is still binding. The tests cover whole and
 * ranged GETs, the crossdomain response, a second start replacing the server, and refusing paths
 * outside the root.
 */
package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.cast.HttpFileServer;
import app.cast.LocalHttp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaServiceTest {

    @Test
    public void servesAFileWholeAndByRange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "clip one.mp4");
        byte[] data = LocalHttp.payload("clip", 10000);
        Files.write(file.toPath(), data);
        ServiceController<LocalMediaService> service = Robolectric.buildService(LocalMediaService.class, new Intent()).create().startCommand(0, 1);
        try {
            // The request path is the file's absolute path with spaces encoded as %20; for
            // example, /data/files/clip one.mp4 becomes /data/files/clip%20one.mp4.
            String path = "/" + file.getAbsolutePath().substring(1).replace(" ", "%20");
            LocalHttp.Response whole = retry(path);
            assertEquals(200, whole.status);
            assertEquals("video/mp4", whole.headers.get("content-type"));
            assertArrayEquals(data, whole.body);

            // Range ends are inclusive: 4096-8999 is 4904 bytes, which is why the expected copy
            // ends at index 9000.
            LocalHttp.Response range = LocalHttp.request(3489, "GET", path, "Range: bytes=4096-8999");
            assertEquals(206, range.status);
            assertEquals("bytes 4096-8999/10000", range.headers.get("content-range"));
            assertArrayEquals(Arrays.copyOfRange(data, 4096, 9000), range.body);

            // A suffix range of -100 means the last 100 bytes, indices 9900 to 9999.
            LocalHttp.Response suffix = LocalHttp.request(3489, "GET", path, "Range: bytes=-100");
            assertArrayEquals(Arrays.copyOfRange(data, 9900, 10000), suffix.body);

            // The end 10000 lies one past the last byte 9999, and this server answers 500 for it.
            assertEquals(500, LocalHttp.request(3489, "GET", path, "Range: bytes=9000-10000").status);
            // crossdomain.xml is answered with a 273-byte body although no such file was written.
            assertEquals(273, LocalHttp.request(3489, "GET", "/crossdomain.xml").body.length);

            // A second start (another file cast) replaces the server and lets go of the first lock.
            HttpFileServer firstServer = service.get().webServer;
            WifiManager.WifiLock firstLock = service.get().wifiLock;
            // A second startCommand on the same instance, as when another file is cast.
            service.startCommand(0, 2);
            assertFalse(firstServer.running);
            assertFalse(firstLock.isHeld());
            // The replacement server listens on the same port 3489, so retry waits for it to bind.
            assertArrayEquals(data, retry(path).body);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void refusesAPathOutsideItsRoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "root");
        root.mkdirs();
        Files.write(new File(root, "inside.txt").toPath(), LocalHttp.bytes("inside"));
        Files.write(new File(context.getFilesDir(), "secret.txt").toPath(), LocalHttp.bytes("secret"));
        // The root is passed with a trailing slash.
        HttpFileServer server = new HttpFileServer(context, 3492, root.getAbsolutePath() + "/");
        // running is set before the thread starts, and Stop in the finally block ends it.
        server.running = true;
        new Thread(server).start();
        try {
            assertEquals("inside", retry(3492, "/inside.txt").text());
            // %2e%2e decodes to .., which would reach secret.txt one level above the root; the
            // server must answer 500.
            assertEquals(500, LocalHttp.request(3492, "GET", "/%2e%2e/secret.txt").status);
            // A missing file also gets 500, not 404.
            assertEquals(500, LocalHttp.request(3492, "GET", "/missing.txt").status);
        } finally {
            server.Stop();
        }
    }

    static LocalHttp.Response retry(String path) throws Exception {
        return retry(3489, path);
    }

    /** The server thread may not be listening yet right after the start. */
    public static LocalHttp.Response retry(int port, String path) throws Exception {
        // Tries up to 51 times with 100 ms pauses, about five seconds; the 51st ConnectException
        // is rethrown, and any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                return LocalHttp.request(port, "GET", path);
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }
}
