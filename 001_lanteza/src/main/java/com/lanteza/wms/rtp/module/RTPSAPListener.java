/*
 * Receives multicast datagrams on a background thread and parses each one as a packed header: a
 * flags byte, an auth length, a hash id, a source address and auth data, followed by a
 * zero-terminated payload type and a text payload. Each parsed packet is handed to the registered
 * IRTPSAPEvent as an RTPSAPEvent. run reads the socket settings once when it opens the socket, so
 * the setters must be called before start. quit only sets a flag, which the receive loop checks
 * between receives; the short socket timeout keeps those checks frequent. When the loop exits it
 * clears running, leaves the group and closes the socket.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Reports true from construction until the receive loop exits, including before start is
	 * called, and is guarded by this object's monitor.
	 */
	private boolean running = true;
	/**
	 * Set by quit and read under the same monitor at the top of each loop pass.
	 */
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = Base64.split(116, "");
	/**
	 * Bounds how long a quit request can wait before the loop notices it.
	 */
	private int timeout = 100;				//in ms
	/**
	 * Sizes both the socket receive buffer and the one reusable packet array, so the socket
	 * discards any bytes of a longer datagram beyond this length.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent eventListener = null;

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	/**
	 * Returns null after logging if any step fails, and run treats a null socket as an immediate
	 * stop.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket ms = null;
		try
		{
			ms = new MulticastSocket(port);
			ms.setSoTimeout(timeout);
			ms.setReceiveBufferSize(receiveBufferSize);
			ms.setReuseAddress(reuseAddress);
			ms.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.split(143 - 97, ""), e);
			ms = null;
		}

		return ms;
	}

	private final void closeSocket(MulticastSocket ms)
	{
		try
		{
			if (ms != null)
			{
				ms.leaveGroup(InetAddress.getByName(address));
				ms.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.copyValueOf("", 245), e);
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.split(1006 / 278, "") + address + "" + port);

		MulticastSocket ms = openSocket();

		// One buffer and one packet serve every receive, so each event copies the addresses and
		// auth data, or builds strings, before the next receive overwrites the buffer.
		byte[] headerByteArray = new byte[ receiveBufferSize ];
		DatagramPacket dataPacket = new DatagramPacket(headerByteArray, headerByteArray.length);

		int receiveLength = 0;

		int authLen = 0;
		// A failed open leaves ms null, which ends the loop on its first pass.
		while (true)
		{
			synchronized (this)
			{
				if (quitRequested || ms == null)
				{
					running = false;
					break;
				}
			}

			// A timeout ends this try quietly so the loop can recheck the quit flag; any other
			// exception is logged and receiving continues.
			try
			{
				ms.receive(dataPacket);

				receiveLength = dataPacket.getLength();
				if (receiveLength > 0)
				{
					byte[] sapData = dataPacket.getData();
					int maxPosition = receiveLength;

					// Packets of 8 bytes or fewer are ignored and produce no event.
					if (maxPosition > 8)
					{
						RTPSAPEvent sapEvent = new RTPSAPEvent();

						int position = 0;
						// Bits of the first byte are 7-5 version, 4 address family (set means a
						// 16-byte source address), 2 delete, 1 encrypted and 0 compressed; bit 3
						// is not read.
						sapEvent.version = (sapData[position] >> 5) & 7;
						sapEvent.isIPV6 = ((sapData[position] >> 4) & 1) == 1;
						sapEvent.isDelete = ((sapData[position] >> 2) & 1) == 1;
						sapEvent.isEncrypt = ((sapData[position] >> 1) & 1) == 1;
						sapEvent.isCompress = (sapData[position] & 0x01) == 1;

						position++;

						// Byte 1 gives the auth data length, used here as a byte count; bytes 2-3
						// give the hash id.
						authLen = BufferUtils.byteArrayToInt(sapData, position, 1);
						position++;

						sapEvent.hashId = BufferUtils.byteArrayToInt(sapData, position, 2);
						position += 2;

						int srcAddressLen = sapEvent.isIPV6 ? 16 : 4;
						// Drops the packet without an event if the source address and auth data
						// would run past the received length.
						if (position + srcAddressLen + authLen > maxPosition)
							continue;

						sapEvent.srcAddress = new byte[srcAddressLen];
						System.arraycopy(sapData, position, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);

						position += sapEvent.srcAddress.length;

						sapEvent.authData = null;
						if (authLen > 0)
						{
							sapEvent.authData = new byte[authLen];
							System.arraycopy(sapData, position, sapEvent.authData, 0, sapEvent.authData.length);

							position += sapEvent.authData.length;
						}

						// These defaults stay when the payload is encrypted, absent, fails to
						// decompress or has no type prefix.
						sapEvent.payloadType = Base64.split(45, "");
						sapEvent.payload = "";

						if (!sapEvent.isEncrypt)
						{
							if ((maxPosition - position) > 0)
							{
								byte[] payloadData = sapData;
								int payloadOffset = position;
								// payloadLen holds the end index, not a length, and the byte count
								// is payloadLen - payloadOffset throughout; IPv4 with no auth and
								// 100 bytes received gives offset 8 and end 100, so 92 payload
								// bytes.
								int payloadLen = maxPosition;

								if (sapEvent.isCompress)
								{
									int decompressedLen = 0;
									// Output is capped at five times the compressed size and comes
									// from a single inflate call; zero output or an exception
									// drops the payload and keeps the defaults.
									byte[] payloadBuffer = new byte[ (payloadLen - payloadOffset) * 5 ];
									try
									{
										Inflater decompresser = new Inflater();
										decompresser.setInput(payloadData, payloadOffset, payloadLen - payloadOffset);
										decompressedLen = decompresser.inflate(payloadBuffer);
										decompresser.end();
									}
									catch (Exception e)
									{
									}

									if (decompressedLen > 0)
									{
										payloadData = payloadBuffer;
										payloadOffset = 0;
										payloadLen = decompressedLen;
									}
									else
									{
										payloadData = null;
									}
								}

								if (payloadData != null)
								{
									int payloadTypeLen = 0;

									int payloadDataLen = payloadLen - payloadOffset;

									// the payload type is only taken when a terminating zero byte is found
									for (int i = 0; i < payloadDataLen; i++)
									{
										// The bytes 'ab',0,'xyz' give type "ab" and payload "xyz";
										// a zero at index 0 keeps the default type but still skips
										// the zero, and with no zero at all the whole buffer
										// becomes the payload.
										if (payloadData[ payloadOffset + i ] == 0)
										{
											payloadTypeLen = i;

											if (payloadTypeLen > 0)
											{
												try
												{
													sapEvent.payloadType = new String(payloadData, payloadOffset, payloadTypeLen, Base64.split(155, ""));
												}
												catch (Exception e)
												{
												}
											}

											payloadOffset += (payloadTypeLen + 1);
											break;
										}
									}

									// An empty remainder, such as a type that ends at the last
									// byte, leaves the empty default payload; decoding failures
									// are swallowed the same way.
									if (payloadOffset < payloadLen)
									{
										try
										{
											sapEvent.payload = new String(payloadData, payloadOffset, payloadLen - payloadOffset, Base64.split(-3, ""));
										}
										catch (Exception e)
										{
										}
									}
								}
							}
						}

						// The listener receives every packet that passes the length checks,
						// including delete and encrypted ones, and runs on this thread, so a slow
						// listener delays the next receive.
						if (eventListener != null)
							eventListener.onRTPSAPEvent(sapEvent);
					}
				}
			}
			catch (SocketTimeoutException t)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.copyValueOf("", 159), e);
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.split(323, ""));

		closeSocket(ms);

		return;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return eventListener;
	}

	/**
	 * The listener is read for each packet, and while it is null parsed packets are discarded.
	 */
	public void setRTPSAPListener(IRTPSAPEvent eventListener)
	{
		this.eventListener = eventListener;
	}
}
