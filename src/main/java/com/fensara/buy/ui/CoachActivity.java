/*
 * Shows the coach trips found for a start station, destination and day. The user can re-sort them
 * by departure time or fare, step the day back or forward or pick a new one, and open the order
 * screen for a bookable trip. onCreate reads the search from the Intent, sets up the sort headers
 * and ends with filterView; finding no list yet, that calls reloadData, which runs LoadDataTask in
 * the background. Each load rewrites the shared m_Csp from m_Start, m_Dest and m_Calendar, sorts
 * the result and hands it to CoachAdapter. The sort direction lives only in the arrow on the
 * header text, which ComparatorImpl reads when it is built.
 */
package com.fensara.buy.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.PageHelp;
import com.fensara.buy.R;
import com.fensara.buy.ticket.Coach;
import com.fensara.buy.ticket.CoachSearchParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 客运汽车列表Activity
 * 
 */
public class CoachActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,DatePickerDialog.OnDateSetListener{
	private ListView m_LvCoach;
	/**开出站名称*/
	private String m_Start,m_Dest;
	
	/**
	 * Day being searched: previous/next, the date dialog and each load all read or change this one
	 * instance, and after onCreate only its year, month and day are set, so the time of day never
	 * changes.
	 */
	private Calendar m_Calendar;
	/**筛选、日期及翻页的view*/
	private TextView m_TvTimefilter,m_TvPricefilter,m_TvDate,
                                m_BtnPrevious,m_BtnNext;
	private CoachAdapter m_CoachAdapter;
	
	/**
	 * Last loaded list, null until the first load finishes; filterView uses that null to choose
	 * between re-sorting in place and loading.
	 */
	private List<Coach> m_Coachs;
	
	/**颜色及背景*/
	private int m_LightGray,m_FirstBlack,m_Orange;
	private Drawable m_LightGrayBG,m_OrangeBG;
	
	private final int DIALOG_DATE = 1;
	private final int TEXTID= R.id.text;
	/**
	 * Tag values on the sort headers: "1" means the header is active and shows ↑, "0" that it
	 * shows ↓; any other tag, such as the "" set when the other header is chosen, makes the next
	 * tap start at ↑. NOLIMITED is stripped from the station names read in onCreate.
	 */
	private final String STATE_NOCHECK="0",
	                   STATE_CHECK="1",
	                   NOLIMITED="不限";
	
