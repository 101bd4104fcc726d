/*
 * The panel shown with the files menu of the recording screen. It asks whether to browse the USB
 * drive or the SD card; the choice itself is made with the menu buttons below it.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

public class UsbOrSdcardFileManagerView extends FrameLayout {
    public UsbOrSdcardFileManagerView(Context context) {
        super(context);
        initViews();
    }

    public UsbOrSdcardFileManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UsbOrSdcardFileManagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_usb_or_sdcard_fm, this);
        TextView notiText = (TextView) findViewById(R.id.view_usb_or_sdcard_to_fm_noti_text);
        notiText.setText(R.string.select_storage_to_fm);
    }
}
