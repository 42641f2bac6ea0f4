package com.lanteza.wms.mediareader.mp3;

/**
 * Per-node data of an MP3 media reader. The reader keeps a reference to it but reads no member of it.
 */
public class MediaReaderMP3NodeData
{
}
