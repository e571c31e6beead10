/*
 * Holds one object's values as a list of Variants, indexed by the items of its Metadata or, in
 * array mode, as a plain list, and moves such trees to and from a stream. On the way out, toMapped
 * lets a Mapper fill fields through put, which converts base values to the declared item type and
 * turns nested objects, collections and object arrays into child nodes; writeElements and
 * writeVariant then emit the tree. readElements and readVariant mirror that layout on the way in.
 * All nodes of one tree share a MetadataSet, so type names in the stream can be resolved when
 * reading.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.MetadataSet;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;
import com.norsato.tern.ext.AbstractMapped;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.NoSuchElementException;

public class SerializeMapped extends AbstractMapped {

    /**
     * Shared empty results for typed arrays whose stored length is zero or negative, so nothing is
     * allocated for them.
     */
    final static int[] NIL_ARRAY_INT = new int[0];
    final static short[] NIL_ARRAY_SHORT = new short[0];
    final static long[] NIL_ARRAY_LONG = new long[0];
    final static Date[] NIL_ARRAY_DATE = new Date[0];
    final static String[] NIL_ARRAY_STRING = new String[0];
    /**
     * Caps the first allocation when reading an array, so a length read from the stream does not
     * by itself reserve a huge array before any element has arrived.
     */
    final static int INITIAL_ARRAY_CAPACITY = 1024;

    private static int initialCapacity(int len) {
        return Math.min(len, INITIAL_ARRAY_CAPACITY);
    }

    /**
     * Doubles in long arithmetic so the product cannot overflow, never exceeds the stored length,
     * and is at least 1. Reading 3000 ints grows 1024 to 2048 at element 1024, then to 3000 at
     * element 2048, so the final array has exactly the stored length.
     */
    private static int grownCapacity(int current, int len) {
        return (int) Math.min((long) len, Math.max(1L, (long) current * 2));
    }

    public static <E> SerializeMapped toMapped(E object, Mapper<E> mapper,
                                               MapperSet mappers, MetadataSet metadatas) {
        Metadata md = mapper.getMetadata();
        // A mapper without metadata gets a transient one built from the class, whose items are
        // added as put meets new field names.
        if (md == null) {
            md = new com.norsato.tern.ext.TransientMetadata(object.getClass());
        }
        SerializeMapped mapped = new SerializeMapped(md, metadatas, mappers);
        // init runs before the mapper fills fields, the same order put uses for nested mapped
        // objects.
        mapped.init();

        mapper.toMapped(object, mapped);

        // Registered after mapping, so children reported through onChildMetadata enter the shared
        // set first, and a transient metadata is put with every item it gained.
        mapped.m_Metadatas.put(mapped.getMetadata());
        return mapped;
    }

    /**
     * Builds a node for reading: no mapper set and no init call, so readElements fills it
     * directly.
     */
    public static SerializeMapped prepareMapped(Metadata metadata, MetadataSet metadatas) {
        return new SerializeMapped(metadata, metadatas, null);
    }

    private SerializeMapped(Metadata metadata, MetadataSet metadatas, MapperSet mappers) {
        super(metadata);
        // Without a given set each node gets its own, which only nodes created from it then share.
        MetadataSet set = (metadatas == null) ? new MetadataSet() : metadatas;
        m_Mappers = mappers;
        m_Metadatas = set;
    }

    public void writeTo(Serializer ser) throws IOException {
        writeElements(ser, this);
    }

    public void readFrom(Unserializer unser) throws IOException {
        readElements(unser);
    }

    public MetadataSet getMetadatas() {
        return m_Metadatas;
    }

    /**
     * Static so writeVariant can write nested nodes by the same rules; this layout must stay in
     * step with readElements.
     */
    protected static void writeElements(Serializer ser, SerializeMapped target) throws IOException {
        Metadata metadata = target.getMetadata();
        if (metadata == null) {
            throw new IOException("没有元数据！");
        }
        // Array elements have no declared item type, so each is written as a self-describing
        // VARIANT, or as the null marker, after the count.
        if (target.isArray()) {
            // 数组方式
            ser.write(target.m_Properties.size());
            for (int cc = 0, length = target.m_Properties.size(); cc < length; cc++) {
                Variant v = target.m_Properties.get(cc);
                if (v == null) {
                    writeVariant(ser, Metatype.NULL, null);
                } else {
                    writeVariant(ser, Metatype.VARIANT, v);
                }
            }
        } else {
            // Object nodes write no count or names, just one value per metadata item in item
            // order, so the reader needs the same metadata to parse them.
            for (int cc = 0; cc < metadata.size(); cc++) {
                Metaitem item = metadata.get(cc);
                writeVariant(ser, item.getType(), target.m_Properties.get(cc));
            }
        }
    }

    /**
     * Writes one value in the form the declared slot type calls for; readVariant reads the same
     * form for the same type.
     */
    public static void writeVariant(Serializer ser, Metatype type, Variant value) throws IOException {
        // Null goes out as an empty byte block whatever the slot type.
        if (value == null || value.isNull()) {
            ser.write(null, 0, 0);
            return;
        }

        Variant variant = value;
        if (variant.getType() == Metatype.MAPPED) {
            SerializeMapped mapped = (SerializeMapped) variant.getObject();
            // An untyped slot carries the node's type name so the reader can look up its metadata.
            if (Metatype.VARIANT == type) {
                ser.write(mapped.getMetadata().getName());
                SerializeMapped.writeElements(ser, mapped);
            } else if (mapped.isArray()) {
                SerializeMapped.writeElements(ser, mapped);
            } else {
                // When the node's metadata is the slot's declared type, "*" replaces the name and
                // readVariant substitutes the slot type's name back.
                if (type.equals(mapped.getMetadata())) {
                    ser.write("*");
                } else {
                    ser.write(mapped.getMetadata().getName());
                }
                SerializeMapped.writeElements(ser, mapped);
            }
        } else if (Metatype.INT16 == type) {
            ser.write(variant.getShort());
        } else if (Metatype.INT32 == type) {
            ser.write(variant.getInt());
        } else if (Metatype.STRING == type) {
            ser.write(variant.getString());
        } else if (Metatype.BYTES == type) {
            byte[] bytes = (byte[]) variant.getBytes();
            ser.write(bytes, 0, bytes == null ? 0 : bytes.length);
        } else if (Metatype.DATE == type) {
            ser.write(variant.getDate());
        } else if (Metatype.ID == type) {
            ser.write(variant.getString());
        } else if (Metatype.INT64 == type) {
            ser.write(variant.getLong());
        } else if (Metatype.DOUBLE == type) {
            ser.write(variant.getDouble());
        } else if (Metatype.VARIANT == type) {
            ser.write(variant.getType().getName());
            SerializeMapped.writeVariant(ser, variant.getType(), variant);
        } else if (Metatype.ARRAY_INT32 == type) {
            int[] array = (int[]) variant.getArray((int[]) null);
            ser.write(array.length);
            for (int ele : array) {
                ser.write(ele);
            }
        } else if (Metatype.ARRAY_INT16 == type) {
            short[] array = (short[]) variant.getArray((short[]) null);
            ser.write(array.length);
            for (short ele : array) {
                ser.write(ele);
            }
        } else if (Metatype.ARRAY_STRING == type || Metatype.ARRAY_ID == type) {
            String[] array = (String[]) variant.getArray((Object[]) null);
            ser.write(array.length);
            for (String ele : array) {
                ser.write(ele);
            }
        } else if (Metatype.ARRAY_DATE == type) {
            Date[] array = (Date[]) variant.getArray((Object[]) null);
            ser.write(array.length);
            for (Date a : array) {
                ser.write(a);
            }
        } else if (Metatype.ARRAY_INT64 == type) {
            long[] array = (long[]) variant.getArray((long[]) null);
            ser.write(array.length);
            for (long ele : array) {
                ser.write(ele);
            }
        } else {
            throw new IOException("不支持的类型：" + type);
        }

    }

    protected void readElements(Unserializer unser) throws IOException {
        if (isArray()) {
            int len = unser.readInt32();
            for (int cc = 0; cc < len; cc++) {
                Variant value = readObject(unser, Metatype.VARIANT);
                m_Properties.add(value);
            }
            return;
        } else {
            Metaitem item;
            Variant value;
            // Object nodes store by index with set, so the property list must already hold a slot
            // for every metadata item.
            for (int cc = 0; cc < m_Metadata.size(); cc++) {
                item = m_Metadata.get(cc);
                value = readObject(unser, item.getType());
                m_Properties.set(cc, value);
            }
        }
    }

    protected Variant readObject(Unserializer unser, Metatype type) throws IOException {
        return readVariant(unser, type, m_Metadatas);
    }

    /**
     * Base types and typed arrays are read directly; every other slot type, VARIANT and object
     * types included, starts with a name string that decides how the rest is read.
     */
    public static Variant readVariant(Unserializer unser, Metatype type, MetadataSet metadatas) throws IOException {
        if (Metatype.INT16 == type) {
            return Variant.valueOf(unser.readInt16());
        } else if (Metatype.INT32 == type) {
            return Variant.valueOf(unser.readInt32());
        } else if (Metatype.STRING == type) {
            return Variant.valueOf(unser.readString());
        } else if (Metatype.BYTES == type) {
            return Variant.valueOf(unser.readBytes());
        } else if (Metatype.DATE == type) {
            return Variant.valueOf(unser.readDate());
        } else if (Metatype.ID == type) {
            return Variant.valueOf(unser.readString());
        } else if (Metatype.INT64 == type) {
            return Variant.valueOf(unser.readInt64());
        } else if (Metatype.DOUBLE == type) {
            return Variant.valueOf(Double.valueOf(unser.readDouble()));
        } else if (Metatype.ARRAY_INT32 == type) {
            int len = unser.readInt32();
            int[] array = NIL_ARRAY_INT;
            // A zero or negative stored length yields the shared empty array.
            if (len > 0) {
                array = new int[initialCapacity(len)];
                for (int cc = 0; cc < len; cc++) {
                    if (cc == array.length) {
                        array = Arrays.copyOf(array, grownCapacity(cc, len));
                    }
                    array[cc] = unser.readInt32();
                }
            }
            return Variant.valueOf(array, type);
        } else if (Metatype.ARRAY_INT16 == type) {
            int len = unser.readInt32();
            short[] array = NIL_ARRAY_SHORT;
            if (len > 0) {
                array = new short[initialCapacity(len)];
                for (int cc = 0; cc < len; cc++) {
                    if (cc == array.length) {
                        array = Arrays.copyOf(array, grownCapacity(cc, len));
                    }
                    array[cc] = unser.readInt16();
                }
            }
            return Variant.valueOf(array, type);
        } else if (Metatype.ARRAY_STRING == type || Metatype.ARRAY_ID == type) {
            int len = unser.readInt32();
            String[] array = NIL_ARRAY_STRING;
            if (len > 0) {
                array = new String[initialCapacity(len)];
                for (int cc = 0; cc < len; cc++) {
                    if (cc == array.length) {
                        array = Arrays.copyOf(array, grownCapacity(cc, len));
                    }
                    array[cc] = unser.readString();
                }
            }
            // ID arrays come back tagged ARRAY_STRING, so the ID distinction is not kept after
            // reading.
            return Variant.valueOf(array, Metatype.ARRAY_STRING);
        } else if (Metatype.ARRAY_DATE == type) {
            int len = unser.readInt32();
            Date[] array = NIL_ARRAY_DATE;
            if (len > 0) {
                array = new Date[initialCapacity(len)];
                for (int cc = 0; cc < len; cc++) {
                    if (cc == array.length) {
                        array = Arrays.copyOf(array, grownCapacity(cc, len));
                    }
                    array[cc] = unser.readDate();
                }
            }
            return Variant.valueOf(array, type);
        } else if (Metatype.ARRAY_INT64 == type) {
            int len = unser.readInt32();
            long[] array = NIL_ARRAY_LONG;
            if (len > 0) {
                array = new long[initialCapacity(len)];
                for (int cc = 0; cc < len; cc++) {
                    if (cc == array.length) {
                        array = Arrays.copyOf(array, grownCapacity(cc, len));
                    }
                    array[cc] = unser.readInt64();
                }
            }
            return Variant.valueOf(array, type);
        } else if (Metatype.ARRAY == type) {
            int len = unser.readInt32();
            // Unlike the typed arrays, a negative length here is an error rather than an empty
            // result.
            if (len < 0) {
                throw new IOException("数组长度无效：" + len);
            }
            Object[] array = new Object[initialCapacity(len)];
            for (int cc = 0; cc < len; cc++) {
                if (cc == array.length) {
                    array = Arrays.copyOf(array, grownCapacity(cc, len));
                }
                array[cc] = readVariant(unser, Metatype.VARIANT, metadatas);
            }
            return Variant.valueOf(array, type);
        } else {
            String name = unser.readString();
            // A null name stands for a null value.
            if (name == null) {
                return Variant.valueOf((Object) null, Metatype.NULL);
            }
            if ("*".equals(name)) {
                name = type.getName();
            }
            Metadata md = null;
            if (metadatas != null) {
                md = (Metadata) metadatas.get(name);
            }
            // Names missing from the metadata set are tried as base type names; a name matching
            // neither throws NoSuchElementException, which is not an IOException.
            if (md == null) {
                Metatype mt = Metatype.getBaseType(name);
                if (mt == null) {
                    throw new NoSuchElementException("没能找到相应的对象元数据：" + name);
                }
                return readVariant(unser, mt, metadatas);
            }
            // A known object type is read into a fresh node that shares this metadata set, so
            // nested names resolve against the same set.
            SerializeMapped next = (SerializeMapped) prepareMapped(md, metadatas);
            next.readElements(unser);
            return Variant.valueOf(next, Metatype.MAPPED);
        }
    }

    /**
     * Children share this node's metadata set but get no mapper set.
     */
    public Mapped createChildMapped(Metadata metadata) {
        return new SerializeMapped(metadata, m_Metadatas, null);
    }

    protected void onChildMetadata(Metadata metadata, int field) {
        m_Metadatas.put(metadata);
    }

    /**
     * Stores a value under a field name, or appends it in array mode, and returns what an existing
     * field held before, else null.
     */
    public Variant put(String name, Variant value) {
        Variant old = null;

        // 寻找索引，必要时修改对应的元数据
        int idx = -1;
        // An existing item of a TransientMetadata may be retyped too (collections and arrays).
        com.norsato.tern.ext.TransientMetadata tm = (m_Metadata instanceof com.norsato.tern.ext.TransientMetadata)
                ? (com.norsato.tern.ext.TransientMetadata) m_Metadata : null;
        // Array nodes take no names; a nil placeholder reserves the slot so the code below can set
        // it by index.
        if (isArray()) {
            if (name != null) {
                throw new IllegalArgumentException("置入数据项不应该指定名称：" + name);
            }
            idx = m_Properties.size();
            m_Properties.add(Variant._nil);
        } else {
            // An unknown name is an error unless the metadata is transient, which then gains an
            // item typed from the value; for a mapped value that type is the child's own metadata.
            idx = m_Metadata.find(name);
            if (idx < 0) {
                if (!(m_Metadata instanceof com.norsato.tern.ext.TransientMetadata)) {
                    throw new MappingException("没有属性项：" + name);
                }

                tm = (com.norsato.tern.ext.TransientMetadata) m_Metadata;

                Metatype type = value.getType();
                if (Metatype.MAPPED == type) {
                    // 对象类型
                    type = ((Mapped) value.getObject()).getMetadata();
                }

                idx = tm.add(Metaitem.valueOf(type, name));
                // Inserted at the new item's index, keeping properties aligned with metadata
                // items.
                m_Properties.add(idx, null);
            } else {
                old = m_Properties.get(idx);
            }
        }

        // Null, base and base-array values pass through convert when the item declares another
        // type: an INT64 value put into an INT32 item is stored as value.convert(INT32).
        if (value.isNull() || value.isBaseType() || value.isBaseArray()) {
            Metaitem mi = m_Metadata.get(idx);
            Variant variant = (mi != null && !mi.getType().equals(value.getType())) ? value.convert(mi.getType()) : value;
            m_Properties.set(idx, variant);
        } else {
            // An existing node is stored as is; any other object has its runtime class pick a
            // mapper.
            Object obj = value.getObject();
            if (obj instanceof Mapped) {
                Mapped child = (Mapped) obj;
                m_Properties.set(idx, value);
                onChildMetadata(child.getMetadata(), idx);
            } else {
                Mapper<Object> mapper = getMapper((Class<Object>) obj.getClass());
                if (mapper == null) {
                    // With no mapper, collections and object arrays become an array node whose
                    // elements go back through put as OBJECT values, so each one is again
                    // converted, mapped or rejected by these same rules.
                    if (obj instanceof Collection) {
                        Collection<?> coll = (Collection<?>) obj;
                        // An empty collection or array is stored as nil, not as an empty node.
                        if (coll.size() == 0) {
                            m_Properties.set(idx, Variant._nil);
                        } else {
                            SerializeMapped mapped = new SerializeMapped(Metadata.ARRAY, m_Metadatas, m_Mappers);
                            for (Object o : coll) {
                                mapped.put(null, Variant.valueOf(o, Metatype.OBJECT));
                            }
                            m_Properties.set(idx, Variant.valueOf(mapped, Metatype.MAPPED));
                            // Retyping a transient item to ARRAY makes writeVariant write this
                            // node count first, the form the reader expects.
                            if (tm != null)
                                tm.set(idx, Metaitem.valueOf(Metatype.ARRAY, name));
                        }
                    } else if (obj.getClass().isArray()) {
                        Object[] array = (Object[]) obj;
                        if (array.length == 0) {
                            m_Properties.set(idx, Variant._nil);
                        } else {
                            SerializeMapped mapped = new SerializeMapped(Metadata.ARRAY, m_Metadatas, m_Mappers);
                            for (Object o : array) {
                                mapped.put(null, Variant.valueOf(o, Metatype.OBJECT));
                            }
                            m_Properties.set(idx, Variant.valueOf(mapped, Metatype.MAPPED));
                            if (tm != null)
                                tm.set(idx, Metaitem.valueOf(Metatype.ARRAY, name));
                        }
                    } else {
                        // The message names the path: metadata name plus .field, or plus [2] in
                        // array mode.
                        IllegalArgumentException e = new IllegalArgumentException(
                                getMetadata().getName()
                                        + (name == null ? ("[" + idx + "]") : ("." + name))
                                        + " 不支持的置入类型：" + obj.getClass().toString());
                        throw e;
                    }
                } else {
                    // A mapped object becomes a child node built as in toMapped, and its metadata
                    // joins the shared set.
                    Metadata md = mapper.getMetadata();
                    if (md == null) {
                        md = new com.norsato.tern.ext.TransientMetadata(obj.getClass());
                    }

                    SerializeMapped mapped = new SerializeMapped(md, m_Metadatas, m_Mappers);
                    mapped.init();
                    mapper.toMapped(obj, mapped);

                    m_Properties.set(idx, Variant.valueOf(mapped, Metatype.MAPPED));
                    onChildMetadata(mapped.getMetadata(), idx);

                }
            }
        }

        return old;
    }

    <E> Mapper<E> getMapper(Class<E> clazz) {
        return m_Mappers == null ? null : m_Mappers.getMapper(clazz);
    }

    /**
     * Used by put to map nested objects; null for nodes from prepareMapped or createChildMapped.
     */
    final MapperSet m_Mappers;
    /**
     * Shared by every node of one tree; Packer passes one set across all pushed objects.
     */
    final MetadataSet m_Metadatas;
}
