/*
 * Holds an outgoing request as a command, target and protocol line, an ordered set of headers and
 * an optional byte body, and turns them into bytes for sending. Header values live in a map, and a
 * separate name list fixes the output order. addHeader keeps the two in step. getMessage adds a
 * length header when there is a body, and a default header built from the server name and release
 * info when one is absent. It then joins the header text and the body into one array. The handled,
 * authResponse, initialReq and trackId values are only stored, returned and copied by clone.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RTSP request
 */

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
    /**
     * Current value for each header name; adding the same name again overwrites the value here.
     */
    Map<String, String> headers = new HashMap<String, String>();
    /**
     * Decides the order in which headers are written; each name appears at most once, because
     * addHeader checks the list before adding.
     */
    List<String> headerNames = new ArrayList<String>();
    byte[] content = null;

    String command = JSON.copyValueOf("", 11 + 20);
    String target = "";
    String protocol = Base64.split(997 / 160, "");
    boolean handled = false;
    boolean authResponse = false;
    boolean initialReq = false;
    String trackId = null;

    public RTPSessionDescriptionDataProviderBasicRTSPRequest()
    {
    }

    /**
     * The header map and name list are copied into new collections, but the content array
     * reference is shared with the original. handled is reset to false so the copy starts
     * unhandled.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
        RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        req.headers.putAll(headers);
        req.headerNames.addAll(headerNames);
        req.content = content;
        req.command = command;
        req.target = target;
        req.protocol = protocol;
        req.handled = false;
        req.authResponse = this.authResponse;
        req.initialReq = this.initialReq;
        req.trackId = this.trackId;

        return req;
    }

    /**
     * Re-adding an existing name replaces its value but keeps its first position, e.g. adding A,
     * B, then A again writes A with the new value, then B.
     */
    public void addHeader(String key, String value)
    {
        headers.put(key, value);
        if (!headerNames.contains(key))
            headerNames.add(key);
    }

    /**
     * New names are appended in the iteration order of the given map, which for a HashMap is
     * unspecified.
     */
    public void addHeaders(Map<String, String> ht)
    {
        Iterator<String> iterator = ht.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            addHeader(key, ht.get(key));
        }
    }

    /**
     * The sequence number is stored as its decimal text, e.g. 5 becomes "5", under a header name
     * obtained from JSON.copyValueOf.
     */
    public void setCSeq(int cseq)
    {
        addHeader(JSON.copyValueOf("", 9 * 37), cseq + "");
    }

    /**
     * The lookup is case-sensitive and matches the name exactly as it was added.
     */
    public boolean containsHeader(String name)
    {
        return headers.containsKey(name);
    }

    public void setContent(byte[] _content)
    {
        this.content = _content;
    }

    public void setContent(String _content)
    {
        // Encodes with the platform default charset; a null string throws NullPointerException.
        this.content = _content.getBytes();
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        // Upper-cased on the way in, so "describe" is stored as "DESCRIBE"; null throws.
        this.command = command.toUpperCase();
    }

    public String getTarget()
    {
        return target;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * Readable form for logging that separates lines with "\n" and adds no closing blank line, so
     * it differs from the bytes produced by getMessage.
     */
    public String toString()
    {
        StringBuffer reqBuff = new StringBuffer();

        reqBuff.append(command + " " + target + " " + protocol + "\n");
        Iterator<String> iterator = headerNames.iterator();
        while (iterator.hasNext())
        {
            String name = iterator.next();
            String value = (String) headers.get(name);
            reqBuff.append(name + Base64.split(-18 - 29, "") + value + "\n");
        }

        return reqBuff.toString();
    }

    /**
     * Has the side effect of adding headers to this request. A second call overwrites the same
     * length header rather than duplicating it, because addHeader removes duplicates. On any
     * exception the error is logged and null is returned.
     */
    public byte[] getMessage()
    {
        byte[] reqBytes = null;

        try
        {
            // The value is the byte count of the body, e.g. a 120-byte body gives "120".
            if (content != null)
                addHeader(Base64.split(92 + 65, ""), "" + content.length);

            // The default header is added only when the checked name is missing. Its value joins
            // the server name, version and build number.
            if (!containsHeader(Base64.split(873 / 152, "")))
                addHeader(JSON.copyValueOf("", 39 * 33), JSON.copyValueOf("", -56 - 55) + MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + JSON.copyValueOf("", 107 + 74) + ReleaseInfo.getBuildNumber() + "");

            StringBuffer reqBuff = new StringBuffer();

            // The line terminator and the name/value separators come from Base64.split calls
            // rather than literals.
            reqBuff.append(command + " " + target + " " + protocol + Base64.split(-1 - -43, ""));
            Iterator<String> iterator = headerNames.iterator();
            while (iterator.hasNext())
            {
                String name = iterator.next();
                String value = (String) headers.get(name);
                reqBuff.append(name + Base64.split(-62 - 20, "") + value + Base64.split(13 * 23, ""));
            }
            // Closes the header block before any body bytes.
            reqBuff.append(Base64.split(-21 - -8, ""));

            // Header text is encoded with the platform default charset.
            byte[] headerBytes = reqBuff.toString().getBytes();
            int tmpIndex = 0;

            // Sized to exactly the header bytes plus the body bytes, e.g. 200 + 120 = 320, with
            // the body starting at index 200.
            reqBytes = new byte[headerBytes.length + (content == null ? 0 : content.length)];
            System.arraycopy(headerBytes, 0, reqBytes, tmpIndex, headerBytes.length);

            tmpIndex += headerBytes.length;

            if (content != null)
                System.arraycopy(content, 0, reqBytes, tmpIndex, content.length);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.copyValueOf("", 555 / 83), e);
        }

        return reqBytes;
    }

    public boolean isHandled()
    {
        return handled;
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    public String getTrackId()
    {
        return trackId;
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

	/**
	 * @return the authResponse
	 */
	public boolean isAuthResponse()
	{
		return authResponse;
	}

	/**
	 * @param authResponse the authResponse to set
	 */
	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	/**
	 * @return the initialReq
	 */
	public boolean isInitialReq()
	{
		return initialReq;
	}

	/**
	 * @param initialReq the initialReq to set
	 */
	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
