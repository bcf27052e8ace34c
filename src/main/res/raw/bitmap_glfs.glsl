// Textured quad: BITMAP. Bitmaps are uploaded premultiplied, so the output is premultiplied too.
precision mediump float;
uniform sampler2D uTexture;
uniform float uOpacity;
// Width of the fade at the left and right edges, as a fraction of the texture width; 0 fades none.
uniform float uOpacityFrom;
// 1: the texture's alpha only masks the background colour, drawn in the texture's shape.
uniform int uMask;
// 1: the texture's colour is inverted, so white icons show black.
uniform int uColorChange;
// Image aspect, crop aspect, corner radius on x and y; an image aspect of 0 means no crop.
uniform vec4 uShapeChange;
// Drawn under the texture; transparent by default.
uniform vec4 uColorBg;
varying vec2 vTextureCoord;
varying vec2 vPosition;

float cropAlpha() {
    float imageAspect = uShapeChange.x;
    if (imageAspect <= 0.0) {
        return 1.0;
    }
    float cropAspect = uShapeChange.y;
    // Half extents of the image are (imageAspect, 1); the crop is fitted inside them.
    vec2 halfSize = vec2(imageAspect, 1.0);
    if (cropAspect > imageAspect) {
        halfSize.y = imageAspect / cropAspect;
    } else if (cropAspect < imageAspect) {
        halfSize.x = cropAspect;
    }
    vec2 q = abs(vPosition * vec2(imageAspect, 1.0));
    if (q.x > halfSize.x || q.y > halfSize.y) {
        return 0.0;
    }
    vec2 radius = uShapeChange.zw;
    vec2 corner = q - (halfSize - radius);
    if (radius.x > 0.0 && radius.y > 0.0 && corner.x > 0.0 && corner.y > 0.0
            && dot(corner / radius, corner / radius) > 1.0) {
        return 0.0;
    }
    return 1.0;
}

void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    if (uColorChange == 1) {
        color.rgb = color.a - color.rgb;
    }
    if (uMask == 1) {
        color = vec4(uColorBg.rgb * uColorBg.a, uColorBg.a) * color.a;
    } else {
        color += vec4(uColorBg.rgb * uColorBg.a, uColorBg.a) * (1.0 - color.a);
    }
    float alpha = uOpacity * cropAlpha();
    if (uOpacityFrom > 0.0) {
        float edge = min(vTextureCoord.x, 1.0 - vTextureCoord.x);
        alpha *= clamp(edge / uOpacityFrom, 0.0, 1.0);
    }
    gl_FragColor = color * alpha;
}
