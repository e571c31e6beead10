/*
 * Source side of the format read by Unpacker.begin, in this order: metadata entries until
 * readMetadata returns null, the root type name through readString, then the typed values the root
 * Mapped reads.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * 从目标源得到类型数据，
 * 
 * @see Packer
 * 
 */
public interface Unserializer {
	/**
	 * 返回null表示到结束。
	 * 
	 * @return
	 * @throws IOException
	 */
	Metadata readMetadata() throws IOException;

	/**
	 * 读取字符串。
	 * 
	 * @return
	 * @throws IOException
	 */
	String readString() throws IOException;

	byte read() throws IOException;

	short readInt16() throws IOException;

	/**
	 * int: -2147483648---+2147483647
	 * */
	int readInt32() throws IOException;

	long readInt64() throws IOException;

	Date readDate() throws IOException;

	double readDouble() throws IOException;

	byte[] readBytes() throws IOException;

	InputStream readStream() throws IOException;

}
