/*
 * Holds, as plain settable values, where a fragment's sample encryption data starts in a file and
 * how many bytes it takes. It also keeps the fragment's flags, algorithm id, IV size, key id and
 * local-key marker. No setter checks its input.
 */
package com.lanteza.wms.drm.playready;

/**
 * Where the sample encryption data of a fragment lies in a file, with the fragment's encryption settings.
 */
public class PlayReadySampleIndex
{
	/**
	 * Position and size both default to zero, so an index nobody filled points at the file start
	 * with no data.
	 */
	private long filePos = 0;
	private int size = 0;
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
}
