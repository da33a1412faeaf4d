/*
 * Empty interface; it declares no methods for implementers to provide.
 */
package com.beldatra.base.framework.monitor;

public interface IKpiManagement
{
}
