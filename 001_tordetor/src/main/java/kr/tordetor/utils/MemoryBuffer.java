/*
 * Accumulates bytes in a heap ByteBuffer that doubles its capacity whenever a write does not fit.
 * Writes and reads share one cursor, so after appending the caller must move it with zero, chgPos
 * or markMove before reading. Big-endian values use ByteBuffer's default order, and little-endian
 * ones reverse the bytes from BitUtils. length and toBytes treat the current position as the end
 * of the data.
 */
package kr.tordetor.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import kr.tordetor.logging.Logger;

public class MemoryBuffer {
	private static Logger logger = Logger.getLogger();
	private ByteBuffer bb;
	
	public MemoryBuffer(){
		this(1024);
	}
	
	/**
	 * Keeps only the low 8 bits of each int, so 0x1FF is written as 0xFF.
	 */
	public void append( int ...is ){
		byte[] bs = new byte[is.length];
		for( int i =0; i < bs.length; i++ ){
			bs[i] = (byte)is[i];
		}
		append( bs );
	}
	
	public void appendLeShort( int i ){
		byte[] bs = BitUtils.putShort(i);
		 append( BitUtils.reverse(bs) );
	}
	
	public void appendLeUshort( int i ){
		byte[] bs = BitUtils.putUshort(i);
		 append( BitUtils.reverse(bs) );
	}
	
	
	
	public synchronized int readLeShort(){
		return BitUtils.getShort( BitUtils.reverse( read(2) ) ) ;
	}

	public MemoryBuffer(int capa){
		bb = ByteBuffer.allocate( capa );
	}
	
	public void append(byte... bs) {
		append(bs, 0, bs.length);
	}


	public void appendBeInt(int i) {
		byte[] bs = BitUtils.putInt(i);
		append(bs);
	}
	
	public void appendBeShort(int i) {
		append(BitUtils.putShort((short) i));
	}

	public void appendLeInt(int i) {
		byte[] bs = BitUtils.putInt(i);
		append(BitUtils.reverse(bs));
	}

	public void appendAscii(int length, String s) {
		appendAscii( length, s, Charset.defaultCharset().toString());
	}
		
	/**
	 * Writes exactly length bytes: shorter text is padded with spaces and longer text is cut, so
	 * length 5 and "ab" gives "ab   ". An unsupported charset is logged, and the bytes written are
	 * all spaces.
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
	

	public synchronized void append(byte[] bs, int offset, int length) {
		// Doubles until the bytes fit: capacity 1024 at position 1000 with 100 bytes to add
		// becomes 2048.
		while (bb.remaining() < length) {
			expand();
		}
		bb.put(bs, offset, length);
	}

	private void expand() {
		// Limiting to the position and rewinding makes the copy take bytes 0 up to the position,
		// so the new buffer continues at the same offset.
		bb.limit(bb.position());
		bb.rewind();
		ByteBuffer newbb = ByteBuffer.allocate(bb.capacity() * 2);
		newbb.put(bb);
		bb.clear();
		bb = newbb;
	}

	public int getPos() {
		return bb.position();
	}

	public synchronized byte[] read(int size) {
		byte[] bs = new byte[size];
		bb.get(bs);
		return bs;
	}

	public synchronized void chgPos(int pos) {
		bb.position(pos);
	}

	public synchronized int readBeInt() {
		return bb.getInt();
	}
	
	public synchronized int readBeShort() {
		return bb.getShort();
	}

	public synchronized int readLeInt() {
		byte[] bs = read(4);
		return BitUtils.getInt(BitUtils.reverse(bs));
	}

	public String readAscii(int size) {
		return readAscii( size, Charset.defaultCharset().toString());
	}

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

	/**
	 * Saved position for markMove; -1 means mark has not been called yet.
	 */
	int mark = -1;

	public void markMove() {
		Assert.isTrue(mark >= 0, "mark not set");
		chgPos(mark);
	}

	public void mark() {
		mark = getPos();
	}

	public void zero() {
		chgPos(0);
	}
	
	public void rewind(){
		bb.rewind();
	}

	/**
	 * Reads from 0 up to the current position, then restores that position in finally so later
	 * appends continue where they left off.
	 */
	public synchronized byte[] toBytes() {
		byte[] bs = new byte[length()];
		int curr = getPos();
		try {
			zero();
			bb.get(bs);
			return bs;
		} finally {
			chgPos(curr);
		}
	}

	public String toHex() {
		return StringUtils.toHex2String(toBytes());
	}

	/**
	 * The limit always equals the capacity, so this is the current position: three bytes appended
	 * to a fresh buffer gives 3.
	 */
	synchronized public int length() {
		return bb.capacity() - bb.remaining();
	}
}
