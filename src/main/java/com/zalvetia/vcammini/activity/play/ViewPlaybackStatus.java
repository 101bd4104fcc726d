/*
 * A playback status strip that shows either a state icon or a speed label, a seek bar and a time
 * text. setDuration must come before setProgress, because it sets the bar's maximum and decides
 * whether times are formatted for an hour or more. setSpeed and setIconRes toggle which of the
 * icon and the speed label is visible, so only one shows at a time.
 */
package com.zalvetia.vcammini.activity.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.utils.Utils;

class ViewPlaybackStatus extends FrameLayout {
	/**
	 * One hour in milliseconds, the threshold for the time format flag.
	 */
	private static final int ONE_HOUR_MILLIS = 3600000;
	private int duration;
	private ImageView icon;
	private TextView positionTime;
	private TextView fastforwardSpeed;
	private SeekBar theBar;

	public ViewPlaybackStatus(Context context) {
		super(context);
		initViews(context, null);
	}

	public ViewPlaybackStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public ViewPlaybackStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflates the layout directly into this FrameLayout, so the found views are children of
		// this widget.
		View root = inflater.inflate(R.layout.view_playback_status, this);
		icon = (ImageView) root.findViewById(R.id.player_status);
		fastforwardSpeed = (TextView) root.findViewById(R.id.fast_forward_speed);
		// The speed label starts hidden; the icon is what shows until a nonzero speed is set.
		fastforwardSpeed.setVisibility(View.INVISIBLE);
		positionTime = (TextView) root.findViewById(R.id.player_remain);
		theBar = (SeekBar) root.findViewById(R.id.seekBar);
		// Focusable in both modes so key focus can land on the strip.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * The value also becomes the seek bar maximum, so progress values must use the same unit.
	 */
	public void setDuration(int val) {
		duration = val;
		theBar.setMax(val);
	}

	/**
	 * @param res
	 *            drawable resource id used as the icon background
	 */	  
	public void setIconRes(int res) {
		icon.setBackgroundResource(res);
		icon.setVisibility(View.VISIBLE);
		fastforwardSpeed.setVisibility(View.INVISIBLE);
	}

	/**
	 * val is a signed exponent of two: 3 gives "8x", -2 gives "< 4x", and 0 hides the label and
	 * brings back the icon. For an exponent of 31 or more, the int cast saturates at
	 * Integer.MAX_VALUE.
	 */
	public void setSpeed(int val) {
		String symbol;
		if (val != 0) {
			if (val > 0) {
				symbol = "";
			} else {
				symbol = "< ";
			}

			icon.setVisibility(View.INVISIBLE);
			fastforwardSpeed.setVisibility(View.VISIBLE);
			fastforwardSpeed.setText(symbol + Math.abs((int) Math.pow(2, Math.abs(val))) + "x");
		} else {
			icon.setVisibility(View.VISIBLE);
			fastforwardSpeed.setVisibility(View.INVISIBLE);
		}
	}

	public void setProgress(int pst) {
		theBar.setProgress(pst);
		// The hour flag is true only when duration is at least 3,600,000 ms, so 5,400,000 passes
		// true and 90,000 passes false.
		positionTime.setText(Utils.formatTime(pst, duration >= ONE_HOUR_MILLIS));
	}
}
