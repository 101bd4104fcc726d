/*
 * Overlays a progress panel on a dark translucent background. The panel has a bar and two text
 * lines. Its setters pass values to the inflated children, and all three children are looked up
 * once, at construction.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

public class ViewProgressWin extends FrameLayout {
    private BarView progressBar;
    private TextView progressNotiText;
    private TextView progressRemainEst;
    
    public ViewProgressWin(Context context) {
        super(context);
        initViews(context, null);
    }
    
    public ViewProgressWin(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }
    
    public ViewProgressWin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }
    
    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.view_progress_win, this);
        setBackgroundResource(R.color.black_tp_90);
        // These ids must be present in the inflated layout, and progressBar must be a BarView, or
        // the casts and later calls fail.
        progressBar = (BarView)root.findViewById(R.id.progressBar);
        progressNotiText = (TextView)root.findViewById(R.id.progressNotiText);
        progressRemainEst = (TextView)root.findViewById(R.id.progressRemainEst);
    }
    
    public void setPercentage(double val) {
        // Takes a fraction of the width, as BarView does, so 0.5 fills half the bar.
        progressBar.setPercentage(val);
    }
    
    public void setProgressNotiText(String text) {
        progressNotiText.setText(text);
    }
    
    public void setProgressRemainEst(String text) {
        progressRemainEst.setText(text);
    }
}
