/*
 * Builds the server's listening endpoints once, in the constructor, from a comma-separated list of
 * URLs in a system property. The constructor first derives the base port and the ORB port property
 * from it. It then reads the connection mode, may rewrite dotted IPv4 addresses to a host taken
 * from the environment, and passes each trimmed entry to add. add picks a port, creates an http,
 * https, tcp or tcps connector, probes the port and records it. Shared lists hold the web, socket
 * and all connectors and the claimed ports, and later add calls consult these lists. When the list
 * is non-empty, three KPIs report the connector lists each time they are read.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.framework.Framework;
import com.beldatra.base.framework.monitor.Kpi;
import com.beldatra.base.framework.monitor.KpiManagement;
import com.beldatra.base.rpc.nio.IConnector;
import com.beldatra.base.rpc.nio.SocketConnector;
import com.beldatra.base.rpc.nio.SocketServerConnector;
import com.beldatra.external.sf.ssl.CipherMapping;

import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * 根据配置文件配置项"imap.rpc.connectors"的配置，生成服务端各种connector
 * 
 * 例子：<br>
 * imap.rpc.connectors=http://0.0.0.0:8000, tcp://0.0.0.0:8001, https://0.0.0.0:8000/restricted,
 * tcps://0.0.0.0:8001/restricted
 * 
 */
public class RpcConnectorManager
{

    /** https协议头. */
    public static final String HTTPS = "https";

    /** http协议头. */
    public static final String HTTP = "http";

    /** 服务端以tcp通讯的协议头. */
    public static final String TCP = "tcp";

    /** 服务端以ssl的tcp通讯的协议头. */
    public static final String TCPS = "tcps";

    /** 服务端以mdp方式接受的协议头. */
    public static final String MDP = "mdp";

    /** 服务端以mdps方式接受的协议头. */
    public static final String MDPS = "mdps";

    /** request url="受限制环境". */
    private static final String RESTRICTED = "/restricted";

    /** property="连接点配置". */
    private static final String PROPERTY_CONNECTORS = "imap.rpc.connectors";

    /** property="基本端口配置". */
    private static final String PROPERTY_BASEPORT = "baseport";

    /**
     * System property holding the connection mode; initConnectionMode turns it into 0, 1 or 2.
     */
    private static final String CONNECTION_MODE = "imap.connection.mode";

    /**
     * ORB port written to the system property when baseport is missing or not a number.
     */
    private static final String CORBA_DEFAULT_PORT = "31036";

    private static Log log = LogFactory.getLog(RpcConnectorManager.class);

    /** http连接点列表. */
    private List<Connector> webConnectors = new ArrayList<Connector>();

    /** 通讯连接点列表. */
    private List<SocketConnector> socketConnectors = new ArrayList<SocketConnector>();

    /**
     * Every connector created by add, in creation order; getLocalURL and the all-connectors KPI
     * read it.
     */
    private List<IConnector> connectors = new ArrayList<IConnector>();
    /**
     * Ports claimed by earlier add calls, used both to steer a connector off a base-derived port
     * that is taken and by portCheck to reject a duplicate.
     */
    private List<Integer> ports = new ArrayList<Integer>();

    /**
     * After initConnectionMode this is 0, 1 or 2; add skips http and tcp in mode 2 and https and
     * tcps in mode 0, so mode 1 accepts all four schemes.
     */
    private int mode = 0;

    /**
     * -1 means no base port, and each connector then uses the port in its URL. Otherwise tcp takes
     * baseport, http baseport+1, tcps baseport+2 and https baseport+3; for example, 8000 gives
     * 8000, 8001, 8002 and 8003.
     */
    private int baseport = -1;

