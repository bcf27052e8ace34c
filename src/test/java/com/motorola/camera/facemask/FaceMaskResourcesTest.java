/*
 * Checks the inbuilt masks that MasksManager loads from the app's assets, and the engine's
 * extraction of mask and tracker resources into the files directory. The first test compares the
 * theme folders with a fixed order and spot-checks several masks by their index in it. The second
 * test runs extraction three times through the extract helper, which reduces the listener's
 * callbacks to a short word. It shows that a copy happens once, and happens again after
 * version.txt is rewritten.
 */
package com.motorola.camera.facemask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dranoto.aos.PitchShiftProfile;
import com.dranoto.facemask.FaceMaskEngine;
import com.dranoto.facemask.item.FaceAction;
import com.dranoto.facemask.item.MaskType;
import com.dranoto.facemask.task.ResourceExtractor;
import com.motorola.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FaceMaskResourcesTest {

    /**
     * Folder names, without the "inbuilt/masks/" prefix, in the order getLocalThemes must return
     * them. The indices used below point into this list: 2 is 05glasses, 12 is 02jaguar and 29 is
     * 10travelglasses.
     */
    private static final String[] ORDER = {"03concert", "09unicorn", "05glasses", "01deer",
            "08lovestruck", "02retro", "06lunacat", "07mardigras", "08bunnyLocal", "10space",
            "01carnival", "01flagfacepaint", "02jaguar", "02cricket", "03fanhat", "03turban",
            "04tuttihat", "04holipaint", "05tropicalbirds", "05bengaltiger", "06finados",
            "06bollywood", "07carnivalsamba", "07cyborg", "08copacabana", "08wedding001",
            "09mermaid", "09wedding002", "10lemanja", "10travelglasses"};

    @Test
    public void inbuiltMasksLoadFromTheAssetsInTheirOrder() {
        List<Theme> themes = MasksManager.getLocalThemes(RuntimeEnvironment.getApplication());

        List<String> folders = new ArrayList<>();
        for (Theme theme : themes) {
            // Removing the prefix leaves the bare folder name. A path without that prefix stays
            // whole and fails the comparison with ORDER.
            folders.add(theme.getMaskType().getMaskPath().replace("inbuilt/masks/", ""));
            assertNotNull(theme.getIcon());
        }
        // List equality checks both the number of themes and their order.
        assertEquals(List.of(ORDER), folders);

        Theme glasses = themes.get(2);
        assertFalse(glasses.isInteractive());
        assertEquals(PitchShiftProfile.ORIGINAL, glasses.getMaskType().getPitchShiftProfile());

        MaskType jaguar = themes.get(12).getMaskType();
        assertEquals(FaceAction.MOUTH_OPEN, jaguar.getFaceAction());
        assertEquals(PitchShiftProfile.DEEP2, jaguar.getPitchShiftProfile());
        assertEquals("jaguar_soundfx.mp3", jaguar.getSoundEffectAudioPath());

        // Up to three actions each give their tip, in order.
        Theme travel = themes.get(29);
        assertEquals(FaceAction.RIGHT_EYE_BLINK, travel.getThirdActionType());
        // The tip ids are decimal resource ids joined with ";" in action order: first, second,
        // then third action.
        assertEquals(R.string.mask_tip_frown_eyebrow + ";" + R.string.mask_tip_left_eye_blink + ";"
                + R.string.mask_tip_right_eye_blink, travel.getActionStringId());
    }

    @Test
    public void resourcesAreExtractedOnceAndAgainWhenTheVersionChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two marker files, one mask theme and the tracker config, show whether a copy reached the
        // files directory.
        File theme = new File(context.getFilesDir(), "inbuilt/masks/02jaguar/theme.mv");
        File trackerConfig = new File(context.getFilesDir(), "trackerdata/Facial Features Tracker.cfg");

        assertEquals("copied", extract(context));
        assertTrue(theme.exists());
        assertTrue(trackerConfig.exists());
        // No licence key is shipped, so none is extracted.
        assertEquals(0, new File(context.getFilesDir(), "trackerdata")
                .list((dir, name) -> name.endsWith(".vlc")).length);

        // After the delete, the second run reports "up to date" and the theme stays missing. So
        // the skip does not depend on that file being present.
        assertTrue(theme.delete());
        assertEquals("up to date", extract(context));
        assertFalse(theme.exists());

        // Overwriting version.txt with "0" makes the next run copy again, which restores the
        // deleted theme.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "version.txt"))) {
            writer.write("0\n");
        }
        assertEquals("copied", extract(context));
        assertTrue(theme.exists());
    }

    /**
     * Runs one extraction through the engine and says what it did.
     */
    private static String extract(Context context) throws InterruptedException {
        // onStart(true) adds "up to date", onStart(false) adds nothing, onSuccess adds "copied"
        // and onError adds "error". Mixed outcomes join together, such as "copiederror", and fail
        // the callers' equality checks.
        final StringBuilder result = new StringBuilder();
        final CountDownLatch done = new CountDownLatch(1);
        new FaceMaskEngine().copyResources(context, null, new ResourceExtractor.OnProgressUpdateListener() {
            @Override
            public void onStart(boolean isFinished) {
                result.append(isFinished ? "up to date" : "");
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onSuccess() {
                result.append("copied");
            }

            @Override
            public void onError() {
                result.append("error");
            }

            @Override
            public void onComplete() {
                done.countDown();
            }
        });
        // The result is read only after onComplete has counted down the latch. If that does not
        // happen within 30 s, the test fails.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result.toString();
    }
}
