package com.zalvetia.vcammini.activity.setup.region;

/**
 * 接口定义：用于该类指定的"可选择"区域面板中的每个项目
 *
 */
interface PanelItem {
	/**
	 * 设置当前的条目是否为选择状态
	 * @param val 选择状态
	 */
	void setSelected(boolean val);
}
