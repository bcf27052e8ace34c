/*
 * Mutable description of one animated effect parameter: an id, a segment count, an AnimSeg array
 * and a value scale, set through constructors or chained setters that return this.
 */
package com.dranoto.dsg.mmap.api.videoeditor;

public class EffectParam {
    private static final String TAG = "com.dranoto.dsg.mmap.api.videoeditor.EffectParam";
    public int paramId;
    /**
     * numSeg and seg are stored independently, so each constructor and setter keeps the count
     * exactly as given.
     */
    public int numSeg;
    public AnimSeg[] seg;
    public int valueScale;


    public EffectParam() {
    }

    public EffectParam(int paramId, int numSeg, AnimSeg[] seg) {
        this.paramId = paramId;
        this.numSeg = numSeg;
        this.seg = seg;
        // The three-argument form leaves valueScale at 0, the same value the no-argument
        // constructor gives it.
        valueScale = 0;
    }
    public EffectParam(int paramId, int numSeg, AnimSeg[] seg,int valueScale) {
        this.paramId = paramId;
        this.numSeg = numSeg;
        this.seg = seg;
        this.valueScale = valueScale;
    }

    public EffectParam setParamId(int paramId) {
        this.paramId = paramId;
        return this;
    }

    public EffectParam setNumSeg(int numSeg) {
        this.numSeg = numSeg;
        return this;
    }

    public EffectParam setSeg(AnimSeg[] seg) {
        this.seg = seg;
        return this;
    }

    public EffectParam setValueScale(int valueScale) {
        this.valueScale = valueScale;
        return this;
    }
}
