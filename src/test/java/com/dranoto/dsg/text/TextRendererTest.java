/*
 * Drives the text renderer through its reflective invoke calls, where the first array element is
 * the target and the second the method name. A renderer is created, initialised with a parameter
 * map, then asked for frames of a given time and a 640 by 360 size. Returned frames carry pixel
 * buffers, which countPixels copies into a bitmap to count pixels near a colour. The tests cover
 * an XML caption with a fade-in drawn by the custom renderer, the timing around that fade, and a
 * renderer object in the map winning over a class name. They also cover the default layout used
 * when no custom renderer is given.
 */
package com.dranoto.dsg.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.dsg.text.custom.MultiMediaCustomTextRenderer;
import com.dranoto.dsg.text.custom.animation.FadeInAnimation;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.seqment.TextSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextRendererTest {

    /**
     * The caption spans 0–1000 and holds one opaque red segment, "Hi", whose fade-in covers 0–100;
     * the tests render it at times 0, 50 and 500.
     */
    private static final String CAPTION =
            "<seqment>"
            + "<interval start=\"0\" end=\"1000\"/>"
            + "<textSegment text=\"Hi\" colorHex=\"ffff0000\">"
            + "<interval start=\"0\" end=\"1000\"/>"
            + "<animation type=\"FadeInAnimation\"><interval start=\"0\" end=\"100\"/></animation>"
            + "</textSegment>"
            + "</seqment>";

    /** The native engine's calls: create, init with the render map, then one frame. */
    private static TextRendererFrameParam renderFrame(Map<String, Object> renderParam, int time) {
        // A null target with "create" yields a new renderer, which then becomes the target of
        // "init".
        Object renderer = TextRenderer.invoke(new Object[]{null, "create"});
        TextRenderer.invoke(new Object[]{renderer, "init", renderParam});
        return renderFrame(renderer, time);
    }

    private static TextRendererFrameParam renderFrame(Object renderer, int time) {
        // Arguments after the method name are key and value pairs; each frame is made fresh, so no
        // frame state carries over between calls.
        TextRendererFrameParam param = (TextRendererFrameParam) TextRendererFrameParam.invoke(
                new Object[]{null, "create", "time", time, "reguestWidth", 640, "reguestHeight", 360});
        return (TextRendererFrameParam) TextRenderer.invoke(new Object[]{renderer, "getFrame", param});
    }

    private static MultiMediaCustomTextRenderer captionRenderer() {
        Seqment caption = Seqment.loadSeqment(new ByteArrayInputStream(CAPTION.getBytes(StandardCharsets.UTF_8)));
        MultiMediaCustomTextRenderer renderer = new MultiMediaCustomTextRenderer();
        renderer.setSeqments(Collections.singletonList(caption));
        return renderer;
    }

    /** Pixels of the frame close to the given opaque colour, read back through a bitmap. */
    private static int countPixels(TextRendererFrameParam frame, int color) {
        Bitmap bitmap = Bitmap.createBitmap(frame.bufferWidth, frame.bufferHeight, Bitmap.Config.ARGB_8888);
        // duplicate shares the pixels but has its own position, so rewinding it to 0 for the copy
        // leaves the frame's buffer position untouched.
        ByteBuffer buffer = frame.buffer.duplicate();
        buffer.position(0);
        bitmap.copyPixelsFromBuffer(buffer);
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts when it is nearly opaque and each channel is within 60 of the
                // target colour, so edge pixels that are partly blended still count.
                if (Color.alpha(pixel) > 200 && Math.abs(Color.red(pixel) - Color.red(color)) < 60
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void customRendererDrawsTheXmlCaption() {
        Seqment caption = Seqment.loadSeqment(new ByteArrayInputStream(CAPTION.getBytes(StandardCharsets.UTF_8)));
        Seqment text = caption.getSeqments().get(0);
        // The parsed tree has the text segment as its first child, carrying the FadeInAnimation
        // that ends at 100 as written in CAPTION.
        assertTrue(text instanceof TextSegment);
        assertTrue(text.getAnimations().get(0) instanceof FadeInAnimation);
        assertEquals(100, text.getAnimations().get(0).getInterval().getEnd());

        Map<String, Object> renderParam = new HashMap<>();
        // Under this key the map carries a ready renderer instance rather than a class name.
        renderParam.put("key.text.custom.renderer.object", captionRenderer());
        TextRendererFrameParam frame = renderFrame(renderParam, 500);

        assertEquals(640, frame.bufferWidth);
        assertEquals(360, frame.bufferHeight);
        // Four bytes per pixel: 640 × 360 × 4 = 921600 bytes.
        assertEquals(640 * 360 * 4, frame.bufferSize);
        // At time 500 the fade over 0–100 is over, so the red text must be drawn.
        assertTrue(countPixels(frame, Color.RED) > 100);
        // The renderer steps the caller's time on for the next frame.
        assertEquals(510, frame.time);
    }

    @Test
    public void fadeInAnimationDrawsInPlaceOfTheCaptionAtItsStart() {
        Map<String, Object> renderParam = new HashMap<>();
        renderParam.put("key.text.custom.renderer.object", captionRenderer());
        TextRendererFrameParam frame = renderFrame(renderParam, 0);
        // At time 0 the fade-in has just begun, so no pixel is close to opaque red.
        assertEquals(0, countPixels(frame, Color.RED));
    }

    @Test
    public void afterTheFadeTheCaptionIsOpaqueWhateverFrameCameBefore() {
        Map<String, Object> renderParam = new HashMap<>();
        renderParam.put("key.text.custom.renderer.object", captionRenderer());
        int opaque = countPixels(renderFrame(renderParam, 500), Color.RED);
        assertTrue(opaque > 100);

        // A new renderer goes into the map so this sequence starts without the first one's state.
        // A mid-fade frame at 50 is drawn first, then the frame at 500 must match the first count
        // exactly.
        renderParam.put("key.text.custom.renderer.object", captionRenderer());
        Object renderer = TextRenderer.invoke(new Object[]{null, "create"});
        TextRenderer.invoke(new Object[]{renderer, "init", renderParam});
        renderFrame(renderer, 50);
        assertEquals(opaque, countPixels(renderFrame(renderer, 500), Color.RED));
    }

    @Test
    public void rendererGivenAsObjectWinsOverTheNamedClass() {
        Map<String, Object> renderParam = new HashMap<>();
        renderParam.put("key.text.custom.renderer.class", MultiMediaCustomTextRenderer.class.getName());
        // This anonymous renderer marks its frames with width 7, so the result shows which of the
        // two renderers answered.
        renderParam.put("key.text.custom.renderer.object", new CustomTextRenderer() {
            @Override
            public void init(Map<String, Object> param) {
            }

            @Override
            public TextRendererFrameParam getFrame(TextRendererFrameParam param) {
                param.bufferWidth = 7;
                return param;
            }

            @Override
            public void close() {
            }
        });
        assertEquals(7, renderFrame(renderParam, 0).bufferWidth);
    }

    @Test
    public void withoutCustomRendererTheTextIsLaidOutOnAFixedWidth() {
        Map<String, Object> renderParam = new HashMap<>();
        // Only text and colour are given, with no custom renderer; the frame still comes back 1280
        // wide although 640 was requested.
        renderParam.put("key.text", "Hello");
        renderParam.put("key.text.color", Color.GREEN);
        TextRendererFrameParam frame = renderFrame(renderParam, 0);

        assertEquals(1280, frame.bufferWidth);
        assertTrue(frame.bufferHeight > 0);
        assertTrue(countPixels(frame, Color.GREEN) > 100);
    }
}
