/*
 * Owns the listening socket and sorts each new connection by the first big-endian int it sends. A
 * client header length hands the raw socket to a new MQNode, and the cluster key length hands the
 * wrapped socket to ClusterTCP's reader. The four bytes of an HTTP GET get a short plain-text
 * reply naming the monitor port, and anything else is closed. init sets the port and initialises
 * the mediator before the accept thread starts.
 */
package kr.tordetor.fmqserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import kr.tordetor.Ftil;
import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.logging.Logger;
import kr.tordetor.socket.Tcp4;
import kr.tordetor.utils.Assert;

/**
 * 클라이언트/클러스터 서버 연결
 *
 */
class MQAcceptor {
    private static Logger logger = Logger.getLogger();
    /**
     * The mediator is always a ClusterTCP, which the cast in getClusterTCP depends on.
     */
    private MQMediator mediator = new ClusterTCP();
    private int port = 7542;

    private MQMediator getMediator() { return mediator; }
    private ClusterTCP getClusterTCP() {return (ClusterTCP)getMediator();}

    void init() {
        // Replaces the default 7542 with the port that Utils.argPortNo returns.
        port = Utils.argPortNo();
        getMediator().init();
        new Thread(()->taskAccept(), "MQAccept").start();
    }

    private void taskAccept() {
        logger.i("MQServer v{} Started port:{}", MQServer.VERSION, port);
        ServerSocket svrsck = null;
        try {
            svrsck = new ServerSocket(port);
        } catch (IOException e) {
            logger.e(e.toString());
            Assert.fail(e.getMessage());
        }

        Socket accptd;
        Tcp4 sck = null;
        while(true) try {
            // cleared first, so a failed accept closes no earlier socket below
            sck = null;
            accptd = svrsck.accept();

            sck = new Tcp4();
            sck.defSckOpt(accptd);
            logger.i("Accept connected "+sck.getSckRemote());
            // There is only one accept thread, so this blocking read runs before the next accept.
            // A peer that stays silent holds up new connections until the read returns or fails.
            int length = sck.readBeInt();	// read client type

            if(length == MQNode.HEADER_SIZE) {
                // MQNode gets the raw socket, not the Tcp4 wrapper that read the first int.
                new MQNode().init(getMediator(), accptd);

            }else if(length == ClusterTCP.CLUSTER_KEY.length()) {
                // A cluster peer is handed over only in cluster mode. Otherwise the request is
                // logged and the socket closed.
                if(getMediator().isClusterMode()) {
                    getClusterTCP().readerOn(sck);

                }else{
                    logger.w(Ftil.fff("%s cluster requesting check cluster option", sck.getSckRemote(), length));
                    sck.close();
                }

            }else if(length == 0x47455420) {	// "GET "
                httpVersion(sck, length);

            }else{
                logger.w(Ftil.fff("Unk(not FMQ) protocol %xh", length));
                sck.close();
            }
        }catch(IOException e) {
            logger.e(e);
            // a connection that failed before it was handed on is closed here
            if(null != sck) sck.close();
            // After an I/O failure, accepting resumes only after a one-second pause.
            LockUtils.quietWait(Utils._1SEC);
        }catch(Exception e) {
            logger.e(e);
        }
    }

    private void httpVersion(Tcp4 sck, int length) throws IOException {
        // Tells a browser hitting the service port the version and the monitor port, e.g. 17542
        // when the service port is 7542.
        String content = Ftil.fff("FMQ server:%s, Monitor port:%d", MQServer.VERSION, getMediator().getPortNo()+10000);
        String httpRsp = Ftil.fff("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: %d\r\n\r\n%s", content.length(), content);
        sck.write(httpRsp.getBytes());
        logger.i(Ftil.fff("http FMQ information %xh", length));
        LockUtils.quietWait(100);
        sck.close();
    }
}
