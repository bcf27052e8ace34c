/*
 * Robolectric tests of ImageCache using real native bitmaps. A pushed bitmap is served from memory
 * at once. After the cache's background write, it is also served from a file that a fresh cache on
 * the same folder can read. Files are named by width and height inside a temporary folder. The
 * helpers poll for up to 5 s because writing and indexing happen off the test thread.
 */
package com.dranoto.dsg.mams.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Fills a new ARGB_8888 bitmap with one colour, so any single pixel can be compared with it.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The cache writes and indexes on its own threads; this waits for the result to show. */
    private static Bitmap awaitSync(ImageCache cache, String id, int width, int height) throws InterruptedException {
        // 500 tries 10 ms apart give at most 5 s; null after that lets the caller's assertNotNull
        // fail.
        for (int i = 0; i < 500; i++) {
            Bitmap bitmap = cache.getSync(id, width, height);
            if (bitmap != null) {
                return bitmap;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The file name the cache is expected to use for a given size. If the cache named its file
     * differently, awaitWritten would only time out and the later read would fail.
     */
    private File cacheFile(int width, int height) {
        return new File(mFolder.getRoot(), "com.dranoto.dsg.image.cache.file." + width + "." + height + ".tmp");
    }

    private void awaitWritten(File file) throws InterruptedException {
        // Returns quietly on timeout and leaves the failure to the assertions that follow.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void pushedBitmapIsFoundInMemoryAndAgainFromItsFile() throws Exception {
        String folder = mFolder.getRoot().getAbsolutePath();
        ImageCache cache = new ImageCache(folder);
        Bitmap red = solid(4, 3, Color.RED);
        cache.push("photo-1", 4, 3, red);
        // assertSame shows the memory entry is the very Bitmap object that was pushed.
        assertSame(red, cache.getSync("photo-1", 4, 3));
        awaitWritten(cacheFile(4, 3));

        // A new cache on the same folder has no memory entries and reads the file back.
        Bitmap fromFile = awaitSync(new ImageCache(folder), "photo-1", 4, 3);
        assertNotNull(fromFile);
        assertEquals(Color.RED, fromFile.getPixel(2, 1));
        // The same id at another size, 8x6, finds nothing, so entries are keyed by size as well as
        // id.
        assertNull(new ImageCache(folder).getSync("photo-1", 8, 6));
    }

    @Test
    public void bitmapOfAnotherSizeIsStoredAtTheRequestedSize() throws Exception {
        String folder = mFolder.getRoot().getAbsolutePath();
        // A 16x8 bitmap is pushed under the size 4x4. Being one colour, any pixel of the result
        // shows its content survived the resizing.
        new ImageCache(folder).push("photo-2", 4, 4, solid(16, 8, Color.GREEN));
        awaitWritten(cacheFile(4, 4));

        Bitmap fromFile = awaitSync(new ImageCache(folder), "photo-2", 4, 4);
        assertNotNull(fromFile);
        assertEquals(4, fromFile.getWidth());
        assertEquals(Color.GREEN, fromFile.getPixel(1, 1));
    }
}
