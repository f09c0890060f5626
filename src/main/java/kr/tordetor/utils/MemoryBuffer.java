/*
 * Builds and parses binary records in a heap ByteBuffer that doubles in size when a write would
 * overflow it. The buffer's position is both the write cursor and the reported length, and reads
 * advance that same position. After writing, a caller must call zeroPos or changePos before
 * reading back. Big-endian values use ByteBuffer's default order, and little-endian ones reverse
 * the byte arrays from BitUtils. toBytes copies bytes 0 up to the position and leaves the position
 * unchanged.
 */
package kr.tordetor.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class MemoryBuffer {

	private ByteBuffer buffer;

	public MemoryBuffer() {
		this(1024);
	}

	public MemoryBuffer(int capa) {
		buffer = ByteBuffer.allocate(capa);
	}

	/**
	 * Each int is cast to a byte, keeping only its low 8 bits, so 0x1FF is written as 0xFF.
	 */
	public void append(int... ints) {
		byte[] bts = new byte[ints.length];
		for(int i = 0; i < bts.length; i++) {
			bts[i] = (byte) ints[i];
		}
		append(bts);
	}

	public void append(byte... bytes) {
		append(bytes, 0, bytes.length);
	}

	public void append(byte[] bytes, int srcPosition, int length) {
		ensureRemaining(length);
		this.buffer.put(bytes, srcPosition, length);
	}

	/**
	 * The cast keeps the low 16 bits, and the bytes are written high byte first.
	 */
	public void appendBeShort(int input) {
		ensureRemaining(2);
		this.buffer.putShort((short) input);
	}

	public void appendBeInt(int input) {
		append(BitUtils.putInt(input));
	}

	public void appendBeLong(long input) {
		ensureRemaining(8);
		this.buffer.putLong(input);
	}

	public void appendLeShort(int input) {
		append(BitUtils.reverse(BitUtils.putShort(input)));
	}

	public void appendLeUshort(int input) {
		append(BitUtils.reverse(BitUtils.putUshort(input)));
	}

	public void appendLeInt(int input) {
		append(BitUtils.reverse(BitUtils.putInt(input)));
	}

	public void appendAscii(int length, String input) {
		appendAscii(length, input, Charset.defaultCharset().toString());
	}

	public void appendAscii(int length, String input, String charsetName) {
		appendAscii(length, input, Charset.forName(charsetName));
	}

	/**
	 * The field always takes exactly length bytes. Shorter encodings are padded with spaces and
	 * longer ones are cut, so length 5 with "AB" writes "AB" and three spaces. A multi-byte
	 * character may be split at the cut.
	 */
	public void appendAscii(int length, String input, Charset charset) {
		byte[] standard = new byte[length];
		Arrays.fill(standard, (byte)0x20);//space fill
		byte[] variable = input.getBytes(charset);

		int min = Math.min(variable.length, length);
		System.arraycopy(variable, 0, standard, 0, min);

		append(standard, 0, length);
	}

	public int getPos() {
		return buffer.position();
	}

	/**
	 * 현재 위치(position)를 변경한다.
	 * @param pos 새 위치
	 */
	public void changePos(int pos) {
		this.buffer.position(pos);
	}

	/**
	 * @param size 읽을 크기
	 * @return 현재 위치(position) 기준으로 size만큼 읽는다.
	 */
	public byte[] read(int size) {
		// The limit stays at capacity, so reading past the written data returns zero bytes.
		// BufferUnderflowException is thrown only past the capacity.
		byte[] bytes = new byte[size];
		this.buffer.get(bytes);
		return bytes;
	}

	public int readBeShort() {
		return buffer.getShort();
	}

	public int readBeInt() {
		return buffer.getInt();
	}

	public long readBeLong() {
		return buffer.getLong();
	}

	public int readLeShort() {
		return BitUtils.getShort(BitUtils.reverse(read(2)));
	}

	public int readLeInt() {
		return BitUtils.getInt(BitUtils.reverse(read(4)));
	}

	public String readAscii(int size) {
		return readAscii(size, Charset.defaultCharset().toString());
	}

	public String readAscii(int size, String charsetName) {
		return readAscii(size, Charset.forName(charsetName));
	}

	/**
	 * NUL bytes become spaces, so zero-filled space reads like the space padding from appendAscii.
	 */
	public String readAscii(int size, Charset charset) {
		byte[] bts = read(size);
		for(int i = 0; i < bts.length; i++) {
			if(bts[i] == 0x0) {
				bts[i] = (byte)0x20;
			}
		}
		return new String(bts, charset);
	}

	public void zeroPos() {
		changePos(0);
	}

	@Deprecated
	public void rewind() {
		this.buffer.rewind();
	}

	/**
	 * byte[].hex 스트링으로 변환 "0201afd0"
	 * @return hex 문자열
	 */
	public String toHex() {
		return StringUtils.toHex2String(toBytes());
	}

	/**
	 * This is the position, so after reads or changePos it reports the cursor rather than the
	 * highest byte written.
	 */
	public int length() {
		return buffer.position();
	}

	private void ensureRemaining(int length) {
		if(buffer.remaining() >= length) {
			return;
		}
		expand(length);
	}

	/**
	 * Capacity 1024 at position 1000 with 100 more bytes needs 1100, so it doubles to 2048.
	 */
	private void expand(int length) {
		int curr = this.buffer.position();
		int required = curr + length;
		// a zero capacity would never grow by doubling
		int newCapacity = Math.max(this.buffer.capacity(), 1);
		while(newCapacity < required) {
			newCapacity *= 2;
		}
		// flip makes put copy only bytes 0 up to the position, so bytes past the position are not
		// carried over. The new buffer then continues from the same position.
		this.buffer.flip();
		ByteBuffer newbb = ByteBuffer.allocate(newCapacity);
		newbb.put(this.buffer);
		this.buffer = newbb;
	}

	public byte[] toBytes() {
		byte[] bytes = new byte[length()];
		// A duplicate lets the copy start at 0 without moving this buffer's own position.
		ByteBuffer dup = this.buffer.duplicate();
		dup.position(0);
		dup.get(bytes);
		return bytes;
	}

}
