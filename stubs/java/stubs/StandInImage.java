/*
 * Fills images that captures send to an ImageReader's surface: deliver queues each capture's
 * timestamp per reader and posts an empty frame, and each image then takes the oldest queued
 * timestamp and builds its planes from one picture drawn per format and size.
 */
package stubs;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera's image buffers (not part of the app): the picture that an ImageReader
 * target of a capture receives. The picture is made here (a face on a sky) as a JPEG or as
 * YUV_420_888 planes, at the reader's size, and carries the capture's sensor timestamp.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class StandInImage extends ShadowImageReader.ShadowSurfaceImage {
    /** Timestamps of the captures each reader has been sent and not yet handed out. */
    private static final Map<ImageReader, Deque<Long>> sPending = new WeakHashMap<>();
    /** The picture at each format and size, made once. */
    private static final Map<String, byte[][]> sPictures = new HashMap<>();

    @RealObject
    private Image mImage;
    private Long mTimestamp;
    private Image.Plane[] mPlanes;

    /**
     * Sends a picture to the target when it is an ImageReader's surface.
     */
    static void deliver(Surface target, long timestamp) {
        ImageReader reader = readerOf(target);
        if (reader == null) {
            return;
        }
        sPending.computeIfAbsent(reader, r -> new ArrayDeque<>()).add(timestamp);
        Canvas canvas = target.lockCanvas(null);
        target.unlockCanvasAndPost(canvas);
    }

    private static ImageReader readerOf(Surface surface) {
        try {
            Field outer = surface.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Object shadow = outer.get(surface);
            return shadow instanceof ShadowImageReader
                    ? ReflectionHelpers.getField(shadow, "imageReader") : null;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    @Implementation
    protected long getTimestamp() {
        if (mTimestamp == null) {
            Deque<Long> pending = sPending.get((ImageReader) ReflectionHelpers.getField(mImage, "this$0"));
            Long next = pending != null ? pending.poll() : null;
            // With no timestamp queued through deliver, this gives 0, where Android reports the
            // time the camera stamped on the frame.
            mTimestamp = next != null ? next : 0L;
        }
        return mTimestamp;
    }

    @Implementation
    protected int getPlaneCount() {
        // Any format but JPEG counts three planes here and gets YUV planes below, unlike Android,
        // where RAW_SENSOR, for one, has a single plane.
        return getFormat() == ImageFormat.JPEG ? 1 : 3;
    }

    @Implementation
    protected Image.Plane[] getPlanes() {
        if (mPlanes == null) {
            String key = getFormat() + ":" + getWidth() + "x" + getHeight();
            byte[][] data;
            synchronized (sPictures) {
                data = sPictures.get(key);
                if (data == null) {
                    BufferedImage picture = picture(getWidth(), getHeight());
                    data = getFormat() == ImageFormat.JPEG ? jpeg(picture) : yuv(picture);
                    sPictures.put(key, data);
                }
            }
            mPlanes = getFormat() == ImageFormat.JPEG
                    ? new Image.Plane[]{new Plane(ByteBuffer.wrap(data[0]), 0, 0)}
                    : new Image.Plane[]{new Plane(ByteBuffer.wrap(data[0]), getWidth(), 1),
                            new Plane(ByteBuffer.wrap(data[1], 1, data[1].length - 1).slice(),
                                    getWidth(), 2),
                            new Plane(ByteBuffer.wrap(data[1], 0, data[1].length - 1).slice(),
                                    getWidth(), 2)};
        }
        return mPlanes;
    }

    private static BufferedImage picture(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height);
        int face = Math.min(width, height) / 2;
        g.setColor(new Color(0xF1C27D));
        g.fillOval((width - face) / 2, (height - face) / 2, face, face);
        g.dispose();
        return picture;
    }

    private static byte[][] jpeg(BufferedImage picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new byte[][]{out.toByteArray()};
    }

    /**
     * The Y plane, and V and U interleaved in one buffer (V first), as camera HALs lay out
     * YUV_420_888: the U and V planes are views of it with a pixel stride of 2.
     */
    private static byte[][] yuv(BufferedImage picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] y = new byte[width * height];
        byte[] vu = new byte[width * height / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int rgb = picture.getRGB(col, row);
                int r = (rgb >> 16) & 0xff;
                int gr = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                y[row * width + col] = (byte) ((66 * r + 129 * gr + 25 * b + 128 >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int index = (row / 2) * width + col;
                    vu[index] = (byte) ((112 * r - 94 * gr - 18 * b + 128 >> 8) + 128);
                    vu[index + 1] = (byte) ((-38 * r - 74 * gr + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        return new byte[][]{y, vu};
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
