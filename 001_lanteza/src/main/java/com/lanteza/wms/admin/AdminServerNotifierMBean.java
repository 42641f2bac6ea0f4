package com.lanteza.wms.admin;

/**
 * Management interface of AdminServerNotifier: it has no attributes or operations, only notifications.
 */
public interface AdminServerNotifierMBean
{
}
