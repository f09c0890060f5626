/*
 * Links this server to one peer server in cluster mode over two TCP sockets: a writer thread that
 * connects out to the cluster address on the same port, and a reader thread for the socket that
 * MQAcceptor hands over. The writer sends the cluster key once per connection, then drains
 * qClstWrite and puts myKey in front of each message. The reader checks the key, then dispatches
 * each forwarded message by its kind. Active-state messages from the peer change the active flags
 * of local nodes, so the active role moves between servers. When the reader's link drops, local
 * nodes take that role back.
 */
package kr.tordetor.fmqserver;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.socket.Tcp4;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.LamUtils;

/**
 * 클러스터간 데이타 전송
 *
 */
class ClusterTCP extends HttpJetty {
    private String myKey = UUID.randomUUID().toString();	// 전송 메시지 앞에 붙는 송신측 키
    private Tcp4 reader = new Tcp4();

    /**
     * Sent once as the writer's handshake. The peer's acceptor spots a cluster link when the first
     * int equals this key's length (36), and the reader then compares the 36 ASCII characters.
     */
    static final String CLUSTER_KEY = "a6740113-54ea-4f3e-8ffa-e43d8ebe68be";
    static byte[] CLST_KEY_BYTES = CLUSTER_KEY.getBytes();

	@Override
	void initCluster() {
		super.initCluster();

		// The writer thread starts only in cluster mode; the reader is started separately, through
		// readerOn.
		if(isClusterMode())
			new Thread(()->taskClst(), "MQClstWrite@"+hashCode()).start();
	}

	private void taskClst() {
		Tcp4 writer = new Tcp4();
		writer.setIpAddress(getClusterIp());
		writer.setPort(getPortNo());

		while(true) {
			try {
				if(!writer.isConnected()) {
					// Messages queued while the link is down are thrown away, so a reconnect
					// starts from an empty queue.
					qClstWrite.clear();
					writer.tryConnect(Utils._1SEC);

					if(writer.isConnected()) {
						writer.setTimeout(Utils._10SEC);
						logger.i("Cluster write {} connected", writer.getSckLocal());
						// The handshake frame carries only the cluster key, whose 36-character
						// length the peer's acceptor reads first.
						byte[] bs = Utils.makeLengthAppend(CLST_KEY_BYTES);
						writer.write(bs);
						publishActiveNodesOnClstConnected();
					}
					continue;
				}

				// Waiting at most 5 seconds means an idle link still writes a frame every 5
				// seconds, well inside the peer reader's 10-second timeout.
				Message msm = qClstWrite.dequeue(Utils._5SEC);
				if(null != msm) {
					// The peer's reader takes the leading int as the size of key plus message,
					// skips the key and builds the Message from the rest.
					byte[] bs = Utils.makeLengthAppend(myKey.getBytes(), msm.getBytes());
					writer.write(bs);

				}else{
					writer.emptyInput();
					writer.write(emptyFrame);
				}
			} catch(IOException e) {
				writer.close();
				logger.e("Cluster write " + e);

			}catch(Exception e) {
				// Failures other than I/O keep the current connection and retry after 100 ms.
				logger.e(e);
				LockUtils.quietWait(100);
			}
		}
	}

    @Override
    String getClstAddr() {
        // Empty while no peer is connected; shown as the Cluster row of the status page.
        return reader.isConnected() ? reader.getSckRemote() : "";
    }

	/**
	 * Called by the acceptor after it has read the 36 handshake length. While an earlier reader
	 * thread is still alive, the new socket is closed rather than replacing the current link.
	 */
	void readerOn(Tcp4 sck) {
		if(null != readerThread && readerThread.isAlive()) {
			sck.close();
			Assert.isTrue(false, "{} already clustering", reader.getSckRemote());
		}

		reader = sck;
		readerThread = new Thread(()->taskRead(), "MQClstRead@" + hashCode());
        readerThread.start();
	}

