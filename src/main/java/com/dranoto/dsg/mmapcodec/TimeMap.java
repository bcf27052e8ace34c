/*
 * Optionally replaces timestamps with evenly spaced synthetic ones and remembers the real value
 * for each. When disabled, both calls return their input unchanged.
 */
package com.dranoto.dsg.mmapcodec;

import java.util.HashMap;
import java.util.Map;

public class TimeMap {
	private static final long USEC = 1000000000L;
	private static final long USEC_OVER_FRAME_RATE = 33333334L;
	private static final int FRAME_RATE = 30;

	private long frameCount = 0;
	private Map<Long, Long> timeMap = new HashMap<Long, Long>();
	private boolean enable;

	public void clear(){
		frameCount = 0;
		timeMap.clear();
	}

	synchronized public long pushTime(long timeUs) {
		if (enable){
			// Each push yields frameCount times 33,333,334. For example, the third push returns
			// 66,666,668.
			long ret = (frameCount++) * USEC_OVER_FRAME_RATE;
			timeMap.put(ret ,timeUs);
			return ret;
		}else return timeUs;
	}

	public long getTime(long timeNs){
		if (enable){
			return timeMap.get(timeNs);
		}
		else return timeNs;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
