package stubs;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's surface-input video encoder. Once started it puts out one frame every
 * 1/30 s, as the renderer drawing into its input surface would make it do, and it ends the stream
 * on signalEndOfInputStream. Other codecs behave as Robolectric's ShadowMediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceVideoEncoder extends ShadowMediaCodec {
    private static final long FRAME_US = 33333;

    @RealObject
    private MediaCodec codec;
    private volatile boolean surfaceInput;
    private volatile boolean drawing;
    private Thread renderer;
    private long presentationTimeUs;

    @Implementation
    protected Surface createInputSurface() {
        // Null in this stub, unlike the platform, which returns the encoder's input Surface.
        surfaceInput = true;
        return null;
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        if (!surfaceInput) {
            return;
        }
        drawing = true;
        renderer = new Thread(() -> {
            while (drawing) {
                try {
                    Thread.sleep(FRAME_US / 1000);
                } catch (InterruptedException e) {
                    return;
                }
                queueFrame(0);
            }
        }, "encoder-input-surface");
        renderer.start();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        drawing = false;
        try {
            renderer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        queueFrame(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private synchronized void queueFrame(int flags) {
        int index = codec.dequeueInputBuffer(FRAME_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, flags == 0 ? 1 : 0, presentationTimeUs, flags);
            presentationTimeUs += FRAME_US;
        }
    }
}
