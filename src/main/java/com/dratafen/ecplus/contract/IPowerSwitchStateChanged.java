package com.dratafen.ecplus.contract;

/**
 * 开关被用户切换后的回调.
 */
public interface IPowerSwitchStateChanged {
	/**
	 * @param switchStateAfterChanged 切换后的开关状态
	 */
	void SwitchStateChanged(boolean switchStateAfterChanged);
}
