package stubs;

import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's ImageReader closing (not part of the app): once closed, the reader
 * hands out no more images, so a frame that was already on its way finds none (acquire answers
 * null), as on the phone. Robolectric's reader otherwise throws there, on the app's camera thread.
 */
@Implements(ImageReader.class)
public class StandInImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader mReader;

    @Override
    @Implementation
    protected void close() {
        // Under the reader's own close lock, as the phone's close marks it invalid.
        synchronized (ReflectionHelpers.<Object>getField(mReader, "mCloseLock")) {
            ReflectionHelpers.setField(mReader, "mIsReaderValid", false);
        }
        super.close();
    }
}
