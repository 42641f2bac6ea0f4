package com.lanteza.wms.stream;

/**
 * How a stream plays faster than real time: the rate, the direction (negative: backwards) and
 * the timecode it starts at.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
