package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is read or converted: the application instance whose timed text properties apply
 */
public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
