/*
 * Reports mixing progress as a float, then completion, to the app.
 */
package com.welnolor.aos.encode;

public interface AudioMixerAppCallBack {
	void onProgressUpdate(float progress);

	void onCompeleted();
}
