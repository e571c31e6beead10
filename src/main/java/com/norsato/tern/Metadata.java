package com.norsato.tern;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 元数据是描述元类型的数据。它会描述自身的类型。不可改变 <br>
 * 元数据用{}括起来，其内部只能包含由;(分号)分隔的元数据项。(元数据项也就是metaitem)<br>
 * 例如：
 * <p>
 * 
 * <pre>
 * class Address{
 *  int id;
 *  String name;
 * }
 * //得到此映射元数据
 * //则可表示为
 * Metadata m = Metadata.valueOf_2(&quot;Address{int id;string name;}&quot;);
 * //或者
 * //返回类型为Address,附带两个元子该项的元数据。 Metadata m1 = Metadata.valueOf(Address.class,Metaitem.valueOf(&quot;int id&quot;,
 *  Metaitem.valueOf(&quot;string name&quot;));
 * </pre>
 *
 */
public abstract class Metadata extends Metatype {
	
	/**
	 * Uses the simple name, so a class com.x.Address yields the name Address.
	 */
	protected Metadata(Class<?> clazz) { this(clazz.getSimpleName());}

	/**
	 * 构造元数据，同时设置映射名字。
	 * 
	 * @param name
	 */
	protected Metadata(String name) { super(name, false); }

	/**
	 * 获取元素集合长度
	 * 
	 * @return
	 */
	public abstract int size();

	/**
	 * 返回key 的元数据
	 * 
	 * @return
	 */
	public Metaitem key() { return Metaitem.ID_STRING; }

	/**
	 * 通过下标获取元数据
	 * 
	 * @param index
	 * @return
	 */
	public abstract Metaitem get(int index);

	/**
	 * 通过元项名字，查找元数据
	 * 
	 * @param name
	 * @return
	 */
	public Metaitem get(String name) {
		// Goes through find, so a subclass's own search (such as the binary search in BySortArray)
		// is used.
		int idx = find(name);
		return -1 == idx ? null : get(idx);
	}

	/**
	 * 通过元数据名字查找，得到下标
	 * 
	 * @param name
	 * @return
	 */
	public int find(String name) {
		// Scans from the last item backwards, so with duplicate names the later item wins. The
		// match is exact and case-sensitive, and -1 means no match.
		for (int i = size() - 1; i >= 0; --i) {
			if (get(i).getName().equals(name)) return i;
		}
		return -1;
	}
	/**
     * 比较两个元数据
     *
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        // Only names are compared; two Metadata objects with the same name but different items are
        // equal.
        return this == obj ? true : (Metadata.class.isInstance(obj) ? getName().equals(((Metadata) obj).getName()) : false);
    }

	/**
	 * 转变成映射集合
	 * 
	 * @return
	 */
	public Metaitem[] toArray() {
		Metaitem[] array = new Metaitem[size()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = get(i);
		}
		return array;
	}

	/**
	 * 转换成String 类型，返回元数据的格式
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		// The initial capacity guesses 16 characters for the name plus 16 per item.
		return toString(new StringBuilder(16 + 16 * size())).toString();
	}

	/**
	 * 返回元数据的格式
	 * 
	 * @param sb
	 * @return
	 */
	public StringBuilder toString(StringBuilder sb) {
		// Writes the name, then for each item its type name, a space, its name and a semicolon,
		// inside braces; metadata with no items gives Name{}.
		sb.append(getName());
		sb.append('{');
		for (int i = 0; i < size(); ++i) {
			Metaitem item = get(i);
			sb.append(item.getType().getName());
			sb.append(' ');
			sb.append(item.getName());
			sb.append(';');
		}
		sb.append('}');
		return sb;
	}

	/**
	 * 通过映射类，映射元项生成一个映射元数据
	 * @param clazz
	 * @param items
	 * @return
	 */
	public static Metadata valueOf(Class<?> clazz, Metaitem... items) { return new BySortArray(clazz, items); }

	/**
	 * 构建按照name 排序的映射元数据
	 * 
	 * @param name
	 * @param items
	 * @return
	 */
	public static Metadata valueOf(String name, Metaitem... items) { return new BySortArray(name, items); }

	/**
	 * Declared as Metatype but always returns the parsed Metadata.
	 */
	public static Metatype valueOf(String describe) { return valueOf_2(describe); }

