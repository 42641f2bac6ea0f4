/*
 * Checks that ModuleCore.getStreamLength, given an AMF mixed array of names instead of one name,
 * opens a media reader for each entry in key order. The vhost's reader for the base stream
 * extension is replaced by NameReader, which only records the name passed to init. readNames
 * therefore shows which streams were looked up.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ModuleCoreTest
{
	/**
	 * Static so that reader instances, built from the class name registered below, can reach it.
	 */
	static List<String> readNames = new ArrayList<String>();

	/**
	 * Public and static with a no-argument constructor, so it can be created from its class name
	 * alone.
	 */
	public static class NameReader extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String path, String name)
		{
			// Records the name and reads nothing.
			readNames.add(name);
		}

		/**
		 * init opened nothing, so there is nothing to close.
		 */
		public void close()
		{
		}
	}

	@Test
	public void streamLengthOfAnArrayReadsEachStream()
	{
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getMediaReaders().getMediaReaderDefs().put(MediaStream.BASE_STREAM_EXT, new MediaReaderItem(MediaStream.BASE_STREAM_EXT, NameReader.class.getName()));
		IApplicationInstance appInstance = new Application("vod", vhost).getAppInstance("_definst_");
		Client client = (Client) vhost.getClient(-1, true);
		client.setAppInstance(appInstance);

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "first");
		names.put("1", "second");
		AMFDataList params = new AMFDataList();
		// Call layout: command name, transaction id, a null command object, then the argument.
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(1.0));
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);
		// The names come back in the order of keys "0" and "1".
		assertEquals(Arrays.asList("first", "second"), readNames);
	}
}
