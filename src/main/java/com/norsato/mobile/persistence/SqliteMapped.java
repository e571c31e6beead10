/*
 * Read-only Mapped view of the current row of a Cursor, used by Mapper.fromMapped to read each
 * named column as a string Variant. Writing, enumerating properties and creating children throw
 * UNSUPPORTED, and the metadata, key, version and name accessors return null.
 */
package com.norsato.mobile.persistence;

import android.database.Cursor;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

import java.util.Collection;

public class SqliteMapped implements Mapped {
	
	Cursor m_Cursor;
	
	public SqliteMapped(Cursor cursor) {
		m_Cursor=cursor;
	}

	@Override
	public Variant put(String name, Variant var) {
		throw UNSUPPORTED;
	}

	@Override
	public Variant get(String name) {
		// The cursor must already be on a row; a column name not in the result makes
		// getColumnIndexOrThrow throw.
		return Variant.valueOf(m_Cursor.getString(m_Cursor.getColumnIndexOrThrow(name)));
	}

	@Override
	public Collection<Variant> properties() {
		throw UNSUPPORTED;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public Mapped createChildMapped(Metadata meta) {
		throw UNSUPPORTED;
	}

	@Override
	public Metadata getMetadata() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

}
