/*
 * Callbacks that RtmpResponseMessage's notifyResponseStart and notifyResponseStop run on each
 * listener added.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public abstract void onResponseWriteStart(RtmpResponseMessage responseMessage);

	public abstract void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
