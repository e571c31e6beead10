/*
 * A LinearLayout whose empty dispatchSetPressed keeps its pressed state from reaching its
 * children.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout{

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
	}
}
