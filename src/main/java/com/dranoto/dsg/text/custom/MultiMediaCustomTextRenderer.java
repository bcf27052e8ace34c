/*
 * Renders one fixed-size, transparent ARGB frame per call. Each segment whose interval contains
 * the requested time draws onto a shared canvas, and the pixels are then copied into a direct
 * buffer that is handed back through the frame parameter. init must run before getFrame to create
 * the bitmap, canvas and buffer, and close releases them. The BitmapCollection shares the frame
 * size with the segments and loads the resources they list. Changing the aspect ratio recomputes
 * only the height.
 */
package com.dranoto.dsg.text.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.CustomTextRenderer;
import com.dranoto.dsg.text.TextRendererFrameParam;
import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.Seqment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiMediaCustomTextRenderer implements CustomTextRenderer {
    private static final String TAG = MultiMediaCustomTextRenderer.class.getSimpleName();
    private static final String VERSION = "20170419_0530PM";
    private static final boolean PRINT_GUIDE = false;
    private static final boolean SAVE_FRAMES = false;

    /**
     * Created by init and released by close; getFrame uses all three, so init must be called
     * first.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private ByteBuffer buffer;
    private List<Seqment> seqments = new ArrayList<>();
    private float outputAspectRatio = 16.0f / 9;
    private static final int WIDTH = 640;
    private int width = WIDTH;
    /**
     * Height is width divided by the aspect ratio, truncated to int: 640 / (16/9) gives 360, and a
     * ratio of 4/3 would give 480.
     */
    private int height = (int) (WIDTH / outputAspectRatio);
    /**
     * Shares the frame size with the segments' drawing and holds the loaded sources.
     */
    private BitmapCollection bitmapCollection = new BitmapCollection(width, height);

    public MultiMediaCustomTextRenderer() {
        Log.d(TAG, "MultiMediaCustomTextRenderer: " + VERSION);
    }

    @Override
    public void close() {
        // Detaches the bitmap from the canvas before the bitmap is recycled; like the steps below,
        // this assumes init has run, or the null fields throw.
        canvas.setBitmap(null);
        canvas = null;
        bitmap.recycle();
        bitmap = null;
        buffer.clear();
        buffer = null;
        clearSources();
        bitmapCollection = null;
    }


    @Override
    public TextRendererFrameParam getFrame(TextRendererFrameParam textRendererFrameParam) {
        long begin = System.currentTimeMillis();
        Log.i(TAG, String.format("::getFrame: %d %d %f %d",
                textRendererFrameParam.reguestWidth,
                textRendererFrameParam.reguestHeight,
                textRendererFrameParam.requestTimeFactor,
                textRendererFrameParam.time
        ));

        // Clears to fully transparent so marks from the previous frame do not remain under the new
        // one.
        bitmap.eraseColor(0x00000000);
        for (Seqment segment : seqments) {
            // Only segments whose interval contains the requested time draw, and each gets the
            // full parent opacity 1.0.
            if (segment.getInterval().contains(textRendererFrameParam.time)) {
                segment.onDraw(bitmapCollection, textRendererFrameParam.time, canvas, 1.0f);
            }
        }
        textRendererFrameParam.bufferSize = bitmap.getByteCount();
        textRendererFrameParam.buffer = buffer;
        textRendererFrameParam.bufferWidth = width;
        textRendererFrameParam.bufferHeight = height;
        // The returned param carries a time 10 units past the one just rendered.
        textRendererFrameParam.time += 10;
        // copyPixelsToBuffer writes from the buffer's current position and advances it, so
        // rewinding lets each frame overwrite the same bytes from the start.
        buffer.position(0);
        bitmap.copyPixelsToBuffer(textRendererFrameParam.buffer);
        long end = System.currentTimeMillis();
        Log.i(TAG, String.format("::getFrame: %d", end - begin));
        return textRendererFrameParam;
    }

    @Override
    public void init(Map<String, Object> map) {
        Log.i(TAG, String.format("::init: ", ""));
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // The direct buffer matches the bitmap's size exactly: 640 x 360 x 4 bytes = 921600 at the
        // default ratio.
        buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmapCollection.init();
    }

    public List<Seqment> getSeqments() {
        return seqments;
    }

    public void setSeqments(List<Seqment> seqments) {
        this.seqments = seqments;
    }

    public List<String> getSourcePaths() {
        return bitmapCollection.getSourcePaths();
    }

    /**
     * Collects resource ids from every current segment, duplicates included, so call this after
     * setSeqments for the collection to load what those segments need.
     */
    public void loadSources(String sourceRoot) {
        List<String> resourceIdList = new ArrayList<String>();
        for (Seqment seqment : seqments) {
            resourceIdList.addAll(seqment.getResourceIdList());
        }
        bitmapCollection.loadSources(sourceRoot, resourceIdList);
    }

    public void clearSources() {
        bitmapCollection.clearSources();
    }

    /**
     * Shared by all instances and configured once when the class loads.
     */
    private static final Paint PAINT = new Paint();

    static {
        PAINT.setColor(0xff00ff00);
        PAINT.setStrokeWidth(5.0f);
        PAINT.setTextSize(48);
    }

    public float getOutputAspectRatio() {
        return outputAspectRatio;
    }

    public void setOutputAspectRatio(float outputAspectRatio) {
        this.outputAspectRatio = outputAspectRatio;
        // Width stays 640; only the height is recomputed and passed on to the collection.
        height = (int) (WIDTH / outputAspectRatio);
        bitmapCollection.setHeight(height);
    }

    public List<String> getResourcePaths() {
        return bitmapCollection.getResourcePaths();
    }

    public Map getTextMap() {
        return bitmapCollection.getTextMap();
    }

    public List<String> getFontFilePathList() {
        return bitmapCollection.getFontFilePathList();
    }

    public Map<String, BitmapCollection.SourceDescription> getSourceDescriptionMap() {
        return bitmapCollection.getSourceDescriptionMap();
    }
}
