/*
 * Decodes the unit stream written by HexSerializer, one value per call, in the field order used
 * when writing. m_MarkChar holds the pending mark: each reader calls nextUnit, which fetches a
 * mark only when none is pending, dispatches on it, and calls finishUnit to reset it to 0 once the
 * payload is consumed. readHEX decodes integer units and also supplies string lengths and
 * readInt64's short form; strings, dates, doubles and metadata share the length-plus-UTF-8 text
 * path. readStream hands out a lazy stream over a byte unit, which must be read to its 'O' before
 * the next call.
 */
package com.norsato.tern.serialize;

import com.norsato.tern.Metadata;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class HexUnserializer implements Unserializer {	
	/**
	 * Pending mark: 0 means none, -1 records end of input from readMark, any other value is the
	 * mark of the unit being decoded.
	 */
	int m_MarkChar;
	final InputStream m_In;
	/**
	 * Scratch space sized for the largest fixed payload, the 16 digits after an 'x' mark; every
	 * read reuses it.
	 */
	final byte[] m_Buffer;
	
	public HexUnserializer(InputStream in) {
		m_In = in;
		m_Buffer=new byte[16];
	}

	public byte read() throws IOException {
		// Narrowing cast; a negative byte such as -1 travels as 'p' "FFFFFFFF" and the cast keeps
		// its low eight bits.
		return (byte) readHEX();
	}

	public byte[] readBytes() throws IOException {
		nextUnit(false);
		if('N'==getMarkChar()){
			finishUnit();
			return null;
		}else if('X'!=getMarkChar()){
			throw new IOException("Not bytes format!this mark char is "+(char)getMarkChar());
		}
		ByteArrayOutputStream byteArray=new ByteArrayOutputStream();
		int b;
		while(true){
			// Input is taken in pairs, so the 'O' terminator arrives as the first byte of a pair
			// and the second byte has already been consumed.
			streamRead(m_Buffer, 2);
			if('O'==m_Buffer[0]){
				break;
			}
			// Rebuilds a byte from high then low digit, e.g. '3','C' -> 0x3C.
			b=(byteToHex(m_Buffer[0])<<4)|byteToHex(m_Buffer[1]);
			byteArray.write((byte) b);
		}
		finishUnit();
		// the char read after the 'O' end mark becomes the next mark char
		m_MarkChar=m_Buffer[1];
		return byteArray.toByteArray();
	}

	public short readInt16() throws IOException {
		// The cast undoes the serializer's shift of negative shorts: 65535 ('l' "FFFF") becomes
		// -1.
		return (short) readHEX();
	}

	public int readInt32() throws IOException {
		return readHEX();
	}

	public String readString() throws IOException {
		nextUnit(false);
		String ret;
		if('N'==getMarkChar()){
			finishUnit();
			ret= null;
		} else if('T'==getMarkChar()){
			finishUnit();
			ret= internalReadString();
		} else if('U'==getMarkChar()){
			finishUnit();
			ret= internalReadStringU();
		} else {
			// Any other mark is decoded as an integer and returned as decimal text, e.g. 'j' "FF"
			// gives "255"; readHEX sees the same pending mark because nextUnit only reads when
			// none is pending.
			final int val = readHEX();
			ret= String.valueOf(val);
		}
		return ret;
	}
	
	public String internalReadString() throws IOException {
		// The length counts UTF-8 bytes; a length of 0 gives an empty string because the loop
		// never runs.
		int len = readHEX();
		if(len<0){
			throw new IOException("Invalid string length: "+len);
		}
		// Copies at most 4096 bytes per step so a large declared length is not allocated in one
		// piece up front; e.g. 10000 is read as 4096, 4096 and 1808.
		final int chunkSize=Math.min(len, 4096);
		ByteArrayOutputStream byteArray=new ByteArrayOutputStream(chunkSize);
		byte[] chunk=new byte[chunkSize];
		int remaining=len;
		while(remaining>0){
			int n=Math.min(remaining, chunk.length);
			streamRead(chunk, n);
			byteArray.write(chunk, 0, n);
			remaining-=n;
		}
		finishUnit();
		final byte[] data=byteArray.toByteArray();
		return new String(data, 0, data.length, "utf-8");
	}
	
	public String internalReadStringU() throws IOException {
		// Here the length counts characters: each pass consumes one to three bytes and appends
		// exactly one char.
		int len = readHEX();
		byte b1,b2,b3;
		int count;
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<len;i++){
			b1=streamRead();
			count=getBytesUTF8(b1);
			if(1==count){
				sb.append((char)b1);
			}else if(2==count){
				b2=streamRead();
				sb.append(toUnicode(b1,b2));
			}else if(3==count){
				b2=streamRead();
				b3=streamRead();
				sb.append(toUnicode(b1,b2,b3));
			}
		}
		finishUnit();
		return sb.toString();
	}
	
	
	/**
	 * Sequence length from the lead byte: high bit clear gives 1, top nibble 1110 gives 3, and
	 * every other byte, including continuation bytes and 4-byte leads, gives 2.
	 */
	public static int getBytesUTF8(byte b){
		if((b&0x80)==0){
			return 1;
		}
		if((0xE0)==(b&0xF0)){
			return 3;
		}
		return 2;
	}
	
	
	/**
	 * Joins the low six bits of each byte, e.g. 0xC3,0xA9 -> (0x03<<6)|0x29 = 0xE9.
	 */
	public static char toUnicode(byte b1,byte b2){
		int a=(b1&0X3F)<<6;
		a|=b2&0X3F;
		return (char) a;
	}
	
	/**
	 * Lead-byte bits land from bit 12 up and each continuation byte adds six bits, e.g.
	 * 0xE4,0xB8,0xAD -> 0x4000|0xE00|0x2D = 0x4E2D.
	 */
	public static char toUnicode(byte b1,byte b2,byte b3){
		int a=(b1&0X1F)<<(6+6);
		a|=(b2&0X3F)<<6;
		a|=(b3&0X3F);		
		return (char) a;
	}

	public InputStream readStream() throws IOException {
		nextUnit(false);
		InputStream ret;
		if('N'==getMarkChar()){
			finishUnit();
			ret= null;
		} else if('X'!=getMarkChar()){
			throw new IOException("Not bytes format!this mark char is "+(char)getMarkChar());
		}else{
			// The 'X' mark stays pending until the returned stream reads the 'O', so the caller
			// must drain it before reading the next value, or the next call still sees 'X'.
			ret= new ReadStreamBytes();
		}
		return ret;
	}

	public Metadata readMetadata() throws IOException {
		Metadata ret=null;
		nextUnit(false);
		if('N'==getMarkChar()){
			finishUnit();
		} else if('M'==getMarkChar()){
			finishUnit();
			// The text after 'M' is read exactly like a 'T' string and handed to
			// Metadata.valueOf_2; marks other than 'N' and 'M' also return null.
			ret=Metadata.valueOf_2(internalReadString());
		}
		return ret;
	}

	private final boolean readMark() throws IOException {
		// Stores the raw read result, so end of input leaves -1 as the mark, which readHEX rejects
		// as an invalid format.
		m_MarkChar = m_In.read();
		return -1 != m_MarkChar;
	}

	private final void streamRead(byte[] buf,int size) throws IOException{
		int total=0;
		int ret;
		// Loops because InputStream.read may return fewer bytes than asked; fills buf from index 0
		// and throws if the input ends first.
		while(size>0){
			ret=m_In.read(buf,total,size);
			if(ret<1){
				throw new IOException("unexpected EOF!");
			}
			total+=ret;
			size-=ret;			
		}		
	}	
	
	private final byte streamRead() throws IOException{
		int ret=m_In.read();
		if(-1==ret){
			throw new IOException("unexpected EOF!");
		}
		return (byte) ret;
	}	

	protected void nextUnit(boolean b) throws IOException {
		// A pending mark is kept unless b forces a fresh read, which discards it.
		if (0 == m_MarkChar || b) {
			int i = 0;
			// Skips bytes that cannot start a unit (anything but 0-9, A-F, 'i' to 'x' and X, N, T,
			// U, P, M), failing once more than 2048 have been skipped.
			while (readMark() && 
					((m_MarkChar < '0' || m_MarkChar > '9') && (m_MarkChar < 'A' || m_MarkChar > 'F'))		
					&&(m_MarkChar < 'i' || m_MarkChar > 'x') 
					&&('X' != m_MarkChar)
					&&('N' != m_MarkChar)
					&&('T' != m_MarkChar)
					&&('U' != m_MarkChar)
					&&('P' != m_MarkChar)
					&&('M' != m_MarkChar)) {
				if (++i > 2048) {
					throw new IOException("Too much invalid chars!");
				}
			}
		}
	}

	private final void finishUnit() {
		// Zero makes the next nextUnit call read a new mark.
		m_MarkChar = 0; 
	}

	private final int byteToHex(byte hex) {
		// Maps '0'-'9' to 0-9 and 'A'-'F' to 10-15; it expects the uppercase digits the serializer
		// emits.
		return hex >= 'A' ? hex + 10 - 'A' : hex - '0';
	}	
	
	private final int getMarkChar(){
		return m_MarkChar;
	}	
	
	protected int readHEX() throws IOException{
		nextUnit(false);
		int val;
		// A bare digit in mark position is the whole value, e.g. '7' -> 7.
		if((m_MarkChar >= '0' && m_MarkChar <= '9') ||(m_MarkChar >= 'A' && m_MarkChar <= 'F')){
			val=byteToHex((byte) m_MarkChar);
		} else if('i'==m_MarkChar){
			// Marks 'i' to 'p' carry 1 to 8 digits, most significant first, each earlier digit
			// shifted four bits further left, e.g. 'm' "12345" -> 0x12345.
			streamRead(m_Buffer,1);
			val=byteToHex(m_Buffer[0]);
		} else if('j'==m_MarkChar){
			streamRead(m_Buffer,2);
			val=(byteToHex(m_Buffer[0])<<4);
			val|=byteToHex(m_Buffer[1]);
		} else if('k'==m_MarkChar){
			streamRead(m_Buffer,3);
			val=(byteToHex(m_Buffer[0])<<8);
			val|=(byteToHex(m_Buffer[1])<<4);
			val|=byteToHex(m_Buffer[2]);			
		} else if('l'==m_MarkChar){
			streamRead(m_Buffer,4);
			val=(byteToHex(m_Buffer[0])<<12);
			val|=(byteToHex(m_Buffer[1])<<8);
			val|=(byteToHex(m_Buffer[2])<<4);
			val|=byteToHex(m_Buffer[3]);						
		} else if('m'==m_MarkChar){
			streamRead(m_Buffer,5);
			val=(byteToHex(m_Buffer[0])<<16);
			val|=(byteToHex(m_Buffer[1])<<12);
			val|=(byteToHex(m_Buffer[2])<<8);
			val|=(byteToHex(m_Buffer[3])<<4);
			val|=byteToHex(m_Buffer[4]);							
		} else if('n'==m_MarkChar){
			streamRead(m_Buffer,6);
			val=(byteToHex(m_Buffer[0])<<20);
			val|=(byteToHex(m_Buffer[1])<<16);
			val|=(byteToHex(m_Buffer[2])<<12);
			val|=(byteToHex(m_Buffer[3])<<8);
			val|=(byteToHex(m_Buffer[4])<<4);
			val|=byteToHex(m_Buffer[5]);			
		} else if('o'==m_MarkChar){
			streamRead(m_Buffer,7);
			val=(byteToHex(m_Buffer[0])<<24);
			val|=(byteToHex(m_Buffer[1])<<20);
			val|=(byteToHex(m_Buffer[2])<<16);
			val|=(byteToHex(m_Buffer[3])<<12);
			val|=(byteToHex(m_Buffer[4])<<8);
			val|=(byteToHex(m_Buffer[5])<<4);
			val|=byteToHex(m_Buffer[6]);			
		} else if('p'==m_MarkChar){
			// Eight digits fill all 32 bits, so a first digit of 8 or more sets the sign bit:
			// "FFFFFFFF" gives -1.
			streamRead(m_Buffer,8);
			val=(byteToHex(m_Buffer[0])<<28);
			val|=(byteToHex(m_Buffer[1])<<24);
			val|=(byteToHex(m_Buffer[2])<<20);
			val|=(byteToHex(m_Buffer[3])<<16);
			val|=(byteToHex(m_Buffer[4])<<12);
			val|=(byteToHex(m_Buffer[5])<<8);
			val|=(byteToHex(m_Buffer[6])<<4);
			val|=byteToHex(m_Buffer[7]);			
		} else if('N'==m_MarkChar){
			// The serializer writes zero as 'N', so it reads back as 0 here.
			val=0;			
		} else {
			throw new IOException("Invalid format of HEX stream!");
		}
		finishUnit();
		return val;
	}

	public Date readDate() throws IOException {
		// Dates come back as the text written by the serializer and go through Misc.parseDate.
		final String val = readString();
		return Misc.parseDate(val);
	}

	public double readDouble() throws IOException {
		// Doubles are decimal text; a unit with a numeric mark is first turned into decimal text
		// by readString.
		final String val = readString();
		return Double.parseDouble(val);
	}

	public long readInt64() throws IOException {
		nextUnit(false);
		long val = 0L;
		// Marks 'q' to 'x' carry 9 to 16 digits, e.g. 'q' "080000000" -> 0x80000000.
		if('q'==m_MarkChar){
			streamRead(m_Buffer,9);
			// Digits shifted by 28 or more are widened to long before the shift so bits above 31
			// survive; shifts of 24 or less stay in int range because a digit is at most 15.
			val|=((long)byteToHex(m_Buffer[0])<<32);
			val|=((long)byteToHex(m_Buffer[1])<<28);
			val|=((long)(byteToHex(m_Buffer[2])<<24));
			val|=((long)(byteToHex(m_Buffer[3])<<20));
			val|=((long)(byteToHex(m_Buffer[4])<<16));
			val|=((long)(byteToHex(m_Buffer[5])<<12));
			val|=((long)(byteToHex(m_Buffer[6])<<8));
			val|=((long)(byteToHex(m_Buffer[7])<<4));
			val|=((long)(byteToHex(m_Buffer[8])));			
		} else if('r'==m_MarkChar){
			streamRead(m_Buffer,10);
			val|=((long)byteToHex(m_Buffer[0])<<36);			
			val|=((long)byteToHex(m_Buffer[1])<<32);
			val|=((long)byteToHex(m_Buffer[2])<<28);
			val|=((long)(byteToHex(m_Buffer[3])<<24));
			val|=((long)(byteToHex(m_Buffer[4])<<20));
			val|=((long)(byteToHex(m_Buffer[5])<<16));
			val|=((long)(byteToHex(m_Buffer[6])<<12));
			val|=((long)(byteToHex(m_Buffer[7])<<8));
			val|=((long)(byteToHex(m_Buffer[8])<<4));
			val|=((long)(byteToHex(m_Buffer[9])));						
		} else if('s'==m_MarkChar){
			streamRead(m_Buffer,11);
			val|=((long)byteToHex(m_Buffer[0])<<40);				
			val|=((long)byteToHex(m_Buffer[1])<<36);			
			val|=((long)byteToHex(m_Buffer[2])<<32);
			val|=((long)byteToHex(m_Buffer[3])<<28);
			val|=((long)(byteToHex(m_Buffer[4])<<24));
			val|=((long)(byteToHex(m_Buffer[5])<<20));
			val|=((long)(byteToHex(m_Buffer[6])<<16));
			val|=((long)(byteToHex(m_Buffer[7])<<12));
			val|=((long)(byteToHex(m_Buffer[8])<<8));
			val|=((long)(byteToHex(m_Buffer[9])<<4));
			val|=((long)(byteToHex(m_Buffer[10])));					
		} else if('t'==m_MarkChar){
			streamRead(m_Buffer,12);
			val|=((long)byteToHex(m_Buffer[0])<<44);				
			val|=((long)byteToHex(m_Buffer[1])<<40);				
			val|=((long)byteToHex(m_Buffer[2])<<36);			
			val|=((long)byteToHex(m_Buffer[3])<<32);
			val|=((long)byteToHex(m_Buffer[4])<<28);
			val|=((long)(byteToHex(m_Buffer[5])<<24));
			val|=((long)(byteToHex(m_Buffer[6])<<20));
			val|=((long)(byteToHex(m_Buffer[7])<<16));
			val|=((long)(byteToHex(m_Buffer[8])<<12));
			val|=((long)(byteToHex(m_Buffer[9])<<8));
			val|=((long)(byteToHex(m_Buffer[10])<<4));
			val|=((long)(byteToHex(m_Buffer[11])));			
		} else if('u'==m_MarkChar){
			streamRead(m_Buffer,13);
			val|=((long)byteToHex(m_Buffer[0])<<48);				
			val|=((long)byteToHex(m_Buffer[1])<<44);
			val|=((long)byteToHex(m_Buffer[2])<<40);
			val|=((long)byteToHex(m_Buffer[3])<<36);			
			val|=((long)byteToHex(m_Buffer[4])<<32);
			val|=((long)byteToHex(m_Buffer[5])<<28);
			val|=((long)(byteToHex(m_Buffer[6])<<24));
			val|=((long)(byteToHex(m_Buffer[7])<<20));
			val|=((long)(byteToHex(m_Buffer[8])<<16));
			val|=((long)(byteToHex(m_Buffer[9])<<12));
			val|=((long)(byteToHex(m_Buffer[10])<<8));
			val|=((long)(byteToHex(m_Buffer[11])<<4));						
			val|=((long)(byteToHex(m_Buffer[12])));						
		} else if('v'==m_MarkChar){
			streamRead(m_Buffer,14);
			val|=((long)byteToHex(m_Buffer[0])<<52);				
			val|=((long)byteToHex(m_Buffer[1])<<48);
			val|=((long)byteToHex(m_Buffer[2])<<44);
			val|=((long)byteToHex(m_Buffer[3])<<40);
			val|=((long)byteToHex(m_Buffer[4])<<36);			
			val|=((long)byteToHex(m_Buffer[5])<<32);
			val|=((long)byteToHex(m_Buffer[6])<<28);
			val|=((long)(byteToHex(m_Buffer[7])<<24));
			val|=((long)(byteToHex(m_Buffer[8])<<20));
			val|=((long)(byteToHex(m_Buffer[9])<<16));
			val|=((long)(byteToHex(m_Buffer[10])<<12));
			val|=((long)(byteToHex(m_Buffer[11])<<8));
			val|=((long)(byteToHex(m_Buffer[12])<<4));						
			val|=((long)(byteToHex(m_Buffer[13])));								
		} else if('w'==m_MarkChar){
			streamRead(m_Buffer,15);
			val|=((long)byteToHex(m_Buffer[0])<<56);				
			val|=((long)byteToHex(m_Buffer[1])<<52);
			val|=((long)byteToHex(m_Buffer[2])<<48);
			val|=((long)byteToHex(m_Buffer[3])<<44);
			val|=((long)byteToHex(m_Buffer[4])<<40);
			val|=((long)byteToHex(m_Buffer[5])<<36);			
			val|=((long)byteToHex(m_Buffer[6])<<32);
			val|=((long)byteToHex(m_Buffer[7])<<28);
			val|=((long)(byteToHex(m_Buffer[8])<<24));
			val|=((long)(byteToHex(m_Buffer[9])<<20));
			val|=((long)(byteToHex(m_Buffer[10])<<16));
			val|=((long)(byteToHex(m_Buffer[11])<<12));
			val|=((long)(byteToHex(m_Buffer[12])<<8));
			val|=((long)(byteToHex(m_Buffer[13])<<4));									
			val|=((long)(byteToHex(m_Buffer[14])));				
		} else if('x'==m_MarkChar){
			streamRead(m_Buffer,16);
			val|=((long)byteToHex(m_Buffer[0])<<60);
			val|=((long)byteToHex(m_Buffer[1])<<56);
			val|=((long)byteToHex(m_Buffer[2])<<52);
			val|=((long)byteToHex(m_Buffer[3])<<48);
			val|=((long)byteToHex(m_Buffer[4])<<44);
			val|=((long)byteToHex(m_Buffer[5])<<40);
			val|=((long)byteToHex(m_Buffer[6])<<36);			
			val|=((long)byteToHex(m_Buffer[7])<<32);
			val|=((long)byteToHex(m_Buffer[8])<<28);
			val|=((long)(byteToHex(m_Buffer[9])<<24));
			val|=((long)(byteToHex(m_Buffer[10])<<20));
			val|=((long)(byteToHex(m_Buffer[11])<<16));
			val|=((long)(byteToHex(m_Buffer[12])<<12));
			val|=((long)(byteToHex(m_Buffer[13])<<8));
			val|=((long)(byteToHex(m_Buffer[14])<<4));									
			val|=((long)(byteToHex(m_Buffer[15])));					
		} else {
			// Any other mark is an int unit; readHEX decodes it and the int is sign-extended, so
			// 'p' "FFFFFFFF" gives -1L; readHEX has already cleared the mark.
			val=readHEX();
			return val;
		}
		finishUnit();
		return val;
	}
	
	/**
	 * Decodes the hex digit pairs from m_In, a byte each, until the 'O' mark. It then reports end
	 * of stream and clears the pending mark.
	 */
	protected class ReadStreamBytes extends InputStream{
		@Override
		public int read() throws IOException {
			// Each returned byte costs two input bytes, high digit first; end of input before the
			// low digit throws, while end of input in the high position returns -1.
			int val= m_In.read();			
			if('O'==val){
				finishUnit();
				val=-1;		
			}else if(-1!=val){
				val=(byteToHex((byte) val)<<4)|byteToHex(streamRead());
			}
			return val;
		}		
	}
}
