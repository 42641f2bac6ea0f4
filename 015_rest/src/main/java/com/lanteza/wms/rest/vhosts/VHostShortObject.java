package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ShortObject;

/**
 * Short form of a VHost in the list of VHosts: its name and the URI of its configuration.
 */
public class VHostShortObject extends ShortObject
{
	public VHostShortObject()
	{
	}

	public VHostShortObject(String name, String restURI)
	{
		super(name, restURI);
	}
}
