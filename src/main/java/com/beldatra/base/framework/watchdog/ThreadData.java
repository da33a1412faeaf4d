/*
 * Mutable per-thread record of blocked counts and owning pool, with public fields read and written
 * directly.
 */
package com.beldatra.base.framework.watchdog;

public class ThreadData
{
    public static final int NO_BELONG_POOL = -1;
    
    public long          lastBlockedCount;

    /**
     * The constructor does not set this field, so it starts at 0.
     */
    public long          lastBlockedTimeoutTimes;

    public boolean       updated        = false;
    
    public int           belongPool     = NO_BELONG_POOL;

    public ThreadData(long blockedCount, long waitCount,int belongPool)
    {
        lastBlockedCount = blockedCount;
        updated = true;
        this.belongPool = belongPool;
    }
}
