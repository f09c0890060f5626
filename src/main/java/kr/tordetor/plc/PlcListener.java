package kr.tordetor.plc;

/**
 * Told of the first value of every block, then of each change, and of the connect.
 */
public interface PlcListener {
	void onBitChanged(BitBlock bit);

	void onWordChanged(WordBlock word);

	void onConnected(String id);
}
