/*
 * Converts between JSON text and Mapped trees in both directions. The static toJson helpers fill a
 * JsonMapped, either through a Mapper or by putting values directly, and serialize it with
 * toString. fromJson and listFromJson build a JsonMapped from text and hand it, or each of its
 * array elements, to a Mapper. Parsing is one recursive pass: parse reads a single object or
 * array, creates a child JsonMapped for each nested value, and returns how far it read so the
 * parent can continue after that point. String values go through unescape when read and through
 * escape when written.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Json数据结构表示<br>
 * 注意：
 * <ul>
 * <li>单引号字符串无效
 * <li>变量名必须为双引号
 * <li>解析：无小数点的数值=>short/int/long
 * </ul>
 */
public class JsonMapped extends AbstractMapped {

    /**
     * 对象转Json字符串
     */
    public static <E> String toJson(E object, Mapper<E> mapper) {
        // The private constructor turns an empty name into array metadata, so an object whose
        // class has an empty simple name, such as an anonymous class, is written as a JSON array.
        JsonMapped mapped = new JsonMapped(object.getClass().getSimpleName());
        mapper.toMapped(object,mapped);
        return mapped.toString();
    }

    /**
     * 对象集转Json字符串
     */
    public static <E> String toJson(Collection<E> coll, Mapper<E> mapper) {
        JsonMapped mapped = new JsonMapped(Metadata.ARRAY);
        // All elements share one TransientMetadata named after the first element's class, so a
        // mixed collection is written with the first class's name. An empty collection gives "[]".
        Metadata md = null;
        for (E e : coll) {
            if (md == null) {
                md = new TransientMetadata(e.getClass().getSimpleName());
            }
            JsonMapped child = new JsonMapped(md);
            mapper.toMapped(e, child);
            // Array elements are put with a null name; toJson(Mapped) writes them in property
            // order.
            mapped.put(null, Variant.valueOf(child));
        }
        return mapped.toString();
    }

    /**
     * 字符串集转Json字符串
     */
    public static String toJson(Collection<String> coll) {
        JsonMapped mapped = new JsonMapped(Metadata.ARRAY);
        for (String s : coll) {
            mapped.put(null, Variant.valueOf(s));
        }
        return mapped.toString();
    }

    /**
     * 字符串集转Json字符串
     */
    public static String toJson(String[] array) {
        JsonMapped mapped = new JsonMapped(Metadata.ARRAY);
        for (int i=0;i<array.length;i++) {
            mapped.put(null, Variant.valueOf(array[i]));
        }
        return mapped.toString();
    }

    /**
     * 整数数组转Json字符串
     */
    public static String toJson(int[] array) {
        JsonMapped mapped = new JsonMapped(Metadata.ARRAY);
        for (int i=0;i<array.length;i++) {
            mapped.put(null, Variant.valueOf(array[i]));
        }
        return mapped.toString();
    }

    /**
     * Json数据格式转对象
     */
    @SuppressWarnings("unchecked")
    public static <E> E fromJson(String json, Mapper<E> mapper) {
        E object = null;
        // Empty input returns null without calling the mapper.
        if (!Misc.isEmpty(json)) {
            JsonMapped mapped = new JsonMapped(json, null);
            object = (E)mapper.fromMapped(mapped);
        }
        return object;
    }

    /**
     * Json数据格式转对象
     */
    @SuppressWarnings("unchecked")
    public static <E> List<E> listFromJson(String json, Mapper<E> mapper) {
        List<E> ls = null;
        // Empty input gives null rather than an empty list.
        if (!Misc.isEmpty(json)) {
            JsonMapped mapped = new JsonMapped(json, null);
            Collection<Variant> ps = mapped.properties();
            ls = new ArrayList<E>(ps.size());
            for (Variant v : ps) {
                // Each element's object is cast to Mapped, so the JSON is expected to be an array
                // of objects, as in [{...},{...}].
                ls.add((E)mapper.fromMapped((Mapped)v.getObject()));
            }
        }
        return ls;
    }

