/*
 * Turns text settings into a raw RGBA pixel buffer for each frame. invoke is a string-command
 * dispatcher: "create" makes a renderer, and "init", "getFrame" and "close" act on the renderer in
 * params[0], with their argument in params[2]. init stores the settings map and may install a
 * custom renderer, either by class name or as a ready object. Once installed, getFrame and close
 * defer to it completely. Otherwise getFrame lays out the text 1280px wide, draws it into an
 * ARGB_8888 bitmap and copies that into a new direct buffer. init has to run before a getFrame
 * whose frame param has no map of its own.
 */
package com.dranoto.dsg.text;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;

public class TextRenderer implements TextRendererConstant {
    private static final String TAG = TextRenderer.class.getName();
    /**
     * Null until init runs. getFrame falls back to its renderParam when the frame carries no map.
     */
    private TextRendereInitParam rendereInitParam;
    private CustomTextRenderer customTextRenderer;

    public TextRenderer() {

    }

    public static Object invoke(Object[] params) {
        // "close" and any unknown command return null.
        Log.i(TAG, "::invoke:"+params[1]);
        if (params[1].equals("create")) {
            return new TextRenderer();
        } else if (params[1].equals("init")) {
            return ((TextRenderer)params[0]).init((Map<String,Object>)params[2]);
        } else if (params[1].equals("close")) {
            ((TextRenderer)params[0]).close();
        } else if (params[1].equals("getFrame")) {
            return ((TextRenderer)params[0]).getFrame((TextRendererFrameParam)params[2]);
        }
        return null;
    }

    private void close() {
        if (customTextRenderer != null) {
            customTextRenderer.close();
        }
    }

    public TextRendereInitParam init(Map<String,Object> renderParam) {
        // Logs the previous init param, which is null on the first call.
        Log.i(TAG, String.format("TextRenderer::init: %s",rendereInitParam));
        rendereInitParam = new TextRendereInitParam();
        rendereInitParam.renderParam = renderParam;
        // The named class needs an accessible no-argument constructor. Lookup or creation failures
        // are printed and leave customTextRenderer unchanged. A class that does not implement
        // CustomTextRenderer throws ClassCastException out of init.
        String renderClass = (String) renderParam.get("key.text.custom.renderer.class");
        if (renderClass != null) {
            try {
                customTextRenderer = (CustomTextRenderer) Class.forName(renderClass).newInstance();
                customTextRenderer.init(renderParam);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Checked after the class name, so a supplied object replaces any instance made from the
        // class. Both get init called on them.
        Object renderer = renderParam.get("key.text.custom.renderer.object");
        if (renderer != null) {
            customTextRenderer = (CustomTextRenderer) renderer;
            customTextRenderer.init(renderParam);
        }

        return rendereInitParam;
    }

    public TextRendererFrameParam getFrame(TextRendererFrameParam param) {
        if (customTextRenderer != null) {
            // The delegate's result is returned as it is, and none of the built-in drawing below
            // runs.
            return customTextRenderer.getFrame(param);
        }
        // A map on the frame takes precedence over the one given to init.
        Map<String,Object> renderParam = (Map<String, Object>) param.renderParam;
        if (renderParam == null) {
            renderParam = (Map<String, Object>) rendereInitParam.renderParam;
        }

        String exception = "No Text Value or empty text (key.text) set";
        if (exception.length() == 0) {
            return param;
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        Object textColorObj = renderParam.get("key.text.color");
        if (textColorObj != null) {
            int textColor = (Integer) textColorObj;
            textPaint.setColor(textColor);
        }

        // Size is fixed at 72px here. The size, font and layout-alignment keys used by
        // TextRenderHelper are not read.
        textPaint.setTextSize(72);
        Alignment textAlignment = Alignment.ALIGN_NORMAL;
        Object textAlignmentObj = renderParam.get("key.text.alignment");
        if (textAlignmentObj != null) {
            int textAlignmentInt = (Integer) textAlignmentObj;
            if ((textAlignmentInt & 4) == 4) {
                textAlignment = Alignment.ALIGN_OPPOSITE;
            }

            if ((textAlignmentInt & 0x10) == 0x10) {
                textAlignment = Alignment.ALIGN_CENTER;
            }
        }
        CharSequence text = (CharSequence) renderParam.get("key.text");
        if (text == null) {
            text = exception;
        }
        int length = text.length();

        // The wrap width is fixed at 1280 whatever reguestWidth asks for, and the bitmap height
        // follows the wrapped layout.
        StaticLayout offscreenTextLayout = new StaticLayout(text, 0, length, textPaint,
                1280, textAlignment, 1.0f, 1.0f, false, null, 0);
        int textLayoutHeight = offscreenTextLayout.getHeight();
        Bitmap overlayBitmap = Bitmap.createBitmap(1280, textLayoutHeight, Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(overlayBitmap);
        offscreenTextLayout.draw(drawCanvas);
        param.bufferWidth=1280;
        param.bufferHeight=textLayoutHeight;
        // Four bytes per ARGB_8888 pixel, e.g. 1280 × 100 rows = 512000 bytes.
        param.bufferSize = param.bufferWidth*param.bufferHeight*4;
        param.buffer=ByteBuffer.allocateDirect(param.bufferSize);
        // copyPixelsToBuffer advances the buffer position to its end, so a reader must rewind or
        // use absolute reads.
        overlayBitmap.copyPixelsToBuffer(param.buffer);
        // Frees the bitmap once copied, leaving the direct buffer as the only copy of the pixels.
        overlayBitmap.recycle();
        return param;
    }
}
