/*
 * Drives FileDownloadService under Robolectric against a LocalHttp.Origin that serves fixed bytes.
 * The tests check where a download is written, what info.txt records, which headers reach the
 * origin, and which result codes and broadcasts the service sends. Each test builds the service
 * from an Intent, calls create and then startCommand, and polls a public service field until the
 * background work ends. It then asserts, destroys the controller and stops the origin. The nested
 * Codes receiver is reused by HLSRecordServiceTest to capture result codes.
 */
package com.pelnovio.free.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;

import app.cast.LocalHttp;

import b.d.b.c.i.a.bn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {

    /** A RecordReceiver that keeps every code it is sent. */
    static class Codes extends ResultReceiver {
        /**
         * A CopyOnWriteArrayList lets the service's thread add codes while the test thread reads
         * the last one without a ConcurrentModificationException.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        /**
         * With a null Handler, ResultReceiver.send runs onReceiveResult on the sending thread, so
         * codes arrive without any looper being idled.
         */
        Codes() { super(null); }
        @Override protected void onReceiveResult(int resultCode, Bundle resultData) { codes.add(resultCode); }
    }

    @Test
    public void aDownloadLandsInItsRecordFolderWithAnInfoFileNamingIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] media = LocalHttp.payload("movie", 20000);
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/media/clip.mp4", media);
        Codes receiver = new Codes();
        Intent intent = new Intent().putExtra("MediaNo", "n1").putExtra("MediaName", "My clip")
                .putExtra("MediaUrl", origin.url("/media/clip.mp4")).putExtra("Headers", "{\"Referer\":\"http://page.test/\"}")
                .putExtra("UserAgent", "TestAgent/1.0").putExtra("RecordReceiver", receiver);
        ServiceController<FileDownloadService> controller = Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1);
        FileDownloadService service = controller.get();
        // Polls up to 100 times at 100 ms, so about ten seconds, for the download thread to set
        // downloadComplete; the next assert fails if it never does.
        for (int i = 0; i < 100 && !service.downloadComplete; i++) Thread.sleep(100);
        assertTrue(service.downloadComplete);
        assertEquals("TestAgent/1.0", origin.userAgents.get("/media/clip.mp4"));
        assertEquals("http://page.test/", origin.referers.get("/media/clip.mp4"));

        File recordDir = new File(service.recordDir);
        // The record folder must be a direct child of Records under the path bn.getStoragePath
        // returns.
        assertEquals(new File(bn.getStoragePath(app), "Records").getAbsolutePath(), recordDir.getParent());
        assertArrayEquals(media, Files.readAllBytes(new File(recordDir, "clip.mp4").toPath()));
        JSONObject info = new JSONObject(bn.readTextFile(recordDir + "/info.txt"));
        assertEquals("My clip", info.getString("RecordName"));
        assertEquals("n1", info.getString("RecordNo"));
        // PlaylistFile is stored relative to the storage path. For example, storage /s and folder
        // /s/Records/x give /Records/x/clip.mp4.
        assertEquals(recordDir.getAbsolutePath().replace(bn.getStoragePath(app), "") + "/clip.mp4", info.getString("PlaylistFile"));
        // A finished download stops the service on its own, before the test calls destroy.
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        controller.destroy();
        // Destroying after completion must leave the downloaded file in place.
        assertTrue(new File(recordDir, "clip.mp4").exists());
        // Only the last code is checked, and it must be 0 once the service is destroyed.
        assertEquals(Integer.valueOf(0), receiver.codes.get(receiver.codes.size() - 1));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The first broadcast carries Status starting and the last carries stopped, so every other
        // broadcast falls between them.
        assertEquals("starting", broadcasts.get(0).getStringExtra("Status"));
        assertEquals("stopped", broadcasts.get(broadcasts.size() - 1).getStringExtra("Status"));
        origin.stop();
    }

    @Test
    public void aDownloadWithNoFolderForItStops() {
        Application app = RuntimeEnvironment.getApplication();
        // A plain file named Records leaves no way to create the record folder under it. The
        // service must then stop during startCommand itself, which is why no polling follows.
        bn.writeTextFile(bn.getStoragePath(app) + "/Records", "a file where the folder should be");
        Intent intent = new Intent().putExtra("MediaNo", "n1").putExtra("MediaName", "My clip").putExtra("MediaUrl", "http://127.0.0.1:1/clip.mp4");
        Robolectric.buildService(FileDownloadService.class, intent).create().startCommand(0, 1);
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aSecondDownloadLetsGoOfTheFirstOnesWakeLock() throws Exception {
        LocalHttp.Origin origin = new LocalHttp.Origin();
        origin.bodies.put("/media/a.mp4", LocalHttp.payload("a", 1000));
        ServiceController<FileDownloadService> controller = Robolectric.buildService(FileDownloadService.class,
                new Intent().putExtra("MediaName", "A").putExtra("MediaUrl", origin.url("/media/a.mp4"))).create().startCommand(0, 1);
        // The wake lock is taken during startCommand, so it is already held here.
        PowerManager.WakeLock first = controller.get().wakeLock;
        assertTrue(first.isHeld());
        controller.withIntent(new Intent().putExtra("MediaName", "B").putExtra("MediaUrl", origin.url("/media/a.mp4"))).startCommand(0, 2);
        // A second startCommand on the same instance must release the lock from the first download
        // before taking its own.
        assertFalse(first.isHeld());
        controller.destroy();
        origin.stop();
    }
}