    public JsonMapped(Metadata metadata) {
        super(metadata);
    }

    public JsonMapped(String json, String name) {
        // The metadata is chosen by isArray before parse runs, and parse then fills this instance.
        super(isArray(json) ? Metadata.ARRAY : new TransientMetadata(name));
        parse(json);
    }

    private JsonMapped(String name) {
        super(Misc.isEmpty(name) ? Metadata.ARRAY : new TransientMetadata(name));
    }

    /**
     * 是否数组
     */
    public static boolean isArray(String json) {
        // The first '{' or '[' decides, e.g. "  [1]" gives true and {"a":[1]} gives false; text
        // with neither bracket gives false.
        for (int i=0;i<json.length();i++) {
            char ch = json.charAt(i);
            if ('{'==ch) {
                break;
            } else if ('['==ch) {
                return true;
            }
        }
        return false;
    }

    private IllegalArgumentException illegalFormat(String json, int pos) {
        String s;
        // Shows at most 100 characters starting at pos; if pos equals the length, the excerpt is
        // empty.
        if (json.length() > pos + 100) {
            s = "JSON illegal format, at " + pos + " of:" +
                  json.substring(pos, pos + 100) + "...";
        } else {
            s = "JSON illegal format, at " + pos + " of:" + json.substring(pos);
        }
        return new IllegalArgumentException(s);
    }

