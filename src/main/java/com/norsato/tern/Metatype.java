/*
 * Names value types and keeps a static registry of the predefined constants, which the constructor
 * fills as each constant is created. Name lookups return a registered constant when one exists,
 * and otherwise a new unregistered instance. Class lookups map primitives, String, Date, byte[],
 * typed arrays and collections onto the constants. The classification methods compare against the
 * constants by identity, while equals compares names.
 */
package com.norsato.tern;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class Metatype {
    /**
     * Declared before the constants so that the map already exists when their constructors
     * register into it; moved below them, the first registration would hit a null map.
     */
    final static HashMap<String, Metatype> m_Values = new HashMap<String, Metatype>();
    public static final Metatype NULL = new Metatype("null", true);
    public static final Metatype BYTE = new Metatype("byte", true);
    public static final Metatype INT16 = new Metatype("int16", true);
    public static final Metatype INT32 = new Metatype("int32", true);
    public static final Metatype INT64 = new Metatype("int64", true);
    public static final Metatype DOUBLE = new Metatype("double", true);
    public static final Metatype DATE = new Metatype("date", true);
    public static final Metatype STRING = new Metatype("string", true);
    public static final Metatype VARIANT = new Metatype("variant", true);
    public static final Metatype OBJECT = new Metatype("object", true);
    public static final Metatype BYTES = new Metatype("array.byte", true);
    public static final Metatype ID = new Metatype("id", true);
    public static final Metatype KEY = new Metatype("key", true);
    public static final Metatype MAPPED = new Metatype("mapped", true);
    public static final Metatype ARRAY = new Metatype("array", true);
    public static final Metatype ARRAY_INT16 = new Metatype("array.int16", true);
    public static final Metatype ARRAY_INT32 = new Metatype("array.int32", true);
    public static final Metatype ARRAY_INT64 = new Metatype("array.int64", true);
    public static final Metatype ARRAY_STRING = new Metatype("array.string", true);
    public static final Metatype ARRAY_DATE = new Metatype("array.date", true);
    public static final Metatype ARRAY_ID = new Metatype("array.id", true);
    private final String m_Name;

    /**
     * Only instances built with isFinal set are registered; a repeated name overwrites the earlier
     * map entry.
     */
    Metatype(String name, boolean isFinal) {
        m_Name = name;
        if(isFinal)m_Values.put(m_Name, this);
    }

    public String getName() {
        return m_Name;
    }

    public String toString() {
        return m_Name;
    }

    public boolean equals(Object obj) {
        return this == obj ? true : (obj instanceof Metatype ? m_Name.equals(((Metatype)obj).m_Name) : false);
    }

    /**
     * Gives primitive classes for the integer types but the boxed Double class for DOUBLE; any
     * other type, including arrays other than BYTES, gives null.
     */
    public Class<?> getBaseTypeClass() {
        return this == INT16 ? Short.TYPE : (this == INT32 ? Integer.TYPE : (this == INT64 ? Long.TYPE :
                (this == STRING ? String.class : (this == DATE ? Date.class : (this == BYTES ? byte[].class : (this == DOUBLE ? Double.class : null))))));
    }

    public boolean isBaseType() {
        return getBaseTypeClass() != null;
    }

    public static final boolean isBaseType(Class<?> clazz) {
        return Short.TYPE == clazz || Integer.TYPE == clazz || Long.TYPE == clazz || String.class == clazz ||
                Date.class == clazz || byte[].class == clazz;
    }

    public static Collection<Metatype> values() {
        return m_Values.values();
    }

    /**
     * Base classes are tried first, so byte[] becomes BYTES before the array branch. int[] gives
     * ARRAY_INT32, while Integer[], any other array and any Collection give ARRAY. Any other class
     * is looked up by simple name, so Integer.class yields an unregistered type named Integer, not
     * INT32.
     */
    public static Metatype valueOf(Class<?> clazz) {
        Metatype mt = getBaseType(clazz);
        if(mt == null) {
            if(clazz.isArray()) {
                if (short[].class == clazz) {
                    mt = ARRAY_INT16;
                } else if (int[].class == clazz) {
                    mt = ARRAY_INT32;
                } else if (long[].class == clazz) {
                    mt = ARRAY_INT64;
                } else if (String[].class == clazz) {
                    mt = ARRAY_STRING;
                } else if (Date[].class == clazz) {
                    mt = ARRAY_DATE;
                } else {
                    mt = ARRAY;
                }
            }else if(Collection.class.isAssignableFrom(clazz)) {
                mt = ARRAY ;
            }else {
                mt = valueOf(clazz.getSimpleName());
            }
        }
        return mt;
    }

    /**
     * An unregistered result is not added to the registry, so each call with the same unknown name
     * builds a new instance that is equal by name but never identical.
     */
    public static Metatype valueOf(String name) {
        Metatype item = m_Values.get(name);
        if(item == null)item = new Metatype(name, false);
        return item;
    }

    /**
     * For example, double gives DOUBLE, while array.int32 or an unknown name gives null.
     */
    public static Metatype getBaseType(String name) {
        Metatype mt = m_Values.get(name);
        if(mt == null || !mt.isBaseType()) {
            mt = null;
        }
        return mt;
    }

    public static Metatype getBaseType(Class<?> clazz) {
        return clazz == Short.TYPE ? INT16 : (clazz == Integer.TYPE ? INT32 : (clazz == Long.TYPE ? INT64 :
                (clazz == String.class ? STRING : (clazz == Date.class ? DATE : (clazz == byte[].class ? BYTES : null)))));
    }

    /**
     * BYTES is left out, so it counts neither as an array here nor as a base array type below;
     * isBaseArrayType also leaves out plain ARRAY.
     */
    public boolean isArray() {
        return ARRAY == this || ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this
                || ARRAY_INT64 == this || ARRAY_STRING == this;
    }

    public boolean isBaseArrayType() {
        return ARRAY_DATE == this || ARRAY_ID == this || ARRAY_INT16 == this || ARRAY_INT32 == this
                || ARRAY_INT64 == this || ARRAY_STRING == this;
    }

    /**
     * True for a missing or empty name, or for any type named null.
     */
    public boolean isNull() {
        return m_Name == null || m_Name.length() == 0 || NULL.equals(this);
    }
}
