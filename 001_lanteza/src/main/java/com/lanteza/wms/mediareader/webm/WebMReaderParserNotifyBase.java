package com.lanteza.wms.mediareader.webm;

// what WebMReaderParser finds; a listener overrides the events it wants, the others do nothing
public class WebMReaderParserNotifyBase
{
	public void onTrack(long trackNumber, long trackUID, byte[] settings, long trackDefaultDuration, String trackName, String trackLanguage, byte[] codecInfo)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUID, long videoWidth, long videoHeight, long[] cropping, double fps, boolean zLibCompression)
	{
	}

	public void onTrackAudio(double samplingFreq, double bitDepth, long channels, long encoding)
	{
	}
}
