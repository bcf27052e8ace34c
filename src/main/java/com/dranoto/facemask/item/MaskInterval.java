/*
 * Pairs a MaskType with a start time and an end time, both held as longs. Each setter returns
 * this, so calls can be chained.
 */
package com.dranoto.facemask.item;

public class MaskInterval {
    private MaskType maskType;
    private long startTimeUs;
    private long endTimeUs;

    /**
     * Only the type is set here, so both times stay 0 until their setters run.
     */
    public MaskInterval(MaskType type){
        maskType=type;
    }

    public MaskType getMaskType() {
        return maskType;
    }

    public MaskInterval setMaskType(MaskType maskType) {
        this.maskType = maskType;
        return this;
    }

    public long getStartTimeUs() {
        return startTimeUs;
    }

    public MaskInterval setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
        return this;
    }

    public long getEndTimeUs() {
        return endTimeUs;
    }

    public MaskInterval setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;
        return this;
    }


}
