/*
 * Frame request settings, with defaults of one CLOSEST_SYNC frame at 0 ms, quarter size, and no
 * effects.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public class GetFrameParam{
    public FrameTime frameTime = new FrameTime.SingleFrameTime();
    public FrameSize frameSize = new FrameSize.RelativeSize(0.25f);
    public FrameEffect frameEffect;

    /**
     * Returns 1 if any effect in the chain is a CropEffect, and 0 otherwise, including for a null
     * chain.
     */
    int getFillZoomLetterBox() {
        for(FrameEffect eff = frameEffect; eff != null;eff=eff.getNext())
        {
            if(eff instanceof FrameEffect.CropEffect){
                return 1;
            }
        }
        return 0;
    }
}
