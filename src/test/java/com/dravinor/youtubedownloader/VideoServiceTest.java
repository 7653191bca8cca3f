package com.dravinor.youtubedownloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.InnerTubeStub;

/** Search, reading a link and downloads through the started app's bridge, against the video service's stand-in. */
public class VideoServiceTest extends AppTestBase {
    private static final String DRIVE = "nightDrive1";
    private static final String RIDE = "nightRide02";
    private static final String JAZZ = "morningJazz";
    private static final int DRIVE_SIZE = 300000;

    private InnerTubeStub service;

    @Before
    public void startService() throws Exception {
        File catalogue = storage.newFile("catalogue.tsv");
        Files.writeString(catalogue.toPath(), DRIVE + "\tNight Drive\tSynth Crew\t245\t1200\t" + DRIVE_SIZE + "\n"
                + RIDE + "\tNight Ride Home\tRoad Band\t3725\t55\t200000\t1080\n"
                + JAZZ + "\tMorning Jazz\tCafe Trio\t59\t7\t150000\n");
        service = new InnerTubeStub(catalogue.toPath(), 0);
        System.setProperty("innertube.origin", service.origin());
    }

    @After
    public void stopService() {
        service.stop();
        System.clearProperty("innertube.origin");
    }

    @Test
    public void searchListsTheVideosThatMatch() throws Exception {
        JSONArray hits = new JSONArray(bridge.searchYoutube("NIGHT"));
        assertEquals(2, hits.length());
        JSONObject drive = hits.getJSONObject(0);
        assertEquals(DRIVE, drive.getString("id"));
        assertEquals("https://www.youtube.com/watch?v=" + DRIVE, drive.getString("url"));
        assertEquals("Night Drive", drive.getString("title"));
        assertEquals("Synth Crew", drive.getString("author"));
        assertEquals("4:05", drive.getString("duration"));
        assertEquals(service.origin() + "/vi/" + DRIVE + "/hqdefault.jpg", drive.getString("thumbnail"));
        assertEquals("1200 views", drive.getString("views"));
        assertEquals(RIDE, hits.getJSONObject(1).getString("id"));

        assertEquals("[]", bridge.searchYoutube("polka"));
    }

    @Test
    public void parseUrlReadsTheIdAndAsksThePlayer() throws Exception {
        String[] links = {"https://www.youtube.com/watch?v=" + RIDE + "&t=10", "https://youtu.be/" + RIDE + "?si=x",
                "https://www.youtube.com/shorts/" + RIDE, RIDE};
        for (String link : links) {
            JSONObject info = new JSONObject(bridge.parseUrl(link));
            assertEquals(link, RIDE, info.getString("id"));
            assertEquals("Night Ride Home", info.getString("title"));
            assertEquals("Road Band", info.getString("author"));
            assertEquals("1:02:05", info.getString("duration"));
            assertEquals(8, info.getJSONArray("formats").length());
        }
        assertEquals("04:05", new JSONObject(bridge.parseUrl(DRIVE)).getString("duration"));

        JSONObject hit = new JSONObject(bridge.parseUrl("morning jazz"));
        assertEquals(JAZZ, hit.getString("id"));
        assertEquals("Morning Jazz", hit.getString("title"));
        assertEquals("0:59", hit.getString("duration"));

        JSONObject nothing = new JSONObject(bridge.parseUrl(""));
        assertTrue(nothing.getString("id").startsWith("custom_"));
        assertEquals("YouTube Video", nothing.getString("title"));
        assertEquals("YouTube Creator", nothing.getString("author"));
        assertEquals("03:45", nothing.getString("duration"));
    }

