package com.valbevan.vssmobile.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

// On/off slide switch
public class SwitchButton extends Switch {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
