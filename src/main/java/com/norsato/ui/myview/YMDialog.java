/*
 * Builds a styled dialog with no title bar from one layout, and sets it up either as a list or as
 * scrollable text. The create methods return the inner Dialog rather than this object, so callers
 * show that inner Dialog. Each call shows or hides the title, list, content and buttons. The
 * getters expose the buttons and the list so that callers can attach listeners and adapters after
 * calling a create method.
 */
package com.norsato.ui.myview;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.fensara.buy.R;

public class YMDialog extends Dialog {

	private Dialog m_Dialog;
	private Button m_BtnCancel ,m_BtnEnter;
	private TextView m_TvTitle,m_TvContent;
	private ListView m_Lvlist;
	private View m_VButton,m_Vtitle;
	public YMDialog(Context context) {
		super(context);
		// The inner Dialog holds the custom theme and content, and every setter and create method
		// returns it.
		m_Dialog = new Dialog(context, R.style.theme_mydialog);
		m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_Dialog.setContentView(R.layout.dialog);
		m_VButton = m_Dialog.findViewById(R.id.v_buttons);
		m_Vtitle = m_Dialog.findViewById(R.id.v_title);
		m_TvTitle = (TextView) m_Dialog.findViewById(R.id.tv_title);
		m_BtnEnter = (Button) m_Dialog.findViewById(R.id.btn_enter);
		m_BtnCancel = (Button) m_Dialog.findViewById(R.id.btn_cancel);
	}
	
	public Dialog createListDialog(String title, boolean enterButton,
			boolean cancelButton) {
		// With a null title, the title area keeps the visibility the layout gives it.
		if (title != null){
			showView(m_Vtitle);
			setTitleText(title);
		}
		// The list is looked up only here, so getListView returns null and setListHeight does
		// nothing until this method runs.
		m_Lvlist = (ListView) m_Dialog.findViewById(R.id.lv_list);
		showView(m_Lvlist);
		// The whole button row is hidden when neither button is wanted, so no empty bar is left.
		m_VButton.setVisibility(viewstate(enterButton || cancelButton));
		m_BtnEnter.setVisibility(viewstate(enterButton));
		m_BtnCancel.setVisibility(viewstate(cancelButton));
		m_Dialog.setCanceledOnTouchOutside(true);
		return m_Dialog;
	}

	public Dialog createContentDialog(String title, boolean enterButton, boolean cancelButton, Object content) {
		if (title != null){
			showView(m_Vtitle);
			setTitleText(title);
		}
		m_TvContent = (TextView) m_Dialog.findViewById(R.id.tv_content);
		showView(m_TvContent);
		// Content of any other type leaves the text as the layout defines it.
		if(content instanceof String){
			m_TvContent.setText(String.valueOf(content));
		}else if(content instanceof Integer){
			m_TvContent.setText(Misc.toInt(Misc.toString(content)));
		}else if(content instanceof SpannableStringBuilder){
			m_TvContent.setText((SpannableStringBuilder)content);
		}
		// Long text scrolls inside the TextView, and the scrollbar stays visible instead of
		// fading.
		m_TvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		m_TvContent.setScrollbarFadingEnabled(false);
		m_VButton.setVisibility(viewstate(enterButton || cancelButton));
		m_BtnEnter.setVisibility(viewstate(enterButton));
		m_BtnCancel.setVisibility(viewstate(cancelButton));
		return m_Dialog;
	}

	public Dialog setTitleText(String title) {
		m_TvTitle.setText(title);
		return m_Dialog;
	}

	/**
	 * Requires createContentDialog to have run first, because m_TvContent is assigned only there.
	 */
	public Dialog setContentText(String content) {
		m_TvContent.setText(content);
		return m_Dialog;
	}

	private void showView(View ...views) {
		for(View v : views){
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE, unlike INVISIBLE, also frees the view's layout space.
	 */
	private int viewstate(boolean flag) {
		return flag ? View.VISIBLE : View.GONE;
	}

	public Button getEnterButton() {
		return m_BtnEnter;
	}

	public Button getCancelButton() {
		return m_BtnCancel;
	}

	public ListView getListView() {
		return m_Lvlist;
	}
	
	/**
	 * The height is in pixels or is a LayoutParams constant such as WRAP_CONTENT.
	 */
	public void setListHeight(int height){
		if(m_Lvlist != null){
			ViewGroup.LayoutParams lp = m_Lvlist.getLayoutParams();
			lp.height = height;
			m_Lvlist.setLayoutParams(lp);
		}
	}
}
