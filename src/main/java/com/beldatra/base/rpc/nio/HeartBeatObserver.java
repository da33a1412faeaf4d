/*
 * Timer task that, once started, scans every registered connection each 60 seconds. It closes
 * connections with no read for more than 180 seconds, logs each connection's pending write size,
 * and closes those whose write queue exceeds 2000 entries. It then warns when the task pool or the
 * single-thread pool has more than 1000 queued tasks. Any exception from a scan is logged, so the
 * timer keeps running.
 */
package com.beldatra.base.rpc.nio;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 扫描所有的连接，去除一定时间内没有动作的连接。
 *
 *
 */

class HeartBeatObserver extends TimerTask {

    private static Log log = LogFactory.getLog(HeartBeatObserver.class);

    private Timer timer;

    private static long TIME_LIMIT = 180000; // 180s. 180s都没有动静，则关闭此连接

    /* 每60秒进行一次扫描工作 */
    private static int AUTO_UPDATE_INTERVAL = 60000;

    /* 用于判别是否有连接阻塞 */
    private static int WRITE_QUEUE_LIMIT = 200;

    /* 任务队列的size */
    private static int TASK_QUEUE_LIMIT = 1000;


    public void start() {

        timer = new Timer("rpc_observer");
        // The first run comes one interval after start, then runs repeat with a fixed delay of
        // 60000 ms.
        timer.schedule(this, AUTO_UPDATE_INTERVAL, AUTO_UPDATE_INTERVAL);

    }

    @Override
    public void run() {

        try {

            SocketConnection[] conns = Clients.getSocketConnections();

            long interval = 0;

            int size = 0;

            for (SocketConnection conn : conns) {

                // 判断是否超时
                interval = System.currentTimeMillis() - conn.getLastReadTime();
                // For example, a connection last read 180001 ms ago is closed, while one read
                // exactly 180000 ms ago survives this pass.
                if (interval > TIME_LIMIT) {
                    try {
                        log.warn("clean pipeline connection " + conn);
                        conn.close(new IOException());
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }

                // The write queue is checked even for a connection just closed above, since the
                // loop goes on with it.
                size = conn.getWriteQueue().size();

                log.warn(conn + " | WritePduSize=" + conn.getTotalPduSize());

                // With 201 to 2000 queued writes only a warning is logged; from 2001 on the
                // connection is also closed.
                if (size > WRITE_QUEUE_LIMIT) {
                    log.warn("Block write size " + size + ". " + conn);

                    if (size > 2000) {
                        try {
                            log.warn("block write size too much(>2000), will disconnection the connection.");
                            conn.close(new IOException());
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                }
            }

            QueuedThreadPool pool = ThreadPoolManager.getInstance().getTaskThreadPool();
            size = pool.getQueueSize();
            if (size > TASK_QUEUE_LIMIT) {
                log.warn("Task Block size " + size);
            }

            ThreadPoolExecutor single = ThreadPoolManager.getInstance().getSingleThreadPool();
            size = single.getQueue().size();

            if (size > TASK_QUEUE_LIMIT) {
                log.warn("Event Thread Pool Block queue size " + size);
            }

        } catch (Exception e) {
            log.warn("Heartbeat timer have problem.", e);
        }
    }

    public void stop() {

        timer.cancel();
        timer = null;

    }
}
