/*
 * Represents a closed time range, by default 0 up to MAX_DURATION, whose bounds can be read from
 * the "start" and "end" attributes of a parsed XML node.
 */
package com.dranoto.dsg.text.custom.seqment;

import com.dranoto.dsg.text.custom.xml.Node;

public class Interval implements CustomTextConstant {

    private int start = 0;
    private int end   = MAX_DURATION;

    public Interval() {
    }

    public Interval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public Interval setStart(int start) {
        this.start = start;
        return this;
    }

    public int getEnd() {
        return end;
    }

    public Interval setEnd(int end) {
        this.end = end;
        return this;
    }

    /**
     * Both ends are inclusive, so with the default range the time 10000 is still contained.
     */
    public boolean contains(int time) {
        return start <= time && time <= end;
    }

    public float getDuration() {
        return end - start;
    }

    /**
     * Attributes other than start and end are ignored, and a missing one keeps its current value.
     * A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public Interval parse(Node node) {
        for (String attributeKey : node.attributes.keySet()) {
            switch (attributeKey) {
                case "start":
                    start = Integer.valueOf(node.attributes.get(attributeKey));
                    break;
                case "end":
                    end = Integer.valueOf(node.attributes.get(attributeKey));
                    break;
            }
        }
        return this;
    }
}
