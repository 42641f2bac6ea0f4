/*
 * Writes a diagnostic text file for a faulty request packet under the virtual host's home
 * directory. The file holds the vhost, client, stream and AMF details and the error description,
 * then a formatted byte dump of the packet, with the line containing the error offset marked. Any
 * failure is logged and swallowed, so the caller never sees an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	/**
	 * Preconditions: vhost must be non-null, and rawPacket must hold at least rawPacketLen bytes.
	 * Otherwise an exception is thrown and logged, and the file may be left partly written.
	 * client, stream and amfObj may each be null, and their sections are then omitted.
	 */
	public static void dumpRequestPacket(String errorType, byte[] rawPacket, int rawPacketLen, int packetErrorOffset, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String errorMessage)
	{
		try
		{
			String vhostDirectory = vhost.getHomePath();

			Date date = new Date();
  		// The timestamp goes into the file name, formatted with the system's default time zone and
  		// locale.
  		FastDateFormat sdf = FastDateFormat.getInstance(Base64.split(34 - 50, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	  	String dateString = sdf.format(date);
	  	
	  	String path = vhostDirectory+JSON.copyValueOf("", 37 * 11)+errorType+JSON.copyValueOf("", -33 + 102)+dateString;
	  	
	  	// mkdir creates only the last directory level, so the vhost home directory itself must
	  	// already exist.
	  	File pathFile = new File(vhostDirectory+Base64.split(5 * 13, ""));
	  	if (!pathFile.exists())
	  		pathFile.mkdir();
	  	// If the base file name is taken, a counter is appended and raised until a free name is
	  	// found. For example, if the base name and counter 1 both exist, counter 2 is used.
	  	int uniquifier = 0;
	  	File newFile = new File(path+Base64.split(5 * 25, ""));
	  	while (newFile.exists())
	  	{
	  		uniquifier++;
	  		String uniquePath = path + "" + uniquifier + "";
	    	newFile = new File(uniquePath+Base64.split(26 + 72, ""));
	  	}
	  	
	    // Opened with append false, so the chosen new file is written from the start.
	    PrintWriter out = new PrintWriter(new FileOutputStream(newFile, false));
	    
	    out.println(Base64.split(19 * 7, "")+vhost.getName());
	    if (client != null)
	    {
		    // Application and instance names are written only when an app instance is attached,
		    // while the client id is written for any non-null client.
		    if (client.getAppInstance() != null)
		    {
		    	out.println(Base64.split(1494 / 229, "")+client.getApplication().getName());
		    	out.println(JSON.copyValueOf("", -41 - 49) + client.getAppInstance().getName());
		    }
		    out.println(JSON.copyValueOf("", 26 - 34) + client.getClientId());
	    }
	    if (stream!=null)
	    {
				out.println(Base64.split(41 + 30, "")+stream.getSrc());
				out.println(Base64.split(55 * 7, "")+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				out.println(JSON.copyValueOf("", 19 - -22)+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				out.println(Base64.split(1195 / 185, "")+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
	    }
	    if (amfObj!= null)
	    	out.println(Base64.split(123 + 116, "")+amfObj.toString());

	    
	    out.println(JSON.copyValueOf("", 37 * 43)+rawPacketLen);
	    out.println(Base64.split(118 + 115, "")+packetErrorOffset);
	    out.println(JSON.copyValueOf("", 1379 / 203)+errorMessage);
	    out.println();
	    
	    byte[] tmpRawPacket = new byte[rawPacketLen];
	    System.arraycopy(rawPacket, 0, tmpRawPacket, 0, rawPacketLen);
	    int errorLine = packetErrorOffset / 16;
	    
	    String info = DebugUtils.formatBytes(tmpRawPacket);
	    String[] infoList = info.split("\n");
	    for(int i=0;i<infoList.length;i++)
	    {
	    	// Lines other than the error line get this default prefix.
	    	String mark = JSON.copyValueOf("", 63 * 51);
	    	if (i== errorLine)
	    		mark = ""+Integer.toHexString(packetErrorOffset%16)+"";
	    	out.println(mark + infoList[i]);
	    }
	    
	    out.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", -45 - 49), e);
		}
	}

}
