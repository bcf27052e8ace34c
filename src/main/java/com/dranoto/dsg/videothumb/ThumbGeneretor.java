/*
 * Defines the contract for thumbnail generators, plus static entry points that create, query and
 * release one. init builds an MpegFrameGeneretor for the given path, and invoke routes a
 * name-keyed argument array to the matching static method.
 */
package com.dranoto.dsg.videothumb;

import android.util.Log;

import java.nio.ByteBuffer;

public abstract class ThumbGeneretor {
    private static final String TAG = "com.dranoto.dsg.videothumb.ThumbGeneretor";
	
	public static ThumbGeneretor init(String filePath)
	{
		MpegFrameGeneretor generetor = new MpegFrameGeneretor();
		
		generetor.initGeneretor(filePath);
		
		return generetor;
	}
	
	public static void unInit(ThumbGeneretor generetor)
	{
		generetor.unInit();
	}
	
	public static int getThumb(ThumbGeneretor generetor,long time,ByteBuffer bits)
	{
		return generetor.getThumb(time,bits);
	}
	
	
    public abstract void initGeneretor(String filePath);
	
	public abstract void unInit();
	
	public abstract int getThumb(long time,ByteBuffer bits);

	// dispatches a call by method name: objs[0] = instance, objs[1] = method name, objs[2..] = arguments
	public static Object invoke(Object[] objs) {
		Log.i(TAG, "::invoke:" + objs[1]);

		if (objs[1].equals("init")) {
			return init((String) objs[2]);
		} else if (objs[1].equals("unInit")) {
			unInit((ThumbGeneretor)objs[0]);
			return null;
		} else if (objs[1].equals("getThumb")) {
			// objs[2] must be a boxed Long and objs[3] a ByteBuffer, or the casts throw
			// ClassCastException.
			return getThumb((ThumbGeneretor)objs[0], (Long)objs[2], (ByteBuffer)objs[3]);
		}

		// Unrecognized method names fall through and return null.
		return null;
	}
	
}
