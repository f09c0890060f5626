/*
 * Entry point: sets up a five-thread pool, starts the acceptor, then parks the main thread in
 * LockUtils.quietWait so the process keeps running; startup failures are logged and printed to
 * standard error.
 */
package kr.tordetor.fmqserver;

import kr.tordetor.concurrent.LockUtils;
import kr.tordetor.concurrent.ThreadUtils;
import kr.tordetor.logging.Logger;

public class MQServer {
    public  static final String VERSION = "4.25.6e";
    static Logger logger = Logger.getLogger();

    public static void main(String[] args) {
        try {
            logger.i("++++++++++++++++++++++++++++++ " + VERSION + " ++++++++++++++++++++++++++++++");
            ThreadUtils.initPool(5);
            MQAcceptor acceptor = new MQAcceptor();
            acceptor.init();
            LockUtils.quietWait();
        } catch (Exception e) {
            logger.e(e);
            System.err.println(e);
        } catch (Error e) {
            logger.e(e);
            System.err.println(e);
        }
    }

}