    @Test
    public void videoDownloadWritesTheStreamAndTellsThePage() throws Exception {
        JSONObject progress = start(new JSONObject(bridge.parseUrl(DRIVE)), "720p");
        assertEquals("downloading", progress.getString("status"));
        File file = new File(bridge.getDownloadDir(), "Night Drive [720p].mp4");
        assertEquals(file.getPath(), progress.getString("destinationPath"));
        String id = progress.getString("id");
        await(() -> lastScript().contains("__onAndroidDownloadCompleted") && lastScript().contains(id));
        assertArrayEquals(InnerTubeStub.streamBytes(DRIVE, DRIVE_SIZE), Files.readAllBytes(file.toPath()));
        JSONObject completed = event(lastScript(), "__onAndroidDownloadCompleted");
        assertEquals("completed", completed.getString("status"));
        assertEquals(100, completed.getInt("progress"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));

        JSONObject unknown = start(new JSONObject(bridge.parseUrl("unknownId00")), "720p");
        assertEquals("error", awaitEnd(unknown.getString("id")));
        assertFalse(new File(unknown.getString("destinationPath")).exists());

        JSONObject custom = start(new JSONObject().put("id", "custom_1").put("url", "").put("title", "Morning Jazz"), "480p");
        assertEquals("completed", awaitEnd(custom.getString("id")));
        assertArrayEquals(InnerTubeStub.streamBytes(JAZZ, 150000),
                Files.readAllBytes(new File(custom.getString("destinationPath")).toPath()));

        JSONObject hd = start(new JSONObject(bridge.parseUrl(RIDE)), "1080p");
        String hdId = hd.getString("id");
        bridge.pauseDownload(hdId);
        File cache = activity.getCacheDir();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "tmp_" + hdId + ".mp4").getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), "1080p frame ".getBytes(UTF_8));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(cache, "tmp_aud_" + hdId + ".m4a").getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), "AAC sample".getBytes(UTF_8));
        bridge.resumeDownload(hdId);
        assertEquals("completed", awaitEnd(hdId));
        // The 1080p stream's sample, then the audio stream's (Robolectric's extractor puts it after the first in
        // the shared buffer, so the muxer copies the buffer's start)
        String muxed = new String(Files.readAllBytes(new File(hd.getString("destinationPath")).toPath()), UTF_8);
        assertEquals("1080p frame AAC sample".length(), muxed.length());
        assertTrue(muxed.startsWith("1080p frame "));
    }

    @Test
    public void audioDownloadExtractsTheTrackOrKeepsTheStream() throws Exception {
        JSONObject info = new JSONObject(bridge.parseUrl(RIDE));
        JSONObject mp3 = start(info, "mp3_320");
        String id = mp3.getString("id");
        bridge.pauseDownload(id);
        byte[] sample = "one AAC sample".getBytes(UTF_8);
        File temp = new File(activity.getCacheDir(), "tmp_" + id + ".mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(temp.getAbsolutePath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), sample);
        bridge.resumeDownload(id);
        assertEquals("completed", awaitEnd(id));
        assertTrue(mp3.getString("destinationPath").endsWith("Night Ride Home [mp3_320].m4a"));
        assertArrayEquals(sample, Files.readAllBytes(new File(mp3.getString("destinationPath")).toPath()));

        JSONObject m4a = start(info, "m4a_orig");
        assertEquals("completed", awaitEnd(m4a.getString("id")));
        assertTrue(m4a.getString("destinationPath").endsWith("Night Ride Home [m4a_orig].m4a"));
        assertArrayEquals(InnerTubeStub.streamBytes(RIDE, 200000),
                Files.readAllBytes(new File(m4a.getString("destinationPath")).toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/mp4"));
        assertFalse(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/mpeg"));
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("tmp_")).length);
    }

    @Test
    public void pausedDownloadHoldsThenResumesToTheEnd() throws Exception {
        JSONObject progress = start(new JSONObject(bridge.parseUrl(DRIVE)), "1080p");
        String id = progress.getString("id");
        assertTrue(bridge.pauseDownload(id));
        File file = new File(progress.getString("destinationPath"));
        await(file::exists);
        Thread.sleep(500);
        assertEquals("paused", statusOf(id));
        assertTrue(file.length() < DRIVE_SIZE);

        assertTrue(bridge.resumeDownload(id));
        assertEquals("completed", awaitEnd(id));
        assertEquals(DRIVE_SIZE, file.length());
        assertFalse(bridge.pauseDownload("dl_unknown"));
        assertFalse(bridge.resumeDownload("dl_unknown"));
    }

    @Test
    public void cancelStopsTheTransferAndDropsTheEntry() throws Exception {
        JSONObject progress = start(new JSONObject(bridge.parseUrl(DRIVE)), "1080p");
        String id = progress.getString("id");
        bridge.pauseDownload(id);
        File file = new File(progress.getString("destinationPath"));
        await(file::exists);

        assertTrue(bridge.cancelDownload(id));
        assertNull(statusOf(id));
        await(() -> !file.exists());
    }

    @Test
    public void activeDownloadsListsEachDownloadWithItsStatus() throws Exception {
        String jazz = start(new JSONObject(bridge.parseUrl(JAZZ)), "480p").getString("id");
        String unknown = start(new JSONObject(bridge.parseUrl("unknownId00")), "480p").getString("id");
        assertEquals("completed", awaitEnd(jazz));
        assertEquals("error", awaitEnd(unknown));
        assertEquals(2, new JSONArray(bridge.getActiveDownloads()).length());
    }

    /** Starts a download of the video in the given format, as the page does, and gives the progress object. */
    private JSONObject start(JSONObject videoInfo, String formatId) throws Exception {
        JSONArray formats = new JSONObject(bridge.parseUrl("")).getJSONArray("formats");
        for (int i = 0; i < formats.length(); i++) {
            if (formats.getJSONObject(i).getString("id").equals(formatId)) {
                return new JSONObject(bridge.startDownload(videoInfo.toString(), formats.getJSONObject(i).toString()));
            }
        }
        throw new IllegalArgumentException(formatId);
    }

    /** The status of the download in getActiveDownloads(), or null when it isn't listed. */
    private String statusOf(String id) throws Exception {
        JSONArray list = new JSONArray(bridge.getActiveDownloads());
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i).getString("status");
        }
        return null;
    }

    private String awaitEnd(String id) throws Exception {
        await(() -> {
            try {
                return statusOf(id).matches("completed|error");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return statusOf(id);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static JSONObject event(String script, String callback) throws Exception {
        assertTrue(script, script.startsWith("if (window." + callback + ")"));
        return new JSONObject(script.substring(script.indexOf(callback + "(") + callback.length() + 1, script.lastIndexOf(");")));
    }
}
