package com.motorola.camera.ui.widgets.gl.textures;

/**
 * Provides layout parameters for ScrollableListTextures.
 */
public class LayoutSpec {

    public enum Justify {
        LEFT, CENTER, RIGHT;
    }

    private float mItemPadding;
    private Justify mJustify;

    /**
     * Private so that instances are made only through Builder or getDefaultLayoutSpec.
     */
    private LayoutSpec(float itemPadding, Justify justify) {
        mItemPadding = itemPadding;
        mJustify = justify;
    }

    /**
     * @return the current amount of padding between each list item
     */
    public float getItemPadding() {
        return mItemPadding;
    }

    /**
     * @returns the scrollable list justification
     */
    public Justify getJustify() {
        return mJustify;
    }

    /**
     * Get a default instance of the layout spec.<br />
     * It has no padding between the items and is right justified.
     * @return the default layout spec
     */
    public static LayoutSpec getDefaultLayoutSpec() {
        return new Builder().itemPadding(0f).justify(Justify.RIGHT).build();
    }

    /**
     * Starts with padding 0 and CENTER justification. This differs from getDefaultLayoutSpec,
     * which uses RIGHT.
     */
    public static class Builder {
        private float itemPadding = 0;
        private Justify justify = Justify.CENTER;

        /**
         * Set the padding between the items
         */
        public Builder itemPadding(float padding) {
            itemPadding = padding;
            return this;
        }

        public Builder justify(Justify justify) {
            this.justify = justify;
            return this;
        }

        /**
         * @return a LayoutSpec based in the properties of the Builder
         */
        public LayoutSpec build() {
            return new LayoutSpec(itemPadding, justify);
        }
    }
}
