/*
 * Wraps a Mina IoBuffer that grows automatically and starts big-endian, with appends and reads
 * that move one shared position. The byte order can be changed for later multi-byte values. length
 * and toBytes treat the current position as the end of the data, so calling zeroPos before toBytes
 * yields an empty array.
 */
package kr.tordetor.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import kr.tordetor.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;

public class MinaBuffer {
	private static Logger logger = Logger.getLogger();
	private IoBuffer bb;
	
	public void setByteOrder( ByteOrder byteOrder ){
		bb.order( byteOrder );
	}
	
	public ByteOrder getByteOrder(){
		return bb.order();
	}
	
	public MinaBuffer(){
		this(1024);
	}
	
	public void appendShort( int i ){
		bb.putShort((short)i);
	}
		
	/**
	 * Writes the low byte, then the high byte, whatever the buffer's order is, so 0x1234 becomes
	 * 0x34, 0x12.
	 */
	public void appendLeUshort( int i ){
		bb.put((byte)i);
		bb.put((byte)(i >> 8));
	}
	
	
	public int readShort(){
		return bb.getShort();
	}

	public MinaBuffer(int capa){
		bb = IoBuffer.allocate( capa );
		bb.setAutoExpand(true);
		bb.order( ByteOrder.BIG_ENDIAN );
	}
	
	public void append(byte... bs) {
		append(bs, 0, bs.length);
	}


	public void appendInt(int i) {
		bb.putInt(i);
	}

	public void appendAscii(int length, String s) {
		appendAscii( length, s, Charset.defaultCharset().toString());
	}
		
	/**
	 * Pads with spaces or cuts to exactly length bytes; if the charset is unsupported, the error
	 * is logged and all spaces are written.
	 */
	public void appendAscii(int length, String s, String charsetName) {
		byte[] bs = new byte[length];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = ' ';
		}

		try {
			byte[] bs2 = s.getBytes(charsetName);
			int min = Math.min(bs2.length, length);
			System.arraycopy(bs2, 0, bs, 0, min);
		} catch (UnsupportedEncodingException e) {
			logger.e(e);
		}
		append(bs, 0, length);
	}
	

	public void append(byte[] bs, int offset, int length) {
		bb.put(bs, offset, length);
	}

	public int getPos() {
		return bb.position();
	}

	public byte[] read(int size) {
		byte[] bs = new byte[size];
		bb.get(bs);
		return bs;
	}

	public void changePos(int pos) {
		bb.position(pos);
	}

	public int readInt() {
		return bb.getInt();
	}
	


	public String readAscii(int size) {
		return readAscii( size, Charset.defaultCharset().toString());
	}

	/**
	 * Zero bytes become spaces before decoding, and an unknown charset name falls back to the
	 * platform default.
	 */
	public String readAscii(int size, String charsetName) {
		byte[] bs = read(size);
		for (int i = 0; i < bs.length; i++) {
			if (bs[i] == 0)
				bs[i] = ' ';
		}
		try {
			return new String(bs, charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		return new String(bs);
	}

	
	public void zeroPos() {
		bb.rewind();
	}
	
	/**
	 * sweep resets the position and limit and fills the content with zero bytes.
	 */
	public void clear(){
		bb.sweep();
	}

	public synchronized byte[] toBytes() {
		byte[] bs = new byte[length()];
		bb.getSlice(0, bs.length).get(bs);
		return bs;
	}

	public String toHex() {
		return StringUtils.toHex2String(toBytes());
	}

	public int length() {
		return getPos();
	}
}
