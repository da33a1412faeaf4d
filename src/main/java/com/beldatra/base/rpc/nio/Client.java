/*
 * Holds every open SocketConnection that shares one client id, plus an enable flag and a
 * connection number. All access to the connection stack is synchronized on the stack itself.
 * getConnections hands out a snapshot array, so callers can iterate without holding the lock.
 */
package com.beldatra.base.rpc.nio;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一个Client类表示一个客户端，持有该客户端的所有连接。
 */
public class Client {

    private static Log log = LogFactory.getLog(Client.class);


    public int getConnectionNumber() {
        return connectionNumber;
    }

    public void setConnectionNumber(int connectionNumber) {
        this.connectionNumber = connectionNumber;
    }

    /**
     * Set by Clients.add to the size of the client map right after this client was inserted, e.g.
     * 3 when it makes the map hold three clients.
     */
    private int connectionNumber;

    /**
     * 客户端id
     */
    private long clientID;

    private Boolean enable = true;

    Client(long clientID) {
        this.clientID = clientID;
    }

    private final Stack<SocketConnection> connetions = new Stack<SocketConnection>();

    void setClientID(long id) {
        this.clientID = id;
    }

    public long getClientID() {
        return clientID;
    }

    public SocketConnection[] getConnections() {
        SocketConnection[] array;

        synchronized (connetions) {
            array = new SocketConnection[connetions.size()];
            connetions.toArray(array);
        }

        return array;
    }

    public void setEnable(boolean useable) {
        this.enable = useable;
    }

    public boolean enable() {
        return enable;
    }

    boolean isEmpty() {

        boolean empty;
        synchronized (connetions) {
            empty = connetions.isEmpty();
        }

        return empty;
    }

    /**
     * Linear scan under the lock; returns null when no connection carries the given id.
     */
    SocketConnection getConnection(int connectinID) {
        synchronized (connetions) {
            for (SocketConnection conn : connetions) {
                if (conn.getConnectionID() == connectinID) {
                    return conn;
                }
            }
        }

        return null;
    }

    void addConnection(SocketConnection conn) {
        synchronized (connetions) {
            connetions.push(conn);
            log.error("add connection, client id=" + clientID + "; connection id=" + conn);
        }
    }

    void removeConnection(SocketConnection conn) {
        synchronized (connetions) {
            // Stack.remove uses equals and removes only the first matching entry.
            connetions.remove(conn);
        }
    }
}
