/*
 * Shows an icon and a label as one panel item, and adds a custom selected state to its drawable
 * state when the panel marks it selected. The layout is inflated into the item on construction.
 * The label uses a fixed text size of 21.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

public class ViewSelectPanelIconItem extends FrameLayout implements PanelItem {
	/**
	 * A one-entry state set. It is merged in while the item is selected, so selectors in the
	 * item's resources can react to it.
	 */
	private static final int[] STATE_SELECTED	= { R.attr.state_selected};
		
	private TextView txt;
	private ImageView img;
	private boolean isSelected = false;

	public ViewSelectPanelIconItem(Context context) {
		super(context);
		initViews();
	}

	public ViewSelectPanelIconItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ViewSelectPanelIconItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
	    LayoutInflater inflater = LayoutInflater.from(getContext());
	    inflater.inflate(R.layout.view_region_select_panel_item_icon, this);
	    // Also copies the parent's drawable state into this item, on top of its own selected flag.
	    setDuplicateParentStateEnabled(true);
	    
	    img = (ImageView) findViewById(R.id.icon);
		txt = (TextView) findViewById(R.id.label);
		
		txt.setTextSize(21);
	}
	
	public void setIcon(int resId) { img.setImageResource(resId); }
	public void setLabel(String val) { txt.setText(val); }
	
	@Override
	public void setSelected(boolean selected) {		
		isSelected = selected;
		// Rebuilds the drawable state so onCreateDrawableState runs with the new flag.
		refreshDrawableState();		
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {    	
        // Asks for one extra slot so the custom selected state fits in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isSelected) { mergeDrawableStates(drawableState, STATE_SELECTED); }
        
        return drawableState;
    }
	
}
