/*
 * Pairs a boolean check with the thread name ThreadCheckManager logs.
 */
package com.beldatra.base.framework.monitor;

public interface ThreadChecker
{
    public boolean check();

    public String getThreadName();
}
