// CIRCLE: a disc of uRadius, or the arc of it from uAngles.x to uAngles.y degrees, running
// counter-clockwise from the +x axis and wrapping past 360.
precision mediump float;
uniform float uOpacity;
uniform float uRadius;
uniform vec2 uAngles;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    float r = length(vPosition);
    if (r > uRadius) {
        discard;
    }
    if (abs(uAngles.y - uAngles.x) < 360.0) {
        float angle = degrees(atan(vPosition.y, vPosition.x));
        if (angle < 0.0) {
            angle += 360.0;
        }
        float start = mod(uAngles.x, 360.0);
        float end = mod(uAngles.y, 360.0);
        bool inArc = (start <= end) ? (angle >= start && angle <= end)
                : (angle >= start || angle <= end);
        if (!inArc) {
            discard;
        }
    }
    // A thin soft rim instead of a jagged edge.
    float rim = 1.0 - smoothstep(uRadius * 0.98, uRadius, r);
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity * rim);
}
