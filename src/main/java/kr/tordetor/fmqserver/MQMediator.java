/*
 * Routes client messages on one dispatch thread. Node reader threads put messages, and nodes whose
 * connection ended, on qDispch; taskDispatch takes them in order, records requesters, sends
 * replies back to their requester, registers learning nodes by fromName and delivers other
 * messages to the list named by toName. In cluster mode, messages not already forwarded are also
 * put on qClstWrite. Active and standby state is kept per fromName and mode: a newly learned node
 * becomes active and the rest go standby, and when a node leaves, the last remaining one becomes
 * active.
 */
package kr.tordetor.fmqserver;

import java.util.List;
import java.util.Map;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MsgKind;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.ErrorUtils;
import kr.tordetor.utils.LamUtils;
import kr.tordetor.utils.MinaBuffer;
import kr.tordetor.utils.StringUtils;

/**
 * Message dispatcher/manager & forwarder class
 */
abstract class MQMediator {
    static Logger logger = Logger.getLogger();

    /**
     * Node lists keyed by fromName; a list is created on the first LEARNING for a name, and
     * disposal only removes nodes from it, never the key.
     */
    Map<String, FromNodeList> kvFromNodes = LamUtils.newMap(256);
    /**
     * Request name to the node that sent it, so the matching REPLY finds its way back; a later
     * request with the same name replaces the earlier node.
     */
    Map<String, MQNode>       kvReqFromNodes = LamUtils.newMap(512);

    private String clstip = "";
    int portNo = 7542;

    /**
     * Raised for each dispatched message whose kind is a data request or reply; msgCountHour is
     * not reset by this code.
     */
    long msgCountTotal = 0, msgCountHour = 0;

    /**
     * Holds both Message and MQNode objects; an MQNode entry means that node's reader has ended
     * and the node must be disposed.
     */
    private final BoundQueue<Object> qDispch = new BoundQueue<>();
    /**
     * Outbound queue toward the cluster, filled only by fwdOnlyOrigin.
     */
    protected final BoundQueue<Message> qClstWrite = new BoundQueue<>();

    byte [] emptyFrame  = {0,0,0,0};

    int getPortNo() { return portNo; }

    // Don't Alter This Constant
    static final int LEN_CLST_KEY = 36;

    /**
     * Starts the single dispatch thread, then reads the port and the cluster address.
     */
    void init() {
        new Thread( () -> taskDispatch(), "MQMediator").start();
        portNo = Utils.argPortNo();
        initCluster();
    }

    void initCluster() {
        clstip = Utils.argClusterIp();
        // Cluster mode is on exactly when a non-empty cluster address was given; fwdOnlyOrigin
        // checks it before every cluster write.
        clusterMode = !StringUtils.nullOrEmpty(getClusterIp());
    }

    String getClusterIp() { return clstip; }

    private boolean clusterMode = false;
    boolean isClusterMode() { return clusterMode; }

    String getClstAddr() { return ""; }

    void enqueNodeTcpErrCaught( MQNode node ) { qDispch.enqueue( node); }
    void enqueDispMessage( Message msm) {qDispch.enqueue( msm); }

    boolean hasKeyFromNL(String name) { return kvFromNodes.containsKey( name); }

    /**
     * Checking the key first keeps getFnds from failing its key assertion for unknown names.
     */
    boolean hasFromNL_d_q_b( String name) {
        if ( !hasKeyFromNL( name)) return false;
        return getFnds(name).getNodeCount() > 0;
    }