	/**
	 * 通过字符串描述，构建数据映射对象
	 * 
	 * @param describe
	 * @return
	 */
	public static Metadata valueOf_2(String describe) {
		int idx = 0;
		// Reading index 0 before the loop means an empty describe throws
		// StringIndexOutOfBoundsException instead of a format error.
		char ch = describe.charAt(idx);
		for (; idx < describe.length(); ++idx) {
			ch = describe.charAt(idx);
			if (' ' != ch && '\t' != ch) break;
		}
		// The name runs up to the first '{', with spaces and tabs trimmed. For example, "  Address
		// {" gives idx 2 and '{' at 10; end steps back from 9 to 8, so the name is substring(2,9)
		// = "Address".
		int next = describe.indexOf('{', idx);
		if (-1 == next) throw new IllegalArgumentException("bad format 2.");
		int end = next - 1;
		for (; end > idx; --end) {
			ch = describe.charAt(end);
			if (' ' != ch && '\t' != ch) break;
		}
		String name = describe.substring(idx, end + 1);

		idx = next + 1;
		ArrayList<Metaitem> items = new ArrayList<Metaitem>();
		while (true) {
			// 越界时沿用上一次读取的字符
			if (idx < describe.length()) {
				ch = describe.charAt(idx);
				// Only spaces and tabs are skipped; any other character, including a newline,
				// starts the next token.
				if (' ' == ch || '\t' == ch) {
					++idx;
					continue;
				}
			}

			// A // comment skips to just past the next newline and then over blanks. A // comment
			// with no newline after it is a format error.
			if ('/' == ch && idx + 1 < describe.length() && '/' == describe.charAt(idx + 1)) {
				idx = describe.indexOf('\n', idx + 1);
				if (-1 == idx) throw new IllegalArgumentException("bad format(notfind char '\\n')");
				++idx;
				for (; idx < describe.length(); ++idx) {
					ch = describe.charAt(idx);
					if (' ' != ch && '\t' != ch) break;
				}
			}

			if ('/' == ch && (idx + 1 < describe.length() && '*' == describe.charAt(idx + 1))) {
				do {
					idx = describe.indexOf('/', idx + 1);
					if (-1 == idx) throw new IllegalArgumentException("bad format('' expected)");
				}
				while ('*' != describe.charAt(idx - 1));
				++idx;
				for (; idx < describe.length(); ++idx) {
					ch = describe.charAt(idx);
					if (' ' != ch && '\t' != ch) break;
				}
			}

			// A closing brace ends the item list. Because ch keeps its last value past the end of
			// input, this also stops when the input ends on '}'.
			if ('}' == ch) break;
			// The type name runs until the next space or tab; for example, "int id;" gives "int".
			for (next = idx + 1; next < describe.length(); ++next) {
				ch = describe.charAt(next);
				if (' ' == ch || '\t' == ch) break;
			}

			String typeName = describe.substring(idx, next);
			if (typeName.length() == 0) throw new IllegalArgumentException("bad format(type name expected)");
			Metatype type = Metatype.valueOf(typeName);

			idx = next + 1;
			for (; idx < describe.length(); ++idx) {
				ch = describe.charAt(idx);
				if (' ' != ch && '\t' != ch) break;
			}

			// The item name runs to the next ';' with trailing blanks trimmed, so "string name ;"
			// gives "name". A missing ';' is rejected with the position.
			next = describe.indexOf(';', idx);
			if (-1 == next) throw new IllegalArgumentException("bad format(';' expected) at " + idx);
			end = next - 1;
			for (; end >= idx; --end) {
				ch = describe.charAt(end);
				if (' ' != ch && '\t' != ch) break;
			}

			Metaitem item = Metaitem.valueOf(type, describe.substring(idx, end + 1));
			items.add(item);

			idx = next + 1;
			// Input that ends right after a ';' also ends the list, even without a closing brace.
			if (idx >= describe.length()) break;
		}

		// Items keep their declared order here, unlike the valueOf overloads, which sort.
		return new ByArray(name, items.toArray(new Metaitem[items.size()]));
	}

	/**
	 * Items stay in the order given, and lookup uses the inherited linear scan.
	 */
	static class ByArray extends Metadata {

		final Metaitem[] m_Items;

		ByArray(String name, Metaitem[] items) {
			super(name);
			m_Items = items;
		}

		ByArray(Class<?> clazz, Metaitem[] items) {
			super(clazz);
			m_Items = items;
		}

		@Override
		public int size() { return m_Items.length; }

		@Override
		public Metaitem get(int idx) { return m_Items[idx]; }
	}

	/**
	 * 按元项名字排序的元数据，查找时使用二分法（忽略大小写）。
	 * 
	 */
	static class BySortArray extends Metadata {

		final Metaitem[] m_Items;

		/**
		 * Arrays.sort reorders the array that was passed in, since it is stored without copying.
		 */
		BySortArray(String name, Metaitem[] items) {
			super(name);
			m_Items = items;
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
		}

		BySortArray(Class<?> clazz, Metaitem[] items) {
			super(clazz);
			m_Items = items;
			Arrays.sort(m_Items, Metaitem.COMP_NAME);
		}

		@Override
		public int size() { return m_Items.length; }

		@Override
		public Metaitem get(int idx) { return m_Items[idx]; }

		@Override
		public int find(String name) {
			// Binary search that ignores case. It is only correct when COMP_NAME orders names the
			// same way compareToIgnoreCase does. For example, with items sorted as [id, name,
			// type], find("NAME") checks mid 1, "name", gets cmp 0 and returns 1.
			int neg = -1; // not find .
			int low = 0;
			int high = size() - 1;
			while (low <= high) {
				int mid = (low + high) >> 1;
				Metaitem midVal = get(mid);

				int cmp = midVal.getName().compareToIgnoreCase(name);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return mid; // key found
				}
			}
			return neg; // key not found.
		}
	}

	/**
	 * Marker metadata named after Metatype.ARRAY. It reports itself as an array with no items, and
	 * get returns null for any index.
	 */
	public final static Metadata ARRAY = new Metadata(Metatype.ARRAY.getName()) {
		public Metaitem get(int idx) { return null; }; // NOT SUPPORT

		public int size() { return 0; }; // NOT SUPPORT

		public boolean isBaseType() { return false; }

		public boolean isArray() { return true; }

		public boolean isNull() { return false; }
	};
}
