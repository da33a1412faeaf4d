/*
 * Static helpers for SocketConnection. One caps the number of queued outgoing PDUs according to
 * the memory.old.used.percent system property, and the other tests whether a connector is on the
 * server side.
 */
package com.beldatra.base.rpc.nio;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketConnectionHelper
{
    private static Log log = LogFactory.getLog(SocketConnectionHelper.class);

    // 系统内存
    private static final String MEMORY_OLD_USED_PERCENT = "memory.old.used.percent";


    // 剩余内存警戒线
    private static final int CACHE_MEMORY_PERCENT = 20;
    // 内存充裕下最大的缓存PDU数量
    private static final int MAX_CACHE_SIZE_MEMORY_HIGH = 2000;
    // 内存紧张下最大的缓存PDU数量
    private static final int MAX_CACHE_SIZE_MEMORY_LOW = 200;

    /**
     * 检测缓存PDU边界
     * @param writeQueue
     * @return 超出边界 false; 否则 true
     *
     */
    public static boolean checkWriteQueue(LinkedList<ISocketPDU> writeQueue)
    {
        // Locks the queue itself, so the size read agrees with other holders of its monitor.
        synchronized (writeQueue)
        {
            // If the property is absent, the queue has no limit.
            Long memoryUsedPercent = Long.getLong(MEMORY_OLD_USED_PERCENT);
            if (memoryUsedPercent == null)
            {
                return true;
            }

            // 判断当前状态
            boolean isMemoryNotEnough =
                    ((memoryUsedPercent != null) && (100 - memoryUsedPercent < CACHE_MEMORY_PERCENT));
            // 当前允许的最大缓存数量
            int maxCacheSize = isMemoryNotEnough ? MAX_CACHE_SIZE_MEMORY_LOW : MAX_CACHE_SIZE_MEMORY_HIGH;
            // For example, 85 percent used leaves 15 free, which is below 20, so the limit is 200;
            // 80 percent leaves exactly 20 and keeps the 2000 limit. The check fails only when the
            // queue is larger than the limit, so exactly 2000 passes.
            int currentSize = writeQueue.size();

            if (log.isInfoEnabled())
            {
                log.info(String.format("checkWriteQueue: memoryUsedPercent=%s, maxCacheSize=%s, currentSize=%s ",
                        memoryUsedPercent, maxCacheSize, currentSize));
            }

            // 超出边界 false;
            if (maxCacheSize < currentSize)
            {
                log.error(String.format(
                        "checkWriteQueue: ABNORMAL!!!, memoryUsedPercent=%s, cacheSize=%s currentSize=%s ",
                        memoryUsedPercent, maxCacheSize, currentSize));
                return false;
            }
            // 合法 true
            return true;
        }
    }


    /**
     * instanceof already yields false for null, so a null connector gives false.
     */
    public static boolean isServerSide(SocketConnector connector)
    {
        return connector != null && connector instanceof SocketServerConnector;
    }


}
