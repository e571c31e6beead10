/*
 * Converts between domain objects and Mapped trees. toVariant turns one value into a Variant,
 * recursing into child Mapped objects through the mappers that getMapper resolves, and fromVariant
 * turns a Variant back into a value through those mappers. Persistent objects referenced by ID are
 * written as their UUID strings and read back through getPersistent. getMapper and getPersistent
 * return null here, so subclasses supply the lookups; when no mapper is found, values fall back to
 * typed arrays, ARRAY children or plain Variants. The static helpers join persistence IDs into a
 * ';' separated string and load lists of objects from ID arrays.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.MappingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class AbstractMapper<E> implements Mapper<E> {

    /**
     * The metadata this mapper produces; it may be null, which toString allows for.
     */
    protected final Metadata m_Metadata;

    protected AbstractMapper(Metadata metadata) {
        super();
        m_Metadata = metadata;
    }

    @Override
    public String toString() {
        return (m_Metadata != null ? m_Metadata.getName() : super.toString());
    }

    /**
     * Lookup uses the simple name, so classes with the same simple name in different packages
     * resolve to the same mapper.
     */
    protected Mapper<?> getMapper(Class<?> clazz) {
        return getMapper(clazz.getSimpleName());
    }

    protected Mapper<?> getMapper(Metatype type) {
        return getMapper(type.getName());
    }

    protected Mapper<?> getMapper(String name) {
        // Attention：请自行实现获取方法。
        return null;
    }

    /**
     * This default ignores the class and looks up by type name only.
     */
    protected Mapper<?> getMapper(Metatype type, Class<?> clazz) {
        // Attention：请自行实现获取方法。
        return getMapper(type);
    }

    /**
     * Resolves a stored ID back to its object; fromVariant calls it for ID and ID-array values.
     */
    protected Persistent getPersistent(String id) {
        // Attention：请自行实现获取方法。
        // 映射的部分数据是ID，通过持久机制获取。
        return null;
    }

    @Override
    public Metadata getMetadata() {
        return m_Metadata;
    }

    /**
     * Chooses a Variant for val. Null becomes _nil. With no type, base values are wrapped and
     * Variants pass through. ID and ARRAY_ID types store UUIDs. A class with a mapper becomes a
     * child Mapped. Collections and object arrays become typed arrays or an ARRAY child. Anything
     * else is wrapped as a Variant.
     */
    protected Variant toVariant(Mapped mapped, Object val, Metatype type) {

        // Attention：一般情况下不需要修改此方法

        final Variant result;

        if (val == null) {
            result = Variant._nil;
        } else {

            if (type == null) {
                if (Metatype.isBaseType(val.getClass())) {
                    return (result = new Variant(val, true));
                }

                if (val instanceof Variant) {
                    return (result = (Variant) val);
                }
            } else {
                // 映射对象中的ID
                if (Metatype.ID == type) {
                    // A value that is not Persistent, or that has no UUID, cannot be stored as an
                    // ID.
                    final String id = (val instanceof Persistent ? ((Persistent) val).getPersistenceId().getUuid() : null);
                    if (id == null) {
                        throw new MappingException(val + " 未能获取对象的ID，映射无法完成");
                    }
                    return (result = Variant.valueOf(id));
                }
                // 映射ID数组
                if (Metatype.ARRAY_ID == type) {

                    Object[] array;
                    // val must be either a Collection or an Object[] for the ID array.
                    if (Collection.class.isInstance(val)) {
                        array = ((Collection<?>) val).toArray();
                    } else {
                        array = (Object[]) val;
                    }

                    final String[] idList = new String[array.length];
                    for (int i = 0; i < array.length; i++) {
                        Object item = array[i];

                        // Null elements stay null so positions are kept; for example, [a, null, b]
                        // becomes [uuidA, null, uuidB].
                        if (item == null) {
                            idList[i] = null;
                        } else {
                            String id;

                            id = (item instanceof Persistent ? ((Persistent) item).getPersistenceId().getUuid() : null);

                            if (id == null) {
                                throw new MappingException(item + " 未能获取对象的ID，映射无法完成");
                            }

                            idList[i] = id;
                        }
                    }

                    return (result = Variant.arrayOf(idList));
                }
            }

            // The mapper is found from the value's runtime class.
            @SuppressWarnings("unchecked")
            final Mapper<Object> mapper = (Mapper<Object>) getMapper(val.getClass());

            if (mapper != null) {
                // 业务对象的映射，生成子映射
                Metadata md = mapper.getMetadata();
                // When the mapper has no fixed metadata, the child's metadata is built from the
                // value's class.
                if (md == null) {
                    // 根据类型生成子映射元数据
                    md = new TransientMetadata(val.getClass());
                }

                // The parent Mapped creates the child, and the mapper fills it before it is
                // wrapped as MAPPED.
                Mapped child = mapped.createChildMapped(md);
                mapper.toMapped(val, child);
                result = Variant.valueOf(child, Metatype.MAPPED);
            } else {
                // Array handling applies only with no type or an array type; a scalar type goes
                // straight to the plain Variant wrap.
                if (type == null || type.isArray()) {
                    // 检查数组类型的数据
                    if (val instanceof Collection<?>) {

                        final Collection<?> coll = (Collection<?>) val;
                        // An empty collection is stored as _nil rather than as an empty array.
                        if (coll.size() == 0) {
                            return (result = Variant._nil);
                        }

                        Object arrayObj = null;

                        // ARRAY_INT16 elements are widened into an int[], not a short[].
                        if (Metatype.ARRAY_INT16 == type) {
                            // 媒体转化的特殊处理
                            final int[] array = new int[coll.size()];
                            int i = 0;
                            for (Short s : (Collection<Short>) coll) {
                                array[i++] = s.shortValue();
                            }
                            arrayObj = array;
                        } else if (Metatype.ARRAY_INT32 == type) {
                            // 媒体转化的特殊处理
                            final int[] array = new int[coll.size()];
                            int i = 0;
                            for (Integer s : (Collection<Integer>) coll) {
                                array[i++] = s.intValue();
                            }
                            arrayObj = array;
                        } else if (Metatype.ARRAY_INT64 == type) {
                            // 媒体转化的特殊处理
                            final long[] array = new long[coll.size()];
                            int i = 0;
                            for (Long s : (Collection<Long>) coll) {
                                array[i++] = s.longValue();
                            }
                            arrayObj = array;
                        } else if (Metatype.ARRAY_STRING == type) {
                            // 媒体转化的特殊处理
                            final String[] array = new String[coll.size()];
                            coll.toArray(array);
                            arrayObj = array;
                        } else if (Metatype.ARRAY_DATE == type) {
                            // 媒体转化的特殊处理
                            final Date[] array = new Date[coll.size()];
                            coll.toArray(array);
                            arrayObj = array;
                        }

                        // A collection whose type matches none of the five typed arrays becomes an
                        // ARRAY child. Each element is converted with no type hint, so nested
                        // objects are mapped recursively.
                        if (arrayObj != null) {
                            return (result = Variant.arrayOf(arrayObj));
                        } else {
                            // 默认处理
                            Mapped child = mapped.createChildMapped(Metadata.ARRAY);
                            for (Object item : coll) {
                                child.put(null, toVariant(child, item, null));
                            }
                            return (result = Variant.valueOf(child, Metatype.MAPPED));
                        }

                    } else if (val.getClass().isArray()) {

                        // val must be an Object[] here. A non-empty array with a base array type
                        // is stored directly without element conversion.
                        final Object[] array = (Object[]) val;
                        if (array.length == 0) {
                            return (result = Variant._nil);
                        }

                        if (type != null && type.isBaseArrayType()) {
                            // 基本数据类型以映射的形式传入
                            return (result = Variant.arrayOf(val));
                        }

                        Mapped child = mapped.createChildMapped(Metadata.ARRAY);

                        for (Object item : array) {
                            child.put(null, toVariant(child, item, null));
                        }

                        return (result = Variant.valueOf(child, Metatype.MAPPED));
                    }
                }

                // 通过转为Variant，由Variant自动判别类型
                result = new Variant(val, true);
            }

        }

        return result;
    }

    /**
     * Inverse of toVariant. Null gives null, and base values and base arrays are returned as
     * stored. With collation ID, the string is resolved through getPersistent. ID arrays become a
     * list of looked-up objects. Other arrays become a List whose Mapped elements go through a
     * mapper. A MAPPED value is converted by the mapper found for its own metadata.
     */
    @SuppressWarnings("unchecked")
    protected Object fromVariant(Variant variant, Metatype collation) {
        // Attention：一般情况下不需要修改此方法

        final Object result;

        if (variant.isNull()) {
            result = null;
        } else if (variant.isBaseType() || variant.isBaseArray()) {
            return (result = variant.getObject());
        } else {
            final Metatype type = variant.getType();

            // 检查是否映射ID
            if (Metatype.ID == collation) {
                final String id = variant.getString();
                // A null or empty ID maps to null without calling getPersistent.
                result = (id == null || id.length() == 0 ? null : getPersistent(id));
            } else if (Metatype.ARRAY_ID == type) {
                // 映射映射ID数组
                final String[] ids = variant.getIdArray();
                final List<Object> ls = new ArrayList<Object>(ids.length);
                for (String s : ids) {
                    // IDs are looked up in order, and whatever getPersistent returns is added,
                    // null by default.
                    ls.add(getPersistent(s));
                }
                return ls;
            } else if (type.isArray()) {
                // 数据以数组的方式存储
                Object[] items = variant.getArray((Object[]) null);

                // The mapper for collation is used for every Mapped element. Only when none is
                // found is one taken from the first Mapped element's metadata, and it is then
                // reused for the rest.
                Mapper<?> subMapper = getMapper(collation);

                final List<Object> array = new ArrayList<Object>(items.length);
                for (int k = 0; k < items.length; k++) {
                    Object obj = items[k];
                    // Null elements are kept so list positions match the stored array.
                    if (obj == null) {
                        array.add(null);
                        continue;
                    }

                    Mapped subMapped = null;

                    if (obj instanceof Variant) {
                        // 存储为Variant数组
                        Variant v = (Variant) obj;
                        if (Metatype.MAPPED == v.getType()) {
                            subMapped = (Mapped) v.getObject();
                        } else {
                            // A Variant that is not MAPPED is unwrapped to its raw object.
                            obj = v.getObject();
                        }
                    } else if (obj instanceof Mapped) {
                        // 数据以Mapped存储
                        subMapped = (Mapped) obj;
                    }

                    if (subMapped != null) {
                        if (subMapper == null) {
                            // 解析代包含映射器的，强制指定继续转换
                            subMapper = getMapper(subMapped.getMetadata());
                            if (subMapper == null) {
                                throw new MappingException("未能获取数组中对象的映射器：" + subMapped.getMetadata());
                            }
                        }

                        obj = subMapper.fromMapped(subMapped);
                    }

                    array.add(obj);

                }

                return array;
            } else if (Metatype.MAPPED == type) {

                // For a single nested object, the mapper comes from the child's own metadata.
                final Mapped subMapped = (Mapped) variant.getObject();

                Mapper<?> subMapper = getMapper(collation);

                subMapper = getMapper(subMapped.getMetadata());
                if (subMapper == null) {
                    throw new MappingException("对象的映射器：" + subMapped.getMetadata());
                }

                result = subMapper.fromMapped(subMapped);
            } else {
                result = variant.getObject();
            }

        }

        return result;
    }

    /**
     * Joins the IDs with ';'. For example, two objects with IDs a and b give "a;b", and an empty
     * list gives "". The buffer is presized at 16 characters per ID.
     */
    public static String toIdArrayString(List<? extends Persistent> objects) {
        String s;
        if (objects.size() == 0) {
            s = "";
        } else if (objects.size() == 1) {
            s = objects.get(0).getPersistenceId().toString();
        } else {
            final StringBuilder sb = new StringBuilder(objects.size() * 16);
            sb.append(objects.get(0).getPersistenceId().toString());
            for (int i = 1; i < objects.size(); i++) {
                sb.append(';');
                sb.append(objects.get(i).getPersistenceId().toString());
            }
            return sb.toString();
        }
        return s;
    }

    /**
     * A null or empty array gives an immutable empty list. Otherwise the result has one entry per
     * ID, in order, including whatever the lookup returns for an unknown ID.
     */
    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, PersisterSet persisters) {
        List<E> ls;

        if (idArray == null || idArray.length == 0) {
            ls = Collections.emptyList();
        } else {
            ls = new ArrayList<E>(idArray.length);
            for (String id : idArray) {
                ls.add(persisters.<E> get(id));
            }
        }

        return ls;
    }

    /**
     * Same as the PersisterSet form, but one persister serves all IDs.
     */
    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, Persister<E> persister) {
        List<E> ls;

        if (idArray == null || idArray.length == 0) {
            ls = Collections.emptyList();
        } else {
            ls = new ArrayList<E>(idArray.length);
            for (String id : idArray) {
                ls.add(persister.get(id));
            }
        }

        return ls;
    }

}
