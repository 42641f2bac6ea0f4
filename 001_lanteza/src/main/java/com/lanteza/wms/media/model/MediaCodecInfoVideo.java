/*
 * Describes a video track's codec: frame and display size, profile, level and frame rate, on top
 * of the fields inherited from the base codec info. The class turns that description into a fixed
 * binary layout, a readable string and a codecs string, and can fill it from a codec string.
 * serialize and deserialize write and read the base fields first and then the same fields in the
 * same order, and getSerializeSize must count exactly those bytes. Codec ids 7 and 12 get
 * dedicated handling in toString, parseCodecStr and toCodecsStr. The ICodecConfigInfoVideo getters
 * at the end return these same fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		super();
		// The inherited type is set to 9 for every instance built through this constructor.
		type = 9;
	}
	
	public void deepCopy(MediaCodecInfoVideo codecInfo)
	{
		// The base fields are copied first. Every field here is a primitive, so plain assignment
		// leaves no shared state with the source. A null argument throws NullPointerException.
		super.deepCopy(codecInfo);
		videoWidth = codecInfo.videoWidth;
		videoHeight = codecInfo.videoHeight;
		displayWidth = codecInfo.displayWidth;
		displayHeight = codecInfo.displayHeight;
		videoProfile = codecInfo.videoProfile;
		videoLevel = codecInfo.videoLevel;
		frameRate = codecInfo.frameRate;
	}
	
	public boolean equals(MediaCodecInfoVideo codecInfo)
	{
		// The parameter type is MediaCodecInfoVideo, so this overloads equals rather than
		// overriding equals(Object). Frame rates are compared with ==, so a NaN rate never equals
		// itself.
		if (super.equals(codecInfo)
				&& videoWidth == codecInfo.videoWidth
				&& videoHeight == codecInfo.videoHeight
				&& displayWidth == codecInfo.displayWidth
				&& displayHeight == codecInfo.displayHeight
				&& videoProfile == codecInfo.videoProfile
				&& videoLevel == codecInfo.videoLevel
				&& frameRate == codecInfo.frameRate)
			return true;

		return false;
	}	
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + videoWidth;
		result = 31 * result + videoHeight;
		result = 31 * result + displayWidth;
		result = 31 * result + displayHeight;
		result = 31 * result + videoProfile;
		result = 31 * result + videoLevel;
		// The double is folded in as the high and low 32-bit halves of its bit pattern, so equal
		// rates hash alike. A rate of 0.0 adds two zero terms.
		long fr = Double.doubleToLongBits(frameRate);
		result = 31 * result + (int)(fr >>> 32);
		result = 31 * result + (int)(fr & 0xffffffffL);
		return result;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double add 32 bytes to the base size.
		return super.getSerializeSize() + (4*6) + 8;
	}

	@Override
	public int serialize(byte[] buffer, int off)
	{
		// The base writes its fields and returns the offset just past them. The field order below
		// must stay in step with deserialize.
		off = super.serialize(buffer, off);
		BufferUtils.intToByteArray(videoWidth, buffer, off, 4);off+= 4;
		BufferUtils.intToByteArray(videoHeight, buffer, off, 4);off+= 4;
		BufferUtils.intToByteArray(displayWidth, buffer, off, 4);off+= 4;
		BufferUtils.intToByteArray(displayHeight, buffer, off, 4);off+= 4;
		BufferUtils.intToByteArray(videoProfile, buffer, off, 4);off+= 4;
		BufferUtils.intToByteArray(videoLevel, buffer, off, 4);off+= 4;
		
		// The raw IEEE 754 bits are stored, so the rate round-trips exactly.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buffer, off, 8);off+= 8;
		
		return off;
	}

	public byte[] serialize()
	{
		byte bytes[] = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int deserialize(byte[] buffer, int off, int length)
	{
		// Fields are read in the same order serialize writes them.
		off = super.deserialize(buffer, off, length);
		videoWidth = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		videoHeight = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		displayWidth = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		displayHeight = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		videoProfile = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		videoLevel = BufferUtils.byteArrayToInt(buffer, off, 4);off+= 4;
		
		// The frame rate is read only when the inherited version is above 1 and 8 more bytes fit
		// before length. Here length is compared as an end position, not a count from off.
		// Otherwise frameRate keeps its current value and the returned offset stops after the
		// level.
		if (version > 1)
		{
			if ((off+8) <= length)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buffer, off, 8));off+= 8;
			}
		}

        return off;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double value)
	{
		frameRate = value;
	}
	
	@Override
	public String toString()
	{
		// For codec ids 7 and 12, profile and level go through the H264Utils name lookups. Any
		// other id prints them as raw numbers.
		return String.format(JSON.copyValueOf("", 178),
				FLVUtils.videoCodecToString(codecId),
				(codecId == 7) || (codecId == 12)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
				(codecId == 7) || (codecId == 12)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
				videoWidth, videoHeight,
				displayWidth, displayHeight,
				frameRate
				);
	}
	
	public void parseCodecStr(String codecStr)
	{
		String codecUpper = codecStr;

		// The English locale keeps lowercasing independent of the default locale.
		codecUpper = codecUpper.toLowerCase(Locale.ENGLISH);

		String[] parts = codecUpper.split(Pattern.quote(""));
		
		String codecName = null;
		String profileName = null;
		// This stays -1 when the third part is missing or not numeric, so the field keeps its
		// existing level.
		int videoLevel = -1;
		
		if (parts.length > 0)
			codecName = parts[0];
		
		if (parts.length > 1)
			profileName = parts[1];
		
		if (parts.length > 2)
		{
			String ls = parts[2];
			try{ videoLevel = Integer.parseInt(ls);}catch(Exception e){}
		}

		if (videoLevel >= 0)
			this.videoLevel = videoLevel;

		if (codecName != null)
		{
			if (JSON.copyValueOf("", 3).equals(codecName))
			{
				this.codecId = 7;
				
				if (profileName != null)
				{
					// Known profile names map to fixed profile numbers from 66 to 244.
					if (JSON.copyValueOf("", 66).equals(profileName))
						videoProfile = 66;
					else if (Base64.split(3, "").equals(profileName))
						videoProfile = 77;
					else if (JSON.copyValueOf("", 6).equals(profileName))
						videoProfile = 88;
					else if (JSON.copyValueOf("", 6).equals(profileName))
						videoProfile = 100;
					else if (Base64.split(5, "").equals(profileName))
						videoProfile = 110;
					else if (JSON.copyValueOf("", -5).equals(profileName))
						videoProfile = 122;
					else if (JSON.copyValueOf("", 3).equals(profileName))
						videoProfile = 244;
					else if (JSON.copyValueOf("", 96).equals(profileName))
						videoProfile = 44;
					else if (profileName.length() >= 6)
					{
						int profileIDC = -1;
						try{ profileIDC = Integer.parseInt(profileName.substring(0, 2), 16);} catch(Exception e) {}
						int levelIDC = -1;
						try{ levelIDC = Integer.parseInt(profileName.substring(4, 6), 16);} catch(Exception e) {}

						// A failed parse leaves -1, which fails the > 0 checks and keeps the
						// current values.
						if (profileIDC > 0)
							videoProfile = profileIDC;
						if (levelIDC > 0)
							this.videoLevel = levelIDC;
					}
				}
			}
			else if (JSON.copyValueOf("", 731).equals(codecName))
				codecId = 12;
		}
	}
	
	@Override
	public String toCodecsStr()
	{
		// The result stays at this default for any codec id the switch does not list.
		String codecsStr = JSON.copyValueOf("", 170);
		
		switch (this.getCodecId())
		{
			case 2:
				codecsStr = JSON.copyValueOf("", 48);
				break;			
			case 3:
				codecsStr = JSON.copyValueOf("", 45);
				break;
			case 4:
				codecsStr = JSON.copyValueOf("", 1159);
				break;
			case 5:
				codecsStr = Base64.split(429, "");
				break;
			case 6:
				codecsStr = JSON.copyValueOf("", -88);
				break;
			case 7:
			{
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();

				// Profile and level are appended in decimal with nothing between them; profile 100
				// and level 31 append as 10031. If either is not positive, a fixed string is used
				// instead.
				if (videoLevel > 0 && videoProfile > 0)
				{
					codecsStr = JSON.copyValueOf("", -77) + videoProfile + "" + videoLevel;
				}
				else
					codecsStr = Base64.split(61, "");
				
				break;
			}
			case 8:
				codecsStr = JSON.copyValueOf("", 1887);
				break;
			case 9:
				codecsStr = JSON.copyValueOf("", 115);
				break;
			case 10:
				codecsStr = Base64.split(6, "");
				break;
			case 11:
				codecsStr = Base64.split(-3, "");
				break;
			case 12:
			{
				// The string derived from the decoded HEVC configuration record is preferred when
				// a config exists and decodes.
				byte hevcConfig[] = getCodecConfig();
				if (hevcConfig != null)
				{
					H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(hevcConfig);
					if (h265Info != null)
						codecsStr = h265Info.getCodecStr();
				}

				// The profile/level fallback runs only when codecsStr is still null at this point.
				if (codecsStr == null)
				{
					int videoLevel = getVideoLevel();
					int videoProfile = getVideoProfile();

					if (videoLevel > 0 && videoProfile > 0)
					{
						codecsStr = Base64.split(5, "") + videoProfile + "" + videoLevel;
					}
					else
						codecsStr = Base64.split(11, "");
				}
				
				break;
			}
			default:
				break;
		}
		
		return codecsStr;
	}
	
	// ICodecConfigInfoVideo
	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// Returns 0 for every instance; this class keeps no NAL unit length.
		return 0;
	}
}
