/*
 * Gathers the board-specific operations behind one interface: OSD drawing, storage paths and
 * mount-point tests, disk commands, screen size and the MCU GPIO line numbers. Callers reach the
 * implementation through PlatformDeptsGetter. MCU reads the two line numbers, and SDDriver reads
 * the SD root and media paths.
 */
package com.zalvetia.vcammini.system;

import java.io.File;

public interface PlatformDepts {
    boolean isMcuRescueEnabled();
    void osd_layer_clear(Object osdInstance);
    void osd_character_append(final int row, final int column, final int color, final int bgcolor,
                              final byte[] data, final Object osdInstance);
    void set_osd_cursor_data(final int cb, final int cr, final byte[] bitmaps, final Object osdInstance);
    void set_osd_cursor_posi(final int x, final int y, final Object osdInstance);
    void osd_delete_last(final Object osdInstance);
    void set_osd_grid(final int grid_color, final int grid_cb, final int grid_cr, final int grid_bg);
    void set_osd_image(final int osd_image, final int osd_xx, final int osd_yy, int osd_direction, final byte[] osd_image_pixel, final Object osdInstance);

    Class getCameraChipImp();
    void specificInit();
    String getUsbRootPath();
    String getSdcardRootPath();
    String getUsbPath();
    String getSdcardPath();
    File getInternalStorage();
    File getErrorFile();
    File getTimeTrackingFile(String tag);
    boolean isSdcardPathOrParent(String mountPoint);
    boolean isUsbPathOrParent(String mountPoint);
    int get_screen_width();
    int get_screen_height();
    String getUpgradeFileFolder();
    String getNdCheckPartition();
    String diskUmountCommand();
    String diskFormatCommand();
    /**
     * MCU splices the returned text straight into sysfs paths such as the export file and
     * gpio<n>/value, so it has to be the bare line number. The same applies to getMcuRestLineNum.
     */
    String getMcuBootLoaderLineNum();
    String getMcuRestLineNum();
}
