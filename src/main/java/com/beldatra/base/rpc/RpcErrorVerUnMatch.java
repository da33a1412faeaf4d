/*
 * An IOException that carries the upgrade information from the server hello along with its
 * message, so code that catches a version mismatch can read that information back.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.rpc.handshake.ServerHello;

import java.io.IOException;

/**
 * 在客户端升级接口处理类中。因为要实现判断对端升级包版本与自身升级包版本不一致情况的异常，所以使用此异常。
 */
public class RpcErrorVerUnMatch extends IOException
{
    private static final long serialVersionUID = 5808584362894322227L;
    private ServerHello.RpcUpgradeInfo rpcUpgradeInfo;

    /**
     * 构造函数
     * 
     * @param msg 错误描述字符串
     * @param rpcUpgradeInfo 升级信息
     */
    public RpcErrorVerUnMatch(String msg, ServerHello.RpcUpgradeInfo rpcUpgradeInfo)
    {
        super(msg);
        this.rpcUpgradeInfo = rpcUpgradeInfo;
    }

    public ServerHello.RpcUpgradeInfo getRpcUpgradeInfo()
    {
        return rpcUpgradeInfo;
    }

    public void setRpcUpgradeInfo(ServerHello.RpcUpgradeInfo rpcUpgradeInfo)
    {
        this.rpcUpgradeInfo = rpcUpgradeInfo;
    }
}
