/*
 * Holds app-wide enter and exit animation resource ids, defaulting to slide animations; callers
 * may replace them or zero both.
 */
package com.norsato.ui.app;

import com.fensara.buy.R;

public class AnimationUtil {
	public static int ANIM_IN = R.anim.slide_up_in;
	public static int ANIM_OUT = R.anim.slide_down_out;

	public static void setLayout(int layoutIn, int layoutOut)
	{
		ANIM_IN =layoutIn;
		ANIM_OUT =layoutOut;
	}

	public static void clear()
	{
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}
}
