/*
 * Shows a plain text item in the selection panel. It has a fixed background, a text size of 21,
 * padding, and a colour list that reacts to the custom selected state. Selection is tracked with a
 * flag, and the drawable state is rebuilt whenever the flag changes.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

class ViewSelectPanelItem extends TextView implements PanelItem {
	private static final int[] STATE_SELECTED	= { R.attr.state_selected};
	
	private boolean isSelected = false;

	public ViewSelectPanelItem(Context context) {
		super(context);
		initViews(context, null);
	}

	public ViewSelectPanelItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public ViewSelectPanelItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	private void initViews(Context context, AttributeSet attrs) {		
		setBackgroundResource(R.drawable.bg_view_region_select_panel_item);
		// Also copies the parent's drawable state into this item, on top of the custom selected
		// state.
		setDuplicateParentStateEnabled(true);
		setTextSize(21);
		setPadding(10,8,10,8);
		
		setTextColor(getResources().getColorStateList(R.color.color_region_selected_item));
	}
	
	@Override
	public void setSelected(boolean selected) {		
		isSelected = selected;
		refreshDrawableState();		
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
    	// Reserves one slot beyond the caller's request, so the selected state can be merged
    	// without overflowing the array.
    	final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isSelected) { mergeDrawableStates(drawableState, STATE_SELECTED); }
        
        return drawableState;
    }
	
}
