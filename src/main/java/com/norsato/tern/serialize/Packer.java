/*
 * Collects objects between begin and commit and writes them as one stream through a Serializer.
 * Each push turns an object into a SerializeMapped tree, and every tree registers its metadata in
 * one shared set. commit writes that whole set, then a null end marker, then the root type name,
 * then each tree's values, and clears the state so push fails until the next begin.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Packer {

    public static Packer getInstance(MapperSet mappers) {
        return new Packer(mappers);
    }

    public Packer() {
    }

    public Packer(MapperSet mappeds) {
        m_Mappers = mappeds;
    }

    public MapperSet getMappedSet() {
        return m_Mappers;
    }

    /**
     * Looks up by the object's runtime class; with no mapper set it yields null, which push
     * rejects with an IOException.
     */
    private <E> Mapper<E> getMapper(E object) {
        return m_Mappers != null ? m_Mappers.getMapper((Class<E>) object.getClass()) : null;
    }

    public void push(Object object) throws IOException {
        push(object, getMapper(object));
    }

    public <E> void push(E object, Mapper<E> mapper) throws IOException {
        // Both fields are set only by begin; commit nulls the serializer, so a push after commit
        // also fails here.
        if (m_Serializer == null || m_Mappeds == null) {
            throw new IOException("请首先使用begin初始化打包器");
        }
        if (mapper == null) {
            throw new IOException("对象" + object + "没有合适的映射器，无法进行序列化");
        }
        SerializeMapped mapped = SerializeMapped.toMapped(object, mapper, m_Mappers,
                m_Metadatas);
        m_Mappeds.add(mapped);
    }

    public void begin(Serializer serializer) throws IOException {
        if (serializer == null) {
            throw new IOException("必须指定序列化器");
        }
        m_Serializer = serializer;

        // Reused collections are emptied so metadata and objects from an earlier batch are not
        // written again.
        if (m_Metadatas == null) {
            m_Metadatas = new MetadatasExt();
        } else {
            m_Metadatas.clear();
        }
        if (m_Mappeds == null) {
            m_Mappeds = new ArrayList<SerializeMapped>();
        } else {
            m_Mappeds.clear();
        }
    }

    public void commit() throws IOException {
        if (m_Serializer == null) {
            throw new IOException("请首先使用begin初始化打包器");
        }

        Metadata root = null;
        // With exactly one object its own metadata is the root; otherwise, zero objects included,
        // a synthetic root lists one item per object and joins the set so it is written with the
        // rest.
        if (1 != m_Mappeds.size()) {
            Metaitem[] items = new Metaitem[m_Mappeds.size()];
            for (int cc = 0; cc < items.length; cc++) {
                SerializeMapped mapped = m_Mappeds.get(cc);
                Metaitem key = mapped.getMetadata().key();
                // The item name is the object's key name when present and non-empty, else its
                // position: a third object without a key becomes item "2".
                String name = (key == null || key.name.length() == 0) ? String.valueOf(cc) : key.name;
                items[cc] = Metaitem.valueOf(mapped.getMetadata(), name);
            }
            root = Metadata.valueOf("TERN1.0", items);
            m_Metadatas.put(root);
        } else {
            root = m_Mappeds.get(0).getMetadata();
        }

        for (Metadata metadata : m_Metadatas.values()) {
            m_Serializer.write(metadata);
        }
        m_Serializer.write((Metadata) null);
        m_Serializer.write(root.getName());

        for (SerializeMapped mapped : m_Mappeds) {
            mapped.writeTo(m_Serializer);
        }

        m_Serializer = null;
        m_Metadatas.clear();
        m_Mappeds.clear();
    }

    List<SerializeMapped> m_Mappeds;
    MetadatasExt m_Metadatas;

    Serializer m_Serializer;
    MapperSet m_Mappers;

    class MetadatasExt extends MetadataSet {
        void clear() {
            m_Elements.clear();
        }
    }

}
