/*
 * Wraps one value together with a Metatype tag in an immutable object and converts it between
 * types on demand. Integer types keep their number in a long field and every other type keeps its
 * payload in an object field. The static valueOf overloads turn a source value into a requested
 * type, and arrayOf does the same for arrays and collections. Each typed getter returns the
 * payload directly when the tag already matches; otherwise it calls convert, which picks the
 * valueOf overload for the current tag. Shared constants stand for empty values of several types
 * and are returned for null input.
 */
package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Collection;
import java.util.Date;

/**
 * 值类型
 * <p>
 * 封装基本类型及其相关数据。
 */
public class Variant {
	/**
	 * Joins id arrays into one string when an ARRAY_ID value is converted to STRING.
	 */
	public static final char ID_SPEARATOR = ';';
	/**
	 * Regex form of the separator for String.split; for example "a;b;c" splits into three ids, and
	 * trailing empty parts are dropped, so "a;;" yields one.
	 */
	public static final String ID_SPEARATOR_SPLIT = "\\;";

	/**
	 * Empty instances with a type but no payload; valueOf(Object, Metatype) returns them for null
	 * input according to the requested type.
	 */
	public static final Variant _nil = new Variant(Metatype.NULL);
	public static final Variant NULL = _nil;
	public static final Variant _nilDate = new Variant(Metatype.DATE);
	public static final Variant _nilString = new Variant(Metatype.STRING);
	public static final Variant _nilBytes = new Variant(Metatype.BYTES);
	public static final Variant _nilVariant = new Variant(Metatype.VARIANT);
	public static final Variant _nilInt = new Variant(Metatype.INT32);
	/**
	 * Empty id array, returned when an id string is null or has length zero.
	 */
	public static final Variant _nilIdArray = new Variant(Metatype.ARRAY_ID, new String[] {});

	public static final Variant INT_0 = new Variant(Metatype.INT32, 0);
	public static final Variant INT_1 = new Variant(Metatype.INT32, 1);

	/**
	 * Booleans are held as INT32 1 and 0, so TRUE and FALSE are the same instances as INT_1 and
	 * INT_0.
	 */
	public static final Variant TRUE = INT_1;
	public static final Variant FALSE = INT_0;

	/**
	 * For INT16, INT32 and INT64 the value is in m_ValueLong and m_ValueObject is null; for all
	 * other tags the payload is in m_ValueObject and m_ValueLong is 0.
	 */
	private final Metatype m_Type;
	private final Object m_ValueObject;
	private final long m_ValueLong;

	/**
	 * Widens to int so that the INT16 target goes through the same range check.
	 */
	public static Variant valueOf(short val, Metatype type) {
		return valueOf((int) val, type);
	}

