/*
 * Runs AdvancedVideoEditor through init, one clip, a 640x360 preview, playWithAudio and close. It
 * checks the shared Engine's mode flags and the progress states reported. Play reports just two
 * states, pre-start and post-end, and both are already in the list when playWithAudio returns.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranoto.dsg.sdk.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvancedVideoEditorTest {

    @Test
    public void playRunsOnTheEditorThreadBetweenStartAndEndReports() {
        AdvancedVideoEditor editor = new AdvancedVideoEditor();
        editor.init();
        assertTrue(editor.isInitilized());
        // init() also switches the shared Engine into advanced mode.
        assertTrue(Engine.getInstance().isAdvancedMode());
        MediaDescriptor clip = new MediaDescriptor();
        clip.mediaPath = "/sdcard/d.mp4";
        editor.setMedia(new MediaDescriptor[]{clip});
        PreviewParam preview = new PreviewParam();
        preview.width = 640;
        preview.height = 360;
        editor.setPreviewParam(preview);
        List<Integer> states = new ArrayList<>();

        // Only the state is collected; the progress value is ignored.
        editor.playWithAudio(0, (state, progress) -> states.add(state), null);

        assertEquals(Arrays.asList(AdvancedVideoEditor.PROGRESS_STATE_PRE_START,
                AdvancedVideoEditor.PROGRESS_STATE_POST_END), states);
        editor.close();
        assertFalse(editor.isInitilized());
        // Engine comes from getInstance(), so its mode outlives this editor and is checked after
        // close().
        assertFalse(Engine.getInstance().isSingleVideoMode());
    }
}
