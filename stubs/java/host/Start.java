package host;

import com.motorola.camera.fsm.camera.states.modes.PhotoStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (README, "Start the program"): Robolectric's JUnit runner runs it, it starts
 * CameraAR on its host, lets it run until the camera previews, and prints what the program
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost host = AppHost.start();
        host.runUntil(PhotoStates.PHOTO_IDLE_KEY, 10000);
        System.out.println("Camera state machine: " + host.state());
        System.out.println("Files saved: " + AppHost.savedFiles());
    }
}
