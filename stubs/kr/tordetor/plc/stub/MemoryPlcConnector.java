package kr.tordetor.plc.stub;

import kr.tordetor.plc.BitBlock;
import kr.tordetor.plc.PlcBlock;
import kr.tordetor.plc.PlcConnector;
import kr.tordetor.plc.PlcGroup;
import kr.tordetor.plc.PlcToken;
import kr.tordetor.plc.WordBlock;

/**
 * STAND-IN PLC: not a device protocol. A PlcConnector over an in-memory array of 65536 words, for
 * the examples and tests where no PLC is at hand. It is "connected" as soon as connect is called;
 * reads copy each token's words from memory into the group's blocks and mark the changed ones;
 * writes go into memory. setWord and getWord change and show the memory as the device would.
 */
public class MemoryPlcConnector extends PlcConnector {
	private final int[] memory = new int[65536];
	private volatile boolean connected;

	@Override
	public boolean connect() {
		boolean r = super.connect();
		connected = true;
		onContd();
		return r;
	}

	@Override
	public boolean disconnect() {
		connected = false;
		return super.disconnect();
	}

	@Override
	protected boolean wasConnected() {
		return connected;
	}

	public synchronized void setWord(int address, int value) {
		memory[address] = value & 0xffff;
	}

	public synchronized int getWord(int address) {
		return memory[address];
	}

	@Override
	protected synchronized void readGroup(PlcGroup readGroup) {
		for (PlcToken tok : readGroup.getTokens()) {
			for (PlcBlock blk : readGroup.getOrders()) {
				if (blk.getAddress() < tok.getAddress() || blk.getAddress() >= tok.getAddress() + tok.getLength()) continue;
				if (blk instanceof BitBlock bit) {
					int word = memory[bit.getAddress()];
					int b = bit.getBitIndex() < 8 ? word : word >> 8;
					boolean on = (b & ONs[bit.getBitIndex()]) != 0;
					if (on != bit.isBitOn()) {
						bit.setBitOn(on);
						bit.setChanged(true);
					}
				} else {
					WordBlock wd = (WordBlock) blk;
					WordBlock read = wd.copy();
					int[] ws = new int[wd.getPoint()];
					System.arraycopy(memory, wd.getAddress(), ws, 0, ws.length);
					read.fromWords(ws);
					if (!read.getOrgValue().equals(wd.getOrgValue())) {
						wd.setOrgValue(read.getOrgValue());
						wd.setChanged(true);
					}
				}
			}
		}
	}

	@Override
	protected synchronized void writeBit(BitBlock writeBits) {
		int mask = 1 << writeBits.getBitIndex();
		int a = writeBits.getAddress();
		memory[a] = writeBits.isBitOn() ? memory[a] | mask : memory[a] & ~mask;
	}

	@Override
	protected synchronized void writeWord(WordBlock writeWords) {
		int[] ws = writeWords.toWords();
		System.arraycopy(ws, 0, memory, writeWords.getAddress(), ws.length);
	}
}
