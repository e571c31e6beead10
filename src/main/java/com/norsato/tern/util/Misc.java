/*
 * Static helpers used across the code: one slf4j logger with level flags read at class load, text
 * and number conversion that falls back instead of throwing, MD5 to hex, URL encoding, and date
 * formatting and parsing. Each date call builds its own SimpleDateFormat, so no format object is
 * shared between threads. toHexFixed and parseHex read and write the same lowercase fixed-width
 * form.
 */
package com.norsato.tern.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 常用工具：日志、字符串、数字、日期与十六进制的转换
 */
public final class Misc {

	public static final Logger _Logger = LoggerFactory.getLogger("com.norsato");
	/**
	 * Read once at class load, so a level changed later is not seen in these flags.
	 */
	public static final boolean TraceEnabled = _Logger.isTraceEnabled();
	public static final boolean InfoEnabled = _Logger.isInfoEnabled();
	public static final boolean WarnEnabled = _Logger.isWarnEnabled();

	/**
	 * One shared instance, so its stack trace is the one captured at class initialisation, not
	 * where it is thrown.
	 */
	public static final UnsupportedOperationException UNSUPPORTED = new UnsupportedOperationException("不支持的操作");

	/**
	 * 紧凑的GMT时间格式，定长，按文本排序即按时间排序
	 */
	static final String COMPACT_GMT = "yyyyMMdd'T'HHmmss.SSS'Z'";
	static final String UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * parseDate依次尝试的格式；没有时区的按本地时间
	 */
	static final String[] PARSE_FORMATS = { COMPACT_GMT, UTC, DATE_TIME, "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss" };

	private Misc() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * null为空串，byte[]按UTF-8解码
	 */
	public static String toString(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof byte[]) {
			try {
				return new String((byte[]) o, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return o.toString();
	}

	public static int toInt(String s) {
		return toInt(s, 0);
	}

	/**
	 * Trims first, so " 42 " gives 42; null, blank text, "4.2" and values beyond int range all
	 * give def.
	 */
	public static int toInt(String s, int def) {
		if (isEmpty(s)) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, 32 characters in all; a null
	 * s throws NullPointerException.
	 */
	public static String md5Hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking after the shift drops the sign bits; byte 0xA3 (-93) gives digits a then
				// 3.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeUrl(String s) {
		try {
			// Spaces become '+' as in form encoding, and null passes through as null.
			return s == null ? null : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static SimpleDateFormat format(String pattern, boolean gmt) {
		// Locale.US keeps digits and month names fixed whatever the device locale; without gmt the
		// default time zone applies.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		if (gmt) {
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return f;
	}

	public static String formatCompactGMT(Date d) {
		return format(COMPACT_GMT, true).format(d);
	}

	public static String formatUTC(Date d) {
		return format(UTC, true).format(d);
	}

	public static String formatDateTime(Date d) {
		return format(DATE_TIME, false).format(d);
	}

	/**
	 * 空串或无法识别的文本返回null；只有时间的文本按1970-01-01本地时间
	 */
	public static Date parseDate(String s) {
		if (isEmpty(s)) {
			return null;
		}
		for (String pattern : PARSE_FORMATS) {
			// Patterns ending in a literal Z are read in GMT, the others in the local zone; strict
			// mode rejects fields such as month 13 instead of rolling them over.
			SimpleDateFormat f = format(pattern, pattern.endsWith("'Z'"));
			f.setLenient(false);
			try {
				// parse(String) only needs a leading match, so the pattern order matters: with
				// "yyyy-MM-dd" tried before DATE_TIME, a full date-time text would match its
				// prefix and lose its time.
				return f.parse(s);
			} catch (ParseException ignore) {
			}
		}
		return null;
	}

	public static StringBuilder printStackTrace(Throwable e, StringBuilder sb) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		// Appends to sb, or to a new builder when sb is null, and returns the builder used.
		return (sb == null ? new StringBuilder() : sb).append(w);
	}

	public static StringBuilder toHexFixed(int val, StringBuilder sb) {
		return toHexFixed(val, 8, sb);
	}

	public static StringBuilder toHexFixed(short val, StringBuilder sb) {
		// Masking keeps only the short's 16 bits, so (short) -1 gives "ffff".
		return toHexFixed(val & 0xFFFF, 4, sb);
	}

	/**
	 * Writes exactly digits hex digits from the most significant down, leading zeros included; 255
	 * with 8 digits gives "000000ff".
	 */
	static StringBuilder toHexFixed(int val, int digits, StringBuilder sb) {
		for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
			sb.append(Character.forDigit((val >>> shift) & 0xF, 16));
		}
		return sb;
	}

	/**
	 * 解析len位十六进制；位数不符或含非十六进制字符返回def
	 */
	public static int parseHex(String s, int len, int def) {
		if (s == null || s.length() != len) {
			return def;
		}
		int val = 0;
		for (int i = 0; i < len; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0) {
				return def;
			}
			// Eight digits fill an int exactly, so "ffffffff" returns -1.
			val = (val << 4) | d;
		}
		return val;
	}
}
