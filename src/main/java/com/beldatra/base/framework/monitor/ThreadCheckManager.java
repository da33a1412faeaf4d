/*
 * Process-wide list of ThreadChecker objects that others register, unregister and fetch. Each
 * change is logged at warn level with the checker's thread name, and a checker registered twice
 * appears twice.
 */
package com.beldatra.base.framework.monitor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadCheckManager
{
    private static final Log log = LogFactory.getLog(ThreadCheckManager.class);

    private Vector<ThreadChecker> checkers = new Vector<ThreadChecker>();

    private static ThreadCheckManager instance = new ThreadCheckManager();

    private ThreadCheckManager()
    {

    }

    public static ThreadCheckManager getInstance()
    {
        return instance;
    }

    public void registerChecker(ThreadChecker checker)
    {
        checkers.add(checker);
        log.warn("register checker successfully:" + checker.getThreadName());
    }

    public void unregisterChecker(ThreadChecker checker)
    {
        checkers.remove(checker);
        log.warn("unregister checker successfully:" + checker.getThreadName());
    }

    public ThreadChecker[] getAllCheckers()
    {
        // Copies the list into a new array, so callers can iterate it while checkers are added or
        // removed.
        return checkers.toArray(new ThreadChecker[0]);
    }
}
