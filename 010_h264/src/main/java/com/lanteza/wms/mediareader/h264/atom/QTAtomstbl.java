package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	public static final int TABLE_STTS = 0;
	public static final int TABLE_STSC = 1;
	public static final int TABLE_STCO = 2;
	public static final int TABLE_STSS = 3;
	public static final int TABLE_CTTS = 4;
	
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	int sampleCount = 0;

	double frameRate = 0;
	
	byte[] dac3Data = null; // AC3
	byte[] dec3Data = null; // EC3
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<HVCCData> hvccDataList = new ArrayList<HVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	int aacAOT = 2; // 2 = AAC LC
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	int[] entryCounts = new int[5];	// entry counts of the stts, stsc, stco, stss and ctts tables
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String atomType, long atomSize, long sizeOffset, long datapos) 
	{
		super(atomType, atomSize, sizeOffset, datapos);
	}

	public QTAtomstbl(QTAtom sampleEntryAtom)
	{
		super(sampleEntryAtom.type, sampleEntryAtom.offset, sampleEntryAtom.size, sampleEntryAtom.headerSize);
	}

	private final boolean isAudioType(String type)
	{
		return type.toLowerCase().indexOf(Base64.split(575, "r0r")) >=0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("r0u#", 63)) >= 0 ||
			type.toLowerCase().indexOf(Base64.split(741, "66\"0")) >=0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("tu:+", 149)) >=0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("r{4)", 183)) >=0;
	}
	
	private final boolean isVideoType(String type)
	{
		return type.toLowerCase().indexOf(Base64.split(138, "k}o<")) >=0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("krf7", 3)) >= 0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("l`p6", 4)) >= 0;
	}

	private final boolean isDataType(String type)
	{
		return type.toLowerCase().indexOf(Base64.split(493, ",#)`")) >=0 || 
			type.toLowerCase().indexOf(Base64.split(4, "eh`4")) >= 0 || 
			type.toLowerCase().indexOf(Base64.split(357, "1>t/")) >= 0;
	}
	
	private final boolean isAmfType(String type)
	{
		return type.toLowerCase().indexOf(JSON.copyValueOf("%( w", 68)) >=0 || 
			type.toLowerCase().indexOf(JSON.copyValueOf("obv\"", 142)) >= 0;
	}
	
	private final boolean isTextType(String type)
	{
		return type.toLowerCase().indexOf(JSON.copyValueOf("q~4o", 37)) >=0;
	}

	public void addDataType(String type)
	{
		if (isAudioType(type))
			validAudioFormat = true;
		
		if (isVideoType(type))
			validVideoFormat = true;

		if (isDataType(type))
		{
			validDataFormat = true;
			if (isAmfType(type))
			{
				dataTrackType = DATATRACKTYPE_AMF;
			}
			else if (isTextType(type))
			{
				dataTrackType = DATATRACKTYPE_TEXT;
			}
		}
		dataTypes.add(type);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String type)
	{
		return dataTypes.contains(type);
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample() {
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT() {
		return aacAOT;
	}

	public void setAacAOT(int aacAOT) {
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public String toString()
	{
		return JSON.copyValueOf(" &\u0012 :;w#-#+9g", 2257) + super.type + JSON.copyValueOf("-\"lbcub|3", 33) + super.offset + Base64.split(88, "ty)2&8d") + super.size +
				Base64.split(969, "ej->,#*\u000786'<o") + frameWidth + Base64.split(92, "p}8-!,'\u000b!,!/<s") + frameHeight + JSON.copyValueOf("',k|n}taCqgEvuiv~&", 1035) +
				framesPerSample + Base64.split(3127, ";8joyhdnzz") + (dataTypes.size() > 0 ? dataTypes.get(0) : JSON.copyValueOf("jnjl", 671)) + "}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}
	
	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	// falls back to the nearest earlier non-null entry
	public AVCCData getAVCCData(int descriptionIndex)
	{
		AVCCData avccData = null;
		for (int i = descriptionIndex; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}

		return avccData;
	}

	public IQTCodecData getCodecSpecificData(int descriptionIndex)
	{
		if (avccDataList.size() > 0)
			return getAVCCData(descriptionIndex);
		else if (hvccDataList.size() > 0)
			return getHVCCData(descriptionIndex);
		else
			return null;
	}

	public void addHVCCData(HVCCData hvccData)
	{
		hvccDataList.add(hvccData);
	}

	public HVCCData getHVCCData()
	{
		return getHVCCData(0);
	}

	public HVCCData getHVCCData(int descriptionIndex)
	{
		HVCCData hvccData = null;
		for (int i = descriptionIndex; i >= 0; i--)
		{
			if (i < hvccDataList.size())
			{
				hvccData = hvccDataList.get(i);
				if (hvccData != null)
					break;
			}
		}

		return hvccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	public ESDSData getESDSData(int descriptionIndex)
	{
		ESDSData esdsData = null;
		for (int i = descriptionIndex; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}

		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<HVCCData> getHVCCDataList()
	{
		return hvccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		return Math.max(Math.max(avccDataList.size(), esdsDataList.size()),hvccDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				boolean validType = true;
				String type = playReadyTrackInfo.getDataType();
				if (isAudioType(type))
					validAudioFormat = true;
				else if (isVideoType(type))
					validVideoFormat = true;
				else
					validType = false;
				
				if (validType)
				{
					dataTypes.clear();
					dataTypes.add(type);
				}
			}
		}
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}
	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getEntryCount(int table)
	{
		return entryCounts[table];
	}

	public void setEntryCount(int table, int count)
	{
		entryCounts[table] = count;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData data)
	{
		this.tx3gData = data;
	}

	public int getSampleRate() 
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) 
	{
		this.sampleRate = sampleRate;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public void setSampleCount(int count)
	{
		this.sampleCount = count;
	}

	public byte[] getDAC3Data()
	{
		return dac3Data;
	}

	public void setDAC3Data(byte[] ac3Data)
	{
		this.dac3Data = ac3Data;
	}
	
	public byte[] getDEC3Data()
	{
		return dec3Data;
	}

	public void setDEC3Data(byte[] ec3Data)
	{
		this.dec3Data = ec3Data;
	}
}
