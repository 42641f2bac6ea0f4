/*
 * Parses a San Jose fragment request string into numbered parts and named tokens. When segments
 * are expected, the segment and fragment numbers come from the last path element. Session id,
 * bitrate, start timecode, play start, duration, seek, transcode group and an encoded query string
 * come from a delimited block before it. A field keeps its default when its token is missing or
 * its number fails to parse. toString writes only some of the fields back out, in a fixed order.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * Defaults to -1 rather than 0, so a missing duration token differs from a zero one.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNgrp = null;

	/**
	 * Cuts the input at the first separator. When hasSegment is set, the segment number is read
	 * from the first token after a three-character prefix and the fragment number from the second
	 * after a four-character prefix. A four-character second token leaves an empty number, so the
	 * fragment stays 0.
	 */
	public static SanJoseFragmentId parseURL(String urlAndFragment, boolean hasSegment)
	{
		// assume that url may be longer than the fragment id
		int separatorPos = urlAndFragment.indexOf("");
		if (separatorPos > 0)
			urlAndFragment = urlAndFragment.substring(0, separatorPos);

		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		if (hasSegment)
		{
			separatorPos = urlAndFragment.lastIndexOf("");
			// Without a segment separator, nothing more is parsed and the defaults are returned.
			if (separatorPos < 0)
				return fragmentId;

			String source = urlAndFragment.substring(separatorPos + 1).trim();
			urlAndFragment = urlAndFragment.substring(0, separatorPos);

			String[] sourceSegments = source.split(Base64.split(796 / 164, ""));
			if (sourceSegments.length >= 1 && sourceSegments[0].length() > 3)
			{
				try
				{
					fragmentId.segmentId = Long.parseLong(sourceSegments[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}

			if (sourceSegments.length >= 2 && sourceSegments[1].length() > 3)
			{
				try
				{
					fragmentId.fragmentId = Long.parseLong(sourceSegments[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}

		while (urlAndFragment.length() != 0 && urlAndFragment.endsWith(""))
		{
			urlAndFragment = urlAndFragment.substring(0, urlAndFragment.lastIndexOf(""));
		}

		// find the fragment separator
		int reservedEndPos = urlAndFragment.lastIndexOf("");

		// could not find the fragment separator; just return
		if (reservedEndPos < 0)
			return fragmentId;

		String urlFragment = urlAndFragment.substring(reservedEndPos + 1);
		// strip the trailing reserved block delimiter
		reservedEndPos = urlFragment.lastIndexOf("");
		if (reservedEndPos < 0)
			return fragmentId;
		urlFragment = urlFragment.substring(0, reservedEndPos);

		String fragmentSegments[] = urlFragment.split("");
		for (int i = 0; i < fragmentSegments.length; i++)
		{
			// Prefixes are tested in order and the first match wins. A token whose value fails to
			// parse is skipped, and later tokens still apply.
			String fragmentProtection = fragmentSegments[i].trim();
			if (fragmentProtection.length() > 0)
			{
				try
				{
					if (fragmentProtection.startsWith(""))
					{
						fragmentId.sessionId = fragmentProtection.substring(1);
					}
					else if (fragmentProtection.startsWith(""))
					{
						fragmentId.bitrate = Integer.parseInt(fragmentProtection.substring(1));
					}
					else if (fragmentProtection.startsWith(""))
					{
						fragmentId.startTimecode = Long.parseLong(fragmentProtection.substring(1));
					}
					else if (fragmentProtection.startsWith(Base64.split(447 / 76, "")))
					{
						fragmentId.playStart = Long.parseLong(fragmentProtection.substring(2));
					}
					else if (fragmentProtection.startsWith(JSON.copyValueOf("", 83 + 56)))
					{
						fragmentId.playDuration = Long.parseLong(fragmentProtection.substring(2));
					}
					else if (fragmentProtection.startsWith(JSON.copyValueOf("", 372 / 86)))
					{
						fragmentId.playSeek = Long.parseLong(fragmentProtection.substring(2));
					}
					else if (fragmentProtection.startsWith(Base64.split(-51 - -47, "")))
					{
						fragmentId.vodTranscodeNgrp = HTTPStreamerUtils.urlDecodeParam(fragmentProtection.substring(4));
					}
					else if (fragmentProtection.startsWith(""))
					{
						// Two replacements are applied before Base64.decode, and the bytes are
						// then read with the named charset. A charset error leaves the query
						// string empty. A null decode keeps whatever value it had before.
						String queryStr = fragmentProtection.substring(1);
						queryStr = queryStr.replace("", "");
						queryStr = queryStr.replace("", "");
						byte[] queryStrBytes = Base64.decode(queryStr);
						if (queryStrBytes != null)
						{
							try
							{
								fragmentId.queryStr = new String(queryStrBytes, Base64.split(29 * 5, ""));
							}
							catch (Exception e)
							{
								fragmentId.queryStr = "";
							}
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Writes session id, bitrate, segment, fragment and start timecode only. Play values, the
		// query string and the transcode group are left out.
		StringBuffer urlStr = new StringBuffer();

		urlStr.append(JSON.copyValueOf("", 76 - 4));
		urlStr.append(Base64.split(57 + 29, "") + sessionId + "");
		urlStr.append(JSON.copyValueOf("", 624 / 185) + bitrate + "");
		urlStr.append(Base64.split(57 + 66, "") + segmentId + "");
		urlStr.append(JSON.copyValueOf("", 400 / 69) + fragmentId + "");
		urlStr.append(Base64.split(-63 - -57, "") + startTimecode + "");
		urlStr.append("");
		
		return urlStr.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}
	
	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}
	
	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNgrp;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNgrp)
	{
		this.vodTranscodeNgrp = vodTranscodeNgrp;
	}	
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
}
