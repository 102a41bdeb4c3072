/*
 * Separates user-driven state changes from code-driven ones by hooking toggle, which CheckBox's
 * click handling calls, instead of using an OnCheckedChangeListener.
 */
package com.dratafen.ecplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dratafen.ecplus.contract.IPowerSwitchStateChanged;

/**
 * 开关. 用户点击切换时通知监听者; 程序用setPowerSwitchState设置状态时不通知.
 */
public class PowerSwitchCheckBox extends CheckBox {
	private IPowerSwitchStateChanged listener;

	public PowerSwitchCheckBox(Context context) {
		super(context);
	}

	public PowerSwitchCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPowerSwitchStateChangedListener(IPowerSwitchStateChanged listener) {
		this.listener = listener;
	}

	/** 设置开关状态, 不通知监听者 */
	public void setPowerSwitchState(boolean checked) {
		// setChecked does not go through toggle, so the listener is not called here.
		setChecked(checked);
	}

	/** 用户点击时由performClick调用 */
	@Override
	public void toggle() {
		super.toggle();
		// The state is read after super.toggle, so the listener receives the value the box now
		// shows.
		if (listener != null) {
			listener.SwitchStateChanged(isChecked());
		}
	}
}
