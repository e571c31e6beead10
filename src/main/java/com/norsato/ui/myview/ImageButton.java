/*
 * An image button that, when inflated from XML, turns off its own focusability so the list row
 * holding it still takes the click.
 */
package com.norsato.ui.myview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 列表行里的图片按钮：不取焦点，行本身仍可点击
 */
public class ImageButton extends android.widget.ImageButton {

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}
}
