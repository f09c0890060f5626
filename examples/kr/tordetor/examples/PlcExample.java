/*
 * Builds an in-memory PLC with a bit group and a word group, polls it every 100 ms and prints the
 * listener's reports as memory changes. Groups and listener are registered before connect. Each
 * sleep gives polling time to see a step before the next one. The middle step changes memory
 * directly with setWord. The last step writes through named blocks and reads them back.
 */
package kr.tordetor.examples;

import kr.tordetor.plc.BitBlock;
import kr.tordetor.plc.PlcGroup;
import kr.tordetor.plc.PlcListener;
import kr.tordetor.plc.WordBlock;
import kr.tordetor.plc.WordFormat;
import kr.tordetor.plc.stub.MemoryPlcConnector;

/**
 * PLC example over the stand-in PLC (an in-memory word array): a bit group and a word group, the
 * first values and the changes printed, writes read back, disconnect.
 */
public class PlcExample {

	public static void main(String[] args) throws Exception {
		MemoryPlcConnector plc = new MemoryPlcConnector();
		plc.setId("PLC001");
		plc.setPollingTime(100);

		PlcGroup bits = new PlcGroup() {};
		bits.setName("BITS");
		bits.setBitType(true);
		bits.addBlock(new BitBlock("RUN", 100, 0));
		bits.addBlock(new BitBlock("ALARM", 100, 9));
		plc.addGroup(bits);

		PlcGroup words = new PlcGroup() {};
		words.setName("WORDS");
		words.addBlock(new WordBlock("COUNT", 200, 2, WordFormat.N, 1));
		words.addBlock(new WordBlock("TEMP", 202, 1, WordFormat.SI, 10));
		words.addBlock(new WordBlock("SPEED", 500, 2, WordFormat.F, 1));
		plc.addGroup(words);

		plc.setPlcListener(new PlcListener() {
			public void onBitChanged(BitBlock bit) { System.out.println("bit  " + bit); }
			public void onWordChanged(WordBlock word) { System.out.println("word " + word); }
			public void onConnected(String id) { System.out.println("connected " + id); }
		});
		plc.connect();
		Thread.sleep(500);

		System.out.println("-- the PLC's memory changes: RUN on, COUNT 70000, TEMP -12.5");
		// Word 100 set to 1 turns on bit 0, the bit RUN is mapped to.
		plc.setWord(100, 0x0001);
		// 70000 does not fit one word, so it is split over COUNT's two words: low 70000 & 0xffff =
		// 4464 at 200 and high 1 at 201.
		plc.setWord(200, 70000 & 0xffff);
		plc.setWord(201, 70000 >> 16);
		// TEMP has ratio 10, so raw -125 reads back as -12.5.
		plc.setWord(202, -125);
		Thread.sleep(500);

		System.out.println("-- writeBit ALARM on, writeWord TEMP 36.6 (ratio 10), SPEED 1.5");
		plc.writeBit("ALARM", true);
		plc.writeWord("TEMP", "36.6");
		plc.writeWord("SPEED", "1.5");
		Thread.sleep(500);
		System.out.println("readBit ALARM " + plc.readBit("ALARM").isBitOn() + ", readWord TEMP " + plc.readWord("TEMP").getValue()
				+ " (raw " + plc.getWord(202) + "), readWord SPEED " + plc.readWord("SPEED").getValue());

		plc.disconnect();
		System.out.println("disconnected");
	}
}
