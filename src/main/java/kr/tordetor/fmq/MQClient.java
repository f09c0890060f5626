/*
 * Runs a client for a TCP message broker on four threads that init starts in one thread group. The
 * read thread makes one connect attempt per loop and then reads length-prefixed frames. The write
 * thread alone turns writeQueue messages into frames on the socket. The heartbeat thread queues a
 * heartbeat each period, and the pump thread hands eventQueue events to the MQListener one at a
 * time. request parks the caller on a condition of reqWaitLock, registered under a random id,
 * until the read thread matches a REPLY with that id and signals it. MyName and a listener must be
 * set before init, which may run only once; close stops all four threads.
 */
package kr.tordetor.fmq;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.Lockable;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.MemoryBuffer;

public class MQClient   {
    private static Logger logger= Logger.getLogger();
    /**
     * This is 20 * 1024 * 1024 = 20,971,520 bytes, the largest frame length blockingRead accepts.
     */
    private static final int MAX_SIZE= 1024*1024*20;
    /**
     * Holds the Qo* event objects that only taskPump consumes.
     */
    private BoundQueue<Object> eventQueue= new BoundQueue<>();
    private BoundQueue<MQMessage> writeQueue= new BoundQueue<>();
    private MQConfig config= new MQConfig();
    private MQListener mqListener;
    /**
     * A single lock shared by every pending request; it is handed to each ReqLock and also guards
     * the signal in receiveOrReply.
     */
    private ReentrantLock reqWaitLock= new ReentrantLock();
    /**
     * Maps each pending request's id, which is also sent as its reqName, to the ReqLock that
     * receives the reply.
     */
    private Map<String, ReqLock> reqLockMap= new ConcurrentHashMap<>(64);
    ThreadGroup threadGroup= new ThreadGroup("mqclt");
    TcpModule tcp= new TcpModule();

    /**
     * Every thread loop checks this flag, so clearing it in close ends each loop after its current
     * pass.
     */
    private volatile boolean inited;
    private boolean activated;
    private Lockable heartbeatLock= new Lockable();

    public MQClient()  {  }

    private void setActivated(boolean active) {
        this.activated= active;
    }

    public boolean isActivated() {
        return activated;
    }

    private MQListener getMQListener() {
        return mqListener;
    }

    public void setMQListener(MQListener mqListener) {
        this.mqListener = mqListener;
    }

    public MQConfig getConfig() {
        return config;
    }

    public void setConfig(MQConfig config) {
        this.config = config;
    }

    public int getQueuedCount() {
        return eventQueue.size();
    }

    public boolean isConnected() {
        return tcp.getSocket().isConnected();
    }

    public void init() {
       init(true);
    }

    /**
     * Both setting inited before the threads start and the Assert.isFalse check make a second init
     * fail instead of starting a second set of threads.
     */
    public void init(boolean async) {
        Assert.isTrue(0<getConfig().getMyName().length(), "MyName not set MQConfig");
        Assert.notNull(getMQListener(), "MQListener not set");
        Assert.isFalse(inited, "Already init config:{}", getConfig());
        inited = true;
        logger.i("MQ {} Init", getConfig());

        new Thread(threadGroup, ()-> taskPump(), "MQQ@"+hashCode()).start();
        new Thread(threadGroup, ()-> taskHeartbeat(), "MQH@"+hashCode()).start();
        new Thread(threadGroup, ()-> taskRead(), "MQR@"+hashCode()).start();
        new Thread(threadGroup, ()-> taskWrite(), "MQW@"+hashCode()).start();

        // In blocking mode the caller polls every 100 ms until the read thread's connect attempt
        // succeeds.
        if(!async) { // 연결완료 대기
            while(!isConnected()) {
                LockUtils.quietWait(100);
            }
        }
    }

    /**
     * Clearing inited stops the loops, closing the socket breaks a blocked read, and the group
     * interrupt wakes the threads blocked in queue takes or waits.
     */
    public void close() {
        logger.i("MQ %s close", getConfig());
        inited= false;
        tcp.getSocket().close();
        threadGroup.interrupt();
    }

    @Deprecated
    public void withdraw() {
    }

