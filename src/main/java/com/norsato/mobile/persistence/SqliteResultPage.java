/*
 * Lazy result page over a cursor of primary keys. Each index moves the cursor there and loads the
 * object through the persister, and the cursor is closed only at finalization.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ext.AbstractResultPage;

public class SqliteResultPage<E extends Persistent> extends AbstractResultPage<E> {

	final Cursor m_Cursor;
	final Persister<E> m_Persister;
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		m_Cursor.close();
	}

	public SqliteResultPage(Cursor cursor, Persister<E> persister) {
		m_Cursor = cursor;
		m_Persister = persister;
	}

	@Override
	protected E get(int idx) {
		// An index outside the cursor gives null; column 0 holds the key selected by the search
		// queries.
		return m_Cursor.moveToPosition(idx)?m_Persister.get(m_Cursor.getString(0)):null;
	}

	@Override
	public int getCount() {
		return m_Cursor.getCount();
	}

}
