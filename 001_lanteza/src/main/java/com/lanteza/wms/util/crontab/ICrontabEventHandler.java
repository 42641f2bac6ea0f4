/*
 * Callback interface through which a crontab schedule hands over its events.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent event);
}
