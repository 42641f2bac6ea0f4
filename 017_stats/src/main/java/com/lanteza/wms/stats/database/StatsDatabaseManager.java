/*
 * Hands out statistics database objects for four levels (server, machine, vhost, application),
 * each backed by a file under one storage root directory. Each getter builds that level's file
 * path and checks under a shared static lock whether the file exists. It then either creates a new
 * database, passing a fixed per-level count to create, or opens the existing one by only setting
 * its filename. setStorageRoot stores the root and runs checkStorage at once, which makes the
 * directory if needed and probes writability with a temporary file to set storageAvailable.
 * isStorageAvailable repeats that probe while the flag is false.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so a single lock serializes the exists-then-create-or-open step across every
	 * instance; without it two concurrent getters could both see no file and both call create.
	 */
	private static Object lock = new Object();
	
	private boolean debugLogging = false;
	/**
	 * Records that a storage failure has already been logged, so repeated checkStorage calls log
	 * an I/O or security failure once, and log a recovery message once when the probe later
	 * succeeds.
	 */
	private boolean storageError = false;
	
	protected static IStatsDatabaseManager theInstance = null;
	protected String  storageRoot = null;
    protected boolean storageAvailable = false;
	
    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static IStatsDatabaseManager getInstance()
    {
    	if (theInstance == null)
    		theInstance = new StatsDatabaseManager();
    	return theInstance;
    }
	
	/**
     * Sets the directory where the databases are saved.
     * @param storageRoot storageRoot is the directory where the database is saved.
     */
	@Override
	public void setStorageRoot(String storageRoot)
	{
		// A null root is replaced by a fixed value; otherwise a fixed suffix is appended to the
		// given root. Either way checkStorage runs straight away, so storageAvailable reflects the
		// new root.
		if (storageRoot == null)
			this.storageRoot = Severity.getChars(27 - 57, "");
		else
			this.storageRoot = storageRoot + Utils.valueOf("", 77 + 89);
		this.checkStorage();
	}

    /**
     * Returns true if database files can be used.
     */
	@Override
	public boolean isStorageAvailable()
	{
		// we automatically check for storage if it is set as not available
		if (!this.storageAvailable)
			this.checkStorage();
		return this.storageAvailable;
	}
	
    /**
     * Get a database for an application instance.
     * @param vhostname
     * @param appname
     */
	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostname, String appname)
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			// The existence check and the create or open share one critical section, so this
			// manager cannot create the same file twice; a failed create yields a null db.
			if (fileExists(applicationFilePath(vhostname, appname)) == false)
				db = createApplicationDatabase(vhostname, appname);
			else
				db = openApplicationDatabase(vhostname, appname);
		}
		
		// create and open already pass debugLogging to the database, so this only repeats it when
		// it is on; a null db from a failed create is returned as is.
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);
			
		return db;
	}

    /**
     * Get a database for a VHost.
     * @param vhostname
     */
	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostname)
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if (fileExists(vhostFilePath(vhostname)) == false)
				db = createVHostDatabase(vhostname);
			else
				db = openVHostDatabase(vhostname);
		}
		
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);
	
		return db;
	}

    /**
     * Get a database for the server.
     */
	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if (fileExists(serverFilePath()) == false)
				db = createServerDatabase();
			else
				db = openServerDatabase();
		}
		
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);
	
		return db;
	}

    /**
     * Get a database for the server machine.
     */
	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> db = null;
		
		synchronized(lock)
		{
			if (fileExists(machineFilePath()) == false)
				db = createMachineDatabase();
			else
				db = openMachineDatabase();
		}
		
		if (debugLogging && db != null)
			db.setDebugLogging(debugLogging);
	
		return db;
	}

	
	@Override
	public void serverDeleteDatabase()
	{
		// Deletion runs outside the lock and logs the path whether or not a file was there.
		deleteFile(serverFilePath());
	}
	
	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machineFilePath());
	}
	
	@Override
	public void vhostDeleteDatabase(String vhostname)
	{
		deleteFile(vhostFilePath(vhostname));
	}
	
	@Override
	public void applicationDeleteDatabase(String vhostname, String appname)
	{
		deleteFile(applicationFilePath(vhostname, appname));
	}
	

	/**
     * Enable debug logging.
     * @param debugLogging
     */
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
    
    /**
     * Verify that the database directory storage exists and is writable.
     */
	@Override
	public void checkStorage()
	{
		try
		{
			// With no root set nothing is probed, and storageAvailable keeps whatever value it
			// had.
			if (storageRoot != null)
			{
				File f = new File(storageRoot);
				if (f.exists()==false)
				{
					// The mkdirs result is not checked; if the directory could not be made,
					// createTempFile below throws an IOException and the catch marks storage
					// unavailable.
					f.mkdirs();
					logDebug(Utils.valueOf("", 123 + 22)+storageRoot);
				}
				
				// Writability probe: a temporary file is created in the root and deleted. Only a
				// successful delete marks storage available; a failed delete leaves the flag
				// unchanged.
				f = File.createTempFile(Severity.getChars(75 + 42, ""),null,f);
				if (f.delete())
				{
					storageAvailable = true;
					// storageError being true means a failure was logged earlier, so the recovery
					// is logged once and the flag is cleared.
					if (storageError)
						logInfo(Utils.valueOf("", 15 - 11));
					storageError = false;
				}
			}
		}
		catch (SecurityException se)
		{
			// Only the first failure in a run of failures is logged; later ones just keep the
			// flags set.
			if (storageError == false)
				logError(Severity.getChars(-8 - 5, "")+storageRoot+Utils.valueOf("", 783 / 152), se);
			storageError = true;
			storageAvailable = false;
		}
		catch (IOException ioe)
		{
			if (storageError == false)
				logError(Severity.getChars(2 + 101, "")+storageRoot+Utils.valueOf("", 1100 / 173), ioe);
			storageError = true;
			storageAvailable = false;
		}
		catch (Exception e)
		{
			// Any other exception is logged every time and does not touch storageError, so the
			// once-only logging does not apply to it.
			logError(Utils.valueOf("", 41 - 31)+storageRoot+Severity.getChars(45 * 47, ""), e);
			storageAvailable = false;
		}
	}

	private final boolean fileExists(String path)
	{
		// Returns false if the check throws, after a warning, so the getter goes on to create a
		// new database at that path.
		boolean exists = false;
		
		try 
		{
			File f = new File(path);
			exists = f.exists();
		}
		catch (SecurityException se)
		{
			logWarn(Utils.valueOf("", 773 / 220)+path+Utils.valueOf("", 17 - 31)+se.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Severity.getChars(13 - -3, "")+path+Utils.valueOf("", 6 - 63)+e.getMessage());
		}
		
		return exists;
	}

	private final void deleteFile(String path)
	{
		// The delete result is ignored, and the info message is written even when no file existed.
		File f = new File(path);
		if (f.exists())
		{
			f.delete();
		}
		logInfo(Utils.valueOf("", 28 - 6)+path+Severity.getChars(10 - -28, ""));		
	}

	/**
	 * StringBuffer appends a null argument as the text "null", so a null storageRoot would put
	 * that text at the start of every path.
	 */
	private final String concatenate(String a, String b)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(a);
		sb.append(b);
		return sb.toString();
	}

	private final String sanitizeName(String name)
	{
		// replaceAll treats the fixed pattern as a regular expression and removes every match; a
		// null name throws NullPointerException.
		return name.replaceAll(Utils.valueOf("", 351 / 58), "");
	}

	private final String serverFilePath()
	{
		// Each path is the root, a fixed per-level prefix and a fixed suffix; the empty
		// concatenation leaves storageRoot unchanged.
		return concatenate(concatenate(concatenate(storageRoot, ""), Utils.valueOf("", 3 + 39)), Severity.getChars(88 - 54, ""));
	}

	private final String machineFilePath()
	{
		return concatenate(concatenate(concatenate(storageRoot, ""), Severity.getChars(61 - 42, "")), Severity.getChars(99 + 69, ""));
	}

	private final String vhostFilePath(String vhostname)
	{
		return concatenate(concatenate(concatenate(concatenate(storageRoot, ""), Utils.valueOf("", 34 - -22)), sanitizeName(vhostname)), Severity.getChars(11 * 25, ""));
	}

	private final String applicationFilePath(String vhostname, String appname)
	{
		// The vhost and app names are joined before sanitizing, so pairs whose joined text is
		// equal, such as "ab"+"c" and "a"+"bc", map to the same file.
		return concatenate(concatenate(concatenate(storageRoot, ""), Utils.valueOf("", -8 - 62)), concatenate(sanitizeName(concatenate(vhostname, appname)), Severity.getChars(-12 - 61, "")));
	}
	
	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		// A false result from create turns the return value into null. The count passed differs by
		// level: 4 for server, 3 for machine and vhost, 10 for application.
		if (db.create(serverFilePath(), 4) == false)
			db = null;
		return db;
	}
	
	private final IStatsDatabase<?> openServerDatabase()
	{
		// Opening only records the filename on the object; nothing in the file is read here.
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		db.setFilename(serverFilePath());
		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		if (db.create(machineFilePath(), 3) == false)
			db = null;
		return db;
	}
	
	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		db.setFilename(machineFilePath());
		return db;
	}


	private final IStatsDatabase<?> createVHostDatabase(String vhostname)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		if (db.create(vhostFilePath(vhostname), 3) == false)
			db = null;
		return db;
	}
	
	private final IStatsDatabase<?> openVHostDatabase(String vhostname)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		db.setFilename(vhostFilePath(vhostname));
		return db;
	}
	
	
	private final IStatsDatabase<?> createApplicationDatabase(String vhostname, String appname)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		if (db.create(applicationFilePath(vhostname, appname), 10) == false)
			db = null;
		return db;
	}
	
	private final IStatsDatabase<?> openApplicationDatabase(String vhostname, String appname)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		db.setFilename(applicationFilePath(vhostname, appname));
		return db;
	}
	
	
	private final void logInfo(String msg)
	{
		// Every message goes to the logger returned by getLogger(null), with a fixed prefix put in
		// front of it.
		WMSLoggerFactory.getLogger(null).info(concatenate(Utils.valueOf("", 289 / 90), msg));
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(concatenate(Severity.getChars(43 * 27, ""), msg));
	}
		
	private final void logDebug(String msg)
	{
		// Debug output is dropped unless debugLogging was enabled through setDebugLogging.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).debug(concatenate(Severity.getChars(95 + 41, ""), msg));
	}
	
	private final void logError(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(concatenate(Utils.valueOf("", 125 + 62), msg), e);
	}
}
