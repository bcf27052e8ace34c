/*
 * Computes an output frame size from a source width and height. AbsoluteSize returns its fixed
 * values whatever the input, and RelativeSize scales each side by one ratio.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public abstract class FrameSize {
    public abstract int getOutWidth(int width, int height);
    public abstract int getOutHeight(int width,int height);

    public static class AbsoluteSize extends FrameSize{
        /**
         * The 96 × 96 defaults are always replaced, because the only constructor sets both fields.
         */
        private int width = 96;
        private int height = 96;

        public AbsoluteSize(int width,int height){
            this.width = width;
            this.height = height;
        }
        public int getWidth(){
            return width;
        }
        public int getHeight(){
            return height;
        }

        @Override
        public int getOutWidth(int w,int h) {
            return width;
        }

        @Override
        public int getOutHeight(int w,int h) {
            return height;
        }
    }
    public static class RelativeSize extends FrameSize{
        private float ratio = 1.0f;

        public RelativeSize(){
        }

        public RelativeSize(float ratio){
            this.ratio = ratio;
        }
        public float getRatio(){
            return ratio;
        }

        @Override
        public int getOutWidth(int w,int h) {
            // The cast truncates toward zero, so 1001 × 0.25 = 250.25 gives 250; the default ratio
            // of 1.0 keeps the source size.
            int width = (int) (w * ratio);
            return width;
        }

        @Override
        public int getOutHeight(int w, int h) {
            int height = (int) (h * ratio);
            return height;
        }
    }



}
