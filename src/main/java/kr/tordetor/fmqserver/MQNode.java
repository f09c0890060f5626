/*
 * Serves one client TCP connection with a reader and a writer thread. The reader first requires a
 * learning header, then reads length-prefixed frames, answers heartbeats itself and hands other
 * messages to the mediator. The writer drains qW, prefixing each message with its length, and
 * tracks active state from the state messages it sends. When reading ends, the socket is closed
 * and the node is queued to the mediator for disposal; the writer stops once the connection
 * reports closed within its five-second poll.
 */
package kr.tordetor.fmqserver;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.logging.Logger;
import kr.tordetor.socket.Tcp4;
import kr.tordetor.utils.Array;
import kr.tordetor.utils.BitUtils;

/**
 * FMQ Client comm node class
 */
public class MQNode {
    private static Logger logger = Logger.getLogger();
    /**
     * Live reader and writer threads keyed by thread name; each thread removes its own entry in
     * finally.
     */
    static ConcurrentHashMap<String,Thread> kvVths = new ConcurrentHashMap<>();

    /**
     * Filled by the dispatch thread through enqToClient and by the reader for heartbeat replies;
     * only the writer thread drains it.
     */
    private final BoundQueue<Message> qW = new BoundQueue<>();
    private Tcp4 tcp = new Tcp4();
    private MQMediator mediator;

    private long msgCount = 0;
    private String fromName ="", toName ="", remoteSckAddr ="";
    private MQConfig.RcvMode mode = MQConfig.RcvMode.Default;
    private boolean active;
    private Date addTime = new Date();
    private Instant activeTime = Instant.now();

    /**
     * Frame lengths outside the 392-byte header size and 5 MiB (5,242,880 bytes) make readClient
     * close the connection.
     */
    static final int MAX_SIZE = 5 * 1024 * 1024;
    static final int HEADER_SIZE = 392;

    boolean isNotMonitor() { return getMode() != MQConfig.RcvMode.Monitor; }

    Instant getActiveTime() { return activeTime; }
    private Date getAddTime() { return addTime; }
    public String dspAddTime() { return Utils.timefff( addTime); }
    /**
     * Example: 5,400,000 ms elapsed / 3,600,000 = 1.5, shown as "1.5 h".
     */
    public String getRunTime() {
        long elapsedMs = System.currentTimeMillis() - getAddTime().getTime();
        float hours = elapsedMs / 3600000f;
        return  Ftil.fff("%.1f h", hours);
    }

    public boolean isActive() { return active; }

    private void setActive( boolean active) {
        this.active = active;
        // activeTime changes only on becoming active, so while standby it keeps the time of the
        // last activation.
        if ( isActive()) activeTime = Instant.now();
    }

    public long getMsgCount() { return msgCount; }

    MQConfig.RcvMode getMode() { return mode; }
    void setMode( MQConfig.RcvMode mode) { this.mode = mode; }

    public String getRemoteSckAddr() { return remoteSckAddr; }

    String getFromName() { return fromName; }
    void setFromName( String fromName) { this.fromName = fromName; }

    private String getToName() { return toName; }
    void setToName(String toName) { this.toName = toName; }

    private MQMediator getMediator() { return mediator; }

    /**
     * Binds the socket and starts the reader and writer threads
     *
     * @param mediator msg dispatcher
     */
    void init(MQMediator mediator, Socket sck) {
        this.mediator = mediator;
        // A socket setup failure is only logged; both threads still start, with remoteSckAddr
        // possibly still empty in their names.
        try {
            tcp.defSckOpt(sck);
            tcp.setTimeout(Utils._1MIN);
            remoteSckAddr = tcp.getSckRemote();
        } catch ( Exception e) {
            logger.e(e);
        }
        new Thread( () -> taskWrite(), getRemoteSckAddr() + "-FmqW").start();
        new Thread( () -> taskRead(),  getRemoteSckAddr() + "-FmqR").start();
    }