    /**
     * Only the defaults are filled in here; the write itself, and the QoSent or QoSendFail event
     * it produces, happen later on the write thread.
     */
    public void send(MQMessage msg) {
        Assert.notNull(msg, "msg is null");
        defNameSet(msg);
        writeQueue.enqueue(msg);
    }
    public MQMessage request(MQMessage req, int millis) {
        Assert.notNull(req, "req message is null");
        Assert.areNotEqual(MQConfig.RcvMode.Monitor, getConfig().getRcvMode(),"Monitor not support");

        String guid= UUID.randomUUID().toString();
        // Registered before the lock is taken, so the entry is there to remove whatever happens.
        ReqLock lock= ReqLock.newInstance(reqWaitLock);
        Condition condition= lock.getCondition();
        this.reqLockMap.put(guid, lock);
        try {
            // The lock stays held from here until await releases it. receiveOrReply must take the
            // same lock before signalling, so a fast reply cannot signal before this thread is
            // waiting.
            Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock acquire fail");
            req.chgKind(MsgKind.REQUEST);
            defNameSet(req); // toName 설정
            req.setReqName(guid);
            // The clone is taken before send hands req to the write thread, which encodes it. The
            // REMOVE_REQ on timeout is then built from the request as it stood here.
            MQMessage clone= (MQMessage) req.clone();
            send(req);
            // For example, with millis = 3000 and no reply within 3 s, waked is false; a
            // REMOVE_REQ is queued for sending and onMQTimeout later runs on the pump thread.
            boolean waked= condition.await(millis, TimeUnit.MILLISECONDS);
            if(!waked) {
                sendSysMsg(MsgKind.REMOVE_REQ, clone);
                this.eventQueue.enqueue(new QoTimeout(req));
            }
        } catch (InterruptedException e) {
            // The interrupt is restored, and the method still returns whatever the ReqLock holds.
            Thread.currentThread().interrupt();
        } finally {
            // When tryLock fails the lock was never taken, so it is released only if this thread
            // holds it; after await returns the lock is held again.
            if(reqWaitLock.isHeldByCurrentThread()) {
                reqWaitLock.unlock();
            }
            // Once the entry is gone, a late reply finds nothing in receiveOrReply and is
            // delivered as an ordinary received message.
            reqLockMap.remove(guid);
        }
        // Without a reply in time this is the entry's first message, flagged as timed out.
        return lock.getMessage();
    }

    /**
     * The kind is set to REPLY and reqName is set so that the requester's receiveOrReply can match
     * this reply. defNameSet checks toName only for DATA and REQUEST.
     */
    public void reply(String reqName, MQMessage reply) {
        Assert.notNull(reply, "reply message is null");
        Assert.areNotEqual(MQConfig.RcvMode.Monitor, getConfig().getRcvMode(),"Monitor not support");
        reply.chgKind(MsgKind.REPLY);
        reply.setReqName(reqName);
        send(reply);
    }

    public void reply(MQMessage recd, MQMessage reply) {
        Assert.notNull(recd, "recd message is null");
        reply(recd.getReqName(), reply);
    }

    /**
     * 큐에 쌓인 이벤트를 처리한다.
     */
    private void taskPump()  {
        while(inited) {
            try {
                Object obj= eventQueue.dequeue();
                // dequeue returns null only on interrupt, for example from close. The assertion's
                // exception is logged below, and the loop then rechecks inited.
                Assert.notNull(obj, "MQClient dequeue object is null");
                if(   obj instanceof QoRecd qo)  {   // 메시지 도착
                    getMQListener().onMQRecd(qo.msg);
                } else if(obj instanceof QoSent qo)  {     // 전송완료
                    // Only application kinds reach onMQSent; any other kind gets no callback.
                    switch(qo.msg.getKind()) {
                        case DATA:
                        case REQUEST:
                        case REPLY:
                            getMQListener().onMQSent(qo.msg);
                            break;
                        default:
                    }
                } else if(obj instanceof QoComm) {          // 통신상태 연결완료
                    getMQListener().onMQContd(getConfig());
                } else if(obj instanceof QoNotComm) {       // 통신상태 연결끊김
                    // Clearing the flag on disconnect means the first ACTIVE_STATE message after a
                    // reconnect counts as a change again.
                    setActivated(false);
                    getMQListener().onMQDiscontd(getConfig());
                } else if( obj instanceof  QoTimeout qo ) {      // 요청 타임아웃
                    getMQListener().onMQTimeout(qo.msg);
                } else if( obj instanceof QoSendFail qo ) {     // 메시지 전송을 실패함
                    switch(qo.msg.getKind()) {
                        case DATA:
                        case REQUEST:
                        case REPLY:
                            getMQListener().onMQSendFail(qo.msg);
                            break;
                        default:
                    }
                }
            } catch (Exception e) { logger.e(e); }
        }
    }

