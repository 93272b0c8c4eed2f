/*
 * Checks that the Kwai, RedNote and Weibo FileProvider subclasses turn files in the SDK's media
 * download folder into content Uris under the app's own authority with the path ussdk_media. It
 * also checks that those Uris resolve through the content resolver and that the calls grant read
 * access only to the packages each channel names. GameActivity records those grants.
 */
package com.tencent.ussdk.android.friend;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.rednote.common.RedNoteFileProvider;
import com.tencent.ussdk.android.friend.weibo.common.WeiboFileProvider;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChannelFileProvidersTest extends ShareTestBase {
    /** What the provider serves for the Uri: the file's name and size. */
    private String served(String uri) {
        // A query with a null projection returns the OpenableColumns, and the result is read as
        // name plus size, for example "move.png 4".
        try (Cursor cursor = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) + " "
                    + cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
    }

    @Test
    public void giveReadableContentUrisForCachedFilesAndGrantThemAsEachChannelDoes() throws Exception {
        File cached = new File(MediaDownloadTools.getDownloadPath(activity), "move.png");
        cached.getParentFile().mkdirs();
        // Four bytes in the download folder, hence the size 4 expected from each provider.
        Files.write(cached.toPath(), "move".getBytes(StandardCharsets.UTF_8));
        String outside = file("outside.png");
        String pkg = "content://com.Calranor.JustDanceMobile.";

        // Three inputs: a file in the cache, a file outside it, and a path that does not exist.
        List<String> kwai = KwaiFileProvider.getContentUris(activity, new String[] {cached.getPath(), outside, outside + ".gone"});
        assertEquals(pkg + "kwai.fileprovider/ussdk_media/move.png", kwai.get(0));
        // Outside the cache folder the Kwai channel falls back to the plain path; a missing file gives "".
        assertEquals(Arrays.asList(outside, ""), kwai.subList(1, 3));
        Uri rednote = RedNoteFileProvider.getFileUri(cached.getPath());
        assertEquals(pkg + "rednote.fileprovider/ussdk_media/move.png", rednote.toString());
        // Unlike the Kwai channel, RedNote answers Uri.EMPTY for a file outside the cache.
        assertEquals(Uri.EMPTY, RedNoteFileProvider.getFileUri(outside));
        // The Weibo channel builds its Uri from the context it is given, with or without a current activity.
        T.mGlobalActivityUpToDate = null;
        Uri weibo = WeiboFileProvider.getFileUri(activity, cached.getPath());
        assertEquals(pkg + "weibo.fileprovider/ussdk_media/move.png", weibo.toString());
        assertEquals(Uri.EMPTY, WeiboFileProvider.getFileUri(activity, outside));

        for (String uri : Arrays.asList(kwai.get(0), rednote.toString(), weibo.toString())) {
            assertEquals("move.png 4", served(uri));
        }
        // Exactly three grants arrive: two packages for the Kwai Uri, one for RedNote and none for
        // Weibo, and none for the fallback or missing paths.
        assertEquals(Arrays.asList("com.smile.gifmaker " + kwai.get(0), "com.kuaishou.nebula " + kwai.get(0), "com.xingin.xhs " + rednote),
                activity.grants);
    }
}
