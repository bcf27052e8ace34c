/*
 * Mixes 16-bit little-endian stereo PCM tracks into one stream. Tracks are fed either by callers
 * through addBuffer or by an MvAudioDecoder whose callback forwards decoded chunks. Each added
 * buffer is appended to its track and then posts a mixing pass, which takes the shortest pending
 * length among the tracks active at the current output time, sums their level-scaled samples,
 * hands the block to the callback and trims what was used. All track state is guarded by
 * synchronized(this), and prepare must come first because the mixing pass calls the callback.
 */
package com.welnolor.aos.audio.mixer;

import android.media.MediaCodec;

import com.dranoto.facemask.utils.Log;
import com.dranoto.dsg.mmap.api.os.util.ThreadFactory;
import com.welnolor.aos.decode.MvAudioDecoder;
import com.welnolor.aos.decode.MvAudioDecoderCallBack;
import com.welnolor.aos.encode.AudioMixerCallBack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AOSAudioMixer {
    private static final String TAG = AOSAudioMixer.class.getSimpleName();
    private AudioMixerCallBack callBack;
    private List<AudioTrack> audioTrackList = new ArrayList<>();
    /**
     * Output time in microseconds of the next mixed block; it decides which tracks are active and
     * only advances after a block is emitted.
     */
    private long timeFrameTimeUs = 0;
    /**
     * Static, so prepare on any instance changes the rate for every mixer. It converts byte counts
     * to time at 4 bytes per frame.
     */
    private static int SAMPLE_RATE = 22050;
    private boolean completed = false;
    /**
     * Base for start(int) and end(int), which measure microseconds elapsed since the last start()
     * call.
     */
    private long startTimeNs = 0;

    public void prepare(int sampleRate, AudioMixerCallBack callBack) {
        this.callBack = callBack;
        SAMPLE_RATE = sampleRate;
    }

    public void start() {
        synchronized (this) {
            startTimeNs = System.nanoTime();
        }
    }

    public void start(int audioTrackIndex, long startTimeUs) {
        synchronized (this) {
            audioTrackList.get(audioTrackIndex).startUs = startTimeUs;
        }
    }

    public void start(int audioTrackIndex) {
        synchronized (this) {
            // Starts the track at the elapsed mixer clock; for example, 1.5 s after start() gives
            // startUs 1500000.
            audioTrackList.get(audioTrackIndex).startUs = (System.nanoTime() - startTimeNs) / 1000L;
        }
    }

    public void end(int audioTrackIndex, long endTimeUs) {
        synchronized (this) {
            audioTrackList.get(audioTrackIndex).endUs = endTimeUs;
        }
    }

    public long end(int audioTrackIndex) {
        synchronized (this) {
            audioTrackList.get(audioTrackIndex).endUs = (System.nanoTime() - startTimeNs) / 1000L;
            return audioTrackList.get(audioTrackIndex).endUs;
        }
    }

    public long currentTimeNs(){
        return System.nanoTime() - startTimeNs;
    }

    public int addTrack(float level) {
        synchronized (this) {
            AudioTrack audioTrack = new AudioTrack();
            audioTrack.level = level;
            audioTrackList.add(audioTrack);
            // indexOf finds this exact object, because AudioTrack keeps Object's equals, so the
            // result is the position it was just appended at.
            return audioTrackList.indexOf(audioTrack);
        }
    }

    public int addTrack(String path, long startTimeUs, float level, boolean looping) {
        synchronized (this) {
            // The track is created first so the decoder callback can look it up by index.
            final int addTrack = addTrack(level);
            final MvAudioDecoder mvAudioDecoder = new MvAudioDecoder();
            {
                mvAudioDecoder.prepare(path, looping, new MvAudioDecoderCallBack() {
                    private long durationUs;

                    @Override
                    public void onFrameAvaiable(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
                        // Adds the duration of the bytes just decoded at 4 bytes per frame. For
                        // example, 4096 bytes at 22050 Hz is 1024 frames, about 46439 µs after
                        // truncation to long, so current is this chunk's end time.
                        durationUs += bufferInfo.size * 1.0f / 4 / SAMPLE_RATE * 1000 * 1000;
                        AudioTrack at = audioTrackList.get(addTrack);
                        long current = at.startUs + durationUs;
                        // Flags exactly equal to end of stream only record the end time, and this
                        // buffer is not forwarded to addBuffer.
                        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            at.endUs = current;
                        } else {
                            // Once a track with a known end decodes past it, the end moves to this
                            // chunk's end, the chunk is still mixed, and the decoder is told to
                            // stop.
                            if(at.endUs >= 0 && current > at.endUs){
                                at.endUs = current;
                                addBuffer(addTrack, byteBuffer, bufferInfo);
                                mvAudioDecoder.onCompleted();
                                return;
                            }
                            addBuffer(addTrack, byteBuffer, bufferInfo);
                        }
                    }

                });
            }
            audioTrackList.get(addTrack).mvAudioDecoder = mvAudioDecoder;
            return addTrack;
        }
    }

    /**
     * Per-track state: pending PCM bytes not yet mixed, the gain, the active window in
     * microseconds (a negative endUs means open-ended), and the decoder feeding it when it comes
     * from a file.
     */
    private static class AudioTrack {
        private byte[] sampleBuffer;
        private boolean endOfFrameReached = false;
        private float level = 1.0f;
        private long startUs = 0;
        private long endUs = -1;
        private MvAudioDecoder mvAudioDecoder;


        /**
         * A null array marks end of stream. A first array is kept as given, and later ones are
         * appended by copying both parts into a new array.
         */
        private void push(byte[] sampleBuffer) {
            if (sampleBuffer == null) {
                Log.d(TAG, "push " + sampleBuffer + " " + Arrays.toString(Thread.currentThread().getStackTrace()));
                endOfFrameReached = true;
            } else {
                if (this.sampleBuffer == null) {
                    this.sampleBuffer = sampleBuffer;
                } else {
                    byte[] tmp = new byte[this.sampleBuffer.length + sampleBuffer.length];
                    System.arraycopy(this.sampleBuffer, 0, tmp, 0, this.sampleBuffer.length);
                    System.arraycopy(sampleBuffer, 0, tmp, this.sampleBuffer.length, sampleBuffer.length);
                    this.sampleBuffer = tmp;
                }
            }
        }

        public int getBufferLength() {
            if (sampleBuffer != null)
                return sampleBuffer.length;
            return 0;
        }


        /**
         * Same as push(byte[]), but copies only len bytes from off, so the caller's array is never
         * kept.
         */
        public void push(byte[] b, int off, int len) {
            if (b == null) {
                Log.d(TAG, "push " + b + " " + Arrays.toString(Thread.currentThread().getStackTrace()));
                endOfFrameReached = true;
            } else {
                if (sampleBuffer == null) {
                    sampleBuffer = new byte[len];
                    System.arraycopy(b, off, sampleBuffer, 0, sampleBuffer.length);
                } else {
                    byte[] tmp = new byte[sampleBuffer.length+ len];
                    System.arraycopy(sampleBuffer, 0, tmp, 0, sampleBuffer.length);
                    System.arraycopy(b, off, tmp, sampleBuffer.length, len);
                    sampleBuffer = tmp;
                }
            }
        }
    }

    public void addBuffer(final int audioTrackIndex, final ByteBuffer byteBuffer, final MediaCodec.BufferInfo bufferInfo) {
        if(completed)
            return;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
            == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            // Codec config data is not audio; ignore it.
            return;
        }

        synchronized (this) {

            AudioTrack audioTrack = audioTrackList.get(audioTrackIndex);
            // End of stream pushes null so the track is flagged as finished, and a pass is still
            // posted so completion can be detected.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                audioTrack.push(null);
                postOnAddBuffer();
                return;
            } else {
                byte[] b;
                // Copies exactly bufferInfo.size bytes starting at bufferInfo.offset.
                byteBuffer.position(bufferInfo.offset);
                b = new byte[bufferInfo.size];
                byteBuffer.get(b);
                audioTrack.push(b);
            }
        }
        // Posted outside the lock, so the mix runs later through ThreadFactory rather than inside
        // this call.
        postOnAddBuffer();
    }

    private void onAddBuffer() {
        if(completed)
            return;
        synchronized (this) {
            // A track is active when timeFrameTimeUs lies in [startUs, endUs], or from startUs on
            // when endUs is negative. The block length is the smallest pending length among active
            // tracks, so none runs short; for example, 6000 and 4096 pending bytes give 4096.
            int bufferLengthners = Integer.MAX_VALUE;
            boolean endReached = false;
            for (AudioTrack audioTrack : audioTrackList) {
                Log.d(TAG, "onAddBuffer ToBeCheck " + timeFrameTimeUs + " " + audioTrack.startUs + " " + audioTrack.endUs);
                if(timeFrameTimeUs < audioTrack.startUs)continue;
                if(audioTrack.endUs >= 0){
                    if(timeFrameTimeUs > audioTrack.endUs)continue;
                }
                int bufferLengthner = audioTrack.getBufferLength();
                if (bufferLengthners > bufferLengthner) {
                    bufferLengthners = bufferLengthner;
                }
                // An empty active track holds the minimum at zero, so nothing is mixed. If it has
                // also reached end of stream, the whole mix completes.
                if(bufferLengthner <= 0) {
                    if(audioTrack.endOfFrameReached)
                        endReached = true;
                }
            }
            // Caps a block at 16384 bytes, which is 4096 frames. With no active track, the minimum
            // stays Integer.MAX_VALUE, so a 16384-byte block of silence is emitted.
            bufferLengthners = Math.min(bufferLengthners, 2048*8);

            if (bufferLengthners > 0) {
                // buffer shorts
                ByteBuffer byteBuffer = ByteBuffer.allocate(bufferLengthners);
                // Each iteration mixes one frame: the left and right samples of every active
                // track, scaled by level and summed in an int.
                for (int i = 0; i < bufferLengthners / 4; i++) {
                     int right = 0;
                     int left = 0;
                    for (AudioTrack audioTrack : audioTrackList) {
                        {
                            if(timeFrameTimeUs < audioTrack.startUs)continue;
                            if(audioTrack.endUs >= 0){
                                if(timeFrameTimeUs > audioTrack.endUs)continue;
                            }

                            short leftChanhel = getShort(audioTrack.sampleBuffer[i * 4], audioTrack.sampleBuffer[i * 4 + 1]);
                            short rightChanhel = getShort(audioTrack.sampleBuffer[i * 4 + 2], audioTrack.sampleBuffer[i * 4 + 3]);

                            // The compound assignment truncates the float product back to int.
                            left += leftChanhel * audioTrack.level;
                            right += rightChanhel * audioTrack.level;
                        }

                    }
                    // Writes only the low 16 bits of each sum, low byte first; for example, a sum
                    // of 40000 is written as the bytes of -25536.
                    byteBuffer.put(getByteFromShort(left));
                    byteBuffer.put(getByteFromShort(right));
                }
                {
                    for (AudioTrack audioTrack : audioTrackList) {

                        if(timeFrameTimeUs < audioTrack.startUs)continue;
                        if(audioTrack.endUs >= 0){
                            if(timeFrameTimeUs > audioTrack.endUs)continue;
                        }
                        // Removes the mixed bytes from each active track and keeps the rest for
                        // the next pass. A buffer used up exactly becomes null, which
                        // getBufferLength reports as 0.
                        if(audioTrack.sampleBuffer.length > bufferLengthners) {
                            byte[] tmp = new byte[audioTrack.sampleBuffer.length - bufferLengthners];
                            System.arraycopy(audioTrack.sampleBuffer,bufferLengthners,tmp,0,tmp.length);
                            audioTrack.sampleBuffer = tmp;
                        }else{
                            audioTrack.sampleBuffer = null;
                        }
                    }
                }

                Log.d(TAG, "onAddBuffer timeFrameTimeUs = " + timeFrameTimeUs);
                callBack.onFrameAvaiable(byteBuffer, bufferLengthners, timeFrameTimeUs);
                // Advances the clock by the frames emitted; for example, 16384 bytes is 4096
                // frames, about 185759 µs at 22050 Hz.
                timeFrameTimeUs += (bufferLengthners / 4) * 1.0 / SAMPLE_RATE * 1000 * 1000;
            }
            if (endReached) {
                // Setting completed makes later addBuffer calls and passes return early. Each file
                // decoder is told to stop before the callback is notified.
                completed = true;
                for (AudioTrack audioTrack : audioTrackList) {
                    if(audioTrack.mvAudioDecoder != null)
                        audioTrack.mvAudioDecoder.onCompleted();
                }
                callBack.onCompeleted();
                Log.d(TAG, "onAddBuffer " + endReached);
            }
        }
    }

    private byte[] getByteFromShort(int aShort) {
        // Low byte first, the same order getShort reads.
        return new byte[]{(byte) (aShort & 0xff), (byte) ((aShort >> 8) & 0xff)};
    }

    /**
     * Pushes a slice of a caller's array; a null array marks end of stream.
     */
    public void addBuffer(final int audioTrackIndex, byte[] b, int off, int len) {
        Log.d(TAG, "addBuffer "+ len + " " + b);
        if(completed)
            return;
        synchronized (this) {
            audioTrackList.get(audioTrackIndex).push(b,off,len);
        }
        postOnAddBuffer();
    }

    private void postOnAddBuffer() {
        // The pass is posted under a name built from this mixer's hash code, one pass for each
        // added buffer.
        ThreadFactory.post("AUDIO_MIXER_THREAD_" + this.hashCode(), new Runnable() {
            @Override
            public void run() {
                onAddBuffer();
            }
        });
    }

    private short getShort(byte argB1, byte argB2) {
        int MASK = 0xff;
        // The low byte is masked to avoid sign extension, and the high byte keeps its sign; for
        // example, bytes 0x34 and 0x12 give 0x1234.
        return (short) ((argB1 & MASK) | (argB2 << 8));
    }
}
