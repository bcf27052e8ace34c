package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.camera.CameraAR;
import com.motorola.camera.Controller;
import com.motorola.camera.R;
import com.motorola.camera.fsm.ChangeEvent;
import com.motorola.camera.fsm.camera.FsmContext;
import com.motorola.camera.fsm.camera.StateChangeListener;
import com.motorola.camera.fsm.camera.StateKey;
import com.motorola.camera.ui.SettingSoundPlayer;
import com.motorola.camera.ui.widgets.gl.PreviewSurfaceView;
import com.motorola.camera.ui.widgets.gl.TextureManager;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.textures.ListTexture;
import com.motorola.camera.ui.widgets.gl.textures.Texture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    private static MediaStoreStandIn sMediaStore;
    /** The program last started. */
    private static AppHost sRunning;

    private final ActivityController<CameraAR> mController;
    private final List<StateChangeListener> mWatchers = new ArrayList<>();
    private boolean mSurfaceCreated;
    private boolean mPaused;
    private long mDownTime;
    private ShadowActivity.PermissionsRequest mAnsweredRequest;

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
        // The app's threads and singletons outlive a test in this process: a program that an
        // earlier test left running is paused first (the rest of that test's Android is gone), so
        // it closes its camera before the new one opens it.
        if (sRunning != null && !sRunning.activity().isDestroyed()) {
            sRunning.mController.pause();
            sRunning.run(1000);
        }
        sRunning = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        DeviceStandIn.install(app);
        // The phone's media provider outlives a program's start: the app's threads keep their
        // clients of it, so one stand-in serves every start, its tables made afresh.
        if (sMediaStore == null) {
            sMediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class,
                    MediaStore.AUTHORITY);
        } else {
            sMediaStore.onCreate();
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, sMediaStore);
        }
        StandInCaptureSession.reset();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras);
        return launch(app, launch);
    }

    private static AppHost launch(Application app, Intent launch) {
        AppHost host = new AppHost(Robolectric.buildActivity(CameraAR.class, launch));
        sRunning = host;
        // A paused GL view loses its surface; a resumed one gets a new surface, as its GL thread
        // would make it.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                host.mPaused = true;
                host.mSurfaceCreated = false;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                host.mPaused = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        host.mController.setup();
        host.run(1000);
        return host;
    }

    /**
     * Leaves the program as the user would and launches it again with the same intent, in the same
     * process; the stand-ins stay in place.
     */
    public AppHost restart() {
        Intent launch = new Intent(activity().getIntent());
        close();
        return launch(RuntimeEnvironment.getApplication(), launch);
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
     * The phone lies untouched for the time: its clock moves on in one go, and what falls due in it
     * runs.
     */
    public void leaveUntouched(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        run(300);
    }

    /**
     * Runs until the state machine is in the state, or the time is up; true if it got there.
     */
    public boolean runUntil(StateKey state, long millis) {
        return runUntil(() -> state.equals(state()), millis);
    }

    /**
     * Runs until the condition holds, or the time is up; true if it came. The time is the phone's
     * clock, and also real time, so that a busy machine's slower threads get as long.
     */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        long start = System.currentTimeMillis();
        for (long t = 0; t < 4 * millis; t += FRAME_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (t >= millis && System.currentTimeMillis() - start >= millis) {
                break;
            }
            frame();
        }
        return condition.getAsBoolean();
    }

    /**
     * The pictures saved, as the media store lists them: oldest first.
     */
    public static List<File> pictures() {
        List<File> pictures = new ArrayList<>();
        try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns._ID)) {
            while (rows != null && rows.moveToNext()) {
                pictures.add(new File(rows.getString(0)));
            }
        }
        return pictures;
    }

    private void frame() {
        idle();
        StandInCaptureSession.frame();
        idle();
        drawFrame();
        shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
        // Gives the app's background threads (camera, saving, recording) a moment of real time.
        try {
            Thread.sleep(FRAME_MS / 4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The GL thread's part: while the activity runs, its surface is made at the view's size, then
     * each frame drawn.
     */
    private void drawFrame() {
        CameraAR activity = activity();
        if (activity == null || mPaused || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        PreviewSurfaceView view = activity.findViewById(R.id.preview_surface);
        if (view == null) {
            return;
        }
        GLSurfaceView.Renderer renderer = view.getRenderer();
        if (!mSurfaceCreated) {
            // GLSurfaceView's GL thread hands the renderer a live GL10 and EGLConfig; here both
            // are null, so a renderer that calls into them gets a NullPointerException under this
            // host only.
            renderer.onSurfaceCreated(null, null);
            // This is called once per new surface, unlike GLSurfaceView, which calls it again
            // whenever the view's size changes.
            renderer.onSurfaceChanged(null, Math.max(view.getWidth(), 1),
                    Math.max(view.getHeight(), 1));
            mSurfaceCreated = true;
        }
        // A frame is drawn on every step whatever the render mode, unlike GLSurfaceView, which in
        // RENDERMODE_WHEN_DIRTY draws only after requestRender().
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
     * A tap at the middle of a view of the activity's window.
     */
    public void tap(View view) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        tap(origin[0] + view.getWidth() / 2f, origin[1] + view.getHeight() / 2f);
    }

    /**
     * The system's permission dialog: it covers the activity (which pauses), the user allows or
     * denies what the app last asked for, and the activity resumes with the result. Returns the
     * permissions asked for, or null if nothing was asked.
     */
    public String[] answerPermissionRequest(boolean allow) {
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity()).getLastRequestedPermission();
        if (request == null || request == mAnsweredRequest) {
            return null;
        }
        mAnsweredRequest = request;
        // One answer is given for every permission asked, where the system dialog lets the user
        // answer each one apart.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        mController.pause();
        run(300);
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    request.requestedPermissions);
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
        mController.resume();
        run(300);
        return request.requestedPermissions;
    }

    /**
     * The system screen that the app last started for a result covers the activity (which
     * pauses), ends with the given result, and the activity resumes with it. Returns the intent
     * the screen was started with, or null if the app started none.
     */
    public Intent answerActivityRequest(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request =
                shadowOf(activity()).getNextStartedActivityForResult();
        if (request == null) {
            return null;
        }
        mController.pause();
        run(300);
        shadowOf(activity()).receiveResult(request.intent, resultCode, data);
        mController.resume();
        run(300);
        return request.intent;
    }

    /**
     * A key pressed and released.
     */
    public void key(int keyCode) {
        // This constructor leaves the down and event times at 0, unlike the phone's key events,
        // which carry the uptime of the press.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run(300);
    }

    /**
     * The user leaves the program (the task is closed): the activity is paused, stopped and
     * destroyed and the program runs on until it has let go of the camera. The process and its
     * singletons stay, as on the phone, so a later start in the same test run is a relaunch.
     */
    public void close() {
        CameraAR activity = activity();
        if (activity != null && !activity.isDestroyed()) {
            mController.pause().stop().destroy();
            run(1000);
        }
    }

    /**
     * The GL component drawn in the given slot of the running program's scene.
     */
    @SuppressWarnings("unchecked")
    public <T extends iGlComponent> T component(TextureManager.DrawOrder control) {
        PreviewSurfaceView view = activity().findViewById(R.id.preview_surface);
        TextureManager textures = ReflectionHelpers.callInstanceMethod(view.getRenderer(),
                "getTextureManager");
        return (T) textures.getComponent(control);
    }

    /**
     * Where a point of the GL world shows on the screen, in window pixels: world coordinates have
     * their origin at the surface's centre and y growing upward.
     */
    public PointF screenPoint(Vector3F world) {
        PreviewSurfaceView view = activity().findViewById(R.id.preview_surface);
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        return new PointF(origin[0] + view.getWidth() / 2f + world.x,
                origin[1] + view.getHeight() / 2f - world.y);
    }

    /**
     * Where a GL-drawn control shows on the screen, in window pixels.
     */
    public PointF screenPoint(TextureManager.DrawOrder control) {
        return screenPoint(component(control).getPosition());
    }

    /**
     * A tap on an item of a GL-drawn list, where the list shows it now (scrolled as it is).
     */
    public void tap(ListTexture list, Texture item) {
        Vector3F at = new Vector3F(list.getPostTranslation());
        at.add(list.getViewMatrixOffset());
        at.add(item.getPostTranslation());
        PointF point = screenPoint(at);
        tap(point.x, point.y);
    }

    /**
     * Notes, in order, each of the given states that the state machine enters from now on.
     */
    public List<StateKey> watch(StateKey... states) {
        final List<StateKey> keys = Arrays.asList(states);
        final List<StateKey> entered = new CopyOnWriteArrayList<>();
        Controller controller = ReflectionHelpers.getField(activity(), "mController");
        // The state machine holds its listeners weakly; the host keeps this one.
        StateChangeListener watcher = new StateChangeListener() {
            @Override
            public Collection<StateKey> getStatesToListenFor() {
                return keys;
            }

            @Override
            public void stateChanged(ChangeEvent<StateKey, FsmContext> event) {
                for (StateKey key : keys) {
                    if (event.isEntering(key)) {
                        entered.add(key);
                    }
                }
            }
        };
        mWatchers.add(watcher);
        controller.registerStateChangeListener(watcher);
        return entered;
    }

    /**
     * The files in the camera's folder of the phone's storage, DCIM/Camera.
     */
    public static List<File> savedFiles() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Whether the phone played the raw sound through the app's sound pools.
     */
    public static boolean soundPlayed(int rawId) {
        SoundPool[] pools = ReflectionHelpers.getField(
                ReflectionHelpers.callStaticMethod(SettingSoundPlayer.class, "getInstance"),
                "mSoundPool");
        for (SoundPool pool : pools) {
            if (pool != null && ((ShadowSoundPool) Shadow.extract(pool)).wasResourcePlayed(rawId)) {
                return true;
            }
        }
        return false;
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
