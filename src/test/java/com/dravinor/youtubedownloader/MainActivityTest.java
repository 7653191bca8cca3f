package com.dravinor.youtubedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheAppPageWithTheBridgeOnItsWebView() {
        WebView webView = webView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge);
        assertSame(webView, activity.getBridge().getWebView());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://localhost"));
    }

    @Test
    public void downloadDirIsTheWritablePublicDownloadsSubfolder() {
        File dir = new File(bridge.getDownloadDir());
        assertTrue(dir.getPath().endsWith("Download/ExampleDownloader"));
        assertTrue(dir.isDirectory() && dir.canWrite());
    }

    @Test
    public void readClipboardGivesItsTextOrNothing() {
        assertEquals("", bridge.readClipboard());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://youtu.be/abcdefghijk"));
        assertEquals("https://youtu.be/abcdefghijk", bridge.readClipboard());
    }

    @Test
    public void openFileOffersAViewerForADownloadedFileOnly() throws Exception {
        File dir = new File(bridge.getDownloadDir());
        File video = new File(dir, "clip [720p].mp4");
        File audio = new File(dir, "clip [mp3_320].m4a");
        assertTrue(video.createNewFile() && audio.createNewFile());
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(bridge.openFile(video.getPath()));
        Intent view = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().toString().startsWith("content://com.dravinor.youtubedownloader.fileprovider/"));
        assertTrue(bridge.openFile(audio.getPath()));
        assertEquals("audio/*", shadow.getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        File outside = storage.newFile("elsewhere.mp4");
        assertFalse(bridge.openFile(""));
        assertFalse(bridge.openFile(new File(dir, "missing.mp4").getPath()));
        assertFalse(bridge.openFile(outside.getPath()));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void openFileLocationShowsTheDownloads() {
        assertTrue(bridge.openFileLocation("/any/path.mp4"));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageCallsEveryBridgeMethodAndDefinesBothCallbacks() throws Exception {
        String page;
        try (InputStream in = activity.getAssets().open("public/index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("window.AndroidDownloaderBridge"));
        int calls = 0;
        for (Method method : MainActivity.AndroidDownloaderBridge.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(method.getName(), page.contains("bridge." + method.getName() + "("));
                calls++;
            }
        }
        assertEquals(11, calls);
        assertTrue(page.contains("window.__onAndroidDownloadProgress = "));
        assertTrue(page.contains("window.__onAndroidDownloadCompleted = "));
    }
}
