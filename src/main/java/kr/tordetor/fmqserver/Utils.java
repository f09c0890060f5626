/*
 * Static helpers shared by the server: system property names and defaults for the port and forward
 * address, timing and size constants, and builders for length-prefixed frames and node frames. It
 * also holds small conversions for names, dates, receive-mode lists and averages.
 */
package kr.tordetor.fmqserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kr.tordetor.Ftil;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.utils.DateUtils;
import kr.tordetor.utils.MinaBuffer;
import kr.tordetor.utils.NumUtils;

class Utils {
    static final String FMQ_PORT = "fmqserver.port";
    static final String FMQ_FORWARD = "fmqserver.forward";
    static final String FMQ_NETWORK = "fmqserver.network";

    static final int _1SEC = 1000, _5SEC = 5000, _10SEC = 10000;
    static final int _1MIN = 60 * 1000;
    static final int _1MB = 1024 * 1024;

    /**
     * The int prefix counts only the payload, not itself. For example, a 36-byte key plus a
     * 392-byte message gives 428, the smallest size the cluster reader accepts.
     */
    static byte[] makeLengthAppend(byte[]... bs) {
        int length = Arrays.stream(bs).mapToInt(x -> x.length).sum();
        MinaBuffer mb = new MinaBuffer();
        mb.appendInt(length);
        for (byte[] iter : bs) {
            mb.append(iter);
        }
        return mb.toBytes();
    }

//  kind(1) || node mode(1) || reserved(6) || fromName(128) || fromName(128) || reqName(128)
    static MinaBuffer makeNodeMinaBuffer(MQNode node) {
        MinaBuffer mb = new MinaBuffer(128 * 3);
        // Byte 0 is DATA's code and byte 1 is the receive mode that the active-state handlers read
        // back. The from name fills both name fields at offsets 8 and 136, and the request name at
        // 264 is empty, matching Message.newInstance.
        mb.append((byte) 0);
        mb.append(node.getMode().toByte());
        mb.append(new byte[6]);
        mb.appendAscii(128, node.getFromName());
        mb.appendAscii(128, node.getFromName());
        mb.appendAscii(128, "");
        return mb;
    }

    static String removeR1(String str) {
        return Ftil.removeR(str, 1);
    }

    static int argPortNo() {
        // Falls back to 7542 when the property is not set.
        return Ftil.toInt(System.getProperty(FMQ_PORT, "7542"));
    }

    static String argClusterIp() {
        // Empty when no forward address is given.
        return System.getProperty(FMQ_FORWARD, "").trim();
    }

    static String decodeUtf8(byte[] bs) {
        return new String(bs, StandardCharsets.UTF_8);
    }

    static String time(Date dt) {
        return DateUtils.getTime("yyyy-MM-dd HH:mm:ss", dt);
    }

    static String timefff(Date dt) {
        return DateUtils.getTime("yyyy-MM-dd HH:mm:ss.SSS", dt);
    }

    static List<MQNode> listMode(FromNodeList nl, MQConfig.RcvMode mode) {
        switch (mode) {
            case Queue:
                return nl.getQueueNodes();
            case Balance:
                return nl.getBalNodes();
            // Every mode other than Queue and Balance gets the default node list.
            default:
                return nl.getDefNodes();
        }
    }

    static boolean btw(int i, int min, int max) { return NumUtils.rangeCheck(i, min, max); }

    static double avg(List<Long> iList) {
        // An empty list gives 0.0 instead of dividing by zero. For example, for 100, 200 and 300
        // the sum 600 divided by 3 gives 200.0.
        if (iList.size() == 0) return 0.0;
        long sum = 0;
        for (long iter : iList) sum += iter;
        return (double) sum / iList.size();
    }

}
