/*
 * Shows one editable field of the date/time panel and adds a custom selected state to its drawable
 * state, so its background and text colour state lists can mark the field being edited.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

class ViewNum extends TextView {
	private boolean isSelected = false;
	
	public ViewNum(Context context) {
		super(context);
		
		initViews(context, null);
	}
	
	public ViewNum(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context, attrs);
	}
	
	public ViewNum(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initViews(context, attrs);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		setTextSize(22F);
		setPadding(5, 5, 5, 5);
		setBackgroundResource(R.drawable.bg_view_region_select_panel_item);
		// With parent state duplicated, the base drawable states come from the panel, so the field
		// also reflects states such as the panel's focus.
		setDuplicateParentStateEnabled(true);
		setTextColor(getResources().getColorStateList(R.color.color_region_selected_time_item));
	}
	
	private static final int[] STATE_SELECTED = {R.attr.state_selected};
	
	@Override
	public void setSelected(boolean val) {
		// Does not call super, so the platform selected state is left alone and only the custom
		// attribute changes.
		isSelected = val;
		refreshDrawableState();
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the custom state, which is merged in only while
		// isSelected is true.
		final int[] dss = super.onCreateDrawableState(extraSpace + 1);
		if(isSelected) {
			mergeDrawableStates(dss, STATE_SELECTED);
		}
		return dss;
	}
}
