/*
 * Frame effects each configure an ExternalTextureRender in prepare and link into a one-way chain
 * through setNext and getNext; prepare never follows next itself. Ratate loads rotated triangle
 * vertex data and then, if given, a ColorFormat. ColorFormat hands a fragment shader to
 * surfaceCreated. CropEffect changes nothing, and GetFrameParam only checks whether one is in the
 * chain.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public abstract class FrameEffect {
    private FrameEffect next;
    /**
     * Returns the effect just attached rather than this, so a.setNext(b).setNext(c) builds the
     * chain a, b, c.
     */
    public FrameEffect setNext(FrameEffect frameEffect){
        next = frameEffect;
        return next;
    }
    public FrameEffect getNext(){
        return next;
    }





    public abstract void prepare(ExternalTextureRender externalTextureRender);

    public static class CropEffect extends FrameEffect{

        @Override
        public void prepare(ExternalTextureRender externalTextureRender) {
        }
    }



    public static class Ratate extends FrameEffect{

        private Angle angle = Angle.ROTATE_0;
        private ColorFormat colorFormat;

        public Ratate(){
        }

        public Ratate(Angle angle){
            this.angle = angle;

        }
        public Ratate(Angle angle, ColorFormat colorFormat){
            this.angle = angle;
            this.colorFormat = colorFormat;
        }

        @Override
        public void prepare(ExternalTextureRender externalTextureRender) {
            externalTextureRender.changeTriangleVerticesData(angle.verticesData);
            // Colour conversion runs after the vertex data is set, so one Ratate can both rotate
            // and recolour.
            if (colorFormat != null)
                colorFormat.prepare(externalTextureRender);
        }

        /**
         * ROTATE_0 uses the no-argument constructor and leaves verticesData null, so null reaches
         * changeTriangleVerticesData for the unrotated case; the others take fixed arrays from
         * VerticesDataConstants.
         */
        public enum Angle{
            ROTATE_0,
            ROTATE_90 (VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_90),
            ROTATE_180 (VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_180),
            ROTATE_270 (VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_270);
            float [] verticesData;

            Angle(){
            }
            Angle(float [] verticesData){
                this.verticesData = verticesData;
            }

        }

    }

    public static class ColorFormat extends FrameEffect{
        private Format format = Format.RGBA;

        public ColorFormat(Format format){
            this.format = format;
        }

        @Override
        public void prepare(ExternalTextureRender externalTextureRender) {
            // RGBA has no shader string, so null is passed for it; BGRA passes its own shader.
            externalTextureRender.surfaceCreated(null, format.fragmentShader);
        }

        public enum Format{
            RGBA,
            /**
             * Samples the external texture and writes the colour with red and blue swapped.
             */
            BGRA("#extension GL_OES_EGL_image_external : require\n"
            +"precision mediump float;\n"
            +"varying vec2 vTextureCoord;\n"
            +"uniform samplerExternalOES sTexture;\n"
            +"void main() {\n"
                    +"    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n"
                    +"    gl_FragColor = vec4(color.b,color.g,color.r, color.a);\n"
                    +"}\n"
            );



            private String fragmentShader;

            Format(){
            }
            Format(String fragmentShader){
                this.fragmentShader = fragmentShader;
            }
        }
    }

}
