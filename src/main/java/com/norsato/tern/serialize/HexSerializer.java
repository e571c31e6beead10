/*
 * Encodes numbers, strings, byte arrays, streams, dates and metadata onto an OutputStream as
 * ASCII-tagged units, which HexUnserializer decodes in the same field order. Integers go through
 * writeHEX, which emits a mark letter and then only as many uppercase hex digits as the value
 * needs. Text-like values (strings, dates, doubles, metadata) become a mark, a hex byte length and
 * raw UTF-8 bytes. Binary data becomes two hex digits per byte between 'X' and 'O'. Null inputs,
 * empty strings and byte ranges, and the number zero all become the single mark 'N'.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * <p>
 * Description:
 * 一种精致高效的二进制输出流序列化组件。
 * 被序列化对象，其字段顺序要与{@link HexUnserializer}中保持一致。
 * 目标可处理的类型支持{@link Serializer}。
 * 另外对于Long类型采用最压缩的方式。<br>
 * 1. 标识Long类型Zero值使用'N'；<br>
 * 2. Long类型以四位HEX为最小单位进对应位转换，再取最佳压缩；<br>
 * For example: <br>
 * "" -> 'N' 即直接用一个Null字节表示即可。<br>
 * "I love You" -> 'T', 'A', 'I', ' ', 'l', 'o', 'v', 'e', ' ', 'Y', 'o', 'u'<br>
 * 1 -> '1' <br>
 * 255 -> 'j', 'F', 'F' <br>
 * 1234 -> 'k', '4', 'D', '2' <br>
 * </p>
 */
public class HexSerializer implements Serializer {
	/**
	 * Destination for every byte; this class adds no buffering and never flushes or closes it.
	 */
	final OutputStream m_Out;

	public HexSerializer(OutputStream out) {
		m_Out = out;
	}
	
	public void write(byte val) throws IOException {
		writeHEX(val);
	}

	public void write(short val) throws IOException {
		// Negative shorts are shifted into 0..65535 so they take at most four digits; for example
		// -1 becomes 65535, written 'l' "FFFF", which readInt16 casts back to -1.
		writeHEX(val < 0 ? (val + 65536) : val);
	}

	public void write(int val) throws IOException {
		writeHEX(val);
	}

	public void write(String val) throws IOException {
		// An empty string is written as 'N' just like null, so readString returns null for both.
		if (null == val || 0 == val.length()) {
			writeNull();
		} else {
			writeMarkChar('T');
			internalWrite(val);
		}
	}
	
	private final void internalWrite(String val) throws IOException {
		// The length prefix counts UTF-8 bytes, not chars, because the reader consumes exactly
		// that many bytes.
		final byte[] data = val.getBytes("utf-8");
		writeHEX(data.length);
		streamWrite(data, 0, data.length);
	}	

	public void write(byte[] val, int offset, int size) throws IOException {
		if (null == val || 0 == size) {
			writeNull();
		} else if ((offset + size) > val.length) {
			throw new IndexOutOfBoundsException("offset over size!");
		} else {
			writeMarkChar('X');
			for (int s = size + offset, i = offset; i < s; i++) {
				// Each byte becomes two uppercase digits, high nibble first, e.g. 0x3C -> '3','C';
				// byteToHex masks to four bits, so sign extension from the shift does not matter.
				streamWrite(byteToHex((byte) (val[i] >> 4)));
				streamWrite(byteToHex(val[i]));
			}
			// No length is written for binary data, so readers stop on this 'O' terminator.
			writeMarkChar('O');
			writeMarkChar('\n');
		}
	}

	public void write(InputStream in) throws IOException {
		if (null != in) {
			writeMarkChar('X');
			// Copies the stream byte by byte to its end in the same hex-pair form, without closing
			// it.
			int ret = in.read();
			while (-1 != ret) {
				streamWrite(byteToHex((byte) (ret >> 4)));
				streamWrite(byteToHex((byte) ret));
				ret = in.read();
			}
			writeMarkChar('O');
		} else {
			writeNull();
		}
	}

	public void write(Metadata val) throws IOException {
		if (null == val) {
			writeNull();
		} else {
			writeMarkChar('M');
			// Metadata goes out as its toString text behind an 'M' mark, in the same
			// length-plus-UTF-8 form as strings.
			String des = val.toString();
			internalWrite(des);
		}
	}
	
	private final void streamWrite(byte[] data, int offset, int size) throws IOException{
		m_Out.write(data, offset, size);		
	}
	
	private final void streamWrite(byte data) throws IOException{
		m_Out.write(data);		
	}

	private final void writeMarkChar(char c) throws IOException {
		m_Out.write((byte) c);
	}

