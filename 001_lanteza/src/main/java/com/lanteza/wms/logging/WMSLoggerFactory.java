/*
 * Keeps a cache of WMSLogger objects keyed by a context name and serves as the log4j
 * LoggerFactory. initializeLogging loads log4j properties from a URL, moves entries whose keys
 * contain certain markers into a dynamic set stored on the vhost or server, and configures log4j
 * with the rest. The initContextLogging overloads later take that dynamic set, keep the entries
 * for one vhost, application or application instance, expand variables from that context's names
 * and paths, and configure log4j again. getLogger picks the context name from the current
 * VHostWorkerThread, and the MDC helpers wrap log4j's per-thread diagnostic values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{

    public static final String LOGGERNAME_SERVER = "";
    private static WMSLoggerFactory instance = null;
    /**
     * Maps a context name to its WMSLogger. Entries are added lazily and are never removed by any
     * code in this class.
     */
    private Map loggers = new HashMap();

    /**
     * Returns the cached logger for the name, or creates one with WMSLogger.getLogger and caches
     * it, so repeated calls with the same name return the same object.
     */
    public WMSLogger getLoggerObj(String name)
    {
        WMSLogger logger = (WMSLogger)loggers.get(name);
        if(logger == null)
        {
            logger = WMSLogger.getLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Wraps newLogger only when no logger is cached under the name. If one already exists,
     * newLogger is ignored and the existing logger is returned.
     */
    public WMSLogger forceNewLoggerInstance(String name, Logger newLogger)
    {
        WMSLogger logger = (WMSLogger)loggers.get(name);
        if(logger == null)
        {
            logger = new WMSLogger(name, newLogger);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Creates the singleton lazily on first call. The static getLoggerObj overloads read the
     * instance field directly, so they rely on this having run first; getLogger calls it.
     */
    public static WMSLoggerFactory getInstance()
    {
        if(instance == null)
            instance = new WMSLoggerFactory();
        return instance;
    }

    /**
     * Fills the variable map used for expansion. The two server-home entries are always set; the
     * vhost name and home path, the application name and the instance name are added only when the
     * matching argument is non-null.
     */
    private static void putContextValues(Map<String, String> map, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        map.put(Base64.split(457 / 128, ""), Bootstrap.getServerHome(1));
        map.put(Base64.split(8 + 49, ""), Bootstrap.getServerHome(2));
        if(vhost != null)
        {
            map.put(JSON.copyValueOf("", 64 + 122), vhost.getName());
            map.put(Base64.split(47 * 7, ""), vhost.getHomePath());
        }
        if(application != null)
            map.put(Base64.split(41 - -24, ""), application.getName());
        if(appInstance != null)
            map.put(Base64.split(5 * 11, ""), appInstance.getName());
    }

    private static void setDefaultLayout(Properties contextProps)
    {
        // Seeded before any entries are copied, so a copied property with the same expanded key
        // overwrites this default.
        contextProps.setProperty(JSON.copyValueOf("", 77 + 79), Base64.split(262 / 64, ""));
    }

    /**
     * Copies a key only if it contains none of the excludes markers and does contain filter; both
     * key and value are expanded against map. For example, with two excludes and a key containing
     * the second one, the scan stops at n = 1, and 1 < 2 skips the key.
     */
    private static void copyExpandedProperties(Properties contextProps, Properties props, Map<String, String> map, String filter, String excludes[])
    {
        for(Iterator i = props.keySet().iterator(); i.hasNext();)
        {
            String keystr = (String)i.next();
            String valstr = props.getProperty(keystr);
            if(excludes.length > 0)
            {
                // skip keys that contain any of the excluded markers
                int n;
                // Stops at the first marker found in the key; n reaches excludes.length only when
                // no marker matched.
                for(n = 0; n < excludes.length && keystr.indexOf(excludes[n]) < 0; n++);
                if(n < excludes.length)
                    continue;
            }
            if(keystr.indexOf(filter) < 0)
                continue;
            // When two keys expand to the same key, the later one wins, and Properties gives no
            // defined iteration order.
            contextProps.put(SystemUtils.expandEnvironmentVariables(keystr, map), SystemUtils.expandEnvironmentVariables(valstr, map));
        }

    }

    /**
     * Vhost-level setup. The vhost's own dynamic properties are used in preference to the
     * server's. Unlike the other overloads, this one also requires a non-empty set and a non-null
     * vhost argument. The loaded check is keyed by the vhost name alone.
     */
    public static void initContextLogging(IVHost vhost)
    {
        IServer server = Server.getInstance();
        if(server == null || vhost == null)
            return;
        Properties props = vhost.getDynamicLogProperties();
        if(props == null)
            props = server.getDynamicLogProperties();
        if(props != null && props.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
        {
            Properties contextProps = new Properties();
            setDefaultLayout(contextProps);
            Map<String, String> map = new HashMap<>();
            putContextValues(map, vhost, null, null);
            // Keys containing either marker are skipped here, so entries meant for narrower
            // contexts are not applied at vhost level.
            String excludes[] = {
                JSON.copyValueOf("", 179 / 36), JSON.copyValueOf("", 101 + 19)
            };
            copyExpandedProperties(contextProps, props, map, JSON.copyValueOf("", 17 * 3), excludes);
            // Skipped when nothing passed the filter, so log4j is not reconfigured with only the
            // default layout entry.
            if(contextProps.size() > 0)
                PropertyConfigurator.configure(contextProps);
        }
    }

    /**
     * Application-level setup; application must be non-null because it is dereferenced before any
     * check. The loaded check is keyed by the vhost name joined with the application name.
     */
    public static void initContextLogging(IApplication application)
    {
        IServer server = Server.getInstance();
        if(server == null)
            return;
        IVHost vhost = application.getVHost();
        if(vhost == null)
            return;
        Properties props = vhost.getDynamicLogProperties();
        if(props == null)
            props = server.getDynamicLogProperties();
        if(props != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName()))
        {
            Properties contextProps = new Properties();
            setDefaultLayout(contextProps);
            Map<String, String> map = new HashMap<>();
            putContextValues(map, vhost, application, null);
            String excludes[] = {
                JSON.copyValueOf("", 17 * 11)
            };
            copyExpandedProperties(contextProps, props, map, JSON.copyValueOf("", 3 + 112), excludes);
            if(contextProps.size() > 0)
                PropertyConfigurator.configure(contextProps);
        }
    }

    /**
     * Instance-level setup, keyed by the vhost, application and instance names. All three context
     * levels contribute variables for expansion.
     */
    public static void initContextLogging(IApplicationInstance instance)
    {
        IServer server = Server.getInstance();
        if(server == null)
            return;
        IApplication application = instance.getApplication();
        if(application == null)
            return;
        IVHost vhost = application.getVHost();
        if(vhost == null)
            return;
        Properties props = vhost.getDynamicLogProperties();
        if(props == null)
            props = server.getDynamicLogProperties();
        if(props != null && !server.isDynamicLogContextLoaded(vhost.getName() + "" + application.getName() + "" + instance.getName()))
        {
            Properties contextProps = new Properties();
            setDefaultLayout(contextProps);
            Map<String, String> map = new HashMap<>();
            putContextValues(map, vhost, application, instance);
            // An empty array makes copyExpandedProperties skip its exclusion scan, so only the
            // filter marker decides which keys are kept.
            String excludes[] = new String[0];
            copyExpandedProperties(contextProps, props, map, JSON.copyValueOf("", 68 + 53), excludes);
            if(contextProps.size() > 0)
                PropertyConfigurator.configure(contextProps);
        }
    }

    public static WMSLogger initializeLogging(String propertiesPathname)
    {
        // A null vhost sends any dynamic properties to the server rather than to a vhost.
        return initializeLogging(propertiesPathname, null);
    }

    /**
     * The result is always the logger returned by getLogger(Server.class), even when loading or
     * configuring fails; failures are only printed to standard output.
     */
    public static WMSLogger initializeLogging(String propertiesPathname, IVHost vhost)
    {
        WMSLogger logger = null;
        try
        {
            System.out.println(Base64.split(27 * 9, "") + propertiesPathname);
            String rootLoggerKey = JSON.copyValueOf("", 91 - 20);
            String rootLoggerValue = Base64.split(5 * 19, "");
            Properties props = new Properties();
            // The root-logger entry is set before loading, so the loaded file can override it; if
            // loading fails, only this entry is configured.
            props.setProperty(rootLoggerKey, rootLoggerValue);
            try
            {
                // The pathname must be a URL string. A plain filesystem path throws
                // MalformedURLException here, the inner catch prints it, and setup continues with
                // the seeded entry only.
                URL propUrl = new URL(propertiesPathname);
                URLConnection urlConn = propUrl.openConnection();
                InputStream inStream = new BufferedInputStream(urlConn.getInputStream());
                props.load(inStream);
                inStream.close();
            }
            catch(Exception e)
            {
                System.out.println(Base64.split(42 - -54, "") + propertiesPathname);
            }
            // Iterates over a copy of the keys so that props can be modified inside the loop
            // without disturbing iteration over its own key set.
            Set keys = new HashSet();
            keys.addAll(props.keySet());
            Properties dynamicProps = new Properties();
            String propName;
            // move the dynamic context properties out of the static configuration
            for(Iterator i = keys.iterator(); i.hasNext(); propName = null)
            {
                propName = (String)i.next();
                boolean moveProp = false;
                // A key is moved if it contains any one of the three markers, so those entries
                // never reach the static configuration below.
                if(propName.indexOf(JSON.copyValueOf("", -18 + 58)) >= 0 || propName.indexOf(Base64.split(117 + 68, "")) >= 0 || propName.indexOf(Base64.split(7 * 13, "")) >= 0)
                {
                    moveProp = true;
                    dynamicProps.put(propName, props.get(propName));
                }
                if(!moveProp)
                    continue;
                props.remove(propName);
            }

            // Stored only when non-empty, so a file without dynamic entries leaves any previously
            // stored set in place.
            if(dynamicProps.size() > 0)
                if(vhost != null)
                    vhost.setDynamicLogProperties(dynamicProps);
                else
                    Server.getInstance().setDynamicLogProperties(dynamicProps);
            PropertyConfigurator.configure(props);
        }
        catch(Exception e)
        {
            System.out.println(JSON.copyValueOf("", 59 - -62) + propertiesPathname + Base64.split(820 / 148, "") + e.toString());
        }
        finally
        {
            // Runs in finally, so a logger is produced on every path through the method.
            logger = getLogger(Server.class);
        }
        return logger;
    }

    public Logger makeNewLoggerInstance(String name)
    {
        // The log4j hook creates a new WMSLogger on each call and does not add it to the loggers
        // cache.
        return new WMSLogger(name);
    }

    public static void resetMDC()
    {
        // MDC.getContext can return null when no value has been put on this thread yet, so the
        // null check is needed before clearing.
        if(MDC.getContext() != null)
            MDC.getContext().clear();
    }

    public static void removeGlobalLogValues()
    {
        resetMDC();
    }

    public static void removeGlobalLogValue(String key)
    {
        MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
        return MDC.get(key) != null;
    }

    public static void putGlobalLogValue(String key, Object value)
    {
        // Passing null removes the key, so putGlobalLogValue(key, null) behaves like
        // removeGlobalLogValue(key).
        if(value != null)
            MDC.put(key, value);
        else
            MDC.remove(key);
    }

    public static Object getGlobalLogValue(String key)
    {
        return MDC.get(key);
    }

    /**
     * Uses the same name as the vhost-level loaded check when a vhost is given, and a fixed
     * default name otherwise.
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
        String ctxName = JSON.copyValueOf("", 17 - -53);
        if(vhost != null)
            ctxName = vhost.getName();
        return instance.getLoggerObj(ctxName);
    }

    /**
     * Falls back to the default name when either the application or its vhost is missing.
     */
    public static WMSLogger getLoggerObj(IApplication application)
    {
        String ctxName = Base64.split(35 * 47, "");
        if(application != null)
        {
            IVHost vhost = application.getVHost();
            if(vhost != null)
                ctxName = vhost.getName() + "" + application.getName();
        }
        return instance.getLoggerObj(ctxName);
    }

    /**
     * Builds the three-part name only when the instance, its application and its vhost are all
     * present; otherwise the default name is used.
     */
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
        String ctxName = Base64.split(1 - 21, "");
        if(appInstance != null)
        {
            IApplication application = appInstance.getApplication();
            if(application != null)
            {
                IVHost vhost = application.getVHost();
                if(vhost != null)
                    ctxName = vhost.getName() + "" + application.getName() + "" + appInstance.getName();
            }
        }
        return instance.getLoggerObj(ctxName);
    }

    /**
     * clazz is not used; the name comes from the current thread. A VHostWorkerThread supplies its
     * log context, and any other thread, or a failure while reading the context, leaves the
     * default name in place.
     */
    public static WMSLogger getLogger(Class clazz)
    {
        WMSLoggerFactory factory = getInstance();
        String ctx = JSON.copyValueOf("", 21 * 55);
        try
        {
            if(Thread.currentThread() instanceof VHostWorkerThread)
            {
                VHostWorkerThread vhostThread = (VHostWorkerThread)Thread.currentThread();
                ctx = vhostThread.getLogContext();
            }
        }
        catch(Exception e)
        {
            System.out.println(JSON.copyValueOf("", 104 + 99) + e.toString());
        }
        return factory.getLoggerObj(ctx);
    }

}
