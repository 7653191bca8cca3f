package com.dravinor.youtubedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app starts it, with Robolectric as the host, and hands out its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    protected MainActivity activity;
    protected MainActivity.AndroidDownloaderBridge bridge;

    @Before
    public void startApp() {
        // Robolectric has no WebView package, whose version Capacitor's Bridge reads
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // One external storage folder, so that FileProvider finds the public Downloads folder in it
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.AndroidDownloaderBridge) shadowOf(webView()).getJavascriptInterface("AndroidDownloaderBridge");
    }

    protected WebView webView() {
        return activity.findViewById(com.getcapacitor.android.R.id.webview);
    }

    /** The last script given to the WebView, once what the background threads posted has run. */
    protected String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(webView()).getLastEvaluatedJavascript());
    }
}
