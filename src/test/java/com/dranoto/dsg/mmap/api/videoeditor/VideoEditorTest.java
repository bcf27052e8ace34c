/*
 * Tests how VideoEditor rewrites media descriptors, refuses calls made out of order, and sets the
 * frame intervals decoders read through MediaRegistry. setMedia keeps a caller's face descriptor
 * in the Engine's map keyed by media path. The media itself gets a new descriptor flagged as
 * found. Calls before init(), play() before any setter and calls after close() throw
 * RuntimeException.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.dranoto.dsg.sdk.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoEditorTest {

    /**
     * Builds an interval in milliseconds.
     */
    private static Interval interval(int startMs, int endMs) {
        Interval interval = new Interval();
        interval.startTimeMSec = startMs;
        interval.endTimeMSec = endMs;
        return interval;
    }

    /**
     * A uniform speed effect over the given milliseconds, with the percent as its one animation
     * segment. The test below shows 800 stepping eight times farther per frame.
     */
    private static MotionEffectsDescriptor speed(int startMs, int endMs, int percent) {
        AnimSeg seg = new AnimSeg();
        seg.value = percent;
        MotionEffectsDescriptor effect = new MotionEffectsDescriptor();
        effect.effectInterval = interval(startMs, endMs);
        effect.paramList = new EffectParam[]{new EffectParam(
                ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal(), 1, new AnimSeg[]{seg})};
        return effect;
    }

    @Test
    public void setMediaKeepsFacesAndGivesCaptionedMediaAFullFrameCrop() {
        VideoEditor editor = new VideoEditor();
        editor.init();
        FaceDescriptor face = new FaceDescriptor();
        face.facePositionX = 40;
        MediaDescriptor picture = new MediaDescriptor();
        picture.mediaPath = "/sdcard/a.jpg";
        picture.edlInterval = interval(0, 3000);
        // The picture carries a caption and the clip does not; only the picture gets segment
        // effects below.
        picture.captionText = new Object[]{"caption"};
        picture.faceDesc = face;
        MediaDescriptor clip = new MediaDescriptor();
        clip.mediaPath = "/sdcard/b.mp4";
        clip.edlInterval = interval(3000, 8000);

        editor.setMedia(new MediaDescriptor[]{picture, clip});

        // The caller's face stays with the engine; native code only learns that there is one.
        assertSame(face, Engine.getInstance().getFaceDescriptorMap().get("/sdcard/a.jpg"));
        assertNotSame(face, picture.faceDesc);
        // Setting isFaceFound to 1 is the only face data the new descriptor is checked for.
        assertEquals(1, picture.faceDesc.isFaceFound);
        assertNull(clip.faceDesc);

        // The crop is the first segment effect and shares the media's own Interval object.
        EffectsDescriptor crop = picture.segEffects[0];
        assertEquals(EffectID.E_MVVE_CROP_EFFECT, crop.effectID);
        assertSame(picture.edlInterval, crop.edlInterval);
        // Parameters 0 to 3 carry 0, 0, 100 and 100, the full-frame crop.
        int[] values = {0, 0, 100, 100};
        for (int i = 0; i < 4; i++) {
            assertEquals(i, crop.paramList[i].paramId);
            assertEquals(values[i], crop.paramList[i].seg[0].value);
        }
        assertNull(clip.segEffects);

        // A setter was called, so play builds the timeline and runs.
        editor.play(0, null, null);
    }

    @Test
    public void callsOutOfOrderAreRefused() {
        VideoEditor editor = new VideoEditor();
        // Before init() even a setter throws.
        assertThrows(RuntimeException.class, () -> editor.setVideoEffects(null));
        editor.init();
        // After init() but before any setter, play() throws. One setVideoEffects(null) call is
        // then enough for seek() to run.
        assertThrows(RuntimeException.class, () -> editor.play(0, null, null));
        editor.setVideoEffects(null);
        editor.seek(0, null, null);
        editor.close();
        // close() puts the editor back in the refused state, so save() throws.
        assertThrows(RuntimeException.class, () -> editor.save(new SaveParam(), null));
    }

    @Test
    public void decodersStepFasterThroughAFastMotionEffect() {
        VideoEditor editor = new VideoEditor();
        editor.init();
        PreviewParam preview = new PreviewParam();
        preview.frameRate = 25;
        editor.setPreviewParam(preview);
        MediaDescriptor clip = new MediaDescriptor();
        clip.mediaPath = "/sdcard/c.mp4";
        clip.motionEffects = new MotionEffectsDescriptor[]{speed(1000, 2000, 800)};
        editor.setMedia(new MediaDescriptor[]{clip});

        // getInstance() returns a registry that already holds the media set on this editor.
        MediaRegistry registry = MediaRegistry.getInstance();
        // A codec without a rate of its own steps at the preview's 25 fps, 40 ms a frame.
        assertEquals(320000, registry.getIntervalAt(0, 1500000, 0));
        // At 2 s the effect's end is excluded and the interval falls back to 40000. Inside the
        // effect at 1.5 s it is 40000 * 800 / 100 = 320000.
        assertEquals(40000, registry.getIntervalAt(0, 2000000, 0));
        // A codec with its own 30 fps steps 1000000 / 30 = 33333 µs; 999999 lies just before the
        // effect starts.
        assertEquals(33333, registry.getIntervalAt(0, 999999, 30));
        // With 1 as the first argument the fast effect does not apply, so at 1.5 s it still steps
        // 33333.
        assertEquals(33333, registry.getIntervalAt(1, 1500000, 30));
    }
}