    /**
     * A port conflict found by portCheck inside add propagates out of the constructor as a
     * BindException, and entries after the failing one are never processed.
     */
    RpcConnectorManager() throws Exception
    {
        String connectorConfig = System.getProperty(PROPERTY_CONNECTORS);
        String connectionMode = System.getProperty(CONNECTION_MODE);

        try
        {
            // A missing property also lands in the catch, since parsing null throws
            // NumberFormatException; for example, baseport 8000 sets the ORB port to 7999.
            baseport = Integer.valueOf(System.getProperty(PROPERTY_BASEPORT)).intValue();
            System.setProperty("imap.rpc.orb.port", String.valueOf(baseport - 1));// Corba端口=baseport-1
        }
        catch (NumberFormatException e)
        {
            baseport = -1;
            System.setProperty("imap.rpc.orb.port", CORBA_DEFAULT_PORT);
        }

        // With no list, nothing is created and no KPIs are registered, so the has methods return
        // false, getLocalURL returns an empty string and mode stays 0.
        if (connectorConfig == null || "".equals(connectorConfig))
        {
            log.warn("property '" + PROPERTY_CONNECTORS + "' not set or empty.");
        }
        else
        {
            initConnectionMode(connectionMode);

            String localhost = System.getenv("LOCALHOST_FLOATSERVERNAME");
            if (!isListenAllIp() && localhost != null && !"".equals(localhost.trim()))
            {
                connectorConfig = connectorConfig.replaceAll("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", localhost);

            }

            // Entries are split on commas and trimmed, so spaces after commas are tolerated; add
            // logs and skips an entry that is not a valid URI.
            String[] connectorstr = connectorConfig.split(",");

            for (int i = 0; i < connectorstr.length; i++)
            {
                add(connectorstr[i].trim());
            }

            // Each KPI value is rebuilt on every read from an array copy of its list, with a pipe
            // after each item.
            KpiManagement.getInstance().registerKpi("DSF", new Kpi("DSWebConnectors")
            {
                @Override
                public String getKpiValue()
                {
                    StringBuilder ss = new StringBuilder();
                    Connector[] connectors = webConnectors.toArray(new Connector[0]);
                    for (int i = 0; i < connectors.length; i++)
                    {
                        ss.append(connectors[i].getName()).append("|");
                    }
                    return ss.toString();
                }

                @Override
                public String getDescription()
                {
                    return "DS http connectors information.";
                }
            });

            KpiManagement.getInstance().registerKpi("DSF", new Kpi("DSTcpConnectors")
            {
                @Override
                public String getKpiValue()
                {
                    StringBuilder ss = new StringBuilder();
                    SocketConnector[] connectors = socketConnectors.toArray(new SocketConnector[0]);
                    for (int i = 0; i < connectors.length; i++)
                    {
                        ss.append(connectors[i].toString()).append("|");
                    }
                    return ss.toString();
                }

                @Override
                public String getDescription()
                {
                    return "DS tcp connectors information.";
                }
            });

            // A connector whose getURI throws is left out of this value without logging.
            KpiManagement.getInstance().registerKpi("DSF", new Kpi("DSAllConnectors")
            {
                @Override
                public String getKpiValue()
                {
                    StringBuilder ss = new StringBuilder();
                    IConnector[] allconnectors = connectors.toArray(new IConnector[0]);
                    for (int i = 0; i < allconnectors.length; i++)
                    {
                        try
                        {
                            ss.append(allconnectors[i].getURI().toString()).append("|");
                        }
                        catch (Exception e)
                        {}
                    }
                    return ss.toString();
                }

                @Override
                public String getDescription()
                {
                    return "DS all connectors information.";
                }
            });
        }
    }

