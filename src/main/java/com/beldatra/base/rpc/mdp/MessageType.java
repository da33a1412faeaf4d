package com.beldatra.base.rpc.mdp;

/*
 * MDP 基础类型（规定了消息的类型）
 */
public class MessageType {
	// 请求广播
	public static final byte REQUESTBROADCAST = 0x01;
	// 回应广播
	public static final byte RESPONSEBROADCAST = 0x02;
	// 注册
	public static final byte REGISTER = 0x03;
	// 重启
	public static final byte RESTART = 0x04;
	// 发送00帧
	public static final byte SENDANSWERFRAME = 0x05;
	// 请求非广播
	public static final byte REQUESTNOTBROADCAST = 0x06;
	// 回应非广播
	public static final byte RESPONSENOTBROADCAST = 0x07;
	// 定时器
	public static final byte TIMER = 0x08;
	// 退出
	public static final byte EXIT = 0x09;
	// 心跳
	public static final byte SHAKEHAND = 0x10;
	// 重连
	public static final byte RECONNECT = 0x11;
	// 查询状态
	public static final byte QUERY_STATE = 0x15;
	// HTTPD/jboss返回9301
	public static final byte MSG_DISPFAIL_RSP = 0x1B;
	/**
	 * Listed out of numeric order. 0x0A falls between EXIT (0x09) and SHAKEHAND (0x10).
	 */
	public static final byte MSG_GETRESOURCE = 0x0A;
}
