/*
 * Collects a start station, destination and travel day for a coach search and opens CoachActivity
 * with them. The station fields open PoiActivity through the hosting tab activity, so the picked
 * name comes back to that parent, which forwards it via dispatchActivityResult to
 * onActivityResult. The day starts as tomorrow and changes only through the date dialog.
 */
package com.fensara.buy.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.MyTabActivity;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;

import java.util.Calendar;

/**
 * 客运汽车查询
 * 
 */
public class CoachSearchActivity extends MyTabActivity implements  MyTabActivity.SubActivity,View.OnClickListener,DatePickerDialog.OnDateSetListener {

	private TextView m_TvStart, m_TvDest, m_TvDate;
    private Button m_BtnSearch;
    private Calendar m_Calendar;
    
    private static final int REQUESTCODE_START = 0x01;
    private static final int REQUESTCODE_DEST = 0x02;
    
    private final int DIALOG_DATE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach_search);
		initHeader(R.string.coach_search, false, false);
		//初始化UI
		m_TvStart = (TextView) findViewById(R.id.tv_coachsearch_startstastion);
		m_TvStart.setOnClickListener(this);
		m_TvDest=(TextView)findViewById(R.id.tv_coachsearch_deststastion);
		m_TvDest.setOnClickListener(this);
		
		m_BtnSearch=(Button)findViewById(R.id.btn_coachsearch_search);
		m_BtnSearch.setOnClickListener(this);
		m_TvDate=(TextView)findViewById(R.id.tv_coachsearch_date);
        
		findViewById(R.id.btn_search_exchange).setOnClickListener(this);
		findViewById(R.id.btn_coachsearch_datepicker).setOnClickListener(this);
		m_TvDate.setOnClickListener(this);
        
		m_Calendar=Calendar.getInstance();
		// Default travel day is tomorrow, e.g. a search opened on the last day of a month starts
		// on the 1st of the next.
		m_Calendar.add(Calendar.DAY_OF_MONTH, 1);
		setCalendar();
	}
	
	private void setCalendar(){
		m_TvDate.setText(PageHelp.getDateText(m_Calendar.getTime(),false));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this tab runs the base reload; this class adds nothing to it.
		reloadData();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// A search needs both stations filled and different; the date goes as a Date extra that
		// CoachActivity uses as its search day.
		if(m_BtnSearch==v){
			String startstr = Misc.toString(m_TvStart.getText());
			String deststr = Misc.toString(m_TvDest.getText());
			if(Misc.isEmpty(startstr)) showmsg(R.string.coach_search_startstationhint);
			else if(Misc.isEmpty(deststr)) showmsg(R.string.coach_search_deststationhint);
			else if(deststr.equals(startstr)) showmsg(R.string.coach_search_same);
			else{
				Intent it=new Intent(this, CoachActivity.class);
				it.putExtra("start", startstr);
				it.putExtra("dest", deststr);
				it.putExtra("date", m_Calendar.getTime());
				startActivity(it);
				showAnimation();
		    }
		}else if (m_TvStart==v||m_TvDest==v){
			 Intent it = new Intent(this,PoiActivity.class);
			 it.putExtra("isStart",m_TvStart == v);
			 String s = m_TvStart == v ? m_TvStart.getText().toString(): m_TvDest.getText().toString();
			 // The placeholder 不限 is sent as an empty reference, so the picker gets no preselected
			 // station.
			 it.putExtra("ChooseRef", s.equalsIgnoreCase("不限") ? "" : s);
			 // Started from the tab host, so the result arrives at the parent; the request code
			 // tells onActivityResult which field to fill.
			 getParent().startActivityForResult(it, m_TvStart == v ? REQUESTCODE_START: REQUESTCODE_DEST);
			 showAnimation();
		}else if(R.id.btn_search_exchange==id){
			 // Swaps the two station texts, placeholder included.
			 String temstr=Misc.toString(m_TvStart.getText());
			 m_TvStart.setText(Misc.toString(m_TvDest.getText()));
			 m_TvDest.setText(temstr);
		}else if(R.id.btn_coachsearch_datepicker==id||m_TvDate==v){
			 showDialog(DIALOG_DATE); 
	    }
		
	}

	 @Override
	 public void dispatchNewIntent(Intent newIntent) {
        onNewIntent(newIntent);
	 }
	 @Override
	 public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
	        onActivityResult(requestCode, resultCode, data);
	}
	 
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Both a result Intent and RESULT_OK are needed; otherwise the field keeps its text.
		 if(data!=null){
	    	 String poi = data.getStringExtra("object");
	         if (requestCode == REQUESTCODE_START && resultCode == RESULT_OK) {
	             m_TvStart.setText(poi);
	         }else if (requestCode == REQUESTCODE_DEST && resultCode == RESULT_OK) {
	             m_TvDest.setText(poi);
	         }
		 }
	 }
		
	@Override
	protected Dialog onCreateDialog(int id) {
      if(DIALOG_DATE==id){
		  return new DatePickerDialog(this,this,m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH));
	  }
	  return super.onCreateDialog(id);
    }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		 // Only year, month and day change; the time of day set in onCreate stays.
		 m_Calendar.set(Calendar.YEAR,year);
		 m_Calendar.set(Calendar.MONTH, monthOfYear);
		 m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		 setCalendar();
	}
	
	@Override
	protected void reloadData() {
    	super.reloadData();
    }
}
