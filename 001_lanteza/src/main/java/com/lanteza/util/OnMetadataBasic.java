package com.lanteza.util;

/**
 * The rates of an onMetaData packet (kilobits per second, frames per second); 0 where it has none.
 */
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
	public double framerate = 0;
}
