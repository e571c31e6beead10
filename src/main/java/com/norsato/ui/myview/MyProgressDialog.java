/*
 * Builds, without showing, a title-less loading dialog: a vertical, centred layout with an
 * animated icon above the message. The caller shows and dismisses the returned Dialog.
 */
package com.norsato.ui.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensara.buy.R;

/**
 * 加载中的模态对话框：旋转的图标和提示文字
 */
public class MyProgressDialog {

	/**
	 * @param inGroup 页面是选项卡里的子页面时，对话框建在父页面上
	 */
	public static Dialog create(Activity activity, String msg, boolean cancelable, boolean inGroup) {
		// With inGroup set but no parent, the activity itself is used, so the dialog always has a
		// context.
		Context context = (inGroup && activity.getParent() != null) ? activity.getParent() : activity;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundResource(R.drawable.style_dialog_process);
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.publicloading);
		// The animation is loaded from the same context as the views.
		image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		layout.addView(image);
		TextView text = new TextView(context);
		text.setText(msg);
		layout.addView(text);

		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		// The back key follows cancelable, but a touch outside never dismisses the dialog, even
		// when cancelable is true.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
