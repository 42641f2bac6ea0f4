/*
 * Adds access to the underlying message and turns the Range header into a single byte range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	// parses the byte range of the request (bytes=start-end, bytes=start-, bytes=-suffixLen); overlapping ranges are joined; null if none
	public HTTPStreamerByteRange getByteRange()
	{
		String rangeStr = getHeader("range");
		if (rangeStr == null)
			return null;
		// Only the text after the first equals sign is read; the unit before it is not checked.
		int pos = rangeStr.indexOf('=');
		if (pos < 0)
			return null;

		HTTPStreamerByteRange result = null;
		for (String part : rangeStr.substring(pos + 1).split(","))
		{
			part = part.trim();
			int dash = part.indexOf('-');
			if (dash < 0)
				continue;
			try
			{
				String startStr = part.substring(0, dash).trim();
				String endStr = part.substring(dash + 1).trim();
				HTTPStreamerByteRange range = new HTTPStreamerByteRange();
				if (startStr.length() == 0)
				{
					// A suffix range has no start, so -500 gives start -1 and length 500.
					range.setRangeStart(-1);
					range.setRangeLen(Long.parseLong(endStr));
				}
				else
				{
					long start = Long.parseLong(startStr);
					range.setRangeStart(start);
					// 100-199 gives length 199 - 100 + 1 = 100, while 100- gives Long.MAX_VALUE -
					// 100 as an open end.
					range.setRangeLen(endStr.length() == 0 ? Long.MAX_VALUE - start : Long.parseLong(endStr) - start + 1);
				}
				// A reversed part such as 200-100 gives length -99 and is dropped, as is any part
				// with a non-number.
				if (range.getRangeLen() < 0)
					continue;
				// Later parts merge into the first only when both have a start; a suffix part
				// after the first one is ignored.
				if (result == null)
					result = range;
				else if (result.getRangeStart() >= 0 && range.getRangeStart() >= 0)
					result.testForOverlapAndExtend(range);
			}
			catch (NumberFormatException e)
			{
				continue;
			}
		}
		return result;
	}
}
