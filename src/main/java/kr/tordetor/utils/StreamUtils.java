package kr.tordetor.utils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class StreamUtils {
	public static DataInput getDataInput(String string) {
		// Uses the platform default charset.
		byte buf[] = string.getBytes();
		return getDataInput(buf);
	}

	public static DataInput getDataInput(byte[] bs) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bs));
		return in;
	}
	
	/**
	 * Swallows every Exception, including a NullPointerException on null.
	 */
	public static void quietClose(Closeable closeable){
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only IOException is swallowed, so null still throws.
	 */
	public static void close(Closeable closeable){
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
