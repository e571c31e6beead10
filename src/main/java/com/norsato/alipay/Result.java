/*
 * Holds the status read from a semicolon-separated key={value} reply text. The constructor parses
 * it once into m_Status, and each is-method compares it with one fixed code, so a null or
 * unparsable reply makes all four return false.
 */
package com.norsato.alipay;

/**
 * 支付宝客户端返回的结果，形如 resultStatus={9000};memo={...};result={...}
 */
public class Result {

	static final String STATUS_SUCCESS = "9000";
	static final String STATUS_CANCELED = "6001";
	static final String STATUS_DATA_TYPE = "4001";
	static final String STATUS_NOT_ALLOWED = "4003";

	final String m_Status;

	public Result(String raw) {
		m_Status = getValue(raw, "resultStatus");
	}

	/**
	 * Takes the first part whose trimmed key before '=' matches and strips one pair of surrounding
	 * braces; e.g. "resultStatus={9000};memo={}" gives "9000".
	 */
	static String getValue(String raw, String key) {
		if (raw == null) {
			return null;
		}
		for (String part : raw.split(";")) {
			int idx = part.indexOf('=');
			if (idx > 0 && part.substring(0, idx).trim().equals(key)) {
				String value = part.substring(idx + 1).trim();
				return value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : value;
			}
		}
		return null;
	}

	public boolean isPaySuccess() {
		return STATUS_SUCCESS.equals(m_Status);
	}

	public boolean isCanceled() {
		return STATUS_CANCELED.equals(m_Status);
	}

	public boolean isErrrorDataType() {
		return STATUS_DATA_TYPE.equals(m_Status);
	}

	public boolean isNotAllowedPay() {
		return STATUS_NOT_ALLOWED.equals(m_Status);
	}
}
