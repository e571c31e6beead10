/*
 * Stores Persistent objects in a single SQLite table with one TEXT column per mapper metadata item
 * and the metadata key as primary key. The constructor creates the table, or adds missing columns
 * after reading bracketed names back out of the stored CREATE statement in sqlite_master. Loads,
 * saves and deletes address rows by the ordinal part of the persistence id, and a save updates
 * first and inserts only when no row matched. Searches return a SqliteResultPage over a cursor of
 * primary keys, which loads each object back through this persister. changeDb re-targets the
 * persister to a private database and prepares the table there.
 */
package com.norsato.mobile.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Persistent;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.PersisterCache;
import com.norsato.tern.ext.RawMapped;
import com.norsato.tern.ext.ShareCacheFlusher;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqlitePersister<E extends Persistent> extends PersisterCache<E> {

	final String m_PrimaryKey;
	final Mapper<E> m_Mapper;
	SQLiteDatabase m_Db;

	public SqlitePersister(Mapper<E> mapper, SQLiteDatabase db, String tname, ShareCacheFlusher cache) {
		super(cache, tname);
		Metadata meta = mapper.getMetadata();
		createOrAlterTable(meta, db, tname);
		m_PrimaryKey=meta.key().name;
		m_Mapper=mapper;
		m_Db=db;
	}
	
	private void createOrAlterTable(Metadata meta, SQLiteDatabase db, String tname) {
		List<String> cols = getTableColumns(meta,db,tname);
		// No sqlite_master row gives null, which is treated the same as an empty list and leads to
		// a new table.
		if(cols==null||!(cols.size()>0)) {
			//表名不存在时，表示新建。
			createTable(meta,db,tname);
		}else {
			//表名存在，判断是否属性变化，若变化了，对表添加字段。
			List<String> col=new ArrayList<String>();
			for(int i=0;i<meta.size();i++) {
				String name=meta.get(i).name;
				// Columns are only ever added; existing columns are neither removed nor retyped.
				if(!cols.contains(name)) col.add(name);
			}
			if(col.size()>0) addTableColumns(db,tname,col);
		}
	}
	
	private Metaitem createTable(Metadata meta, SQLiteDatabase db, String tname) {
		StringBuilder buf = new StringBuilder();
		// Every name is bracketed so that getTableColumns can later recover it from the stored
		// SQL.
		buf.append("CREATE TABLE IF NOT EXISTS [").append(tname).append("] (");
		Metaitem key = meta.key();
		boolean fs = true;
		for (int i = 0; i < meta.size(); i++) {
			Metaitem mi = meta.get(i);
			if (fs)
				fs = false;
			else
				buf.append(',');
			buf.append('[').append(mi.name).append(']').append(" TEXT ");
			// The key item is found by reference equality with meta.key().
			if (mi == key)
				buf.append("PRIMARY KEY");
		}
		buf.append(")");
		
		db.beginTransaction();
		db.execSQL(buf.toString());
		db.setTransactionSuccessful();
		db.endTransaction();
		return key;
	}
	
	/**
	 * 获取已建表的所有的字段
	 * @param meta 表结构
	 * @param db 数据库
	 * @param tname 查询的表名
	 * @return 已建表的所有的字段
	 */
	private List<String> getTableColumns(Metadata meta, SQLiteDatabase db, String tname) {
		String sql="SELECT sql FROM sqlite_master WHERE type=? and name=?";
		Cursor c = db.rawQuery(sql, new String[]{"table",tname});
		List<String> arr = null;
		if (c.moveToFirst()) {
			arr = new ArrayList<String> (meta.size());
			int p = 0, s = 0;
			sql=c.getString(0);
			// 取出建表语句中所有方括号内的名称
			while (-1 != (p = sql.indexOf('[',s))) {
				s=sql.indexOf(']', p);
				arr.add(sql.substring(p + 1, s));
			}
		}
		c.close();
		return arr;
	}
	
	/**
	 * 为已建表添加字段
	 * @param db 数据库
	 * @param tname 表名
	 * @param cols 字段列表
	 */
	private void addTableColumns(SQLiteDatabase db, String tname, List<String> cols) {
		db.beginTransaction();
		for (String col : cols) {
			String sql = "ALTER TABLE [" + tname + "] ADD COLUMN [" + col + "] TEXT;";
			db.execSQL(sql);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	protected boolean innerDelete(String key) {
		// Only the ordinal part of the key is stored in the primary key column.
		String id=UniteId.getOrdinal(key);
		m_Db.delete(getName(), m_PrimaryKey+"=?", new String[]{id});
		return true;
	}

	@Override
	protected E innerLoad(String key) {
		String id=UniteId.getOrdinal(key);
		Cursor result = m_Db.query("[" + getName() + "]", null, m_PrimaryKey + "=?", new String[]{ id }, null, null, null);
		if (!result.moveToFirst()) {
			result.close();
			return null;
		}
		// SqliteMapped reads from the live cursor, so the cursor can be closed only after
		// fromMapped returns.
		E o=m_Mapper.fromMapped(new SqliteMapped(result));
		result.close();
		return o;
	}

	ContentValues toValues(Mapped mapped) {
		ContentValues values = new ContentValues();
		Metadata md = mapped.getMetadata();
		for (int i = 0; i < md.size(); i++) {
			Metaitem mi = md.get(i);
			// The primary key is skipped so that an update never rewrites it; innerSave adds it
			// only before an insert.
			if(mi.name.equals(m_PrimaryKey)) continue;
			Variant var=mapped.get(mi.name);
			// A missing Variant is stored as SQL NULL.
			values.put("[" + mi.name + "]", var==null?null:var.getString());
		}
		return values;
	}
	
	@Override
	protected String innerSave(E object) {
		Mapped mapped = new RawMapped(m_Mapper.getMetadata());
		m_Mapper.toMapped(object, mapped);
		ContentValues values = toValues(mapped);
		String id = object.getPersistenceId().getOrdinal();
		int ret=m_Db.update("[" + getName() + "]", values, m_PrimaryKey+"=?", new String[]{ id });
		// update returns the number of rows changed; 0 means no row has this id yet, so the key is
		// added and the row inserted.
		if(ret==0) {
			values.put(m_PrimaryKey, id);
			m_Db.insert("[" + getName() + "]", null, values);
		}
		return null;		
	}

	@Override
	public ResultPage<E> search(String condition) {
		// condition is inserted verbatim as the SQL WHERE text.
		Cursor c = m_Db.rawQuery("SELECT "+m_PrimaryKey+" FROM ["+getName()+"] WHERE "+condition, null);
		return new SqliteResultPage<E>(c, this);
	}

	@Override
	public ResultPage<E> search(Date begin, Date end) {
		throw ResultPage.UNSUPPORTED;
	}
	
	@Override
	public ResultPage<E> startsWith(String left) {
		if(left==null) left="";
		SqliteResultPage<E> result=null;
		if(left==null||left.length()==0) {
			Cursor c=m_Db.rawQuery("SELECT "+m_PrimaryKey+" FROM ["+getName()+"]",null);
			result=new SqliteResultPage<E>(c, this);
		}else {
			Cursor c=m_Db.rawQuery("SELECT "+m_PrimaryKey+" FROM ["+getName()+"] WHERE ["+m_PrimaryKey+"]>=? AND ["+m_PrimaryKey+"]<?",new String[]{ left, left + "\uFFFD" });
			result=new SqliteResultPage<E>(c, this);
		}
		return result;
	}

	public void changeDb(SQLiteDatabase privateDb, SQLiteDatabase publicDb) {
		// Nothing happens while the current database equals publicDb; otherwise the table is
		// created or extended in privateDb before switching.
		if(!m_Db.equals(publicDb)){
			Metadata meta = m_Mapper.getMetadata();
			String tname = getName();
			createOrAlterTable(meta, privateDb, tname);
			m_Db=privateDb;
		}
	}


}