    /**
     *   Assume singleton thread call this method
     */
    private void taskDispatch() {
        while ( true) {
            try {
                Object obj = qDispch.dequeue();
                // A node here was queued by enqueNodeTcpErrCaught; it is disposed and no message
                // handling follows.
                if ( obj instanceof MQNode) {
                    disposeMe( (MQNode) obj);
                    continue;
                }
                Message msm = (Message) obj;
                MQNode node = msm.getNode();
                MsgKind kind = msm.getKind();
                if ( kind.isDataReqRep()) {
                    msgCountTotal++;
                    msgCountHour++;
                }
                switch ( kind) {
                    case REQUEST:
                        // Forwarded requests are not recorded, so a reply to one is not routed to
                        // a local node by name.
                        if ( !msm.isForward()) kvReqFromNodes.put( msm.getReqName(), node);
                        break;

                    case REPLY:
                        // The entry is removed on first use, so a second reply with the same name
                        // falls to the else branch and goes only to the cluster.
                        if ( kvReqFromNodes.containsKey( msm.getReqName())) {
                            MQNode repNode = kvReqFromNodes.remove( msm.getReqName());
                            msm.setToName( repNode.getFromName());
                            repNode.enqToClient( msm);
                        } else {
                            fwdOnlyOrigin( msm);
                        }
                        break;

                    case REMOVE_REQ:
                        // forwarded once by the routing below, like a request
                        kvReqFromNodes.remove( msm.getReqName());
                        break;

                    case LEARNING:
                        // Byte 1 of the learning message carries the receive mode.
                        if ( !hasKeyFromNL( msm.getFromName())) {
                            kvFromNodes.put( msm.getFromName(), new FromNodeList());
                        }
                        node.setMode( MQConfig.RcvMode.fromByte( msm.getBytes()[1]));
                        node.setFromName( msm.getFromName());
                        node.setToName( msm.getToName());

                        // Runs before the node is added, so the standby notice reaches only the
                        // existing nodes of that mode and the new node alone gets the active
                        // notice; monitor nodes take no part.
                        if ( node.isNotMonitor()) activeLearning( node);

                        {
                            FromNodeList nodeList = getFnds(node.getFromName());
                            nodeList.addNode( node);
                            logger.i( Ftil.fff("Added [%02d] %s %s", nodeList.getNodeCount(), node.getMode(), node));

                            // communication state send to client, and learning
                            if ( node.isNotMonitor()) commState( node, true);
                        }
                        // Learning messages skip the toName routing below: they are neither
                        // delivered to clients nor forwarded.
                        continue;
                }

                // replies are already delivered or forwarded above
                if ( kind == MsgKind.REPLY) continue;

                // With no local list for toName the message only goes to the cluster; otherwise
                // local clients get it through FromNodeList first, then the cluster.
                if ( !hasKeyFromNL( msm.getToName())) {
                    // sync forward
                    fwdOnlyOrigin( msm);
                    continue;
                }
                { // enqueue to clients
                    FromNodeList nl = getFnds(msm.getToName());
                    nl.enqueClients( msm);
                    // sync forward
                    fwdOnlyOrigin( msm);
                }
            } catch ( Exception e) {
                // Both exceptions and errors are logged and the loop continues, so one bad message
                // does not stop dispatching.
                logger.e( ErrorUtils.getErrorStack( e));
            } catch(Error e) {
                logger.e( e);
            }
        }
    }

    private void fwdOnlyOrigin(Message msm) {
        // Messages that came from the cluster are never written back to it, which keeps a message
        // from bouncing between servers.
        if ( !isClusterMode() || msm.isForward()) return;
        qClstWrite.enqueue( msm);
    }

    /**
     * Re-announces every active node of all three node groups to the cluster, so a newly connected
     * peer learns the current active state.
     */
    void publishActiveNodesOnClstConnected() {
        for ( FromNodeList nodes : kvFromNodes.values()) {
            nodes.getDefNodes() .stream().filter( x -> x.isActive() ).forEach( x -> forwardActiveNode( x, true));
            nodes.getQueueNodes().stream().filter( x -> x.isActive() ).forEach( x -> forwardActiveNode( x, true));
            nodes.getBalNodes() .stream().filter( x -> x.isActive() ).forEach( x -> forwardActiveNode( x, true));
        }
    }

