/*
 * Implements the server side of the stream commands a client can call: creating, initialising,
 * releasing and deleting streams, publishing, playing, seeking and pausing, and various stream and
 * client settings and queries. Most handlers are static and take the calling client, the incoming
 * request and its AMF parameter list, and they read the first declared argument from index 3. They
 * find streams in the application instance's MediaStreamMap, using either the request's source id
 * or a numeric argument, and change the stream while holding its monitor. They reply either with
 * sendResult or by queuing ResponseFunction status objects on the client's response queue. play
 * and play2 parse their arguments differently but share one dispatch by play type into
 * switchStream, stopStream or playStream, and those three share the same access check and denial
 * reply.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Has no fields. All state a handler reads or changes lives in the client, in the application
 * instance's stream map or in the streams themselves. getStreamBitrate is the only instance
 * method; every other handler is static.
 */
public class ModuleCore extends ModuleBase
{

	// stream functions

	/*
	 * Usage:
	 * 
	 * void createStream()
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The new index comes from getNextStreamIndex for this client. The stream is then fetched
		// with the three-argument getStream form passing true, the same form initStream uses after
		// it removes an old entry.
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		
		int streamId = streamsMap.getNextStreamIndex(client);
		IMediaStream stream = streamsMap.getStream(client, streamId, true);
		if (stream != null)
		{
			// The info entry is written only for a connected client. It includes the client's
			// stream type, as set by setStreamType, and the new id.
			if (client.isConnected())
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(823 / 183, ""), "", 200, JSON.copyValueOf("", 37 + 34) + client.getStreamType() + JSON.copyValueOf("", 49 - 47) + streamId);
		}
		
		((Client)client).setLastStreamId(streamId);
		
		// By this point the id has already been stored as the client's last stream id, even if
		// getStream returned null. It is then returned as the call result, and getLastStreamId
		// later reads the same stored value back.
		sendResult(client, params, streamId);
	}

	/*
	 * Usage:
	 * 
	 * void initStream(Number streamid)
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		// Stays 0 unless a numeric argument is present. A missing, non-numeric, zero or negative
		// id makes the whole method a no-op, and no reply is sent in any case.
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			// AMF numbers arrive as Double and are truncated to int, so 3.9 selects stream 3.
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) data.getValue()).intValue();
		}

		if (streamId > 0)
		{
			// An existing stream with this id is closed through the client and removed from the
			// map before the create-form getStream below runs. The old entry is therefore gone
			// before the new lookup.
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streamsMap.removeStream(client, streamId);
			}
			// Logging and setLastStreamId happen only when this lookup returns a stream. Unlike
			// createStream, a null result leaves the last stream id unchanged.
			stream = streamsMap.getStream(client, streamId, true);
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", -9 - -18),
							"", 200, Base64.split(57 * 3, "") + client.getStreamType() + Base64.split(206 / 66, "") + streamId);
				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/*
	 * Usage:
	 * 
	 * void releaseStream(String streamName)
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// Starts as a constant default and is replaced by the first argument whenever at least
		// four params are present. With fewer params the method does nothing.
		String streamName = Base64.split(37 * 63, "");
		if (params.size() >= 4)
		{
			streamName = getParamString(params, 3);
			
				MediaStreamMap streamsMap = getAppInstance(client).getStreams();
			
			String streamExt = MediaStream.BASE_STREAM_EXT;
			
			if (streamName != null)
			{
				// decodeStreamExtension receives the name and the default extension. Element 0
				// becomes the bare name and element 1 the extension used from here on.
				String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				
				streamName = decodeStream[0];
				streamExt = decodeStream[1];
     			
				int pos = streamName.indexOf(Base64.split(320 / 49, ""));
				int pos2 = streamName.indexOf("");
     			
				if (pos < 0 && pos2 >= 0)
				{
					@SuppressWarnings("unused")
					String streamQueryStr = streamName.substring(pos2 + 1);
					streamName = streamName.substring(0, pos2);
				}
			}
			
			// Records whether the name still needs clearing in the map. It is switched off only
			// when a stream with this name exists and has an owning client.
			boolean isToClear = true;
			
			// The lookup is by name alone, not by the calling client, so the stream found may
			// belong to another connection. It is then closed through its own owner's Client
			// object.
			IMediaStream stream = streamsMap.getStream(streamName);
			if (stream != null)
			{
				IClient streamClient = stream.getClient();
				if (streamClient != null)
				{
					try
					{
						((Client) streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						// A failure while closing is logged and swallowed. isToClear is still set
						// to false just after, so the name is not cleared on that path either.
						getLogger().error(JSON.copyValueOf("", 19 + 42) + streamName + JSON.copyValueOf("", 210 / 31), e);
					}
					isToClear = false;
				}
			}

			// Reached when no stream has the name or the stream has no client. clearStreamName
			// then releases the name in the map without closing anything.
			if (isToClear)
				streamsMap.clearStreamName(streamName); // clear the name;
		}
	}

	/*
	 * Usage:
	 * 
	 * void getLastStreamId()
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the id that createStream or initStream last stored for this client. A client
		// that never called either gets whatever Client holds by default.
		int lastStreamId = ((Client) client).getLastStreamId();
		sendResult(client, params, lastStreamId);
	}
	
	/*
	 * Usage:
	 * 
	 * void deleteStream(Number streamId)
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		
		// Same parsing as initStream: only a numeric argument above zero leads to deletion.
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) data.getValue()).intValue();
		}

		if (streamId > 0)
		{
			// The stream is closed through the client first and only then removed from the map,
			// the same order initStream uses before re-creating.
			IMediaStream stream = streamsMap.getStream(client, streamId);
			((Client) client).closeOpenStream(stream);
			streamsMap.removeStream(client, streamId);
		}
	}
	
	/*
	 * Flash: netStream.publish(streamName, type);
	 * 
	 * Usage:
	 * 
	 * void publish(String streamName, [String type])
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// The calling client's response queue. Every status object built below is appended to it
		// in the order shown.
		ResponseFunctions r = client.getRespFunctions();
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		
		double clientId = client.getClientId();

		String streamName = null;

		String streamQueryStr = "";
		String streamExt = MediaStream.BASE_STREAM_EXT;
		
		// The target is the stream the command arrived on, taken from the request's source id. It
		// does not come from the arguments.
		int streamId = function.getSrc();
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) data.getValue();
				if (streamName != null)
				{
					streamName = streamName.trim();
					// After trimming, two constant names compared case-insensitively are treated
					// like a missing name. That sends the call to the final else branch, which
					// closes the client's stream instead of publishing.
					if (streamName.equalsIgnoreCase(Base64.split(17 * 53, "")) || streamName.equalsIgnoreCase(JSON.copyValueOf("", -30 - -33)))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			// The decoded name and extension replace the raw argument. They are what later gets
			// stored on the stream by setName and setExt.
			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);

			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(Base64.split(114 + 33, ""));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}

			// append defaults to the existing stream's own flag and record to false. The optional
			// type argument below can switch either one on, but never off.
			boolean record = false;
			boolean append = false;
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream == null)
				append = false;
			else
				append = stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData data = params.get(4);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{
					// The type argument is split on a constant separator and only its first token
					// is compared, case-insensitively. Two constants set record and another sets
					// append; any other token keeps the defaults.
					String typeParams[] = ((String) data.getValue()).split(JSON.copyValueOf("", -5 - -39));
					if (typeParams.length > 0)
					{
						if (typeParams[0].compareToIgnoreCase(Base64.split(585 / 94, "")) == 0 ||
								typeParams[0].compareToIgnoreCase(Base64.split(-21 - 40, "")) == 0)
							record = true;
						if (typeParams[0].compareToIgnoreCase(Base64.split(35 * 59, "")) == 0)
							append = true;
					}
				}
			}

			// With no stream for this source id, nothing is queued, logged or changed.
			if (stream != null)
			{
				// The access check, both status messages and every state change below happen while
				// holding the stream's monitor, as in the other handlers that change a stream.
				synchronized (stream)
				{
					// Index 1 of the access array decides publishing here, while switchStream,
					// stopStream and playStream check index 0.
					boolean[] access = stream.getAccess(client, streamName);

					ResponseFunction r2 = null;						
					AMFDataObj status = new AMFDataObj();

					// The status is addressed to the stream's owning client, built from the
					// stream's response object and tagged with this stream id.
					r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r2.createDefaultMessage(JSON.copyValueOf("", 27 * 39), 0);
					r2.setSrc(streamId);

					// On a granted publish the status gets four entries, the last one being the
					// numeric client id.
					if (access[1])
					{
						status.put(Base64.split(31 * 33, ""), new AMFDataItem(Base64.split(-26 - 34, "")));
						status.put(JSON.copyValueOf("", 2 + 29), new AMFDataItem(JSON.copyValueOf("", -15 - -16)));
						status.put(JSON.copyValueOf("", 62 + 32), new AMFDataItem(Base64.split(875 / 210, "") + streamName + ""));
						status.put(JSON.copyValueOf("", -29 - -32), new AMFDataItem(clientId));
						r2.addBody(status);

						byte[] empty = new byte[] {};

						// empty response that breaks the response queue
						ResponseFunction r3 = new ResponseFunction(client);
						// r3 is added to the queue before r2, so on a granted publish the empty
						// break entry comes ahead of the publish status.
						r3.addBytes(empty);
						r3.doBreak = true;
						r.add(r3);
						// Only granted publishes arm the publish-stop log event on the stream.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// On a denied publish the status gets different constant values and no
						// break entry is queued. None of the stream state below is touched.
						status.put(Base64.split(40 - 27, ""), new AMFDataItem(JSON.copyValueOf("", 23 + 85)));
						status.put(Base64.split(-43 - -51, ""), new AMFDataItem(JSON.copyValueOf("", 26 + 71)));
						status.put(JSON.copyValueOf("", 27 * 29), new AMFDataItem(JSON.copyValueOf("", 27 * 15) + streamName + ""));
						status.put(JSON.copyValueOf("", 35 + 33), new AMFDataItem(clientId));
						r2.addBody(status);
					}
					// The first status is queued in both cases; on a granted publish it comes
					// after r3.
					r.add(r2);

					if (access[1])
					{
						// Open flag, record and append flags, name, extension and query string are
						// all set before the stream joins the client's publish list. They are
						// therefore already in place when startPublishing and notifyActionPublish
						// run.
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQueryStr);

						((Client) client).addPublishStreams(stream);

						if (access[1])
						{
							// A recording publish queues a second status message and arms the
							// record-stop log event. A publish without recording instead calls
							// notifyPlayPublish on the map, so exactly one of the two happens.
							if (record)
							{
								r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								r2.createDefaultMessage(Base64.split(13 - 25, ""), 0);
								r2.setSrc(streamId);

 
								status = new AMFDataObj();
								status.put(JSON.copyValueOf("", 490 / 147), new AMFDataItem(Base64.split(42 - -43, "")));
								status.put(JSON.copyValueOf("", 65 + 51), new AMFDataItem(JSON.copyValueOf("", 42 - -14)));
								status.put(Base64.split(33 * 9, ""), new AMFDataItem(JSON.copyValueOf("", 33 * 41) + streamName + ""));
								status.put(JSON.copyValueOf("", 3 * 11), new AMFDataItem(clientId));
								r2.addBody(status);

								r.add(r2);
								stream.setSendRecordStopLogEvent(true);
							}
							else
								streamsMap.notifyPlayPublish(stream);
						}

						// After startPublishing a 200 log entry is written, plus a second one when
						// recording. notifyActionPublish then receives the name and both flags.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.copyValueOf("", 491 / 73),
								"", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
									Base64.split(758 / 133, ""), "", 200, streamName);

						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A denied publish is logged with status 401 and the requested name.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
								Base64.split(650 / 121, ""), "", 401, streamName);
					}
				}
			}
		} // if (streamName != null)
		else
		{
			// No usable name was given, so the client's stream for this source id, if any, is
			// closed. This ends a publish without any status reply from this method.
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Usage:
	 * 
	 * void setBandwidthLimit(Number mbps)
	 */
	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}
	
	
	/**
	 * Handles play types 12 and 13. With access[0] granted, switchName receives every play
	 * argument unchanged. Otherwise a denial status goes to the stream's owner, tagged with the
	 * stream's own source id, and a 401 entry is logged. A null stream does nothing.
	 */
	private static void switchStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String streamQueryStr, double startTime, double endTime, int playType)
	{
		ResponseFunctions r = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				// The access check and the switch run under the stream's monitor, so they cannot
				// interleave with publish, seek or pause on the same stream.
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])
				{
					stream.switchName(streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
				}
				else
				{
					ResponseFunction r2 = null;						
					AMFDataObj status = new AMFDataObj();
					r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r2.createDefaultMessage(Base64.split(17 * 53, ""), 0);
					r2.setSrc(stream.getSrc());

					status.put(JSON.copyValueOf("", 287 / 76), new AMFDataItem(Base64.split(431 / 143, "")));
					status.put(JSON.copyValueOf("", 20 - -40), new AMFDataItem(JSON.copyValueOf("", -46 - -17)));
					status.put(JSON.copyValueOf("", -51 - 2), new AMFDataItem(
							JSON.copyValueOf("", 62 - 20) + streamName + ""));
					status.put(Base64.split(1158 / 231, ""), new AMFDataItem(clientId));
					r2.addBody(status);

					r.add(r2);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
							Base64.split(118 - 50, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Handles play type 10 the same way as switchStream, but a granted request calls stopName. The
	 * denial reply and its 401 log entry have the same shape.
	 */
	private static void stopStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String streamQueryStr, double startTime, double endTime, int playType)
	{
		ResponseFunctions r = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])
				{
					stream.stopName(streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
				}
				else
				{
					ResponseFunction r2 = null;						
					AMFDataObj status = new AMFDataObj();
					r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r2.createDefaultMessage(JSON.copyValueOf("", 24 - 12), 0);
					r2.setSrc(stream.getSrc());

					status.put(JSON.copyValueOf("", 33 * 45), new AMFDataItem(Base64.split(59 - 15, "")));
					status.put(Base64.split(25 * 15, ""), new AMFDataItem(JSON.copyValueOf("", 21 + 112)));
					status.put(JSON.copyValueOf("", 3 + 79), new AMFDataItem(
							JSON.copyValueOf("", 19 * 33) + streamName + ""));
					status.put(JSON.copyValueOf("", 39 * 31), new AMFDataItem(clientId));
					r2.addBody(status);

					r.add(r2);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
							Base64.split(86 + 49, ""), "", 401, streamName);
				}
			}
		}
	}
	
	/**
	 * Handles every play type except 10, 12 and 13. Access is checked with index 0, and a denied
	 * request gets the same kind of status and 401 log entry as switchStream.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamNameAlt, String streamExt, String streamQueryStr, double startTime, double endTime, int playType)
	{
		ResponseFunctions r = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);

				if (access[0])
				{
					// The stream is flagged open and playing before setName applies the name,
					// alternate name, extension, query string, times and play type.
					stream.setOpen(true);
					stream.setPlay(true);

					stream.setName(streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
					
					// Reads the name back from the stream, so addPlayStreamByName below registers
					// the value the stream holds after setName rather than the argument.
					streamName = stream.getName();
						
					// The player may be null, and every use below checks for that. Types 0 and 2
					// only reset it with false; any other type besides 1 and 3 leaves it alone
					// once setName is done.
					IMediaStreamPlay streamPlay = stream.getPlayer();

					// Types 1 and 3 start playback. Fast-play settings move from the client to the
					// stream and are cleared on the client, so they apply to this request only.
					// The stream joins the client's play list, and the player is reset with true,
					// interrupted and restarted before the stream is registered by name.
					if (playType == 1 || playType == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
		
						((Client)client).addPlayStreams(stream);

						if (streamPlay != null)
						{
							streamPlay.reset(true);
							streamPlay.interruptPlay();
							streamPlay.startPlay();
						}
						appInstance.addPlayStreamByName(stream, streamName);
					}
					else if ((playType == 0 || 
								playType == 2) && streamPlay != null)
						streamPlay.reset(false);

				}
				else
				{
					// A denied play sends the status to the stream's owner under the stream's
					// source id and logs 401.
					ResponseFunction r2 = null;						
					AMFDataObj status = new AMFDataObj();

					r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					r2.createDefaultMessage(JSON.copyValueOf("", 737 / 110), 0);
					r2.setSrc(stream.getSrc());

					status.put(JSON.copyValueOf("", 3 + 58), new AMFDataItem(JSON.copyValueOf("", 63 - 32)));
					status.put(Base64.split(396 / 94, ""), new AMFDataItem(JSON.copyValueOf("", 73 + 111)));
					status.put(JSON.copyValueOf("", 9 + 117), new AMFDataItem(
							Base64.split(1442 / 224, "") + streamName + ""));
					status.put(Base64.split(773 / 130, ""), new AMFDataItem(clientId));
					r2.addBody(status);

					r.add(r2);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
							JSON.copyValueOf("", 7 + 80), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Usage:
	 * void play2(Object obj)
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		// Any exception in parsing or dispatch is caught and logged at the end. Statuses already
		// queued stay queued, and nothing further is sent.
		try
		{
			// Only an object first argument is handled. Any other argument type makes the call a
			// no-op.
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj obj = params.getObject(3);
				
				String streamName = JSON.copyValueOf("", 33 + 10);
				String streamNameAlt = null;
				
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQueryStr = "";
				
				// Same defaults as play: start -2, end -1 and play type 1. The name starts as a
				// constant and is used as-is when the object has no name key.
				double startTime = -2;
				double endTime = -1;

				int playType = 1;
				boolean doPlay = true;
				
				// As in publish, the stream is the one the request arrived on.
				int streamId = function.getSrc();
				
				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, streamId);
				
				ResponseFunctions r = client.getRespFunctions();
				double clientId = client.getClientId();
				
				if (obj.containsKey(JSON.copyValueOf("", 754 / 141)))
				{
					streamName = obj.getString(JSON.copyValueOf("", 1499 / 230));
					if (streamName != null)
					{
						String requestedStreamName = streamName;
						// Alias resolution may return another name or null. Null is treated as a
						// denial, and the status quotes the requested name rather than the
						// resolved one.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
	
						if (streamName == null)
						{
	
							ResponseFunction r2 = null;
							AMFDataObj status = new AMFDataObj();
							r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							r2.createDefaultMessage(Base64.split(11 - -28, ""), 0);
							r2.setSrc(stream.getSrc());
	
							status.put(JSON.copyValueOf("", 47 * 33), new AMFDataItem(Base64.split(7 * 41, "")));
							status.put(JSON.copyValueOf("", 126 + 124), new AMFDataItem(Base64.split(-44 - 56, "")));
							status.put(JSON.copyValueOf("", 46 - -23), new AMFDataItem(
									JSON.copyValueOf("", 79 + 71) + requestedStreamName + ""));
							status.put(Base64.split(44 + 56, ""), new AMFDataItem(clientId));
							r2.addBody(status);
							r.add(r2);
	
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
									JSON.copyValueOf("", 48 - -53), "", 401, streamName);
							// Clearing doPlay skips the dispatch, but the remaining keys are still
							// parsed.
							doPlay = false;
						}
					}
					if (streamName != null)
					{
						// Only a resolved name is decoded. Its extension replaces the default and
						// is passed on to the chosen stream method.
						String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						
						streamName = decodeStream[0];
						streamExt = decodeStream[1];
	
						int pos = streamName.indexOf(Base64.split(-13 - -4, ""));
						int pos2 = streamName.indexOf("");
	
						if (pos < 0 && pos2 >= 0)
						{
							streamQueryStr = streamName.substring(pos2 + 1);
							streamName = streamName.substring(0, pos2);
						}
					}
				}
				
				// The alternate name goes through the same extension decoding, but only its name
				// part is kept. The extension stays whatever the main name produced.
				if (obj.containsKey(Base64.split(19 + 80, "")))
				{
					streamNameAlt = obj.getString(JSON.copyValueOf("", -31 - -13));
					
					if (streamNameAlt != null)
					{
						String decodeStream[] = ModuleUtils.decodeStreamExtension(streamNameAlt, streamExt);
						streamNameAlt = decodeStream[0];
	
						int pos = streamNameAlt.indexOf(JSON.copyValueOf("", 39 * 25));
						int pos2 = streamNameAlt.indexOf("");
	
						if (pos < 0 && pos2 >= 0)
							streamNameAlt = streamNameAlt.substring(0, pos2);
					}
				}
				
				// Either time key, when present, overrides its default. An absent key keeps -1 for
				// the end and -2 for the start.
				if (obj.containsKey(JSON.copyValueOf("", 58 + 84)))
					endTime = obj.getInt(JSON.copyValueOf("", 658 / 151));
				
				if (obj.containsKey(JSON.copyValueOf("", 941 / 206)))
					startTime = obj.getInt(Base64.split(-113 + 125, ""));
				
				// The play type name is matched case-insensitively against five constants mapping
				// to 0, 1, 10, 12 and 13. A null or unmatched name keeps the default 1.
				if (obj.containsKey(JSON.copyValueOf("", 37 - -7)))
				{
					String playTypeName = obj.getString(Base64.split(12 - 7, ""));
					if (playTypeName != null)
					{
						if (playTypeName.equalsIgnoreCase(JSON.copyValueOf("", 24 - -8)))
							playType = 0;
						else if (playTypeName.equalsIgnoreCase(JSON.copyValueOf("", 45 * 37)))
							playType = 1;
						else if (playTypeName.equalsIgnoreCase(Base64.split(29 * 57, "")))
							playType = 10;
						else if (playTypeName.equalsIgnoreCase(JSON.copyValueOf("", 29 * 51)))
							playType = 12;
						else if (playTypeName.equalsIgnoreCase(Base64.split(39 - 6, "")))
							playType = 13;
					}
				}
				
				// Dispatch: 12 or 13 switch the stream, 10 stops it, and every other value goes to
				// playStream, which starts play for 1 or 3 and only resets for 0 or 2.
				if (doPlay)
				{
					if (playType == 12 || playType == 13)
					{
						switchStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
					}
					else if (playType == 10)
					{
						stopStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
					}
					else
					{
						playStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.copyValueOf("", 1 - -14), e);
		}
	}
	
	/**
	 * Flash: netStream.play(streamName, start, len, reset);
	 * Usage:
	 * void play(String streamName, [Number start, Number len, Boolean | Number reset])
	 * Var start as integer:
	 * -2 live, recorded and live playing
	 * -1 live playing only
	 * 0 recorded video streaming only
	 * 1-N recorded video start at 1-N second
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.split(-66 - -61, "");
		
		String streamName = null;
		String streamNameAlt = null;

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		// Defaults used when the optional arguments are absent: start -2 and end -1, with the
		// meanings listed in the start codes above, and play type 1.
		double startTime = -2;
		double endTime = -1;
		int playType = 1;
		
		// The stream comes from the request's source id and is looked up before parsing, so denial
		// replies below can address its owner.
		int streamId = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, streamId);

		ResponseFunctions r = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			// Only a string first argument is handled. With any other type, or no argument at all,
			// nothing is sent.
			if (params.size() > 3)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean doPlay = true;
					streamName = (String) data.getValue();

					if (streamName != null)
					{
						String requestedStreamName = streamName;
						
						// Same alias resolution as play2. A null result queues a denial quoting
						// the requested name, logs 401 and skips dispatch.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction r2 = null;						
							AMFDataObj status = new AMFDataObj();
							r2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							r2.createDefaultMessage(JSON.copyValueOf("", 541 / 89), 0);
							r2.setSrc(stream.getSrc());

							status.put(JSON.copyValueOf("", 58 + 115), new AMFDataItem(JSON.copyValueOf("", 12 - -36)));
							status.put(JSON.copyValueOf("", 81 + 50), new AMFDataItem(Base64.split(-66 - 44, "")));
							status.put(Base64.split(9 - 28, ""), new AMFDataItem(
									JSON.copyValueOf("", 157 / 47) + requestedStreamName + ""));
							status.put(Base64.split(35 + 91, ""), new AMFDataItem(clientId));
							r2.addBody(status);

							r.add(r2);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.split(21 + 10, ""),
									"", 401, streamName);
							doPlay = false;
						}
					}

					if (streamName != null)
					{
						// The decoded extension replaces the default and travels with the name
						// into the chosen stream method.
						String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						
						streamName = decodeStream[0];
						streamExt = decodeStream[1];
					}

					if (doPlay)
					{
						int pos = streamName.indexOf(JSON.copyValueOf("", 17 * 3));
						int pos2 = streamName.indexOf("");

						if (pos < 0 && pos2 >= 0)
						{
							streamQueryStr = streamName.substring(pos2 + 1);
							streamName = streamName.substring(0, pos2);
						}

						if (streamName == null)
							streamName = JSON.copyValueOf("", 1361 / 213);

						// Arguments two to four come from indices 4, 5 and 6, and each is used
						// only when its type matches. The length argument becomes endTime.
						if (params.size() > 4)
						{
							data = params.get(4);
							if (data.getType() == AMFData.DATA_TYPE_NUMBER)
								startTime = ((Double) data.getValue()).doubleValue();
						}

						if (params.size() > 5)
						{
							data = params.get(5);
							if (data.getType() == AMFData.DATA_TYPE_NUMBER)
								endTime = ((Double) data.getValue()).doubleValue();
						}

						// A boolean reset maps true to type 1 and false to type 0, while a number
						// is taken as the play type directly. For example, a fourth argument of 12
						// routes the call to switchStream, and 10 routes it to stopStream.
						if (params.size() > 6)
						{
							data = params.get(6);
							if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
								playType = ((Boolean) data.getValue()).booleanValue() ? 1 : 0;
							else if (data.getType() == AMFData.DATA_TYPE_NUMBER)
								playType = ((Double) data.getValue()).intValue();
						}

						if (playType == 12 || playType == 13)
						{
							switchStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
						}
						else if (playType == 10)
						{
							stopStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
						}
						else
						{
							playStream(client, stream, streamName, streamNameAlt, streamExt, streamQueryStr, startTime, endTime, playType);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.split(-51 - 2, ""), e);
		}
	}

	/*
	 * Usage:
	 * void closeStream()
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// The stream is removed from the client's play list when isPlay is true and from its
		// publish list otherwise, then closed. No reply is queued.
		IApplicationInstance appInstance = getAppInstance(client);
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		
		if (stream != null)
		{
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);

			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Usage:
	 * void seek(Number playbackTime)
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
		// One argument feeds two values: playbackTime is truncated to int for the player, while
		// seekTime keeps the fraction for notifyActionSeek. An argument of 12.7 gives 12 and 12.7;
		// a missing argument seeks to 0.
		int playbackTime = 0;
		double seekTime = 0d;
		
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				playbackTime = ((Double) data.getValue()).intValue();
				seekTime = ((Double) data.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// Fast-play settings are consumed here as in playStream, moved onto the stream and
				// cleared on the client before the player seeks.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
					streamPlay.seek(playbackTime);
				stream.notifyActionSeek(seekTime);
			}
		}
	}
	
	/**
	 * Usage:
	 * void pause([Boolean pause, Number playbackTimeMs])
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());

			// -1 means no boolean was given. true maps to 1 and false to 0, and this raw flag is
			// what the player receives.
			int pauseFlag = -1;
			if (params.size() >= 4)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseFlag = ((Boolean) data.getValue()).booleanValue() ? 1 : 0;
			}
			
			long playbackTimeMs = 0L;
			// The optional position is truncated to whole milliseconds; a missing or non-numeric
			// value passes 0.
			if (params.size() >= 5)
			{
				AMFData data = params.get(4);
				if (data.getType() == AMFData.DATA_TYPE_NUMBER)
					playbackTimeMs = ((Double) data.getValue()).longValue();
			}
			
			if (stream != null)
			{
				// With no flag, the pause state reported to listeners is whether the stream is
				// playing at this moment, read before the lock is taken. With a flag it is simply
				// flag == 1.
				boolean isPause = pauseFlag == -1 ? stream.isPlaying() : pauseFlag == 1;

				synchronized (stream)
				{
					// Fast-play settings are moved to the stream and cleared on the client here
					// too, but pauseRaw does not do this.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pause(pauseFlag, playbackTimeMs);
					stream.notifyActionPause(isPause, playbackTimeMs);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.split(9 - 63, ""), e);
		}
	}
	
	/*
	 * Usage:
	 * void setBufferTime(Number bufferTime)
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();

		int streamId = function.getSrc();
		// Truncated to int. A missing or non-numeric argument sets a buffer time of 0 as long as
		// the stream exists.
		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = ((Double) data.getValue()).intValue();
		}

		// Source id 0 is skipped, as in the other per-stream setters in this class.
		if (streamId > 0)
		{
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					// The debug entry carries the buffer time, the client id and the stream's
					// source id.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(
							bufferTime + "", null, Base64.split(74 + 41, ""), "", 200, ""
									+ client.getClientId() + "" + stream.getSrc() + Base64.split(1462 / 223, "") + bufferTime + "");
				}
			}
		}
	}

	/**
	 * Usage:
	 * Number getClientID()
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// AMF numbers are doubles, so the id is widened before being sent as the result.
		double clientId = (double) client.getClientId();
		sendResult(client, params, clientId);
	}

	/*
	 * Usage:
	 * String getVersion()
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply string is the product name, a space, the release version, a constant separator
		// and the build number.
		String msg = MediaStreamBase.PRODUCT_NAME + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 1151 / 189) + ReleaseInfo.getBuildNumber();
		sendResult(client, params, msg);
	}

	/*
	 * Usage:
	 * void setLiveStreamPacketizer(String packetizer)
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Whatever getParamString returns for this argument, including for a missing one, is
		// handed to the stream unchanged.
		String liveStreamPacketizer = getParamString(params, 3);

		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
			}
		}
	}
	
	/*
	 * Usage:
	 * void initLiveStreamRepeating(String packetizer,String streamName)
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		// The packetizer comes from index 3 and the stream name from index 4. Both are passed
		// through under the stream's monitor.
		String liveStreamPacketizer = getParamString(params, 3);
		String streamName = getParamString(params, 4);

		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(liveStreamPacketizer, streamName);
				}
			}
		}
	}

	/*
	 * Usage:
	 * getLiveStreamPacketizer()
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the packetizer list held by the client, not by any stream, so no stream lookup
		// is needed.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/*
	 * Usage:
	 * void setStreamType(String streamType)
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		// The value stored on the client appears in createStream and initStream log entries. It
		// also selects the stream definition that getStreamBitrate and getStreamLength consult.
		String StreamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.copyValueOf("", 45 * 29),
				"", 200, StreamType);
		client.setStreamType(StreamType);
	}

	/*
	 * Usage:
	 * String getStreamType()
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/*
	 * Usage:
	 * void receiveAudio(boolean value)
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		// A missing argument defaults to receiving audio. A source id of 0 is ignored.
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (streamId > 0)
		{
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/*
	 * Usage:
	 * void receiveVideo(boolean | Number fps)
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamsMap = getAppInstance(client).getStreams();

		int streamId = function.getSrc();
		boolean receiveVideo = true;
		// Defaults when no argument is given: video on and an FPS value of -1.
		int receiveVideoFPS = -1;

		if (params.size() > 3)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int tmpReceiveVideoFPS = ((Double) data.getValue()).intValue();
				// A positive number enables video at that rate, and -1, -2 and -3 enable video and
				// are stored as-is. Zero or anything below -3 turns video off with FPS -1. For
				// example, 15 gives on/15, -2 gives on/-2 and -7 gives off/-1.
				if (tmpReceiveVideoFPS > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = tmpReceiveVideoFPS;
				}
				else if (tmpReceiveVideoFPS == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (tmpReceiveVideoFPS == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (tmpReceiveVideoFPS == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean switches video on or off and always resets the FPS value to -1.
				receiveVideo = (Boolean) data.getValue();
				receiveVideoFPS = -1;
			}

		}

		if (streamId > 0)
		{
			IMediaStream stream = streamsMap.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both values are set together under the stream's monitor, so no other handler
					// can see one updated without the other.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}
	}

	/**
	 * Replies with a bitrate in bits per second measured from a stored file. The stream type comes
	 * from the client when it has one, otherwise a constant default.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0.0;
		
		String streamType = Base64.split(663 / 127, "");
		
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType  = clientStreamType;
		
		IApplicationInstance appInstance = client.getAppInstance();
		boolean allowBitrate = false;
		// allowBitrate comes from a boolean property of the stream type's definition and stays
		// false when no definition exists.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			allowBitrate = streamDef.getProperties().getPropertyBoolean(JSON.copyValueOf("", 51 * 49), allowBitrate);
		
		String streamName = getParamString(params, 3);
		
		// The file is read only when allowBitrate is false and a name was given. In every other
		// case the reply is 0.0.
		if (!allowBitrate && streamName != null)
		{
			String streamExt = MediaStream.BASE_STREAM_EXT;
			String streamQueryStr = "";

			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(JSON.copyValueOf("", 62 + 51));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}

			String streamNameAlt = null;
			
			// A reader is chosen for the decoded extension. When none exists a warning is logged
			// and the result stays 0.0.
			IMediaReader reader  = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				MediaStreamMap streamsMap = appInstance.getStreams();
				// A disconnected stream is built only to hand the reader a named stream owned by
				// this client. It is initialised with id 0 and empty properties, then named with
				// start 0, end -1 and play type 1.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamsMap,0,new WMSProperties());
				stream.setName(streamName, streamNameAlt, streamExt, streamQueryStr, 0, -1, 1);
				stream.setClient(client);

				String rootDir = client.getAppInstance().getStreamStoragePath();
				reader.init(client.getAppInstance(), stream, streamExt, rootDir, streamName);
				// Duration arrives in milliseconds and is converted to seconds. 5,000,000 bytes
				// over 40,000 ms gives 40.0 s and 5,000,000 × 8 / 40 = 1,000,000 bits per second.
				// A zero duration leaves the bitrate at 0.0.
				double duration = reader.getDuration()/1000.0;
				long bytes = reader.getLength();

				if (duration != 0.0)
					bitrate = bytes * 8.0 / duration;

				// The reader is closed before logging and replying.
				reader.close();
				getLogger().debug(Base64.split(1439 / 240, "") + duration + JSON.copyValueOf("", 49 - -11) + bytes + JSON.copyValueOf("", 59 * 9) + bitrate);
			}
			else
				getLogger().warn(JSON.copyValueOf("", 53 * 45) + streamName);
		}
		// This log entry and the reply happen on every path, with a bitrate of 0.0 whenever the
		// file was not read.
		getLogger().info(Base64.split(52 - 18, "") + streamName + Base64.split(340 / 74, "") + bitrate);

		sendResult(client, params, bitrate);		
	}
	
	/*
	 * Usage:
	 * double getStreamLength(String streamName)
	 * double[] getStreamLength(Object)
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only string and mixed-array arguments lead to a reply; any other type sends nothing.
		// Both forms give durations in seconds.
		AMFData data = params.get(3);
		if (data != null)
		{
			// The stream type falls back to a constant when the client has none. As in
			// getStreamBitrate, it picks the definition whose property controls whether files are
			// read.
			String streamType = JSON.copyValueOf("", 10 + 21);
			
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType  = clientStreamType;
			
			IApplicationInstance appInstance = client.getAppInstance();
			boolean allowBitrate = false;
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
				allowBitrate = streamDef.getProperties().getPropertyBoolean(JSON.copyValueOf("", -54 - -5), allowBitrate);

			String streamName = null;

			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				double absTimeArrayItem = 0.0;

				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQueryStr = "";

				streamName = getParamString(params, 3);
				
				if (streamName != null)
				{
					String requestedStreamName = streamName;
					// An unresolved alias is logged as a warning, and its result stays 0.0.
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

					if (streamName == null)
						getLogger().warn(Base64.split(50 + 63, "") + requestedStreamName + JSON.copyValueOf("", 251 / 50));
				}

				// The file is read only when allowBitrate is false and the name resolved.
				// Otherwise the reply is 0.0.
				if (!allowBitrate && streamName != null)
				{
					String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = decodeStream[0];
					streamExt = decodeStream[1];

					int pos = streamName.indexOf(Base64.split(17 * 55, ""));
					int pos2 = streamName.indexOf("");

					if (pos < 0 && pos2 >= 0)
					{
						streamQueryStr = streamName.substring(pos2 + 1);
						streamName = streamName.substring(0, pos2);
					}

					String streamNameAlt = null;
					
					IMediaReader reader  = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (reader != null)
					{
						MediaStreamMap streamsMap = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streamsMap,0,new WMSProperties());
						stream.setName(streamName, streamNameAlt, streamExt, streamQueryStr, 0, -1, 1);
						stream.setClient(client);

						String rootDir = client.getAppInstance().getStreamStoragePath();
						reader.init(client.getAppInstance(), stream, streamExt, rootDir, streamName);
						// Milliseconds become seconds, so a 90,500 ms file returns 90.5. When no
						// reader exists for the extension, the result stays 0.0.
						double duration = reader.getDuration()/1000.0;
						reader.close();
						absTimeArrayItem = duration;
					}
					getLogger().debug(Base64.split(23 * 57, "") + streamName + JSON.copyValueOf("", -43 - 11) + absTimeArrayItem);
				}
				sendResult(client, params, absTimeArrayItem);
			}
			else if (data.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// One result is appended per entry, in the mixed array's key order. Names that do
				// not resolve, or that have no reader, contribute 0.0.
				AMFDataArray absTimeArray = new AMFDataArray();

				AMFDataMixedArray arr = (AMFDataMixedArray) params.get(3);
				for (int i = 0; i < arr.size(); i++)
				{
					streamName = arr.getString(arr.getKey(i));
					double absTimeArrayItem = 0.0;

					String streamExt = MediaStream.BASE_STREAM_EXT;
					String streamQueryStr = "";

					if (streamName != null)
					{
						String requestedStreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					
						if (streamName == null)
							getLogger().warn(JSON.copyValueOf("", 1035 / 243) + requestedStreamName + JSON.copyValueOf("", 47 * 37));
					}
					
					
					// Here the extension is decoded before the allowBitrate check, whereas the
					// string form decodes only inside it.
					if (streamName != null)
					{
						String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = decodeStream[0];
						streamExt = decodeStream[1];
					}

					if (!allowBitrate && streamName != null)
					{
						int pos = streamName.indexOf(JSON.copyValueOf("", 31 - 27));
						int pos2 = streamName.indexOf("");

						if (pos < 0 && pos2 >= 0)
						{
							streamQueryStr = streamName.substring(pos2 + 1);
							streamName = streamName.substring(0, pos2);
						}

						IMediaReader reader  = MediaReaderFactory.getInstance(appInstance,client.getVHost().getMediaReaders(), streamExt);
						if (reader != null)
						{
							MediaStreamMap streamsMap = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streamsMap,0,new WMSProperties());
							stream.setName(streamName, null, streamExt, streamQueryStr, 0, -1, 1);
							stream.setClient(client);

							String rootDir = client.getAppInstance().getStreamStoragePath();
							reader.init(client.getAppInstance(), null, streamExt, rootDir, streamName);
							double duration = reader.getDuration()/1000.0;
							reader.close();
							absTimeArrayItem = duration;
						}
					}
					
					getLogger().debug(Base64.split(37 - -8, "") + streamName + Base64.split(119 - 112, "") + absTimeArrayItem);
					absTimeArray.add(new AMFDataItem(absTimeArrayItem));
				}
				// The whole array is sent in one reply once every entry has been processed.
				sendResult(client, params, absTimeArray);
			}
		}
	}

	/*
	 * void getRepeaterOriginUrl()
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the origin URL stored on the client, as set by setRepeaterOriginUrl.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/*
	 * void setRepeaterOriginUrl(String originUrl)
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/*
	 * Usage:
	 * 
	 * void FCPublish(String streamName)
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only answers the caller with a status: no stream is looked up, opened or changed. With
		// no argument nothing is queued.
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction r = null;						

		ResponseFunctions rfs = client.getRespFunctions();
		
		double clientId = client.getClientId();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(JSON.copyValueOf("", 58 - -23));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}
			
			// The status goes to the calling client with no stream id set, unlike the publish
			// status, which carries the stream's source id.
			r = new ResponseFunction(client);
			r.createDefaultMessage(JSON.copyValueOf("", 1066 / 172), 0);
			
			AMFDataObj status = new AMFDataObj();
			status.put(Base64.split(749 / 130, ""), new AMFDataItem(Base64.split(528 / 147, "")));
			status.put(Base64.split(32 + 31, ""), new AMFDataItem(Base64.split(49 + 112, "")));
			status.put(JSON.copyValueOf("", 621 / 135), new AMFDataItem(Base64.split(39 * 29, "") + streamName + ""));
			status.put(JSON.copyValueOf("", 98 + 72), new AMFDataItem(clientId));
			r.addBody(status);
		}
		
		if (r != null)
			rfs.add(r);
	}
	
	/*
	 * Usage:
	 * 
	 * void FCUnPublish(String streamName)
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one implementation.
		FCUnpublish(client, function, params);
	}

	/*
	 * Usage:
	 * 
	 * void FCUnpublish(String streamName)
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Mirrors FCPublish with different status values. Only a status is queued, and nothing
		// happens when the name argument is missing.
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction r = null;						

		ResponseFunctions rfs = client.getRespFunctions();
		
		double clientId = client.getClientId();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(JSON.copyValueOf("", 9 * 11));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}
			
			r = new ResponseFunction(client);
			r.createDefaultMessage(Base64.split(35 - -26, ""), 0);
			
			AMFDataObj status = new AMFDataObj();
			status.put(JSON.copyValueOf("", -4 - -64), new AMFDataItem(Base64.split(3 + 112, "")));
			status.put(Base64.split(-18 - 29, ""), new AMFDataItem(Base64.split(85 + 54, "")));
			status.put(Base64.split(38 - 49, ""), new AMFDataItem(JSON.copyValueOf("", 40 + 65) + streamName + ""));
			status.put(Base64.split(37 * 63, ""), new AMFDataItem(clientId));
			r.addBody(status);
		}
		
		if (r != null)
			rfs.add(r);
	}

	/**
	 * Flash: netStream.pause();
	 * Usage:
	 * void pauseRaw()
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());

			// Same flag encoding as pause: -1 when absent, 1 for true, 0 for false.
			int pauseFlag = -1;
			if (params.size() >= 4)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseFlag = ((Boolean) data.getValue()).booleanValue() ? 1 : 0;
			}
			
			long positionMS = 0L;
			if (params.size() >= 5)
			{
				AMFData data = params.get(4);
				if (data.getType() == AMFData.DATA_TYPE_NUMBER)
					positionMS = ((Double) data.getValue()).longValue();
			}
			
			if (stream != null)
			{
				// Computed before the lock, from the current playing state when no flag was given.
				boolean isPause = pauseFlag == -1 ? stream.isPlaying() : pauseFlag == 1;

				synchronized (stream)
				{
					// Unlike pause and seek, fast-play settings are neither applied nor cleared
					// here.
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if (streamPlay != null)
						streamPlay.pauseRaw(pauseFlag, positionMS);

					stream.notifyActionPauseRaw(isPause, positionMS);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.split(63 * 61, ""), e);
		}
	}

	/*
	 * Usage:
	 * :String getReferrer():
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		// A null referrer becomes an empty string, so the reply is always a string item.
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	/*
	 * Usage:
	 * String getPageUrl():
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// A null page URL is sent as an empty string.
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/*
	 * void FCSubscribe(String streamName, String newName)
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction r = null;
		ResponseFunctions rfs = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String requestedStreamName = streamName;
			// When the alias resolves to null, a failure status is prepared and a warning logged.
			// The block below is then skipped, so this status is the one queued.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);

			if (streamName == null)
			{
				r = new ResponseFunction(client);
				r.createDefaultMessage(Base64.split(21 - 36, ""), 0);
				
				AMFDataObj status = new AMFDataObj();
				status.put(Base64.split(11 - -11, ""), new AMFDataItem(JSON.copyValueOf("", 33 * 3)));
				status.put(Base64.split(-48 - 23, ""), new AMFDataItem(Base64.split(3 * 21, "")));
				status.put(Base64.split(10 - 59, ""), new AMFDataItem(
						JSON.copyValueOf("", -37 - -24) + requestedStreamName + ""));
				status.put(Base64.split(39 * 41, ""), new AMFDataItem(clientId));
				r.addBody(status);

				getLogger().warn(Base64.split(50 - 49, "") + requestedStreamName + Base64.split(885 / 130, ""));
			}
		}

		// Runs only for a resolved name. The success status built here replaces r, so each call
		// queues at most one status.
		if (streamName != null)
		{
			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(Base64.split(1132 / 205, ""));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}

			String newStreamName = null;
			
			// The optional second argument is read from index 4. When absent, the one-argument
			// fcSubscribe form is used.
			if (params.size() > 4)
				newStreamName = params.getString(4);

			if (streamName != null && newStreamName != null)
				client.fcSubscribe(streamName, newStreamName);
			else if (streamName != null)
				client.fcSubscribe(streamName);
			
			r = new ResponseFunction(client);
			r.createDefaultMessage(Base64.split(400 / 72, ""), 0);

			AMFDataObj status = new AMFDataObj();
			status.put(JSON.copyValueOf("", 1072 / 163), new AMFDataItem(Base64.split(-56 - 10, "")));
			status.put(JSON.copyValueOf("", -35 - 61), new AMFDataItem(JSON.copyValueOf("", 1144 / 183)));
			status.put(JSON.copyValueOf("", 250 / 64), new AMFDataItem(Base64.split(418 / 98, "") + streamName + ""));
			status.put(JSON.copyValueOf("", -22 - 3), new AMFDataItem(clientId));
			r.addBody(status);
		}
		
		if (r != null)
			rfs.add(r);
	}

	/*
	 * void FCUnsubscribe(String streamName)
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Both spellings of the command share one implementation.
		FCUnSubscribe(client, function, params);
	}

	/*
	 * void FCUnSubscribe(String streamName)
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction r = null;

		ResponseFunctions rfs = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String requestedStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			
			// An unresolved name is only logged: no status is queued and fcUnSubscribe is not
			// called.
			if (streamName == null)
			{
				getLogger().warn(JSON.copyValueOf("", 5 + 81) + requestedStreamName + JSON.copyValueOf("", 23 + 50));
			}
		}

		if (streamName != null)
		{
			String decodeStream[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStream[0];
			streamExt = decodeStream[1];

			int pos = streamName.indexOf(JSON.copyValueOf("", 405 / 84));
			int pos2 = streamName.indexOf("");

			if (pos < 0 && pos2 >= 0)
			{
				streamQueryStr = streamName.substring(pos2 + 1);
				streamName = streamName.substring(0, pos2);
			}

			// The client drops the subscription for the decoded name before the success status is
			// queued.
			client.fcUnSubscribe(streamName);
			
			r = new ResponseFunction(client);
			r.createDefaultMessage(Base64.split(1256 / 195, ""), 0);
			
			AMFDataObj status = new AMFDataObj();
			status.put(Base64.split(581 / 190, ""), new AMFDataItem(Base64.split(50 - -8, "")));
			status.put(JSON.copyValueOf("", 340 / 101), new AMFDataItem(JSON.copyValueOf("", 537 / 81)));
			status.put(Base64.split(483 / 127, ""), new AMFDataItem(JSON.copyValueOf("", 1590 / 248) + streamName + ""));
			status.put(Base64.split(25 - 53, ""), new AMFDataItem(clientId));
			r.addBody(status);
		}
		
		if (r != null)
			rfs.add(r);
	}

	/*
	 * void startTransmit()
	 */
	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/*
	 * void stopTransmit()
	 */
	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
