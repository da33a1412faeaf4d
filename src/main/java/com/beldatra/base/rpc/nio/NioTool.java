/*
 * Static helpers for non-blocking I/O. The class initializer records the JVM start time and the
 * local host's IP address once, and enlargeByteBuffer grows a buffer.
 */
package com.beldatra.base.rpc.nio;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 针对Nio的工具类
 *
 *
 */
public class NioTool {
    private static Log log = LogFactory.getLog(NioTool.class);
    private static String localhost;

    private static long startTime;

    static {
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            startTime = runtimeMXBean.getStartTime();
            log.warn("jvm's startTime = " + startTime);
            localhost = InetAddress.getLocalHost().getHostAddress();

        } catch (UnknownHostException e) {
            localhost = "127.0.0.1";
        }
    }

    public static String getLocalHost() {
        return localhost;
    }

    /**
     * 返回jvm的启动时间，单位是millis
     *
     * @return
     */
    public static long getStartTime() {
        return startTime;
    }

    public static ByteBuffer enlargeByteBuffer(ByteBuffer oldBuffer, int newSize) {
        ByteBuffer newBuffer = oldBuffer.isDirect() ? ByteBuffer.allocateDirect(newSize) : ByteBuffer
                .allocate(newSize);
        // The old buffer must be in write mode: flip makes its written bytes readable, and put
        // copies them in, keeping direct or heap allocation. For example, 5 bytes in an 8-byte
        // buffer with newSize 16 give position 5 and limit 16.
        oldBuffer.flip();
        newBuffer.put(oldBuffer);
        return newBuffer;
    }

}