	private final void writeHEX(final int l) throws IOException {
		// Zero shares the 'N' mark with null, and readHEX reads 'N' back as 0.
		if(0==l){
			writeMarkChar('N');
			return;
		}		
		// All eight nibbles are prepared most significant first; the checks below pick the
		// shortest suffix whose first digit is non-zero and prefix it with a mark from 'j' (2
		// digits) to 'p' (8 digits).
		byte[] buf = new byte[8];
		buf[0]=byteToHex((byte) (l >> 28));
		buf[1]=byteToHex((byte) (l >> 24));
		buf[2]=byteToHex((byte) (l >> 20));
		buf[3]=byteToHex((byte) (l >> 16));
		buf[4]=byteToHex((byte) (l >> 12));
		buf[5]=byteToHex((byte) (l >> 8));
		buf[6]=byteToHex((byte) (l >> 4));
		buf[7]=byteToHex((byte) l);			
		// Negative values always take all 8 digits so the reader's shifts restore the sign bit,
		// e.g. -1 -> 'p' "FFFFFFFF".
		if(l<0||l>=0x10000000){
			writeMarkChar('p');
			streamWrite(buf,0,8);	
			return;
		}
		if(l>=0x1000000){
			writeMarkChar('o');
			streamWrite(buf,1, 7);	
			return;
		}
		if(l>=0x100000){
			writeMarkChar('n');
			streamWrite(buf,2,6);	
			return;
		}	
		if(l>=0x10000){
			writeMarkChar('m');
			streamWrite(buf,3,5);	
			return;
		}			
		if(l>=0x1000){
			writeMarkChar('l');
			streamWrite(buf,4,4);	
			return;
		}
		if(l>=0x100){
			writeMarkChar('k');
			streamWrite(buf,5,3);	
			return;
		}
		if(l>=0x10){
			writeMarkChar('j');
			streamWrite(buf,6,2);	
			return;
		}	
		// Values 1..15 are written as one bare digit with no mark, e.g. 7 -> '7'; readHEX treats a
		// digit in mark position as the value itself.
		streamWrite(buf,7,1);
	}

	private static final byte byteToHex(byte bt) {
		byte b=(byte) (bt & 0xF);
		return (byte) (b>9?b+('A' - 10):b+'0');
	}

	public void write(Date val) throws IOException {
		if (null == val) {
			writeNull();
		} else {
			// Dates travel as the string from Misc.formatCompactGMT and are parsed back by
			// readDate through Misc.parseDate.
			final String format = Misc.formatCompactGMT(val);
			write(format);
		}
	}

	public void write(final long val) throws IOException {
		// Values that fit an int reuse the int encoding; Integer.MIN_VALUE is excluded by the +1,
		// so it takes the long path below with 16 digits.
		if (0L == val || (val > 0 && val <= Integer.MAX_VALUE) || (val < 0 && val >= (Integer.MIN_VALUE + 1))) {
			writeHEX((int) val);
			return;
		}		
		byte[] buf = new byte[16];
		buf[0]=byteToHex((byte) (val >> 60));
		buf[1]=byteToHex((byte) (val >> 56));
		buf[2]=byteToHex((byte) (val >> 52));
		buf[3]=byteToHex((byte) (val >> 48));
		buf[4]=byteToHex((byte) (val >> 44));
		buf[5]=byteToHex((byte) (val >> 40));
		buf[6]=byteToHex((byte) (val >> 36));
		buf[7]=byteToHex((byte) (val >> 32));
		buf[8]=byteToHex((byte) (val >> 28));
		buf[9]=byteToHex((byte) (val >> 24));
		buf[10]=byteToHex((byte) (val >> 20));
		buf[11]=byteToHex((byte) (val >> 16));
		buf[12]=byteToHex((byte) (val >> 12));
		buf[13]=byteToHex((byte) (val >> 8));
		buf[14]=byteToHex((byte) (val >> 4));
		buf[15]=byteToHex((byte) val);			
		// Marks run from 'q' (9 digits) to 'x' (16 digits); 'q' always carries nine digits, so
		// 0x80000000 is written 'q' "080000000".
		if(val<0||val>=0x1000000000000000L){
			writeMarkChar('x');
			streamWrite(buf,0,16);	
			return;
		}
		if(val>=0x100000000000000L){
			writeMarkChar('w');
			streamWrite(buf,1, 15);	
			return;
		}
		if(val>=0x10000000000000L){
			writeMarkChar('v');
			streamWrite(buf,2,14);	
			return;
		}	
		if(val>=0x1000000000000L){
			writeMarkChar('u');
			streamWrite(buf,3,13);	
			return;
		}			
		if(val>=0x100000000000L){
			writeMarkChar('t');
			streamWrite(buf,4,12);	
			return;
		}
		if(val>=0x10000000000L){
			writeMarkChar('s');
			streamWrite(buf,5,11);	
			return;
		}
		if(val>=0x1000000000L){
			writeMarkChar('r');
			streamWrite(buf,6,10);	
			return;
		}	
		writeMarkChar('q');
		streamWrite(buf,7,9);
	}

	public void write(final double val) throws IOException {
		// Doubles travel as their decimal text and are parsed back by readDouble.
		final String format = String.valueOf(val);
		write(format);
	}	

	private final void writeNull() throws IOException {
		writeMarkChar('N');
	}
}
