// CURVED_PROGRESS: the ring between radii uRadii.x and uRadii.y, along the arc from uAngles.x to
// uAngles.y degrees; the first uFactor (0..1) of the arc is uColorFg, the rest uColorBg.
precision mediump float;
uniform float uOpacity;
uniform vec4 uColorFg;
uniform vec4 uColorBg;
uniform vec2 uRadii;
uniform vec2 uAngles;
uniform float uFactor;
varying vec2 vPosition;

void main() {
    float r = length(vPosition);
    if (r < uRadii.x || r > uRadii.y) {
        discard;
    }
    float angle = mod(degrees(atan(vPosition.y, vPosition.x)) - uAngles.x + 360.0, 360.0);
    float sweep = uAngles.y - uAngles.x;
    if (angle > sweep) {
        discard;
    }
    vec4 color = (angle <= sweep * uFactor) ? uColorFg : uColorBg;
    gl_FragColor = vec4(color.rgb, color.a * uOpacity);
}
