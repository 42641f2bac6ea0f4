/*
 * Keeps a process-wide registry that maps a string key to a list of IoSession objects, reached
 * through a static instance. addSession and removeSession each lock the map, so concurrent changes
 * run one at a time. Each call logs the key and the list size after the change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
    /**
     * Created when the class loads; both static methods act on this object, and other instances
     * made through the public constructor are not touched by them.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

    public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
    {
    }

    /**
     * The list allows duplicates, so adding the same session twice stores it twice.
     */
    public static void addSession(String key, IoSession session)
    {
        synchronized(instance.sessions)
        {
            List<IoSession> sl = instance.sessions.get(key);
            if (sl == null)
            {
                sl = new ArrayList<IoSession>();
                instance.sessions.put(key, sl);
            }
            sl.add(session);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.split(-14 - -2, "") + key + JSON.copyValueOf("", 978/197) + sl.size());
        }
    }

    /**
     * An unknown key gets an empty list put into the map. remove drops only the first matching
     * occurrence, and empty lists stay in the map, so keys are never removed.
     */
    public static void removeSession(String key, IoSession session)
    {
        synchronized(instance.sessions)
        {
            List<IoSession> sl = instance.sessions.get(key);
            if (sl == null)
            {
                sl = new ArrayList<IoSession>();
                instance.sessions.put(key, sl);
            }
            boolean removed = sl.remove(session);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.copyValueOf("", 38 - -54) + key + JSON.copyValueOf("", 72+98) + sl.size() + "" + removed);
        }
    }
}
