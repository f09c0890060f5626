/*
 * Tests PlcConnector and PlcGroup over the in-memory MemoryPlcConnector, whose readGroup is
 * wrapped here to count reads of bit groups. connect() adds a bit group B and a word group W,
 * polls every 20, and turns each listener callback into a text event in ev, which next(n) takes
 * with 5 seconds per event. Tests change memory with setWord and expect only changed blocks
 * reported, write through block names and read memory back, reconnect while polling, and check
 * token arrangement and the refused configurations.
 */
package kr.tordetor.plc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kr.tordetor.plc.stub.MemoryPlcConnector;
import kr.tordetor.utils.AssertException;

/**
 * PlcConnector and PlcGroup joined as the example joins them, over the stand-in PLC.
 */
class PlcTest {
	/**
	 * Counts reads of bit groups, used to prove only one polling cycle runs.
	 */
	final AtomicInteger bitReads = new AtomicInteger();
	final MemoryPlcConnector plc = new MemoryPlcConnector() {
		@Override
		protected synchronized void readGroup(PlcGroup readGroup) {
			if (readGroup.isBitType()) bitReads.incrementAndGet();
			super.readGroup(readGroup);
		}
	};
	final BlockingQueue<String> ev = new LinkedBlockingQueue<>();

	static PlcGroup group(String name, boolean bit, PlcBlock... blocks) {
		PlcGroup g = new PlcGroup() {};
		g.setName(name);
		g.setBitType(bit);
		for (PlcBlock b : blocks) g.addBlock(b);
		return g;
	}

	void connect() throws InterruptedException {
		plc.setPollingTime(20);
		// RUN is bit 0 and ALM bit 12 of word 10.
		plc.addGroup(group("B", true, new BitBlock("RUN", 10, 0), new BitBlock("ALM", 10, 12)));
		// CNT spans words 20-21, TMP is one signed word at 22 scaled by 10, and SPD is a float
		// over words 30-31.
		plc.addGroup(group("W", false, new WordBlock("CNT", 20, 2, WordFormat.N, 1), new WordBlock("TMP", 22, 1, WordFormat.SI, 10),
				new WordBlock("SPD", 30, 2, WordFormat.F, 1)));
		plc.setPlcListener(new PlcListener() {
			public void onBitChanged(BitBlock bit) { ev.add(bit.getName() + "=" + bit.isBitOn()); }
			public void onWordChanged(WordBlock word) { ev.add(word.getName() + "=" + word.getValue()); }
			public void onConnected(String id) { ev.add("connected " + id); }
		});
		plc.connect();
	}

	@AfterEach
	void stop() {
		// Only a connector that was connected is disconnected, so tests that never connect can
		// skip it.
		if (plc.isConnecting()) plc.disconnect();
	}

	List<String> next(int n) throws InterruptedException {
		String[] got = new String[n];
		for (int i = 0; i < n; i++) assertNotNull(got[i] = ev.poll(5, TimeUnit.SECONDS), "event " + i);
		return List.of(got);
	}

	@Test
	void firstValuesThenOnlyChanges() throws Exception {
		connect();
		// The first poll reports every block once with its zero value, words before bits and each
		// group in address order.
		assertEquals(List.of("connected PLC001", "CNT=0", "TMP=0", "SPD=0.0", "RUN=false", "ALM=false"), next(6));
		// setWord keeps 16 bits, so -125 is stored as 65411 and read back as signed -125, which
		// divided by 10 gives -12.5.
		plc.setWord(22, -125);
		// 70000 is split as low word 4464 at 20 and high word 1 at 21.
		plc.setWord(20, 70000 & 0xffff);
		plc.setWord(21, 70000 >> 16);
		plc.setWord(10, 1 << 12);
		assertEquals(List.of("CNT=70000", "TMP=-12.5", "ALM=true"), next(3));
		// Values that did not change produce no further events.
		Thread.sleep(100);
		assertTrue(ev.isEmpty(), ev.toString());
	}

