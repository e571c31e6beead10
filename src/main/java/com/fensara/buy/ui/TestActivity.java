/*
 * Demo screen for SlideRemoveAdapter: 22 numbered test strings in a list whose rows slide to
 * reveal a delete control. TestAdapter reads the activity's m_Data through setData, and its
 * onRemove override deletes the current row from m_Data. It then hands the same list back so the
 * list view redraws.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.ui.app.SlideRemoveAdapter;
import com.fensara.buy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestActivity extends BaseActivity {
	private ListView m_ListView;
	private TestAdapter m_Adapter;
	private List<String> m_Data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		initHeader("测试滑动删除", true, false);
		m_ListView = (ListView) findViewById(R.id.list);
		m_Data = new ArrayList<String>();
		// Produces 22 entries, numbered 0 through 21.
		for (int i = 0; i < 22; i++)
			m_Data.add("这是一条测试数据" + i);
		m_Adapter = new TestAdapter(this);
		m_ListView.setAdapter(m_Adapter);
		// The adapter is attached before it has data; getCount returns 0 from the empty list until
		// this call.
		m_Adapter.setData(m_Data);
	}

	/**
	 * 本例测试Adapter
	 * 
	 */
	public class TestAdapter extends SlideRemoveAdapter {
		LayoutInflater inflater = getLayoutInflater();
		/**
		 * Holds the same list object as m_Data after setData, so removing from m_Data changes what
		 * getCount and getView see.
		 */
		List<String> testList = Collections.emptyList();

		public TestAdapter(Activity context) {
			super(context);
		}

		public void setData(List<String> list) {
			if (list != null) {
				this.testList = list;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return testList.size();
		}

		@Override
		public String getItem(int position) {
			return testList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			String str = testList.get(position);
			Holder holder;
			if (cv == null) {
				holder = new Holder();
				cv = inflater.inflate(R.layout.poi_selecte_item_test, null);
				holder.SlideView = (TextView) cv.findViewById(R.id.title);
				holder.btnDel = (TextView) cv.findViewById(R.id.del);
				// The slide hooks are attached when a row is inflated; the delete hook is bound on
				// every call, so a recycled row deletes its own item.
				enableCancelOnTouchOutSide(parent);
				enableSlide(holder.SlideView);
				cv.setTag(holder);
			} else {
				holder = (Holder) cv.getTag();
			}
			// Binding on every call keeps a recycled row's delete control pointing at the position
			// it now shows.
			enableDelete(holder.btnDel, position);
			holder.SlideView.setText(str);
			return cv;
		}

		private class Holder {
			TextView SlideView;
			TextView btnDel;
		}

		@Override
		protected void onRemove() {
			// The int overload of remove deletes by index, using the row position that
			// getCurPosition reports. Passing the same list back still triggers
			// notifyDataSetChanged because it is non-null.
			m_Data.remove(getCurPosition());
			setData(m_Data);
		}
	}
}
