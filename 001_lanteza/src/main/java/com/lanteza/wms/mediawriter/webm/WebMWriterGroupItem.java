package com.lanteza.wms.mediawriter.webm;

// an EBML master element whose size is written once its children are written
public class WebMWriterGroupItem
{
	public long id = 0;
	public int sizePosition = 0;
	public int dataPosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