	Thread readerThread;
	private void taskRead() {
        reader.setTimeout(Utils._10SEC);
        logger.i("Cluster reader {} connected", reader.getSckRemote());

		// Reads the 36 key characters that follow the length int. A mismatch closes the socket and
		// ends the thread before any message is read.
		String clkey = reader.readAsciiQuiet(CLUSTER_KEY.length());
		if(!CLUSTER_KEY.equals(clkey)) {
			logger.e("Not fmq cluster -> close, key:"+clkey);
			reader.close();
			return;
		}

        // Each pass handles one frame. An IOException ends the thread, while other exceptions wait
        // 100 ms and go on with the next frame.
        while(true) try {
            int i = reader.readBeInt();
            // Zero lengths carry no body and are skipped.
            if(i==0) continue;
            // Sizes from 428 to MQNode.MAX_SIZE (5 × 1024 × 1024) are accepted, and anything else drops
            // the link through the IOException path.
            if(!Utils.btw(i, 428, MQNode.MAX_SIZE))
            	throw new IOException("invalid read cluster packet size:"+i);

            reader.read(myKey.length());	// 송신측 키는 건너뜀
            Message msm = Message.newInstance(reader.read(i - CLUSTER_KEY.length()));
            msm.setForward(true);

            switch(msm.getKind()) {
            	case DATA:
            	case REQUEST:
            	case REPLY:
            		enqueDispMessage(msm);
            		break;

            	case ACTIVE_STATE_TRUE:		onActiveTrue(msm);break;
            	case ACTIVE_STATE_FALSE:	onActiveFalse(msm);break;

            	case COMM_STATE_TRUE:
            	case COMM_STATE_FALSE:
            		// Each list gets its own copy because enqueClients marks a message as queued
            		// or balanced. A shared instance would stop the next list from queueing or
            		// balancing it.
            		for(FromNodeList iter : kvFromNodes.values()) iter.enqueClients(Message.newCopy(msm.getBytes()));
            		break;

				default:
					break;
            }
        }catch (IOException e) {
        	logger.w("Cluster read error {} {}", reader.getSckRemote(), e.getMessage());
        	reader.close();

        	clusterWasClosed();
        	logger.i("Cluster read end " + reader.hashCode());
        	return;

        }catch (Exception e) {
            logger.e(e);
            LockUtils.quietWait(100);
        }
	}

	/**
	 * The peer reports a node of this sender and mode as active, so each local node of that mode
	 * gets a FALSE copy. Unknown senders are ignored.
	 */
	private void onActiveTrue(Message msm) {
		String from = msm.getFromName();
		if(!hasFromNL_d_q_b(from)) return;

		MQConfig.RcvMode mode = MQConfig.RcvMode.fromByte(msm.getBytes()[1]);	// 수신모드 추출
		List<MQNode> fromModeNodes = Utils.listMode(getFnds(from), mode);
		if(!fromModeNodes.isEmpty()) {
			Message cp = Message.newCopy(msm.getBytes());
			cp.chgKind(MsgKind.ACTIVE_STATE_FALSE);
			for(MQNode iter:fromModeNodes) iter.enqToClient(cp);
		}
	}

	/**
	 * The peer reports its node as inactive, so every local node of that mode except the last gets
	 * the FALSE message. The last one gets a TRUE copy and takes the active role.
	 */
	private void onActiveFalse(Message msm) {
		String from = msm.getFromName();
		if(!hasFromNL_d_q_b(from)) return;

		MQConfig.RcvMode mode = MQConfig.RcvMode.fromByte(msm.getBytes()[1]);	// 수신모드 추출
		List<MQNode> fromModeNodes = Utils.listMode(getFnds(from), mode);
		if(!fromModeNodes.isEmpty()) {
            for(MQNode iter:LamUtils.lastNot(fromModeNodes)) iter.enqToClient(msm);

            Message active = Message.newCopy(msm.getBytes());
            active.chgKind(MsgKind.ACTIVE_STATE_TRUE);
            LamUtils.last(fromModeNodes).enqToClient(active);
        }
	}

	/**
	 * Runs once the reader link fails. With no peer left, the last default node and the last queue
	 * node of each sender are activated; balance and monitor lists are left as they are.
	 */
	private synchronized void clusterWasClosed() {
	    // 모드별 마지막 노드를 활성화
        for(FromNodeList nodes : kvFromNodes.values()) {
            if(!nodes.getDefNodes().isEmpty())      activeLastByMode(LamUtils.last(nodes.getDefNodes()));
            if(!nodes.getQueueNodes().isEmpty())    activeLastByMode(LamUtils.last(nodes.getQueueNodes()));
        }
    }
}
