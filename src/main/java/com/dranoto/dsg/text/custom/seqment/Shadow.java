/*
 * Holds a shadow's radius, x and y offsets and colour, filled from a node's attributes by parse()
 * and also settable through chainable setters.
 */
package com.dranoto.dsg.text.custom.seqment;

import com.dranoto.dsg.text.custom.xml.Node;

public class Shadow {
    private float radius;
    private float dx;
    private float dy;
    private int shadowColor;

    public float getRadius() {
        return radius;
    }

    public Shadow setRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public float getDx() {
        return dx;
    }

    public Shadow setDx(float dx) {
        this.dx = dx;
        return this;
    }

    public float getDy() {
        return dy;
    }

    public Shadow setDy(float dy) {
        this.dy = dy;
        return this;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public Shadow setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        return this;
    }

    /**
     * Attributes it does not know are ignored and missing ones keep their current values; if both
     * color and colorHex are present, whichever the key iteration reaches last wins.
     */
    public Shadow parse(Node node) {
        for (String name : node.attributes.keySet()){
            switch (name){
                case "radius":
                    radius = node.getFloatAttribute("radius");
                    break;
                case "dx":
                    dx = node.getFloatAttribute("dx");
                    break;
                case "dy":
                    dy = node.getFloatAttribute("dy");
                    break;
                case "color":
                    // The value is parsed as a long and then truncated to an int, so an ARGB value
                    // above the int range still fits: 4278190080 is 0xFF000000, which becomes
                    // -16777216.
                    shadowColor = Long.valueOf(node.attributes.get(name)).intValue();
                    break;
                case "colorHex":
                    // Takes bare hex digits, since Long.valueOf with radix 16 rejects a # or 0x
                    // prefix; FF000000 gives the same -16777216.
                    shadowColor = Long.valueOf(node.attributes.get(name), 16).intValue();
                    break;
            }
        }
        return this;
    }
}
