package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.motorola.camera.CameraAR;
import com.motorola.camera.R;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import stubs.DeviceStandIn;
import stubs.MediaStoreStandIn;
import stubs.StandInCaptureSession;

/**
 * The program's host under Robolectric (not part of the app): it does what the phone would. It
 * grants the runtime permissions, puts the device and media provider stand-ins in place, builds
 * CameraAR from its launcher intent, plays the GL thread's part for PreviewSurfaceView's renderer
 * and runs the loopers, as frames go by; touches and keys reach the activity as the screen and
 * the buttons would send them.
 */
public final class AppHost {
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final long FRAME_MS = 33;

    private final ActivityController<CameraAR> mController;
    private boolean mSurfaceCreated;
    private long mDownTime;

    private AppHost(ActivityController<CameraAR> controller) {
        mController = controller;
    }

    /**
     * Starts the program as the launcher would, with every runtime permission granted.
     */
    public static AppHost start() {
        return start(new Intent(), PERMISSIONS);
    }

    /**
     * Starts the program from its launcher intent with the caller's extras, after granting the
     * given permissions.
     */
    public static AppHost start(Intent extras, String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        DeviceStandIn.install(app);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        StandInCaptureSession.reset();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras);
        AppHost host = new AppHost(Robolectric.buildActivity(CameraAR.class, launch));
        host.mController.setup();
        host.run(1000);
        return host;
    }

    /**
     * Ends the program as a user leaving it does (pause, stop, destroy). The app keeps state for
     * the whole process, such as the activities registered for storage events and the camera
     * service, so a test ends its program before another start, in the same test or the next.
     */
    public void end() {
        CameraAR activity = activity();
        if (activity != null && !activity.isDestroyed()) {
            mController.pause().stop().destroy();
            run(300);
        }
    }

    public CameraAR activity() {
        return mController.get();
    }

    public ActivityController<CameraAR> controller() {
        return mController;
    }

    /**
     * Lets the program run for the given time of the phone's clock: the main looper runs, the
     * camera's repeating requests give their frames and the GL host draws, a frame at a time.
     * Background threads run on their own.
     */
    public void run(long millis) {
        for (long t = 0; t < millis; t += FRAME_MS) {
            frame();
        }
    }

    /**
     * Runs until the state machine is in the state, or the time is up; true if it got there.
     */
    public boolean runUntil(StateKey state, long millis) {
        for (long t = 0; t < millis; t += FRAME_MS) {
            if (state.equals(state())) {
                return true;
            }
            frame();
        }
        return state.equals(state());
    }

    private void frame() {
        idle();
        StandInCaptureSession.frame();
        idle();
        drawFrame();
        shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
        // Gives the app's background threads (camera, saving, recording) a moment of real time.
        SystemClock.sleep(0);
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The GL thread's part: the surface is made once at the view's size, then each frame drawn.
     */
    private void drawFrame() {
        CameraAR activity = activity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PreviewSurfaceView view = activity.findViewById(R.id.preview_surface);
        if (view == null) {
            return;
        }
        GLSurfaceView.Renderer renderer = view.getRenderer();
        if (!mSurfaceCreated) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, Math.max(view.getWidth(), 1),
                    Math.max(view.getHeight(), 1));
            mSurfaceCreated = true;
        }
        renderer.onDrawFrame(null);
    }

    /**
     * A finger on the screen at (x, y), in the activity window's pixels.
     */
    public void touchDown(float x, float y) {
        mDownTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    public void touchMove(float x, float y) {
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    public void touchUp(float x, float y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, x, y,
                0);
        activity().dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /**
     * A short tap at (x, y).
     */
    public void tap(float x, float y) {
        touchDown(x, y);
        touchUp(x, y);
        run(300);
    }

    /**
     * A finger moved from one point to another in a few steps.
     */
    public void drag(float fromX, float fromY, float toX, float toY) {
        touchDown(fromX, fromY);
        for (int step = 1; step <= 5; step++) {
            touchMove(fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5);
        }
        touchUp(toX, toY);
        run(300);
    }

    /**
     * A key pressed and released.
     */
    public void key(int keyCode) {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(300);
    }

    /**
     * Where a GL-drawn control shows on the screen, in window pixels: world coordinates have
     * their origin at the surface's centre and y growing upward.
     */
    public PointF screenPoint(TextureManager.DrawOrder control) {
        PreviewSurfaceView view = activity().findViewById(R.id.preview_surface);
        TextureManager textures = ReflectionHelpers.callInstanceMethod(view.getRenderer(),
                "getTextureManager");
        Vector3F position = textures.getComponent(control).getPosition();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        return new PointF(origin[0] + view.getWidth() / 2f + position.x,
                origin[1] + view.getHeight() / 2f - position.y);
    }

    /**
     * The camera state machine's current state.
     */
    public StateKey state() {
        CameraAR activity = activity();
        Object controller = ReflectionHelpers.getField(activity, "mController");
        if (controller == null) {
            return null;
        }
        Object cameraFsm = ReflectionHelpers.getField(controller, "mCameraFsmNew");
        Object fsm = ReflectionHelpers.getField(cameraFsm, "mCameraFsm");
        return (StateKey) ReflectionHelpers.callInstanceMethod(fsm, "getState");
    }
}
