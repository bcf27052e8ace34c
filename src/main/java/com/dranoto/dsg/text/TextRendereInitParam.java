/*
 * A holder of public fields that can be built by reflection from an Object array. invoke acts only
 * on the command "create" in params[1] and returns null for any other command. The constructor
 * reads name/value pairs starting at index 2 and sets each named public field. TextRenderer.init
 * instead uses the no-argument constructor and fills only renderParam.
 */
package com.dranoto.dsg.text;

import java.nio.ByteBuffer;

public class TextRendereInitParam {
    public final static int EFFECT_TYPE_SINGLE_BUFFER=1;
    public final static int EFFECT_TYPE_TYPE_WRITER=2;

    public int bufferSize;
    public int reguestWidth;
    public int reguestHeight;
    public int bufferWidth;
    public int bufferHeight;
    public float requestTimeFactor;
    public ByteBuffer buffer;
    public Object renderParam;
    public float nextNewFrameTimeFactor;
    public int effectType;

    public static Object invoke(Object[] params) {
        // params[1] must be non-null. params[0] is not read here.
        if (params[1].equals("create")) {
            return create(params);
        }
        return null;
    }

    private static TextRendereInitParam create(Object[] params) {
        return new TextRendereInitParam(params);
    }

    public TextRendereInitParam(Object[] params) {
        // i points at a field name, ++i takes its value, and the loop's i++ moves on to the next
        // name. For example, {x, "create", "bufferWidth", 1280} sets bufferWidth to 1280. The
        // entries after index 2 must come in pairs. An unknown name or a value of the wrong type
        // is printed and skipped.
        for (int i=2;i<params.length;i++) {
            try {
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

    public TextRendereInitParam() {
    }
}
