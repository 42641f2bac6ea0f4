/*
 * Checks how SmoothStreamingURL splits request paths into application, instance, stream name and
 * query. The cases are fragment URLs, full manifest URLs with a host, and paths holding spaces,
 * which are not valid URIs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothStreamingURLTest
{
	@Test
	public void fragmentRequestLeavesOutQualityLevelsAndFragments()
	{
		// QualityLevels and Fragments segments stay out of the stream name, and the query is
		// everything after the question mark.
		SmoothStreamingURL url = new SmoothStreamingURL("/live/inst1/myStream/QualityLevels(350000)/Fragments(video=0)?token=1", true);
		assertEquals("live", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("myStream", url.getStreamName());
		assertEquals("token=1", url.getQueryStr());
	}

	@Test
	public void fullManifestURLKeepsStreamFolders()
	{
		// Scheme, host and port are dropped. Everything between the instance and Manifest, folders
		// included, becomes the stream name, and a missing query reads as an empty string.
		SmoothStreamingURL url = new SmoothStreamingURL("http://host:1935/vod/inst1/folder/sample.mp4/Manifest", true);
		assertEquals("vod", url.getAppName());
		assertEquals("folder/sample.mp4", url.getStreamName());
		assertEquals("", url.getQueryStr());

		// With the flag false, the second path segment becomes the stream name.
		assertEquals("sample.mp4", new SmoothStreamingURL("/vod/sample.mp4", false).getStreamName());
	}

	@Test
	public void decodedPathThatIsNoValidURIIsStillSplitIntoItsNames()
	{
		// A space in the path still yields the same application, instance and stream name.
		SmoothStreamingURL url = new SmoothStreamingURL("http://host:1935/vod/inst1/my movie.mp4/Manifest", true);
		assertEquals("vod", url.getAppName());
		assertEquals("inst1", url.getAppInstanceName());
		assertEquals("my movie.mp4", url.getStreamName());

		// A query holding its own URL and a space is kept whole, colons and slashes included.
		url = new SmoothStreamingURL("/vod/inst1/my movie.mp4/Manifest?back=http://host/a b", true);
		assertEquals("vod", url.getAppName());
		assertEquals("my movie.mp4", url.getStreamName());
		assertEquals("back=http://host/a b", url.getQueryStr());
	}
}
