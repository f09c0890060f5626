/*
 * Joins this server to a cluster of peers over UDP multicast, but only when a forward IP is
 * configured. initCluster opens the sockets and starts two endless threads: a writer that drains
 * qFwd and a reader that receives datagrams. Each outgoing message is gzipped and cut into
 * fragments of at most 1400 bytes, each headed by a length, the sender's random key and a count of
 * fragments still to come. The reader rebuilds fragments per sender key in Node buffers under the
 * instance lock, unzips at the last fragment and routes the message by its kind.
 */
package kr.tordetor.fmqserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.DateUtils;
import kr.tordetor.utils.LamUtils;
import kr.tordetor.utils.MemoryBuffer;
import kr.tordetor.utils.ZipUtils;

public class ClusterUDP extends MQMediator {
	private static final String MCAST_IP = "224.75.4.2";
	private static final int MAX_UDP_SIZE = 1400;
	/**
	 * A random 36-character key sent in every fragment, so read can drop this server's own
	 * looped-back packets and peers can keep a separate buffer per sender.
	 */
	private final String myKey = UUID.randomUUID().toString();

	private SocketAddress mcastAddr;
	private MulticastSocket mcastSck;
	private DatagramSocket writer;

	private static final String EMPTY = "";

	private String bindIp = EMPTY;

	private int ttl = 8, portNo = 7542;
	private boolean clustering;

	String getBindIp() {
		return this.bindIp;
	}

	private void setBindIp(String ip) {

		this.bindIp = ip;
		// Clustering is on exactly when the bind IP is non-empty.
		this.clustering = !this.getBindIp().equals(EMPTY);
	}

	@Override
	String getClstAddr() {
		return this.clustering ? //
				Ftil.fff("%s:%d", MCAST_IP, this.portNo) : EMPTY;
	}

	private int getTtl() {
		return this.ttl;
	}

	@Override
	final void fwdOnlyOrigin(Message msm) {
		if (this.clustering)
			super.fwdOnlyOrigin(msm);
	}

