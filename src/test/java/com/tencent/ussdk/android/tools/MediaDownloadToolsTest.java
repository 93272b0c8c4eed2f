/*
 * Tests MediaDownloadTools against a local HTTP server. Sources, which may be local paths or URLs,
 * are copied into the download folder in order, and one failing source fails the whole batch.
 * Image and video downloads are held to separate size caps set through USSDKConfig. A last test
 * reads manifest meta-data through MetaDataUtils.
 */
package com.tencent.ussdk.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.api.relation.ShareTestBase;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaDownloadToolsTest extends ShareTestBase {
    private HttpServer cdn;
    private String cdnUrl;

    /** Serves /<name>.<ext>?size=n as n bytes; chunked (no length given) for /stream. */
    @Before
    public void startCdn() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back once the server has
        // started.
        cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cdn.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int size = Integer.parseInt(exchange.getRequestURI().getQuery().substring("size=".length()));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "video/mp4");
            // A length of 0 makes HttpServer send a chunked body, so /stream gives the client no
            // size up front; other paths declare exactly size bytes.
            exchange.sendResponseHeaders(200, path.startsWith("/stream") ? 0 : size);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[size]);
            }
        });
        cdn.start();
        cdnUrl = "http://127.0.0.1:" + cdn.getAddress().getPort();
    }

    @After
    public void stopCdn() {
        cdn.stop(0);
        // The caps set through USSDKConfig are cleared here so they do not carry into later tests.
        USSDKConfig.set("USSDK_MAX_IMAGE_DOWNLOAD_SIZE", null);
        USSDKConfig.set("USSDK_MAX_VIDEO_DOWNLOAD_SIZE", null);
    }

    private String download(String... sources) {
        List<String> outcome = new ArrayList<>();
        MediaDownloadTools.download(activity, sources, new MediaDownloadTools.OnMediaDownloadListener() {
            @Override
            public void onAllMediaDownloaded(List<String> filePaths) {
                outcome.addAll(filePaths);
            }

            @Override
            public void onMediaDownloadFailed(String errorMessage) {
                outcome.add("failed");
            }
        });
        // The outcome is read as soon as download returns, so these tests depend on the listener
        // having run by then; a failure shows as the single word failed.
        return String.join(",", outcome);
    }

    @Test
    public void copiesLocalFilesAndDownloadsUrlsIntoTheCacheInOrder() throws Exception {
        String url = cdnUrl + "/cover.png?size=300";
        String local = file("clip.mp4");

        String[] paths = download(url, local).split(",");

        String folder = MediaDownloadTools.getDownloadPath(activity);
        // A local file keeps its name in the download folder; a URL gets a generated name ending
        // in .png and the full 300 bytes.
        assertEquals(new File(folder, "clip.mp4").getPath(), paths[1]);
        assertTrue(paths[0].startsWith(folder) && paths[0].endsWith(".png"));
        assertEquals(300, new File(paths[0]).length());
        assertEquals(new File(local).length(), new File(paths[1]).length());
        // One bad source fails the batch even after a good one, and an empty source list fails
        // too.
        assertEquals("failed", download(local, "not a file or url"));
        assertEquals("failed", download());
    }

    @Test
    public void refusesDownloadsOverTheSizeCapOfTheirKind() throws Exception {
        USSDKConfig.set("USSDK_MAX_IMAGE_DOWNLOAD_SIZE", 1000);
        USSDKConfig.set("USSDK_MAX_VIDEO_DOWNLOAD_SIZE", 5000);
        // One byte over the 1000-byte image cap fails; mp4 files are held to the separate video
        // cap, so 4000 bytes pass and 5001 fail.
        assertEquals("failed", download(cdnUrl + "/big.png?size=1001"));
        assertFalse(download(cdnUrl + "/clip.mp4?size=4000").equals("failed"));
        assertEquals("failed", download(cdnUrl + "/clip.mp4?size=5001"));
        // With no declared length the cap still applies while reading, so 6000 streamed bytes
        // fail.
        assertEquals("failed", download(cdnUrl + "/stream.mp4?size=6000"));
        // The stream cut off at the cap leaves no partial file; only the 4000-byte clip is kept.
        assertEquals(1, new File(MediaDownloadTools.getDownloadPath(activity)).list().length);
        assertFalse(download(cdnUrl + "/stream.mp4?size=4000").equals("failed"));
        USSDKConfig.set("USSDK_MAX_IMAGE_DOWNLOAD_SIZE", null);
        // With the image cap cleared, the same 1001-byte image is accepted.
        assertFalse(download(cdnUrl + "/big.png?size=1001").equals("failed"));
    }

    @Test
    public void readsTheManifestsMetaDataOrTheDefault() {
        // Called with null as the first argument, readFromApplication returns the meta-data value
        // typed like the default (string, int or boolean) and returns the default when the key is
        // absent; USSDK_DEBUG false overrides the true default.
        assertEquals("douyin_game_client_key", MetaDataUtils.readFromApplication(null, "USSDK.DouyinAppId", ""));
        assertEquals(11, MetaDataUtils.readFromApplication(null, "USSDK_GAME_ID", 0));
        assertFalse(MetaDataUtils.readFromApplication(null, "USSDK_DEBUG", true));
        assertEquals("none", MetaDataUtils.readFromApplication(null, "USSDK.Missing", "none"));
    }
}
