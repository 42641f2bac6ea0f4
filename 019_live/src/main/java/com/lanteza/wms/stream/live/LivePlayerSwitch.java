package com.lanteza.wms.stream.live;

// a pending switch of a live player to another stream, and how far LivePlayer has got with it
public class LivePlayerSwitch
{
	public long lastSeq = -1;
	public int switchMode = -1;
	public boolean switchTimecodeFound = false;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;

	private String name = null;
	private int playerTransition = 0;

	public LivePlayerSwitch(String name, String currentStreamName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