	/**
	 * Search parameters reused by every LoadDataTask; doInBackground overwrites date, start and
	 * destination before each search.
	 */
	private CoachSearchParams m_Csp=new CoachSearchParams();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coach);
		initTicketService();
		m_VContent=m_LvCoach=(ListView)findViewById(R.id.lv_coach);
		initHeader(R.string.coach_search_result, true, true);
		Intent it=getIntent();
		// A station passed as NOLIMITED becomes an empty name, e.g. "不限" → "".
		m_Start=it.getStringExtra("start").replace(NOLIMITED, "");
		m_Dest=it.getStringExtra("dest").replace(NOLIMITED, "");
		Date date=(Date) it.getSerializableExtra("date");
		m_Calendar=Calendar.getInstance();
		// Without a date extra the search day is today.
		if(date!=null)m_Calendar.setTime(date);
		m_Res=getResources();
		
		
		m_TvPricefilter=(TextView)findViewById(R.id.tv_coach_list_pricefilter);
		m_TvPricefilter.setOnClickListener(this);
		// The tag under R.id.text keeps the bare label, so filterView can rebuild the text with or
		// without an arrow.
		m_TvPricefilter.setTag(R.id.text, m_Res.getString(R.string.coach_list_pricefilter));
		
		m_TvTimefilter=(TextView)findViewById(R.id.tv_coach_list_timefilter);
		m_TvTimefilter.setOnClickListener(this);
		// Starting from STATE_NOCHECK makes the filterView call at the end of onCreate flip time
		// to ↑, so the first list shows the earliest departure first.
		m_TvTimefilter.setTag(STATE_NOCHECK);
		m_TvTimefilter.setTag(R.id.text, m_Res.getString(R.string.coach_list_timefilter));
		
		m_TvDate=(TextView)findViewById(R.id.tv_coach_list_date);
		m_TvDate.setOnClickListener(this);
		
		m_BtnPrevious=(TextView)findViewById(R.id.tv_coach_list_previous);
		m_BtnPrevious.setOnClickListener(this);
		
		m_BtnNext=(TextView)findViewById(R.id.tv_coach_list_next);
		m_BtnNext.setOnClickListener(this);
		
		m_Res=getResources();
        m_LightGray=m_Res.getColor(R.color.col_lightgray);
        m_FirstBlack=m_Res.getColor(R.color.col_first);
        m_Orange=m_Res.getColor(R.color.orange);
        m_LightGrayBG=m_Res.getDrawable(R.drawable.style_bg_border_radius_normal_lightgray);
        m_OrangeBG=m_Res.getDrawable(R.drawable.style_bg_border_radius_normal_orange);
        
        setDateText();

		m_LvCoach.setOnItemClickListener(this);
		m_CoachAdapter=new CoachAdapter();
		m_LvCoach.setAdapter(m_CoachAdapter);
		
		// Runs last, after the adapter exists: m_Coachs is still null, so this marks the time
		// header and starts the first load.
		filterView(m_TvTimefilter);
	}
	
	@Override
	protected void reloadData() {
		super.reloadData();
		// Each reload builds a new task; the shown list is replaced only when that task succeeds.
		new LoadDataTask(this,null).execute();
	}
	
	@Override
	public void onClick(View v) {

		 int id=v.getId();
		 if(m_TvPricefilter==v){
			 filterView(m_TvPricefilter);
		 }else if(m_TvTimefilter==v){
			 filterView(m_TvTimefilter);
		 }else if(id==R.id.tv_coach_list_previous) setTimeRange(false);
		 else if(id==R.id.tv_coach_list_next) setTimeRange(true);
		 else if(m_TvDate==v){
			 showDialog(DIALOG_DATE);
		 }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Coach ct=(Coach)(((Adapter)parent.getAdapter()).getItem(position));
		// Unbuyable trips and trips with no seats left (remainder 0 or less) only show a message.
		// Otherwise the coach is time-stamped and flushed before the order screen starts, and only
		// its persistence id travels in the Intent.
		if(!ct.isCanBuy()){
			showmsg(R.string.coach_list_cannotbuy);
		}else if(ct.getRemainder()<=0){
			showmsg(R.string.coach_list_setout);
		}else{
            Intent it=new Intent(this,OrderFillActivity.class);
            it.putExtra("object", ct.getPersistenceId().getId());
    		ct.markTimestamp();
    		ct.flush();
    		startActivity(it);
    		showAnimation();
		}
	}
	
	private void setTimeRange(boolean isNext){
    	// Moves one calendar day, rolling over month and year ends, e.g. 31 January + 1 → 1
    	// February, then shows the date and searches again.
    	m_Calendar.add(Calendar.DAY_OF_MONTH, isNext?1:-1);
    	setDateText();
    	//新的班次
    	reloadData();
	}
	
	/**
	 * Toggles the tapped header between ↑ (tag "1") and ↓ (tag "0"), highlights it and resets the
	 * other header to its plain label with tag "", so only one header carries an arrow. Example:
	 * time shows ↑; tapping price gives price ↑ and plain time; tapping price again gives price ↓.
	 * The arrows must be set before ComparatorImpl is built, since it reads them on construction.
	 */
	private void filterView(TextView tv) {
		if(STATE_CHECK.equals(Misc.toString(tv.getTag()))){
			tv.setTag(STATE_NOCHECK);
			tv.setText(Misc.toString(tv.getTag(TEXTID))+"↓");
		}else{
			tv.setTag(STATE_CHECK);
			tv.setText(Misc.toString(tv.getTag(TEXTID)) + "↑");
		}
		
		tv.setTextColor(m_Res.getColor(R.color.tab_selceted));
		if(m_TvPricefilter==tv){
			m_TvTimefilter.setTag("");
			m_TvTimefilter.setTextColor(m_Res.getColor(R.color.main_color));
			m_TvTimefilter.setText(Misc.toString(m_TvTimefilter.getTag(R.id.text)));
		}else{
			m_TvPricefilter.setTag("");
			m_TvPricefilter.setTextColor(m_Res.getColor(R.color.main_color));
			m_TvPricefilter.setText(Misc.toString(m_TvPricefilter.getTag(R.id.text)));
		}
		// With a list already loaded it is only re-sorted; before the first load it fetches
		// instead.
		if(m_Coachs!=null){
			Collections.sort(m_Coachs, new ComparatorImpl());
			m_CoachAdapter.setData(m_Coachs);
		}else reloadData();
	}
	
	private void setDateText(){
		m_TvDate.setText(PageHelp.getDateText(m_Calendar.getTime(),false));
	}
	
	private void setTextViewColor(int color,TextView... tvs){
		for(TextView tv:tvs){
			tv.setTextColor(color);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is kept between shows: it takes the day shown now, which previous/next change.
		if (DIALOG_DATE == id) {
			((DatePickerDialog) dialog).updateDate(m_Calendar.get(Calendar.YEAR), m_Calendar.get(Calendar.MONTH), m_Calendar.get(Calendar.DAY_OF_MONTH));
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		m_Calendar.set(Calendar.YEAR,year);
		m_Calendar.set(Calendar.MONTH, monthOfYear);
		m_Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		setDateText();
		reloadData();
	}
	
	/**
	 * Feeds rows from the list given to setData; it starts empty, so getCount is 0 before any
	 * load, and a null list is ignored so the old rows stay.
	 */
	private class CoachAdapter extends BaseAdapter{

		List<Coach> items=Collections.emptyList();
		LayoutInflater inflater;
		
		public CoachAdapter(){
			inflater=getLayoutInflater();
		}
		
		public void setData(List<Coach> items) {
			if(items!=null){
				this.items=items;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Coach getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cv, ViewGroup parent) {
			Holder holder;
			// Views without a Holder tag are inflated fresh; otherwise the cached child views are
			// reused.
			if(cv==null||cv.getTag()==null){
				holder=new Holder();
				cv=inflater.inflate(R.layout.coach_item, null);
				holder.depttime=(TextView)cv.findViewById(R.id.tv_depttime_of_coach);
				holder.depttime.getPaint().setFakeBoldText(true);
				holder.coachNo=(TextView)cv.findViewById(R.id.tv_coachnumber_of_coach);
				holder.start=(TextView)cv.findViewById(R.id.tv_start_of_coach);
				holder.dest=(TextView)cv.findViewById(R.id.tv_dest_of_coach);
				holder.price=(TextView)cv.findViewById(R.id.tv_price_of_coach);
				holder.price.getPaint().setFakeBoldText(true);
				holder.remainder=(TextView)cv.findViewById(R.id.tv_remainder_of_coach);
				cv.setTag(holder);
			}else holder=(Holder)cv.getTag();
			Coach ch=m_Coachs.get(position);
			
			holder.depttime.setText(PageHelp.formatShortTime(ch.getDepTime()));
			holder.coachNo.setText("班次："+ch.getNumber());
			holder.start.setText(ch.getStart());
			holder.dest.setText(ch.getDest());
			// Builds the fare as ￥ plus fee and shrinks only the first character, the currency
			// sign, to 10dp.
			SpannableStringBuilder ssb=new SpannableStringBuilder("￥"+ch.getFee());
			ssb.setSpan(new AbsoluteSizeSpan(10, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    holder.price.setText(ssb);
			int remainder=ch.getRemainder();
			
			// Unbuyable trips are grey throughout. Buyable ones are black, with an orange price
			// and seat badge while seats remain, and a grey price and 无票 badge when remainder is 0
			// or less.
			if(!ch.isCanBuy()){
				setTextViewColor(m_LightGray, holder.depttime,holder.coachNo,holder.start, holder.dest,holder.remainder,holder.price);
				holder.remainder.setBackgroundDrawable(m_LightGrayBG);
				if(remainder>0){
					holder.remainder.setText("剩"+ch.getRemainder());
				}else{
					holder.remainder.setText("无票");
				}
			}else{
				setTextViewColor(m_FirstBlack, holder.depttime,holder.price,holder.coachNo,holder.start, holder.dest);
				holder.remainder.setText(remainder>0?"剩"+ch.getRemainder():"无票");
				if(remainder>0){
					holder.remainder.setBackgroundDrawable(m_OrangeBG);
					setTextViewColor(m_Orange,holder.price, holder.remainder);
				}else{
					holder.remainder.setBackgroundDrawable(m_LightGrayBG);
					setTextViewColor(m_LightGray, holder.price, holder.remainder);
				}
			}
			return cv;
		 }
	}
	
	private class Holder{
       TextView depttime,coachNo,start,dest,price,remainder;
	}
	
	private class LoadDataTask extends AbstractAsyncTask<String, Boolean>{
		private List<Coach> list;
        public LoadDataTask(Activity activity,String message) {
	         super(activity,message);
        }

		@Override
        protected Boolean doInBackground(String... params) {
			list=new ArrayList<Coach>();
			// Reads m_Calendar, m_Start and m_Dest when the task runs, so the search uses the day
			// shown at that moment.
			m_Csp.setStartDate(m_Calendar.getTime());
			m_Csp.setStartStation(m_Start);
			m_Csp.setDestStation(m_Dest);
			list = m_TicketService.searchCoaches(m_Csp);
			// A null result counts as failure; an empty list is still success.
			return list!=null;
        }

		@Override
        protected void onSuccess(boolean flag, int resId) {
	         // Hands whether the list is empty to the base class. The list is then sorted by the
	         // current header and becomes m_Coachs and the adapter data in one step.
	         super.onSuccess(list.isEmpty(), resId);
	         Collections.sort(list,new ComparatorImpl());
	         m_CoachAdapter.setData(m_Coachs= list);
        }
		
	}
	
	
	/**
	 * Picks its mode from the header texts at construction: price if the price header carries an
	 * arrow, otherwise departure time, ascending when the chosen header shows ↑. resultup is
	 * returned when co1 is larger, so with ↑, fees 30 and 20 give 1 and 20 sorts first; with ↓ the
	 * same pair gives -1 and 30 comes first. A new instance is needed after any header change.
	 */
	public class ComparatorImpl implements Comparator<Coach>{
		String mark=Misc.toString(m_TvPricefilter.getText());
		boolean isPriceSort=mark.contains("↑")||mark.contains("↓");
		TextView tv=isPriceSort?m_TvPricefilter:m_TvTimefilter;
        boolean isUp=Misc.toString(tv.getText()).contains("↑");
        
        int resultup=isUp?1:-1;
        int resultdown=!isUp?1:-1;

		@Override
        public int compare(Coach co1, Coach co2) {
	        if(isPriceSort){
	        	return co1.getFee()>co2.getFee()?resultup:(co1.getFee()==co2.getFee()?0:resultdown);
	        }
	        // Equal departure times compare as 0 and keep their relative order, since
	        // Collections.sort is stable.
	        return co1.getDepTime().after(co2.getDepTime())?resultup:(co1.getDepTime().equals(co2.getDepTime())?0:resultdown);
        }
	}
}
