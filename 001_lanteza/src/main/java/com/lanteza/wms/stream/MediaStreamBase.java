package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The server's product name and the licence information that the licence checks read by key.
// No key is ever put here: sinfo stays empty, so every licence check that reads it fails.
public class MediaStreamBase
{
	public static final String PRODUCT_NAME = ReleaseInfo.getProject();
	public static final String p = PRODUCT_NAME;
	public static final String serverName = PRODUCT_NAME;
	public static final Map<String, Object> sinfo = Collections.unmodifiableMap(new HashMap<String, Object>());
}