	@Override
	void initCluster() {

		try {

			setBindIp(Utils.argFwdIp());
			if (!clustering)
				return;

			this.portNo = Utils.argPortNo();

			mcastAddr = new InetSocketAddress(InetAddress.getByName(MCAST_IP), portNo);
			mcastSck = new MulticastSocket(portNo);
			mcastSck.setTimeToLive(getTtl());
			mcastSck.setReceiveBufferSize(1024 * 1024);

			NetworkInterface nic;
			// Start-up blocks here, polling every 500 ms, until the bind IP belongs to a local
			// interface.
			while (true) {
				nic = NetworkInterface.getByInetAddress(InetAddress.getByName(getBindIp()));
				if (nic != null)
					break;

				logger.w("{} cluster wait lan-up..", getBindIp());
				LockUtils.quietWait(500);
			}

			Assert.isTrue(nic.supportsMulticast(), "{} not support multicast", getBindIp());

			//local multicast 
			mcastSck.joinGroup(mcastAddr, nic);

			// Bound to the bind IP, so packets leave through the chosen interface.
			writer = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(getBindIp()), portNo));

		} catch (IOException e) {
			logger.e(e);
			// Without its sockets the cluster stays off: nothing is forwarded and no worker starts.
			clustering = false;
			return;
		}

		ThreadUtils.invoke(new Runnable() {
			public void run() {

				ThreadUtils.chgName("MQClstW");

				// Errors are logged and the loop goes on, so one bad message does not stop
				// forwarding.
				while (true)
					try {

						send();

					} catch (Exception e) {
						logger.e(e);
					}

			}
		});

		ThreadUtils.invoke(new Runnable() {
			public void run() {

				ThreadUtils.chgName("MQClstR");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				while (true)
					try {

						read();

					} catch (Exception e) {
						logger.e(e);
						// A short pause after a socket error keeps a broken socket from spinning
						// this loop at full speed.
						if (e instanceof IOException)
							LockUtils.quietWait(100);
					}
			}
		});
	}
	// ::::::::::::::::::::: sending :::::::::::::::::::::::::::::::

	private void send() throws IOException {

		Message msm = qFwd.dequeue();
		byte[] all = ZipUtils.gzip(msm.getBytes());

		// Example: 3000 gzipped bytes give split 2 and fragments of 1400, 1400 and 200. At exactly
		// 2800 the third fragment is empty but is still sent, since it carries the final counter
		// 0.
		int split = (int) (all.length / MAX_UDP_SIZE);
		for (int i = 0; i < split + 1; i++) {

			byte[] cp = (i < split) ? new byte[MAX_UDP_SIZE] : //
					new byte[all.length - MAX_UDP_SIZE * i];

			System.arraycopy(all, MAX_UDP_SIZE * i, cp, 0, cp.length);

			MemoryBuffer sp1 = new MemoryBuffer(1500);
			// The length counts the 36-byte key, the 2-byte counter and the payload, so a packet
			// is at most 1438 bytes and fits the 1500-byte receive buffer.
			sp1.appendBeShort(38 + cp.length);
			sp1.appendAscii(36, myKey);
			// Counts down to 0, which marks the last fragment.
			sp1.appendBeShort(split - i);

			if (cp.length > 0)
				sp1.append(cp);

			byte[] bs = sp1.toBytes();
			writer.send(new DatagramPacket(bs, bs.length, mcastAddr));
		}
	}

	// ::::::::::::::::::::: receiving :::::::::::::::::::::::::::::::

	class Node {

		final String gid;
		MemoryBuffer buffer = new MemoryBuffer(1024 * 1024);
		Date lastRecd = new Date();

		Node(String id) {
			this.gid = id;
		}

		public MemoryBuffer getBuffer() {
			return this.buffer;
		}
	}

	private Map<String, Node> kvNode = LamUtils.newMap();

	private void read() throws IOException {

		byte buf[] = new byte[1500];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		mcastSck.receive(dp);

		byte[] all = new byte[dp.getLength()];
		System.arraycopy(buf, 0, all, 0, all.length);

		MemoryBuffer mb = new MemoryBuffer(dp.getLength());
		mb.append(all);
		mb.zero();

		// Payload size is this length minus the 38 header bytes.
		int length = mb.readBeShort();

		String gid = mb.readAscii(36);
		if (myKey.equals(gid))
			return;

		int ebit = mb.readBeShort();
		// Locked because oldClusterRemove changes kvNode from another thread.
		synchronized (this) {

			// The first packet from an unknown key creates its Node, which also raises
			// getClusterCount.
			if (!kvNode.containsKey(gid))
				kvNode.put(gid, new Node(gid));

			Node nd = kvNode.get(gid);
			nd.getBuffer().append(mb.read(length - 36 - 2));
			nd.lastRecd = new Date();

			if (ebit == 0) {

				MemoryBuffer keep = kvNode.get(gid).getBuffer();
				byte[] zipped = keep.toBytes();
				// Emptied before unzipping, so a message whose fragment was lost does not spoil the
				// next one.
				keep.rewind();
				Message msm = Message.newInstance(ZipUtils.ungzip(zipped));

				tossUp(msm);
			}
		}
	}

	@Override
	synchronized void oldClusterRemove() {
		// Senders silent for more than an hour are dropped along with any partial buffer.
		Date dt = DateUtils.addHours(-1);
		kvNode.values().stream() //
				.filter(x -> x.lastRecd.before(dt)) //
				.forEach(x -> {

					kvNode.remove(x.gid);
					logger.i(Ftil.fff("%s old cluster removed", x.gid));
				});
	}

	@Override
	int getClusterCount() {
		// The added 1 counts this server itself.
		return kvNode.size() + 1;
	}

	private void tossUp(Message msm) {

		msm.setForward(true);

		switch (msm.getKind()) {

		case COMM_STATE: {
			for (MQNodeList iter : ddToNameNodeList.values())
				iter.enqueCommChgd(msm);
			for (MQNode iter : llWildcard)
				iter.enqueue(msm);

			break;
		}

		case DATA:
		case REQUEST:
		case REPLY: {

			dispEnqMessage(msm);
			break;
		}

		case ACTIVE_STATE: {
			String from = msm.getFromName();
			// Ignored unless a node list exists for the sender's name.
			if (!this.hasToNL(from))
				break;

			// The receive mode sits in the high nibble of the code; for example, code 0x25 gives
			// 0x20.
			MQConfig.RcvMode mode = MQConfig.RcvMode.fromInt(msm.getCode() & 0xf0);
			List<MQNode> filter = Utils.listMode(ddToNameNodeList.get(from), mode);
			if (filter.size() > 0) {

				// An active state from a peer is turned into standby for every matching local
				// node.
				if (msm.isActive()) {

					Message stdb = msm;
					stdb.chgStandby();

					for (MQNode iter : filter)
						iter.enqueue(stdb);
					break;

				}

				Message stdb = msm;
				// Otherwise a copy marked active goes to the last matching node, and the rest get
				// the message unchanged.
				Message active = Message.newCopy(msm.getBytes());
				active.chgActive();

				for (MQNode iter : LamUtils.lastNot(filter))
					iter.enqueue(stdb);
				LamUtils.last(filter).enqueue(active);

			}
			break;
		}
		}

	}
}
