/*
 * Creates one row of the Wi-Fi setup network list by inflating its row layout into itself. All
 * three constructors end in the same inflation.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalvetia.vcammini.R;

public class SSIDListItemView extends FrameLayout {
    
    
    public SSIDListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    public SSIDListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    public SSIDListItemView(Context context) {
        super(context);
        initView();
    }
    
    protected void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as the root attaches the layout's views as children of this frame.
        inflater.inflate(R.layout.view_wifi_setup_ssid_view_list_item, this);
    }

}
