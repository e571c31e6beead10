/*
 * Metadata whose items live in its own list and can be appended at runtime; add rejects a name
 * that find already locates.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;

import java.util.ArrayList;
import java.util.List;

/**
 * 临时元数据，元数据项可动态添加.<br>
 */
public class TransientMetadata extends Metadata {
    final List<Metaitem> m_Items;

    public TransientMetadata(Class<?> clazz) {
        super(clazz);
        m_Items = new ArrayList<Metaitem>();
    }

    public TransientMetadata(String name) {
        super(name);
        m_Items = new ArrayList<Metaitem>();
    }

    @Override
    public Metaitem get(int index) {
        return m_Items.get(index);
    }

    @Override
    public int size() {
        return m_Items.size();
    }

    /**
     * Returns the new item's index, which is the list size before adding.
     */
    public int add(Metaitem item) {
        int idx = find(item.name);
        if (idx >= 0) {
            throw new IllegalArgumentException(
                    "已有同名的元数据项："+item.name);
        }
        idx = m_Items.size();
        m_Items.add(item);
        return idx;
    }

    public void set(int index, Metaitem item) {
        // Replaces an item in place without the duplicate-name check that add makes.
        m_Items.set(index, item);
    }
}
