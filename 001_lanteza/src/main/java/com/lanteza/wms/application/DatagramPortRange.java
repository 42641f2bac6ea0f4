package com.lanteza.wms.application;

/**
 * An inclusive range of UDP ports from which an application instance accepts incoming RTP data.
 */
public class DatagramPortRange
{
	public static final int MIN_PORT = 0;
	public static final int MAX_PORT = 65535;

	private int minPort = MIN_PORT;
	private int maxPort = MAX_PORT;

	public DatagramPortRange(int minPort, int maxPort)
	{
		this.minPort = minPort;
		this.maxPort = maxPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(MIN_PORT, MAX_PORT);
	}

	public boolean isValid(int datagramPort)
	{
		return datagramPort >= minPort && datagramPort <= maxPort;
	}
}