	@Test
	void writesReachMemoryScaledAndReadBack() throws Exception {
		connect();
		next(6);
		// Scaling is undone on write: 36.6 is stored as 366.
		plc.writeWord("TMP", "36.6");
		plc.writeWord("SPD", "1.5");
		plc.writeBit("RUN", true);
		assertEquals(List.of("TMP=36.6", "SPD=1.5", "RUN=true"), next(3));
		assertEquals(366, plc.getWord(22));
		// The low half of the float's bits goes to the lower address.
		assertEquals(Float.floatToIntBits(1.5f) & 0xffff, plc.getWord(30));
		assertEquals(1, plc.getWord(10));
		assertTrue(plc.readBit("RUN").isBitOn());
		assertEquals("36.6", plc.readWord("TMP").getValue());
		assertThrows(AssertException.class, () -> plc.readWord("NONE"));
		assertThrows(NumberFormatException.class, () -> plc.writeWord("TMP", "hot"));
	}

	/**
	 * Disconnecting and connecting again must keep the same arranged tokens, and repeated onContd
	 * calls must not start extra polling loops.
	 */
	@Test
	void reconnectsKeepOnePollCycleOverTheSameTokens() throws Exception {
		connect();
		next(6);
		String tokens = plc.getGroups().get("W").getTokens().toString();
		plc.disconnect();
		plc.connect();
		assertEquals("connected PLC001", next(1).get(0));
		assertEquals(tokens, plc.getGroups().get("W").getTokens().toString());
		// transport drops and comes back while polling
		for (int i = 0; i < 4; i++) plc.onContd();
		next(4);
		bitReads.set(0);
		long t0 = System.nanoTime();
		Thread.sleep(400);
		int reads = bitReads.get();
		long ms = (System.nanoTime() - t0) / 1_000_000;
		// one cycle reads the bit group at most once every 20 ms
		assertTrue(reads <= ms / 20 + 1, "reads " + reads + " in " + ms + " ms");
	}

	@Test
	void arrangeSplitsTokensAtGapAndOrdersBits() {
		PlcGroup w = group("W", false, new WordBlock("C", 120, 4, WordFormat.N, 1), new WordBlock("A", 100, 2, WordFormat.N, 1),
				new WordBlock("D", 125, 1, WordFormat.N, 1), new WordBlock("E", 200, 1, WordFormat.N, 1));
		// A spans 100-101, C 120-123 and D 125, so the 18 unused words 102-119 do not split A from
		// C; the token runs 100 to 125, length 26. E at 200 is far past it and gets its own token.
		w.setGapSize(18);
		w.arrange();
		assertEquals("[Token address:100 length:26, Token address:200 length:1]", w.getTokens().toString());
		PlcGroup b = group("B", true, new BitBlock("Y", 5, 3), new BitBlock("X", 5, 1), new BitBlock("Z", 4, 15));
		b.arrange();
		// Bits are ordered by word, then bit index: Z at 4.15, then X at 5.1 and Y at 5.3; one
		// token covers words 4 and 5.
		assertEquals(List.of("Z", "X", "Y"), b.getOrders().stream().map(PlcBlock::getName).toList());
		assertEquals("[Token address:4 length:2]", b.getTokens().toString());
	}

	@Test
	void duplicatesAndEmptyGroupsAreRefused() {
		PlcGroup g = group("G", true, new BitBlock("X", 1, 0));
		// A second block named X in the same group is refused.
		assertThrows(AssertException.class, () -> g.addBlock(new BitBlock("X", 2, 0)));
		plc.addGroup(g);
		// A second group named G on the same connector is refused.
		assertThrows(AssertException.class, () -> plc.addGroup(group("G", false)));
		MemoryPlcConnector other = new MemoryPlcConnector();
		other.addGroup(group("EMPTY", false));
		other.setPlcListener(new PlcListener() {
			public void onBitChanged(BitBlock bit) { }
			public void onWordChanged(WordBlock word) { }
			public void onConnected(String id) { }
		});
		// Connecting with a group that has no blocks throws IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, other::connect);
	}
}
