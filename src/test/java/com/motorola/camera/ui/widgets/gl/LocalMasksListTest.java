package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.webkit.WebView;

import com.dranoto.facemask.TrackerGLSurfaceView;
import com.dranoto.facemask.item.MaskType;
import com.motorola.camera.R;
import com.motorola.camera.facemask.MasksManager;
import com.motorola.camera.facemask.MotFaceMask;
import com.motorola.camera.facemask.Theme;
import com.motorola.camera.fsm.camera.states.MasksListStates;
import com.motorola.camera.fsm.camera.states.modes.PhotoStates;
import com.motorola.camera.ui.widgets.gl.textures.MaskListElement;
import com.motorola.camera.ui.widgets.gl.textures.ScrollableHorizListTexture;
import com.motorola.camera.ui.widgets.gl.textures.TextTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

import host.AppHost;

/**
 * The face masks strip on the running program: a tapped mask goes to the face-mask engine with
 * its action tip, and the trailing entry shows the open source licences.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMasksListTest {

    @Test
    public void aTappedMaskGoesToTheEngineWithItsTipAndTheLastEntryShowsTheLicences()
            throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        host.run(500);
        LocalMasksList masks = host.component(TextureManager.DrawOrder.FACE_MASK_LOCAL);
        ScrollableHorizListTexture strip = getField(masks, "mMasksListTexture");
        List<MaskListElement> elements = getField(masks, "mMaskElements");
        TextTexture tip = getField(masks, "mTipTexture");
        List<Theme> themes = MasksManager.getLocalThemes(host.activity());

        // The inbuilt masks in their order, each with its icon, then the licences; the first
        // mask is on.
        assertTrue(strip.isVisible());
        // One element per local theme, plus the trailing licences entry, so the licences sit at
        // index themes.size().
        assertEquals(themes.size() + 1, elements.size());
        for (int i = 0; i < themes.size(); i++) {
            // assertSame: the element must hold the theme's own bitmap object, not an equal copy.
            assertSame(themes.get(i).getIcon(), getField(elements.get(i), "mBitmap"));
        }
        MaskListElement licences = elements.get(themes.size());
        assertEquals("License", licences.getMaskName());
        // No tap yet, so this is the mask set at start.
        assertSame(themes.get(0).getMaskType(), MotFaceMask.getMask());

        // A tap puts on the second mask; its tip shows once the mask is on.
        MaskType smile = themes.get(1).getMaskType();
        host.tap(strip, elements.get(1));
        host.run(600);
        assertSame(smile, MotFaceMask.getMask());
        // The app's record of the mask and the one the engine's view draws are both checked, and
        // they must agree.
        assertSame(smile, engineMask());
        assertEquals(host.activity().getString(R.string.mask_tip_smile), tip.getText());
        assertTrue(tip.isVisible());

        // A second tap on it changes nothing.
        host.tap(strip, elements.get(1));
        host.run(600);
        assertSame(smile, engineMask());
        // The repeated tap leaves the selection index at 1; it is not taken as a new choice.
        assertEquals(1, (int) getField(masks, "mCurrentSelection"));
        assertTrue(tip.isVisible());

        // A mask without a face action has no tip.
        host.tap(strip, elements.get(2));
        host.run(600);
        assertSame(themes.get(2).getMaskType(), engineMask());
        assertFalse(tip.isVisible());

        // The strip scrolls to its end, where the licences entry opens their dialog.
        PointF centre = host.screenPoint(new Vector3F(0, strip.getPostTranslation().y, 0));
        // Each pass drags 280 px from right to left and waits 1.5 s for the strip to settle. It
        // stops once the licences entry is left of the view's middle, or after ten passes, so a
        // strip that stops scrolling cannot loop forever.
        for (int i = 0; i < 10 && entryX(strip, licences) > masks.mViewSize.width / 2f; i++) {
            host.drag(centre.x + 140, centre.y, centre.x - 140, centre.y);
            host.run(1500);
        }
        host.tap(strip, licences);
        assertEquals(MasksListStates.MASKS_LIST_LICENSES_KEY, host.state());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.activity().getString(R.string.action_licenses),
                shadowOf(dialog).getTitle());
        String page = shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/open_source_licenses.html", page);
        // The asset path is the loaded URL minus the asset prefix; reading one byte shows the file
        // exists and is not empty.
        try (InputStream licenceText = host.activity().getAssets().open(
                page.substring("file:///android_asset/".length()))) {
            assertTrue(licenceText.read() != -1);
        }

        // Its OK goes back to the camera with the mask still on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The mask chosen before the dialog must survive the licences state.
        assertTrue(host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 3000));
        assertSame(themes.get(2).getMaskType(), engineMask());
    }

    /**
     * Where the list now shows the entry, along its length.
     */
    private static float entryX(ScrollableHorizListTexture strip, MaskListElement entry) {
        // The entry's place in the world is the strip's placement, plus its scroll offset, plus
        // the entry's own place within the strip.
        return strip.getPostTranslation().x + strip.getViewMatrixOffset().x
                + entry.getPostTranslation().x;
    }

    /**
     * The mask that the face-mask engine's view draws.
     */
    private static MaskType engineMask() {
        // getInstance and the engine's fields are reached by name, so renaming any of them breaks
        // this helper at run time.
        Object faceMask = ReflectionHelpers.callStaticMethod(MotFaceMask.class, "getInstance");
        Object engine = getField(faceMask, "mFaceMaskEngine");
        return ((TrackerGLSurfaceView) getField(engine, "tGLView")).getMask();
    }
}
