// CURVED_PROGRESS: a ring on a quad spanning -0.5..0.5.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
varying vec2 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vPosition = aPosition.xy;
}
