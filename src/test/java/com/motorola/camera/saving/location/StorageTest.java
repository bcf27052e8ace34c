package com.motorola.camera.saving.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.camera.ShotType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage rules that the capture jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The free-space check: strictly more than 50 MB for a picture and 200 MB for a video.
     */
    @Test
    public void spaceMustExceed50MbForAPictureAnd200MbForAVideo() {
        // Each pair is a limit and one byte over it. At the limit the check fails, because the
        // space must be strictly greater.
        assertFalse(Storage.hasSufficientSpace(51200000L, ShotType.SINGLE));
        assertTrue(Storage.hasSufficientSpace(51200001L, ShotType.SINGLE));
        assertFalse(Storage.hasSufficientSpace(204800000L, ShotType.VIDEO));
        assertTrue(Storage.hasSufficientSpace(204800001L, ShotType.VIDEO));
    }
}
