/*
 * Converts primitives to and from big-endian byte arrays, most significant byte first, and
 * reorders bytes. Readers check the array length through Assert, mask each byte with 0xff to drop
 * sign extension and shift it into place; writers take bytes out with the private intN and longN
 * helpers. Floats and doubles travel as their IEEE bit patterns through the int and long forms.
 */
package kr.tordetor.utils;

public class BitUtils {

	/**
	 * Reverses each pair of bytes in place and returns the same array, so {1,2,3,4} becomes
	 * {2,1,4,3}. Length must be even; an odd length makes the last copy throw
	 * IndexOutOfBoundsException.
	 */
	public static byte[] middle2(byte... bs) {
		for (int i = 0; i < bs.length; i += 2) {
			reverse2(bs, i, 2);
		}
		return bs;
	}

	private static void reverse2(byte[] bs, int index, int length) {
		byte[] cp = new byte[length];
		System.arraycopy(bs, index, cp, 0, length);
		System.arraycopy(reverse(cp), 0, bs, index, length);
	}

	/**
	 * longN and intN return byte N counting from the least significant; the cast keeps the low 8
	 * bits, so long7(0x0102030405060708L) is 0x01.
	 */
	private static final byte long7(long l) {
		return ((byte) ((l) >>> 56));
	}

	private static final byte long6(long l) {
		return ((byte) ((l) >>> 48));
	}

	private static final byte long5(long l) {
		return ((byte) ((l) >>> 40));
	}

	private static final byte long4(long l) {
		return ((byte) ((l) >>> 32));
	}

	private static final byte long3(long l) {
		return ((byte) ((l) >>> 24));
	}

	private static final byte long2(long l) {
		return ((byte) ((l) >>> 16));
	}

	private static final byte long1(long l) {
		return ((byte) ((l) >>> 8));
	}

	private static final byte long0(long l) {
		return ((byte) ((l) >>> 0));
	}

	private static final byte int3(int i) {
		return ((byte) ((i) >>> 24));
	}

	private static final byte int2(int i) {
		return ((byte) ((i) >>> 16));
	}

	private static final byte int1(int i) {
		return ((byte) ((i) >>> 8));
	}

	private static final byte int0(int i) {
		return ((byte) ((i) >>> 0));
	}

	/**
	 * 배열 복사하기
	 */
	public static byte[] arraycopy(byte[] src) {
		int length = src.length;
		byte[] dest = new byte[length];
		System.arraycopy(src, 0, dest, 0, length);
		return dest;
	}

	// 2바이트 순서 뒤집기
	private static short swap(short x) {
		// The low byte moves up and the high byte moves down; the 0xFF mask drops the sign bits
		// that >> copies in. 0x1234 becomes 0x3412.
		return (short) ((x << 8) | ((x >> 8) & 0xFF));
	}

	public static int swap(int x) {
		// Swaps each half and exchanges them; the 0xFFFF mask stops the sign-extended short from
		// overwriting the high half. 0x11223344 becomes 0x44332211.
		return (swap((short) x) << 16) | (swap((short) (x >> 16)) & 0xFFFF);
	}

	public static long swap(long x) {
		return ((long) swap((int) x) << 32) | (swap((int) (x >> 32)) & 0xFFFFFFFFL);
	}

	public static boolean getBoolean(byte b) {
		return (b != 0);
	}

	public static byte putBoolean(boolean bool) {
		return (bool ? (byte) 1 : (byte) 0);
	}

	public static char getChar(byte[] bs) {
		Assert.isTrue(2 == bs.length, "Only support 2 bytes");
		// Masking turns a byte such as -1 into 255 before shifting.
		int high = bs[0] & 0xff;
		int low = bs[1] & 0xff;
		return (char) ((high << 8) | (low << 0));
	}

	public static byte[] putChar(char c) {
		byte bs[] = new byte[2];
		bs[0] = (byte) (c >>> 8);
		bs[1] = (byte) (c >>> 0);
		return bs;
	}

