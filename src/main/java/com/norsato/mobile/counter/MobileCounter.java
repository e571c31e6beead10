/*
 * Keeps counter entries in a local SQLite table named counter_ plus the counter name and, when an
 * Invoker is given, reconciles them with a remote service. Entries missing locally are fetched
 * with getCounter; dirty entries are written through saveEntry, and syncEntrys sends values with
 * syncCounter and takes back hold figures. setFlushInterval and setSyncInterval schedule these as
 * repeating tasks. The constructor also registers for GC cleanup and shutdown, where destroy
 * flushes.
 */
package com.norsato.mobile.counter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Parameter;
import com.norsato.mobile.remote.Response;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.CounterEntry;
import com.norsato.tern.ext.DistributeCounter;
import com.norsato.tern.util.CleanerForGC;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.TaskExecutor;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;

public class MobileCounter extends DistributeCounter implements CleanerForGC.Cleanable,Destroyable {
	
	/**
	 * Converts CounterSync to and from the invoker's mapped form with a string id and a 32-bit
	 * value field, as needed to send them in syncCounter.
	 */
	public static class CounterMapper implements Mapper<CounterSync>{

		public CounterSync fromMapped(Mapped data) {
			return new CounterSync(data.get("id").getString(),data.get("value").getInt());
		}

		public Metadata getMetadata() {
			return Metadata.valueOf("CounterSync", Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT32, "value"));
		}

