/*
 * Implemented by DvrPurgeControllerBase, which needs init before setCurrentDvrTime.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrStreamStore);
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentDvrTime);
	public long getLastPurgeTime();
}
