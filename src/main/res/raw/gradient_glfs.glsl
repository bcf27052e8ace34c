// GRADIENT: uColor fading out in the gradient's direction. uInvert flips an axis, uFactor picks
// the axes of a straight gradient and uDiagonal blends both. Output is premultiplied.
precision mediump float;
uniform vec4 uColor;
uniform float uOpacity;
uniform float uDiagonal;
uniform vec2 uInvert;
uniform vec2 uFactor;
varying vec2 vPosition;

void main() {
    float tx = mix(vPosition.x, 1.0 - vPosition.x, uInvert.x);
    float ty = mix(vPosition.y, 1.0 - vPosition.y, uInvert.y);
    float t = (uDiagonal > 0.5) ? (tx + ty) * 0.5 : tx * uFactor.x + ty * uFactor.y;
    float alpha = uColor.a * clamp(t, 0.0, 1.0) * uOpacity;
    gl_FragColor = vec4(uColor.rgb * alpha, alpha);
}
