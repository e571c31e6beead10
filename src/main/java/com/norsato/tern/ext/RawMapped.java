/*
 * Mapped with fixed metadata and an optional name that exposes its property list by index; it
 * cannot create child structures, because createChildMapped always throws UNSUPPORTED.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

/**
 * 基础依附结构表示类.<br>
 */
public class RawMapped extends AbstractMapped {
    protected final String m_Name;

    public RawMapped(Metadata metadata) {
        super(metadata);
        m_Name = null;
    }

    public RawMapped(Metadata metadata, String name) {
        super(metadata);
        m_Name = name;
    }

    @Override
    public Mapped createChildMapped(Metadata metadata) {
        throw UNSUPPORTED;
    }

    @Override
    public String getName() {
        return m_Name;
    }

    public Variant get(int index) {
        // The index is a position in the property list, so it must be in range.
        return m_Properties.get(index);
    }

    public void set(int index, Variant value) {
        m_Properties.set(index, value);
    }

    @Override
    public void init() {
        super.init();
    }
}
