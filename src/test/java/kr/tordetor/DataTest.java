/*
 * Checks the data helpers: a rolling log file appender, BitUtils byte conversions, MemoryBuffer
 * and MinaBuffer growing and reading back, JDOM XPath, JSON round trips, text and number parsing,
 * date formatting from two threads, and the field-based toString of Fojo.
 */
package kr.tordetor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInput;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kr.tordetor.logging.LogUtils;
import kr.tordetor.logging.LogbackFile;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Array;
import kr.tordetor.utils.BitUtils;
import kr.tordetor.utils.DateUtils;
import kr.tordetor.utils.JdomUtils;
import kr.tordetor.utils.JsonUtils;
import kr.tordetor.utils.JvmUtils;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.MinaBuffer;
import kr.tordetor.utils.NumUtils;
import kr.tordetor.utils.StreamUtils;

class DataTest {

	@Test
	void rollingFileHoldsLoggedLine(@TempDir Path dir) throws Exception {
		LogbackFile lf = new LogbackFile();
		lf.setName("filetest");
		lf.setLoggerName("kr.tordetor.filetest");
		// The day goes into the file name through %d, so after one line the temp directory is
		// expected to hold exactly one file.
		lf.setFileNamePattern(dir.resolve("app.%d{yyyy-MM-dd}.log").toString());
		LogUtils.addFileAppender(lf);
		Logger.getLogger("kr.tordetor.filetest").w("line %s of %d", "one", 1);
		List<Path> files = Files.list(dir).toList();
		assertEquals(1, files.size());
		assertTrue(Files.readString(files.get(0)).contains("line one of 1"));
	}

	@Test
	void bitUtilsRoundTrips() {
		assertEquals(-2, BitUtils.getShort(BitUtils.putShort(-2)));
		assertEquals(0xfffe, BitUtils.getUshort(BitUtils.putUshort(0xfffe)));
		assertEquals(0x12345678, BitUtils.getInt(BitUtils.putInt(0x12345678)));
		assertEquals(-5L, BitUtils.getLong(BitUtils.putLong(-5L)));
		assertEquals(1.5f, BitUtils.getFloat(BitUtils.putFloat(1.5f)));
		assertEquals(-2.25, BitUtils.getDouble(BitUtils.putDouble(-2.25)));
		// putInt is big-endian: 0x102 becomes 0, 0, 1, 2.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, BitUtils.putInt(0x102));
		assertArrayEquals(new byte[] { 2, 1 }, BitUtils.reverse((byte) 1, (byte) 2));
		// 2 is binary 10, so bit 1 is the one set.
		assertTrue(Ftil.bitMaskIsSet((byte) 2, 1));
		byte[] bs = new byte[3];
		Ftil.bitMaskSet(bs, 2, 0, true);
		assertEquals(1, bs[2]);
	}

	@Test
	void buffersGrowAndReadBack() {
		// Starts at capacity 2, so the appends must grow it; 4 + 2 + 4 bytes make length 10.
		MemoryBuffer mb = new MemoryBuffer(2);
		mb.appendBeInt(0x01020304);
		// Little-endian: 0x0506 is stored as 06 05, as the hex check shows.
		mb.appendLeShort(0x0506);
		// Pads "ab" to width 4 with spaces, which readAscii returns as "ab  ".
		mb.appendAscii(4, "ab");
		assertEquals(10, mb.length());
		assertEquals("0102030406056162", mb.toHex().substring(0, 16));
		// Rewinds to the start so the values are read back in the order written.
		mb.changePos(0);
		assertEquals(0x01020304, mb.readBeInt());
		assertEquals(0x0506, mb.readLeShort());
		assertEquals("ab  ", mb.readAscii(4));
		MinaBuffer mn = new MinaBuffer(2);
		// Set before writing, so int 1 is stored as 01 00 00 00.
		mn.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		mn.appendInt(1);
		mn.appendAscii(3, "xyz");
		assertEquals("01000000", mn.toHex().substring(0, 8));
		mn.zeroPos();
		assertEquals(1, mn.readInt());
		assertEquals("xyz", mn.readAscii(3));
		MinaBuffer le = new MinaBuffer();
		le.appendLeUshort(0x0708);
		assertEquals("0807", le.toHex().substring(0, 4));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Array.append(new byte[] { 1 }, new byte[] { 2 }, new byte[] { 3 }));
	}

	@Test
	void xmlJsonAndText() throws Exception {
		Document doc = JdomUtils.loadText("<a><b n='1'>x</b><b n='2'>y</b></a>");
		List<Element> bs = JdomUtils.getXPathList(doc, "//b[@n='2']");
		assertEquals("y", bs.get(0).getText());
		assertTrue(JdomUtils.toStringIndentless(doc).contains("<b n=\"1\">x</b>"));
		// An unclosed element is expected to surface as AssertException.
		assertThrows(kr.tordetor.utils.AssertException.class, () -> JdomUtils.quietLoadText("<a>"));
		// Round trip through JSON text; the number comes back as Integer 3.
		Map<String, Object> m = JsonUtils.fromJsonString(JsonUtils.toJsonString(Map.of("k", "v", "n", 3)));
		assertEquals("v", m.get("k"));
		assertEquals(3, m.get("n"));
		assertEquals(42, Ftil.toInt(" 42 "));
		// Unparseable text gives 0 instead of an exception.
		assertEquals(0, Ftil.toInt("x"));
		assertEquals("abc", Ftil.removeR("abcde", 2));
		assertTrue(NumUtils.rangeCheck("5", 5, 6));
		assertFalse(NumUtils.rangeCheck(7, 5, 6));
		// Noon UTC on the epoch day, so the date stays 1970-01-01 for zones up to 12 hours behind
		// and less than 12 hours ahead of UTC.
		assertEquals("1970-01-01", DateUtils.getTime("yyyy-MM-dd", new java.util.Date(12 * 3600_000L)));
		// two threads formatting at once each get their own date back
		java.util.concurrent.Callable<Boolean> fmt = () -> {
			for (int i = 0; i < 20000; i++) {
				// Spreads instants over 3000 days plus i ms, so the two threads format many
				// different instants at the same time.
				long ms = 86_400_000L * (i % 3000) + i;
				if (!DateUtils.getTime(ms).equals(DateUtils.getTime(DateUtils.DEFAULTFORMAT, new java.util.Date(ms)))) return false;
			}
			return true;
		};
		var pool = java.util.concurrent.Executors.newFixedThreadPool(2);
		try {
			for (var f : pool.invokeAll(List.of(fmt, fmt))) assertTrue(f.get());
		} finally {
			pool.shutdown();
		}
		assertTrue(JvmUtils.memTotal() >= JvmUtils.memUse());
		// Bytes 0, 7 read as a big-endian short give 7.
		DataInput di = StreamUtils.getDataInput(new byte[] { 0, 7 });
		assertEquals(7, di.readShort());
	}

	static class Pt extends Fojo {
		private static final long serialVersionUID = 1L;
		/**
		 * Fields declared only in this subclass must still show up in Fojo's toString as x=3 and
		 * y=q.
		 */
		int x = 3;
		String y = "q";
	}

	@Test
	void fojoShowsFields() {
		String s = new Pt().toString();
		assertTrue(s.contains("x=3") && s.contains("y=q"), s);
	}
}
