/*
 * Client-side entry point for sending events to an event manager and for subscribing or
 * unsubscribing event types over one URL. Each instance keeps a URL, an optional SSLContext, a
 * listener and a timeout, while all instances share one lazily created EMSocketClient, and a
 * process-wide default instance can be stored. Events go one-way to the base URL; subscribe and
 * unsubscribe append /sub or /unsub and wait for a reply through remoteInvoke.
 */
package com.beldatra.base.rpc.em;

import com.beldatra.base.framework.StatusInfoUtil;
import com.beldatra.external.dsf.base.rpc.cdr.CdrEvent;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.net.URI;

import javax.net.ssl.SSLContext;

public class EMRequest {

   public final static String SUB_EVENT_METHOD   = "sub";

   public final static String UNSUB_EVENT_METHOD = "unsub";

   /**
    * 60 seconds in milliseconds, applied by both constructors.
    */
   private final static int DEFAULT_REQUEST_TIMEOUT = 60 * 1000;

   private static EMSocketClient socketClient = null;

   private static EMRequest instance = null;

   private int             timeout;

   private SSLContext      sslContext;
   
   private String          url;

   private IEMListener EMlistener;

   EMRequest(String url, IEMListener EMlistener) {
       this.url = url;
       this.EMlistener = EMlistener;
       setTimeout(DEFAULT_REQUEST_TIMEOUT);
   }

   EMRequest(String url, SSLContext sslContext,
       IEMListener EMlistener) throws Exception {
       // A null url passes this check; remoteInvoke rejects it later.
       if (url != null && !url.startsWith("ems")) {
           throw new Exception(
               "SSL type , must use 'ems' prefix");
       }

       if (sslContext == null) {
           throw new NullPointerException("SSL Context null");
       }

       this.url = url;
       this.EMlistener = EMlistener;
       setTimeout(DEFAULT_REQUEST_TIMEOUT);
       this.sslContext = sslContext;
   }

   public static EMRequest create(String url, IEMListener EMlistener) {
       return new EMRequest(url, EMlistener);
   }

   public static EMRequest create(String url, SSLContext sslContext,
       IEMListener EMlistener) throws Exception {
       return new EMRequest(url, sslContext, EMlistener);
   }

   public static void setDefault(EMRequest svcReq) {
       instance = svcReq;
   }

   public static EMRequest getDefault() {
       return instance;
   }

   public String getURL() {
       return url;
   }
   

   public void setTimeout(int timeout) {
       this.timeout = timeout;
   }

   public int getTimeout() {
       return timeout;
   }

   boolean isSupport(String url) {
       // Accepts both the em and ems schemes, since both start with em.
       return url.startsWith("em");
   }

   public void sendEM(CdrEvent event) throws Exception {
       remoteInvoke(url, true, event);

   }
   

   public void subscribe(String eventType) throws Exception {
       subscribe(EventClassType.createByEventType(eventType));
   }

   public void subscribe(EventClassType eventType) throws Exception {
       String url0 = url + '/' + SUB_EVENT_METHOD;
       remoteInvoke(url0, false, new CdrEvent(eventType));
   }

   public void unSubscribe(String eventType) throws Exception {
       unSubscribe(EventClassType.createByEventType(eventType));
   }

   public void unSubscribe(EventClassType eventType) throws Exception {

           if (StatusInfoUtil.isFrameworkStopping()) {
               return;
           }

           String url0 = url + '/' + UNSUB_EVENT_METHOD;
           remoteInvoke(url0, false, new CdrEvent(eventType));
   }
   

   EMSocketPDU remoteInvoke(String serviceULR, boolean oneway, CdrEvent event) throws Exception {

       if (url == null) {
           throw new Exception("'imap.rpc.em' not set, cannot use EM.");
       }

       if (isSupport(serviceULR)) {
           URI uri = new URI(serviceULR);
           if (oneway) {
               // One-way sends return null and do not wait for any reply.
               getSocketClient().sendOneway(uri, event, this.sslContext,
                       EMlistener, this.timeout);
               return null;
           } else {
               return getSocketClient().sendRequest(uri,
                   event, this.sslContext,
                   EMlistener, this.timeout);
           }
       } else {
           throw new IllegalArgumentException("Unspported protocol: " + url);
       }
   }
   

   /**
    * Synchronized so concurrent callers create only one shared client; setEMSocketClient replaces
    * it without taking this lock.
    */
   public synchronized static EMSocketClient getSocketClient() {
       if (socketClient == null) {
           socketClient = new EMSocketClient();
       }
       return socketClient;
   }

   public void close() {
       // If no client was ever created there is nothing to close; otherwise the shared client is
       // given this request's url.
       if(socketClient != null ) {
           socketClient.close(url);
       }       
   }

   static void setEMSocketClient(EMSocketClient eMSocketClient) {
       EMRequest.socketClient = eMSocketClient;
   }
}
