package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.cast.LocalHttp;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
            LocalHttp.Response stream = LocalMediaServiceTest.retry(3491, "/stream.mpeg?startPosition=5");
            assertEquals("video/mpeg", stream.headers.get("content-type"));
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            expected.write(b);
            expected.write(c);
            assertArrayEquals(expected.toByteArray(), stream.body);

            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(11.5, TranscodeService.transcodeDuration, 0.001);
            assertEquals(4.0, TranscodeService.transcodeStartPosition, 0.001);
        } finally {
            service.destroy();
            origin.stop();
        }
    }
}