    /**
     * Defaults to true; only an explicit ListenAllIp of 0 in the properties file named by
     * imapcfgpath turns it off, and any failure to load or parse is logged and keeps true.
     */
    private boolean isListenAllIp()
    {
        boolean isListenAllIp = true;
        try
        {
            String imapCfg = System.getProperty("imapcfgpath");
            Properties prop = FileUtil.loadProperties(imapCfg);

            String listenAllIp = prop.getProperty("ListenAllIp");
            if (listenAllIp != null && Integer.parseInt(listenAllIp.trim()) == 0)
            {
                isListenAllIp = false;
            }
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return isListenAllIp;
    }

    /**
     * Any value other than 1 or 2, including null or non-numeric text, yields 0.
     */
    void initConnectionMode(String connectionMode)
    {
        try
        {
            mode = Integer.valueOf(connectionMode).intValue();
        }
        catch (Exception e)
        {
            mode = 0;
        }

        if (mode != 1 && mode != 2)
        {
            mode = 0;
        }
    }

    /**
     * 依据url添加连接点
     * 
     * @param url 连接点url
     * @throws Exception 连接点异常
     */
    void add(String url) throws Exception
    {
        URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            log.error("Invalid connector URL, " + e + " : " + url);
            return;
        }

        // A path ending in /restricted marks the connector as restricted, and getLocalURL passes
        // over restricted connectors first.
        boolean isRestricted = uri.getPath().endsWith(RESTRICTED);

        if ((uri.getScheme()).equalsIgnoreCase(HTTP))
        {
            if (mode == 2)
            {
                return;
            }

            // Prefers baseport+1 and falls back to the URL's port when no base port is set or an
            // earlier entry already claimed it; with baseport 8000, two http entries get 8001 and
            // then the second entry's own URL port.
            final int val = baseport + 1;

            final int port;

            if (baseport == -1 || ports.contains(Integer.valueOf(val)))
            {
                port = uri.getPort();
            }
            else
            {
                port = val;
            }

            WebConnector connector = new WebConnector(uri.getHost(), port, isRestricted);
            // portCheck runs before anything is recorded, so a rejected connector never reaches
            // the lists, and its BindException ends the whole constructor loop.
            portCheck(connector);

            webConnectors.add(connector);
            connectors.add(connector);
            // Records the connector's actual port, which later entries and portCheck compare
            // against.
            ports.add(connector.getPort());
        }
        else if ((uri.getScheme()).equalsIgnoreCase(HTTPS))
        {
            if (mode == 0)
            {
                return;
            }

            final int val = baseport + 3;

            final int port;

            if (baseport == -1 || ports.contains(Integer.valueOf(val)))
            {
                port = uri.getPort();
            }
            else
            {
                port = val;
            }

            // A missing SSL context is recorded and reported as a certificate error, but creation
            // goes on with that context.
            SSLContext context = Framework.getSSLcontext();
            if (context == null)
            {
                FrameInformationManager.getInstance().record("HTTP SSL",
                                                             "Checking whether HTTPS SSL config exist",
                                                             false);
                InternalErrorUtil.printInternalError("https",
                                                     IEC.RPC.CERTIFICATE_ERROR,
                                                     IEC.getErrorDesc(IEC.RPC.CERTIFICATE_ERROR));
            }

            SslContextFactory mySslContextFactory = new SslContextFactory();
            WebConnectorSsl connector = new WebConnectorSsl(uri.getHost(), port, isRestricted, mySslContextFactory);

            mySslContextFactory.setSslContext(context);

            // Cipher suites come from the encryption level, where an empty value counts as high,
            // and from whether DH suites are loaded; client certificates are required only when
            // imap.ssl.authPeer is exactly "true".
            String encryptLevel = System.getProperty("imap.ssl.encryptLevel", "high");
            if ("".equals(encryptLevel))
            {
                encryptLevel = "high";
            }
            boolean isLoadDH = "true".equals(System.getProperty("imap.ssl.loadDH", "false"));
            mySslContextFactory.setIncludeCipherSuites(CipherMapping.getCipherList(encryptLevel, isLoadDH));

            String authPeer = System.getProperty("imap.ssl.authPeer", "false");

            if ("true".equals(authPeer))
            {
                mySslContextFactory.setNeedClientAuth(true);
            }

            portCheck(connector);

            webConnectors.add(connector);
            connectors.add(connector);
            ports.add(connector.getPort());
        }
        else if ((uri.getScheme()).equalsIgnoreCase(TCP))
        {
            if (mode == 2)
            {
                return;
            }

            final int port;

            // tcp takes baseport itself, with the same fallback to the URL's port when no base
            // port is set or the port is taken.
            if (baseport == -1 || ports.contains(Integer.valueOf(baseport)))
            {
                port = uri.getPort();
            }
            else
            {
                port = baseport;
            }

            SocketServerConnector connector = new SocketServerConnector(null,
                                                                        new RpcSocketProtocolTCP(),
                                                                        uri.getHost(),
                                                                        port,
                                                                        isRestricted);
            portCheck(connector);

            socketConnectors.add(connector);
            connectors.add(connector);
            ports.add(connector.getPort());
        }
        else if ((uri.getScheme()).equalsIgnoreCase(TCPS))
        {
            if (mode == 0)
            {
                return;
            }

            // tcps prefers baseport+2, for example 8002 for base 8000, and otherwise uses the
            // URL's port.
            final int val = baseport + 2;

            final int port;

            if (baseport == -1 || ports.contains(Integer.valueOf(val)))
            {
                port = uri.getPort();
            }
            else
            {
                port = val;
            }

            // Same null-context reporting as https; the context, possibly null, is handed straight
            // to the socket connector.
            SSLContext context = Framework.getSSLcontext();
            if (context == null)
            {
                FrameInformationManager.getInstance().record("TCP SSL",
                                                             "Checking whether TCP SSL config is ok",
                                                             false);
                InternalErrorUtil.printInternalError("tcps",
                                                     IEC.RPC.CERTIFICATE_ERROR,
                                                     IEC.getErrorDesc(IEC.RPC.CERTIFICATE_ERROR));
            }
            SocketServerConnector connector = new SocketServerConnector(context,
                                                                        new RpcSocketProtocolTCPSsl(),
                                                                        uri.getHost(),
                                                                        port,
                                                                        isRestricted);

            portCheck(connector);

            socketConnectors.add(connector);
            connectors.add(connector);
            ports.add(connector.getPort());
        }
        else
        {
            // Any other scheme, mdp and mdps included, is logged and skipped, and the port record
            // below still runs.
            log.error("Invalid connector, unsupported protocol : " + url);
        }

        // Rewritten after each entry that reaches here, so it ends up listing every claimed port;
        // entries skipped by mode or a bad URI return before this line.
        FrameInformationManager.getInstance().record("Listening Ports",
                                                     Arrays.toString(ports.toArray()));
    }

