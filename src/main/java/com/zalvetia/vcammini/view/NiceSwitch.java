/*
 * Builds a switch with a fixed look, whichever constructor is used.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.zalvetia.vcammini.R;

public class NiceSwitch extends Switch {
    public NiceSwitch(Context context) {
        super(context);
        initViews(context, null);
    }
    
    public NiceSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }
    
    public NiceSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }
    
    /**
     * The attrs argument is not read; every constructor applies the same thumb, track and text
     * styling after the superclass setup, so it overrides anything set in XML.
     */
    private void initViews(Context context, AttributeSet attrs) {
        setFocusableInTouchMode(true);
        setFocusable(true);
        setSwitchTextAppearance(context, R.style.SwitchTextAppearance);
        setTextColor(getResources().getColor(R.color.black));
        setThumbResource(R.drawable.bg_switch_thumb);
        setTrackResource(R.drawable.bg_switchh2);
    }
}
