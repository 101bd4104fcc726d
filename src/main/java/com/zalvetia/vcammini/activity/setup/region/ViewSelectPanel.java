/*
 * Shows a titled, scrollable list of choices built from layout attributes and keeps one of them
 * selected. Construction inflates the panel, reads the title, values, labels and optional icons
 * attributes, and adds one item view per label. rollUp, rollDown and init all move the selection
 * through setSelectedIdx. That method marks the matching child, scrolls it into view and passes
 * the panel to every registered observer. values and labels are index-aligned: the child built
 * from a label and the value read by getSelectedValue share the same index.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

class ViewSelectPanel extends FrameLayout implements IPicker {
	/**
	 * Kept from obtainTypedArray so each label can take the icon resource at its own position.
	 */
	private TypedArray icons;
	private CharSequence[] values;
	/**
	 * Index into both the child list and values; it starts at the first item.
	 */
	private int selectedIdx = 0;	
	private TextView titleView;
	private LinearLayout itemListLayout;	
	private ScrollView itemListScoll;
	
	/**
	 * Observers are kept in a set, so adding the same observer twice registers it once, and the
	 * notification order is not fixed.
	 */
	private Set<Observer> observers = new HashSet<Observer>();
	
	public ViewSelectPanel(Context context) {
		super(context);
		initViews(context, null);
	}

	public ViewSelectPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public ViewSelectPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.view_region_select_panel, this);
		titleView = (TextView) findViewById(R.id.title);
		itemListLayout = (LinearLayout) findViewById(R.id.item_list);
		itemListScoll = (ScrollView) findViewById(R.id.item_list_scoll);		
		
		// Without attributes (the code-only constructor), the panel has no title, values or items.
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewSelectPanel);		
			titleView.setText(array.getString(R.styleable.ViewSelectPanel_title));
			values	 = array.getTextArray(R.styleable.ViewSelectPanel_values);
			
			int iconsResId = array.getResourceId(R.styleable.ViewSelectPanel_icons, -1);
			if (iconsResId != -1) {
				// with icons
				icons = getResources().obtainTypedArray(iconsResId);
				// A label past the end of the icon array gets -1 from getResourceId, which is
				// passed on to setIcon.
				int idx = 0;
				for (CharSequence label : array.getTextArray(R.styleable.ViewSelectPanel_labels)) {
					ViewSelectPanelIconItem iconLabel = new ViewSelectPanelIconItem(context);
					iconLabel.setLabel(label.toString());
					iconLabel.setIcon(icons.getResourceId(idx,-1));
					itemListLayout.addView(iconLabel);
					
					idx++;
				}
				icons.recycle();
			} else {
				// without icons
				for (CharSequence label : array.getTextArray(R.styleable.ViewSelectPanel_labels)) {
					ViewSelectPanelItem itemView = new ViewSelectPanelItem(context);
					itemView.setText(label);
					itemListLayout.addView(itemView);
				}
			}
			// Called after both label loops, which still read from the array.
			array.recycle();
		}
		
		// Observers cannot be registered yet, so this only marks the first child and schedules its
		// scroll.
		setSelectedIdx(0);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	@Override
	public IPicker setTitle(Integer strRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IPicker setLabels(String[] labels, Integer savedIdx) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean requestFocusMe() {
		return requestFocus();
	}
	
	@Override
	public void rollUp() {
		selectedIdx = selectedIdx-1;
		// Clamps at the first item, so rolling up from index 0 stays at 0.
		if (selectedIdx < 0) selectedIdx = 0;
		
		setSelectedIdx(selectedIdx);
	}
	
	@Override
	public void rollDown() {
		selectedIdx = selectedIdx+1;
		// Clamps against the length of values, so with 5 values rolling down from index 4 stays at
		// 4.
		if (selectedIdx >= values.length) selectedIdx = values.length-1;
		
		setSelectedIdx(selectedIdx);		
	}
	
	@Override
	public boolean rollToLeft() {
		return false;
	}

	@Override
	public boolean rollToRight() {
		return false;
	}
	
	@Override
	public int getSelectedIdx() { return selectedIdx; }
	
	/**
	 * The index is stored as given, with no range check; callers such as init must pass a valid
	 * index.
	 */
	private void setSelectedIdx(Integer idx) {
		selectedIdx = idx;
		
		for (int i = 0; i < itemListLayout.getChildCount(); i++) {
			// Every child of the item list must implement PanelItem, because each one is cast
			// here.
			final PanelItem item = (PanelItem) itemListLayout.getChildAt(i);
			item.setSelected(i == selectedIdx);
			if (i==selectedIdx) {
				// auto scroll to selected item
				itemListScoll.post(new Runnable() {
					@Override
					public void run() {
						itemListScoll.smoothScrollTo(
								0, ((View)item).getTop() - (itemListScoll.getHeight()/2));						
					}				
				});
				
			}
		}
		
		notifyChanges();
	}
	
	@Override
	public void addObserver(Observer observer) { observers.add(observer); }
	
	@Override
	public String getSelectedValue() { return values[selectedIdx].toString(); }

	@Override
	public void init(Object ...params) {
		// The first argument must be an Integer index. It is applied as the selection and is
		// reported to observers.
		Integer idx = (Integer)params[0];
		setSelectedIdx(idx);
	}
	
	/* *****************************************
	 * Private
	 * *****************************************/
	
	private void notifyChanges() {
	    for (Observer obs : observers) {
	        // The Observable argument is always null; observers receive the panel itself as the
	        // data and can read getSelectedIdx or getSelectedValue from it.
	        obs.update(null, this);
	    }
	}
	
	@Override
	public void update(Observable observable, Object data) { throw new UnsupportedOperationException(); }

	
}
