/*
 * Builds a fixed lookup table that locates 100 named images inside one packed sheet of 256 by
 * 1929. Drawing code can fetch an image's sub-rectangle by integer id. The constructor first sets
 * the sheet size. It then stores one AtlasData per id, 1 through 100 in order, in the inherited
 * map, and passes each entry that same size field. Each entry holds the image name, its rectangle
 * on the sheet, a flag, a rectangle inside the image's logical canvas, and that canvas size.
 * Nothing here changes the table after construction.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Declares no fields or methods of its own. The two pieces of state it writes, mSize and
 * mAtlasMap, come from AtlasMap.
 */
public class Atlashdpi extends AtlasMap {
    /**
     * Package-private, so only code in this package can create the table. All the work happens
     * here, and the object is fully populated when the constructor returns.
     */
    Atlashdpi() {
        // Must be assigned before any put below, because every AtlasData receives this.mSize. If
        // this line moved later, the entries would get whatever mSize held before. Every sheet
        // rectangle must fit inside 256 by 1929; btn_video, for example, ends at y 1927, just
        // under the height.
        this.mSize = new Point(256, 1929);
        // Worked entry with the flag true. The sheet rectangle 228,1047 to 254,1073 is 26 by 26.
        // The inner rectangle 29,29 to 55,55 is also 26 by 26, so the stored pixels sit at offset
        // 29,29 in an 84 by 84 canvas. Inner and sheet rectangles always have equal width and
        // height, and changing one without the other breaks that match.
        this.mAtlasMap.put(Integer.valueOf(1), new AtlasData("btn_back_arrow", new Rect(228, 1047, 254, 1073), true, new Rect(29, 29, 55, 55), new Point(84, 84), this.mSize));
        // Worked entry with the flag false. The inner rectangle starts at 0,0 and is 60 by 60,
        // equal to the canvas and to the sheet rectangle 2,1864 to 62,1924. The image therefore
        // covers its whole canvas with no offset.
        this.mAtlasMap.put(Integer.valueOf(2), new AtlasData("btn_bg", new Rect(2, 1864, 62, 1924), false, new Rect(0, 0, 60, 60), new Point(60, 60), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(3), new AtlasData("btn_bg_press", new Rect(179, 224, 239, 284), false, new Rect(0, 0, 60, 60), new Point(60, 60), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(4), new AtlasData("btn_bg_white", new Rect(179, 289, 239, 349), false, new Rect(0, 0, 60, 60), new Point(60, 60), this.mSize));
        // The camera icon is 36 by 32 on the sheet (218 to 254, 1640 to 1672). It sits 2 rows down
        // in a 36 by 36 canvas, so only its height is short of the canvas.
        this.mAtlasMap.put(Integer.valueOf(5), new AtlasData("btn_camera", new Rect(218, 1640, 254, 1672), true, new Rect(0, 2, 36, 34), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(6), new AtlasData("btn_cancel", new Rect(228, 1778, 254, 1804), true, new Rect(5, 6, 31, 32), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(7), new AtlasData("btn_face_filter_add", new Rect(179, 419, 233, 473), false, new Rect(0, 0, 54, 54), new Point(54, 54), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(8), new AtlasData("btn_face_filter_alpha", new Rect(115, 1321, 199, 1405), false, new Rect(0, 0, 84, 84), new Point(84, 84), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(9), new AtlasData("btn_face_filter_bg", new Rect(115, 1410, 199, 1494), false, new Rect(0, 0, 84, 84), new Point(84, 84), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(10), new AtlasData("btn_face_filter_bg_selected", new Rect(114, 1499, 198, 1583), false, new Rect(0, 0, 84, 84), new Point(84, 84), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(11), new AtlasData("btn_face_filter_delete", new Rect(143, 1896, 173, 1926), false, new Rect(0, 0, 30, 30), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(12), new AtlasData("btn_face_filter_download", new Rect(176, 1858, 206, 1888), false, new Rect(0, 0, 30, 30), new Point(30, 30), this.mSize));
        // Keys 13 to 21 are nine frames that share a 30 by 30 canvas. Their stored heights grow 3,
        // 5, 9, 13, 16, 20, 24, 28, 30, and every one starts at inner y 0, so each frame's pixels
        // hang from the top edge of the canvas.
        this.mAtlasMap.put(Integer.valueOf(13), new AtlasData("btn_face_filter_downloading_0", new Rect(220, 1801, 223, 1804), true, new Rect(0, 0, 3, 3), new Point(30, 30), this.mSize));
        // This frame is only 24 wide, so it is offset 3 in x (3 to 27) to keep it inside the
        // 30-wide canvas; the other partial frames start at x 0.
        this.mAtlasMap.put(Integer.valueOf(14), new AtlasData("btn_face_filter_downloading_1", new Rect(229, 913, 253, 918), true, new Rect(3, 0, 27, 5), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(15), new AtlasData("btn_face_filter_downloading_2", new Rect(67, 1917, 97, 1926), true, new Rect(0, 0, 30, 9), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(16), new AtlasData("btn_face_filter_downloading_3", new Rect(183, 1639, 213, 1652), true, new Rect(0, 0, 30, 13), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(17), new AtlasData("btn_face_filter_downloading_4", new Rect(202, 1677, 232, 1693), true, new Rect(0, 0, 30, 16), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(18), new AtlasData("btn_face_filter_downloading_5", new Rect(220, 1809, 250, 1829), true, new Rect(0, 0, 30, 20), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(19), new AtlasData("btn_face_filter_downloading_6", new Rect(211, 1834, 241, 1858), true, new Rect(0, 0, 30, 24), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(20), new AtlasData("btn_face_filter_downloading_7", new Rect(173, 1825, 203, 1853), true, new Rect(0, 0, 30, 28), new Point(30, 30), this.mSize));
        // The last frame fills the entire 30 by 30 canvas. It therefore takes the flag false and a
        // 0,0 to 30,30 inner rectangle, unlike the eight partial frames before it.
        this.mAtlasMap.put(Integer.valueOf(21), new AtlasData("btn_face_filter_downloading_8", new Rect(178, 1893, 208, 1923), false, new Rect(0, 0, 30, 30), new Point(30, 30), this.mSize));
        // The flag is true even though the inner rectangle starts at 0,0. Its height of 45 falls
        // short of the 48 canvas, leaving the bottom 3 canvas rows with no stored pixels.
        this.mAtlasMap.put(Integer.valueOf(22), new AtlasData("btn_ff_switch", new Rect(179, 699, 227, 744), true, new Rect(0, 0, 48, 45), new Point(48, 48), this.mSize));
        // The pressed state shares the 48 by 48 canvas with key 22 but stores only 33 by 29, at
        // offset 7,8. Its sheet rectangle is 254 minus 221 wide and 1600 minus 1571 tall, matching
        // that inner size.
        this.mAtlasMap.put(Integer.valueOf(23), new AtlasData("btn_ff_switch_press", new Rect(221, 1571, 254, 1600), true, new Rect(7, 8, 40, 37), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(24), new AtlasData("btn_hold_record_bg", new Rect(2, 1564, 107, 1669), false, new Rect(0, 0, 105, 105), new Point(105, 105), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(25), new AtlasData("btn_mode_camera_unselected", new Rect(219, 1605, 251, 1635), true, new Rect(2, 2, 34, 32), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(26), new AtlasData("btn_mode_video_unselected", new Rect(213, 1891, 243, 1912), true, new Rect(3, 8, 33, 29), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(27), new AtlasData("btn_pause", new Rect(232, 703, 252, 727), true, new Rect(8, 6, 28, 30), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(28), new AtlasData("btn_picture", new Rect(221, 1534, 254, 1566), true, new Rect(1, 2, 34, 34), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(29), new AtlasData("btn_play", new Rect(232, 732, 251, 756), true, new Rect(11, 6, 30, 30), new Point(36, 36), this.mSize));
        // The left column of the sheet starts at x 2, and neighbouring rectangles there are 5
        // apart. For example, this one ends at y 1334 and the pressed shutter at key 33 begins at
        // 1339.
        this.mAtlasMap.put(Integer.valueOf(30), new AtlasData("btn_shutter", new Rect(2, 1226, 110, 1334), false, new Rect(0, 0, 108, 108), new Point(108, 108), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(31), new AtlasData("btn_shutter_bg", new Rect(2, 1674, 92, 1764), false, new Rect(0, 0, 90, 90), new Point(90, 90), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(32), new AtlasData("btn_shutter_bg_press", new Rect(2, 1769, 92, 1859), false, new Rect(0, 0, 90, 90), new Point(90, 90), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(33), new AtlasData("btn_shutter_press", new Rect(2, 1339, 110, 1447), false, new Rect(0, 0, 108, 108), new Point(108, 108), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(34), new AtlasData("btn_stop", new Rect(97, 1781, 133, 1817), false, new Rect(0, 0, 36, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(35), new AtlasData("btn_video", new Rect(106, 1904, 138, 1927), true, new Rect(2, 8, 34, 31), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(36), new AtlasData("btn_video_bg", new Rect(115, 1226, 205, 1316), false, new Rect(0, 0, 90, 90), new Point(90, 90), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(37), new AtlasData("btn_video_capture", new Rect(182, 82, 248, 148), false, new Rect(0, 0, 66, 66), new Point(66, 66), this.mSize));
        // The bubble is stored as 154 by 155 (2 to 156, 1066 to 1221) at offset 24,33 in a 201 by
        // 201 canvas. That puts its right and bottom edges at 178 and 188, short of 201.
        this.mAtlasMap.put(Integer.valueOf(38), new AtlasData("count_burst_bubble", new Rect(2, 1066, 156, 1221), true, new Rect(24, 33, 178, 188), new Point(201, 201), this.mSize));
        // The spinner and its background, keys 39 and 40, sit one above the other at x 179: rows
        // 478 to 532, then 537 to 591, again 5 apart.
        this.mAtlasMap.put(Integer.valueOf(39), new AtlasData("face_filter_spinner", new Rect(179, 478, 233, 532), false, new Rect(0, 0, 54, 54), new Point(54, 54), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(40), new AtlasData("face_filter_spinner_bg", new Rect(179, 537, 233, 591), false, new Rect(0, 0, 54, 54), new Point(54, 54), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(41), new AtlasData("facefilter_bunny_thumb", new Rect(112, 1659, 160, 1693), true, new Rect(0, 6, 48, 40), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(42), new AtlasData("facefilter_cat_thumb", new Rect(97, 1698, 143, 1734), true, new Rect(1, 5, 47, 41), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(43), new AtlasData("facefilter_fawn_thumb", new Rect(210, 1172, 252, 1216), true, new Rect(3, 2, 45, 46), new Point(48, 48), this.mSize));
        // The stored image spans the full 42-pixel canvas height minus 14 rows above and 14 below
        // (14 to 34). It is centred vertically only because both margins equal 14.
        this.mAtlasMap.put(Integer.valueOf(44), new AtlasData("facefilter_geek_thumb", new Rect(161, 1196, 203, 1216), true, new Rect(3, 14, 45, 34), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(45), new AtlasData("facefilter_lovestruck_thumb", new Rect(181, 1778, 223, 1796), true, new Rect(3, 16, 45, 34), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(46), new AtlasData("facefilter_mardigras_thumb", new Rect(161, 1160, 205, 1191), true, new Rect(2, 8, 46, 39), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(47), new AtlasData("facefilter_retro_thumb", new Rect(173, 1801, 215, 1820), true, new Rect(3, 15, 45, 34), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(48), new AtlasData("facefilter_rockstar_thumb", new Rect(97, 1739, 135, 1776), true, new Rect(5, 6, 43, 43), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(49), new AtlasData("facefilter_space_thumb", new Rect(204, 1447, 240, 1491), true, new Rect(6, 2, 42, 46), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(50), new AtlasData("facefilter_unicorn_thumb", new Rect(97, 1822, 133, 1858), true, new Rect(6, 6, 42, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(51), new AtlasData("ic_delete", new Rect(229, 849, 253, 879), true, new Rect(6, 3, 30, 33), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(52), new AtlasData("ic_done", new Rect(211, 1863, 240, 1886), true, new Rect(4, 7, 33, 30), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(53), new AtlasData("ic_face_filter_thumb_01", new Rect(204, 1358, 252, 1396), true, new Rect(0, 5, 48, 43), new Point(48, 48), this.mSize));
        // Keys 54 and 55 share the same inner rectangle, 2,0 to 47,47, so the auto-flash icon and
        // its indication version land on identical canvas pixels.
        this.mAtlasMap.put(Integer.valueOf(54), new AtlasData("ic_flash_auto", new Rect(179, 902, 224, 949), true, new Rect(2, 0, 47, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(55), new AtlasData("ic_flash_auto_indication", new Rect(179, 954, 224, 1001), true, new Rect(2, 0, 47, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(56), new AtlasData("ic_flash_auto_selected", new Rect(165, 1659, 197, 1693), true, new Rect(9, 8, 41, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(57), new AtlasData("ic_flash_off", new Rect(210, 1221, 250, 1266), true, new Rect(2, 0, 42, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(58), new AtlasData("ic_flash_off_selected", new Rect(143, 1859, 171, 1891), true, new Rect(8, 8, 36, 40), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(59), new AtlasData("ic_flash_on", new Rect(183, 1588, 214, 1634), true, new Rect(8, 0, 39, 46), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(60), new AtlasData("ic_flash_on_selected", new Rect(232, 666, 250, 698), true, new Rect(15, 8, 33, 40), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(61), new AtlasData("ic_flashlight_off", new Rect(179, 1006, 223, 1054), true, new Rect(1, 0, 45, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(62), new AtlasData("ic_flashlight_off_selected", new Rect(106, 1863, 138, 1899), true, new Rect(7, 6, 39, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(63), new AtlasData("ic_flashlight_on", new Rect(67, 1864, 101, 1912), true, new Rect(7, 0, 41, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(64), new AtlasData("ic_flashlight_on_selected", new Rect(232, 625, 252, 661), true, new Rect(14, 6, 34, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(65), new AtlasData("ic_geo_tag", new Rect(228, 1006, 254, 1042), true, new Rect(5, 0, 31, 36), new Point(36, 36), this.mSize));
        // Flag false, with a canvas of 33 by 33 that matches the sheet rectangle 221,1496 to
        // 254,1529 exactly.
        this.mAtlasMap.put(Integer.valueOf(66), new AtlasData("ic_licenses_info", new Rect(221, 1496, 254, 1529), false, new Rect(0, 0, 33, 33), new Point(33, 33), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(67), new AtlasData("ic_low_light", new Rect(219, 1317, 254, 1353), true, new Rect(1, 0, 36, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(68), new AtlasData("ic_low_light_off", new Rect(181, 1739, 215, 1773), true, new Rect(0, 2, 34, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(69), new AtlasData("ic_low_light_on", new Rect(138, 1781, 167, 1815), true, new Rect(2, 2, 31, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(70), new AtlasData("ic_mode_face_filters_active_slider", new Rect(179, 648, 227, 694), true, new Rect(0, 1, 48, 47), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(71), new AtlasData("ic_mode_face_filters_slider", new Rect(179, 596, 227, 643), true, new Rect(0, 0, 48, 47), new Point(48, 48), this.mSize));
        // Keys 72 and 73 use the same inner rectangle, 3,3 to 45,44, and the same 42 by 41 sheet
        // size. They differ only in where they sit on the sheet.
        this.mAtlasMap.put(Integer.valueOf(72), new AtlasData("ic_mode_slider_modes", new Rect(210, 1271, 252, 1312), true, new Rect(3, 3, 45, 44), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(73), new AtlasData("ic_mode_slider_modes_selected", new Rect(204, 1401, 246, 1442), true, new Rect(3, 3, 45, 44), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(74), new AtlasData("ic_mode_slider_photo", new Rect(179, 749, 227, 794), true, new Rect(0, 0, 48, 45), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(75), new AtlasData("ic_mode_slider_photo_selected", new Rect(179, 799, 227, 844), true, new Rect(0, 0, 48, 45), new Point(48, 48), this.mSize));
        // Keys 76 and 77 share the inner rectangle 2,6 to 46,42. Their sheet rectangles are both
        // 44 by 36, at x 161 and x 210.
        this.mAtlasMap.put(Integer.valueOf(76), new AtlasData("ic_mode_slider_video", new Rect(161, 1119, 205, 1155), true, new Rect(2, 6, 46, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(77), new AtlasData("ic_mode_slider_video_selected", new Rect(210, 1131, 254, 1167), true, new Rect(2, 6, 46, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(78), new AtlasData("ic_pause_indicator", new Rect(232, 596, 254, 620), true, new Rect(4, 4, 26, 28), new Point(30, 30), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(79), new AtlasData("ic_play", new Rect(232, 761, 251, 785), true, new Rect(11, 6, 30, 30), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(80), new AtlasData("ic_recording_play", new Rect(148, 1698, 181, 1734), true, new Rect(9, 6, 42, 42), new Point(48, 48), this.mSize));
        // The shutter glyph is 66 by 66, placed at 12,12 in a 90 by 90 canvas. Key 82 repeats that
        // exact offset and canvas, and the same 90 by 90 size appears on keys 31 and 32.
        this.mAtlasMap.put(Integer.valueOf(81), new AtlasData("ic_shutter", new Rect(112, 1588, 178, 1654), true, new Rect(12, 12, 78, 78), new Point(90, 90), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(82), new AtlasData("ic_shutter_press", new Rect(182, 153, 248, 219), true, new Rect(12, 12, 78, 78), new Point(90, 90), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(83), new AtlasData("ic_shutter_sound", new Rect(140, 1739, 176, 1775), false, new Rect(0, 0, 36, 36), new Point(36, 36), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(84), new AtlasData("ic_storage", new Rect(186, 1698, 216, 1734), true, new Rect(3, 0, 33, 36), new Point(36, 36), this.mSize));
        // The timer icons at keys 85 and 87 share the inner rectangle 2,0 to 46,48, taking the
        // full canvas height. Their selected versions, keys 86 and 88, share 9,6 to 39,40.
        this.mAtlasMap.put(Integer.valueOf(85), new AtlasData("ic_timer_3s", new Rect(161, 1066, 205, 1114), true, new Rect(2, 0, 46, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(86), new AtlasData("ic_timer_3s_selected", new Rect(138, 1820, 168, 1854), true, new Rect(9, 6, 39, 40), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(87), new AtlasData("ic_timer_10s", new Rect(210, 1078, 254, 1126), true, new Rect(2, 0, 46, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(88), new AtlasData("ic_timer_10s_selected", new Rect(220, 1739, 250, 1773), true, new Rect(9, 6, 39, 40), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(89), new AtlasData("ic_timer_off", new Rect(179, 849, 224, 897), true, new Rect(1, 0, 46, 48), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(90), new AtlasData("ic_timer_off_selected", new Rect(221, 1698, 253, 1734), true, new Rect(7, 6, 39, 42), new Point(48, 48), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(91), new AtlasData("img_gallery_empty", new Rect(179, 354, 239, 414), false, new Rect(0, 0, 60, 60), new Point(60, 60), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(92), new AtlasData("placeholder_empty", new Rect(2, 1452, 109, 1559), false, new Rect(0, 0, 107, 107), new Point(107, 107), this.mSize));
        // The only non-square canvas in the table, 65 wide by 75 tall. With the flag false, the
        // inner rectangle and the canvas both equal the 65 by 75 sheet rectangle.
        this.mAtlasMap.put(Integer.valueOf(93), new AtlasData("placeholder_locked", new Rect(182, 2, 247, 77), false, new Rect(0, 0, 65, 75), new Point(65, 75), this.mSize));
        // The overlay is 175 by 174 on the sheet and 175 by 174 inside its canvas (13 to 188, 14
        // to 188). Its 201 by 201 canvas is the same size as the bubble's at key 38.
        this.mAtlasMap.put(Integer.valueOf(94), new AtlasData("rec_overlay", new Rect(2, 2, 177, 176), true, new Rect(13, 14, 188, 188), new Point(201, 201), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(95), new AtlasData("record_indicator", new Rect(229, 884, 253, 908), true, new Rect(3, 4, 27, 28), new Point(30, 30), this.mSize));
        // Keys 96 to 100 are five 172 by 172 images stacked at x 2. Their tops step by 177 (181,
        // 358, 535, 712, 889), which is 172 plus the 5-pixel gap. The last ends at 1061, and key
        // 38 begins at 1066.
        this.mAtlasMap.put(Integer.valueOf(96), new AtlasData("shutter_1", new Rect(2, 181, 174, 353), false, new Rect(0, 0, 172, 172), new Point(172, 172), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(97), new AtlasData("shutter_2", new Rect(2, 358, 174, 530), false, new Rect(0, 0, 172, 172), new Point(172, 172), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(98), new AtlasData("shutter_3", new Rect(2, 535, 174, 707), false, new Rect(0, 0, 172, 172), new Point(172, 172), this.mSize));
        this.mAtlasMap.put(Integer.valueOf(99), new AtlasData("shutter_4", new Rect(2, 712, 174, 884), false, new Rect(0, 0, 172, 172), new Point(172, 172), this.mSize));
        // Ids run 1 through 100 with no repeats. A put with an existing id replaces that entry, so
        // a new image needs id 101 or higher unless it is meant to override one.
        this.mAtlasMap.put(Integer.valueOf(100), new AtlasData("shutter_5", new Rect(2, 889, 174, 1061), false, new Rect(0, 0, 172, 172), new Point(172, 172), this.mSize));
    }
}