		public void toMapped(CounterSync object, Mapped v) {
			v.put("id", Variant.valueOf(object.id));
			v.put("value", Variant.valueOf(object.value));
		}
		
	}
	
	/**
	 * Snapshot of an entry's id and value at sync time; syncEntrys later subtracts this value from
	 * the live entry.
	 */
	static class CounterSync{
		public final String id;
		public final int value;
		CounterSync(String key,int value){
			this.id=key;
			this.value=value;
		}
		CounterSync(CounterEntry entry){
			this.id=entry.id;
			this.value=entry.value;
		}
	}
	
	SQLiteDatabase m_Db;
	
	String m_TableName,m_Name;
	
	Invoker m_Invoker;
	
	protected transient TimerTask m_FlushTask,m_SyncTask;
	
	TaskExecutor m_TaskExecutor;
	
	public MobileCounter(SQLiteDatabase db,String name,Invoker invoker,TaskExecutor taskExecutor){
		m_Db=db;
		m_Name=name;
		m_TableName="counter_"+name;
		m_Invoker=invoker;
		if(m_Invoker!=null)m_Invoker.getMappers().regsiter(new CounterMapper(), CounterSync.class);
		m_TaskExecutor=taskExecutor;
		m_Db.execSQL("CREATE TABLE IF NOT EXISTS "+getTableName()+
				"(id TEXT PRIMARY KEY,[value] INTEGER,hold INTEGER,lastupdate TEXT)");
		CleanerForGC.register(this);
		Shutdown.register(this);
	}
	
	public String getName(){
		return m_Name;
	}
	
	public void setSyncInterval(int secs){
		// Cancels any earlier sync task before scheduling a new one, passing secs*1000 ms (30
		// gives 30,000) for both timing arguments and flags for network idle and logged-in state,
		// unlike flushes, which pass 0.
		if(m_SyncTask!=null)m_SyncTask.cancel();
		m_SyncTask=new TimerTask() {
			public void run() {
				// Runtime errors are logged, not thrown out of the task.
				try {
					sync();
				} catch (RuntimeException e) {
					Misc._Logger.warn(e.toString(), e);
				}
			}
		};
		m_TaskExecutor.execute(m_SyncTask, TaskExecutor.EVENT_NETWORK_IDLE|TaskExecutor.CONDITION_LOGINED,secs*1000,secs*1000);
	}
	
	public void setFlushInterval(int secs){
		if(m_FlushTask!=null)m_FlushTask.cancel();
		m_FlushTask=new TimerTask() {
			public void run() {
				try {
					flush();
				} catch (RuntimeException e) {
					Misc._Logger.warn(e.toString(), e);
				}
			}
		};
		m_TaskExecutor.execute(m_FlushTask,0, secs*1000,secs*1000);
	}

	@Override
	public void flushEntry(CounterEntry entry){
		if(entry.isDirty()){
			saveEntry(entry,new Date());
		}
	}
	
	@Override
	public void flushEntrys(List<CounterEntry> entrys){
		// One transaction and one timestamp for the batch; skipping setTransactionSuccessful on an
		// exception makes endTransaction roll back.
		m_Db.beginTransaction();
		Date now=new Date();
		try {
			for(CounterEntry entry:entrys){
				if(entry.isDirty()){
					saveEntry(entry,now);
				}
			}
			m_Db.setTransactionSuccessful();
		} finally {
			m_Db.endTransaction();
		}
	}
	
	volatile boolean m_TopLoaded=false;
	
	@Override
	protected boolean loadEntry(CounterEntry entry){
		Cursor cursor=m_Db.query(getTableName(), new String[]{"value","hold"}, "id=?", new String[]{entry.id}, null, null, null);
		boolean isLoaded=false;
		// A local row supplies value and hold, and flushed marks the loaded value as already
		// stored. Otherwise the server's hold is fetched and value is left as is; false is
		// returned when neither source answers.
		if(cursor.moveToFirst()){
			entry.value=cursor.getInt(0);
			entry.hold=cursor.getInt(1);
			entry.flushed(entry.value);
			isLoaded=true;
			cursor.close();
		}else{
			cursor.close();
			if(m_Invoker!=null){
				Response ret=m_Invoker.invoke("getCounter",Parameter.valueOf("id", entry.id),Parameter.UNNOTIFY);
				if(ret.isSuccess()){
					entry.hold=(Integer)ret.getResult();
					isLoaded=true;
				}
			}
		}
		return isLoaded;
	}

	@Override
	protected void syncEntrys(List<CounterEntry> entrys) {
		if(m_Invoker!=null&&entrys.size()!=0){
			CounterSync[] tmp=new CounterSync[entrys.size()];
			for(int i=0;i<tmp.length;i++)tmp[i]=new CounterSync(entrys.get(i));
			Response ret=m_Invoker.invoke("syncCounter",Parameter.valueOf("list", tmp),Parameter.UNNOTIFY);
			if(ret.isSuccess()){
				@SuppressWarnings("unchecked")
				List<Integer> result=(List<Integer>)ret.getResult();
				// Results are matched by index. Each entry's hold becomes the server figure and
				// its value drops by the amount sent, keeping increments made meanwhile: sent 5,
				// live 7, leaves 2. A length mismatch changes nothing.
				if(result!=null&&result.size()==tmp.length){
					m_Lock.lock();
					try {
						for(int i=0;i<result.size();i++){
							CounterEntry exits=entrys.get(i);
							exits.hold=result.get(i);
							exits.value=exits.value-tmp[i].value;
						}
					} finally {
						m_Lock.unlock();
					}
					if(Misc.InfoEnabled)Misc._Logger.info("同步成功，项数："+entrys.size());
				}else{
					Misc._Logger.warn("同步计数器项("+entrys.size()+")失败，因为返回结果项数不匹配"+(result==null?0:result.size()));
				}
			}else{
				Misc._Logger.warn("同步计数器项("+entrys.size()+")失败:"+ret.result);
			}
		}
	}

	@Override
	public void flush(){
		// Walks from the head's successor until a node that links to itself, writing dirty entries
		// under the lock in one transaction.
		if(m_Head.getAfter()!=m_Head){
			m_Lock.lock();
			Date now=new Date();
			m_Db.beginTransaction();
			try {
				// Step bound of size plus half: size 10 gives s 15, so the loop stops after 17
				// steps even if the chain never ends.
				int count=0,s=size()+(size()/2);
				EntryExt tmp=m_Head.getAfter();
				while(tmp!=tmp.getAfter()){
					if(tmp.isDirty()){
						now.setTime(System.currentTimeMillis());
						saveEntry(tmp, now);
					}
					tmp=tmp.getAfter();
					// guard against a broken (closed-loop) entry chain
					if(count++>s){
						Misc._Logger.warn(getName()+" flush closed-loop!");
						break;
					}
				}
				m_Db.setTransactionSuccessful();
			} finally {
				m_Db.endTransaction();
				m_Lock.unlock();
			}
		}
	}

	public void destroy() {
		flush();
	}

	public void cleanupAtGC() {
		// Counters under 128 entries keep them; larger ones drop all and clear m_TopLoaded.
		if(size()>=128){
			removeAll();
			m_TopLoaded=false;
		}
	}
	
	protected void saveEntry(CounterEntry entry,Date now){
		ContentValues v=new ContentValues();
		// The written value is kept in inc so flushed receives exactly what was stored.
		int inc=entry.value;
		v.put("value", inc);
		v.put("hold", entry.hold);
		v.put("lastupdate", Misc.formatUTC(now));
		// Update first, insert only when no row matched, so each id keeps a single row.
		int ret=m_Db.update(getTableName(), v, "id=?", new String[]{entry.id});
		if(ret==0){
			v.put("id", entry.id);
			m_Db.insert(getTableName(), null, v);
		}
		entry.flushed(inc);
	}
	
	protected String getTableName(){
		return m_TableName;
	}
	
	@Override
	public ResultPage<String> getTops(int n) {
		return super.getTops(n);
    }
	
	@Override
	public ResultPage<String> startsWith(String prefix) {
		// Prefix search always returns an empty page.
		return ResultPage.Empty.empty();
    }
	
	@Override
	public String toString() {
		return m_Name!=null?m_Name:super.toString();
    }

}
