/*
 * Integer status codes for MDP message exchange: 0 is success and codes 1 to 5 name failures,
 * which MDPError.getError turns into exceptions with matching messages.
 */
package com.beldatra.external.dsf.base.rpc.mdp;

public class ErrorCode {

	/**
	 * 正常，无错误
	 */
	public static final int IMAP_OK = 0;
	/**
	 * 除端口连接错误和端口超时错误以外的其他异常
	 */
	public static final int IMAP_OTHER_ERROR = 1;
	/**
	 * 端口发送阻塞超时，等不到端口将消息发送出去
	 */
	public static final int IMAP_TIMEOUT = 2;
	/**
	 * asn.1消息分发至远程进程时，发生错误，调用传输层发送（外部应用端口）消息出错
	 */
	public static final int IMAP_MDP_DISP_ERROR = 3;
	/**
	 * rpc请求消息（ASN.1）分发至远程进程时，调用传输层发送消息出错，本地并无此远程进程
	 */
	public static final int IMAP_TMGR_DISP_ERROR = 4;
	/**
	 * 端口连接中断
	 */
	public static final int IMAP_MDP_CONN_ERROR = 5;
}
