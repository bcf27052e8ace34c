/*
 * Gives each sprite image a fixed int id: 100 constants with distinct values from 1 to 100,
 * numbered in a row and mostly in alphabetical order of name. TextureAtlasComponent's lookups take
 * an int key of this kind. A key with no entry in the loaded atlas map gets null vertices, an
 * empty rect or a NoSuchElementException rather than sprite data.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

/**
 * The values are compile-time constants, so Java copies them into each class that uses them. A
 * changed value reaches callers only after they are recompiled. Inserting a new name in order
 * means renumbering every constant after it. No constant uses 0, so 0 never names a sprite here.
 */
public class Sprites {
    public static final int BTN_BACK_ARROW = 1;
    public static final int BTN_BG = 2;
    public static final int BTN_BG_PRESS = 3;
    public static final int BTN_BG_WHITE = 4;
    public static final int BTN_CAMERA = 5;
    public static final int BTN_CANCEL = 6;
    public static final int BTN_FACE_FILTER_ADD = 7;
    public static final int BTN_FACE_FILTER_ALPHA = 8;
    /**
     * The nine download-progress frames run in a row from 13 to 21, so frame n is
     * BTN_FACE_FILTER_DOWNLOADING_0 + n; for example, frame 4 is 13 + 4 = 17. This sum only holds
     * while the nine stay next to each other and in order.
     */
    public static final int BTN_FACE_FILTER_BG = 9;
    public static final int BTN_FACE_FILTER_BG_SELECTED = 10;
    public static final int BTN_FACE_FILTER_DELETE = 11;
    public static final int BTN_FACE_FILTER_DOWNLOAD = 12;
    public static final int BTN_FACE_FILTER_DOWNLOADING_0 = 13;
    public static final int BTN_FACE_FILTER_DOWNLOADING_1 = 14;
    public static final int BTN_FACE_FILTER_DOWNLOADING_2 = 15;
    public static final int BTN_FACE_FILTER_DOWNLOADING_3 = 16;
    public static final int BTN_FACE_FILTER_DOWNLOADING_4 = 17;
    public static final int BTN_FACE_FILTER_DOWNLOADING_5 = 18;
    public static final int BTN_FACE_FILTER_DOWNLOADING_6 = 19;
    public static final int BTN_FACE_FILTER_DOWNLOADING_7 = 20;
    public static final int BTN_FACE_FILTER_DOWNLOADING_8 = 21;
    public static final int BTN_FF_SWITCH = 22;
    public static final int BTN_FF_SWITCH_PRESS = 23;
    public static final int BTN_HOLD_RECORD_BG = 24;
    public static final int BTN_MODE_CAMERA_UNSELECTED = 25;
    public static final int BTN_MODE_VIDEO_UNSELECTED = 26;
    public static final int BTN_PAUSE = 27;
    public static final int BTN_PICTURE = 28;
    public static final int BTN_PLAY = 29;
    public static final int BTN_SHUTTER = 30;
    public static final int BTN_SHUTTER_BG = 31;
    public static final int BTN_SHUTTER_BG_PRESS = 32;
    public static final int BTN_SHUTTER_PRESS = 33;
    public static final int BTN_STOP = 34;
    public static final int BTN_VIDEO = 35;
    public static final int BTN_VIDEO_BG = 36;
    public static final int BTN_VIDEO_CAPTURE = 37;
    public static final int COUNT_BURST_BUBBLE = 38;
    public static final int FACE_FILTER_SPINNER = 39;
    public static final int FACE_FILTER_SPINNER_BG = 40;
    /**
     * The ten filter thumbnails fill 41 to 50, one per filter name; IC_FACE_FILTER_THUMB_01 at 53
     * lies outside this run.
     */
    public static final int FACEFILTER_BUNNY_THUMB = 41;
    public static final int FACEFILTER_CAT_THUMB = 42;
    public static final int FACEFILTER_FAWN_THUMB = 43;
    public static final int FACEFILTER_GEEK_THUMB = 44;
    public static final int FACEFILTER_LOVESTRUCK_THUMB = 45;
    public static final int FACEFILTER_MARDIGRAS_THUMB = 46;
    public static final int FACEFILTER_RETRO_THUMB = 47;
    public static final int FACEFILTER_ROCKSTAR_THUMB = 48;
    public static final int FACEFILTER_SPACE_THUMB = 49;
    public static final int FACEFILTER_UNICORN_THUMB = 50;
    public static final int IC_DELETE = 51;
    public static final int IC_DONE = 52;
    public static final int IC_FACE_FILTER_THUMB_01 = 53;
    /**
     * Flash, flashlight and timer icons mostly pair a plain id with a _SELECTED id one higher,
     * e.g. IC_FLASH_OFF 57 and IC_FLASH_OFF_SELECTED 58. IC_FLASH_AUTO 54 is followed by its
     * indication variant instead, so IC_FLASH_AUTO_SELECTED is 54 + 2 = 56, and adding 1 to get a
     * selected id fails there.
     */
    public static final int IC_FLASH_AUTO = 54;
    public static final int IC_FLASH_AUTO_INDICATION = 55;
    public static final int IC_FLASH_AUTO_SELECTED = 56;
    public static final int IC_FLASH_OFF = 57;
    public static final int IC_FLASH_OFF_SELECTED = 58;
    public static final int IC_FLASH_ON = 59;
    public static final int IC_FLASH_ON_SELECTED = 60;
    public static final int IC_FLASHLIGHT_OFF = 61;
    public static final int IC_FLASHLIGHT_OFF_SELECTED = 62;
    public static final int IC_FLASHLIGHT_ON = 63;
    public static final int IC_FLASHLIGHT_ON_SELECTED = 64;
    public static final int IC_GEO_TAG = 65;
    public static final int IC_LICENSES_INFO = 66;
    public static final int IC_LOW_LIGHT = 67;
    public static final int IC_LOW_LIGHT_OFF = 68;
    public static final int IC_LOW_LIGHT_ON = 69;
    public static final int IC_MODE_FACE_FILTERS_ACTIVE_SLIDER = 70;
    public static final int IC_MODE_FACE_FILTERS_SLIDER = 71;
    public static final int IC_MODE_SLIDER_MODES = 72;
    public static final int IC_MODE_SLIDER_MODES_SELECTED = 73;
    public static final int IC_MODE_SLIDER_PHOTO = 74;
    public static final int IC_MODE_SLIDER_PHOTO_SELECTED = 75;
    public static final int IC_MODE_SLIDER_VIDEO = 76;
    public static final int IC_MODE_SLIDER_VIDEO_SELECTED = 77;
    public static final int IC_PAUSE_INDICATOR = 78;
    public static final int IC_PLAY = 79;
    public static final int IC_RECORDING_PLAY = 80;
    public static final int IC_SHUTTER = 81;
    public static final int IC_SHUTTER_PRESS = 82;
    public static final int IC_SHUTTER_SOUND = 83;
    public static final int IC_STORAGE = 84;
    /**
     * IC_TIMER_3S comes before IC_TIMER_10S, so these follow timer length rather than strict
     * alphabetical order.
     */
    public static final int IC_TIMER_3S = 85;
    public static final int IC_TIMER_3S_SELECTED = 86;
    public static final int IC_TIMER_10S = 87;
    public static final int IC_TIMER_10S_SELECTED = 88;
    public static final int IC_TIMER_OFF = 89;
    public static final int IC_TIMER_OFF_SELECTED = 90;
    public static final int IMG_GALLERY_EMPTY = 91;
    public static final int PLACEHOLDER_EMPTY = 92;    
    public static final int PLACEHOLDER_LOCKED = 93;
    public static final int REC_OVERLAY = 94;   
    public static final int RECORD_INDICATOR = 95;    
    /**
     * The five shutter frames run from 96 to 100, so SHUTTER_n equals 95 + n; e.g. SHUTTER_3 is
     * 98. 100 is the highest id in the class.
     */
    public static final int SHUTTER_1 = 96;    
    public static final int SHUTTER_2 = 97;    
    public static final int SHUTTER_3 = 98;    
    public static final int SHUTTER_4 = 99;    
    public static final int SHUTTER_5 = 100;    

}
