/*
 * Runs a WebView app whose script, through a registered JavaScript bridge, searches a video
 * service, turns links or free text into video details with a fixed list of format choices, and
 * downloads media into local storage. Bridge calls arrive on the WebView's calling thread.
 * startDownload hands the network and media work to a thread pool and reports progress by calling
 * window callbacks on the UI thread. Two concurrent maps, shared by the bridge methods and the
 * worker tasks, hold each download's live progress JSON and its status word. The worker polls that
 * status between chunks, so pause, resume and cancel take effect at chunk boundaries. A download
 * resolves a video id, gathers cookies and visitor data, and asks the player endpoint for stream
 * URLs. It then muxes separate video and audio streams, saves a combined stream directly, or pulls
 * the audio track out of a combined stream.
 */
package com.dravinor.youtubedownloader;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the download state, so the inner bridge class and the worker lambdas all read
 * and write the same maps and reach the same context methods such as getCacheDir and
 * startActivity.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Each startDownload submits one task to this pool. A cached pool adds a thread whenever every
     * existing one is busy, so several downloads run at once instead of queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps download id to the JSONObject that the worker keeps changing, so getActiveDownloads
     * always serializes live progress. Only cancelDownload removes entries, so completed and
     * failed downloads stay listed.
     */
    private final Map<String, JSONObject> activeDownloads = new ConcurrentHashMap<>();
    /**
     * Maps download id to "downloading", "paused", "cancelled", "completed" or "error". Bridge
     * calls write it and worker threads read it on every chunk, which is why it must be a
     * concurrent map.
     */
    private final Map<String, String> downloadStatuses = new ConcurrentHashMap<>();

    /**
     * Sets up the WebView before the parent class loads the app, so the page's script finds the
     * bridge object under the name given to addJavascriptInterface.
     */
    @Override
    protected void load() {
        WebView webView = this.findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Passing true clears disk cache files as well as memory, so every launch fetches web
            // content fresh.
            webView.clearCache(true);
            // The bridge is added before super.load because WebView only exposes injected objects
            // to pages loaded after the call.
            webView.addJavascriptInterface(new AndroidDownloaderBridge(), "AndroidDownloaderBridge");
        }
        super.load();
    }

    /**
     * Calls the named window callback in the WebView with the given JSON, if that callback is defined.
     */
    private void emitToWebView(String eventName, JSONObject eventDetail) {
        // Serialized here, on the calling thread, so later changes the worker makes to a shared
        // progress object cannot alter what this event carries.
        String detail = eventDetail.toString();
        // evaluateJavascript must run on the UI thread, while callers are worker threads or bridge
        // threads.
        runOnUiThread(() -> {
            try {
                // The bridge or its WebView can be gone, for example during teardown, and then the
                // event is simply dropped.
                if (this.bridge == null || this.bridge.getWebView() == null) return;
                // The JSON text is a valid JavaScript object literal and is passed as the
                // argument. The typeof-style guard means nothing happens if the page has not
                // defined the callback yet. eventName is pasted in as is, and callers pass only
                // fixed names.
                String script = "if (window." + eventName + ") { window." + eventName + "(" + detail + "); }";
                this.bridge.getWebView().evaluateJavascript(script, null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Returns the public Downloads subfolder if it is writable, otherwise an app-specific fallback.
     */
    private File getTargetDownloadDir() {
        try {
            // First choice is an app-named subfolder of the shared Downloads directory.
            File publicDownloads = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "ExampleDownloader"
            );
            if (!publicDownloads.exists()) {
                // A mkdirs failure is turned into an exception so that control falls through to
                // the same fallback as a failed write probe.
                if (!publicDownloads.mkdirs()) {
                    throw new Exception("Could not create public download folder");
                }
            }
            // Test that the directory is writable
            File testFile = new File(publicDownloads, ".probe_" + System.currentTimeMillis());
            // The real write is what proves access. A folder can exist and still refuse writes
            // under storage permission rules, and the resulting exception selects the fallback.
            try (FileOutputStream fos = new FileOutputStream(testFile)) {
                fos.write(1);
            }
            // The delete result is ignored. A leftover probe file is harmless, and each call uses
            // a new time-stamped name.
            testFile.delete();
            return publicDownloads;
        } catch (Exception e) {
            // App-specific external storage needs no permission. It can be null when external
            // storage is unavailable, so it is checked before use.
            File fallback = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (fallback != null && (fallback.exists() || fallback.mkdirs())) {
                return fallback;
            }
            // Internal app storage is the last resort and always exists. This method runs on every
            // startDownload and getDownloadDir call, so each call writes and deletes a probe file.
            return getFilesDir();
        }
    }

    /**
     * Returns true if the file lies inside one of the folders that downloads are written to.
     */
    private boolean isInDownloadDir(File file) {
        try {
            // Canonical paths resolve "..", "." and symlinks, so a path such as
            // ".../ExampleDownloader/../other.mp4" is compared by where it really points.
            String target = file.getCanonicalPath();
            // These three bases are the same candidates getTargetDownloadDir can return, so any
            // file this app writes passes the check wherever it was saved.
            File[] bases = {
                    new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ExampleDownloader"),
                    getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    getFilesDir()
            };
            for (File base : bases) {
                // getExternalFilesDir can return null, so that base is skipped rather than allowed
                // to throw.
                if (base == null) continue;
                String basePath = base.getCanonicalPath();
                // Adding the separator stops a sibling folder from matching.
                // ".../ExampleDownloader2/a.mp4" does not start with ".../ExampleDownloader/".
                // Because of it, the base folder itself does not pass, only files beneath it.
                if (target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        // Any IO error while resolving paths also lands here, so anything uncertain is treated as
        // outside.
        return false;
    }

    /**
     * Reads the whole stream as UTF-8 text. A null stream gives an empty string, which makes the
     * callers' JSONObject constructor throw into their own catch blocks.
     */
    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        // Closing the reader in try-with-resources also closes the wrapped stream from the
        // connection.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            int read;
            while ((read = reader.read(buf)) != -1) {
                sb.append(buf, 0, read);
            }
        }
        return sb.toString();
    }

    /**
     * Text fields in the service's JSON come either as one simpleText string or as a runs array of
     * fragments. For runs [{"text":"Foo "},{"text":"Bar"}] the result is "Foo Bar". A missing
     * object, or one with neither form, gives "".
     */
    private static String extractRunsText(JSONObject obj) {
        if (obj == null) return "";
        if (obj.has("simpleText")) return obj.optString("simpleText", "");
        JSONArray runs = obj.optJSONArray("runs");
        if (runs == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run != null) sb.append(run.optString("text", ""));
        }
        return sb.toString();
    }

    private static String formatSeconds(long seconds) {
        // Non-positive input returns the same "03:45" placeholder WatchSession uses by default.
        // The caller shown only passes positive values.
        if (seconds <= 0) return "03:45";
        // Hours are shown only when present. For 3725 seconds, h=1, m=2, s=5, giving "1:02:05".
        // For 225 seconds the result is "03:45".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%02d:%02d", m, s);
    }

    /**
     * Origin of the video service's InnerTube endpoints: the system property innertube.origin, read at each
     * request, else https://www.youtube.com.
     */
    private static String innerTubeOrigin() {
        // Only the request URLs use this origin. The Origin header and the watch and thumbnail
        // URLs built elsewhere stay fixed.
        return System.getProperty("innertube.origin", "https://www.youtube.com");
    }

    /**
     * Mutable holder for one video's request context and display details. Every field starts at a
     * usable default, so callers get values back even when the network requests fail.
     */
    private static class WatchSession {
        /**
         * Empty means no visitor id header is sent by queryInnerTubePlayer.
         */
        String visitorData = "";
        /**
         * Baseline cookie header that fetchWatchSession extends with the cookies the service sets.
         */
        String cookieHeader = "PREF=hl=en&tz=UTC; SOCS=CAI";
        String title = "YouTube Video";
        String author = "YouTube Creator";
        String duration = "03:45";
    }

    /**
     * Makes a WEB-client player request to collect response cookies, visitor data, title, author
     * and length. Any exception is swallowed, and the session comes back with whatever fields were
     * filled before the failure, defaults for the rest.
     */
    private WatchSession fetchWatchSession(String videoId) {
        WatchSession session = new WatchSession();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(innerTubeOrigin() + "/youtubei/v1/player?prettyPrint=false");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            // This request sends only the baseline cookies, because it is the one that obtains the
            // rest.
            conn.setRequestProperty("Cookie", session.cookieHeader);

            JSONObject client = new JSONObject();
            client.put("clientName", "WEB");
            client.put("clientVersion", "2.20250201.00.00");
            client.put("hl", "en");
            client.put("gl", "US");

            JSONObject context = new JSONObject();
            context.put("client", client);

            JSONObject payload = new JSONObject();
            payload.put("context", context);
            payload.put("videoId", videoId);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Reading the headers sends the request and waits for the response if that has not
            // happened yet.
            Map<String, List<String>> headers = conn.getHeaderFields();
            // Rebuilt from the same baseline string, so the session header is the baseline
            // followed by every cookie from this response.
            StringBuilder cookieBuilder = new StringBuilder("PREF=hl=en&tz=UTC; SOCS=CAI");
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    // HttpURLConnection lists the status line under a null key, which is why the
                    // key is null-checked before the case-insensitive name match.
                    if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                        for (String cookieVal : entry.getValue()) {
                            // Only the name=value part is kept and attributes are dropped. "a=b;
                            // Path=/; Secure" becomes "a=b" and is appended as "; a=b".
                            String extracted = cookieVal.split(";")[0].trim();
                            if (!extracted.isEmpty()) {
                                cookieBuilder.append("; ").append(extracted);
                            }
                        }
                    }
                }
            }
            // Stored before the body is read, so the cookies are kept even if reading or parsing
            // the body fails.
            session.cookieHeader = cookieBuilder.toString();

            // getInputStream throws on an HTTP error status. The catch below then leaves the
            // remaining fields at their defaults.
            JSONObject json = new JSONObject(readAll(conn.getInputStream()));
            JSONObject responseContext = json.optJSONObject("responseContext");
            if (responseContext != null) {
                session.visitorData = responseContext.optString("visitorData", "");
            }
            JSONObject videoDetails = json.optJSONObject("videoDetails");
            if (videoDetails != null) {
                session.title = videoDetails.optString("title", session.title);
                session.author = videoDetails.optString("author", session.author);
                long lengthSeconds = videoDetails.optLong("lengthSeconds", 0);
                // A zero or missing length keeps the "03:45" default rather than showing a zero
                // duration.
                if (lengthSeconds > 0) {
                    session.duration = formatSeconds(lengthSeconds);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return session;
    }

    /**
     * Sends the player request that returns stream URLs and returns the parsed response, or null
     * on any failure. It depends on fetchWatchSession having run first, because it reuses that
     * session's cookies and visitor data. Every caller shown passes false for useIosFallback,
     * which selects the ANDROID client description.
     */
    private JSONObject queryInnerTubePlayer(String videoId, WatchSession session, boolean useIosFallback) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(innerTubeOrigin() + "/youtubei/v1/player?prettyPrint=false");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Origin", "https://www.youtube.com");
            conn.setRequestProperty("Cookie", session.cookieHeader);
            // The visitor id header is added only when the earlier session request returned one.
            if (!session.visitorData.isEmpty()) {
                conn.setRequestProperty("X-Goog-Visitor-Id", session.visitorData);
            }

            JSONObject client = new JSONObject();
            // Each branch sets both the client headers and the body's client object, so the two
            // always describe the same client.
            if (useIosFallback) {
                conn.setRequestProperty("User-Agent", "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)");
                conn.setRequestProperty("X-Youtube-Client-Name", "5");
                conn.setRequestProperty("X-Youtube-Client-Version", "20.10.4");
                client.put("clientName", "IOS");
                client.put("clientVersion", "20.10.4");
                client.put("deviceMake", "Apple");
                client.put("deviceModel", "iPhone16,2");
                client.put("userAgent", "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)");
                client.put("osName", "iPhone");
                client.put("osVersion", "18.3.2.22D82");
            } else {
                conn.setRequestProperty("User-Agent", "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip");
                conn.setRequestProperty("X-Youtube-Client-Name", "3");
                conn.setRequestProperty("X-Youtube-Client-Version", "21.26.364");
                client.put("clientName", "ANDROID");
                client.put("clientVersion", "21.26.364");
                client.put("androidSdkVersion", 30);
                client.put("userAgent", "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip");
                client.put("osName", "Android");
                client.put("osVersion", "11");
            }
            // These locale and time-zone fields are shared by both client descriptions.
            client.put("hl", "en");
            client.put("timeZone", "UTC");
            client.put("utcOffsetMinutes", 0);

            JSONObject context = new JSONObject();
            context.put("client", client);

            JSONObject payload = new JSONObject();
            payload.put("context", context);
            payload.put("videoId", videoId);
            payload.put("contentCheckOk", true);
            payload.put("racyCheckOk", true);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The whole response is returned. startDownload reads only its streamingData section.
            return new JSONObject(readAll(conn.getInputStream()));
        } catch (Exception ignored) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Streams one URL into destinationFile and polls this download's status before writing each
     * chunk. Progress is mapped into the window from startProgressOffset to startProgressOffset
     * plus progressSpan on the 0–100 scale. Returns false when cancelled, leaving a partial file,
     * and true at end of stream. Throws on HTTP status 400 or higher and on IO errors. Reports go
     * into the shared progressContext and are emitted to the page.
     */
    private boolean downloadStreamToFile(
            String streamUrl,
            String userAgent,
            File destinationFile,
            String downloadId,
            JSONObject progressContext,
            double startProgressOffset,
            double progressSpan
    ) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(streamUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "*/*");

            // Redirects are followed by HttpURLConnection by default, so only a final status of
            // 400 or above is treated as failure here.
            int resCode = conn.getResponseCode();
            if (resCode >= 400) {
                throw new Exception("HTTP " + resCode);
            }

            // The value is -1 when the server sends no length. Then percentages cannot be computed
            // and the estimate branch below is used.
            long totalBytes = conn.getContentLengthLong();
            boolean hasLength = totalBytes > 0;
            if (hasLength) {
                // Overwrites the nominal size string from the format list. In the mux path the
                // audio stream's size replaces the video's once the second call starts, for
                // example 52428800 bytes showing as "50.0 MB".
                progressContext.put("totalFormatted", String.format("%.1f MB", totalBytes / (1024.0 * 1024.0)));
            }

            long lastReportTime = System.currentTimeMillis();
            long downloadedBytes = 0;
            long bytesSinceReport = 0;
            byte[] buffer = new byte[65536];
            int bytesRead;

            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(destinationFile)) {
                while ((bytesRead = is.read(buffer)) != -1) {
                    // An id missing from the map counts as downloading, so a stream keeps going if
                    // its status entry is absent.
                    String currentStatus = downloadStatuses.getOrDefault(downloadId, "downloading");

                    // Hold the current chunk until the download is resumed or cancelled
                    while ("paused".equals(currentStatus)) {
                        // Polls every 250 ms while paused. The thread blocks with the connection
                        // still open, and a cancel issued during the pause is seen within one
                        // poll.
                        Thread.sleep(250);
                        currentStatus = downloadStatuses.getOrDefault(downloadId, "downloading");
                    }

                    // The chunk already read is discarded unwritten. The caller deletes the target
                    // file when it sees the cancelled status.
                    if ("cancelled".equals(currentStatus)) {
                        return false;
                    }

                    fos.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;
                    bytesSinceReport += bytesRead;

                    long now = System.currentTimeMillis();
                    long elapsedMs = now - lastReportTime;

                    // Progress is reported at most every 250 ms. The last partial interval is
                    // never reported, and the caller sets 100 when the download finishes.
                    if (elapsedMs >= 250) {
                        // Megabytes since the last report divided by elapsed seconds, with at
                        // least 0.1 s in the divisor. 2621440 bytes over 500 ms gives 2.5 / 0.5 =
                        // 5.00 MB/s.
                        double speedMbPerSec = (bytesSinceReport / (1024.0 * 1024.0)) / Math.max(0.1, (elapsedMs / 1000.0));
                        double percentCompleted;

                        if (hasLength) {
                            double rawProgress = (double) downloadedBytes / totalBytes;
                            // Maps the fraction into this stream's window. With offset 80, span 12
                            // and half the bytes received, the result is 80 + 0.5 × 12 = 86.0.
                            percentCompleted = startProgressOffset + (rawProgress * progressSpan);
                        } else {
                            double currentStoredProgress = progressContext.optDouble("progress", 0.0);
                            // Without a length, each report adds 5 to the stored progress, which
                            // may come from an earlier stream of the same download.
                            double pseudoProgress = currentStoredProgress + 5.0;
                            // The estimate is capped one point below the window's end. With offset
                            // 0 and span 100 it climbs 5, 10, 15 … and stops at 99 until
                            // completion sets 100.
                            percentCompleted = Math.min(startProgressOffset + progressSpan - 1.0, pseudoProgress);
                        }

                        // Rounds to one decimal place: 86.04 becomes 86.0.
                        progressContext.put("progress", Math.round(percentCompleted * 10.0) / 10.0);
                        progressContext.put("speed", String.format("%.2f MB/s", speedMbPerSec));
                        progressContext.put("downloadedFormatted", String.format("%.1f MB", downloadedBytes / (1024.0 * 1024.0)));
                        // The same object is held in activeDownloads, so pollers see these values
                        // too.
                        emitToWebView("__onAndroidDownloadProgress", progressContext);

                        lastReportTime = now;
                        bytesSinceReport = 0;
                    }
                }
            }
            return true;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Copies the first audio track of a media file into a new MP4 container, sample by sample,
     * without re-encoding. Throws if the file has no audio track or the media APIs fail.
     */
    private static void extractAudioTrack(File videoFile, File audioFile) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(videoFile.getAbsolutePath());

            int audioTrackIdx = -1;
            MediaFormat audioFormat = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "audio/" is used. Any further
                // audio tracks are ignored.
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIdx = i;
                    audioFormat = mediaFormat;
                    break;
                }
            }

            if (audioTrackIdx < 0 || audioFormat == null) {
                throw new Exception("No audio track found");
            }

            // Selecting the track makes readSampleData return samples of that track only.
            extractor.selectTrack(audioTrackIdx);
            muxer = new MediaMuxer(audioFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks must be added before start. The returned index is what writeSampleData
            // expects.
            int writeTrackIdx = muxer.addTrack(audioFormat);
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int sampleSize;
            // readSampleData returns a negative size once the selected track has no more samples,
            // which ends the loop.
            while ((sampleSize = extractor.readSampleData(buffer, 0)) >= 0) {
                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                // Each sample's timestamp and flags are copied so timing and keyframe markers
                // survive the copy.
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                bufferInfo.flags = extractor.getSampleFlags();

                muxer.writeSampleData(writeTrackIdx, buffer, bufferInfo);
                extractor.advance();
            }
        } finally {
            // Cleanup swallows its own exceptions, so any exception from the copy above is the one
            // the caller sees. muxer.stop is what completes the output file, which is why it runs
            // before release.
            try {
                extractor.release();
            } catch (Exception ignored) {
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes the first video track of one file and the first audio track of another into a single
     * MP4 without re-encoding. Throws if either track is missing or the media APIs fail.
     */
    private static void muxVideoAndAudio(File videoFile, File audioFile, File outputFile) throws Exception {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(videoFile.getAbsolutePath());
            audioExtractor.setDataSource(audioFile.getAbsolutePath());

            int videoTrackIdx = -1;
            MediaFormat videoFormat = null;
            for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = videoExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    videoTrackIdx = i;
                    videoFormat = mediaFormat;
                    break;
                }
            }

            int audioTrackIdx = -1;
            MediaFormat audioFormat = null;
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = audioExtractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIdx = i;
                    audioFormat = mediaFormat;
                    break;
                }
            }

            // Both tracks are required. Without either one nothing is written and the caller's
            // exception handling takes over.
            if (videoTrackIdx < 0 || audioTrackIdx < 0) {
                throw new Exception("Missing video or audio track for muxing");
            }

            videoExtractor.selectTrack(videoTrackIdx);
            audioExtractor.selectTrack(audioTrackIdx);

            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks are added before start, because the muxer accepts no new tracks once it
            // has started.
            int writeVideoTrack = muxer.addTrack(videoFormat);
            int writeAudioTrack = muxer.addTrack(audioFormat);
            muxer.start();

            // One 512 KiB buffer serves both loops, since samples are written one at a time and
            // never held.
            ByteBuffer buffer = ByteBuffer.allocate(512 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            int vSize;
            // All video samples are written first, then all audio samples, each with its own
            // presentation time from its source file.
            while ((vSize = videoExtractor.readSampleData(buffer, 0)) >= 0) {
                bufferInfo.offset = 0;
                bufferInfo.size = vSize;
                bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                bufferInfo.flags = videoExtractor.getSampleFlags();
                muxer.writeSampleData(writeVideoTrack, buffer, bufferInfo);
                videoExtractor.advance();
            }

            int aSize;
            while ((aSize = audioExtractor.readSampleData(buffer, 0)) >= 0) {
                bufferInfo.offset = 0;
                bufferInfo.size = aSize;
                bufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
                bufferInfo.flags = audioExtractor.getSampleFlags();
                muxer.writeSampleData(writeAudioTrack, buffer, bufferInfo);
                audioExtractor.advance();
            }
        } finally {
            // Each release runs in its own try, so a failure in one still lets the others run, and
            // an earlier exception is not replaced.
            try {
                videoExtractor.release();
            } catch (Exception ignored) {
            }
            try {
                audioExtractor.release();
            } catch (Exception ignored) {
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public class AndroidDownloaderBridge {

        /**
         * Posts a WEB-client search and returns a JSON array string of at most 24 video results,
         * each with id, url, title, author, duration, thumbnail and views. On any exception it
         * returns whatever results were collected so far, which may be "[]".
         */
        @JavascriptInterface
        public String searchYoutube(String query) {
            JSONArray results = new JSONArray();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(innerTubeOrigin() + "/youtubei/v1/search?prettyPrint=false");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36");

                JSONObject client = new JSONObject();
                client.put("clientName", "WEB");
                client.put("clientVersion", "2.20250201.00.00");
                client.put("hl", "en");
                client.put("gl", "US");

                JSONObject context = new JSONObject();
                context.put("client", client);

                JSONObject payload = new JSONObject();
                payload.put("context", context);
                payload.put("query", query);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }

                JSONObject parsed = new JSONObject(readAll(conn.getInputStream()));
                // optJSONObject returns null for a missing key, so any absent level makes the next
                // call throw. The catch then returns an empty list.
                JSONArray contents = parsed.optJSONObject("contents")
                        .optJSONObject("twoColumnSearchResultsRenderer")
                        .optJSONObject("primaryContents")
                        .optJSONObject("sectionListRenderer")
                        .optJSONArray("contents");

                if (contents != null) {
                    for (int i = 0; i < contents.length(); i++) {
                        JSONObject section = contents.optJSONObject(i);
                        if (section == null) continue;
                        JSONObject itemSection = section.optJSONObject("itemSectionRenderer");
                        if (itemSection == null) continue;
                        JSONArray items = itemSection.optJSONArray("contents");
                        if (items == null) continue;

                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            if (item == null) continue;
                            JSONObject videoRenderer = item.optJSONObject("videoRenderer");
                            // Only videoRenderer items count. Other item kinds in a section are
                            // skipped.
                            if (videoRenderer == null) continue;

                            String videoId = videoRenderer.optString("videoId", "");
                            if (videoId.isEmpty()) continue;

                            // Default thumbnail built from the id, used when the result carries
                            // none.
                            String thumbnailUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
                            JSONObject thumbnailObj = videoRenderer.optJSONObject("thumbnail");
                            if (thumbnailObj != null) {
                                JSONArray thumbnails = thumbnailObj.optJSONArray("thumbnails");
                                if (thumbnails != null && thumbnails.length() > 0) {
                                    // The last entry of the thumbnails array is taken as the
                                    // result's thumbnail.
                                    JSONObject lastThumb = thumbnails.optJSONObject(thumbnails.length() - 1);
                                    thumbnailUrl = lastThumb.optString("url", thumbnailUrl);
                                }
                            }

                            String durationText = extractRunsText(videoRenderer.optJSONObject("lengthText"));
                            // A result with no length text is labelled "LIVE".
                            if (durationText.isEmpty()) durationText = "LIVE";

                            JSONObject element = new JSONObject();
                            element.put("id", videoId);
                            element.put("url", "https://www.youtube.com/watch?v=" + videoId);
                            element.put("title", extractRunsText(videoRenderer.optJSONObject("title")));
                            element.put("author", extractRunsText(videoRenderer.optJSONObject("ownerText")));
                            element.put("duration", durationText);
                            element.put("thumbnail", thumbnailUrl);
                            element.put("views", extractRunsText(videoRenderer.optJSONObject("shortViewCountText")));

                            results.put(element);
                            // The 24-result cap is checked in both loops, so the outer loop stops
                            // as soon as the inner one reaches it.
                            if (results.length() >= 24) break;
                        }
                        if (results.length() >= 24) break;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            return results.toString();
        }

        /**
         * Turns a link, a bare id or free text into video details plus a fixed list of format
         * choices, returned as a JSON string. Returns "{}" if anything throws.
         */
        @JavascriptInterface
        public String parseUrl(String url) {
            try {
                String cleanUrl = url != null ? url.trim() : "";
                String videoId = "";
                if (cleanUrl.contains("v=")) {
                    videoId = cleanUrl.split("v=")[1].split("[&?#]")[0];
                } else if (cleanUrl.contains("youtu.be/")) {
                    videoId = cleanUrl.split("youtu.be/")[1].split("[&?#]")[0];
                } else if (cleanUrl.contains("/shorts/")) {
                    videoId = cleanUrl.split("/shorts/")[1].split("[&?#]")[0];
                } else if (cleanUrl.matches("^[a-zA-Z0-9_-]{11}$")) {
                    videoId = cleanUrl;
                }

                WatchSession session = new WatchSession();
                String thumbnailUrl = "";
                // Input that yields no id is treated as a search query, and the first result
                // supplies both the id and the details.
                if (videoId.isEmpty() && !cleanUrl.isEmpty()) {
                    JSONArray searchArr = new JSONArray(searchYoutube(cleanUrl));
                    if (searchArr.length() > 0) {
                        JSONObject first = searchArr.optJSONObject(0);
                        if (first != null) {
                            videoId = first.optString("id", "");
                            session.title = first.optString("title", session.title);
                            session.author = first.optString("author", session.author);
                            session.duration = first.optString("duration", session.duration);
                            thumbnailUrl = first.optString("thumbnail", "");
                        }
                    }
                } else if (!videoId.isEmpty()) {
                    // Only title, author and duration from this session are used here. Its cookies
                    // are not kept.
                    session = fetchWatchSession(videoId);
                }

                if (thumbnailUrl.isEmpty() && !videoId.isEmpty()) {
                    thumbnailUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
                }

                // Without an id, a "custom_" plus time-stamp id is returned along with the raw
                // input as url. startDownload treats such ids as unresolved and tries again to
                // resolve them.
                String resolvedId = !videoId.isEmpty() ? videoId : ("custom_" + System.currentTimeMillis());
                JSONArray formats = new JSONArray();

                // The format list is the same for every video. startDownload matches the video ids
                // such as "1080p" against the stream heights it finds. The size strings appear as
                // totalFormatted until a real length is known.
                formats.put(new JSONObject()
                        .put("id", "2160p")
                        .put("quality", "4K UHD (2160p)")
                        .put("resolution", "3840x2160")
                        .put("format", "MP4")
                        .put("fps", 60)
                        .put("size", "420 MB")
                        .put("type", "video")
                        .put("isBest", true));

                formats.put(new JSONObject()
                        .put("id", "1440p")
                        .put("quality", "2K QHD (1440p)")
                        .put("resolution", "2560x1440")
                        .put("format", "MP4")
                        .put("fps", 60)
                        .put("size", "240 MB")
                        .put("type", "video"));

                formats.put(new JSONObject()
                        .put("id", "1080p")
                        .put("quality", "1080p Full HD")
                        .put("resolution", "1920x1080")
                        .put("format", "MP4")
                        .put("fps", 60)
                        .put("size", "95 MB")
                        .put("type", "video"));

                formats.put(new JSONObject()
                        .put("id", "720p")
                        .put("quality", "720p HD")
                        .put("resolution", "1280x720")
                        .put("format", "MP4")
                        .put("fps", 30)
                        .put("size", "48 MB")
                        .put("type", "video"));

                formats.put(new JSONObject()
                        .put("id", "480p")
                        .put("quality", "480p Standard")
                        .put("resolution", "854x480")
                        .put("format", "MP4")
                        .put("fps", 30)
                        .put("size", "24 MB")
                        .put("type", "video"));

                // Every audio choice, MP3 labels included, is saved by startDownload as an .m4a
                // file. No MP3 encoding takes place.
                formats.put(new JSONObject()
                        .put("id", "mp3_320")
                        .put("quality", "Audio 320 kbps (Extreme)")
                        .put("resolution", "Ultra HQ")
                        .put("format", "MP3")
                        .put("fps", "-")
                        .put("size", "8.4 MB")
                        .put("type", "audio"));

                formats.put(new JSONObject()
                        .put("id", "mp3_256")
                        .put("quality", "Audio 256 kbps (High)")
                        .put("resolution", "High Quality")
                        .put("format", "MP3")
                        .put("fps", "-")
                        .put("size", "6.2 MB")
                        .put("type", "audio"));

                formats.put(new JSONObject()
                        .put("id", "m4a_orig")
                        .put("quality", "Audio M4A Original")
                        .put("resolution", "Lossless Stream")
                        .put("format", "M4A")
                        .put("fps", "-")
                        .put("size", "4.8 MB")
                        .put("type", "audio"));

                JSONObject videoInfo = new JSONObject();
                videoInfo.put("id", resolvedId);
                videoInfo.put("url", !videoId.isEmpty() ? "https://www.youtube.com/watch?v=" + videoId : cleanUrl);
                videoInfo.put("title", session.title);
                videoInfo.put("author", session.author);
                videoInfo.put("duration", session.duration);
                videoInfo.put("thumbnail", thumbnailUrl);
                videoInfo.put("formats", formats);

                return videoInfo.toString();
            } catch (Exception ex) {
                return "{}";
            }
        }

        /**
         * Parses the page's video and format JSON and registers a progress entry. It then returns
         * that entry's JSON at once while a pool task does the download. Returns "{}" if the input
         * does not parse.
         */
        @JavascriptInterface
        public String startDownload(String videoInfoStr, String formatInfoStr) {
            try {
                JSONObject videoInfo = new JSONObject(videoInfoStr);
                JSONObject formatInfo = new JSONObject(formatInfoStr);

                // The id is "dl_", the current milliseconds, "_" and a number from 0 to 999.
                String downloadId = "dl_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000);
                File publicDir = getTargetDownloadDir();

                String title = videoInfo.optString("title", "media");
                // Characters not allowed in common file names become "_" and runs of whitespace
                // become one space. "A/B:  C" becomes "A_B_ C".
                String cleanTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim();
                // Titles are cut to 70 characters, then trimmed again so no trailing space is left
                // by the cut.
                if (cleanTitle.length() > 70) {
                    cleanTitle = cleanTitle.substring(0, 70).trim();
                }
                if (cleanTitle.isEmpty()) cleanTitle = "youtube_media";

                String formatType = formatInfo.optString("type", "audio");
                String fmt = formatInfo.optString("format", "MP3").toLowerCase();
                // A download is audio if the type says so or the format is MP3 or M4A, even when
                // the type says video.
                boolean isAudioFormat = "audio".equalsIgnoreCase(formatType) ||
                        "mp3".equals(fmt) ||
                        "m4a".equals(fmt);

                String extension = isAudioFormat ? "m4a" : "mp4";

                String qualityId = formatInfo.optString("id", isAudioFormat ? "mp3_320" : "1080p");
                // The file name is title plus quality id, such as "Song [mp3_320].m4a". A second
                // download with the same title and quality overwrites the first file.
                File targetFile = new File(publicDir, cleanTitle + " [" + qualityId + "]." + extension);

                JSONObject progressCtx = new JSONObject();
                progressCtx.put("id", downloadId);
                progressCtx.put("videoId", videoInfo.optString("id", ""));
                progressCtx.put("url", videoInfo.optString("url", ""));
                progressCtx.put("title", title);
                progressCtx.put("author", videoInfo.optString("author", "YouTube"));
                progressCtx.put("thumbnail", videoInfo.optString("thumbnail", ""));
                progressCtx.put("format", formatInfo.optString("quality", qualityId));
                progressCtx.put("formatType", isAudioFormat ? "audio" : "video");
                progressCtx.put("ext", extension);
                progressCtx.put("destinationPath", targetFile.getAbsolutePath());
                progressCtx.put("progress", 0);
                progressCtx.put("speed", "Starting...");
                progressCtx.put("downloadedFormatted", "0 MB");
                // Starts as the format's nominal size string. downloadStreamToFile replaces it
                // when the server reports a length.
                progressCtx.put("totalFormatted", formatInfo.optString("size", "Calculating..."));
                progressCtx.put("status", "downloading");
                progressCtx.put("timestamp", System.currentTimeMillis());

                // Both maps are filled before the task is submitted, so pause and cancel calls
                // work from the moment this method returns.
                activeDownloads.put(downloadId, progressCtx);
                downloadStatuses.put(downloadId, "downloading");

                // The task captures progressCtx, the very object stored in activeDownloads, so
                // every change it makes is visible to getActiveDownloads.
                executor.submit(() -> {
                    try {
                        String videoId = videoInfo.optString("id", "");
                        String sourceUrl = videoInfo.optString("url", "");
                        // An unresolved id, empty or "custom_", is pulled again from a "v=" or
                        // youtu.be URL using the same split as parseUrl.
                        if ((videoId.isEmpty() || videoId.startsWith("custom_")) && sourceUrl.contains("v=")) {
                            videoId = sourceUrl.split("v=")[1].split("[&?#]")[0];
                        } else if ((videoId.isEmpty() || videoId.startsWith("custom_")) && sourceUrl.contains("youtu.be/")) {
                            videoId = sourceUrl.split("youtu.be/")[1].split("[&?#]")[0];
                        }

                        if (videoId.isEmpty() || videoId.startsWith("custom_")) {
                            String lookup = sourceUrl;
                            // A URL that could not be parsed is useless as a search query, so the
                            // title is searched instead.
                            if (lookup.isEmpty() || lookup.startsWith("http")) {
                                lookup = videoInfo.optString("title", "");
                            }
                            // The default "YouTube Video" title is not searched, because it would
                            // match an unrelated video.
                            if (!lookup.isEmpty() && !"YouTube Video".equalsIgnoreCase(lookup)) {
                                JSONArray resolved = new JSONArray(searchYoutube(lookup));
                                if (resolved.length() > 0) {
                                    JSONObject firstRes = resolved.optJSONObject(0);
                                    if (firstRes != null) {
                                        videoId = firstRes.optString("id", "");
                                        progressCtx.put("title", firstRes.optString("title", progressCtx.optString("title")));
                                        progressCtx.put("author", firstRes.optString("author", progressCtx.optString("author")));
                                        progressCtx.put("thumbnail", firstRes.optString("thumbnail", progressCtx.optString("thumbnail")));
                                        // Emitted at once so the page shows the resolved title,
                                        // author and thumbnail before any bytes arrive.
                                        emitToWebView("__onAndroidDownloadProgress", progressCtx);
                                    }
                                }
                            }
                        }

                        // The session request must come first, because the player query sends its
                        // cookies and visitor data. An id that is still empty produces no stream
                        // URLs, and the download ends in the error branch.
                        WatchSession session = fetchWatchSession(videoId);
                        JSONObject playerJson = queryInnerTubePlayer(videoId, session, false);
                        String downloadUrl = "";
                        String videoOnlyUrl = "";
                        String audioOnlyUrl = "";
                        if (playerJson != null && playerJson.has("streamingData")) {
                            JSONObject streamingData = playerJson.optJSONObject("streamingData");
                            JSONArray formats = streamingData != null ? streamingData.optJSONArray("formats") : null;
                            if (formats != null) {
                                // The first combined format that carries a direct "url" is used.
                                // Entries without one are skipped.
                                for (int i = 0; i < formats.length(); i++) {
                                    JSONObject format = formats.optJSONObject(i);
                                    if (format != null && !format.optString("url", "").isEmpty()) {
                                        downloadUrl = format.optString("url", "");
                                        break;
                                    }
                                }
                            }
                            // The chosen quality's separate video stream, and an audio stream to mux with it
                            JSONArray adaptiveFormats = streamingData != null ? streamingData.optJSONArray("adaptiveFormats") : null;
                            if (adaptiveFormats != null) {
                                for (int i = 0; i < adaptiveFormats.length(); i++) {
                                    JSONObject adaptiveFormat = adaptiveFormats.optJSONObject(i);
                                    if (adaptiveFormat == null || adaptiveFormat.optString("url", "").isEmpty()) continue;
                                    String mimeType = adaptiveFormat.optString("mimeType", "");
                                    // A video stream counts only if it is MP4 and its height plus
                                    // "p" equals the chosen quality id. Height 1080 gives "1080p".
                                    // Audio ids such as "mp3_320" never match, so audio downloads
                                    // never set videoOnlyUrl. The first audio/mp4 stream is kept
                                    // as the audio source.
                                    if (videoOnlyUrl.isEmpty() && mimeType.startsWith("video/mp4")
                                            && qualityId.equals(adaptiveFormat.optInt("height") + "p")) {
                                        videoOnlyUrl = adaptiveFormat.optString("url", "");
                                    } else if (audioOnlyUrl.isEmpty() && mimeType.startsWith("audio/mp4")) {
                                        audioOnlyUrl = adaptiveFormat.optString("url", "");
                                    }
                                }
                            }
                        }

                        boolean success = false;
                        // Separate streams are used only for video downloads that found both the
                        // matching video stream and an audio stream. Otherwise the combined stream
                        // is used. With neither URL found, success stays false and the download
                        // fails.
                        if (!isAudioFormat && !videoOnlyUrl.isEmpty() && !audioOnlyUrl.isEmpty()) {
                            // Download the chosen quality's video and audio streams, then mux them into one file
                            File tempVideoFile = new File(getCacheDir(), "tmp_" + downloadId + ".mp4");
                            File tempAudioFile = new File(getCacheDir(), "tmp_aud_" + downloadId + ".m4a");
                            try {
                                String userAgent = "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip";
                                // Video takes 0–80 of the progress bar and audio 80–92, and muxing
                                // follows. The && skips the audio stream when the video stream was
                                // cancelled.
                                success = downloadStreamToFile(videoOnlyUrl, userAgent, tempVideoFile, downloadId, progressCtx, 0, 80)
                                        && downloadStreamToFile(audioOnlyUrl, userAgent, tempAudioFile, downloadId, progressCtx, 80, 12);
                                if (success) {
                                    progressCtx.put("speed", "Muxing...");
                                    emitToWebView("__onAndroidDownloadProgress", progressCtx);
                                    muxVideoAndAudio(tempVideoFile, tempAudioFile, targetFile);
                                }
                            } finally {
                                tempVideoFile.delete();
                                tempAudioFile.delete();
                            }
                        } else if (!downloadUrl.isEmpty()) {
                            if (!isAudioFormat) {
                                // Direct Video Download
                                success = downloadStreamToFile(
                                        downloadUrl,
                                        "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip",
                                        targetFile,
                                        downloadId,
                                        progressCtx,
                                        0,
                                        100
                                );
                            } else {
                                // Download the combined stream, then extract its audio track
                                File tempVideoFile = new File(getCacheDir(), "tmp_" + downloadId + ".mp4");
                                File tempAudioFile = new File(getCacheDir(), "tmp_aud_" + downloadId + ".m4a");
                                try {
                                    // Download fills 0–92 of the progress bar, and the remaining
                                    // points are reached only when completion sets 100.
                                    boolean streamSuccess = downloadStreamToFile(
                                            downloadUrl,
                                            "com.google.android.youtube/21.26.364 (Linux; U; Android 11) gzip",
                                            tempVideoFile,
                                            downloadId,
                                            progressCtx,
                                            0,
                                            92
                                    );

                                    if (streamSuccess) {
                                        progressCtx.put("speed", "Extracting Audio...");
                                        emitToWebView("__onAndroidDownloadProgress", progressCtx);

                                        try {
                                            // Extraction writes to a cache file first, and the
                                            // result is then copied into the download folder.
                                            extractAudioTrack(tempVideoFile, tempAudioFile);
                                            if (targetFile.exists()) {
                                                targetFile.delete();
                                            }
                                            try (InputStream isAudio = new FileInputStream(tempAudioFile);
                                                 OutputStream osAudio = new FileOutputStream(targetFile)) {
                                                byte[] buf = new byte[65536];
                                                int len;
                                                while ((len = isAudio.read(buf)) != -1) {
                                                    osAudio.write(buf, 0, len);
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            // Extraction failed: keep the downloaded stream as is
                                            try (InputStream isVideo = new FileInputStream(tempVideoFile);
                                                 OutputStream osVideo = new FileOutputStream(targetFile)) {
                                                byte[] buf = new byte[65536];
                                                int len;
                                                while ((len = isVideo.read(buf)) != -1) {
                                                    osVideo.write(buf, 0, len);
                                                }
                                            }
                                        }
                                        // Success is set after either extraction or the fallback
                                        // copy, so both end as completed.
                                        success = true;
                                    }
                                } finally {
                                    tempVideoFile.delete();
                                    tempAudioFile.delete();
                                }
                            }
                        }

                        // A cancel seen at any stage removes the target file and sends no final
                        // event. cancelDownload has already removed the entry from
                        // activeDownloads.
                        if ("cancelled".equals(downloadStatuses.get(downloadId))) {
                            targetFile.delete();
                            return;
                        }

                        // A file that is missing or empty counts as failure even when the stream
                        // steps reported success.
                        if (success && targetFile.exists() && targetFile.length() > 0) {
                            // Final sizes come from the written file, replacing the
                            // server-reported and nominal values.
                            double fileMb = targetFile.length() / (1024.0 * 1024.0);
                            progressCtx.put("progress", 100);
                            progressCtx.put("status", "completed");
                            progressCtx.put("speed", "0 MB/s");
                            progressCtx.put("downloadedFormatted", String.format("%.1f MB", fileMb));
                            progressCtx.put("totalFormatted", String.format("%.1f MB", fileMb));
                            downloadStatuses.put(downloadId, "completed");

                            // Asks the media scanner to index the new file so it shows up in media
                            // apps. No completion callback is used.
                            MediaScannerConnection.scanFile(
                                    MainActivity.this,
                                    new String[]{targetFile.getAbsolutePath()},
                                    new String[]{isAudioFormat ? "audio/mp4" : "video/mp4"},
                                    null
                            );
                            // The final progress event is sent before the completed event, so the
                            // page sees 100% before it handles completion.
                            emitToWebView("__onAndroidDownloadProgress", progressCtx);
                            emitToWebView("__onAndroidDownloadCompleted", progressCtx);
                        } else {
                            // The entry stays in activeDownloads with status "error", so the page
                            // can still list it.
                            progressCtx.put("status", "error");
                            progressCtx.put("speed", "Failed");
                            downloadStatuses.put(downloadId, "error");
                            emitToWebView("__onAndroidDownloadProgress", progressCtx);
                        }
                    } catch (Exception e) {
                        // This path updates only the progress object and its event.
                        // downloadStatuses keeps its last value.
                        try {
                            progressCtx.put("status", "error");
                            progressCtx.put("speed", "Error");
                            emitToWebView("__onAndroidDownloadProgress", progressCtx);
                        } catch (Exception ignored) {
                        }
                    }
                });

                // Returned while the task may already be running. Later changes reach the page
                // through events or getActiveDownloads.
                return progressCtx.toString();
            } catch (Exception e) {
                return "{}";
            }
        }

        /**
         * Works only for ids in downloadStatuses and then returns true. The worker holds at its
         * next chunk. No event is emitted, so the page learns of the change from the return value
         * or by polling.
         */
        @JavascriptInterface
        public boolean pauseDownload(String downloadId) {
            if (downloadStatuses.containsKey(downloadId)) {
                downloadStatuses.put(downloadId, "paused");
                JSONObject current = activeDownloads.get(downloadId);
                if (current != null) {
                    try {
                        current.put("status", "paused");
                        current.put("speed", "0 MB/s");
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Setting "downloading" ends the worker's 250 ms wait loop at its next poll. Unknown ids
         * return false.
         */
        @JavascriptInterface
        public boolean resumeDownload(String downloadId) {
            if (downloadStatuses.containsKey(downloadId)) {
                downloadStatuses.put(downloadId, "downloading");
                JSONObject current = activeDownloads.get(downloadId);
                if (current != null) {
                    try {
                        current.put("status", "downloading");
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Marks the id cancelled even if it is unknown and always returns true. The worker notices
         * at its next chunk or once its current phase ends, then deletes the target file. Removing
         * the entry here hides the download from getActiveDownloads right away.
         */
        @JavascriptInterface
        public boolean cancelDownload(String downloadId) {
            downloadStatuses.put(downloadId, "cancelled");
            activeDownloads.remove(downloadId);
            return true;
        }

        /**
         * Serializes the live progress objects of every download not yet cancelled, finished ones
         * included, in no fixed order.
         */
        @JavascriptInterface
        public String getActiveDownloads() {
            JSONArray list = new JSONArray();
            for (JSONObject val : activeDownloads.values()) {
                list.put(val);
            }
            return list.toString();
        }

        /**
         * Calls getTargetDownloadDir each time, so the writability probe runs again and the
         * returned folder can change between calls.
         */
        @JavascriptInterface
        public String getDownloadDir() {
            return getTargetDownloadDir().getAbsolutePath();
        }

        /**
         * Returns the first clipboard item as text. No clip, a clip without text, or any exception
         * gives "".
         */
        @JavascriptInterface
        public String readClipboard() {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clipData = clipboard.getPrimaryClip();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        CharSequence text = clipData.getItemAt(0).getText();
                        if (text != null) return text.toString();
                    }
                }
            } catch (Exception ignored) {
            }
            return "";
        }

        /**
         * Opens a downloaded file in another app through a content URI. Returns false without any
         * fallback for an empty path, a missing file, or a file outside the download folders.
         */
        @JavascriptInterface
        public boolean openFile(String path) {
            try {
                if (path == null || path.isEmpty()) return false;
                File f = new File(path);
                if (!f.exists()) return false;
                if (!isInDownloadDir(f)) return false;

                // getUriForFile throws if no file provider with this authority covers the file's
                // folder. The catch below then opens the Downloads view instead.
                Uri fileUri = FileProvider.getUriForFile(
                        MainActivity.this,
                        getApplicationContext().getPackageName() + ".fileprovider",
                        f
                );

                String mimeType = path.toLowerCase().endsWith(".mp4") ? "video/mp4" : "audio/*";
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(fileUri, mimeType);
                // The read grant lets the chosen app open the content URI. NEW_TASK starts the
                // viewer in its own task.
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(openIntent, "Play Media"));
                return true;
            } catch (Exception e) {
                // Any failure to build or launch the viewer intent falls back to showing the
                // system Downloads screen.
                return openFileLocation(path);
            }
        }

        /**
         * Opens the system Downloads screen. The path argument is not used. Returns false if
         * launching the screen throws, for example when no app handles it.
         */
        @JavascriptInterface
        public boolean openFileLocation(String path) {
            try {
                Intent downloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                downloadsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(downloadsIntent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
