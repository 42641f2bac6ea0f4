package com.lanteza.wms.stream.file;

// the type of the playlist parsers that PlaylistParserFactory loads by class name
public interface PlaylistParser
{
}
