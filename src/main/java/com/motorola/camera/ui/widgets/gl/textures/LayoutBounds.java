package com.motorola.camera.ui.widgets.gl.textures;

/**
 * Class representing the dimensions for a view.
 */
public class LayoutBounds {
    public static enum Type {
        /** Immutable size */
        FIXED,

        /** Final dimensions based on the parent */
        MATCH_VIEW,

        /** Final dimensions measured by the view */
        WRAP_CONTENT;
    }

    private int mHeight;
    private int mWidth;
    private Type mLayoutType;

    /**
     * Create a new instance of this class.<br />
     * It is initialized as {@link LayoutBounds.Type#FIXED}.
     *
     * @param width of the view
     * @param height of the view
     */
    public LayoutBounds(int width, int height) {
        this(Type.FIXED, width, height);
    }

    /**
     * Create a new instance of this class.<br />
     * It is initialized with the given type and a width and height of zero.
     *
     * @param type of the View bounds
     */
    public LayoutBounds(Type type) {
        this(type, 0, 0);
    }

    /**
     * Create a new instance of this class.
     *
     * @param type of the View bounds
     * @param width of the view
     * @param height of the view
     */
    public LayoutBounds(Type type, int width, int height) {
        mLayoutType = type;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Create a new instance of this class copying the data of the passed
     * <code>layoutBounds</code>
     *
     * @param layoutBounds to be copied
     */
    public LayoutBounds(LayoutBounds layoutBounds) {
        this(layoutBounds.mLayoutType, layoutBounds.mWidth, layoutBounds.mHeight);
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return mHeight;
    }

    public Type getType() {
        return mLayoutType;
    }

    @Override
    public String toString() {
        return "LayoutBounds{" +
                "mHeight=" + mHeight +
                ", mWidth=" + mWidth +
                ", mLayoutType=" + mLayoutType +
                '}';
    }
}
