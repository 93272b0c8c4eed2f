/*
 * Runs the assistant's clip, merge, video-info, cover, hash, album and URI jobs under Robolectric
 * and checks each listener answer. Most tests fake media by registering paths with the extractor
 * and metadata-retriever shadows, call the public assistant entry point, and then call the manager
 * method behind it. Every answer reaches a shared blocking queue as an "id code payload" string.
 * Gated entry points first answer -1000 "auth fail", and the direct manager call then runs the job
 * itself. setUp must run before any manager call, and tearDown undoes the gallery and
 * cover-compression settings that some tests change.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.srp.screenrecord.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The clip, merge, video info and gallery jobs, run as the game runs them through
 * ScreenRecordAssistant; the gated ones are run on behind the licence gate, at the manager call
 * that the facade makes. Robolectric's media shadows stand for the platform's mp4 parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * FileProvider authority handed to convertUri and to getUriForFile; the share test expects it
     * to map the recording root under the GameJoyRecorder path segment.
     */
    private static final String AUTHORITY = "com.Calranor.JustDanceMobile.srp.fileprovider";
    /**
     * Each listener answer lands here as one string, so next() can wait for answers that arrive
     * after the call returns.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Activity activity;
    /**
     * The assistant's recorder, taken from its mScreenRecordMgr field so tests can run jobs past
     * the gate and set recordPath directly.
     */
    private IRecorderProtocol manager;
    private String root;
    /**
     * Directory where the exporter writes header and tail clips and moments outputs, as the tests
     * register and read them there.
     */
    private String cutMerge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialising on a fresh activity binds the assistant to this test's context before the
        // listener and manager are read.
        ScreenRecordAssistant.initScreenRecord(activity);
        // The cast gives the lambda its target type; payloads may hold spaces, so callers strip
        // only the "id code " prefix.
        ScreenRecordAssistant.setScreenRecordListener((OnRecordListener) (id, code, payload) -> results.add(id + " " + code + " " + payload));
        // Read after initScreenRecord, because the manager field is only known to be set once
        // initialisation has run.
        manager = ScreenRecordAssistant.mScreenRecordMgr;
        root = PathUtil.getVideoRootPath();
        cutMerge = PathUtil.getVideoPathDir(5, false);
    }

    @After
    public void tearDown() {
        // Removing the property lets later tests see the setting's default again instead of the
        // last gallery(...) value.
        RecordSettings.INSTANCE.properties.remove("IsSupportGallery");
        // Restores full-quality covers after the test that switches them to 0.5 and JPEG output.
        ScreenRecordAssistant.setCoverCompression(1.0F);
    }

    /** Makes the platform read path as a 5 s video of width x height holding the given samples. */
    private static String register(String path, int width, int height, int sampleBytes) {
        // Each sample byte equals sampleBytes cast to a byte, so 600 gives 88; only the track's
        // length matters to the assertions.
        byte[] samples = new byte[sampleBytes];
        Arrays.fill(samples, (byte) sampleBytes);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", width, height), samples);
        // A duration of "5000" ms is what getVideoInfo reports back as 5.0 seconds.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        // A frame at time 0 is what lets cover jobs find an image; unregistered paths have none.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        return path;
    }

    /** A video file of sampleBytes bytes, read by the platform as such. */
    private static String video(String path, int width, int height, int sampleBytes) throws IOException {
        byte[] samples = new byte[sampleBytes];
        Arrays.fill(samples, (byte) sampleBytes);
        // Writing real bytes makes the file length equal sampleBytes, which the size and
        // output-length assertions rely on.
        Files.write(new File(path).toPath(), samples);
        return register(path, width, height, sampleBytes);
    }

    private static String image(String path) throws IOException {
        // A 40x30 solid blue PNG, used as the header or tail image that the exporter turns into a
        // one-second clip.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    private String next() throws InterruptedException {
        // Waits up to 10 s, so a job that never answers fails the test through assertNotNull
        // instead of hanging it.
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /** The payload of the next result, which must start with prefix. */
    private String payload(String prefix) throws InterruptedException {
        String result = next();
        // The whole result is the failure message, so a wrong code or id shows in the report.
        assertTrue(result, result.startsWith(prefix));
        return result.substring(prefix.length());
    }

    private static void gallery(boolean supported) {
        // The setting is read once before its property is overwritten with the string "true" or
        // "false".
        RecordSettings.INSTANCE.getBooleanSetting("IsSupportGallery", false);
        RecordSettings.INSTANCE.properties.setProperty("IsSupportGallery", "" + supported);
    }

    @Test
    public void clipVideoCutsTheLongSpansAndReportsTrueAndOriginalTimes() throws Exception {
        String src = video(root + "src.mp4", 16, 16, 600);
        // The destination is registered with no samples, so the platform can read the file the job
        // writes there.
        String dest = register(root + "clip.mp4", 16, 16, 0);
        String json = "[{\"srcVideo\":\"" + src + "\",\"destVideo\":\"" + dest + "\",\"speed\":1.5,\"cover\":0,"
                + "\"timestamps\":[{\"start\":0,\"end\":4000},{\"start\":5000,\"end\":6000}]}]";
        // The public entry point stops at the gate; the same JSON is then run through the manager
        // with id 21.
        ScreenRecordAssistant.clipVideo(21, json);
        assertEquals("21 -1000 auth fail", next());

        manager.generateMomentVideo(21, json);
        JSONObject info = new JSONArray(payload("21 0 ")).getJSONObject(0);
        assertEquals(dest, info.getString("localVideoPath"));
        // The written clip holds the source's 600 sample bytes.
        assertEquals(600, new File(dest).length());
        // The 1000 ms span is under the 3000 ms limit and is left out.
        assertEquals("[{\"start\":0,\"end\":4000}]", info.getJSONArray("originalTimeStamp").toString());
        assertEquals(1, info.getJSONArray("trueTimeStamp").length());
        // Speed 1.5 comes back as 150, a second answer after the clip list.
        assertEquals("21 0 {\"speed\":150}", next());
    }

    @Test
    public void momentsVideoCutsTheLastRecordingOrAnswersItsErrorCodes() throws Exception {
        String spans = "[{\"timestamps\":[{\"start\":0,\"end\":3000}]}]";
        // The moments job always answers with id 3, whatever id the manager call is given below.
        ScreenRecordAssistant.generateMomentsVideo(spans);
        assertEquals("3 -1000 auth fail", next());

        // With no recording path the job answers -2 before reading the spans.
        manager.recordPath = null;
        manager.generateMomentVideo(-1, spans);
        assertEquals("3 -2 please invoke startRecord first", next());
        manager.generateMomentVideo(-1, "not json");
        assertEquals("3 -1 video edit info invalid", next());

        manager.recordPath = video(root + "rec.mp4", 16, 16, 500);
        // An entry without spans fails while the clips are built.
        manager.generateMomentVideo(-1, "[{}]");
        assertTrue(next().startsWith("3 -911 "));
        // The output is named by the second it is made in.
        for (long later : new long[]{0, 1000}) {
            register(cutMerge + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + later)) + "_0.mp4", 16, 16, 0);
        }
        manager.generateMomentVideo(-1, spans);
        String written = new JSONArray(payload("3 0 ")).getJSONObject(0).getString("localVideoPath");
        assertTrue(written, written.startsWith(cutMerge));
        // The output copies the 500 sample bytes of the recording held in recordPath.
        assertEquals(500, new File(written).length());
        assertEquals("3 0 {\"speed\":100}", next());
    }

    @Test
    public void videoMergeJoinsTheHeaderVideoTheSourceAndTheTailImage() throws Exception {
        String src = video(root + "m.mp4", 16, 16, 400);
        String header = video(root + "h.mp4", 16, 16, 100);
        String tail = image(root + "t.png");
        ScreenRecordAssistant.videoMerge(22, src, header, tail);
        assertEquals("22 -1000 auth fail", next());

        // The platform reads the clips that the exporter writes as these tracks.
        register(cutMerge + "h.mp4_header.mp4", 16, 16, 100);
        register(cutMerge + "t.png_tail.mp4", 16, 16, 50);
        manager.videoMergeInner(22, src, header, tail);
        // The merged file is "merge_" plus the source's name, written in the recording root.
        assertEquals("22 0 " + root + "merge_m.mp4", next());
        assertEquals(100, new File(cutMerge + "h.mp4_header.mp4").length());
        // One second of 16x16 NV12 frames at 30 fps
        assertEquals(30 * 384, new File(cutMerge + "t.png_tail.mp4").length());
        // The merge sums the tracks as the platform reads them: 100 header + 400 source + 50
        // registered tail samples, not the 11520 bytes on disk.
        assertEquals(100 + 400 + 50, new File(root + "merge_m.mp4").length());
    }

    @Test
    public void videoMergeImagePutsTheImageClipBeforeTheSource() throws Exception {
        String src = video(root + "s.mp4", 16, 16, 400);
        register(cutMerge + "i.png_header.mp4", 16, 16, 60);
        // The true flag makes the image the header clip; false makes it the tail, as the error
        // test shows.
        ScreenRecordAssistant.videoMergeImage(23, src, image(root + "i.png"), true);
        assertEquals("23 0 " + root + "merge_s.mp4", next());
        assertEquals(30 * 384, new File(cutMerge + "i.png_header.mp4").length());
        // 60 registered image-clip samples plus the 400 source samples.
        assertEquals(60 + 400, new File(root + "merge_s.mp4").length());
    }

    @Test
    public void mergesAnswerTheirErrorCodes() throws Exception {
        String src = video(root + "e.mp4", 16, 16, 100);
        // An empty source is checked first and answers -2.
        manager.videoMergeInner(30, "", "h.mp4", "t.png");
        assertEquals("30 -2 src path is empty", next());
        // A null header and an empty tail are both treated as missing, giving -1.
        manager.videoMergeInner(30, src, null, "");
        assertEquals("30 -1 header and tail both empty", next());
        // A source whose size cannot be read gives no image clip.
        Files.write(new File(root + "plain.mp4").toPath(), new byte[10]);
        String png = image(root + "p.png");
        ScreenRecordAssistant.videoMergeImage(30, root + "plain.mp4", png, false);
        assertEquals("30 -1 tail transCode failed", next());
        // An existing output is answered at once.
        assertTrue(new File(root + "merge_e.mp4").createNewFile());
        ScreenRecordAssistant.videoMergeImage(30, src, png, false);
        assertEquals("30 0 " + root + "merge_e.mp4", next());
    }

    @Test
    public void getVideoInfoDescribesEachFileWithItsOwnSizeAndCover() throws Exception {
        String big = video(root + "big.mp4", 1920, 1080, 700);
        String small = video(root + "small.mp4", 100, 50, 300);
        ScreenRecordAssistant.getVideoInfo(24, "{\"paths\":[\"" + big + "\",\"" + small + "\"]}");
        JSONArray infos = new JSONArray(payload("24 0 "));
        JSONObject first = infos.getJSONObject(0);
        assertEquals(5.0, first.getDouble("duration"), 0);
        assertEquals(700, first.getLong("size"));
        assertEquals(1920, first.getInt("videoWidth"));
        // Scaled into the default 200x200 box, under ScreenRecordImg
        String cover = first.getString("cover");
        // 1920x1080 scaled into 200x200 keeps the width at 200 and gives a height of 1080*200/1920
        // = 112.5, reported as 113.
        assertTrue(cover, cover.startsWith(PathUtil.getVideoPathDir(7, false)) && cover.endsWith("-200x113.png"));
        assertTrue(new File(cover).length() > 0);
        assertEquals(100, infos.getJSONObject(1).getInt("videoWidth"));
        // A 100x50 video already fits the box and keeps its own size.
        assertTrue(infos.getJSONObject(1).getString("cover").endsWith("-100x50.png"));

        // Without covers each file still gives its own size.
        ScreenRecordAssistant.getVideoInfo(24, "{\"paths\":[\"" + big + "\",\"" + small + "\"]}", false);
        infos = new JSONArray(payload("24 0 "));
        assertEquals(1080, infos.getJSONObject(0).getInt("videoHeight"));
        assertEquals(50, infos.getJSONObject(1).getInt("videoHeight"));
    }

    @Test
    public void coverBelowFullQualityIsWrittenAsJpeg() throws Exception {
        String src = video(root + "q.mp4", 100, 50, 300);
        ScreenRecordAssistant.setCoverCompression(0.5F);
        ScreenRecordAssistant.getVideoInfo(31, "{\"paths\":[\"" + src + "\"]}");
        String cover = new JSONArray(payload("31 0 ")).getJSONObject(0).getString("cover");
        assertTrue(cover, cover.endsWith(".jpg"));
        // 0xFF is the first byte of every JPEG stream, so this checks the format and not just the
        // name.
        assertEquals((byte) 0xFF, Files.readAllBytes(new File(cover).toPath())[0]);
    }

    @Test
    public void generateVideoCoverWritesOneCoverPerPath() throws Exception {
        String src = video(root + "c.mp4", 100, 50, 300);
        String json = "{\"paths\":[\"" + src + "\"],\"timeUs\":[0],\"closest\":true}";
        ScreenRecordAssistant.generateVideoCover(25, json);
        assertEquals("25 -1000 auth fail", next());

        // The gated cover job run directly; each result object maps a source path to its cover
        // file.
        manager.generatePandoraJson(25, json, true);
        String cover = new JSONArray(payload("25 0 ")).getJSONObject(0).getString(src);
        assertTrue(new File(cover).exists());

        // A path with no frame to take is left out.
        Files.write(new File(root + "noframe.mp4").toPath(), new byte[10]);
        manager.generatePandoraJson(25, "{\"paths\":[\"" + root + "noframe.mp4\",\"" + src + "\"]}", true);
        JSONArray covers = new JSONArray(payload("25 0 "));
        assertEquals(1, covers.length());
        assertTrue(covers.getJSONObject(0).has(src));
    }

    @Test
    public void getVideoMd5HashesTheFirstAndLast256Bytes() throws Exception {
        // 600 bytes leaves 88 unhashed bytes between the two 256-byte blocks; 10000 bytes checks a
        // far tail.
        for (int size : new int[]{600, 10000}) {
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                // Adding i/256 keeps the head and tail blocks from repeating the same bytes.
                data[i] = (byte) (i * 7 + i / 256);
            }
            File file = new File(root, "md5.mp4");
            Files.write(file.toPath(), data);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, 256);
            md5.update(data, data.length - 256, 256);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            ScreenRecordAssistant.getVideoMd5(26, "{\"paths\":[\"" + file + "\"]}");
            // The answer is lowercased so either hex case from the job matches the expected
            // digest.
            assertEquals(hex.toString(), new JSONObject(payload("26 0 ")).getString(file.getPath()).toLowerCase());
        }
    }

    @Test
    public void moveVideoAndImageToAlbumCopyIntoMediaStoreOnlyWithGallerySupport() throws Exception {
        String src = video(root + "album.mp4", 16, 16, 300);
        ScreenRecordAssistant.moveVideoToAlbum(27, "Dance", src);
        assertEquals("27 -1000 auth fail", next());
        ScreenRecordAssistant.moveImageToAlbum(32, "Dance", src);
        assertEquals("32 -1000 auth fail", next());
        // Records the URI the media scan reports, so the test can read where the copy was
        // inserted.
        MediaScannerConnection.OnScanCompletedListener reply = (path, uri) -> results.add("scan " + uri);

        gallery(false);
        // Without gallery support the job answers success at once and inserts nothing.
        manager.scanSavedMediaFile(27, src, "Dance", reply, false);
        assertEquals("27 0 moveVideoToAlbum", next());

        gallery(true);
        manager.scanSavedMediaFile(27, src, "Dance", reply, false);
        assertTrue(payload("scan ").startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The album name goes under Movies as the inserted row's relative path.
        assertEquals("Movies/Dance", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The final true marks the file as an image, so it goes to the Images collection.
        manager.scanSavedMediaFile(32, image(root + "shot.png"), "Dance", reply, true);
        assertTrue(payload("scan ").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void deleteVideoByAlbumDeletesAnAlbumCopy() throws Exception {
        gallery(true);
        manager.scanSavedMediaFile(28, video(root + "gone.mp4", 16, 16, 10), "Dance", (path, uri) -> results.add("scan " + uri), false);
        String uri = payload("scan ");
        ScreenRecordAssistant.deleteVideoByAlbum(28, "Dance", uri);
        assertEquals("28 0 deleteVideoByAlbum", next());
        ScreenRecordAssistant.deleteVideoByAlbum(28, "Dance", uri);
        // The second delete finds no row for the URI and answers -1.
        assertEquals("28 -1 deleteVideoByAlbum", next());

        // Before any listener is set, the delete answers no one.
        ScreenRecordAssistant.initScreenRecord(activity);
        ScreenRecordAssistant.deleteVideoByAlbum(28, "Dance", uri);
        // A non-blocking poll, since no answer is expected.
        assertNull(results.poll());
    }

    @Test
    public void convertUriIsGatedAndTheProviderSharesTheRecordings() throws Exception {
        String src = video(root + "share.mp4", 16, 16, 10);
        ScreenRecordAssistant.convertUri(29, src, AUTHORITY, "com.example.share");
        assertEquals("29 -1000 auth fail", next());
        Uri shared = FileProvider.getUriForFile(activity, AUTHORITY, new File(src));
        // The recording root is shared under the GameJoyRecorder segment, followed by the file
        // name.
        assertEquals("content://" + AUTHORITY + "/GameJoyRecorder/share.mp4", shared.toString());
    }

    @Test
    public void getFdFromUriAnswersMinusOneForAFileThatCannotBeOpened() {
        // (Detaching a real descriptor needs Android's FileDescriptor, which the JVM lacks.)
        assertEquals(-1, ScreenRecordAssistant.getFdFromUri(Uri.fromFile(new File(root, "none.mp4")).toString()));
    }

    @Test
    public void getFilePathFromUriResolvesFileAndStorageDocumentUris() {
        // A file URI resolves to its own path.
        assertEquals("/sdcard/a.mp4", ScreenRecordAssistant.getFilePathFromUri("file:///sdcard/a.mp4"));
        // A primary storage document ID "primary:DCIM/a.mp4" resolves under the external storage
        // directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.mp4",
                ScreenRecordAssistant.getFilePathFromUri("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.mp4"));
        // A downloads document with a non-numeric ID is not resolved and gives null.
        assertNull(ScreenRecordAssistant.getFilePathFromUri("content://com.android.providers.downloads.documents/document/abc"));
    }
}
