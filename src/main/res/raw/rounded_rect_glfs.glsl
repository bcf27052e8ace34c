// ROUNDED_RECT: the quad minus its corners; uSize is the half extent of the straight part, so the
// corner radii are 1 - uSize. An outline uFactor wide (quad units) is drawn in uColor.
precision mediump float;
uniform float uOpacity;
uniform vec2 uSize;
uniform vec4 uColor;
uniform float uFactor;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    vec2 radius = vec2(1.0) - uSize;
    vec2 q = abs(vPosition);
    vec2 corner = max(q - uSize, 0.0);
    float edge = min(1.0 - q.x, 1.0 - q.y);
    if (radius.x > 0.0 && radius.y > 0.0 && corner.x > 0.0 && corner.y > 0.0) {
        float d = length(corner / radius);
        if (d > 1.0) {
            discard;
        }
        edge = (1.0 - d) * min(radius.x, radius.y);
    }
    vec4 color = (uFactor > 0.0 && edge < uFactor) ? uColor : vColor;
    gl_FragColor = vec4(color.rgb, color.a * uOpacity);
}
