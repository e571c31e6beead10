/*
 * A Metadata whose item list is built at run time: add appends an item and returns its index after
 * rejecting a name that find already locates, set replaces the item at an index, and get and size
 * read this same list.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;

import java.util.ArrayList;
import java.util.List;

public class TransientMetadata extends Metadata {
    final List<Metaitem> m_Items = new ArrayList<Metaitem>();

    public TransientMetadata(Class<?> clazz) {
        super(clazz);
    }

    public Metaitem get(int index) {
        return m_Items.get(index);
    }

    public int size() {
        return m_Items.size();
    }

    public int add(Metaitem item) {
        int idx = find(item.name);
        if (idx >= 0) {
            throw new IllegalArgumentException("已有同名的元数据项：" + item.name);
        }
        idx = m_Items.size();
        m_Items.add(item);
        return idx;
    }

    public void set(int index, Metaitem item) {
        m_Items.set(index, item);
    }

}
