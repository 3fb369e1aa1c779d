/*
 * Checks TranscodeService, which serves /stream.mpeg on port 3491 as one video/mpeg body. The body
 * joins an HLS playlist's segments, taken from a remote origin or from local files. Tests start
 * the service with a playlist location, fetch the stream with LocalMediaServiceTest.retry, and
 * compare the body with the expected segments joined in order. Also covered: startPosition picking
 * the first segment, the static transcodeDuration and transcodeStartPosition, skipping a segment
 * that cannot be fetched, per-segment IVs, and closing local segment files.
 */
package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.cast.LocalHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TranscodeServiceTest {

    @Test
    public void streamsAVodPlaylistAsOneBodyFromAStartPositionAndReportsIt() throws Exception {
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/vod/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:3.5,\nc.ts\n#EXT-X-ENDLIST\n"));
        byte[] a = LocalHttp.payload("a", 3000), b = LocalHttp.payload("b", 5000), c = LocalHttp.payload("c", 700);
        origin.bodies.put("/vod/a.ts", a);
        origin.bodies.put("/vod/b.ts", b);
        origin.bodies.put("/vod/c.ts", c);
        Intent intent = new Intent().putExtra("MediaName", "Clip").putExtra("MediaUrl", origin.url("/vod/index.m3u8"));
        ServiceController<TranscodeService> service = Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
        try {
            // startPosition=5 falls inside b, because a spans 0 to 4 and b spans 4 to 8, so the
            // body starts with b and a is left out.
            LocalHttp.Response stream = LocalMediaServiceTest.retry(3491, "/stream.mpeg?startPosition=5");
            assertEquals("video/mpeg", stream.headers.get("content-type"));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(b);
            expected.write(c);
            assertArrayEquals(expected.toByteArray(), stream.body);

            // The static fields are asserted only after the main looper runs its pending tasks.
            shadowOf(Looper.getMainLooper()).idle();
            // The duration covers the whole playlist, 4.0 + 4.0 + 3.5 = 11.5, not only the part
            // streamed. The start position is b's start, 4.0, not the requested 5.
            assertEquals(11.5, TranscodeService.transcodeDuration, 0.001);
            assertEquals(4.0, TranscodeService.transcodeStartPosition, 0.001);
        } finally {
            service.destroy();
            origin.stop();
        }
    }

    @Test
    public void aFailedSegmentIsSkippedAndEachEncryptedSegmentGetsItsOwnIv() throws Exception {
        byte[] key = LocalHttp.payload("key", 16);
        byte[] a = LocalHttp.payload("a", 2000), c = LocalHttp.payload("c", 900);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/vod/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n"
                + "#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:4.0,\nc.ts\n#EXT-X-ENDLIST\n"));
        origin.bodies.put("/vod/k", key);
        origin.bodies.put("/vod/a.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(7), a));
        // c is encrypted with the IV for sequence 9, its own position, even though b before it was
        // skipped.
        origin.bodies.put("/vod/c.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(9), c));
        Intent intent = new Intent().putExtra("MediaName", "Clip").putExtra("MediaUrl", origin.url("/vod/index.m3u8"));
        ServiceController<TranscodeService> service = Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
        try {
            LocalHttp.Response stream = LocalMediaServiceTest.retry(3491, "/stream.mpeg");
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(a);
            expected.write(c);
            assertArrayEquals(expected.toByteArray(), stream.body);
        } finally {
            service.destroy();
            origin.stop();
        }
    }

    @Test
    public void aLocalPlaylistIsStreamedAndEachSegmentFileIsClosedOnceSent() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local");
        dir.mkdirs();
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            byte[] segment = LocalHttp.payload("s" + i, 1000);
            Files.write(new File(dir, "s" + i + ".ts").toPath(), segment);
            expected.write(segment);
            playlist.append("#EXTINF:4.0,\ns").append(i).append(".ts\n");
        }
        Files.write(new File(dir, "index.m3u8").toPath(), LocalHttp.bytes(playlist.append("#EXT-X-ENDLIST\n").toString()));
        // MediaUrl here is a plain file path, not an http URL.
        Intent intent = new Intent().putExtra("MediaName", "Clip").putExtra("MediaUrl", dir + "/index.m3u8");
        ServiceController<TranscodeService> service = Robolectric.buildService(TranscodeService.class, intent).create().startCommand(0, 1);
        try {
            assertArrayEquals(expected.toByteArray(), LocalMediaServiceTest.retry(3491, "/stream.mpeg").body);
            String first = new File(dir, "s0.ts").getCanonicalPath();
            // /proc/self/fd lists this process's open file descriptors; each link's target is
            // compared with s0's canonical path, so s0 must already be closed after the stream was
            // sent.
            try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path descriptor : descriptors) {
                    try {
                        // An IOException means that descriptor closed during the listing, so it is
                        // skipped.
                        assertNotEquals(first, Files.readSymbolicLink(descriptor).toString());
                    } catch (IOException closedMeanwhile) {
                    }
                }
            }
        } finally {
            service.destroy();
        }
    }
}
