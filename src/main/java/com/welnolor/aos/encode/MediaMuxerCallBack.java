/*
 * Receives the muxer's result string, SUCCESS or STOPED, and progress values.
 */
package com.welnolor.aos.encode;

public interface MediaMuxerCallBack {
	String SUCCESS = "SUCCESS";
	String STOPED = "STOPED";

	public void onCompleted(String result);

	public void onProgressUpdate(Object... progresses);
}
