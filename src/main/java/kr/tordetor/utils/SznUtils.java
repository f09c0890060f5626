/*
 * Turns objects into bytes and back with Java serialization, all in memory, rethrowing IOException
 * and ClassNotFoundException as IllegalStateException.
 */
package kr.tordetor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from bytes.
 */
public class SznUtils {

	public static byte[] serialize(Serializable sz) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
			oo.writeObject(sz);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Taken only after try-with-resources has closed the object stream, which flushes its
		// buffered bytes into bo.
		return bo.toByteArray();
	}

	public static Object deserialize(byte[] bs) {
		try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(bs))) {
			return oi.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
