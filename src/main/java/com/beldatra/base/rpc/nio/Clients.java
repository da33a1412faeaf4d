/*
 * Static registry of every live SocketConnection by connection id and of every Client by client
 * id, plus listeners told of connects and closes. add assigns a fresh id and files the connection;
 * setClientID attaches a connection to its client once the id is known; remove undoes both.
 * Changes to the two maps are grouped under the clients lock so they move together. Listener
 * callbacks run after that lock is released, holding only the listeners lock.
 */
package com.beldatra.base.rpc.nio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 代表当前服务器上所有的连接及客户端。
 */
public class Clients {

    private static Log log = LogFactory.getLog(Clients.class);


    /**
     * Counter shared by all connections, guarded by the class-level lock of newConnectionID.
     */
    private static Integer connectionID = 0;

    private final static Map<Integer, SocketConnection> connections = new ConcurrentHashMap<Integer, SocketConnection>();

    private final static Map<Long, Client> clients = new ConcurrentHashMap<Long, Client>();

    private final static List<Clients.Listener> listeners = new ArrayList<Listener>();

    /**
     * Increments before returning, so ids start at 1 and 0 never names a registered connection.
     */
    static synchronized Integer newConnectionID() {
        connectionID = connectionID + 1;
        return connectionID;
    }

    public static void add(SocketConnection conn) {
        int connectionID = newConnectionID();
        conn.setConnectionID(connectionID);
        synchronized (clients) {
            long clientID = conn.getClientID();
            Client client = clients.get(clientID);
            // A client id of 0 makes no client record: the connection goes only into the
            // connection map and is not attached to any Client.
            if (client == null && clientID != 0L) {
                client = new Client(conn.getClientID());
                clients.put(conn.getClientID(), client);
                client.setConnectionNumber(clients.size());
            }

            if (clientID != 0L)
                client.addConnection(conn);
            connections.put(conn.getConnectionID(), conn);
        }
        // 触发回调
        notify(connectionID, true);
    }

    public static void setClientID(SocketConnection conn) {

        synchronized (clients) {
            Client client = clients.get(conn.getClientID());
            if (client == null) {
                client = new Client(conn.getClientID());
                clients.put(conn.getClientID(), client);
            }

            // 以防止相同的clientID的连接过多。
            SocketConnection[] connections = client.getConnections();
            // Caps each client id at three connections. For example, with connections 4, 7 and 9
            // already attached, a new connection 12 for the same client is closed instead of
            // added.
            if (connections.length >= 3) {
                log.warn("same clientID comes id=" + conn.getClientID());
                // close runs while the clients lock is held; any exception from it is logged and
                // swallowed.
                closeConnection(conn);
            } else {
                client.addConnection(conn);
            }
        }
    }

    private static void closeConnection(SocketConnection connection) {
        try {
            connection.close(null);
        } catch (Exception e) {
            log.error(e);
        }
    }

    static void notify(int connectionID, boolean connected) {
        synchronized (listeners) {
            // Listeners run in registration order on the calling thread while the listener list is
            // locked.
            for (Clients.Listener listener : listeners) {
                if (connected) {
                    listener.clientConnected(connectionID);
                } else {
                    listener.clientClosed(connectionID);
                }
            }
        }
    }


    static void remove(SocketConnection conn) {
        Client client;
        synchronized (clients) {
            client = clients.get(conn.getClientID());
            if (client != null) {
                client.removeConnection(conn);
                // A client leaves the map as soon as its last connection goes, so isConnected
                // turns false for that id.
                if (client.isEmpty()) {
                    clients.remove(conn.getClientID());
                }
            }
            
            connections.remove(conn.getConnectionID());
        }

        // clientClosed fires only if a client record was found, so a connection that never got a
        // client (client id 0) is removed without notice.
        if (client != null) {
            notify(conn.getConnectionID(), false);
        }
    }

    /**
     * 根据连接的id，获得指定的连接
     *
     * @param connectionID
     * @return
     */
    public static SocketConnection getSocketConnection(int connectionID) {
        synchronized (connections) {
            return connections.get(connectionID);
        }
    }

    public static SocketConnection[] getSocketConnections() {
        SocketConnection[] array;
        synchronized (connections) {
            array = new SocketConnection[connections.size()];
            connections.values().toArray(array);
        }
        return array;
    }

    public static boolean isConnected(Long clientID) {
        synchronized (clients) {
            return clients.containsKey(clientID);
        }
    }
    
    public static Client getClient(long clientID) {
        synchronized (clients) {
        	return clients.get(clientID);
        }
    }

    public static Client[] getClients() {
        Client[] array;
        synchronized (clients) {
            array = new Client[clients.size()];
            clients.values().toArray(array);
        }
        return array;
    }

    static Long[] getClientIDs() {
        Long[] array;
        synchronized (clients) {
            array = new Long[clients.size()];
            clients.keySet().toArray(array);
        }
        return array;
    }

    /**
     * 服务器现在的用户数量
     **/
    public static int getClientCount() {
        synchronized (clients) {
            return clients.size();
        }
    }

    /**
     * 触发用户连接或关闭事件
     *
     */
    public interface Listener {

        void clientConnected(int connectionID);

        void clientClosed(int connectionID);
    }

    /**
     * 添加用户事件处理器，当用户连接或关闭时，会执行这一入口
     *
     * @param listener
     */
    public static void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