	/**
	 * A null type keeps the number with a null tag; INT16 is range-checked, so 40000 throws; DATE
	 * reads the number as milliseconds since the epoch; VARIANT nests an INT32 value.
	 */
	public static Variant valueOf(int val, Metatype type) {
		if (type == null || Metatype.INT32 == type || Metatype.INT64 == type) {
			return new Variant(type, val);
		}
		if (Metatype.INT16 == type) {
			if (val > Short.MAX_VALUE || val < Short.MIN_VALUE) {
				throw new IllegalArgumentException("转为int16数值溢出：" + val);
			}
			return new Variant(type, (short) val);
		}
		if (Metatype.STRING == type) {
			return new Variant(type, String.valueOf(val));
		}
		if (Metatype.DATE == type) {
			return new Variant(type, new Date(val));
		}
		if (Metatype.DOUBLE == type) {
			return new Variant(type, Double.valueOf(val));
		}
		if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.INT32, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT32 + " => " + type.getName());
		}
	}

	/**
	 * The INT32 and INT16 targets are range-checked, so 3000000000 throws for INT32; VARIANT nests
	 * an INT64 value.
	 */
	public static Variant valueOf(long val, Metatype type) {
		if (type == null || Metatype.INT64 == type) {
			return new Variant(type, val);

		} else if (Metatype.INT32 == type) {
			if (val > Integer.MAX_VALUE || val < Integer.MIN_VALUE) {
				throw new IllegalArgumentException("int数值溢出：" + val);
			}
			return new Variant(type, (int) val);

		} else if (Metatype.INT16 == type) {
			if (val > Short.MAX_VALUE || val < Short.MIN_VALUE) {
				throw new IllegalArgumentException("short数值溢出：" + val);
			}
			return new Variant(type, (short) val);

		} else if (Metatype.STRING == type) {
			return new Variant(type, String.valueOf(val));

		} else if (Metatype.DOUBLE == type) {
			return new Variant(type, Double.valueOf(val));

		} else if (Metatype.DATE == type) {
			return new Variant(type, new Date(val));

		} else if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.INT64, val));

		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.INT64 + " => " + type.getName());
		}
	}

	public static Variant valueOf(Double val, Metatype type) {
		if (type == null || Metatype.DOUBLE == type) {
			return new Variant(type, val);
		}
		if (Metatype.STRING == type) {
			return new Variant(type, val.toString());
		}
		if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.DOUBLE, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.DOUBLE + " => " + type.getName());
		}
	}

	/**
	 * Numeric targets treat null as 0 and otherwise parse, so non-numeric text throws
	 * NumberFormatException; INT16 is parsed with Integer.parseInt and is not range-checked here.
	 */
	public static Variant valueOf(String val, Metatype type) {
		if (type == null || Metatype.STRING == type) {
			return new Variant(type, val);
		}
		if (Metatype.INT16 == type || Metatype.INT32 == type) {
			return new Variant(type, val == null ? 0 : Integer.parseInt(val));
		}
		if (Metatype.INT64 == type) {
			return new Variant(type, val == null ? 0l : Long.parseLong(val));
		}
		if (Metatype.DOUBLE == type) {
			return new Variant(type, val == null ? 0.0d : Double.parseDouble(val));
		}
		if (Metatype.DATE == type) {
			Date date = Misc.parseDate(val);
			return new Variant(type, date);
		}
		if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.STRING, val));
		}
		if (Metatype.ARRAY_ID == type) {
			if (val == null || (val.length() == 0)) {
				return _nilIdArray;
			}
			String[] ids = val.split(ID_SPEARATOR_SPLIT);
			return new Variant(type, ids);
		}
		// ID and OBJECT targets both give a STRING-tagged result, not the requested tag.
		if (Metatype.ID == type) {
			return new Variant(Metatype.STRING, val);
		}
		if (Metatype.OBJECT == type) {
			return new Variant(Metatype.STRING, val);
		}

		throw new IllegalArgumentException("不能兼容类型：" + Metatype.STRING + " => " + type.getName());
	}

	public static Variant valueOf(Date val, Metatype type) {
		if (type == null || Metatype.DATE == type) {
			return new Variant(type, val);
		}
		if (Metatype.STRING == type) {
			// A null date converted to STRING returns the shared empty string instance; other
			// dates are formatted by Misc.formatCompactGMT.
			return (val == null) ? _nilString : new Variant(type, Misc.formatCompactGMT(val));
		} else if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.DATE, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.DATE + " => " + type.getName());
		}
	}

	public static Variant valueOf(byte[] val, Metatype type) {
		if (type == null || Metatype.BYTES == type) {
			return new Variant(type, val);
		}
		if (Metatype.STRING == type) {
			return new Variant(type, Misc.toString(val));
		}
		if (Metatype.VARIANT == type) {
			return new Variant(type, new Variant(Metatype.BYTES, val));
		} else {
			throw new IllegalArgumentException("不能兼容类型：" + Metatype.BYTES + " => " + type.getName());
		}
	}

	/**
	 * Null input maps to an empty instance for the requested type, or to NULL for any other type;
	 * non-null input is sent to the overload for its runtime class.
	 */
	public static Variant valueOf(Object val, Metatype type) {
		if (val == null) {
			if (Metatype.STRING == type) {
				return _nilString;
			}
			if (Metatype.INT16 == type || Metatype.INT32 == type) {
				return _nilInt;
			}

			if (Metatype.DATE == type) {
				return _nilDate;
			}
			if (Metatype.BYTES == type) {
				return _nilBytes;
			}
			if (Metatype.VARIANT == type) {
				return _nilVariant;
			}
			return _nil;
		}

		if (Integer.class.isInstance(val)) {
			return valueOf(((Integer) val).intValue(), type);

		} else if (String.class.isInstance(val)) {
			return valueOf((String) val, type);

		} else if (Date.class.isInstance(val)) {
			return valueOf((Date) val, type);

		} else if (Short.class.isInstance(val)) {
			return valueOf(((Short) val).shortValue(), type);

		} else if (byte[].class.isInstance(val)) {
			return valueOf((byte[]) val, type);

		} else if (Double.class.isInstance(val)) {
			return valueOf((Double) val, type);

		} else if (Long.class.isInstance(val)) {
			return valueOf(((Long) val).longValue(), type);

		} else if (val instanceof Variant) {
			// A nested Variant is always wrapped as VARIANT, whatever type was requested.
			return new Variant(Metatype.VARIANT, (Variant) val);
		}

		// Values of any other class are stored unchanged under the requested tag without a check.
		return new Variant(type, val);
	}

	public static Variant valueOf(short val) {
		return valueOf(val, Metatype.INT16);
	}

	public static Variant valueOf(int val) {
		return valueOf(val, Metatype.INT32);
	}

	public static Variant valueOf(String val) {
		return valueOf(val, Metatype.STRING);
	}

	public static Variant valueOf(Date val) {
		return valueOf(val, Metatype.DATE);
	}

	public static Variant valueOf(byte[] val) {
		return valueOf(val, Metatype.BYTES);
	}

	public static Variant valueOf(long val) {
		return valueOf(val, Metatype.INT64);
	}

	public static Variant valueOf(Double val) {
		return valueOf(val, Metatype.DOUBLE);
	}

	public static Variant valueOf(Mapped val) {
		return new Variant(Metatype.MAPPED, val);
	}

	/**
	 * Returns NULL for null input and throws for anything that is neither an array nor a
	 * Collection.
	 */
	public static Variant arrayOf(Object o) {
		if (o == null) {
			return _nil;
		}

		Class<?> cls = o.getClass();
		if (o instanceof Collection<?>) {
			// A collection becomes an Object[], so it always ends up tagged ARRAY.
			o = ((Collection<?>) o).toArray();
			cls = o.getClass();
		}
		if (!cls.isArray()) {
			throw new IllegalArgumentException(cls + " 参数不是数组类型");
		}

		// A byte array is kept as a BYTES scalar rather than as an array tag.
		if (byte[].class == cls) {
			return new Variant(Metatype.BYTES, (byte[]) o);
		}

		Metatype type;
		if (short[].class == cls) {
			type = Metatype.ARRAY_INT16;
		} else if (int[].class == cls) {
			type = Metatype.ARRAY_INT32;
		} else if (long[].class == cls) {
			type = Metatype.ARRAY_INT64;
		} else if (String[].class == cls) {
			type = Metatype.ARRAY_STRING;
		} else if (Date[].class == cls) {
			type = Metatype.ARRAY_DATE;
		} else if (Object[].class.isAssignableFrom(cls)) {
			type = Metatype.ARRAY;
		} else {
			throw new IllegalArgumentException("不支持的数组类型：" + o.getClass());
		}
		return new Variant(type, o);
	}

	/**
	 * The private constructors set the tag as given; the int and long paths in valueOf reach the
	 * long constructor, while boxed and object payloads reach the Object one.
	 */
	private Variant(Metatype type) {
		m_Type = type;
		m_ValueObject = null;
		m_ValueLong = 0;
	}

	private Variant(Metatype type, Object val) {
		m_Type = type;
		m_ValueObject = val;
		m_ValueLong = 0;
	}

	private Variant(Metatype type, long val) {
		m_Type = type;
		m_ValueObject = null;
		m_ValueLong = val;
	}

	/**
	 * Infers the tag from the runtime class of the value; Short is not among the matched classes
	 * and is handled like any other class.
	 */
	public Variant(Object val, boolean isAny) {
		if (val == null) {
			m_Type = Metatype.NULL;
			m_ValueLong = 0;
			m_ValueObject = null;

		} else if (Integer.class.isInstance(val)) {
			m_Type = Metatype.INT32;
			m_ValueLong = ((Integer) val).intValue();
			m_ValueObject = null;

		} else if (Long.class.isInstance(val)) {
			// A Long that fits in int is tagged INT32, so 5L becomes INT32 and 3000000000L stays
			// INT64.
			m_ValueLong = ((Long) val);
			m_ValueObject = null;
			if ((m_ValueLong > Integer.MAX_VALUE) || (m_ValueLong < Integer.MIN_VALUE)) {
				m_Type = Metatype.INT64;
			} else {
				m_Type = Metatype.INT32;
			}

		} else if (String.class.isInstance(val)) {
			m_Type = Metatype.STRING;
			m_ValueObject = (String) val;
			m_ValueLong = 0;

		} else if (Date.class.isInstance(val)) {
			m_Type = Metatype.DATE;
			m_ValueObject = (Date) val;
			m_ValueLong = 0;

		} else if (byte[].class.isInstance(val)) {
			m_Type = Metatype.BYTES;
			m_ValueObject = (byte[]) val;
			m_ValueLong = 0;

		} else if (Double.class.isInstance(val)) {
			m_Type = Metatype.DOUBLE;
			m_ValueObject = (Double) val;
			m_ValueLong = 0;

		} else if (Variant.class.isInstance(val)) {
			m_Type = Metatype.VARIANT;
			m_ValueObject = (Variant) val;
			m_ValueLong = 0;

		} else {
			// With isAny false, any class that is not matched here throws; with isAny true it is
			// stored and tagged OBJECT.
			if (!isAny) {
				throw new IllegalArgumentException("不能兼容性的类型（只支持基本类型）：" + val.getClass().getName());
			}
			m_Type = Metatype.OBJECT;
			m_ValueObject = val;
			m_ValueLong = 0;
		}
	}

	public Metatype getType() {
		return m_Type;
	}

	/**
	 * INT32 and INT64 values outside the short range throw; other tags are converted, so a STRING
	 * "12" is parsed and gives 12.
	 */
	public short getShort() {
		if (m_Type == Metatype.INT16) {
			return (short) m_ValueLong;
		}

		short v;
		if (m_Type == Metatype.INT32 || m_Type == Metatype.INT64) {
			if (m_ValueLong > Short.MAX_VALUE || m_ValueLong < Short.MIN_VALUE) {
				throw new IllegalArgumentException("short数值溢出：" + m_ValueLong);
			}
			v = (short) m_ValueLong;
		} else {
			v = (short) convert(Metatype.INT16).m_ValueLong;
		}
		return v;
	}

	/**
	 * INT64 values outside the int range throw; other tags go through convert(INT32).
	 */
	public int getInt() {
		if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32) {
			return (int) m_ValueLong;
		}

		int v;
		if (m_Type == Metatype.INT64) {
			if (m_ValueLong > Integer.MAX_VALUE || m_ValueLong < Integer.MIN_VALUE) {
				throw new IllegalArgumentException("int数值溢出：" + m_ValueLong);
			}
			v = (int) m_ValueLong;
		} else {
			v = (int) convert(Metatype.INT32).m_ValueLong;
		}
		return v;
	}

	public long getLong() {
		if (m_Type == Metatype.INT16 || m_Type == Metatype.INT32 || m_Type == Metatype.INT64) {
			return m_ValueLong;
		}
		return convert(Metatype.INT64).m_ValueLong;
	}

	/**
	 * Non-DOUBLE tags are converted first; for example INT32 7 passes through valueOf(int, DOUBLE)
	 * and gives 7.0.
	 */
	public double getDouble() {
		if (m_Type == Metatype.DOUBLE) {
			return ((Double) m_ValueObject).doubleValue();
		}
		return ((Double) convert(Metatype.DOUBLE).m_ValueObject).doubleValue();
	}

	/**
	 * A NULL tag converts to the empty DATE instance and returns null; INT32 and INT64 values are
	 * read as epoch milliseconds.
	 */
	public Date getDate() {
		if (m_Type == Metatype.DATE) {
			return (Date) m_ValueObject;
		}
		return (Date) convert(Metatype.DATE).m_ValueObject;
	}

	public String getString() {
		if (m_Type == Metatype.STRING) {
			return (String) m_ValueObject;
		}
		return (String) convert(Metatype.STRING).m_ValueObject;
	}

	public byte[] getBytes() {
		if (m_Type == Metatype.BYTES) {
			return (byte[]) m_ValueObject;
		}
		return (byte[]) convert(Metatype.BYTES).m_ValueObject;
	}

	/**
	 * Integer tags are boxed from m_ValueLong; DOUBLE, array and OBJECT tags fall through to
	 * return the stored object.
	 */
	public Object getObject() {
		if (Metatype.INT32 == m_Type) {
			return Integer.valueOf((int) m_ValueLong);
		}
		if (Metatype.INT16 == m_Type) {
			return Short.valueOf((short) m_ValueLong);
		}
		if (Metatype.STRING == m_Type) {
			return m_ValueObject;
		}
		if (Metatype.DATE == m_Type) {
			return m_ValueObject;
		}
		if (Metatype.BYTES == m_Type) {
			return m_ValueObject;
		}
		if (Metatype.INT64 == m_Type) {
			return Long.valueOf(m_ValueLong);
		}
		if (Metatype.VARIANT == m_Type) {
			return m_ValueObject;
		}
		if (Metatype.NULL == m_Type) {
			return null;
		}
		return m_ValueObject;
	}

	/**
	 * With a null argument, returns the stored array itself; otherwise copies a.length elements
	 * into a, so a must be no longer than the stored array and of a compatible element type.
	 */
	public <E> E[] getArray(E[] a) {
		if (a == null) {
			@SuppressWarnings("unchecked")
			E[] o = ((E[]) m_ValueObject);
			return o;
		}
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public int[] getArray(int[] a) {
		if (a == null) {
			return ((int[]) m_ValueObject);
		}
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public short[] getArray(short[] a) {
		if (a == null) {
			return ((short[]) m_ValueObject);
		}
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	public long[] getArray(long[] a) {
		if (a == null) {
			return ((long[]) m_ValueObject);
		}
		System.arraycopy(m_ValueObject, 0, a, 0, a.length);
		return a;
	}

	/**
	 * STRING and ARRAY_STRING values share their array; other tags go through convert, so a STRING
	 * "x;y" gives two ids.
	 */
	public String[] getIdArray() {
		if (Metatype.ARRAY_STRING == m_Type || Metatype.ARRAY_ID == m_Type) {
			return (String[]) m_ValueObject;
		}
		return (String[]) convert(Metatype.ARRAY_ID).m_ValueObject;
	}

	/**
	 * Returns this when the tag already matches; otherwise it dispatches on the current tag to the
	 * matching valueOf overload with the target type; pairs that have no path throw.
	 */
	public Variant convert(Metatype type) {
		if (type == m_Type) {
			return this;
		}
		if (Metatype.INT16 == m_Type || Metatype.INT32 == m_Type) {
			return valueOf((int) m_ValueLong, type);
		}
		if (Metatype.INT64 == m_Type) {
			return valueOf(m_ValueLong, type);
		}
		if (Metatype.STRING == m_Type) {
			return valueOf((String) m_ValueObject, type);
		}
		if (Metatype.DATE == m_Type) {
			return valueOf((Date) m_ValueObject, type);
		}
		if (Metatype.BYTES == m_Type) {
			return valueOf((byte[]) m_ValueObject, type);
		}
		if (Metatype.NULL == m_Type) {
			return valueOf((Object) null, type);
		}
		if (Metatype.DOUBLE == m_Type) {
			return valueOf((Double) m_ValueObject, type);
		}
		// Joins ids with the separator, so ["a","b"] becomes "a;b"; a single id is returned as it
		// is, and an empty or null array gives the empty string instance.
		if (Metatype.ARRAY_ID == m_Type && Metatype.STRING == type) {
			String[] ss = (String[]) m_ValueObject;
			if (ss == null || ss.length == 0) {
				return _nilString;
			}
			if (1 == ss.length) {
				return valueOf(ss[0], type);
			}
			// Presizes the builder for about 12 characters per id.
			StringBuilder sb = new StringBuilder(ss.length * 12);
			sb.append(ss[0]);
			for (int i = 1; i < ss.length; i++) {
				sb.append(ID_SPEARATOR);
				sb.append(ss[i]);
			}
			return valueOf(sb.toString(), type);
		}
		if (Metatype.STRING == m_Type && Metatype.ARRAY_ID == type) {
			return valueOf((String) m_ValueObject, type);
		}
		if ((Metatype.ARRAY_STRING == m_Type) && (Metatype.ARRAY_ID == type)) {
			// The new ARRAY_ID value shares the same String array with this one.
			return new Variant(type, m_ValueObject);
		}
		throw new IllegalArgumentException("未能支持的类型转换：" + m_Type.getName() + " => " + type.getName());
	}

	/**
	 * True for the generic ARRAY tag and for any tag that Metatype reports as a base array type.
	 */
	public boolean isArray() {
		return (Metatype.ARRAY == m_Type) || isBaseArray();
	}

	public boolean isBaseArray() {
		return m_Type.isBaseArrayType();
	}

	public boolean isBaseType() {
		return m_Type.isBaseType();
	}

	public boolean isNull() {
		return Metatype.NULL == m_Type;
	}

	@Override
	public String toString() {
		// Prints the tag, a space and the getObject result, for example INT32 5.
		return new StringBuilder().append(m_Type.toString()).append(' ').append(getObject()).toString();
	}
}
