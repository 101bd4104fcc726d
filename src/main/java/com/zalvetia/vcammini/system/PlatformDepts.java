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
    void osd_character_append(final int left, final int top, final int width, final int height,
                              final byte[] rgb, final Object osdInstance);
    void set_osd_cursor_data(final int width, final int height, final byte[] rgb, final Object osdInstance);
    void set_osd_cursor_posi(final int x, final int y, final Object osdInstance);
    void osd_delete_last(final Object osdInstance);
    void set_osd_grid(final int padding_h, final int padding_v, final int row, final int col);
    void set_osd_image(final int left, final int top, final int width, final int height, final byte[] data, final Object osdInstance);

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
