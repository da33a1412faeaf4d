/*
 * Keeps a one-to-one binding between session IDs and client IDs in two static maps: pairs maps
 * forward and client2SessionMap maps back. Every method synchronizes on the class, so both maps
 * change together.
 */
package com.beldatra.base.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * sessionID与clientID的绑定类
 * 
 */
public class RpcSessionClientIDPairs {

    static final Map<Integer, Long> pairs = new HashMap<Integer, Long>();

    static final Map<Long, Integer> client2SessionMap = new HashMap<Long, Integer>();

    /**
     * 绑定一个会话
     */
    public static synchronized void addPair(Integer sessionID, Long clientID) {
        // A session bound to another client before loses that client's reverse entry.
        Long oldClientId = pairs.get(sessionID);
        // Example: with 1→100 bound, addPair(1, 200) drops client 100 from the reverse map and
        // rebinds session 1 to 200.
        if (null != oldClientId) {
            client2SessionMap.remove(oldClientId);
        }
        // 取得客户端id之前绑定的会话id，如果存在则删除该旧会话
        Integer oldSessionId = client2SessionMap.put(clientID, sessionID);
        // Example: with 1→200 bound, addPair(2, 200) gets 1 back from put, so session 1 is dropped
        // and only 2→200 remains.
        if (null != oldSessionId) {
            pairs.remove(oldSessionId);
        }
        pairs.put(sessionID, clientID);
    }

    /**
     * Returns the unbound client ID, or null if the session had none.
     */
    public static synchronized Long removePair(Integer sessionID) {
        Long clientId = pairs.remove(sessionID);
        if (clientId != null) {
            client2SessionMap.remove(clientId);
        }
        return clientId;
    }

    public static synchronized void clear() {
        pairs.clear();
        client2SessionMap.clear();
    }

    /**
     * 根据会话id返回绑定的客服端id
     */
    public static synchronized Long getClientID(Integer sessionID) {
        return pairs.get(sessionID);
    }

    /**
     * 判断是否存在会话ID
     */
    public static synchronized boolean hasSession(Integer sessionID) {
        return pairs.containsKey(sessionID);
    }

    /**
     * 判断是否存在客服端ID
     */
    public static synchronized boolean hasClientID(Long clientID) {
        return client2SessionMap.containsKey(clientID);
    }

}
