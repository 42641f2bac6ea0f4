/*
 * Turns an XML transcoder template into the transcoder model and supplies the small conversions
 * that loading needs. loadTemplate parses the file and hands every stream node to
 * loadTemplateStream, which builds a TranscoderStreamDestination and fills its video and audio
 * parts. It then walks the name-group nodes down to their members and renditions, and finally
 * configures the source video, its overlays and the property maps before calling the source's
 * init. The string/id helpers map configuration words to the numeric ids stored on the model and
 * back, so a current id can be turned into a fallback string and parsed again. Every loader
 * catches and logs its own exceptions rather than throwing, so failures reach callers only through
 * the log and through loadTemplate's boolean result.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and one static logger key, so every method works purely on its
 * arguments and the model objects they reach.
 */
public class TranscoderStreamUtils
{
	/**
	 * Class used as the logger key for every message these helpers write.
	 */
	private final static Class<TranscoderStreamUtils> selfClass = TranscoderStreamUtils.class;

	/**
	 * Returns the alignment that frame sizes are rounded to for a codec id: codec id 9 gives 4,
	 * and any other id gives 2.
	 */
	public static int codecIdToFrameSizeRound(int codecId)
	{
		int roundBy = 2;
		if(codecId == 9)
			roundBy = 4;
		
		return roundBy;
	}
    
    /**
     * Builds a four-character code string with the lowest byte first, so 0x34333231 yields the
     * bytes 0x31, 0x32, 0x33, 0x34 in that order. Zero and negative values, which include any code
     * whose top byte has its high bit set, skip the conversion and return the default string built
     * above. new String uses the platform default charset, and a failure there also leaves the
     * default.
     */
    public static String fourccToString(int fourcc)
    {
    	String fourccStr = JSON.copyValueOf("", 33 * 25);
    	byte[] fcc = new byte[4];
    	if (fourcc > 0)
    	{
    		fcc[3] = (byte) ((fourcc>>24)&0xff);
    		fcc[2] = (byte) ((fourcc>>16)&0xff);
    		fcc[1] = (byte) ((fourcc>>8)&0xff);
    		fcc[0] = (byte) (fourcc & 0xff);
    		try
    		{
				fourccStr = new String(fcc);
			}
    		catch (Exception e){}
    	}
		return fourccStr;
    }
    
	/**
	 * Maps a stored profile id to its number: 0 gives 66, 2 gives 77, 5 gives 100, and any other
	 * id falls back to 66, the same as id 0.
	 */
	public static int videoProfileIdToNumber(int id)
	{
		int profileNumber = 66;
		switch(id)
		{
			case 0:
				profileNumber = 66;
				break;
			case 2:
				profileNumber = 77;
				break;
			case 5:
				profileNumber = 100;
				break;
		}
		return profileNumber;
	}
	
	/**
	 * Inverse direction for the profile string: case-insensitive matches yield id 2 or 5, and
	 * anything else yields 0, which videoProfileIdToNumber turns into 66. A null argument throws
	 * NullPointerException from equalsIgnoreCase.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int id = 0;
		if(profileStr.equalsIgnoreCase(JSON.copyValueOf("", 3 * 39)))
			id = 2;
		else if(profileStr.equalsIgnoreCase(JSON.copyValueOf("", 954 / 142)))
			id = 5;
		
		return id;
	}
	
	/**
	 * Returns the fit-mode id for a configuration word. The comparisons run in order and the first
	 * match wins. An unrecognised word returns 0, which loadTemplateStreamVideo treats as invalid
	 * and warns about instead of storing.
	 */
	public static int frameSizeFitModeToId(String mode)
	{
		int id = 0;
		
		if(mode.equalsIgnoreCase(Base64.split(919 / 234, "")))
			id = 1;
		else if(mode.replace("", "").equalsIgnoreCase(JSON.copyValueOf("", 51 + 85)))
			id = 2;
        else if(mode.replace("", "").equalsIgnoreCase(JSON.copyValueOf("", 1605 / 249)))
            id = 3;
        else if(mode.replace("", "").equalsIgnoreCase(JSON.copyValueOf("", 32 - -60)))
            id = 6;
        else if(mode.equalsIgnoreCase(JSON.copyValueOf("", 102 + 13)))
			id = 4;
        else if(mode.equalsIgnoreCase(Base64.split(21 * 53, "")))
			id = 5;
						
		return id;
	}
	
