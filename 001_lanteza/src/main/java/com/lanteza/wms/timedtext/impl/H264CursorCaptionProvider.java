/*
 * Builds an H.264 media cursor whose data track is fed by a timed-text provider instead of the
 * file's own data atoms. When a provider is given, the constructors install a
 * QTDataCursorCaptionProvider as the data cursor before setting up the video and audio cursors;
 * with no provider the standard data cursor is used. dataDataToAMF turns a data sample's position
 * into a timecode through that cursor and asks the provider for captions at exactly that time. It
 * then serializes the matching caption as an AMF list: the text type first, then a parameters
 * object holding the text, the track index and the language id.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{

	private ITimedTextProviderAMF provider = null;
	private String renditionName = "";
	/**
	 * -1 means not yet resolved; getTrackIndex replaces it on the first call and caches the
	 * result, so the rendition is looked up at most once.
	 */
	private int trackIndex = -1;
	
	/*
	 * Resolved once from the language rendition; defaults to 99 when no rendition is found.
	 */
	protected int getTrackIndex() 
	{
		if(trackIndex == -1)
		{
			// Setting 99 before the lookup means a missing rendition still leaves a cached value,
			// so a later call does not repeat the lookup.
			trackIndex = 99;
			TimedTextLanguageRenditionAMF lrAMF = provider.getLanguageRenditionAMF(renditionName);
			if(lrAMF != null)
			{
				trackIndex = lrAMF.getTrackIndex();
			}
		}
		return trackIndex;
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String renditionName, QTAtomtrak trakRef_video, QTAtomtrak trakRef_audio) 
	{
		super(trakRef_video, trakRef_audio, null);
		this.renditionName = renditionName;
		this.provider = provider;
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String renditionName, QTAtomtrak trakRef_video, QTAtomtrak trakRef_audio,
			int dCursorType) 
	{
		super(trakRef_video, trakRef_audio, null, dCursorType);
		this.renditionName = renditionName;
		this.provider = provider;
		initCursors();
	}
	
	private final void initCursors()
	{
		/*
		 * cursors for ancillary track data
		 */
		// install QTData cursor
		if(provider == null)	
		{
			this.initDataCursor();
		}
		else
		{
			// The replacement data cursor steps through the captions of renditionName and takes
			// its cursor type from the type chosen in the superclass constructor.
			dCursor = new QTDataCursorCaptionProvider(renditionName,provider);
			if(dCursor != null)
				dCursor.setCursorType(this.cursorType);
			if(dCursor == null)
				dAtEnd = true;
		}
		// install video cursor
		this.initVideoCursor();
		// install audio cursor
		this.initAudioCursor();
	}

	
	/*
	 * Packs the caption found at the sample's timecode into a serialized AMF data list.
	 */
	@Override
	public byte[] dataDataToAMF(long offset, QTAtomtrak track, byte[] sampleData,int sampleIndex, int sampleCount) 
	{
		byte [] ret=null;
		// offset is passed as a sample index, so caption sample 3 yields the timecode of the
		// fourth caption, and the provider is then queried with that timecode as both start and
		// end.
		long timecode = dCursor.sampleToTimecode(offset);
		TreeMap<Long, TimedTextAMF>cMap = new TreeMap<Long, TimedTextAMF>();
		TimedTextAMFDataSet dataSet = provider.getTimedTextAMF(renditionName, timecode, timecode);
		if(dataSet != null)
		{
			cMap.putAll(dataSet.getTimedTextMap());
			// Only the caption whose key equals the sample timecode is packed; ret stays null when
			// the provider returns no data set or an empty map.
			if(!cMap.isEmpty())
			{
				AMFDataList list = buildAMFList(cMap.get(timecode),getTrackIndex());
				if(list != null)
				{
					ret = list.serialize(0);
				}
			}
		}
		return ret;
	}
	

	private final AMFDataList buildAMFList(TimedTextAMF textAMF,int trackIndex)
	{
		// The order matters: the text type item goes first and the parameters object second.
		AMFDataList list = new AMFDataList();
		AMFDataObj paramsObj = new AMFDataObj();
		list.add(new AMFDataItem(textAMF.getTextType()));
		list.add(paramsObj);
		paramsObj.put(JSON.copyValueOf("=/38", 29*61), new AMFDataItem(textAMF.getText()));
		paramsObj.put(Base64.split(296/45,"ruijabh"), new AMFDataItem(trackIndex)); 
		paramsObj.put(Base64.split(827/214,"oekarino"), new AMFDataItem(textAMF.getLanguageId()));
		return list;
	}
}
