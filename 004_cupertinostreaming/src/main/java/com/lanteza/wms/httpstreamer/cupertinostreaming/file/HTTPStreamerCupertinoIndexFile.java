/*
 * Serves a media file as segmented HTTP streaming chunks. init builds a disconnected stream and
 * reads the encryption settings. open attaches a media reader for the file's extension, and
 * indexFile has that reader index the file and then gives each index item its encryption info.
 * fillChunk writes chunk media through the reader with ID3 header and footer frames and an
 * optional encryptor. Calls need the order init, open, indexFile, fillChunk, because fillChunk and
 * indexFile skip the reader while it is null, and the shared lock lets open and close swap the
 * reader while chunks are filled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only to a reader that implements IMediaReaderCupertino; close sets it
	 * back to null.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so a chunk fill never runs against a reader that
	 * close is tearing down.
	 */
	private Object lock = new Object();

	/**
	 * When set and encryptionEnabled is false, indexFile builds an internal key URL from this
	 * prefix.
	 */
	private String encUrlPrefix = null;
	private String encKeyProperty = null;

	/**
	 * The audio-only variants are used for audio-only renditions; the getters hand out these same
	 * objects, so frames added through them reach fillChunk and getID3Bitrate.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();

	/**
	 * When true, keys come from module callbacks for the whole stream and for each item, instead
	 * of from the host context.
	 */
	private boolean encryptionEnabled = false;
	private String streamSessionId = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long position, boolean isFullChunk)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		rendition.isVideoOnly();
		boolean isKeyFramesOnly = rendition.isKeyFrameOnly();

		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, rendition);

		// setup id3 header and footer frames
		ID3Frames header = isAudioOnly ? id3HeaderAudio : id3Header;
		ID3Frames footer = isAudioOnly ? id3FooterAudio : id3Footer;

		ICupertinoEncryptor encryptor = null;

		// check for encryption
		CupertinoEncInfo encInfo = item.getEncInfo();
		// encInfo is set per item by indexFile; a null value leaves the chunk unencrypted.
		if (encInfo != null)
		{
			// The mode value is 6 for key-frame-only renditions and 3 otherwise, distinct from the
			// 1, 2, 4 and 5 that indexFile passes.
			if (encryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) this.httpStreamerSession, this, encInfo, chunk.getChunkIndexForPlaylist(), isKeyFramesOnly ? 6 : 3);

			// The encryptor is initialised with the chunk's playlist index before the reader
			// receives it, so it is ready for any data written during the fill.
			encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
			encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		}

		synchronized (lock)
		{
			// With no reader the chunk stays unfilled, but the end notification below is still
			// sent.
			if (mediaReader != null)
				mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, item, chunk, rendition, position, header, footer, encryptor, isFullChunk);
		}

		// A chunk-level encryptor works on the whole filled chunk afterwards; any other encryptor
		// acts only through the reader call above.
		if (encryptor != null && encryptor.isChunkEncryptor())
		{
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
		}

		if (encryptor != null)
			encryptor.close();

		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, rendition);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamSessionId, String streamExt, String streamName, long startTime, long endTime, long includedDuration, TimedTextRequest timedTextRequest, String vodStreamId)
	{
		// Base initialisation runs first, before the stream is built from appInstance.
		super.init(appContext, httpSession, streamSessionId, streamExt, streamName, startTime, endTime, includedDuration, timedTextRequest, vodStreamId);

		// create disconnected stream for the media reader
		MediaStreamMap streams = appInstance.getStreams();
		// Gives the reader created in open a stream object that carries the name, extension and
		// HTTP session; open later reaches the streams map, application instance and vhost through
		// it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		this.streamSessionId = streamSessionId;

		WMSProperties hostProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Each setting is read from host properties first, then from application properties with
		// the host value as default, so the application wins and the field's initial value stays
		// when neither sets it.
		encUrlPrefix = hostProps.getPropertyStr(JSON.copyValueOf("", 23 * 15), encUrlPrefix);
		encUrlPrefix = appProps.getPropertyStr(JSON.copyValueOf("", 38 - 50), encUrlPrefix);

		encKeyProperty = hostProps.getPropertyStr(Base64.split(14 + 73, ""), encKeyProperty);
		encKeyProperty = appProps.getPropertyStr(Base64.split(9 * 15, ""), encKeyProperty);

		encryptionEnabled = hostProps.getPropertyBoolean(Base64.split(1696 / 249, ""), encryptionEnabled);
		encryptionEnabled = appProps.getPropertyBoolean(Base64.split(762 / 207, ""), encryptionEnabled);
	}

	/**
	 * This is used to read metadata and index information
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader indexes through this object; the bitrate, codec and item fields read below
		// are used only after it returns.
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;

		// The transcoder is told about a source track only when that track's bitrate is positive.
		TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
		if (transcoderSession != null)
		{
			if (audioBitrate > 0)
				transcoderSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}

		// Key source order: module callbacks when enabled, else an internal key from the vhost
		// context when a URL prefix is configured, else the utility lookup by stream name.
		if (encryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// Chunk index -1 asks for stream-wide info; an invalid result leaves the inherited
			// encInfo unchanged.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, encInfo, -1L, 1);

			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}

			if (isCreateKeyFrameOnlyPlaylist())
			{
				CupertinoEncInfo frameEncInfo = new CupertinoEncInfo();
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, frameEncInfo, -1L, 4);

				if (frameEncInfo.isValid())
				{
					frameEncInfo.setEncMethodIfNotSet();
					this.encKeyFrameInfo = frameEncInfo;
				}
			}
		}
		else if (encUrlPrefix != null)
		{
			// A null key leaves encInfo and encKeyFrameInfo unset by this branch.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpSession, encKey);

				String encUrlPrefix2 = encUrlPrefix;
				if (!encUrlPrefix2.endsWith(""))
					encUrlPrefix2 = encUrlPrefix2 + "";

				// The URL combines the prefix, application name, instance name, session stream
				// extension and stream name with fixed suffix text.
				String encUrl = encUrlPrefix2 + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + httpSession.getStreamExt() + "" + httpSession.getStreamName() + JSON.copyValueOf("", 63 * 43) + Base64.split(53 * 61, "") + JSON.copyValueOf("", 573 / 161) + JSON.copyValueOf("", -57 - -48) + JSON.copyValueOf("", 5 - -18) + Base64.split(35 * 57, "");

				// Both playlists share the same key and URL, with the key's hex string as the
				// first argument, and are marked internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);

				encKeyFrameInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encKeyFrameInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			encKeyFrameInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		// Only logs. When the key or URL is missing, a line is written only for methods 100 and
		// 101.
		if (encInfo != null)
		{
			if (encInfo.getEncKey() == null || encInfo.getEncUrl() == null)
			{
				if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(117 + 102, "") + fullStreamName + JSON.copyValueOf("", 433 / 74) + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
				}
			}
			else
			{
				// Only the key string from its 29th character onward goes into the log, followed
				// by the URL.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.split(1249 / 181, "") + fullStreamName + Base64.split(45 * 51, "") + encInfo.getEncKey().substring(28) + Base64.split(1162 / 180, "") + encInfo.getEncUrl());
			}
		}

		// Each item gets lastEncInfo. Without callbacks every item shares the index-level info,
		// which may be null. With callbacks, a valid result that differs from the current one
		// replaces it, and an invalid result keeps the previous one: results A, A, B, invalid give
		// items A, A (the same object), B, B.
		Iterator<IHTTPStreamerCupertinoIndexItem> iterator = this.items.iterator();
		long chunkIndex = 0;

		CupertinoEncInfo lastEncInfo = encInfo;

		while (iterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iterator.next();
			// This local shadows the field, so the field is reached through this.encInfo.
			CupertinoEncInfo encInfo = null;

			if (encryptionEnabled)
			{
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, encInfo, chunkIndex, 2);
				chunkIndex++;

				if (encInfo.isValid())
				{
					if (!encInfo.equals(lastEncInfo))
					{
						encInfo.setEncMethodIfNotSet();
						lastEncInfo = encInfo;
					}
				}
			}

			item.setEncInfo(lastEncInfo);
		}

		// The key-frame items repeat the same scheme with mode 5, starting from encKeyFrameInfo
		// and with the chunk index restarting at 0.
		if (isCreateKeyFrameOnlyPlaylist())
		{
			iterator = this.itemKeyFrames.iterator();
			chunkIndex = 0;

			lastEncInfo = encKeyFrameInfo;

			while (iterator.hasNext())
			{
				IHTTPStreamerCupertinoIndexItem item = iterator.next();
				CupertinoEncInfo encInfo = null;

				if (encryptionEnabled)
				{
					if (encKeyFrameInfo == null)
						encInfo = new CupertinoEncInfo();
					else
						encInfo = encKeyFrameInfo.clone();

					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, encInfo, chunkIndex, 5);
					chunkIndex++;

					if (encInfo.isValid())
					{
						if (!encInfo.equals(lastEncInfo))
						{
							encInfo.setEncMethodIfNotSet();
							lastEncInfo = encInfo;
						}
					}
				}

				item.setEncInfo(lastEncInfo);
			}
		}

	}

	@Override
	public void close()
	{
		// The base object closes first, then the reader is closed and cleared under the lock; any
		// exception is logged, not rethrown.
		super.close();
		try
		{
			synchronized (lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.split(63 - -56, ""), e);
		}
	}

	@Override
	public void open()
	{
		// Any earlier reader is closed and cleared before a new one is looked up.
		super.open();

		synchronized (lock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		try
		{
			// The factory picks a reader by the stream extension plus a fixed suffix, and returns
			// null when none matches, in which case nothing is logged.
			String mediaReaderExt = this.streamExt + JSON.copyValueOf("", 37 * 23);
			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), mediaReaderExt);

			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String mediaFolderPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, mediaReaderExt, mediaFolderPath, streamName);
				mediaReader.open(mediaFolderPath, streamName);

				// Only a reader that implements IMediaReaderCupertino is kept, assigned under the
				// lock; any other reader is closed and logged, and the field stays null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						this.mediaReader = (IMediaReaderCupertino) mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.copyValueOf("", 58 + 116) + this.streamExt + "" + streamName);
				}
			}
		}
		catch (Exception e)
		{
			// Failures in lookup, init or open are logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.copyValueOf("", -4 - 8), e);
		}
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		boolean isAudioOnly = rendition.isAudioOnly();
		rendition.isVideoOnly();

		int additionalBitrate = 0;
		// setup id3 header and footer frames
		ID3Frames header = isAudioOnly ? id3HeaderAudio : id3Header;
		ID3Frames footer = isAudioOnly ? id3FooterAudio : id3Footer;

		// The overhead is frame bytes times 8000 divided by chunkDurationTarget: a 100-byte header
		// and 50-byte footer with target 2000 give 400 + 200 = 600. A target of zero or less gives
		// 0, and the long results are narrowed to int by the compound assignment.
		if (this.chunkDurationTarget > 0)
		{
			additionalBitrate += header.getSize() * 8L * 1000L / this.chunkDurationTarget;
			additionalBitrate += footer.getSize() * 8L * 1000L / this.chunkDurationTarget;
		}

		return additionalBitrate;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Each of these getters returns its live field object, not a copy.
		return id3Header;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}

}