	/**
	 * Gives the word for a fit-mode id, the inverse of frameSizeFitModeToId for ids 1 to 6; any
	 * other id, including 0, returns the default string from the first assignment.
	 * loadTemplateStreamVideo uses this to turn the current mode into a fallback value.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String s = JSON.copyValueOf("", 94 - 88);
		switch(mode)
		{
			case 1:
				s = Base64.split(944 / 254, "");
				break;
			case 2:
				s = Base64.split(53 * 39, "");
				break;
            case 6:
                s = JSON.copyValueOf("", 63 * 15);
                break;
            case 3:
                s = Base64.split(34 - -52, "");
                break;
            case 4:
                s = Base64.split(3 * 3, "");
                break;
            case 5:
                s = Base64.split(1151 / 205, "");
                break;
		}
		return s;
	}
	
	/**
	 * Lower-cases with Locale.ENGLISH so the prefix test does not depend on the JVM locale, for
	 * example the Turkish dotless i. A value starting with any of the three prefixes gives id 1,
	 * and everything else gives 0.
	 */
	public static int videoDecoderImplementationStringToId(String v)
	{
		int id = 0;
		v = v.toLowerCase(Locale.ENGLISH);
		if (
				v.startsWith(Base64.split(119 + 39, ""))
			||	v.startsWith(JSON.copyValueOf("", 102 + 79))
			||	v.startsWith(JSON.copyValueOf("", -8 - 36))
		)
			id = 1;
		return id;
	}
	
	
	/**
	 * Only codec id 7 has implementations to match; for any other codec id, including -1 when no
	 * codec was configured, the result is always 0. Prefixes are tested in order and the first hit
	 * decides, so a value matching an earlier prefix is never checked against later ones. Because
	 * startsWith is used on the lowered value, trailing text after a known prefix is accepted.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String v)
	{
		int id = 0;
		v = v.toLowerCase(Locale.ENGLISH);
		switch (codecId)
		{
			case 7:
				if(v.startsWith(Base64.split(14 + 3, "")))
					id = 4;
				else if(v.startsWith(JSON.copyValueOf("", 1539 / 235)) || v.startsWith(JSON.copyValueOf("", -50 - -32)) || v.startsWith(Base64.split(14 + 39, "")))
					id = 1;
				else if(v.startsWith(JSON.copyValueOf("", 553 / 119)))
					id = 5;
				else if(v.startsWith(Base64.split(-30 - 22, "")) || v.startsWith(JSON.copyValueOf("", 25 * 39)))
					id = 2;
				else if(v.startsWith(Base64.split(51 * 9, "")))
					id = 3;
				else if(v.startsWith(Base64.split(-64 - -5, "")))
					id = 6;
				else if(v.startsWith(JSON.copyValueOf("", 31 * 11)))
					id = 7;
				break;
		}
		return id;
	}
	
	/**
	 * Reverse of videoEncoderImplementationStringToId for codec 7 and ids 1 to 7; any other codec
	 * or id keeps the default string from the first assignment.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int id)
	{
		String v = JSON.copyValueOf("", 63 * 47);
		switch (codecId)
		{
			case 7:
				switch(id)
				{
					case 1:
						v = JSON.copyValueOf("", 11 * 25);
						break;
					case 2:
						v = JSON.copyValueOf("", 22 + 87);
						break;
					case 3:
						v = JSON.copyValueOf("", -49 - 20);
						break;
					case 4:
						v = JSON.copyValueOf("", 82 + 93);
						break;
					case 5:
						v = JSON.copyValueOf("", 9 * 5);
						break;
					case 6:
						v = JSON.copyValueOf("", 87 - 31);
						break;
					case 7:
						v = Base64.split(76 - 59, "");
						break;
				}
				break;
		}
		return v;
	}
	
	/**
	 * Reads one overlay element into a new TranscoderVideoOverlayFrame, passing each current frame
	 * value as the fallback argument of the XMLUtils read. filterIndex is shared across the
	 * sibling overlays of one loadOverlaysFromXPath call and records the indexes already used. Any
	 * exception is logged, and the overlay stays unregistered if the exception came before the
	 * registration step.
	 */
	public static void loadConfigOverlay(Element overlayElem, ITranscoderOverlayProvider aOverlayProvider, ITranscoderOverlayImages aOverlayImages, Set<Integer> filterIndex)
	{
		 TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, JSON.copyValueOf("", 918 / 146), overlayElem, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, JSON.copyValueOf("", 66 + 117), overlayElem, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.copyValueOf("", 13 * 49), overlayElem, overlayFrame.getImagePath()));
			overlayFrame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.split(583 / 100, ""), overlayElem, overlayFrame.isCheckForUpdates()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.split(510 / 154, ""), overlayElem, overlayFrame.getOpacity()));
			overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.split(81 + 108, ""), overlayElem, overlayFrame.getDstX()));
			overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.split(-45 - -48, ""), overlayElem, overlayFrame.getDstY()));
			// Width, height and alignment are read as strings and converted here.
			String valueStr  = null;
			valueStr  = XMLUtils.getXMLPropertyStr(xpath , Base64.split(594 / 131, ""), overlayElem);
			if(valueStr != null)
			{
				valueStr = valueStr.trim();
				if(!valueStr.startsWith(""))
				{
					int value = -1;
					try { value = Integer.parseInt(valueStr); }catch (Exception e2){}
					overlayFrame.setDstWidth( value );
				}
			}
			valueStr  = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 895 / 183), overlayElem);
			if(valueStr != null)
			{
				valueStr = valueStr.trim();
				if(!valueStr.startsWith(""))
				{
					int value = -1;
					try { value = Integer.parseInt(valueStr); }catch (Exception e2){}
					overlayFrame.setDstHeight( value );
				}
			}
			valueStr = null;
			valueStr  = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 727 / 145), overlayElem);
			// The value is split into tokens. Each nonblank token that matches one of six names
			// ORs in one bit, 1, 4, 2, 0x10, 0x40 or 0x20 in test order, and unmatched tokens add
			// nothing. Tokens for the first and fourth names give 1 | 0x10 = 0x11, and no match
			// leaves 0.
			if(valueStr != null)
			{
				valueStr = valueStr.trim();
				String[] valueStrArray = valueStr.split("");
				int value = 0;
				for(int i=0; i<valueStrArray.length; i++)
				{
					valueStr = valueStrArray[i].trim();
					if(valueStr.length()>0)
					{
						if(valueStr.equalsIgnoreCase(JSON.copyValueOf("", 554 / 124))) value |= 1;
						else if(valueStr.equalsIgnoreCase(JSON.copyValueOf("", 39 - 26))) value |= 4;
						else if(valueStr.equalsIgnoreCase(Base64.split(637 / 124, ""))) value |= 2;
						else if(valueStr.equalsIgnoreCase(JSON.copyValueOf("", 727 / 114))) value |= 0x10;
						else if(valueStr.equalsIgnoreCase(Base64.split(42 - -24, ""))) value |= 0x40;
						else if(valueStr.equalsIgnoreCase(Base64.split(84 + 120, ""))) value |= 0x20;
					}
				}
				// Registration happens inside this branch, so an overlay is passed to the provider
				// and the image list only when the alignment property is present.
				overlayFrame.setDstAlign(value);
				int frameIndex = overlayFrame.getIndex();
				Integer integerFrameIndex = Integer.valueOf(frameIndex);
				// A repeated index is only warned about; the frame is still passed to both
				// addOverlay and addOverlayImage under that index.
				if(filterIndex.contains(integerFrameIndex))
				{
	        		WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", -29 - -21) + overlayFrame.getImagePath() + Base64.split(-45 - 57, "") + frameIndex);
				}
				// Recording the index before registration lets a later sibling with the same index
				// trigger the warning above.
				filterIndex.add(integerFrameIndex);
				aOverlayProvider.addOverlay(frameIndex, overlayFrame);
				aOverlayImages.addOverlayImage(frameIndex, overlayFrame);
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 35 - -42), e);
		}
	}
	
	/**
	 * Evaluates xPathExp against the element and loads every node it selects as an overlay. The
	 * filter set is created per call, so duplicate indexes are detected among the overlays found
	 * by one expression but not across separate calls. Each node is cast to Element; a node of
	 * another type throws, which is logged here and ends the loop.
	 */
	private static void loadOverlaysFromXPath(Element overlayElem, String xPathExp, ITranscoderOverlayProvider aOverlayProvider, ITranscoderOverlayImages aOverlayImages)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xpath.compile(xPathExp);
			Set<Integer> filterList = new HashSet<Integer>();
	        NodeList nodes = (NodeList) xPathExpression.evaluate(overlayElem,  XPathConstants.NODESET);
	        if(nodes != null)
	        {
	            for (int i = 0; i < nodes.getLength(); i++)
	            	loadConfigOverlay((Element) nodes.item(i), aOverlayProvider, aOverlayImages, filterList);
	        }
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", -3 - -27), e);
		}
	}
	
	/**
	 * Adds a video part to the destination and fills it from the element. The codec comes first
	 * because its id and the passthrough flag decide how the implementation and bitrate are read.
	 * Sizes, key-frame settings, crop, source rectangle, encoding parameters and overlays follow,
	 * and init runs last so it sees every loaded value. The video is added before any parsing, so
	 * an exception logged below leaves a partly filled video on the destination without init
	 * having run.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element streamElem, String filepath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationVideo video = stream.addVideo();
			// Using boolean value to detemine if bitrate is set to passthrough or not.
			boolean passthruFlag = false;
			// Using String values to handle both properties and their setter/getters.
			String propertyStrValue = null;
			propertyStrValue = XMLUtils.getXMLPropertyStr(xpath , Base64.split(13 + 109, ""), streamElem);
			String encoderImplementation = null;
			int codecId = -1;
			// There are three outcomes for the codec. One prefix marks passthrough: codec -1, a
			// passthrough bitrate string, and the flag set. Another prefix gives codec -2.
			// Anything else goes through FLVUtils.videoCodecStringToId, where a result of -1 is
			// logged as unknown but still stored. With no codec property setCodec is not called,
			// and codecId stays -1 for the implementation lookup.
			if(propertyStrValue != null)
			{
    			String codecValStr = propertyStrValue.trim();
    			if(codecValStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(46 - 61, "")))
    			{
    				video.setBitrateStr(Base64.split(59 * 57, ""));
    				codecId = -1;
    				passthruFlag = true;
    			}
    			else if(codecValStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(73 + 84, "")))
    			{
    				codecId = -2;
    			}
    			else
    			{
    				codecId = FLVUtils.videoCodecStringToId(codecValStr);
    				if(codecId == -1)
    					WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", 53 + 12) + filepath + "" + stream.getName() + JSON.copyValueOf("", 33 * 55) + codecValStr);
    			}
    			video.setCodec(codecId);
			}
			
			propertyStrValue = null;
			// The implementation is read under two names. The first is read with a null fallback
			// and then used as the fallback for the second, so the second name wins when both are
			// present and the first is used when only it exists.
			propertyStrValue = XMLUtils.getXMLPropertyStr(xpath , Base64.split(206 / 62, ""), streamElem, null);
			encoderImplementation = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 23 - 49), streamElem, propertyStrValue);
			if(encoderImplementation != null)
			{
				video.setImplementation(videoEncoderImplementationStringToId(codecId, encoderImplementation));
			}
			propertyStrValue = null;
			// The fallback is the current mode's word, so an absent property leads to the current
			// mode being parsed and stored again. A word that maps to 0 is warned about, and the
			// existing mode is kept.
			propertyStrValue = XMLUtils.getXMLPropertyStr(xpath , Base64.split(794 / 222, ""), streamElem, frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if(propertyStrValue != null)
			{
				propertyStrValue = propertyStrValue.trim().toLowerCase(Locale.ENGLISH);
				int propertyIntValue = frameSizeFitModeToId(propertyStrValue);
				if(propertyIntValue > 0)
					video.setFrameSizeFitMode(propertyIntValue);
				else
					WMSLoggerFactory.getLogger(selfClass).warn(Base64.split(84 - 46, "") + filepath + "" + stream.getName() + Base64.split(54 - -23, "") + propertyStrValue);
			}
			propertyStrValue = null;
			propertyStrValue  = XMLUtils.getXMLPropertyStr(xpath , Base64.split(18 + 109, ""), streamElem);
			if(propertyStrValue != null)
			{
				String bitrateStr = propertyStrValue.trim();
				if(bitrateStr.startsWith(""))
				{
					// Without passthrough this branch sets a fixed 250000 with a warning and
					// clears the bitrate string; with passthrough the raw text is kept as the
					// bitrate string instead of a number.
					if(passthruFlag==false)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", -26 - 4) + filepath + "" + stream.getName() + Base64.split(31 - 61, "") + JSON.copyValueOf("", 1104 / 194) + Base64.split(1147 / 183, "") + bitrate);
						video.setBitrate(bitrate);
						video.setBitrateStr(null);
					}
					else
					{
						video.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e2)
					{
					}
					video.setBitrate(bitrate);
					video.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate property under passthrough, a bitrate string is still set,
				// replacing the one set alongside the codec.
				if(passthruFlag)
				{
					video.setBitrateStr(Base64.split(10 + 2, ""));
				}
			}
			// Each remaining scalar setting passes the video's current value as the fallback
			// argument of the XMLUtils read.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 2 - -5), streamElem, video.getGPUID()));
			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 35 * 57), streamElem, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath , Base64.split(793 / 139, ""), streamElem, video.getFrameSizeHeight()));
			video.setProfile(XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 105 - 20), streamElem, video.getProfile()));
			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath , JSON.copyValueOf("", 278 / 43), streamElem, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 1438 / 207), streamElem, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 678 / 194), streamElem, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 44 + 91), streamElem, video.getKeyFrameIntervalInterval()));
			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath , Base64.split(825 / 244, ""), streamElem, video.getSkipFrameCount()));
	        // Configure the crop (first four values)
			propertyStrValue = null;
	        propertyStrValue = XMLUtils.getXMLPropertyStr(xpath , Base64.split(-44 - -59, ""), streamElem);
	        if(propertyStrValue != null)
	        {
	            propertyStrValue = propertyStrValue.trim();
	            String[] cropArray = propertyStrValue.split("");
	            // Only the first four entries are used and extra entries are ignored. Fewer than
	            // four leaves the crop untouched, and an entry that does not parse becomes 0
	            // rather than aborting the whole crop.
	            if(cropArray.length >= 4)
	            {
	                int[] crop = new int[4];
	                for(int i=0; i<4; i++)
	                {
	                    crop[i] = 0;
	                    try { crop[i] = Integer.parseInt(cropArray[i].trim()); }catch(Exception e){}
	                }
	                video.setCrop(crop);
	            }
	        }
	        // Configure the source rect (first four values)
			propertyStrValue = null;
	        propertyStrValue = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", -25 - 32), streamElem);
	        if(propertyStrValue != null)
	        {
	            propertyStrValue = propertyStrValue.trim();
	            String[] srcRectArray = propertyStrValue.split("");
	            // Same rule as the crop: at least four entries are needed, only four are read, and
	            // unparsable entries become 0.
	            if(srcRectArray.length >= 4)
	            {
	                int[] srcRect = new int[4];
	                for(int i=0; i<4; i++)
	                {
	                    srcRect[i] = 0;
	                    try { srcRect[i] = Integer.parseInt(srcRectArray[i].trim()); }catch(Exception e){}
	                }
	                video.setSrcRect(srcRect);
	            }
	        }
			// Encoding parameters come from name/value child pairs, and the video is passed as
			// both overlay provider and image list.
			loadXPathProperties(streamElem, JSON.copyValueOf("", -60 - 34), video.getEncodingParameters() );
			loadOverlaysFromXPath(streamElem, Base64.split(58 + 39, ""), video, video);
			
			// Runs after every setter above, so init works from the loaded configuration; it is
			// skipped when any earlier step throws.
			video.init(stream);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 1091 / 200) + filepath + "" + stream.getName() + JSON.copyValueOf("", 1194 / 185), e);
		}
	}

	
	/**
	 * Adds an audio part to the destination and fills the codec, implementation, bitrate, sample
	 * rate and encoding parameters, then calls init. Unlike the video loader, it finds the codec
	 * and implementation with getNodeByTagName rather than an XPath property read. The -2 codec
	 * sets allowNoBitrate so a bitrate string may be kept for it. As with video, the audio is
	 * attached before parsing, so a logged failure leaves it attached without init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element streamElem, String filepath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationAudio audio = stream.addAudio();
			// Using boolean value to detemine if bitrate is set to passthrough or not.
			boolean passthruFlag = false;
			boolean allowNoBitrate = false;
			
			// Using String values to handle both properties and their setter/getters.
			String propertyStrValue = null;
			Node codecNode = null;

			codecNode = XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", -31 - 35));
			// Without a codec node setCodec is never called. Otherwise passthrough gives -1 and a
			// bitrate string, and the second prefix gives -2. Any other text goes to
			// FLVUtils.audioCodecStringToId, where -1 is logged as unknown but stored.
			if(codecNode != null)
			{
				int codecId = -1;
				propertyStrValue = XMLUtils.getNodeValue(codecNode).trim();
				if(propertyStrValue.toLowerCase(Locale.ENGLISH).startsWith(JSON.copyValueOf("", 12 + 113)))
				{
					audio.setBitrateStr(JSON.copyValueOf("", 3 * 27));
					codecId = -1;
					passthruFlag = true;
				}
				else if(propertyStrValue.toLowerCase(Locale.ENGLISH).startsWith(Base64.split(43 + 55, "")))
				{
					codecId = -2;
					allowNoBitrate = true;
				}
				else
				{
					codecId =  FLVUtils.audioCodecStringToId(propertyStrValue);
					if(codecId == -1)
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", 83 - 27) + filepath + "" + stream.getName() + Base64.split(-65 - 26, "") + propertyStrValue);
				}
				audio.setCodec(codecId);
			}
			
			Node encoderImplementationNode = null;
			// The implementation is looked up under one tag name and then a second. Finding either
			// sets the implementation to 0 whatever the node contains, since its value is never
			// read.
			encoderImplementationNode = XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", 1749 / 253));
			if(encoderImplementationNode == null)
			{
				encoderImplementationNode  = XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", 31 + 94));
			}
			if(encoderImplementationNode != null)
			{
				audio.setImplementation(0);
			}
			propertyStrValue = null;
			propertyStrValue  = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 15 + 6), streamElem);
			if(propertyStrValue != null)
			{
				String bitrateStr = propertyStrValue.trim();
				if(bitrateStr.startsWith(""))
				{
					// Passthrough and the -2 codec keep the raw text as the bitrate string; any
					// other codec gets a fixed 96000 with a warning and a cleared string.
					if(passthruFlag)
					{
						audio.setBitrateStr(bitrateStr);
					}
					else if(allowNoBitrate)
					{
						audio.setBitrateStr(bitrateStr);
					}
					else
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", 60 - 4) + filepath + "" + stream.getName() + Base64.split(866 / 126, "") + JSON.copyValueOf("", 45 + 10) + Base64.split(3 - -18, "") + bitrate);
						audio.setBitrate(bitrate);
						audio.setBitrateStr(null);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e2)
					{
					}
					audio.setBitrate(bitrate);
					audio.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate property under passthrough, a bitrate string is still set,
				// replacing the one set alongside the codec.
				if(passthruFlag)
				{
					audio.setBitrateStr(Base64.split(-44 - -48, ""));
				}
			}			
			// The sample rate uses the current value as its fallback argument, and init runs only
			// after the encoding parameters are loaded.
			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", -55 - -39), streamElem, audio.getSampleRate()));
			loadXPathProperties(streamElem, Base64.split(-29 - 20, ""), audio.getEncodingParameters());
			audio.init(stream);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(13 * 21, "") + filepath + "" + stream.getName() + JSON.copyValueOf("", 930 / 174), e);
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element streamElem, String filepath)
	{

	}
	
	/**
	 * Builds one destination from a stream element. The element must have both name nodes and at
	 * least one of video or audio; otherwise only a warning is logged and nothing is added. The
	 * destination is registered in tstream before the video, audio and data loaders run, so it is
	 * present even when one of those loaders logs a failure.
	 */
	public static void loadTemplateStream(TranscoderStream tstream, Element streamElem, String filepath)
	{
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(streamElem, Base64.split(27 * 11, ""));
			Node publishNameNode = XMLUtils.getNodeByTagName(streamElem, Base64.split(16 + 45, ""));
			Node videoElem  = XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", 3 - 62));
			Node audioElem= XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", 127 + 72));
			Node dataElem  = XMLUtils.getNodeByTagName(streamElem, Base64.split(46 + 40, ""));
			Node enableElem = XMLUtils.getNodeByTagName(streamElem, JSON.copyValueOf("", 21 * 37));
			if(
					(streamNameNode != null && publishNameNode != null)
				&&	(videoElem != null || audioElem != null)
			)
			{
				String destinationName  = XMLUtils.getNodeValue(streamNameNode);
				String streamName  = XMLUtils.getNodeValue(publishNameNode);
				
				
				TranscoderStreamDestination newTStreamDest = new TranscoderStreamDestination();
				newTStreamDest.setName(destinationName);
				newTStreamDest.setStreamName(streamName);

				// Pick the first free numbered name when the destination name is already taken
				if(tstream.getDestination(destinationName) != null)
				{
					String oldName = destinationName;
					// Numbers start at 1 and climb until one is unused: if out and out1 are taken,
					// the new destination becomes out2. Only the destination name changes, and the
					// stream name read from the element is kept.
					int n = 1;
					while(tstream.getDestination(oldName + "" + n) != null)
						n++;
					destinationName = oldName + "" + n;
					newTStreamDest.setName(destinationName);
				}
				
				if(enableElem != null)
				{
					String enableStrValue = XMLUtils.getNodeValue(enableElem);
					if(enableStrValue != null)
					{
						enableStrValue = enableStrValue.trim().toLowerCase(Locale.ENGLISH);
						newTStreamDest.setEnable(enableStrValue.startsWith("") || enableStrValue.startsWith(""));
					}
				}

				// Extra properties from the element are copied into the destination's property map
				// before it is registered under the possibly renamed key.
				XMLUtils.loadConfigProperies(streamElem, JSON.copyValueOf("", 1377 / 235), newTStreamDest.getProperties());
				tstream.putDestination(destinationName, newTStreamDest);

				if(videoElem != null)
					loadTemplateStreamVideo(newTStreamDest,(Element) videoElem , filepath);
				if(audioElem != null)
					loadTemplateStreamAudio(newTStreamDest,(Element) audioElem , filepath);
				if(dataElem != null)
					loadTemplateStreamData(newTStreamDest,(Element) dataElem, filepath);
				
			}
			else
			{
	    		WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", -26 - -54) + filepath + Base64.split(25 * 51, ""));
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 3 * 31) + filepath + JSON.copyValueOf("", 31 * 17), e);
		}
	}
	
	/**
	 * Reads one name/value pair from an element. Both child nodes must exist or nothing is stored,
	 * and a later pair with the same name overwrites the earlier value because Map.put replaces
	 * it.
	 */
	private static void loadNodePairProperty(Element element, Map<String, String> aProperitesList)
	{
		Node nameElem = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 41 * 33));
		Node valueElem = XMLUtils.getNodeByTagName(element, Base64.split(39 * 23, ""));
		if(nameElem != null && valueElem != null)
			aProperitesList.put(XMLUtils.getNodeValue(nameElem), XMLUtils.getNodeValue(valueElem));
	}
	
	/**
	 * Evaluates the expression against the element and adds each selected node's pair to the map.
	 * Any failure, including a selected node that is not an Element, is logged and stops the
	 * remaining nodes.
	 */
	private static void loadXPathProperties(Element overlayElem, String xPathExp, Map<String, String> aProperitesList)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xPathExpression = xpath.compile(xPathExp);
	        NodeList nodes = (NodeList) xPathExpression.evaluate(overlayElem,  XPathConstants.NODESET);
	        if(nodes != null)
	        {
	            for (int i = 0; i < nodes.getLength(); i++)
	            	loadNodePairProperty((Element) nodes.item(i), aProperitesList);
	        }
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 1200 / 235), e);
		}
	}
	
	/**
	 * Copies the rendition element into the given MediaListRendition, applying each property only
	 * when present. Integer values are applied only when greater than 0, with -1 as the fallback,
	 * so a 0 or negative bitrate, width or height leaves the rendition unchanged. The type maps
	 * one of three words to 8, 9 or 18 case-insensitively, and other words set nothing. The XPath
	 * is created outside the try, so a failure creating it reaches the caller.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition newTMember, Element renditionElem, String filepath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			String valueStrOrig = null;
			String valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , Base64.split(1091 / 249, ""), renditionElem, valueStr);
			if(valueStr != null)
			{
				newTMember.setName(valueStr);
			}
			valueStrOrig = null;
			valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , Base64.split(41 * 29, ""), renditionElem, valueStrOrig);
			if(valueStr != null)
			{
				if(valueStr.equalsIgnoreCase(Base64.split(606 / 193, "")))
					newTMember.setType(8);
				else if(valueStr.equalsIgnoreCase(JSON.copyValueOf("", -20 + 39)))
					newTMember.setType(9);
				else if(valueStr.equalsIgnoreCase(Base64.split(45 - 43, "")))
					newTMember.setType(18);
			}
			int valueInt = -1;
			valueInt = XMLUtils.getXMLPropertyInt(xpath , Base64.split(1069 / 224, ""), renditionElem, valueInt);
			if(valueInt >0)
				newTMember.setBitrateTotal(valueInt);
			
			valueInt = -1;
			valueInt = XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 47 - 19), renditionElem, valueInt);
			if(valueInt >0)
				newTMember.setBitrateAudio(valueInt);
			
			valueInt = -1;
			valueInt = XMLUtils.getXMLPropertyInt(xpath , Base64.split(61 - 54, ""), renditionElem, valueInt);
			if(valueInt >0)
				newTMember.setBitrateVideo(valueInt);
			
			valueStrOrig = null;
			valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , Base64.split(45 - -47, ""), renditionElem, valueStrOrig);
			if(valueStr != null)
			{
				newTMember.setVideoCodecId(valueStr);
			}
			valueStrOrig = null;
			valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , Base64.split(1333 / 210, ""), renditionElem, valueStrOrig);
			if(valueStr != null)
			{
				newTMember.setAudioCodecId(valueStr);
			}
			valueStrOrig = null;
			valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , Base64.split(66 + 108, ""), renditionElem, valueStrOrig);
			if(valueStr != null)
			{
				newTMember.setWowzaAudioOnly(valueStr.toLowerCase(Locale.ENGLISH).startsWith("") || valueStr.toLowerCase(Locale.ENGLISH).startsWith(""));
			}
			valueStrOrig = null;
			valueStr = null;
			valueStr = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", -32 - 30), renditionElem, valueStrOrig);
			if(valueStr != null)
			{
				newTMember.setWowzaVideoOnly(valueStr.toLowerCase(Locale.ENGLISH).startsWith("") || valueStr.toLowerCase(Locale.ENGLISH).startsWith(""));
			}
			
			valueInt = -1;
			valueInt = XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 1198 / 233), renditionElem, valueInt);
			if(valueInt >0)
				newTMember.setWidth(valueInt);
			
			valueInt = -1;
			valueInt = XMLUtils.getXMLPropertyInt(xpath , JSON.copyValueOf("", 349 / 116), renditionElem, valueInt);
			if(valueInt >0)
				newTMember.setHeight(valueInt);
			
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(-59 - 62, "") + filepath + JSON.copyValueOf("", 126 + 3), e);
		}
	}
	
	/**
	 * Creates a group member from an element that has a name node. Each selected rendition node is
	 * loaded through the member's getMediaListRendition before the member is added to the group.
	 * Without the name node only a warning is logged and no member is added.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream tstream, TranscoderStreamNameGroup tstreamNameGroup, Element memberElem, String filepath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node memberNameNode = null;
			String memberName = null;
			memberNameNode = XMLUtils.getNodeByTagName(memberElem, JSON.copyValueOf("", 63 * 7));
			
			if(
					 memberNameNode != null
			)
			{ 
				memberName = XMLUtils.getNodeValue(memberNameNode);
				TranscoderStreamNameGroupMember newTMember = new TranscoderStreamNameGroupMember();
				newTMember.setName(memberName);

				Object tst = null;
				Object rd = null;

				XPathExpression xpathExpression = xpath.compile(Base64.split(71 + 78, ""));
		        NodeList rendtionNodes = (NodeList) xpathExpression.evaluate(memberElem,  XPathConstants.NODESET);
		        if(rendtionNodes != null)
		        {
		            for (int i = 0; i < rendtionNodes.getLength(); i++)
		            {
		            	Node rendtionNode = rendtionNodes.item(i);
		            	loadTemplateStreamNameGroupMemberRendition(newTMember.getMediaListRendition(),(Element) rendtionNode, filepath);
		            }
		        }
		        
				tstreamNameGroup.addMember(newTMember);
			}
			else
			{
	    		WMSLoggerFactory.getLogger(selfClass).warn(JSON.copyValueOf("", -39 - -47) + filepath + JSON.copyValueOf("", 110 + 67));
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(93 + 80, "") + filepath + Base64.split(37 - 51, ""), e);
		}

	}
	

	/**
	 * Creates a name group from an element and adds it to tstream's name groups after loading its
	 * members. When both name nodes exist, their values are used as given. When only the group
	 * name exists, the stream name is the raw value and the group name is that value after
	 * SystemUtils.expandEnvironmentVariables, with one variable mapped to an empty string. With no
	 * group name node a warning is logged, and since both values stay null the check below logs a
	 * second warning.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream tstream, Element groupElem, String filepath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node groupNameNode = XMLUtils.getNodeByTagName(groupElem, Base64.split(33 * 35, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(groupElem, JSON.copyValueOf("", 1279 / 223));
			
			String streamNameValue = null;
			String groupNameValue = null;

			if(streamNameNode != null && groupNameNode != null)
			{
				groupNameValue  = XMLUtils.getNodeValue(groupNameNode);
				streamNameValue  = XMLUtils.getNodeValue(streamNameNode);
			}
			else if(groupNameNode != null)
			{
				String expandedGroupName  = XMLUtils.getNodeValue(groupNameNode);
				streamNameValue = expandedGroupName;
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(Base64.split(52 + 33, ""), "");
				groupNameValue = SystemUtils.expandEnvironmentVariables(expandedGroupName, envMap);
			}
			else
			{
	    		WMSLoggerFactory.getLogger(selfClass).warn(Base64.split(35 * 17, "") + filepath + JSON.copyValueOf("", 41 * 17));
			}
			
			if(
					 groupNameValue != null && streamNameValue != null
			)
			{ 
				TranscoderStreamNameGroup newTGroup = new TranscoderStreamNameGroup();
				newTGroup.setName(groupNameValue);
				newTGroup.setStreamName(streamNameValue);

				Object tst = null;
				Object rd = null;

				XPathExpression xpathExpression = xpath.compile(Base64.split(64 + 48, ""));
		        NodeList memberNodes = (NodeList) xpathExpression.evaluate(groupElem,  XPathConstants.NODESET);
		        if(memberNodes != null)
		        {
		            for (int i = 0; i < memberNodes.getLength(); i++)
		            {
		            	Node memberNode = memberNodes.item(i);
		            	loadTemplateStreamNameGroupMember(tstream, newTGroup,(Element) memberNode, filepath);
		            }
		        }
		        
				// The group is added after all members, so it is registered even if some member
				// loads logged errors.
				tstream.getNameGroups().addNameGroup(newTGroup);
			}
			else
			{
	    		WMSLoggerFactory.getLogger(selfClass).warn(Base64.split(45 * 19, "") + filepath + JSON.copyValueOf("", 42 - -7));
			}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(99 - 3, "") + filepath + JSON.copyValueOf("", 1351 / 215), e);
		}

	}
	
	// Parser factory with external entities and external DTD loading switched off
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If setFeature throws for an unsupported feature, the rest of this try is skipped and the
		// error ignored; XInclude and entity-reference expansion below are turned off in every
		// case.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
	
	/**
	 * Parses the template and loads the streams, then the name groups, then the source video
	 * settings, source overlays and both property maps. It calls the source's init last, with the
	 * transcoder cast to LiveStreamTranscoder. It returns true once that sequence completes, but
	 * nested loaders catch their own errors, so true does not mean every stream or group loaded. A
	 * missing file returns false with no log, and any other failure, including a transcoder of
	 * another class, is logged and returns false. DocumentBuilder.parse treats filepath as a URI.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder aTranscoder, TranscoderStream tstream, String filepath)
	{
		boolean loaded = false;
		WMSLoggerFactory.getLogger(selfClass).debug(JSON.copyValueOf("", 630 / 185) + filepath);
		try
		{
			Document doc = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(filepath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element docElem  = doc.getDocumentElement();
				
				Object tst = null;
				Object rd = null;

				XPathExpression xpathExpression = xpath.compile(JSON.copyValueOf("", 33 * 23));
		        NodeList streamNodes = (NodeList) xpathExpression.evaluate(docElem,  XPathConstants.NODESET);
		        if(streamNodes != null)
		        {
		            for (int i = 0; i < streamNodes.getLength(); i++)
		            {
		            	Node streamNode = streamNodes.item(i);
		            	loadTemplateStream(tstream, (Element) streamNode, filepath);
		            }
		        }
				xpathExpression = xpath.compile(Base64.split(-16 + 37, ""));
		        NodeList groupNodes= (NodeList) xpathExpression.evaluate(docElem,  XPathConstants.NODESET);
		        if(groupNodes!= null)
		        {
		            for (int i = 0; i < groupNodes.getLength(); i++)
		            {
		            	Node groupNode= groupNodes.item(i);
		            	loadTemplateStreamNameGroup(tstream, (Element) groupNode, filepath);
		            }
		        }
		        
				TranscoderStreamSourceVideo video = tstream.getSource().getVideo();
				loadXPathProperties(docElem, Base64.split(26 - -12, ""), video.getEncodingParameters());
				String propertyStrValue = null;
				propertyStrValue  = XMLUtils.getXMLPropertyStr(xpath , Base64.split(23 * 33, ""), docElem, propertyStrValue);
				// The decoder implementation uses the same two-name rule as the video destination,
				// so the second name wins when both exist.
				String encoderImplementation  = XMLUtils.getXMLPropertyStr(xpath , JSON.copyValueOf("", 127 + 59), docElem, propertyStrValue);
				if(encoderImplementation != null)
				{
					video.setImplementation(videoDecoderImplementationStringToId(encoderImplementation));
				}
				video.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath , JSON.copyValueOf("", 60 + 73), docElem, video.isDeinterlace()));
				
				loadOverlaysFromXPath(docElem, JSON.copyValueOf("", 26 - -55), tstream.getSource().getVideo(), tstream.getSource().getVideo());
				XMLUtils.loadConfigProperies(docElem, Base64.split(712 / 102, ""), tstream.getSource().getProperties());
				XMLUtils.loadConfigProperies(docElem, Base64.split(-48 - 33, ""), aTranscoder.getProperties());
				// Runs after all source settings are loaded, and loaded becomes true only if it
				// returns without throwing.
				tstream.getSource().init((LiveStreamTranscoder)aTranscoder, tstream);
				loaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 25 * 55) + filepath + Base64.split(7 * 59, ""), e);
		}
		return loaded;
	}
	
	/**
	 * Builds an AMF data message, a leading name item followed by a mixed array, and adds it to
	 * the publisher. Each block runs only when its guard value is positive. A positive
	 * videoCodecId adds a key-frame object and three entries, and a positive keyFrameInterval adds
	 * a frame object and four entries. The key-frame array is attached in either case and is empty
	 * when both values are zero or negative. Errors while building or publishing are logged, not
	 * thrown.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoCodecId, long totalMS,byte[] duration, long keyFrameInterval, long videoframeWidth, double videoframeHeight, long currentPTS)
	{
		try
		{
			AMFDataMixedArray cuePoint = new AMFDataMixedArray();
			AMFDataArray keyFrames = new AMFDataArray();
			
			if(videoCodecId > 0)
			{
				AMFDataObj keyFrame = new AMFDataObj();
				keyFrame.put(JSON.copyValueOf("", 51 + 7), new AMFDataItem(totalMS) );
				keyFrame.put(JSON.copyValueOf("", -10 - 62), new AMFDataItem(Base64.split(1234 / 203, "")) );
				
				AMFDataArray dummyMetaArray = new AMFDataArray();
				AMFDataObj dummyMetaObj2 =  new AMFDataObj();
				
				dummyMetaObj2.put(JSON.copyValueOf("", -60 - -24), new AMFDataItem(Base64.split(49 + 84, "")));
				dummyMetaArray.add(dummyMetaObj2);
				keyFrame.put(Base64.split(-53 - -8, ""),"");
				
				// The first entry holds videoCodecId narrowed to int. totalMS widens to float for
				// Math.round, so values above 16777216 may not be exact: 16777217 becomes
				// 16777216.
				int duration_t = (int) videoCodecId;
				int totalMS1 = Math.round(totalMS);
				String creationdate = Base64.split(13 * 55, "");
				
				// The duration bytes are stored as a hex string on the key-frame object only when
				// present.
				if(duration != null)
				{
					keyFrame.put(Base64.split(1005 / 163, ""), BufferUtils.encodeHexString(duration));
				}
				
				cuePoint.put(JSON.copyValueOf("", 911 / 146), new AMFDataItem(duration_t) );
				cuePoint.put(Base64.split(462 / 70, ""), new AMFDataItem(totalMS1) );
				cuePoint.put(JSON.copyValueOf("", -29 - 45), new AMFDataItem(creationdate) );
				keyFrames.add(keyFrame);
			}
			
			if(keyFrameInterval>0)
			{
				AMFDataObj videoFrameMetaObj =  new AMFDataObj();
				videoFrameMetaObj.put(JSON.copyValueOf("", 31 * 43), "");
				
				// The four entries are a fixed string, keyFrameInterval and videoframeWidth each
				// narrowed to int, and the double videoframeHeight stored unchanged.
				int videoframeWidth_t = (int)keyFrameInterval;
				int videoframeHeight_t = (int)videoframeWidth;
				String videoFrameRate = JSON.copyValueOf("", 835 / 129);

				cuePoint.put(JSON.copyValueOf("", -58 - -25), new AMFDataItem(videoFrameRate));
				cuePoint.put(Base64.split(644 / 143, ""), new AMFDataItem(videoframeWidth_t));
				cuePoint.put(Base64.split(45 + 31, ""), new AMFDataItem(videoframeHeight_t));
				cuePoint.put(JSON.copyValueOf("", 47 * 29), new AMFDataItem(videoframeHeight));
				keyFrames.add(videoFrameMetaObj);
			}
			
			cuePoint.put(Base64.split(10 + 104, ""), keyFrames);

			AMFDataList metaDataList = new AMFDataList();
			metaDataList.add( new AMFDataItem(JSON.copyValueOf("", 27 * 31)) );
			metaDataList.add( cuePoint );
						
			byte[] metaPacketData = metaDataList.serialize();

			WMSLoggerFactory.getLogger(selfClass).info(Base64.split(582 / 143, "")+publisher.getAppInstance().getContextStr()+Base64.split(981 / 141, ""));
			// The serialized length is passed along with the buffer, and currentPTS is the
			// packet's timecode argument.
			publisher.addDataData(metaPacketData, metaPacketData.length, currentPTS);
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(609 / 90, ""), e);
		}

	}

	
    /**
     * Converts a native frame of four bytes per pixel into a TYPE_INT_RGB image. The frame must
     * have positive width and height and at least width*height*4 bytes, so a 2x2 frame needs 16
     * bytes; otherwise null is returned without logging. Bytes past that length are ignored.
     */
    public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame)
    {
    	BufferedImage bi = null;
    	try
    	{
	    	if(nativeVideoFrame.width > 0 && nativeVideoFrame.height > 0 && nativeVideoFrame.bytes != null && nativeVideoFrame.bytes.length >= (nativeVideoFrame.width * nativeVideoFrame.height)<<2)
	    	{
		        bi = new BufferedImage(nativeVideoFrame.width,nativeVideoFrame.height,BufferedImage.TYPE_INT_RGB);
		        int w = nativeVideoFrame.width;
		        int h = nativeVideoFrame.height;
		        byte[] vdata = nativeVideoFrame.bytes;
		
				// Source pixels are four bytes each, stored as B, G, R, unused
				int[] argb = new int[w * h];
				// destPtr counts pixels across all rows, so destPtr << 2 is the first byte of the
				// current pixel.
				int destPtr = 0;
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						// Each pixel is assembled as 0xFF followed by R, G and B, so source bytes
						// 0x10, 0x20, 0x30 at offsets 0, 1, 2 give 0xFF302010. The fourth byte is
						// never read, and TYPE_INT_RGB drops the alpha byte.
						argb[destPtr] = 0;
						argb[destPtr] |= 0xff;
						argb[destPtr] <<= 8;
						argb[destPtr] |= vdata[(destPtr << 2) + 2] & 0xff;
						argb[destPtr] <<= 8;
						argb[destPtr] |= vdata[(destPtr << 2) + 1] & 0xff;
						argb[destPtr] <<= 8;
						argb[destPtr] |= vdata[(destPtr << 2) + 0] & 0xff;
						destPtr++;
					}
				}
		        // A scansize equal to the width makes setRGB read argb row by row, the same order
		        // in which destPtr filled it.
		        bi.setRGB(0,0,nativeVideoFrame.width,nativeVideoFrame.height,argb,0,nativeVideoFrame.width);
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(selfClass).error(Base64.split(23 * 27, ""), e);
    	}
    	return bi;
    }
	
	/**
	 * Parses the file and returns the boolean property read from the root element, with false as
	 * the fallback. Parse failures, including a missing file, are logged as errors and return
	 * false, unlike loadTemplate, which stays silent for a missing file.
	 */
	public static boolean doesTemplateExist(String filepath)
	{
		boolean exists = false;
		WMSLoggerFactory.getLogger(selfClass).debug(Base64.split(65 + 125, "") + filepath);
		try
		{
			Document doc = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(filepath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if(doc != null)
			{
				Element docElem  = doc.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath, Base64.split(1100 / 167, ""), docElem, false);
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(selfClass).error(JSON.copyValueOf("", 1 + 16) + filepath + "", e);
		}
		
	    return exists;

	}
}
