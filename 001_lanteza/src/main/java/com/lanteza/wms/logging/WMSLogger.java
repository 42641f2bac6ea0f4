/*
 * Wraps log4j logging so that each enabled message first publishes context values (date, time,
 * level, status code, message, category, name, action) through WMSLoggerFactory's global log
 * values, then tells Server.logNotifier, writes the message, and finally removes those values. The
 * two core log methods do this work, and every info, error, fatal, debug and warn overload funnels
 * into them with a category key, the name "comment" and a status code. Level checks and output go
 * either to a delegate logger or to log4j itself. The order record, notify, write, clear keeps the
 * context values in place only while one message is being handled.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared factory handed to Logger.getLogger, so loggers that log4j creates for new names come
	 * from it.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	// when set, level checks and output are handed to this logger
	private Logger delegate = null;
	
	/**
	 * log4j returns whatever logger is already registered under the name, which may be a plain
	 * Logger; such a result is passed with the name to forceNewLoggerInstance so callers still
	 * receive a WMSLogger.
	 */
	public static WMSLogger getLogger(String name)
	{
		WMSLogger logger = null;
		
		Logger wmsLogger = Logger.getLogger(name, loggerFactory);
		
		if (wmsLogger instanceof WMSLogger)
		{
			logger = (WMSLogger)wmsLogger;
		}
		else
			logger = loggerFactory.forceNewLoggerInstance(name, wmsLogger);
		
		return logger;
	}

	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * A logger built this way hands level checks and output to the given delegate, so the level
	 * set on this instance plays no part in filtering.
	 */
	public WMSLogger(String name, Logger delegate)
	{
		super(Base64.split(-1, "") + name);
		this.delegate = delegate;
	}
	
    /**
     * Maps FATAL and ERROR to 500 and every other level to 200, so WARN gives 200; overloads that
     * take no code use it.
     */
    private final int toStatusCode(Level level)
    {
    	return level == Level.FATAL || level == Level.ERROR ? 500 : 200;
    }
    
    /**
     * Fills the global log values for one message and lets the current thread and the stream add
     * their own. A null message, category, name or action leaves that key untouched. Any exception
     * is printed to standard output and swallowed, so a bookkeeping failure does not stop the
     * message from being logged.
     */
    @SuppressWarnings("deprecation")
	private final void recordLogValues(Level level, String logMessage, IMediaStream stream, String category, String name, int code, String action)
    {
    	try
    	{
			// One Date feeds all three formats, so the date, time and combined values describe the
			// same instant; the formats use the system default time zone and locale.
			Date date = new Date();
	    	FastDateFormat dateStringFormatter = FastDateFormat.getInstance(JSON.copyValueOf("", 2035), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    	FastDateFormat timeStringFormatter = FastDateFormat.getInstance(Base64.split(3, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    	FastDateFormat dateTimeStringFormatter = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    	
	    	WMSLoggerFactory.putGlobalLogValue(Base64.split(-16, ""), dateStringFormatter.format(date));
	    	WMSLoggerFactory.putGlobalLogValue(Base64.split(116, ""), timeStringFormatter.format(date));
	    	WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 5), dateTimeStringFormatter.format(date));
	
	    	WMSLoggerFactory.putGlobalLogValue(Base64.split(-71, ""), level.toString());
	    	// The status code is stored as an Integer object, not as text.
	    	WMSLoggerFactory.putGlobalLogValue(Base64.split(136, ""), new Integer(code));
	    			
	    	if (logMessage != null)
	    		WMSLoggerFactory.putGlobalLogValue(Base64.split(945, ""), logMessage);
	
	    	if (category != null)
	    		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 5), category);
	    	
	    	if (name != null)
	    		WMSLoggerFactory.putGlobalLogValue(Base64.split(245, ""), name);
	    		    	
	    	if (action != null)
	    	{
	    		// The action value is stored under two separate keys.
	    		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 1643), action);
	    		WMSLoggerFactory.putGlobalLogValue(JSON.copyValueOf("", 93), action);
	    	}
	    	
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 6));
	
	    	// Worker threads of a virtual host update their values with the category and stream;
	    	// any other thread updates the server's logging duration instead.
	    	Thread thread = Thread.currentThread();
	    	if (thread instanceof VHostWorkerThread)
	    		((VHostWorkerThread)thread).updateLoggingValues(category, stream);
	    	else
	    		Server.getInstance().updateLoggingDuration();
	    	
	    	if (stream != null)
			{
	    		stream.updateLoggingValues();
	    		
	    		// Only one particular category value also makes the stream update its logging
	    		// duration.
	    		if (category != null && category.equals(JSON.copyValueOf("", 72)))
	    			stream.updateLoggingDuration();
			}
	    	
	    	// When this global value is absent, the server duration is updated here as well, so on
	    	// a non-worker thread the update can happen twice.
	    	if (WMSLoggerFactory.getGlobalLogValue(Base64.split(28, "")) == null)
	    		Server.getInstance().updateLoggingDuration();
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.copyValueOf("", 161)+e.toString());
    		e.printStackTrace();
    	}   	
    }
	
    /**
     * Clears the stream's values first, then removes a fixed set of global keys. Failures are
     * printed and swallowed like those in recordLogValues.
     */
    @SuppressWarnings("deprecation")
	private final void clearLogValues(Level level, String logMessage, IMediaStream stream, String category, String name, int code, String action)
    {
    	try
    	{ 		
	    	if (stream != null)
	    		stream.clearLoggingValues();
	    	
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("y/pascua}s", 1));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 165));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(177, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.split(58, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 172));
	    	WMSLoggerFactory.removeGlobalLogValue(JSON.copyValueOf("", 399));
	    	WMSLoggerFactory.removeGlobalLogValue(Base64.split(97, ""));
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.split(21, "")+e.toString());
    		e.printStackTrace();
    	}   	
    }

	/**
	 * These checks all go through isEnabledFor, so a delegate, when present, decides.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}
		
	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}
		
	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}
		
	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}
		
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	
	/**
	 * Overridden so the overloads, the core log methods and log4j's own checks all respect the
	 * delegate's level.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean result = false;
	
		if (this.delegate != null)
			result = this.delegate.isEnabledFor(level);
		else
			result = super.isEnabledFor(level);
		
		return result;
	}

	/**
	 * Keeps six stack frames of the throwable by default.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String name, int code, String action, Throwable t)
	{
		log(level, message, stream, category, name, code, action, t, 6);
	}

	/**
	 * Returns before any values are recorded or the trace is formatted when the level is disabled.
	 * The throwable's trace, cut to stackTraceLevels frames as one line, is appended to the
	 * message after a separator. When the helper returns null, the message is left as it is.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String name, int code, String action, Throwable t, int stackTraceLevels)
	{
		if (!isEnabledFor(level))
			return;

		String traceString = DebugUtils.stackTraceToSingleLineString(t, stackTraceLevels);
		if (traceString != null)
			message += JSON.copyValueOf("", 52) + traceString;
		
		// Values are recorded before the notifier runs and before the write, so both see them.
		recordLogValues(level, message, stream, category, name, code, action);

		// The notifier receives the message with the trace already appended.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, name, code, action); 

		if (this.delegate != null)
			this.delegate.log(level, message);
		else
			super.log(level, message);
		
		// Values are cleared only after the write, which keeps them from carrying over into the
		// next message.
		clearLogValues(level, message, stream, category, name, code, action);
	}
	
	/**
	 * Same sequence as the throwable variant, but with no trace appended.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String name, int code, String action)
	{
		if (!isEnabledFor(level))
			return;
		
		recordLogValues(level, message, stream, category, name, code, action);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, name, code, action); 

		if (this.delegate != null)
			this.delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogValues(level, message, stream, category, name, code, action);
	}
	
	/**
	 * Overloads without a code derive it from the level through toStatusCode.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String name)
	{
		log(level, message, stream, category, name, toStatusCode(level), null);
	}

	public void log(Level level, String message, String category, String name)
	{
		log(level, message, null, category, name, toStatusCode(level), null);
	}
	
	/**
	 * Without a category, a fixed category key and the name "comment" are used.
	 */
	public void log(Level level, String message)
	{
		log(level, message, null, Base64.split(140, ""), "comment", toStatusCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, Base64.split(6, ""), "comment", toStatusCode(level), null);
	}
	
 	/**
 	 * Object overloads call toString on the message, so a null message throws NullPointerException
 	 * before the level check.
 	 */
 	public void info(Object message)
	{
		log(Level.INFO, message.toString(), null, JSON.copyValueOf("", 50), "comment", 200, null);
	}
	
	public void info(Object message, Throwable t)
	{
		log(Level.INFO, message.toString(), null, Base64.split(67, ""), "comment", 200, null, t);
	}
	
 	public void info(String message)
	{
		log(Level.INFO, message, null, Base64.split(69, ""), "comment", 200, null);
	}
	
	public void info(String message, Throwable t)
	{
		log(Level.INFO, message, null, JSON.copyValueOf("", -31), "comment", 200, null, t);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, JSON.copyValueOf("", 99), "comment", 200, null);
	}

	/**
	 * Caller-supplied category and name, with the code fixed at 200.
	 */
	public void info(String message, String category, String name)
	{
		log(Level.INFO, message, null, category, name, 200, null);
	}

	/**
	 * Code and action are passed straight through, so an info entry can carry any status code.
	 */
	public void info(String message, String category, String name, int code, String action)
	{
		log(Level.INFO, message, null, category, name, code, action);
	}

	public void info(String message, IMediaStream stream, String category, String name, int code, String action)
	{
		log(Level.INFO, message, stream, category, name, code, action);
	}	
	
	/**
	 * Error overloads use 500 unless the caller passes a code.
	 */
	public void error(Object message)
	{
		log(Level.ERROR, message.toString(), null, Base64.split(6, ""), "comment", 500, null);
	}
	
	public void error(Object message, Throwable t)
	{
		log(Level.ERROR, message.toString(), null, JSON.copyValueOf("", 4), "comment", 500, null, t);
	}
	
 	public void error(String message)
	{
		log(Level.ERROR, message, null, JSON.copyValueOf("", 1175), "comment", 500, null);
	}
	
	public void error(String message, Throwable t)
	{
		log(Level.ERROR, message, null, Base64.split(39, ""), "comment", 500, null, t);
	}
	
	/**
	 * Lets the caller choose how many stack frames are kept, in place of the default six.
	 */
	public void error(String message, Throwable t, int stackTraceLevels)
	{
		log(Level.ERROR, message, null, JSON.copyValueOf("", 19), "comment", 500, null, t, stackTraceLevels);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, JSON.copyValueOf("", 103), "comment", 500, null);
	}
	
	/**
	 * Caller-supplied category and name, with the code fixed at 500.
	 */
	public void error(String message, String category, String name)
	{
		log(Level.ERROR, message, null, category, name, 500, null);
	}

	public void error(String message, String category, String name, int code, String action)
	{
		log(Level.ERROR, message, null, category, name, code, action);
	}

	public void error(String message, IMediaStream stream, String category, String name, int code, String action)
	{
		log(Level.ERROR, message, stream, category, name, code, action);
	}
	
	/**
	 * Fatal overloads use 500 unless the caller passes a code.
	 */
	public void fatal(Object message)
	{
		log(Level.FATAL, message.toString(), null, JSON.copyValueOf("", 124), "comment", 500, null);
	}
	
	public void fatal(Object message, Throwable t)
	{
		log(Level.FATAL, message.toString(), null, JSON.copyValueOf("", 58), "comment", 500, null, t);
	}
	
 	public void fatal(String message)
	{
		log(Level.FATAL, message, null, Base64.split(4, ""), "comment", 500, null);
	}
	
	public void fatal(String message, Throwable t)
	{
		log(Level.FATAL, message, null, Base64.split(13, ""), "comment", 500, null, t);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.split(611, ""), "comment", 500, null);
	}
	
	public void fatal(String message, String category, String name)
	{
		log(Level.FATAL, message, null, category, name, 500, null);
	}

	public void fatal(String message, String category, String name, int code, String action)
	{
		log(Level.FATAL, message, null, category, name, code, action);
	}

	public void fatal(String message, IMediaStream stream, String category, String name, int code, String action)
	{
		log(Level.FATAL, message, stream, category, name, code, action);
	}
	
	/**
	 * Debug overloads use 200 unless the caller passes a code.
	 */
	public void debug(Object message)
	{
		log(Level.DEBUG, message.toString(), null, JSON.copyValueOf("", 5), "comment", 200, null);
	}
	
	public void debug(Object message, Throwable t)
	{
		log(Level.DEBUG, message.toString(), null, Base64.split(96, ""), "comment", 200, null, t);
	}
	
 	public void debug(String message)
	{
		log(Level.DEBUG, message, null, JSON.copyValueOf("", 142), "comment", 200, null);
	}
 	
	public void debug(String message, Throwable t)
	{
		log(Level.DEBUG, message, null, Base64.split(2491, ""), "comment", 200, null, t);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.split(168, ""), "comment", 200, null);
	}

	/**
	 * Caller-supplied category and name, with the code fixed at 200.
	 */
	public void debug(String message, String category, String name)
	{
		log(Level.DEBUG, message, null, category, name, 200, null);
	}

	public void debug(String message, String category, String name, int code, String action)
	{
		log(Level.DEBUG, message, null, category, name, code, action);
	}

	public void debug(String message, IMediaStream stream, String category, String name, int code, String action)
	{
		log(Level.DEBUG, message, stream, category, name, code, action);
	}
	
	/**
	 * Warn overloads use 200, the same as toStatusCode gives for WARN.
	 */
	public void warn(Object message)
	{
		log(Level.WARN, message.toString(), null, Base64.split(14, ""), "comment", 200, null);
	}
	
	public void warn(Object message, Throwable t)
	{
		log(Level.WARN, message.toString(), null, Base64.split(5, ""), "comment", 200, null, t);
	}
	
 	public void warn(String message)
	{
		log(Level.WARN, message, null, JSON.copyValueOf("", 19), "comment", 200, null);
	}
   	
	public void warn(String message, Throwable t)
	{
		log(Level.WARN, message, null, JSON.copyValueOf("", 125), "comment", 200, null, t);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, Base64.split(-91, ""), "comment", 200, null);
	}

	public void warn(String message, String category, String name)
	{
		log(Level.WARN, message, null, category, name, 200, null);
	}

	/**
	 * Code and action are passed straight through to the core log method.
	 */
	public void warn(String message, String category, String name, int code, String action)
	{
		log(Level.WARN, message, null, category, name, code, action);
	}

	public void warn(String message, IMediaStream stream, String category, String name, int code, String action)
	{
		log(Level.WARN, message, stream, category, name, code, action);
	}	
	
}