    /**
     * 解析json字符串
     * @return 解析结束的位置
     */
    private int parse(String json) {
        // Skips any text before the first '{' or '['. The returned index points one past the
        // closing bracket and is relative to the string passed in, which is why nested calls get a
        // substring.
        boolean isArray = false;
        int i = 0;
        for (; i < json.length(); i++) {
            char ch = json.charAt(i);
            if ('{' == ch) {
                i++;
                break;
            } else if ('[' == ch) {
                isArray = true;
                i++;
                break;
            }
        }
        for (; i < json.length();) {
            String name = null;
            if (!isArray) {
                // An empty object ends at its '}'.
                int end = i;
                while (end < json.length() && Character.isWhitespace(json.charAt(end))) {
                    end++;
                }
                if (end < json.length() && '}' == json.charAt(end)) {
                    i = end + 1;
                    break;
                }
                // 第一个"
                int idx = json.indexOf('"', i);
                if (-1 == idx) {
                    throw new IllegalArgumentException(
                            "JSON格式串无效：" +
                            (json.length() > 100 ?
                             json.substring(0, 100) + "..." : json));
                }
                i = idx + 1;

                // 第二个"
                idx = json.indexOf('"', i);
                if (-1 == idx) {
                    throw illegalFormat(json, i);
                }
                name = json.substring(i, idx);
                i = idx + 1;

                // name 之后第一个 : (冒号)
                idx = json.indexOf(':', i);
                if (-1 == idx) {
                    throw illegalFormat(json, i);
                }
                i = idx + 1;
            }

            // 第一个值字符
            for (; i < json.length(); i++) {
                char ch = json.charAt(i);
                if (' ' == ch || '\t' == ch || '\r' == ch || '\n' == ch) {
                    continue;
                }
                break;
            }
            if (i >= json.length()) {
                throw illegalFormat(json, i);
            }
            char first = json.charAt(i);
            Variant value;
            if ('"' == first) {
                // String value
                int idx = i;
                i++;

                // 结束"
                while (true) {
                    // The search starts one past the opening quote on the first round and one past
                    // a skipped escaped quote after that.
                    idx = json.indexOf('"', idx + 1);
                    if (-1 == idx) {
                        throw illegalFormat(json, i);
                    }
                    // Escaped only behind an odd run of backslashes, so "a\\" ends at its quote.
                    int slashes = 0;
                    while ('\\' == json.charAt(idx - 1 - slashes)) {
                        slashes++;
                    }
                    if (0 == slashes % 2) {
                        break;
                    }
                }

                // Only the text between the quotes is unescaped; i then moves past the closing
                // quote.
                value = Variant.valueOf(unescape(json.substring(i, idx),
                                         new StringBuilder()).toString());
                i = idx + 1;
            } else if ('{' == first || '[' == first) {
                // Array/Mapped value
                JsonMapped child = new JsonMapped(('['==first) ?
                        Metadata.ARRAY : new TransientMetadata(name));
                // The child parses from its own bracket, and its return value is the length it
                // consumed. For example, a nested "[1,2]" at i=5 returns 5, so i becomes 10, just
                // after the ']'.
                i += child.parse(json.substring(i));
                value = Variant.valueOf(child);
            } else {
                // NULL | Number | Boolean
                int idx = i;
                // A scalar token ends at a space, comma, CR, LF, '}' or ']'.
                for (; idx < json.length(); idx++) {
                    char ch = json.charAt(idx);
                    if(' '==ch || ','==ch || '\r'==ch || '\n'==ch ||
                       '}'==ch || ']'==ch) {
                        break;
                    }
                }
                if (idx == i) {
                    // A zero-length value is accepted only at the ']' of an array, as in "[]"
                    // ("{}" ends before its first name).
                    if (isArray && name == null && ']' == json.charAt(i)) {
                        i++;
                        break;
                    }
                    throw illegalFormat(json, i);
                }
                String v = json.substring(i, idx);
                if ("true".equals(v)) {
                    value = Variant.TRUE;
                } else if ("false".equals(v)) {
                    value = Variant.FALSE;
                } else if ("null".equals(v)) {
                    value = Variant._nil;
                } else if (-1 != v.indexOf('.') || -1 != v.indexOf('e') || -1 != v.indexOf('E')) {
                    value = Variant.valueOf(Double.valueOf(Double.parseDouble(v)));
                } else {
                    long l = Long.parseLong(v);
                    // Narrowed to the smallest fitting type: 3000000000 stays long, 40000 becomes
                    // int, 12 becomes short.
                    if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                        // Long
                        value = Variant.valueOf(l);
                    } else if (l < Short.MIN_VALUE || l > Short.MAX_VALUE) {
                        // Integer
                        value = Variant.valueOf((int)l);
                    } else {
                        // Short
                        value = Variant.valueOf((short)l);
                    }
                }
                i+=v.length();
            }
            // In an array, name is null here.
            put(name, value);

            // 值后第一个非空格
            char ch = 0;
            for (; i < json.length(); i++) {
                ch = json.charAt(i);
                if (' ' == ch || '\t' == ch || '\r' == ch || '\n' == ch) {
                    continue;
                }
                break;
            }
            if (',' == ch) {
                // 下一个元素
                i++;
                continue;
            }
            // A '}' closing an array or a ']' closing an object is rejected.
            if ('}' == ch) {
                // 当前数据结束
                if (isArray) {
                    throw illegalFormat(json, i);
                }
                i++;
                break;
            }
            if (']' == ch) {
                // 当前数据结束
                if (isArray == false) {
                    throw illegalFormat(json, i);
                }
                i++;
                break;
            }
        }
        return i;
    }

    @Override
    public Mapped createChildMapped(Metadata metadata) {
        // Children are JsonMapped too, so nested structures serialize through the same code.
        return new JsonMapped(metadata);
    }

    @Override
    public String toString() {
        return toJson(this, new StringBuilder()).toString();
    }

    private static void toJson(Variant var, StringBuilder sb) {
        // TRUE and FALSE are matched by identity before the type checks, so only those shared
        // instances print as bare booleans.
        if (var == null || var.isNull()) {
            sb.append("null");
        } else if (Variant.TRUE == var) {
            sb.append("true");
        } else if (Variant.FALSE == var) {
            sb.append("false");
        } else {
            Metatype type = var.getType();
            if (Metatype.INT16 == type || Metatype.INT32 == type ||
                Metatype.INT64 == type || Metatype.BYTE == type) {
                // Integer types are printed from getLong before the null-object check applies to
                // the other types.
                sb.append(var.getLong());
            } else if (var.getObject() == null) {
                sb.append("null");
            } else if (Metatype.DATE == type) {
                // Dates are written as quoted strings formatted by Misc.formatUTC.
                sb.append('"').append(Misc.formatUTC(var.getDate())).append('"');
            } else if (Metatype.STRING == type || Metatype.ID == type) {
                sb.append('"');
                escape(var.getString(), sb);
                sb.append('"');
            } else if (Metatype.DOUBLE == type) {
                sb.append(var.getDouble());
            } else if (Metatype.MAPPED == type) {
                Mapped child = (Mapped)var.getObject();
                toJson(child, sb);
            } else {
                // Any other type falls back to its escaped string form in quotes.
                sb.append('"');
                escape(var.getString(), sb);
                sb.append('"');
            }
        }
    }

    public static StringBuilder toJson(Mapped mapped, StringBuilder sb) {
        Metadata metadata = mapped.getMetadata();
        // Arrays print their values in property order. Objects walk the metadata items by index
        // and look each value up by name, so only properties listed in the metadata are written,
        // and an item with no value prints null.
        if (metadata.isArray()) {
            Collection<Variant> vars = mapped.properties();
            sb.append('[');
            boolean isFirst = true;
            for (Variant var : vars) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append(',');
                }
                toJson(var, sb);
            }
            sb.append(']');
        } else {
            sb.append('{');
            for (int i = 0; i < metadata.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                Metaitem mi = metadata.get(i);
                Variant var = mapped.get(mi.name);
                // Property names are written without escaping.
                sb.append('"').append(mi.name).append("\":");
                toJson(var, sb);
            }
            sb.append('}');
        }
        return sb;
    }

    /**
     * 字符串转义
     */
    public static StringBuilder escape(String string, StringBuilder sb) {
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            switch (ch) {
            case 8: // \b
                sb.append("\\b");
                break;
            case 9: // \t
                sb.append("\\t");
                break;
            case 10: // \n
                sb.append("\\n");
                break;
            case 12: // \f
                sb.append("\\f");
                break;
            case 13: // \r
                sb.append("\\r");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case 92: // \\
                sb.append("\\\\");
                break;
            case 47: // /
                sb.append("\\/");
                break;
            default:
                if (' ' == ch || '!' == ch || ch >= '#' && ch <= '[' ||
                    ch >= ']' && ch >= 0) {
                    sb.append(ch);
                } else {
                    sb.append("\\u");
                    Misc.toHexFixed((short) ch, sb);
                }
            }
        }
        return sb;
    }

    /**
     * 字符反转义
     */
    public static StringBuilder unescape(String json, StringBuilder sb) {
        // Reverses escape. A backslash at the very end is kept as a literal backslash.
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if ('\\' == ch) {
                i++;
                if (i >= json.length()) {
                    sb.append('\\');
                    return sb;
                }
                ch = json.charAt(i);
                switch (ch) {
                case 'b':
                    sb.append((char) 8);
                    break;
                case 't':
                    sb.append((char)9);
                    break;
                case 'n':
                    sb.append((char)10);
                    break;
                case 'f':
                    sb.append((char)12);
                    break;
                case 'r':
                    sb.append((char)13);
                    break;
                case '\"':
                case '/':
                case 92:
                    sb.append(ch);
                    break;
                case 'u':
                    // UNICODE
                    if (i + 4 >= json.length()) {
                        sb.append("\\u");
                    } else {
                        int code =
                            Misc.parseHex(json.substring(i + 1, i + 5), 4,
                                        Integer.MAX_VALUE);
                        if (Integer.MAX_VALUE == code) {
                            sb.append("\\u");
                        } else {
                            sb.append((char)code);
                            i += 4;
                        }
                    }
                    break;
                default:
                    // Unknown escapes such as "\x" are kept as a backslash plus the character.
                    sb.append('\\').append(ch);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb;
    }

}