    /**
     * Heartbeat 를 유지하는 스레드
     */
    private void taskHeartbeat() {
        while(inited) {
            try {
                // Each pass waits on heartbeatLock for the configured heartbeat period before
                // checking the connection.
                heartbeatLock.await(getConfig().getHbMillis());
                if( isConnected() ) {       // 연결이 끊긴 경우 Heartbeat 전송없이 대기한다.
                    // The heartbeat goes through writeQueue, so it is written by the write thread
                    // like any other message.
                    sendSysMsg(MsgKind.HEART_BEAT);
                }
            } catch (InterruptedException e){
                // An interrupt, such as the one close sends, ends this thread.
                break;
            } catch (Exception e) {
                logger.e( e.getMessage() );
            }
        }
    }

    /**
     * 메시지를 읽어서 처리한다.
     */
    private void taskRead() {
        while(inited) {
            try {
                if(  ! isConnected() )   {
                    // A failed attempt leaves the socket unconnected, so the next pass tries
                    // again.
                    tryTcp1();  // 연결을 1회 시도한다.
                } else {
                    blockingRead();
                }
            } catch (IOException e) {
                // A read failure or an invalid length drops the connection, because the stream
                // position can no longer be trusted. isConnected then turns false, and the next
                // pass reconnects.
                tcp.getSocket().close();
                eventQueue.enqueue(new QoNotComm());
            } catch (Exception e) {
                // Other exceptions are logged and the connection is kept.
                logger.e(e.getMessage());
                continue;
            }
        }
    }

