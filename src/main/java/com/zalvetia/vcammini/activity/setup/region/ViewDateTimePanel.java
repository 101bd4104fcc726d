/*
 * Edits a held Date through seven fields: three date parts, hours, minutes, seconds and an AM/PM
 * marker. init receives the Date and a 'date#time' format string, setFormats splits the string,
 * and setFieldsWithFormat redraws the fields from the Date. Left and right move the selected
 * field, while up and down look up that field's format token and shift the Date by one unit
 * through Calendar. Observer updates that carry the format picker switch the formats and redraw.
 */
package com.zalvetia.vcammini.activity.setup.region;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

class ViewDateTimePanel extends FrameLayout implements IPicker {
	/**
	 * 共有7个可修改部分
	 * year, month, day, hour，min, sec, a
	 */
	private ViewNum[] numFields;
	/**
	 * Index of the selected field, 0..6, where 6 is reachable only when the time pattern has a
	 * space-separated marker part.
	 */
	private int numFieldsIdx;
	
	private String dateFormat;
	private String timeFormat;
	private Date currentTime;
	TextView titleView;
	
	public ViewDateTimePanel(Context context) {
		super(context);
		numFields = new ViewNum[7];
		numFieldsIdx = 0;
		
		initViews(context, null);
	}
	
	public ViewDateTimePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		numFields = new ViewNum[7];
		numFieldsIdx = 0;
		
