package com.motorola.camera.ui.widgets.gl.trig;

import android.graphics.PointF;

/**
 * <pre>
 *     Trigonometry helper to aid in angle movement
 * </pre>
 */
public class TrigHelper {

    /**
     * Angle in degrees, counted counter-clockwise from the positive x axis on screen.
     */
    public static PointF getPosition(PointF from, float distance, float directionAngle) {
        //directional vector based on angle of motion
        double directBasedOnAngleRadian = Math.toRadians(directionAngle);
        PointF result = new PointF();
        float resultX = from.x + (float) (distance * Math.cos(directBasedOnAngleRadian));
        // Subtract the y because the actual image height is inverse
        float resultY = from.y - (float) (distance * Math.sin(directBasedOnAngleRadian));
        result.set(resultX, resultY);
        return result;
    }

    /**
     * Rotates around the origin, not around a given center; positive angles turn counter-clockwise
     * in a y-up frame.
     */
    public static PointF getPositionAfterRotation(PointF pointToRotate, float rotationAngle) {
        double rotationAngleRadians = Math.toRadians(rotationAngle);

        // Rotation matrix to calculate the Cartesian coordinates after rotation.
        float newX = (float)(Math.cos(rotationAngleRadians) * pointToRotate.x -
                Math.sin(rotationAngleRadians) * pointToRotate.y);

        // Example: (1, 0) rotated by 90 gives about (0, 1), with small float error.
        float newY = (float)(Math.cos(rotationAngleRadians) * pointToRotate.y +
                Math.sin(rotationAngleRadians) * pointToRotate.x);

        return new PointF(newX, newY);
    }
}
