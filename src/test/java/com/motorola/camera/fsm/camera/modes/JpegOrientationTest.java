package com.motorola.camera.fsm.camera.modes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import host.AppHost;
import stubs.StandInCaptureSession;

@RunWith(RobolectricTestRunner.class)
public class JpegOrientationTest {
    private static final String EXTRA_CAMERA = "com.motorola.arselfie.intent.EXTRA_CAMERA";

    private SensorManager mSensors;
    private Sensor mAccelerometer;
    private AppHost mHost;

    @Before
    public void setUp() {
        // The phone's accelerometer, which tells the app how the device is held.
        mSensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer is added so the app has one to listen to.
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(mSensors).addSensor(mAccelerometer);
    }

    /**
     * A picture taken with the device turned carries the orientation relative to the sensor:
     * the front lens (sensor at 270) is mirrored, so its turn counts backwards; the back lens
     * (sensor at 90) adds it. The second picture, after the program was left and started again,
     * is saved too.
     */
    @Test
    public void jpegOrientationFollowsTheTurnPerLensFacing() {
        mHost = AppHost.start();
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        turn(90);
        // Front lens: 270 - 90 = 180.
        assertEquals(180, takePicture());
        // Closed before the second start, so the first host's camera does not stay open.
        mHost.close();

        // The extra starts the app on the back lens.
        mHost = AppHost.start(new Intent().putExtra(EXTRA_CAMERA,
                CameraCharacteristics.LENS_FACING_BACK), AppHost.PERMISSIONS);
        assertTrue(mHost.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000));
        turn(270);
        // Back lens: (90 + 270) % 360 = 0.
        assertEquals(0, takePicture());
    }

    /**
     * The accelerometer's reading with the device turned clockwise by the degrees from upright.
     */
    private void turn(int degrees) {
        double angle = Math.toRadians(degrees);
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer)
                .setValues(new float[]{(float) (-9.81 * Math.sin(angle)),
                        (float) (9.81 * Math.cos(angle)), 0f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
        // Lets the app handle the reading before the capture.
        mHost.run(100);
    }

    /**
     * Takes a picture with the camera key and waits until it is saved; returns the JPEG
     * orientation that its capture carried.
     */
    private int takePicture() {
        int saved = pictures();
        mHost.key(KeyEvent.KEYCODE_CAMERA);
        // Polls in 100 ms steps, up to 10 s in all.
        for (int t = 0; t < 10000 && pictures() == saved; t += 100) {
            mHost.run(100);
        }
        assertEquals(saved + 1, pictures());
        // The first request that carries JPEG_ORIENTATION is taken as the still capture.
        for (CaptureRequest request : StandInCaptureSession.captures()) {
            Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
            if (orientation != null) {
                return orientation;
            }
        }
        throw new AssertionError("no still capture");
    }

    /**
     * The pictures saved in the phone's DCIM/Camera (a file is made empty before it is written).
     */
    private static int pictures() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera").listFiles(
                        file -> file.getName().startsWith("IMG_") && file.length() > 0);
        // A folder that does not exist yet gives null, which counts as zero.
        return files == null ? 0 : files.length;
    }
}