		initViews(context, attrs);
	}

	public ViewDateTimePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		numFields = new ViewNum[7];
		numFieldsIdx = 0;

		initViews(context, attrs);
	}
	
	/**
	 * Returns the held Date itself, and since each change replaces it with a new Date, Dates
	 * returned earlier keep their value.
	 */
	public Date getDateTime() {
		return currentTime;
	}
	
	private void initViews(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View root = inflater.inflate(R.layout.view_region_datetime_panel, this);
		
		titleView = (TextView) findViewById(R.id.title);
		numFields[0] = (ViewNum) root.findViewById(R.id.num_1);
		numFields[1] = (ViewNum) root.findViewById(R.id.num_2);
		numFields[2] = (ViewNum) root.findViewById(R.id.num_3);
		numFields[3] = (ViewNum) root.findViewById(R.id.num_4);
		numFields[4] = (ViewNum) root.findViewById(R.id.num_5);
		numFields[5] = (ViewNum) root.findViewById(R.id.num_6);
		numFields[6] = (ViewNum) root.findViewById(R.id.num_7);
		
		// When the view is built from XML, the title comes from the title attribute of the
		// ViewSelectPanel styleable.
		if(attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ViewSelectPanel);
			titleView.setText(ta.getString(R.styleable.ViewSelectPanel_title));
			ta.recycle();
		}
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	@Override
	public void init(Object... params) {
		/**
		 * params --> time, 时间,格式wrapper
		 * 0该参数为时间
		 * 1该参数为字格式符串
		 */
		currentTime = (Date) params[0];
		// params[1] is the whole 'date#time' string, and it stays here only until setFormats
		// overwrites timeFormat with the time half.
		timeFormat = (String) params[1];
		setFormats(timeFormat);
		
		numFieldsIdx = 0;
		numFields[numFieldsIdx].setSelected(true);
	}
	
	@Override
	public IPicker setTitle(Integer strRes) {
		return null;
	}
	
	@Override
	public IPicker setLabels(String[] labels, Integer savedIdx) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean requestFocusMe() {
		// Each time the panel gains focus it restarts at the first field, after clearing every
		// field's selected mark.
		numFieldsIdx = 0;
		for(ViewNum num : numFields)
			num.setSelected(false);
		
		numFields[numFieldsIdx]
				.setSelected(true);
		
		return requestFocus();
	}
	
	@Override
	public void rollUp() {
		changeTime(fetchTimeEle(), 1);
	}
	
	@Override
	public void rollDown() {
		changeTime(fetchTimeEle(), -1);
	}
	
	@Override
	public boolean rollToLeft() {
		if(numFieldsIdx > 0) {
			numFields[numFieldsIdx].setSelected(false);
			numFieldsIdx --;
			numFields[numFieldsIdx].setSelected(true);
			return true;
		}
		else return false;
	}
	
	@Override
	public boolean rollToRight() {
		//只有12小时制 PM/AM才能有到右移的功能
		if((numFieldsIdx == (numFields.length - 2)) && (timeFormat.split(" ").length == 1))
			return false;
		if(numFieldsIdx < (numFields.length - 1)) {
			numFields[numFieldsIdx].setSelected(false);
			numFieldsIdx ++;
			numFields[numFieldsIdx].setSelected(true);
			return true;
		}
		else return false;
	}
	
	@Override
	public int getSelectedIdx() {
		return 0;
	}
	
	private void setSelectedIdx(Integer idx) {
		throw new UnsupportedOperationException();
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
		// The argument must be the picker whose selected value is a 'date#time' string, and a null
		// argument is ignored.
		IPicker picker = (IPicker) o;
		if(picker != null)
			setFormats(picker.getSelectedValue());
	}
	
	private void setFormats(String format) {
		// The format needs a '#' with text on both sides, because reading formats[1] throws when
		// there is no '#'.
		String[] formats = format.split("#");
		dateFormat = formats[0];
		timeFormat = formats[1];
		
		setFieldsWithFormat();
	}
	
	private void setFieldsWithFormat() {
		// The date uses the default locale, while the time is fixed to Locale.US, so the marker
		// reads AM or PM whatever the device language is.
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		SimpleDateFormat tf = new SimpleDateFormat(timeFormat, Locale.US);
		
		String[] date_fields = df.format(currentTime)
				.split("-");
		String time_fields = tf.format(currentTime);
		
		// The formatted date must split at '-' into at least three parts. For example,
		// 'dd-MM-yyyy' fills fields 0..2 with day, month and year, the same order that
		// fetchTimeEle reads from the pattern.
		numFields[0].setText(date_fields[0]);
		numFields[1].setText(date_fields[1]);
		numFields[2].setText(date_fields[2]);
		
		// With 'hh:mm:ss a', a time formats as '03:07:09 PM', so the text after the space goes to
		// field 6 and the text before it is split at ':' into fields 3..5.
		String[] timeSlots = time_fields.split(" ");
		if(timeSlots.length > 1)
			numFields[6].setText(timeSlots[1]);
		else numFields[6].setText("");
		
		timeSlots = timeSlots[0].split(":");
		numFields[3].setText(timeSlots[0]);
		numFields[4].setText(timeSlots[1]);
		numFields[5].setText(timeSlots[2]);
	}
	
	/**
	 * Splits the patterns the same way the fields were filled. For example, with date pattern
	 * 'yyyy-MM-dd', field 1 gives 'MM', and field 6 gives the marker token or empty text.
	 */
	private String fetchTimeEle() {
		if(this.numFieldsIdx >= 0 && this.numFieldsIdx <= 2)
			return dateFormat.split("-")[numFieldsIdx];
		else if(this.numFieldsIdx >= 3 && this.numFieldsIdx <= 5)
			return timeFormat.split(" ")[0].split(":")[this.numFieldsIdx - 3];
		else
			return (timeFormat.split(" ").length > 1) ? timeFormat.split(" ")[1] : "";
	}
	
	private void changeTime(String timeEle, int adj) {
		// An empty token (no marker part) makes up and down do nothing.
		if(timeEle == null || timeEle.trim().equals(""))
			return;
		Calendar c = Calendar.getInstance();
		c.setTime(currentTime);
		
		// Both the 12-hour and 24-hour tokens step HOUR_OF_DAY, so 23:00 plus one hour becomes
		// 00:00 on the next day.
		if("hh".equals(timeEle) || "HH".equals(timeEle)) {
			c.add(Calendar.HOUR_OF_DAY, adj);
		}
		else if("mm".equals(timeEle)) {
			c.add(Calendar.MINUTE, adj);
		}
		else if("ss".equals(timeEle)) {
			c.add(Calendar.SECOND, adj);
		}
		else if("a".equals(timeEle)) {
			// The marker moves by 12 hours whatever the sign of adj, so up and down act the same
			// and the date does not change.
			if(c.get(Calendar.HOUR_OF_DAY) >= 12) 
				c.add(Calendar.HOUR_OF_DAY, -12);
			else c.add(Calendar.HOUR_OF_DAY, 12);
		}
		else if("yyyy".equals(timeEle)) {
			c.add(Calendar.YEAR, adj);
		}
		else if("MM".equals(timeEle)) {
			c.add(Calendar.MONTH, adj);
		}
		else if("dd".equals(timeEle)) {
			c.add(Calendar.DAY_OF_MONTH, adj);
		}
		// Years below 2002 are pushed up one year, so stepping the year down from 2002 gives 2001,
		// which goes back to 2002. A token that matches none of the branches, such as 'yy' or 'd',
		// changes only through this floor and the redraw.
		if(c.get(Calendar.YEAR) < 2002) {
			c.add(Calendar.YEAR, 1);
		}
		currentTime = c.getTime();
		setFieldsWithFormat();
	}
}