    private void forwardActiveNode(MQNode node, boolean isActive) {
        MinaBuffer mb = Utils.makeNodeMinaBuffer(node);
        Message active = Message.newInstance( mb.toBytes());
        active.chgKind( isActive ? MsgKind.ACTIVE_STATE_TRUE : MsgKind.ACTIVE_STATE_FALSE);
        fwdOnlyOrigin( active);
    }

    /**
     * For node dispose
     *
     * @param node client node
     */
    private void disposeMe(MQNode node) {
        try {
            // Drops pending requests owned by this node, so later replies to those names go to the
            // cluster instead of a closed node.
            kvReqFromNodes.values().removeIf( x -> x.equals( node));
            for ( FromNodeList nodeList : kvFromNodes.values()) {
                nodeList.removeNode( node);
            }
            // if clear learning, communication state send to clients
            if ( node.isNotMonitor() && node.getFromName().length() > 0) {
                commState( node, false);
                // Runs after removal, so the node chosen as active comes from the remaining ones.
                activeLastByMode( node);
            }
        } catch ( Exception e) {
            logger.e( ErrorUtils.getErrorStack( e));
        }
    }

    private void commState( MQNode node, boolean comm) {
        MinaBuffer mb = Utils.makeNodeMinaBuffer( node);
        // the client id travels in the reqName bytes
        mb.changePos( 264);
        mb.appendAscii( 128, node.getRemoteSckAddr());
        Message msm = Message.newInstance( mb.toBytes());
        msm.chgKind( comm ? MsgKind.COMM_STATE_TRUE : MsgKind.COMM_STATE_FALSE);
        for ( FromNodeList iter : kvFromNodes.values()) {
            // Each list gets its own copy so their clients never share one message object; the
            // original goes to the cluster.
            iter.enqueClients( Message.newCopy( msm.getBytes()));
        }
        fwdOnlyOrigin( msm);
    }

    private void activeLearning( MQNode nodeWillAdd) {
        FromNodeList nl = getFnds( nodeWillAdd.getFromName());
        List<MQNode> nodes = Utils.listMode( nl, nodeWillAdd.getMode());
        MinaBuffer mb = Utils.makeNodeMinaBuffer( nodeWillAdd);
        Message standby = Message.newInstance( mb.toBytes());
        standby.chgKind( MsgKind.ACTIVE_STATE_FALSE);
        // The same standby message object is queued to every existing node of this fromName and
        // mode.
        for ( MQNode iter : nodes) iter.enqToClient( standby);

        Message active = Message.newInstance( mb.toBytes());
        active.chgKind( MsgKind.ACTIVE_STATE_TRUE);
        nodeWillAdd.enqToClient( active);
        fwdOnlyOrigin( active);
    }

    /**
     * Example: if A, B and C remain under the same fromName and mode, A and B get standby, C gets
     * active and the active notice goes to the cluster; if none remain, only the standby notice
     * built from the departed node goes to the cluster.
     */
    void activeLastByMode( MQNode node) {
        FromNodeList nl = getFnds( node.getFromName());
        List<MQNode> nodes = Utils.listMode( nl, node.getMode());
        MinaBuffer mb = Utils.makeNodeMinaBuffer( node);
        Message active = Message.newInstance( mb.toBytes());
        active.chgKind( MsgKind.ACTIVE_STATE_TRUE);
        Message standby = Message.newInstance( mb.toBytes());
        standby.chgKind( MsgKind.ACTIVE_STATE_FALSE);
        if ( !nodes.isEmpty()) {
            for ( MQNode iter : LamUtils.lastNot( nodes)) iter.enqToClient( standby);
            LamUtils.last( nodes).enqToClient( active);
            fwdOnlyOrigin( active);
        } else {
            fwdOnlyOrigin( standby);
        }
    }

    FromNodeList getFnds(String name) {
        // Lookup is guarded by Ftil.isTrue on the key; callers check hasKeyFromNL first where the
        // key may be absent.
        Ftil.isTrue(hasKeyFromNL(name), "{} not exist key", name);
        return kvFromNodes.get(name);
    }

}
