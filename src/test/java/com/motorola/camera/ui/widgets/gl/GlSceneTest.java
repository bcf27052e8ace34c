/*
 * Builds the camera layout in a bare Robolectric activity and drives its preview surface's GL
 * renderer directly on the test thread, with native graphics and a shadow of GLES20. The
 * renderer's components report through a fake event listener, Host, which stores their state
 * listeners and records the triggers they send. startScene plays the start-up sequence: surface
 * callbacks, a mode state change, polling until the atlas loads, one frame, then the end of
 * loading. The tests then check draw order, tap hit-testing in portrait and landscape, and the
 * atlas's sprite lookup for each screen density.
 */
package com.motorola.camera.ui.widgets.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.Constants;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.fsm.camera.Trigger;
import com.motorola.camera.fsm.camera.states.CameraModeSwitch;
import com.motorola.camera.ui.uicomponents.AbstractComponent;
import com.motorola.camera.ui.uicomponents.UIComponentFactory;
import com.motorola.camera.ui.widgets.RotateImageView;
import com.motorola.camera.ui.widgets.RotateLayout;
import com.motorola.camera.ui.widgets.gl.textureatlas.Sprites;
import com.motorola.camera.ui.widgets.gl.textureatlas.TextureAtlasComponent;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture.DPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The GL scene as the activity's layout builds it: the preview surface's renderer, driven as the
 * GL thread drives it, and its texture manager's components.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlSceneTest.DrawRecorder.class)
public class GlSceneTest {

    /**
     * Notes which GL component each draw call of the display pass comes from: the class whose
     * onDraw TextureManager.onDraw called.
     */
    @Implements(GLES20.class)
    public static class DrawRecorder extends ShadowGLES20 {
        /**
         * Shared by every draw call and every test; it is cleared in setUp and again just before
         * the frame under test, so only that frame's draws are counted.
         */
        static final List<String> sDrawers = new ArrayList<>();

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            record();
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            record();
        }

