/*
 * GZIP-compresses and expands whole byte arrays in memory, rethrowing IOException as
 * IllegalStateException.
 */
package kr.tordetor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ZipUtils {

	public static byte[] gzip(byte[] bs) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (GZIPOutputStream go = new GZIPOutputStream(bo)) {
			go.write(bs);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Taken after close, which finishes the deflater and writes the gzip trailer; earlier
		// bytes would be incomplete.
		return bo.toByteArray();
	}

	public static byte[] ungzip(byte[] bs) {
		try (GZIPInputStream gi = new GZIPInputStream(new ByteArrayInputStream(bs))) {
			return gi.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
