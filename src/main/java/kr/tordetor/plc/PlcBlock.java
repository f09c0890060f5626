package kr.tordetor.plc;

/**
 * 요청 단위의 PLC 메모리 블럭. address 는 워드주소, point 는 워드 수이다.
 */
public abstract class PlcBlock {
	private String name = "";
	private int address;
	private int point = 1;
	private String plcId = "";
	private PlcGroup plcGroup;
	private PlcBlock pre, next;
	private boolean changed;

	protected PlcBlock(String name, int address, int point) {
		this.name = name;
		this.address = address;
		this.point = point;
	}

	public String getName() { return name; }
	public int getAddress() { return address; }
	public int getPoint() { return point; }

	public String getPlcId() { return plcId; }
	public void setPlcId(String plcId) { this.plcId = plcId; }

	public PlcGroup getPlcGroup() { return plcGroup; }
	public void setPlcGroup(PlcGroup plcGroup) { this.plcGroup = plcGroup; }

	public PlcBlock getPre() { return pre; }
	public void setPre(PlcBlock pre) { this.pre = pre; }
	public PlcBlock getNext() { return next; }
	public void setNext(PlcBlock next) { this.next = next; }

	public boolean isChanged() { return changed; }
	public void setChanged(boolean changed) { this.changed = changed; }

	/**
	 * Gives a copy the plc id, group and changed flag of this block.
	 */
	protected <T extends PlcBlock> T copyState(T cp) {
		cp.setPlcId(plcId);
		cp.setPlcGroup(plcGroup);
		cp.setChanged(changed);
		return cp;
	}

	/**
	 * True for the last block of a group (its next is itself), or when the next block starts more
	 * than gapSize words after this one ends: the token then closes at this block.
	 */
	public boolean needNewToken(int gapSize) {
		if (next == null || next == this) return true;
		return next.getAddress() - (address + point) > gapSize;
	}
}
