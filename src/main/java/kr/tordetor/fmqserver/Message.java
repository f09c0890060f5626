/*
 * Wraps one raw message frame and caches the three names decoded from it. newInstance keeps the
 * given array as is and reads the names. newCopy copies the array first, so later kind or flag
 * changes touch only the copy. Kind and flags are read from and written to the bytes directly, so
 * every holder of the same array sees those changes.
 */
package kr.tordetor.fmqserver;

import kr.tordetor.Ftil;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.utils.BitUtils;

class Message {
    /**
     * Stays empty until a factory method replaces it.
     */
    private byte[] bytes = {};
    private String fromName, toName, reqName;
    private MQNode node;
    private boolean forward;

    private Message() {}

    void setForward(boolean forward) { this.forward = forward; }

    boolean isForward() { return forward; }

    MQNode getNode() { return node; }
    void setNode( MQNode node) { this.node = node; }

    String getFromName() { return fromName; }
    /**
     * trim drops every leading and trailing character up to U+0020, NUL included, so padding in
     * the fixed-width name fields does not survive.
     */
    void setFromName(String fromName) { this.fromName = fromName.trim(); }

    String getToName() { return toName; }
    void setToName(String toName) { this.toName = toName.trim(); }

    String getReqName() { return reqName; }
    void setReqName(String reqName) { this.reqName = reqName.trim(); }

    static Message newCopy( byte [] bb) { return newInstance( BitUtils.arraycopy( bb)); }

    // Requires at least 392 bytes; names are fixed 128-byte fields at offsets 8, 136 and 264
    static Message newInstance( byte [] bb) {
        Message msm = new Message();
        msm.bytes = bb;
        byte[] bs = new byte[128];
        System.arraycopy( bb,   8, bs, 0, 128);  msm.setFromName( Utils.decodeUtf8(bs));
        bs = new byte[128];
        System.arraycopy(bb, 136, bs, 0, 128);   msm.setToName( Utils.decodeUtf8(bs));
        bs = new byte[128];
        System.arraycopy(bb, 264, bs, 0, 128);   msm.setReqName( Utils.decodeUtf8(bs));
        return msm;
    }

    /**
     * Bit 0 of byte 2 marks queued and bit 1 marks balanced; the chg methods below only set these
     * bits and never clear them.
     */
    boolean aldyQueued() { return Ftil.bitMaskIsSet( getBytes()[IDX_FLAGS], 0); }
    boolean aldyBalanced() { return Ftil.bitMaskIsSet( getBytes()[IDX_FLAGS], 1); }

    void chgQueued() { Ftil.bitMaskSet( getBytes(), IDX_FLAGS, 0, true); }
    void chgBalanced() { Ftil.bitMaskSet( getBytes(), IDX_FLAGS, 1, true); }

    int getLength() { return getBytes().length; }

    byte[] getBytes() { return bytes; }

    /**
     * Writes byte 0 in place, so a message from newInstance also changes the caller's array.
     */
    void chgKind(MsgKind sys) { getBytes()[0] = sys.toByte(); }

    MsgKind getKind() { return MsgKind.fromByte(getBytes()[0]); }

    static final int IDX_FLAGS = 2;

    @Override
    public String toString() {
        return Ftil.fff("[%d,%s] %s > %s '%s'", getLength(), getKind(), getFromName(), getToName(), getReqName());
    }

}
