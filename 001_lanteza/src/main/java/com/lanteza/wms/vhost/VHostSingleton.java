/*
 * Keeps a static registry of virtual hosts by name, creates them on demand and drives their
 * lifecycle. Creation tells the server and the listeners; init starts the host and its context
 * logging; shutdown notifies listeners before and after stopping and removing the host. Each
 * listener callback runs over a copy of the listener list taken under its lock, so a listener may
 * add or remove listeners while being called. The name map itself is used without a lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
    /**
     * Maps a vhost name to its VHost.
     */
    private static Map vhostsByName = new HashMap();

    /**
     * Guarded by its own monitor in the add, remove and notify methods.
     */
    private static List listeners = new ArrayList();

    /**
     * Set by setServer; while null, new hosts are created without telling the server.
     */
    private static IServer server = null;

    public static IVHost getInstance(String vhostName)
    {
        // Lookup only; returns null for an unknown name.
        return getInstance(vhostName, false);

    }

    public static IVHost getInstance(String vhostName, boolean createNewIfNotExists)
    {
        // Creates a host only when asked to and the name is absent. The host is put into the map
        // before the server and listeners hear of it, so their callbacks can already look it up by
        // name.
        if (vhostsByName.get(vhostName) == null && createNewIfNotExists)
        {
            VHost vhost = new VHost(vhostName);
            vhostsByName.put(vhostName, vhost);

            if (server != null)
                ((Server) server).onNewVHost(vhost);

            notifyVHostCreate(vhost);

        }

        return (IVHost) vhostsByName.get(vhostName);
    }

    /**
     * Does nothing for a name that was never created, so getInstance with creation must come
     * first.
     */
    public static void init(String vhostName, String vhostDir)
    {
        IVHost vhost = (IVHost) vhostsByName.get(vhostName);
        if (vhost != null)
        {
            vhost.init(vhostDir);
            WMSLoggerFactory.initContextLogging(vhost);
            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.split(69 - 48, ""), "vhost-start", 200, vhostName);
            notifyVHostInit(vhost);
        }
    }

    public static void setServer(IServer server)
    {
        VHostSingleton.server = server;
    }

    /**
     * Runs in this order: log, notify shutdown start, stop the host, drop it from the map, notify
     * completion. For an unknown name both notifications still fire, with a null host.
     */
    public static void shutdown(String vhostName)
    {
        IVHost vhost = (IVHost) vhostsByName.get(vhostName);
        if (vhost != null)
            WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.split(3 * 9, ""), "vhost-stop", 200, vhostName);
        else
            WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.copyValueOf("", 3 * 45), "vhost-stop", 200, vhostName);

        notifyVHostShutdownStart(vhost);
        if (vhost != null)
            vhost.shutdown();

        vhostsByName.remove(vhostName);

        notifyVHostShutdownComplete(vhost);
    }

    public static List getVHostNames()
    {
        return new ArrayList(vhostsByName.keySet());
    }

    /**
     * Drops the name without calling shutdown or notifying listeners.
     */
    public static void remove(String vhostName)
    {
        vhostsByName.remove(vhostName);
    }

    /* Listeners */
    public static void addVHostListener(IVHostNotify listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    /**
     * Removes from the same vhost listener list that addVHostListener fills.
     */
    public static void removeApplicationListener(IVHostNotify listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {

        // The list is copied under the lock and iterated outside it, so the lock is free during
        // callbacks. An exception from one listener propagates and skips the listeners after it;
        // the other notify methods work the same way.
        ArrayList listenersTmp = null;
        synchronized (listeners)
        {
            listenersTmp = new ArrayList(listeners);
        }

        Iterator iter = listenersTmp.iterator();
        while (iter.hasNext())
        {
            IVHostNotify listener = (IVHostNotify) iter.next();
            listener.onVHostClientConnect(vhost, client, function, params);
        }
    }

    public static void notifyVHostCreate(IVHost vhost)
    {
        ArrayList listenersTmp = null;
        synchronized (listeners)
        {
            listenersTmp = new ArrayList(listeners);
        }

        Iterator iter = listenersTmp.iterator();
        while (iter.hasNext())
        {
            IVHostNotify listener = (IVHostNotify) iter.next();
            listener.onVHostCreate(vhost);
        }
    }

    public static void notifyVHostInit(IVHost vhost)
    {
        ArrayList listenersTmp = null;
        synchronized (listeners)
        {
            listenersTmp = new ArrayList(listeners);
        }

        Iterator iter = listenersTmp.iterator();
        while (iter.hasNext())
        {
            IVHostNotify listener = (IVHostNotify) iter.next();
            listener.onVHostInit(vhost);
        }
    }

    public static void notifyVHostShutdownStart(IVHost vhost)
    {
        ArrayList listenersTmp = null;
        synchronized (listeners)
        {
            listenersTmp = new ArrayList(listeners);
        }

        Iterator iter = listenersTmp.iterator();
        while (iter.hasNext())
        {
            IVHostNotify listener = (IVHostNotify) iter.next();
            listener.onVHostShutdownStart(vhost);
        }
    }

    public static void notifyVHostShutdownComplete(IVHost vhost)
    {
        ArrayList listenersTmp = null;
        synchronized (listeners)
        {
            listenersTmp = new ArrayList(listeners);
        }

        Iterator iter = listenersTmp.iterator();
        while (iter.hasNext())
        {
            IVHostNotify listener = (IVHostNotify) iter.next();
            listener.onVHostShutdownComplete(vhost);
        }
    }
}
