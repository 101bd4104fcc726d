/*
 * Provides a vertical list picker that shows a seven-slot window of labels centred on the selected
 * index and moves the selection one step per roll. setLabels supplies the list and the starting
 * index, rollUp and rollDown change the index, and every redraw posts the new index to an optional
 * callback. It has no movement of its own to the left or right, so both calls return false and
 * pass focus to the neighbouring picker.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

import java.util.Observable;
import java.util.Observer;

class SingleLabelPicker extends FrameLayout implements IPicker {
	private FrameLayout mBigContainer;
	private LinearLayout mContainer;
	private TextView mTitle;
	private TextView[] mLabelViews;

	private int mLabelCount;
	private String[] mLabels;
	private int mSelected = 0;
	
	private OnChangeCallback mCallback;

	public SingleLabelPicker(Context context) {
		super(context);

		initViews(context);
	}

	public SingleLabelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	public SingleLabelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initViews(context);
	}

	protected void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_single_label_picker, this);

		// The inflated layout must hold one FrameLayout with the title at child 0 and a
		// LinearLayout of TextViews at child 1, and every child of that LinearLayout becomes a
		// label slot.
		mBigContainer = (FrameLayout) getChildAt(0);
		mContainer = (LinearLayout) mBigContainer.getChildAt(1);
		mTitle = (TextView) mBigContainer.getChildAt(0);

		mLabelCount = mContainer.getChildCount();
		mLabelViews = new TextView[mLabelCount];
		for (int i = 0; i < mLabelCount; i++) {
			mLabelViews[i] = (TextView) mContainer.getChildAt(i);
		}
	}
	
	@Override
	public int getSelectedIdx() {
		return mSelected;
	}
	
	private void setSelectedIdx(Integer idx) {
		// A null index leaves both the selection and the shown labels unchanged.
		if(idx != null){
			mSelected = idx;
			rollToSelected();
		}
	}
	
	@Override
	public void addObserver(Observer o) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getSelectedValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void update(Observable observable, Object o) {
		//DO NOTHING
	}
	
	@Override
	public void init(Object... args) {
		// Ignores its arguments and selects the first label, so mLabels must already be set
		// because the redraw reads its length.
		setSelectedIdx(0);
	}

	@Override
	public SingleLabelPicker setTitle(Integer strRes) {
		if(strRes != null) {
			mTitle.setText(strRes);
		}
		return this;
	}

	@Override
	public SingleLabelPicker setLabels(String[] labels, Integer init) {
		mLabels = labels;
		// Resetting first means a null start index still leaves the selection at 0, though in that
		// case the labels are not redrawn.
		mSelected = 0;
		setSelectedIdx(init);
		return this;
	}
	
	@Override
	public boolean requestFocusMe() {
		return mBigContainer.requestFocus();
	}

	protected void rollToSelected() {
		// Slot k shows label mSelected-3+k, so the selection sits in the middle slot (3) and
		// positions outside the list show empty text. For example, with mSelected 1, slots 0 and 1
		// are empty, slot 2 shows label 0 and slot 3 shows label 1. Seven slots are written, so
		// the layout needs at least seven label views.
		int start = mSelected - 3, end = mSelected + 3;
		for (int i = start; i <= end; i++) {
			int labelIdx = i - start;
			if ((i >= 0) && (i < mLabels.length)) {
				mLabelViews[labelIdx].setText(mLabels[i]);
			} else {
				mLabelViews[labelIdx].setText("");
			}
		}
		
		if(mCallback != null) {
			// The callback is posted, so it runs later from the UI queue and reads mSelected as it
			// is at that time.
			post(new Runnable() {
				
				@Override
				public void run() {
					mCallback.changed(mSelected);
				}
			});
		}
	}
	
	@Override
	public void rollUp() {
		// Up moves to the next label and stops at the last one, while down moves back and stops at
		// 0.
		if(mSelected >= (mLabels.length - 1)) return;
		mSelected ++;
		rollToSelected();
	}

	@Override
	public void rollDown() {
		if(mSelected <= 0) return;
		mSelected --;
		rollToSelected();
	}
	
	@Override
	public boolean rollToLeft() {
		return false;
	}
	
	@Override
	public boolean rollToRight() {
		return false;
	}
	
	public void setOnChangeCallback(OnChangeCallback callback) {
		this.mCallback = callback;
	}
	
	public interface OnChangeCallback {
		
		void changed(int selected);
	}
}