    private void taskWrite() {
        Thread curr = Thread.currentThread();
        try {
            kvVths.put( curr.getName(), curr);
            sendClient();
            // Messages still queued when the send loop ends are dropped.
            qW.clear();
            tcp.close();
            logger.i("Close send %s", this);
        } finally {
            kvVths.remove( curr.getName());
        }
    }

    private void taskRead() {
        Thread curr = Thread.currentThread();
        try {
            kvVths.put( curr.getName(), curr);
            readLearning();
            readClient();
        } catch ( IOException e) {
            logger.w("{} {}", this, e.getMessage());
        } finally {
            // However reading ends, the socket is closed and the node goes to the dispatch thread
            // for disposal.
            tcp.close();
            getMediator().enqueNodeTcpErrCaught( this);
            kvVths.remove( curr.getName());
        }
        logger.i("Close recv %s", this);
    }

    private void readLearning() throws IOException {
        // The first frame has no length prefix: exactly HEADER_SIZE bytes are read, and any kind
        // other than learning closes the connection.
        byte[] bs = tcp.read( HEADER_SIZE);
        Message msm = Message.newInstance( bs);
        if ( !msm.getKind().isLearn()) {
            throw new IOException( Ftil.fff("Not fmq learning protocol kind:%s -> close", msm.getKind()));
        }
        msm.setNode( this);
        getMediator().enqueDispMessage( msm);
    }

    void enqToClient( Message msm) {
        qW.enqueue( msm);
        // msgCount counts only data request and reply messages queued for this client, not state
        // or heartbeat messages.
        if ( msm.getKind().isDataReqRep()) msgCount++;
    }

    private void sendClient() {
        while ( true) {
            try {
                // The five-second timeout lets the loop notice a closed connection when nothing is
                // queued; a null result just loops again.
                Message msm = qW.dequeue( Utils._5SEC);
                if ( !tcp.isConnected()) {
                    tcp.close();
                    return;
                }
                if ( msm == null) continue;
                // Active state follows state messages when they are sent, not when they are
                // queued.
                if ( msm.getKind().isActiveState()) setActive( msm.getKind().isActiveTrue());
                // Each frame is a 4-byte length from BitUtils.putInt followed by the message
                // bytes, matching readBeInt on the reading side.
                byte[] bs = BitUtils.putInt( msm.getLength());
                tcp.write( Array.append(bs, msm.getBytes()));
            } catch ( IOException e) {
                // After an I/O error the socket is closed, and the next pass sees it disconnected
                // and returns.
                tcp.close();
            } catch ( Exception e) {
                logger.w("{} {}", this, e);
                LockUtils.quietWait(100);
            }
        }
    }

    private void readClient() throws IOException {
        while ( true) {
            try {
                if ( !tcp.isConnected()) throw new EOFException("Already closed");
                int length = tcp.readBeInt();
                // Example: a length of 100 is below the 392-byte header and ends the connection.
                if ( !Utils.btw(length, HEADER_SIZE, MAX_SIZE)) {
                    throw new IOException( Ftil.fff("FMQ packet error size:%d -> close", length));
                }
                byte[] bs = tcp.read( length);
                Message msm = Message.newInstance( bs);
                // Heartbeat requests are answered through this node's own queue without reaching
                // the mediator.
                if ( msm.getKind().isHbeatReq()) {
                    msm.chgKind( MsgKind.HEART_BEAT_REP);
                    qW.enqueue( msm);
                    continue;
                }
                msm.setNode( this);
                getMediator().enqueDispMessage( msm);
            } catch ( IOException e) {
                // I/O errors leave the loop for taskRead to handle; other exceptions are logged
                // and reading resumes after a 100 ms pause.
                throw e;
            } catch ( Exception e) {
                logger.w("{} {}", this, e);
                LockUtils.quietWait(100);
            }
        }
    }

    @Override
    public String toString() {
        return Ftil.fff("MQNode %s>%s %s %d [%d]",
                getFromName(), getToName(), getRemoteSckAddr(), hashCode(), getMsgCount());
    }

}
