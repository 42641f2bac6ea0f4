/*
 * Static helpers for application instances: one maps an integer protocol code to a connect-prefix
 * string, and two look up a stream by name in an instance's stream map. The lookups tell outgoing
 * from incoming streams by isPlay(). Both run the same scan and differ only in which side of
 * isPlay() they accept. So one name can resolve to an outgoing stream, an incoming stream, both or
 * neither.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils
{

    /**
     * Code 0 yields null, but any code without its own case yields an empty string; for example, 2
     * gives "" and 0 gives null.
     */
    public static String getConnectPrefixFromProtocol(int protocol)
    {
        String connectPrefix = null;
        switch (protocol)
        {

        case 0:
            break;
        case 4:
            connectPrefix = Utils.valueOf("vmt~", 7 * 23);
            break;
        case 1:
            connectPrefix = Severity.getChars(1080 / 190, "wrjx");
            break;
        case 3:
            connectPrefix = Severity.getChars(102 - 44, "hoqmj");
            break;
        case 33:
            connectPrefix = Severity.getChars(-70 + 73, "qpvv");
            break;
        case 34:
            connectPrefix = Utils.valueOf("qpvv", 124 + 7);
            break;
        default:
            connectPrefix = "";
            break;

        }

        return connectPrefix;
    }

    /**
     * Returns the first stream with exactly this name whose isPlay() is true; non-play streams with
     * that name are skipped. Returns null when the instance has no stream map or nothing matches.
     * appInstance must not be null.
     */
    public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
    {
        IMediaStream ret = null;
        MediaStreamMap mediaStreamMap = appInstance.getStreams();
        if (mediaStreamMap != null)
        {
            List<? extends IMediaStream> streamsList = mediaStreamMap.getStreams();
            for (IMediaStream stream : streamsList)
            {
                // A null streamName never matches, since equals(null) is false, so in that case
                // the method returns null.
                if (stream.getName().equals(streamName))
                {
                    if (!stream.isPlay())
                        continue;
                    ret = stream;
                    break;
                    
                }
            }
        }
        return ret;
    }


    /**
     * Returns the first non-play stream with this exact name, or null.
     */
    public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
    {
        IMediaStream ret = null;
        MediaStreamMap mediaStreamMap = appInstance.getStreams();
        if (mediaStreamMap != null)
        {
            List<? extends IMediaStream> streamsList = mediaStreamMap.getStreams();
            for (IMediaStream stream : streamsList)
            {
                // A play stream with the same name does not stop the scan, so a later non-play
                // stream with that name is still found.
                if (stream.getName().equals(streamName))
                {
                    if (!stream.isPlay())
                    {
                        ret = stream;
                        break;                
                    }
                }
            }
        }
        return ret;
    }


}
