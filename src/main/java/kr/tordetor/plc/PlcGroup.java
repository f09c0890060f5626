package kr.tordetor.plc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kr.tordetor.utils.Assert;

/**
 * 요청정보의 구성을 결정하는 추상클래스이다. {@link PlcBlock}을 합쳐서 한번에 PLC메모리의 여러개의 데이터 블럭을 기기에 폴링하는
 * {@link PlcToken}으로 그룹화 해준다.
 * 
 */
public abstract class PlcGroup {

	/**
	 * Stores the result of copy(), not the caller's instance.
	 */
	private Map<String, PlcBlock> addBlocks = new HashMap<String, PlcBlock>();
	private List<PlcBlock> orders = new CopyOnWriteArrayList<PlcBlock>();
	private List<PlcToken> tokens = new ArrayList<PlcToken>();
	private String name = "";
	private boolean bitType = false;
	private boolean firstChanged = true;

	private int gapSize = 200;

	public Map<String, PlcBlock> getAddedBlocks() {
		return addBlocks;
	}

	/**
	 * {@link PlcToken}을 생성하기 위해 기준이 되는 요청 블럭간의 거리로 큰수이면 더한쪽의 기기메모리를 하나의
	 * {@link PlcToken}으로 엮지만 작은수이면 떨어진 기기메모리 영역을 별도의 {@link PlcToken}을 생성하여 분리한다.
	 * 
	 * @return gapSize
	 */
	public int getGapSize() {
		return gapSize;
	}

	public void setGapSize(int gapSize) {
		this.gapSize = gapSize;
	}

	/**
	 * 요청하는 메모리 주소 순으로 정렬된 블럭셋<br>
	 * 단, 비트블럭셋은 메모리주소+비트주소 순으로 정렬된다.
	 * 
	 * @return 블럭셋
	 */
	public List<PlcBlock> getOrders() {
		return orders;
	}

	public List<PlcToken> getTokens() {
		return tokens;
	}

	public boolean isFirstChanged() {
		return firstChanged;
	}

	public void setFirstChanged(boolean firstChanged) {
		this.firstChanged = firstChanged;
	}

	public boolean isBitType() {
		return bitType;
	}

	public void setBitType(boolean bitType) {
		this.bitType = bitType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addBlock(PlcBlock plcBlock) {
		Assert.isTrue(!addBlocks.containsKey(plcBlock.getName()),
				String.format("Duplicate block name %s", plcBlock.getName()));
		if (plcBlock instanceof BitBlock bit) {
			addBlocks.put(plcBlock.getName(), bit.copy());
		} else {
			addBlocks.put(plcBlock.getName(), ((WordBlock) plcBlock).copy());
		}
	}

	public void arrange() {
		if (isBitType()) {
			List<BitBlock> ords = addBlocks.values().stream().map(BitBlock.class::cast)
					.sorted(Comparator.comparing(BitBlock::getAddress).thenComparing(BitBlock::getBitIndex))
					.collect(Collectors.toList());
			orders = new CopyOnWriteArrayList<PlcBlock>(ords);
		} else {
			List<WordBlock> ords = addBlocks.values().stream().map(WordBlock.class::cast)
					.sorted(Comparator.comparing(PlcBlock::getAddress).thenComparing(PlcBlock::getPoint))
					.collect(Collectors.toList());
			orders = new CopyOnWriteArrayList<PlcBlock>(ords);
		}

		for (int i = 0; i < getOrders().size(); i++) {
			PlcBlock blk = getOrders().get(i);
			// The first block's pre and the last block's next point to the block itself, so
			// neither is ever null.
			blk.setPre(i == 0 ? blk : getOrders().get(i - 1));
			blk.setNext(i == getOrders().size() - 1 ? blk : getOrders().get(i + 1));
		}

		// An empty group throws here, so every group needs at least one block before connect.
		int tokAddr = getOrders().get(0).getAddress();
		// A second arrange, as at a reconnect, builds the tokens anew.
		tokens.clear();
		for (PlcBlock block : getOrders()) {
			if (!block.needNewToken(getGapSize()))
				continue;

			// A token runs from tokAddr to the end of this block. For example, tokAddr 100 with a
			// block at 120 and point 4 gives PlcToken(100, 24). The next token starts at the
			// following block's address.
			tokens.add(new PlcToken(tokAddr, block.getAddress() + block.getPoint() - tokAddr));
			tokAddr = block.getNext().getAddress();
		}
		// Each ordered block gets a back reference to this group.
		getOrders().forEach(x -> x.setPlcGroup(this));
	}

	@Override
	public String toString() {
		return String.format("Group %s bitType:%s blockCount:%d", getName(), isBitType(), getAddedBlocks().size());
	}

}
