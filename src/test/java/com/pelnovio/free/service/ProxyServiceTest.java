/*
 * Checks ProxyService, which serves on port 3490 a rewritten HLS playlist, decrypted segments and
 * plain media fetched from a LocalHttp.Origin. It forwards the Intent's Headers and UserAgent to
 * that origin. Tests start the service, wait with LocalMediaServiceTest.retry until the port
 * answers, then request paths that mirror the origin's paths. Also covered: serving a local
 * subtitle only from under bn.getStoragePath, requesting a key again after one failure, and a
 * second start releasing the first wake and Wi-Fi locks.
 */
package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import app.cast.LocalHttp;

import b.d.b.c.i.a.bn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    @Test
    public void proxiesAnHlsPlaylistAndDecryptsEachSegmentWithItsOwnIv() throws Exception {
        byte[] key = LocalHttp.payload("key", 16);
        byte[] plain0 = LocalHttp.payload("first", 1000);
        byte[] plain1 = LocalHttp.payload("second", 5000);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/hls/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n"));
        origin.bodies.put("/hls/key.bin", key);
        origin.bodies.put("/hls/seg0.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(5), plain0));
        origin.bodies.put("/hls/seg1.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(6), plain1));
        Intent intent = new Intent().putExtra("MediaName", "Clip").putExtra("MediaUrl", origin.url("/hls/index.m3u8"))
                .putExtra("Headers", "{\"Referer\":\"http://page.test/\"}").putExtra("UserAgent", "TestAgent/1.0");
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
        try {
            // The rewritten playlist is served at the source playlist's path with
            // -new-proxy-playlist.m3u8 appended.
            LocalHttp.Response playlist = LocalMediaServiceTest.retry(3490, "/hls/index.m3u8-new-proxy-playlist.m3u8");
            assertEquals(200, playlist.status);
            // content-length must match the rewritten body, which is not the length of the
            // origin's playlist.
            assertEquals(Integer.parseInt(playlist.headers.get("content-length")), playlist.body.length);
            // The key tag is removed because the proxy hands out decrypted segments, while the
            // segment lines stay relative so they resolve back to the proxy.
            assertFalse(playlist.text().contains("#EXT-X-KEY"));
            assertTrue(playlist.text().contains("seg0.ts\n#EXTINF:4.0,\nseg1.ts"));
            assertEquals("TestAgent/1.0", origin.userAgents.get("/hls/index.m3u8"));

            // seg0 was encrypted with the IV for sequence 5 and seg1 with the IV for 6. If one IV
            // were reused for both, seg1 would not come out as plain1.
            assertArrayEquals(plain0, LocalHttp.request(3490, "GET", "/hls/seg0.ts").body);
            assertArrayEquals(plain1, LocalHttp.request(3490, "GET", "/hls/seg1.ts").body);
            // The Referer from the Headers JSON reaches the origin on segment requests, not only
            // on the playlist request.
            assertEquals("http://page.test/", origin.referers.get("/hls/seg1.ts"));

            // The subtitle the device is told of is served; a file outside its folder is not.
            String root = bn.getStoragePath(RuntimeEnvironment.getApplication());
            bn.writeTextFile(root + "/subtitle.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
            // Local files are served at /app/file/proxy/local followed by their absolute path.
            assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n", LocalHttp.request(3490, "GET", "/app/file/proxy/local" + root + "/subtitle.srt").text());
            bn.writeTextFile(new File(root).getParent() + "/secret.txt", "secret");
            // A file in the parent of the storage path lies outside the served folder and gets
            // 500.
            assertEquals(500, LocalHttp.request(3490, "GET", "/app/file/proxy/local" + new File(root).getParent() + "/secret.txt").status);
        } finally {
            service.destroy();
            origin.stop();
        }
    }

    @Test
    public void aKeyThatFailedOnceIsFetchedAgainForTheNextSegment() throws Exception {
        byte[] key = LocalHttp.payload("key", 16);
        byte[] plain1 = LocalHttp.payload("second", 3000);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/hls/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n"));
        origin.bodies.put("/hls/key.bin", key);
        // The first key request fails once, so seg0 is answered with an empty body.
        origin.failures.put("/hls/key.bin", 1);
        origin.bodies.put("/hls/seg0.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(5), LocalHttp.payload("first", 1000)));
        origin.bodies.put("/hls/seg1.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(6), plain1));
        Intent intent = new Intent().putExtra("MediaName", "Clip").putExtra("MediaUrl", origin.url("/hls/index.m3u8"));
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
        try {
            LocalMediaServiceTest.retry(3490, "/hls/index.m3u8-new-proxy-playlist.m3u8");
            assertEquals(0, LocalHttp.request(3490, "GET", "/hls/seg0.ts").body.length);
            // seg1 decrypting correctly shows the key was requested again instead of the failure
            // being kept.
            assertArrayEquals(plain1, LocalHttp.request(3490, "GET", "/hls/seg1.ts").body);
        } finally {
            service.destroy();
            origin.stop();
        }
    }

    @Test
    public void aSecondStartServesTheNewMediaAndLetsGoOfTheFirstLocks() throws Exception {
        // Two origins on separate ports make sure the second start's media cannot come from the
        // first source.
        LocalHttp.Origin first = new LocalHttp.Origin(), second = new LocalHttp.Origin();
        first.bodies.put("/a/clip.mp4", LocalHttp.payload("first", 2000));
        byte[] media = LocalHttp.payload("second", 3000);
        second.bodies.put("/b/clip.mp4", media);
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class,
                new Intent().putExtra("MediaName", "A").putExtra("MediaUrl", first.url("/a/clip.mp4"))).create().startCommand(0, 1);
        try {
            assertEquals(200, LocalMediaServiceTest.retry(3490, "/a/clip.mp4").status);
            PowerManager.WakeLock wakeLock = service.get().wakeLock;
            WifiManager.WifiLock wifiLock = service.get().wifiLock;

            service.withIntent(new Intent().putExtra("MediaName", "B").putExtra("MediaUrl", second.url("/b/clip.mp4"))).startCommand(0, 2);
            // The second start must release both locks taken by the first.
            assertFalse(wakeLock.isHeld());
            assertFalse(wifiLock.isHeld());
            // The same port 3490 now serves the second origin's media; retry covers the server
            // being replaced.
            assertArrayEquals(media, LocalMediaServiceTest.retry(3490, "/b/clip.mp4").body);
        } finally {
            service.destroy();
            first.stop();
            second.stop();
        }
    }
}
