/*
 * Package-private holder pairing an audio frame's bytes with its timeUs value.
 */
package com.dranoto.dsg.mmap.api.smp;

class SlowMotionPlayerAudioFrameParam {
	byte[] buffer;
	long timeUs;
}
