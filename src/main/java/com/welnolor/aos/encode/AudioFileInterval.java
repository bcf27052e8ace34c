/*
 * Holds an audio file path together with a start time and an end time stored as longs. Each setter
 * returns this so calls can chain, and toString prints all three fields.
 */
package com.welnolor.aos.encode;

public class AudioFileInterval {
	private String audioFile;
	private long startTimeUs;
	private long endTimeUs;

	public String getAudioFile() {
		return audioFile;
	}

	public AudioFileInterval setAudioFile(String audioFile) {
		this.audioFile = audioFile;
		return this;
	}

	public long getStartTimeUs() {
		return startTimeUs;
	}

	public AudioFileInterval setStartTimeUs(long startTimeUs) {
		this.startTimeUs = startTimeUs;
		return this;
	}

	public long getEndTimeUs() {
		return endTimeUs;
	}

	public AudioFileInterval setEndTimeUs(long endTimeUs) {
		this.endTimeUs = endTimeUs;
		return this;
	}

	@Override
	public String toString() {
		return "AudioFileInterval [audioFile=" + audioFile + ", startTimeUs="
				+ startTimeUs + ", endTimeUs=" + endTimeUs + "]";
	}
}
