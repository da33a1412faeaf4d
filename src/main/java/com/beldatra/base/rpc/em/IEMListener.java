/*
 * Receives each decoded event; the restart notice passes a null connection.
 */
package com.beldatra.base.rpc.em;

import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;

public interface IEMListener {

    void handlePDU(SocketConnection connection, CdrEvent event)
            throws Exception;

}
