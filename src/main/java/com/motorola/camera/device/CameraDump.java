/*
 * Holds a shared string constant used as a not-found marker.
 */
package com.motorola.camera.device;

public class CameraDump {

    public static final String NOT_FOUND = "NOT_FOUND";
}
