package com.dranoto.facemask.item;

/**
 * Holds one resource file name; THEME_FILE is a fixed file name constant.
 */
public class ThemeResource {
    public static final String THEME_FILE = "theme.mv";
    public String resourceFilename;

    public String getResourceFilename() {
        return resourceFilename;
    }

}
