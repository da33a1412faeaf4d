/*
 * Reads watchdog settings from JVM system properties. The constructor captures the check interval,
 * the stack-logging cap and the ignored lock names once. The enable flag is reread on each call.
 * The two memory limits are read on first use, then cached, and each is raised to its built-in
 * floor when set lower.
 */
package com.beldatra.base.framework.watchdog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Config
{
    //default 60000
    public final static String CHECK_INTERVAL_KEY = "imap.watchdog.checkInterval";

    public final static String POOL_TIMEOUT_KEY = "imap.watchdog.poolTimeout";

    public final static String Watchdog_Enable = "enablewatchdog";

    private final static String MAX_LOG_STACK_KEY = "imap.watchdog.maxLogStack";
    
    private final static String ADDTIONAL_IGNORE_LOCKS_KEY = "imap.watchdog.ignoredLocks";

    public final static int DEFAULT_CHECK_INTERVAL = 60000;

    private final static int DEFAULT_MAX_LOG_STACK = Integer.MAX_VALUE;

    public static final int MAX_LOCK_TIMEOUT = 60; 
    
    public final static int MAX_LOCK_THREAD     = 1; 

    public static final int MIDDILE_LOCK_TIMEOUT = 30;
    
    public final static int MIDDILE_LOCK_THREAD     = 3;

    public static final int POOL_LOCK_TIMEOUT = 10;
    
    public static final String OLD_GEN_MEMORY_LIMIT_KEY = "ds.oldgenless";

    public static final int OLD_GEN_MEMORY_LIMIT       = 2 * 1024 * 1024;

    public static final String PERM_GEN_MEMORY_LIMIT_KEY = "ds.permgenless";
    
    public static final int PERM_GEN_MEMORY_LIMIT       = 2 * 1024 * 1024;

    /**
     * Starting contents of ignoredLockSet; isIgnoredLock matches names exactly, including the $
     * form of nested classes.
     */
    private final static String[] ignoreLockNames = { "java.util.TaskQueue",
                                                     "java.lang.ref.ReferenceQueue$Lock",
                                                     "java.lang.ref.Reference$Lock",
                                                     "java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject",
                                                     "java.util.concurrent.SynchronousQueue$TransferStack",
                                                     "com.beldatra.base.rpc.nio.QueuedThreadPool$PoolThread" };

    public final static String[] PoolName = { "accept_pool", "MrbServer_pool",
                                             "MsgDispatch_pool", "read_pool",
                                             "task_pool" };

    public final static int[] PoolMAXSET = { 5, 10, 10, 10, 50 };

    private final int checkInterval;

    private final int maxLogStack;

    private final Set<String> ignoredLockSet;

    /**
     * Zero means not yet computed; getOldGenMemoryLimit fills it on first call, and permGenLimit
     * works the same way.
     */
    private long oldGenLimit = 0l;
    
    private long permGenLimit = 0l;
    
    public Config()
    {
        // Integer.getInteger falls back to the default when the property is absent or not a valid
        // integer, so a malformed value yields 60000 here.
        checkInterval = Integer.getInteger(CHECK_INTERVAL_KEY,
                                           DEFAULT_CHECK_INTERVAL);
        maxLogStack = Integer
            .getInteger(MAX_LOG_STACK_KEY, DEFAULT_MAX_LOG_STACK);
        ignoredLockSet = new HashSet<String>(Arrays.asList(ignoreLockNames));
        addIgnoredLocks();
    }

    private void addIgnoredLocks()
    {
        String lockNameProperty = System.getProperty(ADDTIONAL_IGNORE_LOCKS_KEY);
        if (lockNameProperty == null)
        {
            return;
        } 
        // Entries are comma-separated and trimmed, and blank ones are skipped: the value " a , ,b"
        // adds a and b.
        String[] names = lockNameProperty.split(",");
        for (String name: names)
        {
            String lockName = name.trim();
            if (lockName.length() > 0 )
            {
                ignoredLockSet.add(lockName);
            }
        }
    }
    
    public final boolean isWatchdogEnable()
    {
        // An absent property leaves the watchdog on; once set, only the text true in any case
        // enables it, so enablewatchdog=yes turns it off.
        String watchdogEnable = System.getProperty(Watchdog_Enable);
        if (watchdogEnable!= null)
        {
            return Boolean.getBoolean(Watchdog_Enable);
        }
        return true;
    }
    
    public final long getOldGenMemoryLimit()
    {
        // The floor is positive, so a computed value is never zero and the property is read only
        // once per Config.
        if (oldGenLimit != 0)
        {
            return oldGenLimit;
        } 
        // Long.getLong gives 0 for a missing or malformed property, which the floor below
        // replaces; for example 1000 becomes 2097152, while 4194304 is kept.
        long limit = Long.getLong(OLD_GEN_MEMORY_LIMIT_KEY,0);
        if (limit < OLD_GEN_MEMORY_LIMIT)
        {
           oldGenLimit = OLD_GEN_MEMORY_LIMIT;
        } else
        {
            oldGenLimit = limit;
        }
        return oldGenLimit;
    }
    
    
    
    public final long getPermGenMemoryLimit()
    {
        if (permGenLimit != 0)
        {
            return permGenLimit;
        } 
        // Same clamp as the old-gen limit, using ds.permgenless and PERM_GEN_MEMORY_LIMIT.
        long limit = Long.getLong(PERM_GEN_MEMORY_LIMIT_KEY,0);
        if (limit < PERM_GEN_MEMORY_LIMIT)
        {
           permGenLimit = PERM_GEN_MEMORY_LIMIT;
        } else
        {
            permGenLimit = limit;
        }
        return permGenLimit;
    }
    
    public final int getCheckInterval()
    {
        return checkInterval;
    }
    
    
    public final int getMaxLogStack()
    {
        return maxLogStack;
    }
    
    
    public final boolean isIgnoredLock(String lockName)
    {
        return ignoredLockSet.contains(lockName);
    }

}
