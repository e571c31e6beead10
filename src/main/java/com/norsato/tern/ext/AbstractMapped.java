/*
 * Holds a mapped object's values as a list of Variants kept in step with its Metadata, so a name
 * is resolved to a position by Metadata.find and the value is read or written at that position.
 * The list gets one slot per metadata item on construction. put appends when the metadata is an
 * array, extends a TransientMetadata with a new item for an unknown name, and converts base values
 * to the item's declared type. Subclasses are told about nested Mapped values through
 * onChildMetadata.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.util.ArrayList;
import java.util.Collection;

public abstract class AbstractMapped implements Mapped {

    protected final Metadata m_Metadata;

    /**
     * One slot per metadata item, in the same order; slots start as null.
     */
    protected final ArrayList<Variant> m_Properties;

    protected AbstractMapped(Metadata metadata) {
        super();
        m_Metadata = metadata;
        m_Properties = new ArrayList<Variant>(metadata.size());
        // init runs from the constructor, so an override executes before any subclass fields are
        // assigned.
        init();
    }

    protected void onChildMetadata(Metadata metadata, int field) {
    }

    protected boolean isArray() {
        return m_Metadata.isArray();
    }

    /**
     * Makes the list one null slot per metadata item. When the sizes already match, slots are
     * nulled in place; otherwise the list is cleared and refilled. For example, metadata of 3
     * items gives [null, null, null].
     */
    protected void init() {
        if (m_Properties.size() > 0) {
            if (m_Metadata.size() == m_Properties.size()) {
                for (int i = m_Properties.size() - 1; i >= 0; i--) {
                    m_Properties.set(i, null);
                }
                return;
            }
            m_Properties.clear();
        }

        final int size = m_Metadata.size();
        if (size > 0) {
            m_Properties.ensureCapacity(size);
            for (int i = size; i > 0; i--) {
                m_Properties.add(null);
            }
            m_Properties.trimToSize();
        }
    }

    @Override
    public String getKey() {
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

    @Override
    public Metadata getMetadata() {
        return m_Metadata;
    }

    @Override
    public Variant get(String name) {
        final int idx = m_Metadata.find(name);
        // An unknown name yields Variant._nil, while a known but unset slot yields null.
        return (idx < 0 ? Variant._nil : m_Properties.get(idx));
    }

    @Override
    public Variant put(String name, Variant value) {

        Variant old = null;

        int idx;

        if (isArray()) {
            if (name != null) {
                throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
            }
            // For array metadata the value always goes to a new slot at the end, so a list of 2
            // stores it at index 2.
            idx = m_Properties.size();
            m_Properties.add(Variant._nil);
        } else {
            idx = m_Metadata.find(name);

            if (idx < 0) {
                // Only a TransientMetadata can grow; any other metadata rejects an unknown name.
                if (!(m_Metadata instanceof TransientMetadata)) {
                    throw new MappingException("没有属性项：" + name);
                }
                // 动态追加新属性
                final TransientMetadata tm = (TransientMetadata) m_Metadata;
                Metatype type = value.getType();
                if (Metatype.MAPPED == type) {
                    // For a nested Mapped, the new item's type is the child's own Metadata.
                    type = ((Mapped) value.getObject()).getMetadata();
                }

                idx = tm.add(Metaitem.valueOf(type, name));
                // Inserting at idx keeps the list aligned with the item just added to the
                // metadata.
                m_Properties.add(idx, null);
            } else {
                old = m_Properties.get(idx);
            }
        }

        // Null, base and base-array values are converted to the item's declared type when the
        // types differ; anything else must wrap a Mapped.
        if (value.isNull() || value.isBaseType() || value.isBaseArray()) {
            final Metaitem mi = m_Metadata.get(idx);
            final Variant variant = (mi != null && !mi.getType().equals(value.getType())
                    ? value.convert(mi.getType())
                    : value);
            m_Properties.set(idx, variant);
        } else {
            Object obj = value.getObject();
            if (!(obj instanceof Mapped)) {
                throw new IllegalArgumentException(getMetadata().getName()
                        + (name == null ? ("[" + idx + "]") : ("." + name))
                        + " 不支持的置入类型：" + obj.getClass().toString());
            }

            Mapped child = (Mapped) obj;
            m_Properties.set(idx, value);
            // Subclasses receive the child's metadata and slot only after the value is stored.
            onChildMetadata(child.getMetadata(), idx);
        }

        // old stays null for array puts and for newly added items.
        return old;

    }

    @Override
    public Collection<Variant> properties() {
        return m_Properties;
    }

}
