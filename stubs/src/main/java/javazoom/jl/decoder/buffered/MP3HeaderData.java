/*
 * Stand-in for an outside class that no package registry serves: the fields of one MPEG audio
 * frame header, as MP3BufferedDecoder reads them from a byte buffer (Header reads them only from a
 * Bitstream).
 */
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_sample_frequency = 0;
	public int framesize = 0;

	public int bitrate_instant()
	{
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
