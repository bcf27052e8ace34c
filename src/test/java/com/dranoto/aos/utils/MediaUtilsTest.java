/*
 * Robolectric tests of MediaUtils covering two behaviours. Output paths are numbered one past the
 * highest existing file with the same prefix and extension. An image added to MediaStore gets its
 * title, path, MIME type, width and byte size.
 */
package com.dranoto.aos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.MediaStoreStandIn;

/**
 * The SDK's MediaStore helpers: numbered output paths, and a saved picture added to MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void outputPathsAreNumberedAfterTheLastFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "clips");
        // With an empty folder the numbering starts at 001, padded to three digits.
        assertEquals(new File(dir, "clip001.mp4").getPath(),
                MediaUtils.createOutputPath("clips", "clip", ".mp4"));

        new File(dir, "clip001.mp4").createNewFile();
        new File(dir, "clip007.mp4").createNewFile();
        // The .jpg numbered 009 has another extension and is not counted, so the next path follows
        // 007 and becomes 008 rather than 010.
        new File(dir, "clip009.jpg").createNewFile();
        assertEquals(new File(dir, "clip008.mp4").getPath(),
                MediaUtils.createOutputPath("clips", "clip", ".mp4"));
    }

    @Test
    public void aPictureIsAddedToMediaStoreWithItsFileAndSize() throws Exception {
        // Registers the test's content provider under the MediaStore authority, so the insert and
        // the query below reach the same rows.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(Environment.getExternalStorageDirectory(), "edit.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes 1234 bytes so the SIZE column can be compared with the file's real length.
            out.write(new byte[1234]);
        }

        Uri uri = MediaUtils.addToMediaStoreForImage(context, picture.getPath(), 640, 480);

        try (Cursor row = context.getContentResolver().query(uri, new String[]{
                MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The title is the file name without its .jpg extension.
            assertEquals("edit", row.getString(0));
            // The path is stored in absolute form.
            assertEquals(picture.getAbsolutePath(), row.getString(1));
            assertEquals("image/jpeg", row.getString(2));
            // Width 640 is the value passed in, not read from the file, which holds only zero
            // bytes.
            assertEquals(640, row.getInt(3));
            assertEquals(1234, row.getLong(4));
        }
    }
}
