/*
 * Carries one frame's request and result. The caller may set request fields and a settings map,
 * and TextRenderer.getFrame fills bufferWidth, bufferHeight, bufferSize and buffer. Like the init
 * param, it can be built by reflection through invoke "create" from name/value pairs starting at
 * index 2.
 */
package com.dranoto.dsg.text;

import java.nio.ByteBuffer;

public class TextRendererFrameParam {
    public int effectType;
    public int time;
    public int bufferSize;
    public int reguestWidth;
    public int reguestHeight;
    public int bufferWidth;
    public int bufferHeight;
    public float requestTimeFactor;
    public ByteBuffer buffer;
    /**
     * Null means getFrame uses the map that was given to init.
     */
    public Object renderParam;
    public float nextNewFrameTimeFactor;

    public static Object invoke(Object[] params) {
        if (params[1].equals("create")) {
            return create(params);
        }
        return null;
    }

    private static TextRendererFrameParam create(Object[] params) {
        return new TextRendererFrameParam(params);
    }

    public TextRendererFrameParam(Object[] params) {
        for (int i=2;i<params.length;i++) {
            try {
                // The value type must fit the field, e.g. an Integer for an int field. A mismatch
                // is printed and the pair is skipped.
                getClass().getField((String) params[i]).set(this,params[++i]);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public TextRendererFrameParam() {
    }
}
