/*
 * Runs HLSRecordService against a LocalHttp.Origin that serves HLS playlists, an AES-128 key and
 * segments encrypted with LocalHttp.encrypt. It checks what lands in the record folder. Tests poll
 * the public nextWriteIndex until two segments are written or about ten seconds pass, then destroy
 * the service and read files from service.recordDir. Covered cases: resolving a master playlist to
 * its variant, decrypting each segment, the rewritten local playlist and info.txt, fetching a key
 * again after a failure, and cleanup after a playlist that answers 404.
 */
package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.cast.LocalHttp;

import b.d.b.c.i.a.bn;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HLSRecordServiceTest {

    @Test
    public void recordsAVodPlaylistDecryptingEachSegmentIntoALocalPlaylist() throws Exception {
        byte[] key = LocalHttp.payload("key", 16);
        byte[] plain0 = LocalHttp.payload("first", 6000);
        byte[] plain1 = LocalHttp.payload("second", 900);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        // A master playlist with one variant; the relative URI low/index.m3u8 resolves against the
        // master's folder to /live/low/index.m3u8.
        origin.bodies.put("/live/master.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"));
        origin.bodies.put("/live/low/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:20\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1\"\n#EXTINF:4.0,\ns0.ts\n#EXTINF:3.0,\ns1.ts\n#EXT-X-ENDLIST\n"));
        origin.bodies.put("/keys/k1", key);
        // The key tag has no IV attribute, so each segment is encrypted with the IV built from its
        // media sequence number: 20 for s0, 21 for s1.
        origin.bodies.put("/live/low/s0.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(20), plain0));
        origin.bodies.put("/live/low/s1.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(21), plain1));
        Intent intent = new Intent().putExtra("MediaNo", "n2").putExtra("MediaName", "Live show")
                .putExtra("MediaUrl", origin.url("/live/master.m3u8")).putExtra("UserAgent", "TestAgent/1.0")
                .putExtra("RecordReceiver", new FileDownloadServiceTest.Codes());
        ServiceController<HLSRecordService> controller = Robolectric.buildService(HLSRecordService.class, intent).create().startCommand(0, 1);
        HLSRecordService service = controller.get();
        // Local segment numbering starts at 10000, so nextWriteIndex reaching 10002 means both
        // segments have been written.
        for (int i = 0; i < 100 && service.nextWriteIndex < 10002; i++) Thread.sleep(100);
        controller.destroy();

        File dir = new File(service.recordDir);
        // Segments are renamed by local index (media_10000, media_10001) whatever their source
        // names or source sequence 20 and 21.
        assertArrayEquals(plain0, Files.readAllBytes(new File(dir, "media_10000.ts").toPath()));
        assertArrayEquals(plain1, Files.readAllBytes(new File(dir, "media_10001.ts").toPath()));
        String playlist = bn.readTextFile(dir + "/playlist.m3u8");
        // The written playlist restarts the sequence at 10000 and copies the target duration and
        // each EXTINF. It adds a discontinuity before the first segment and ends with ENDLIST
        // because the source was complete. It has no key tag because the stored segments are
        // plain.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:10000\n#EXT-X-TARGETDURATION:4\n"
                + "#EXT-X-DISCONTINUITY\n#EXTINF:4.0,\nmedia_10000.ts\n#EXTINF:3.0,\nmedia_10001.ts\n#EXT-X-ENDLIST\n", playlist);
        JSONObject info = new JSONObject(bn.readTextFile(dir + "/info.txt"));
        assertEquals("Live show", info.getString("RecordName"));
        // The stored path is relative to the storage path, under Records and the record folder's
        // name.
        assertEquals("/Records/" + dir.getName() + "/playlist.m3u8", info.getString("PlaylistFile"));
        // The key request carries the Intent's user agent too, not only the playlist and segment
        // requests.
        assertEquals("TestAgent/1.0", origin.userAgents.get("/keys/k1"));
        origin.stop();
    }

    @Test
    public void aKeyThatFailedOnceIsFetchedAgainForTheNextSegment() throws Exception {
        byte[] key = LocalHttp.payload("key", 16);
        byte[] plain1 = LocalHttp.payload("second", 900);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/live/index.m3u8", LocalHttp.bytes("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:20\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1\"\n#EXTINF:4.0,\ns0.ts\n#EXTINF:3.0,\ns1.ts\n#EXT-X-ENDLIST\n"));
        origin.bodies.put("/keys/k1", key);
        // The first request for the key fails, so s0 cannot be decrypted. Only s1 is checked,
        // which shows the key is requested again rather than the failure being kept.
        origin.failures.put("/keys/k1", 1);
        origin.bodies.put("/live/s0.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(20), LocalHttp.payload("first", 600)));
        origin.bodies.put("/live/s1.ts", LocalHttp.encrypt(key, LocalHttp.sequenceIv(21), plain1));
        Intent intent = new Intent().putExtra("MediaNo", "n4").putExtra("MediaName", "Live").putExtra("MediaUrl", origin.url("/live/index.m3u8"));
        ServiceController<HLSRecordService> controller = Robolectric.buildService(HLSRecordService.class, intent).create().startCommand(0, 1);
        HLSRecordService service = controller.get();
        for (int i = 0; i < 100 && service.nextWriteIndex < 10002; i++) Thread.sleep(100);
        controller.destroy();

        // media_10001 matching plain1 means the second key fetch succeeded and used IV 21.
        assertArrayEquals(plain1, Files.readAllBytes(new File(service.recordDir, "media_10001.ts").toPath()));
        origin.stop();
    }

    @Test
    public void aPlaylistThatAnswers404EndsTheRecordingReportsCodeZeroAndLeavesNoFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalHttp.Origin origin = new LocalHttp.Origin();
        FileDownloadServiceTest.Codes receiver = new FileDownloadServiceTest.Codes();
        Intent intent = new Intent().putExtra("MediaNo", "n3").putExtra("MediaName", "Gone")
                .putExtra("MediaUrl", origin.url("/gone.m3u8")).putExtra("RecordReceiver", receiver);
        ServiceController<HLSRecordService> controller = Robolectric.buildService(HLSRecordService.class, intent).create().startCommand(0, 1);
        Intent stop = null;
        // getNextStoppedService returns null until the service stops itself, so the test polls for
        // it after the origin answers 404 for /gone.m3u8.
        for (int i = 0; i < 100 && (stop = shadowOf(app).getNextStoppedService()) == null; i++) Thread.sleep(100);
        assertNotNull(stop);
        assertEquals(HLSRecordService.class.getName(), stop.getComponent().getClassName());

        controller.destroy();
        // A recording ended by a failed playlist still reports code 0 as its last code.
        assertEquals(Integer.valueOf(0), receiver.codes.get(receiver.codes.size() - 1));
        // With nothing recorded, the record folder must not remain after destroy.
        assertFalse(new File(controller.get().recordDir).exists());
        origin.stop();
    }
}
