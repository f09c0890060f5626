/*
 * Reads the header of a raw message frame: byte 0 holds the kind, byte 2 holds flags, and three
 * 128-byte UTF-8 name fields start at offsets 8, 136 and 264. Names are decoded and trimmed once
 * at construction. Kind and flag changes write straight into the wrapped array, while node and
 * forward live only in this object.
 */
package kr.tordetor.fmqserver;

import java.nio.charset.StandardCharsets;

import kr.tordetor.Ftil;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.utils.BitUtils;

class FmqFrame {
    private byte[] bytes = new byte[0];
    private String fromName, toName, reqName;
    private MQNode node;
    private boolean forward; // is forward cluster?

    static final int IDX_FLAGS = 2;

    /**
     * The array must hold at least 392 bytes (264 + 128), or decoding the request name throws.
     */
    FmqFrame(byte[] bytes) {
        this.bytes = bytes;
        decodeNames();
    }

    private void decodeNames() {
        setFromName(decodeName(8));
        setToName(decodeName(136));
        setReqName(decodeName(264));
    }

    private String decodeName(int offset) {
        return new String(bytes, offset, 128, StandardCharsets.UTF_8);
    }

    /** no need store, just for cluster. */
    void setForward(boolean forward) {
        this.forward = forward;
    }

    /** for cluster senario. */
    boolean isForward() {
        return forward;
    }

    MQNode getNode() {
        return node;
    }

    void setNode(MQNode node) {
        this.node = node;
    }

    String getFromName() {
        return fromName;
    }

    void setFromName(String fromName) {
        // trim drops the NUL padding and spaces from the fixed-width field; these setters update
        // only the field, never the bytes.
        this.fromName = fromName.trim();
    }

    String getToName() {
        return toName;
    }

    void setToName(String toName) {
        this.toName = toName.trim();
    }

    String getReqName() {
        return reqName;
    }

    void setReqName(String reqName) {
        this.reqName = reqName.trim();
    }

    FmqFrame copy() {
        // The copy decodes its names again from the duplicated array, so node, forward and names
        // set later are not carried over.
        return new FmqFrame(BitUtils.arraycopy(bytes));
    }

    boolean aldyQueued() {
        return Ftil.bitMaskIsSet(getBytes()[IDX_FLAGS], 0);
    }

    boolean aldyBalanced() {
        return Ftil.bitMaskIsSet(getBytes()[IDX_FLAGS], 1);
    }

    void chgQueued() {
        Ftil.bitMaskSet(getBytes(), IDX_FLAGS, 0, true);
    }

    void chgBalanced() {
        Ftil.bitMaskSet(getBytes(), IDX_FLAGS, 1, true);
    }

    int getLength() {
        return getBytes().length;
    }

    byte[] getBytes() {
        return bytes;
    }

    void chgKind(MsgKind sys) {
        getBytes()[0] = sys.toByte();
    }

    MsgKind getKind() {
        return MsgKind.fromByte(getBytes()[0]);
    }

    @Override
    public String toString() {
        return "[%d,%s] %s > %s '%s'".formatted(getLength(), getKind(), getFromName(), getToName(), getReqName());
    }
}
