/*
 * Wraps strings or byte arrays as DataInput readers, and closes resources while discarding errors.
 */
package kr.tordetor.utils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class StreamUtils {
	/**
	 * Encodes with the platform default charset.
	 */
	public static DataInput getDataInput(String string) {
		return getDataInput(string.getBytes());
	}

	public static DataInput getDataInput(byte[] bs) {
		return new DataInputStream(new ByteArrayInputStream(bs));
	}
	
	/**
	 * Swallows any Exception, including a NullPointerException for a null argument, whereas close
	 * below only swallows IOException.
	 */
	public static void quietClose(Closeable closeable){
		try {
			closeable.close();
		} catch (Exception e) {
		}
	}
	
	public static void close(Closeable closeable){
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