        /**
         * Walks the call stack for the innermost frame of TextureManager.onDraw whose callee frame
         * is also an onDraw; that callee's class made the draw. Only the name after the last dot
         * is stored, and a draw reached outside TextureManager.onDraw records nothing.
         */
        private static void record() {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getClassName().equals(TextureManager.class.getName())
                        && stack[i].getMethodName().equals("onDraw")
                        && stack[i - 1].getMethodName().equals("onDraw")) {
                    String drawer = stack[i - 1].getClassName();
                    sDrawers.add(drawer.substring(drawer.lastIndexOf('.') + 1));
                    return;
                }
            }
        }
    }

    /**
     * Plays the UI manager's part: keeps the state listeners, as the state machine would, and
     * the triggers the scene sends.
     */
    private static class Host implements EventListener {
        /**
         * State listeners the scene registered; change delivers state events to them.
         */
        final List<StateChangeListener> mListeners = new ArrayList<>();
        /**
         * Every trigger event the scene dispatched, in order and with repeats, so tests can count
         * shutter clicks.
         */
        final List<Trigger.Event> mEvents = new ArrayList<>();

        @Override
        public void registerStateChangeListener(StateChangeListener listener) {
            // A null listener is skipped, so the array form may contain nulls.
            if (listener != null) {
                mListeners.add(listener);
            }
        }

        @Override
        public void registerStateChangeListener(StateChangeListener[] listeners) {
            for (StateChangeListener listener : listeners) {
                registerStateChangeListener(listener);
            }
        }

        @Override
        public void unregisterStateChangeListener(StateChangeListener listener) {
            mListeners.remove(listener);
        }

        @Override
        public void unregisterStateChangeListener(StateChangeListener[] listeners) {
            mListeners.removeAll(Arrays.asList(listeners));
        }

        @Override
        public void startActivity(Util.ActivityLaunchRequestInfo info) {
        }

        @Override
        public void checkPermission(int requestCode) {
        }

        @Override
        public void displayLicensesDialog() {
        }

        @Override
        public boolean dispatchEvent(Trigger trigger) {
            // The event is recorded and reported as handled, with no state machine behind it.
            mEvents.add(trigger.getEvent());
            return true;
        }

        void change(StateKey key, ChangeEvent.Type type, FsmContext context) {
            // The loop runs over a copy, so a listener may register or unregister from inside
            // stateChanged without upsetting the iteration; only listeners whose state set
            // includes the key get the event.
            for (StateChangeListener listener : new ArrayList<>(mListeners)) {
                if (listener.getStatesToListenFor().contains(key)) {
                    listener.stateChanged(new ChangeEvent<>(context, key, type));
                }
            }
        }
    }

    private final Host mHost = new Host();
    private Activity mActivity;
    private PreviewSurfaceView mView;
    private GLRenderer mRenderer;

    @Before
    public void setUp() {
        // The recorder's list is static, so entries left by an earlier test have to be dropped
        // here.
        DrawRecorder.sDrawers.clear();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mActivity.setContentView(R.layout.camera);
        // The screen's sizes, as the controller records them when it starts.
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Point size = new Point();
        display.getRealSize(realSize);
        display.getSize(size);
        // Components that size themselves from the app's screen parameters need these values set
        // before they are created.
        ARselfieApp.getInstance().setScreenParameters(realSize, size, display.getRotation());
        mView = mActivity.findViewById(R.id.preview_surface);
        // The camera-view component is created on the main layout with the fake host as its
        // listener, which hooks the preview surface up to a renderer; the renderer is fetched only
        // after that.
        UIComponentFactory.getComponents(
                new AbstractComponent.Type[] { AbstractComponent.Type.CAMERA_VIEW },
                mActivity.findViewById(R.id.main), mHost);
        mRenderer = mView.getRenderer();
    }

    @Test
    public void aFrameDrawnThroughTheRendererLoadsAndDrawsTheComponentsInDrawOrder() {
        // The layout is built from the project's own views.
        assertTrue(mActivity.findViewById(R.id.btn_shutter) instanceof RotateImageView);
        assertTrue(mActivity.findViewById(R.id.toast_frame) instanceof RotateLayout);

        // 1080 by 1920 is a portrait surface.
        TextureManager textureManager = startScene(1080, 1920);

        // The components registered for state changes once their textures were loaded, and the
        // first frame after the deferred loads reported that loading is complete.
        assertTrue(mHost.mEvents.contains(Trigger.Event.STATE_CHANGE_LISTENER_REGISTERED));
        assertTrue(mHost.mEvents.contains(Trigger.Event.LOADING_COMPLETE));
        for (TextureManager.DrawOrder order : new TextureManager.DrawOrder[] {
                TextureManager.DrawOrder.TEXTURE_ATLAS, TextureManager.DrawOrder.MODES_SLIDER,
                TextureManager.DrawOrder.SHUTTER_BUTTON, TextureManager.DrawOrder.CAMERA_SWITCH }) {
            // The assertion message is the draw order's name, so a failure shows which component
            // was not initialised.
            assertEquals(order.name(), iGlComponent.TextureInitState.INITIALIZED,
                    textureManager.getComponent(order).getTextureInitState());
        }

        // Start-up frames also drew; clearing keeps only the draws of the frame under test.
        DrawRecorder.sDrawers.clear();
        mRenderer.onDrawFrame(null);

        // The components drew one after the other, in their draw order.
        List<Integer> orders = new ArrayList<>();
        // Each recorded class name is mapped to the draw order whose component has that simple
        // class name. A run of draws from the same component counts once, so [ModesSlider,
        // ModesSlider, ShutterButton] becomes the ordinals of MODES_SLIDER then SHUTTER_BUTTON.
        for (String drawer : DrawRecorder.sDrawers) {
            for (TextureManager.DrawOrder order : TextureManager.DrawOrder.values()) {
                iGlComponent component = textureManager.getComponent(order);
                if (component != null && component.getClass().getSimpleName().equals(drawer)
                        && (orders.isEmpty() || orders.get(orders.size() - 1) != order.ordinal())) {
                    orders.add(order.ordinal());
                }
            }
        }
        assertTrue(DrawRecorder.sDrawers.toString(),
                orders.contains(TextureManager.DrawOrder.MODES_SLIDER.ordinal())
                && orders.contains(TextureManager.DrawOrder.SHUTTER_BUTTON.ordinal()));
        List<Integer> sorted = new ArrayList<>(orders);
        sorted.sort(null);
        // A component that drew again after one with a higher draw order would show up as a
        // smaller ordinal later in the list and fail this comparison against the sorted copy.
        assertEquals(DrawRecorder.sDrawers.toString(), sorted, orders);
    }

    @Test
    public void aTapReachesTheComponentUnderItOnAPortraitAndARotatedSurface() {
        TextureManager textureManager = startScene(1080, 1920);
        ShutterButton shutter =
                (ShutterButton) textureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);

        // World coordinates have their origin at the surface's centre and y growing upward.
        Vector3F position = shutter.getPosition();
        // Screen x is half the width plus world x, and screen y is half the height minus world y;
        // on 1080 by 1920 the centre is at (540, 960).
        tap(540 + position.x, 960 - position.y);
        assertEquals(List.of(Trigger.Event.SHUTTER_BUTTON_CLICKED), shuttered());

        // Turned to landscape, the surface's centre and the shutter move.
        mRenderer.onSurfaceChanged(null, 1920, 1080);
        Vector3F landscape = shutter.getPosition();
        // Adding half the surface height to world y gives the shutter's height above the bottom
        // edge, and that height must stay the same within 1 px: position.y + 960 in portrait
        // equals landscape.y + 540.
        assertEquals(position.y + 960f, landscape.y + 540f, 1f);
        // Mapped as if the surface were still portrait, the tap misses it.
        tap(540 + landscape.x, 960 - landscape.y);
        assertEquals(1, shuttered().size());
        // With the landscape centre at (960, 540) the same world position is hit, and the click
        // count goes to 2.
        tap(960 + landscape.x, 540 - landscape.y);
        assertEquals(2, shuttered().size());
    }

    @Test
    public void theAtlasFindsEachSpriteByNameForTheDensityItLoads() throws Exception {
        // The two arrays run in parallel: 420dpi has no image of its own and is expected to load
        // the XXHDPI one.
        String[] qualifiers = { "mdpi", "hdpi", "xhdpi", "xxhdpi", "420dpi", "xxxhdpi" };
        DPI[] loaded = { DPI.MDPI_SCALE, DPI.HDPI_SCALE, DPI.XHDPI_SCALE, DPI.XXHDPI_SCALE,
                DPI.XXHDPI_SCALE, DPI.XXXHDPI_SCALE };
        for (int i = 0; i < qualifiers.length; i++) {
            // A leading "+" adds the density to the current qualifiers instead of replacing them.
            RuntimeEnvironment.setQualifiers("+" + qualifiers[i]);
            // A new surface view is created under the new density so that its renderer picks up
            // that density; the texture manager from setUp is reused.
            GLRenderer renderer =
                    new PreviewSurfaceView(RuntimeEnvironment.getApplication(), null).getRenderer();
            TextureAtlasComponent atlas =
                    new TextureAtlasComponent(mRenderer.getTextureManager(), renderer);
            // Both load steps run here on the test thread, with no GL frame involved.
            atlas.doLoadTextures();
            atlas.doLoadTexturesDeferred();

            Bitmap image = ((BitmapDrawable) RuntimeEnvironment.getApplication().getResources()
                    .getDrawableForDensity(R.drawable.drawable_atlas_texture,
                            loaded[i].mDensity, null)).getBitmap();
            // The atlas size equals the dimensions of the image decoded for the expected density,
            // which shows which density's image the atlas picked.
            assertEquals(qualifiers[i], image.getWidth(), atlas.getAtlasSize().x);
            assertEquals(qualifiers[i], image.getHeight(), atlas.getAtlasSize().y);

            // Each public field of Sprites is read as a static int sprite id; its lowercased name
            // is used in failure messages and for the prefix checks below.
            for (Field field : Sprites.class.getFields()) {
                String name = field.getName().toLowerCase();
                int sprite = field.getInt(null);
                iTextureAtlas.SpriteData data = atlas.getSpriteData(sprite);
                assertEquals(name, loaded[i], data.mAtlasDpi);
                assertNotNull(name, data.mVerticeData);

                // The normalised rectangle is scaled by the image size to find a pixel; a centre
                // of 0.25 on a 1024-wide image, for example, gives x 256.
                RectF rect = atlas.getNormalizedAltasRect(sprite);
                int pixel = image.getPixel((int) (rect.centerX() * image.getWidth()),
                        (int) (rect.centerY() * image.getHeight()));
                // Every sprite's centre pixel must be opaque; sprites whose names start with the
                // prefixes below must also have the stated colour there, which ties each name to
                // its own region of the image.
                assertEquals(qualifiers[i] + " " + name, 255, Color.alpha(pixel));
                if (name.startsWith("shutter_")) {
                    assertEquals(name, Color.rgb(229, 57, 53), pixel);
                } else if (name.startsWith("ic_flash")) {
                    assertEquals(name, Color.rgb(253, 216, 53), pixel);
                } else if (name.startsWith("ic_timer")) {
                    assertEquals(name, Color.rgb(0, 188, 212), pixel);
                }
            }
        }
    }

    /**
     * Runs the scene as the GL thread and the state machine would at start-up: the surface
     * comes, the preview starts, the atlas loads, a frame runs the deferred loads, and loading
     * ends.
     */
    private TextureManager startScene(int width, int height) {
        // The surface callbacks are called by hand, in the order the GL thread uses, and then the
        // main looper is run.
        mRenderer.onSurfaceCreated(null, null);
        mRenderer.onSurfaceChanged(null, width, height);
        idle();

        // The mode bundle's USE_CASE marks this as the camera's first start; the context has no
        // state machine behind it.
        FsmContext context = new FsmContext(null);
        context.getBundle(FsmContext.BundleType.MODE)
                .putSerializable("USE_CASE", Constants.UseCase.CAMERA_INIT);
        // Only listeners registered for this key receive the event; entering it is what starts the
        // atlas load.
        mHost.change(CameraModeSwitch.MODE_SET_REPEATING_KEY, ChangeEvent.Type.ENTERING, context);

        // The atlas is decoded on a thread of its own, which reports back on the main looper.
        TextureManager textureManager = mRenderer.getTextureManager();
        iGlComponent shutter = textureManager.getComponent(TextureManager.DrawOrder.SHUTTER_BUTTON);
        long deadline = System.currentTimeMillis() + 10000;
        // The loop waits for INITIALIZE, the state the background decode leaves before the frame's
        // deferred load. It sleeps 10 ms of real time and runs the main looper so the decode
        // thread's reply gets delivered, and fails once 10 s of wall-clock time have passed.
        while (shutter.getTextureInitState() != iGlComponent.TextureInitState.INITIALIZE) {
            assertTrue("the atlas did not load", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
            idle();
        }
        mRenderer.onDrawFrame(null);
        idle();
        // The components register for loading to end, and this exiting event is what reports it to
        // them.
        mHost.change(CameraModeSwitch.MODE_WAIT_LOADING_KEY, ChangeEvent.Type.EXITING, context);
        return textureManager;
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share a position and are 50 ms apart in event time. They go straight to
        // onUiEvent, not through the view hierarchy, and are recycled afterwards.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        mView.onUiEvent(down);
        mView.onUiEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    private List<Trigger.Event> shuttered() {
        // retainAll on a copy keeps every click, duplicates included, so its size counts the
        // clicks.
        List<Trigger.Event> shots = new ArrayList<>(mHost.mEvents);
        shots.retainAll(List.of(Trigger.Event.SHUTTER_BUTTON_CLICKED));
        return shots;
    }

    private static void idle() {
        // Robolectric's main looper is paused here; advancing its clock by one second runs every
        // task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
