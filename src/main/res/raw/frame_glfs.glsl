// FRAME_1 and FRAME_2: the vertex colour, faded by the opacity.
precision mediump float;
uniform float uOpacity;
varying vec4 vColor;

void main() {
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity);
}