	/**
	 * Same bytes as getShort but read unsigned: {0xFF,0xFF} gives 65535 here and -1 from getShort.
	 */
	public static int getUshort(byte[] bs) {
		Assert.isTrue(2 == bs.length, "Only support 2 bytes");
		int high = bs[0] & 0xff;
		int low = bs[1] & 0xff;
		return ((high << 8) | (low << 0));
	}

	public static byte[] putUshort(int i) {
		Assert.isTrue(i < 65536 && i > -1, "Only support 0~65535");
		byte bs[] = new byte[2];
		bs[0] = int1(i);
		bs[1] = int0(i);
		return bs;
	}

	public static short getShort(byte[] bs) {
		Assert.isTrue(2 == bs.length, "Only support 2 bytes");
		int high = bs[0] & 0xff;
		int low = bs[1] & 0xff;
		return (short) ((high << 8) | (low << 0));
	}

	public static byte[] putShort(int i) {
		// Checked before the cast, which would otherwise wrap, for example 40000 to -25536.
		Assert.isTrue(i >= Short.MIN_VALUE && i <= Short.MAX_VALUE, "Only support -32768~32767");
		return putShort((short) i);
	}

	public static byte[] putShort(short s) {
		byte bs[] = new byte[2];
		bs[0] = (byte) (s >>> 8);
		bs[1] = (byte) (s >>> 0);
		return bs;
	}

	public static int getInt(byte[] bs) {
		Assert.isTrue(4 == bs.length, "Only support 4 bytes");
		int b0 = bs[0] & 0xff;
		int b1 = bs[1] & 0xff;
		int b2 = bs[2] & 0xff;
		int b3 = bs[3] & 0xff;
		return ((b0 << 24) | (b1 << 16) | (b2 << 8) | (b3 << 0));

	}

	public static byte[] putInt(int i) {
		byte bs[] = new byte[4];
		bs[0] = int3(i);
		bs[1] = int2(i);
		bs[2] = int1(i);
		bs[3] = int0(i);
		return bs;
	}

	public static long getLong(byte[] bs) {
		Assert.isTrue(8 == bs.length, "Only support 8 bytes");
		// Masking with 0xffL makes each byte a long first; shifting an int by 56 would shift by
		// only 24, since int shifts use the low five bits of the distance.
		long b0 = bs[0] & 0xffL;
		long b1 = bs[1] & 0xffL;
		long b2 = bs[2] & 0xffL;
		long b3 = bs[3] & 0xffL;
		long b4 = bs[4] & 0xffL;
		long b5 = bs[5] & 0xffL;
		long b6 = bs[6] & 0xffL;
		long b7 = bs[7] & 0xffL;
		return ((b0 << 56) | (b1 << 48) | (b2 << 40) | (b3 << 32) | (b4 << 24) | (b5 << 16) | (b6 << 8) | (b7 << 0));
	}

	public static byte[] putLong(long l) {
		byte bs[] = new byte[8];
		bs[0] = long7(l);
		bs[1] = long6(l);
		bs[2] = long5(l);
		bs[3] = long4(l);
		bs[4] = long3(l);
		bs[5] = long2(l);
		bs[6] = long1(l);
		bs[7] = long0(l);
		return bs;
	}

	public static float getFloat(byte[] bs) {
		return Float.intBitsToFloat(getInt(bs));
	}

	public static byte[] putFloat(float f) {
		return putInt(Float.floatToIntBits(f));
	}

	public static double getDouble(byte[] bs) {
		return Double.longBitsToDouble(getLong(bs));
	}

	public static byte[] putDouble(double d) {
		return putLong(Double.doubleToLongBits(d));
	}

	/**
	 * Returns a new array; the input is left unchanged.
	 */
	public static byte[] reverse(byte... bs) {
		byte[] bb = new byte[bs.length];
		for (int i = 0; i < bb.length; i++) {
			bb[bb.length - 1 - i] = bs[i];
		}
		return bb;
	}
}
