/*
 * Unchecked exception carrying only a message, raised when an object and its mapped data cannot be
 * converted.
 */
package com.norsato.tern.exception;

/**
 * 对象与映射数据之间无法转换
 */
public class MappingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}
}