    /**
     * 当且仅当存在至少一个socket通讯的连接点，返回true
     * 
     * @return 服务端存在至少一个socket通讯的连接点，返回true
     */
    boolean hasSocketConnector()
    {
        return !socketConnectors.isEmpty();
    }

    /**
     * 返回服务器所有的socket连接点
     * 
     * @return 所有的socket连接点
     */
    Collection<SocketConnector> getSocketConnectors()
    {
        return socketConnectors;
    }

    /**
     * 当且仅当存在至少一个http协议的连接点，返回true
     * 
     * @return 服务端存在至少一个http协议的连接点，返回true
     */
    boolean hasWebConnector()
    {
        return !webConnectors.isEmpty();
    }

    /**
     * 返回服务器http协议的所有连接点
     * 
     * @return 服务器http协议的所有连接点
     */
    Collection<Connector> getWebConnectors()
    {
        return webConnectors;
    }

    /**
     * 获取本地连接点url。本地连接点url为服务端第一个的非受限连接点。如果所有服务端的连接点都是受限连接点，则后台第一个连接点url为本地连接点。
     * 
     * @return 服务端的第一个连接点url
     */
    String getLocalURL() throws Exception
    {
        if (connectors.isEmpty())
        {
            return "";
        }

        for (IConnector connector : connectors)
        {
            if (!connector.isRestricted())
            {
                return connector.getURI().toString();
            }
        }

        return connectors.get(0).getURI().toString();
    }

    /**
     * Returns the live list itself, not a copy.
     */
    List<Integer> getPortList()
    {
        return ports;
    }

    int getBasePort()
    {
        return baseport;
    }

    int getConnectionMode()
    {
        return mode;
    }

    /**
     * Two checks: the port must not already be claimed by this manager, and a ServerSocket must be
     * able to bind it on all interfaces, whatever host the connector names. Either failure is
     * recorded and raised as BindException.
     */
    private void portCheck(IConnector connector) throws BindException
    {

        for (int port : ports)
        {
            if (port == connector.getPort())
            {
                FrameInformationManager.getInstance().record("Listening Ports",
                                                             String.format("Checking whether port is avalible:%d",
                                                                           port),
                                                             false);
                throw new BindException("Address already in use: bind " + port);
            }
        }

        int port = connector.getPort();
        ServerSocket server = null;

        try
        {
            server = new ServerSocket(port);
        }
        catch (Exception e)
        {
            FrameInformationManager.getInstance().record("Listening Ports",
                                                         "Checking whether port is avalible:" + port,
                                                         false);
            throw new BindException("Address already in use: bind " + port);
        }
        finally
        {
            // The probe socket is closed at once so the real connector can bind the port later; a
            // failure to close is only logged.
            if (server != null)
            {
                try
                {
                    server.close();
                    server = null;
                }
                catch (Exception e)
                {
                    log.error("", e);
                }
            }
        }
    }

}
