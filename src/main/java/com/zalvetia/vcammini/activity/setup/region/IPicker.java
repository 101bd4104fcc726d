/*
 * Contract for the pickers on the region settings screen, which take focus, step their selection
 * up and down, move within themselves left and right, and notify observers.
 */
package com.zalvetia.vcammini.activity.setup.region;

import java.util.Observer;

interface IPicker extends Observer {
	
	/**
	 * 初始化选择器，主要用于传参
	 */
	void init(Object... args);
	
	IPicker setTitle(Integer strRes);
	
	IPicker setLabels(String[] labels, Integer savedIdx);
	
	boolean requestFocusMe();
	
	void rollUp();
	
	void rollDown();
	
	boolean rollToLeft();
	
	boolean rollToRight();
	
	int getSelectedIdx();
	
	void addObserver(Observer o);
	
	String getSelectedValue();
}