    /**
     * 쓰기 큐의 메시지를 독립적인 thread 에서 TCP 로 전송한다.
     */
    private void taskWrite() {
        while(inited) {
            try {
                // The throwing variant is used so that the interrupt from close ends the loop
                // through the break below.
                MQMessage mm= writeQueue.dequeueThrow();
                makeMbWrite(mm);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * A frame is a 4-byte big-endian length that counts header plus body, then the header, then
     * the body. For example, a length of HEADER_SIZE + 100 reads the header and then 100 body
     * bytes. Any length below HEADER_SIZE or above MAX_SIZE throws IOException.
     */
    private void blockingRead() throws IOException {
        int length= tcp.getSocket().readBeInt();        // Message 길이
        if(length>=MQMessage.HEADER_SIZE &&  length<=MAX_SIZE) {
            byte[] hbs= tcp.getSocket().read(MQMessage.HEADER_SIZE);   // header
            // The body is read for every frame, including the ones dropped or handled below, so
            // the stream stays aligned on the next length prefix.
            byte[] bbs= tcp.getSocket().read(length-MQMessage.HEADER_SIZE);
            MQMessage mqmsg= new MQMessage();
            mqmsg.setHeader(hbs);
            // Heartbeat replies are discarded before header decoding.
            if(mqmsg.getKind() == MsgKind.HEART_BEAT_REP) {
                return;
            }
            mqmsg.headerDecoding();
            switch(mqmsg.getKind()) {
                case COMM_STATE_TRUE, COMM_STATE_FALSE:
                    // Unlike most callbacks, this one runs directly on the read thread and not
                    // through the pump queue.
                    getMQListener().onMQCommChgd(mqmsg.getFromName(), mqmsg.getReqName(), mqmsg.getKind().isCommTrue());
                    return;
                case ACTIVE_STATE_TRUE, ACTIVE_STATE_FALSE:
                    boolean curr= mqmsg.getKind().isActiveTrue();
                    // The listener hears only real changes; a repeat of the current state is
                    // ignored.
                    if(curr != isActivated()) {
                        setActivated(curr);
                        getMQListener().onMQActiveChgd(isActivated());
                    }
                    return;
                default:
                    mqmsg.setBody( bbs );
                    mqmsg.jsonFromBodyArray();
            }
            receiveOrReply(mqmsg);
        } else {
            throw new IOException(Ftil.fff("MQClient invalid length %d", length));
        }
    }

    /**
     * fromName defaults to myName. DATA and REQUEST also need a toName, taken from the config when
     * the message has none. If it is still empty, the assertion throws to the caller of send or
     * request.
     */
    private void defNameSet(MQMessage mqmsg) {
        if(mqmsg.getFromName().length()<1) {
            mqmsg.setFromName(getConfig().getMyName());
        }
        switch(mqmsg.getKind()) {
            case DATA, REQUEST:
                if(mqmsg.getToName().length()<1) {
                    mqmsg.setToName(getConfig().getToName());
                }
                Assert.isTrue(mqmsg.getToName().length()>0, "ToName not set MQConfig or MQMessage");
                break;
        }
    }


    /**
     * Runs only on the write thread. When the socket is down, the message is reported as a send
     * failure without encoding. Otherwise the frame is built as a 4-byte length i = getLength()
     * followed by header and body, in a buffer of 4 + i bytes.
     */
    private void makeMbWrite(MQMessage mqmsg) {
        if( ! isConnected() )   {   // 연결상태 확인
            this.eventQueue.enqueue(new QoSendFail(mqmsg));
            return;
        }
        mqmsg.headerEncoding();
        // The body is rebuilt from fields only when fields are present; otherwise the body already
        // set is written as is.
        if( ! mqmsg.getFields().isEmpty() )  {
            mqmsg.jsonToBodyArray( getConfig().getAutoCompressMinSize() );
        }
        try {
            int i= mqmsg.getLength();

            MemoryBuffer mb= new MemoryBuffer(4+i);
            mb.appendBeInt(i);
            mb.append(mqmsg.getHeader());
            mb.append(mqmsg.getBody());
            tcp.getSocket().write(mb.toBytes());
            eventQueue.enqueue(new QoSent(mqmsg));
        } catch (IOException e) {
            // A failed write is reported as a send failure, and the socket is closed so the read
            // thread sees the drop and reconnects.
            logger.e(e.getMessage());
            tcp.getSocket().close();
            this.eventQueue.enqueue(new QoSendFail(mqmsg));
        }
    }

    private void sendSysMsg(MsgKind system, MQMessage mqmsg) {
        // The kind is written straight into the first header byte, and the message then takes the
        // normal send path.
        mqmsg.getHeader()[0]= system.toByte();
        send(mqmsg);
    }

    private void sendSysMsg(MsgKind system) {
        sendSysMsg(system, new MQMessage());
    }

    /**
     * A REPLY whose reqName has a pending ReqLock is stored there and its waiter is signalled.
     * Every other message, including a reply that came too late, is queued as QoRecd for onMQRecd.
     */
    private void receiveOrReply(MQMessage recd) {
        if( recd.getKind() == MsgKind.REPLY ) {
            String reqName= recd.getReqName();
            ReqLock req= reqLockMap.get(reqName);
            if(null != req) {
                req.setMessage(recd);
                Condition condition= req.getCondition();
                if( null != condition) {
                    try {
                        // Taking reqWaitLock blocks until the requester is inside await, which
                        // releases it, so the signal cannot be lost.
                        Assert.isTrue(reqWaitLock.tryLock(60000, TimeUnit.MILLISECONDS), "Lock Acquire fail");
                    } catch (InterruptedException e) {
                        // Without the lock no signal can be given; the waiter finds the reply
                        // when its wait runs out.
                        logger.e(e);
                        return;
                    }
                    condition.signal();
                    reqWaitLock.unlock();
                    return;
                }
            }
        }
        eventQueue.enqueue(new QoRecd(recd));
    }


    private boolean tryTcp1() {
        // The address comes from getNextIp, and resetNextIp is called only after a connection
        // succeeds.
        tcp.getSocket().setIpAddress(getConfig().getNextIp());
        tcp.getSocket().setPort(getConfig().getPort());
        tcp.connect();
        if( ! isConnected() ) return false;
        getConfig().resetNextIp();
        // The read timeout is the heartbeat period plus Utils._5S.
        tcp.getSocket().setTimeout(getConfig().getHbMillis()+Utils._5S);
        MQMessage mqmsg= new MQMessage();
        mqmsg.setRcvMode(getConfig().getRcvMode());
        mqmsg.setFromName(getConfig().getMyName());
        // The LEARNING message carries the receive mode and myName. Like everything else it is
        // queued for the write thread, so QoComm may reach the listener before it is written.
        sendSysMsg(MsgKind.LEARNING, mqmsg);
        eventQueue.enqueue(new QoComm());
        return true;
    }

    /**
     * The Qo* classes are the event types that flow through eventQueue to taskPump; those with a
     * msg carry the message the event concerns.
     */
    private class QoRecd {

        private MQMessage msg;

        private QoRecd(MQMessage msg) {
            this.msg = msg;
        }
    }

    private class QoSent {
        private MQMessage msg;

        private QoSent(MQMessage msg) {
            this.msg = msg;
        }
    }

    /**
     * No data is needed; the type alone marks the event.
     */
    private class QoComm {
    }

    private class QoNotComm {
    }

    private class QoTimeout {
        private MQMessage msg;

        private QoTimeout(MQMessage msg) {
            this.msg = msg;
        }
    }

    private class QoSendFail {
        private MQMessage msg;

        private QoSendFail(MQMessage msg) {
            this.msg = msg;
        }
    }
}
