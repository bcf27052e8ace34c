// Camera preview: samples the external (OES) texture the camera streams into.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTexture;
uniform float uAlpha;
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = vec4(texture2D(uTexture, vTextureCoord).rgb, 1.0) * uAlpha;
}
