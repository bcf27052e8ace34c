/*
 * Tests PreGeneratorEngine on a clip with two speed effects whose key frames are already cached as
 * raw RGBA files. prepare() finds everything cached and reports only PRE and POST.
 * usePreGeneratored() then answers true only inside the fast span. readBitmpByte() fills a bitmap
 * from a cached frame and returns that frame's time. The engine comes from getEngine(), so each
 * test clears it afterwards.
 */
package com.dranoto.dsg.mmap.api.videoeditor.pregen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.dsg.mmap.api.videoeditor.AnimSeg;
import com.dranoto.dsg.mmap.api.videoeditor.EffectParam;
import com.dranoto.dsg.mmap.api.videoeditor.Interval;
import com.dranoto.dsg.mmap.api.videoeditor.MediaDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.MotionEffectsDescriptor;
import com.dranoto.dsg.mmap.api.videoeditor.ParamIds;
import com.dranoto.dsg.mmapcodec.CodecInitParams;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowSampleTableExtractor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowSampleTableExtractor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreGeneratorEngineTest {

    private static final String CLIP = "/sdcard/fast.mp4";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @After
    public void clearEngine() {
        PreGeneratorEngine.getEngine().clear();
    }

    /**
     * Builds a uniform speed effect; the percent is the value of its single animation segment.
     */
    private static MotionEffectsDescriptor speed(int startMs, int endMs, int percent) {
        AnimSeg seg = new AnimSeg();
        seg.value = percent;
        MotionEffectsDescriptor effect = new MotionEffectsDescriptor();
        effect.effectInterval = new Interval();
        effect.effectInterval.startTimeMSec = startMs;
        effect.effectInterval.endTimeMSec = endMs;
        effect.paramList = new EffectParam[]{new EffectParam(
                ParamIds.MVVEMotionEffects_Uniform.EUniform_Speed.ordinal(), 1, new AnimSeg[]{seg})};
        return effect;
    }

    // A grey 2x2 frame cached as raw pixel bytes, the form the engine's save mode writes.
    private static void cacheFrame(long timeUs, int grey) throws IOException {
        // 2 x 2 pixels at 4 bytes each make 16 bytes.
        byte[] pixels = new byte[2 * 2 * 4];
        Arrays.fill(pixels, (byte) grey);
        // Every fourth byte from index 3 is alpha and is set opaque, so the pixel reads back as
        // exactly Color.rgb(grey, grey, grey).
        for (int i = 3; i < pixels.length; i += 4) {
            pixels[i] = (byte) 0xff;
        }
        // The name comes from the engine's own format for this clip, filled with the frame time in
        // microseconds, so the engine looks for exactly these files.
        File file = new File(String.format(PreGeneratorEngine.getVideoCacheFileFormat(CLIP), timeUs));
        // The cache folders may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pixels);
        }
    }

    @Test
    public void fastMotionKeyFramesAreServedFromTheCache() throws IOException {
        // 4 s at 10 fps, a key frame every second.
        ShadowSampleTableExtractor.addVideo(CLIP, 40, 100000, 10);
        PreGeneratorEngine engine = PreGeneratorEngine.getEngine();
        // The cache folder must be set before cacheFrame() takes the file format from the engine,
        // or the files would land elsewhere.
        engine.setVideoCacheFolder(mTemp.getRoot().getPath());
        // The key frames at 1 s and 2 s get different greys, so each read below can tell which
        // file served it.
        cacheFrame(1000000, 0x80);
        cacheFrame(2000000, 0x40);
        MediaDescriptor media = new MediaDescriptor();
        media.mediaPath = CLIP;
        // The first effect runs from 1000 to 2500 ms at 800 percent, the second from 2500 to 3900
        // ms at 200 percent.
        media.motionEffects = new MotionEffectsDescriptor[]{speed(1000, 2500, 800), speed(2500, 3900, 200)};
        List<PreGeneratorEngine.CallBack.State> states = new ArrayList<>();

        assertTrue(engine.prepare(new MediaDescriptor[]{media},
                (sender, state, what) -> states.add(state), true));

        // Every key frame of the fast span is cached already, so nothing is rendered.
        assertEquals(Arrays.asList(PreGeneratorEngine.CallBack.State.PRE,
                PreGeneratorEngine.CallBack.State.POST), states);
        // Only the source id and file name are set; they name the media the queries below ask
        // about.
        CodecInitParams params = new CodecInitParams();
        params.mSourceId = 0;
        params.mFileName = CLIP;
        // The fast span shrinks to its key frames, 1 s up to (not including) 2 s; the slow one
        // is not pre-generated.
        assertFalse(engine.usePreGeneratored(900000, params));
        // 1.9 s lies within the fast span's key frames, so the cached frames are used.
        assertTrue(engine.usePreGeneratored(1900000, params));
        assertFalse(engine.usePreGeneratored(2000000, params));
        // 3 s lies in the 200 percent effect and also gets false.
        assertFalse(engine.usePreGeneratored(3000000, params));

        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A request at 1.2 s gets the cached frame at 2 s, the next key frame, and that file's
        // 0x40 grey.
        assertEquals(2000000, engine.readBitmpByte(bitmap, 1200000, params));
        assertEquals(Color.rgb(0x40, 0x40, 0x40), bitmap.getPixel(1, 1));
        // A request exactly at 1 s gets the 1 s frame and its 0x80 grey.
        assertEquals(1000000, engine.readBitmpByte(bitmap, 1000000, params));
        assertEquals(Color.rgb(0x80, 0x80, 0x80), bitmap.getPixel(0, 0));
    }
}
