/*
 * A HashMap with setters that write the keys TextRenderHelper.draw reads, so it can be passed
 * straight to setRenderParam. The size setters keep pixel and ratio sizes exclusive. The alignment
 * setters return void, so they end a chain.
 */
package com.dranoto.dsg.text;

import android.graphics.Typeface;

import java.util.HashMap;

public class TextRenderParamMap extends HashMap<String, Object> implements TextRendererConstant {
    private static final long serialVersionUID = 1L;

    public TextRenderParamMap() {
        super();
    }

    public TextRenderParamMap setTextColor(int textColor) {
        put("key.text.color", textColor);
        return this;
    }


    public TextRenderParamMap setTextSizePixel(float textFontSizePixel) {
        put("key.text.size.pixel", textFontSizePixel);
        // -1 marks the ratio as unused, because draw ignores negative sizes.
        put("key.text.size.ratio", -1f);
        return this;
    }

    public TextRenderParamMap setTextSizeRatio(float textSizeRatio) {
        put("key.text.size.ratio", textSizeRatio);
        // -1 turns off any pixel size set earlier, so the most recently called size setter
        // decides.
        put("key.text.size.pixel", -1f);
        return this;
    }

    public TextRenderParamMap setTextFont(Typeface textFont) {
        put("key.text.font", textFont);
        return this;
    }

    public void setTextAlignment(int textAlignment) {
        put("key.text.alignment", textAlignment);
    }

    public void setTextLayoutAlignment(int textLayoutAlignment) {
        put("key.text.layout.alignment", textLayoutAlignment);
    }
}
