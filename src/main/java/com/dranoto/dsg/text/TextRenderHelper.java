/*
 * Draws the text described by a key/value map onto a canvas. StaticLayout wraps the text at the
 * canvas width. It starts from white, 72px and left alignment, then lets map entries override
 * colour, size, font and horizontal alignment. A second bit field moves the block to the bottom or
 * middle. setRenderParam keeps the caller's map without copying it, so changes made to it later
 * show up on the next draw.
 */
package com.dranoto.dsg.text;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.HashMap;
import java.util.Map;

public class TextRenderHelper  implements TextRendererConstant {
    private static final String TAG = TextRenderHelper.class.getName();
    /**
     * Never null: it starts empty and setRenderParam swaps null for a new empty map.
     */
    private Map<String, Object> renderParam = new HashMap<>();

    public TextRenderHelper() {
    }

    public void draw(Canvas canvas) {
        String exception = "No Text Value or empty text (key.text) set";
        if (exception.length() == 0) {
            return;
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(72);
        // The width serves both as the base for ratio-based text size and as the wrap width of the
        // layout.
        float canvasWidth = canvas.getWidth();

        Object textColorObj = renderParam.get("key.text.color");
        if (textColorObj != null) {
            int textColor = (Integer) textColorObj;
            textPaint.setColor(textColor);
        }

        // If no key.text entry is set, the fallback message is drawn instead of nothing.
        CharSequence text = (CharSequence) renderParam.get("key.text");
        if (text == null) {
            text = exception;
        }
        int length = text.length();

        Alignment textAlignment = Alignment.ALIGN_NORMAL;
        Object textAlignmentObj = renderParam.get("key.text.alignment");
        if (textAlignmentObj != null) {
            int textAlignmentInt = (Integer) textAlignmentObj;
            // Bit 4 selects opposite alignment and bit 0x10 selects center. Center is tested
            // second, so it wins when both are set: 0x14 gives center.
            if ((textAlignmentInt & 4) == 4) {
                textAlignment = Alignment.ALIGN_OPPOSITE;
            }

            if ((textAlignmentInt & 0x10) == 0x10) {
                textAlignment = Alignment.ALIGN_CENTER;
            }
        }

        // The ratio scales by canvas width, e.g. 0.05 on a 1280-wide canvas gives 64px. Negative
        // values are skipped, which is how the -1 written by TextRenderParamMap turns one size key
        // off.
        Object textFontSizeRatioObj = renderParam.get("key.text.size.ratio");
        if (textFontSizeRatioObj != null) {
            float textFontSizeRatio = (Float) textFontSizeRatioObj;
            if (textFontSizeRatio >= 0) {
                textPaint.setTextSize(textFontSizeRatio * canvasWidth);
            }
        }

        // Applied after the ratio, so if both sizes are non-negative the pixel size wins. The
        // value must be boxed as Float, or the cast throws ClassCastException.
        Object textFontSizePixelObj = renderParam.get("key.text.size.pixel");
        if (textFontSizePixelObj != null) {
            float textFontSizePixel = (Float) textFontSizePixelObj;
            if (textFontSizePixel >= 0) {
                textPaint.setTextSize(textFontSizePixel);
            }
        }

        Object textFontObj = renderParam.get("key.text.font");
        if (textFontObj != null) {
            Typeface typeface = (Typeface) textFontObj;
            textPaint.setTypeface(typeface);
        }

        // Line spacing multiplier 1, extra spacing 0 and no font padding, so the layout height is
        // just the stacked line heights.
        StaticLayout textLayout = new StaticLayout(text, 0, length, textPaint, (int) canvasWidth, textAlignment, 1.0f, 1.0f, false, null, 0);
        int textLayoutHeight = textLayout.getHeight();
        // save/restore keeps the translation below from leaking into later drawing on the caller's
        // canvas.
        canvas.save();
        Object textLayoutAlignmentObj = renderParam.get("key.text.layout.alignment");
        if (textLayoutAlignmentObj != null) {
            int textLayoutAlignment = (Integer) textLayoutAlignmentObj;
            // Bit 8 puts the block at the bottom: top = canvasHeight - layoutHeight, e.g. 720 -
            // 144 = 576. Text taller than the canvas gives a negative offset and is shifted
            // upward.
            if ((textLayoutAlignment & 8) == 8) {
                float textLayoutTop = canvas.getHeight() - textLayoutHeight;
                canvas.translate(0, textLayoutTop);
            }

            // Bit 0x20 centers the block using integer division before conversion, e.g. (721 -
            // 144) / 2 = 288. If both bits are set, the two translations add up.
            if ((textLayoutAlignment & 0x20) == 0x20) {
                float textLayoutTop = (canvas.getHeight() - textLayoutHeight) / 2;
                canvas.translate(0, textLayoutTop);
            }
        }
        textLayout.draw(canvas);
        canvas.restore();
    }

    public void setRenderParam(Map<String, Object> param) {
        if (param == null) {
            this.renderParam = new HashMap<String, Object>();
        } else {
            this.renderParam = param;
        }
    }
}
