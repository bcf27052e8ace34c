/*
 * Static bridging helpers: invoke calls a static invoke(Object[]) by reflection on a class picked
 * from the array's first element, and javaClass maps short names to Class objects. The javaObject
 * methods box primitives and the get*Value methods unbox them. getIntValue also turns enums into
 * ordinals and booleans into 1 or 0. setLogPriorityLevel forwards a level to a native method.
 */
package com.dranoto.util;

import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.dsg.mmapcodec.Codec;
import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;
import com.dranoto.dsg.mmapcodec.CustomImageDecoder;
import com.dranoto.dsg.mmaputils.Timer;
import com.dranoto.dsg.text.TextRendereInitParam;
import com.dranoto.dsg.text.TextRenderer;
import com.dranoto.dsg.text.TextRendererFrameParam;
import com.dranoto.dsg.videothumb.ThumbGeneretor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JNIUtil {

	/**
	 * Message priority codes, ordered from 0 for errors to 4 for general output.
	 */
	public final static int DRANOTO_MSG_ERROR = 0;
	public final static int DRANOTO_MSG_WARNING = 1;
	public final static int DRANOTO_MSG_STATS = 2;
	public final static int DRANOTO_MSG_INFO = 3;
	public final static int DRANOTO_MSG_GENERAL = 4;

	private final static String TAG = JNIUtil.class.getName();

	// Calls the static "invoke(Object[])" of the class given (or the class of the object given) in obj[0].
	public static Object invoke(Object obj[]) {

		Object ret = null;

		// An array with fewer than two elements returns null without reflection, so obj[0] is only
		// read when present.
		if (obj == null || obj.length < 2) {
			ret = null;
		} else {

			Class<?> classObj;
			// A Class in obj[0] selects that class directly, and any other object selects its
			// runtime class, so a null obj[0] throws from getClass.
			if (obj[0] instanceof Class) {
				classObj = (Class) obj[0];
			} else {
				classObj = obj[0].getClass();
			}
			try {
				Method m = classObj.getMethod("invoke", Object[].class);
				// The receiver is null because the method must be static. The cast to Object
				// passes the whole array, selector included, as one argument instead of spreading
				// it as varargs. Any reflection failure is printed and null is returned.
				ret = m.invoke(null, (Object) obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

		}
		return ret;
	}

	public static Class javaClass(String className) {

		// Matching is exact and case-sensitive, and any name not listed returns null.
		if (className.equals("CodecInitParams")) {
			return CodecInitParams.class;

		} else if (className.equals("Codec")) {
			return Codec.class;
		} else if (className.equals("CodecFrameParams")) {
			return CodecFrameParams.class;
		} else if (className.equals("ThumbGeneretor")) {
			return ThumbGeneretor.class;
		} else if (className.equals("StreamInfo")) {
			return StreamInfo.class;
		} else if (className.equals("Timer")) {
			return Timer.class;
		} else if (className.equals("TextRenderer")) {
			return TextRenderer.class;
		} else if (className.equals("TextRendereInitParam")) {
			return TextRendereInitParam.class;
		} else if (className.equals("TextRendererFrameParam")) {
			return TextRendererFrameParam.class;
		} else if (className.equals("TwoJPEG")) {
			return CustomImageDecoder.class;
		}
		return null;
	}

	public static Object javaObject(int value) {
		return value;
	}

	public static Object javaObject(float value) {
		return value;
	}

	public static Object javaObject(long value) {
		return value;
	}

	public static Object javaObject(double value) {
		return value;
	}

	public static long getLongValue(Object obj) {
		// Throws ClassCastException unless obj is a Long; a null obj throws NullPointerException
		// on unboxing.
		return (Long) obj;
	}

	public static float getFloatValue(Object obj) {
		return (Float) obj;
	}

	public static int getIntValue(Object obj) {

		// Null gives 0, an enum gives its ordinal, and a Boolean gives 1 or 0; anything else must
		// be an Integer or the cast throws. For example, an enum's third constant yields 2.
		int value = 0;

		if (obj == null) {
			value = 0;
		} else if (obj instanceof Enum<?>) {
			value = ((Enum<?>) obj).ordinal();
		} else if (obj instanceof Boolean) {
			if ((Boolean) obj == true) {
				value = 1;
			} else {
				value = 0;
			}
		} else {
			value = (Integer) obj;
		}
		return value;
	}

	public static void setLogPriorityLevel(int level) {
		nativeSetLogPriorityLevel(level);
	}

	private static native void nativeSetLogPriorityLevel(int level);

}
