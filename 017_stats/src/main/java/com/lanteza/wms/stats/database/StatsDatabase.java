/*
 * Stores time-series stats entries in a file database with four resolution levels, and shares one
 * open file per filename across all instances through a static, reference-counted lock table.
 * create builds the levels and writes an empty file. open attaches the file handle to the shared
 * lock and keeps its reference. read, write and delete each take and drop a further reference
 * around their work while synchronizing on that lock. close gives back the reference taken by open
 * and closes the file once no other reference is left. Subclasses fix the entry type T, which read
 * instantiates reflectively for each row.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Database interface to read and write stats data.
 *
 */

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
    /**
     * Maps each filename to the lock object shared by every instance that uses that file; the lock
     * carries the open file handle and a reference count. The map itself is guarded by
     * synchronizing on it in lookupLock and releaseLock.
     */
    private static volatile Map<String, StatsDatabaseLock> lockTable = new HashMap<String, StatsDatabaseLock>();

    /**
     * Key into lockTable for every operation; it must be set through setFilename or create before
     * open, read, write or close.
     */
    private String filename = null;
    /**
     * Gates only logDebug; info, warning and error messages are always written.
     */
    private boolean debugLogging = false;

    /**
     * Prefixed to every log message after a fixed leading string; the subclass constructors
     * replace it.
     */
    protected String className = Severity.getChars(602 / 199, "");
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#getFilename()
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#setFilename(String)
     */
    public void setFilename(String  filename)
    {
        this.filename = filename;
    }
    
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#create(String, int)
     */
    @SuppressWarnings("unchecked")
    public boolean create(String filename, int fieldCount)
    {
        boolean result = false;
        
        // The reference taken here is dropped at the end of the block, so creating leaves no open
        // handle on the lock.
        StatsDatabaseLock lock = acquireLock(filename);
        synchronized(lock)
        {
            StatsFileDatabase dbFile = new StatsFileDatabase();
            
            // Create each level
            
        	try
        	{
                // Assigned first so the level logging, the file write and the finally block all
                // use the new name.
                this.filename = filename;
                
                // Builds levels 0 to 3, each pairing a time step in seconds with a ring of rows of
                // that step.
                for (int levelIndex = 0; levelIndex < 4; levelIndex++)
                {
                    StatsFileDatabaseLevel levelDef = new StatsFileDatabaseLevel();
                    levelDef.setFieldCount(fieldCount);
                    
                    logDebug(Utils.valueOf("", 825 / 165) + this.filename + Utils.valueOf("", 44 - -63) + StatsUtilsStrings.getLevelName(levelIndex));
                    
                    switch (levelIndex)
                    {
                        case 0:
                        {
                            // 5 seconds, 12 hours
                            
                            levelDef.setRowCountMax(12 * 60 * 60 / 5);
                            // 12 * 60 * 60 / 5 = 8640 rows of 5 seconds each, covering 12 hours in
                            // a single table.
                            levelDef.setTableCount(1);
                            levelDef.setTimeIncrement(5);
                            
                            break;
                        }
                        
                        case 1:
                        {
                            // 1 minute, 72 hours
                            
                            levelDef.setRowCountMax(3 * 24 * 60);
                            // 3 * 24 * 60 = 4320 one-minute rows, covering 72 hours, with three
                            // tables.
                            levelDef.setTableCount(3);
                            levelDef.setTimeIncrement(60);
                            
                            break;
                        }
                        
                        case 2:
                        {
                            // 1 hour, 30 days
                            
                            levelDef.setRowCountMax(3 * 24 * 10);
                            // 3 * 24 * 10 = 720 hourly rows, covering 30 days.
                            levelDef.setTableCount(3);
                            levelDef.setTimeIncrement(3600);
                            
                            break;
                        }
                        
                        case 3:
                        {
                            // 1 day, 365 days
                            
                            levelDef.setRowCountMax(365);
                            // 365 rows of one day (86400 seconds) each, covering a year.
                            levelDef.setTableCount(3);
                            levelDef.setTimeIncrement(86400);
                            
                            break;
                        }
                        
                        default:
                        {
                            // Unknown level -> clear levelDef to prevent writing of the level
                            
                            logError(Utils.valueOf("", 535 / 137) + this.filename + Severity.getChars(-25 - 37, "") + levelIndex);
                            
                            // A null definition is skipped below, so that level is not put into
                            // the file.
                            levelDef = null;
                            break;
                        }
                    }
                    
                    if (levelDef != null)
                        dbFile.putLevel(levelIndex, levelDef);
                }
                
                // Write the new, empty database
                
                dbFile.writeEmptyDatabase(this.filename);
                
                // Close the database
                
                dbFile.close();
                // Cleared after a successful close so the finally block does not close the file a
                // second time.
                dbFile = null;

                logInfo(Severity.getChars(49 - 31, "") + this.filename + Utils.valueOf("", 727 / 133));

                // Reached only when the empty database was written and closed without an
                // exception.
                result = true;
	        }
        	catch (Exception ex)
        	{        		
        	    logError(Severity.getChars(108 + 96, "") + filename + Severity.getChars(80 - 4, "") + ex);
        	}
        	finally
        	{
        	    // Non-null here only when an exception left the file unclosed in the try block.
        	    if (dbFile != null)
        	    {
        	        try
        	        {
        	            dbFile.close();
        	            
        	            File dbf = new File(this.filename);
        	            if (dbf.exists() == false)
        	                dbf.delete();
        	        }
        	        catch (Exception ex) {logError(Severity.getChars(40 + 72, "") + this.filename + Utils.valueOf("", 473 / 87));}
        	    }
        	}
        	
            // Released inside the synchronized block; when this was the only reference, the map
            // entry is removed.
            releaseLock(this.filename);
        }
        
        return result;
    }
    
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#open()
     */
    public boolean open()
    {
        boolean result = false;
        
        // Without a filename there is no lock key, so open fails and takes no reference.
        if (this.filename != null)
        {
            // On success this reference is kept rather than released; close is the call that gives
            // it back, so each successful open is paired with one close.
            StatsDatabaseLock lock = acquireLock(this.filename);
            synchronized(lock)
            {
                logDebug(Utils.valueOf("", 826 / 195) + lock.getRefCount() + " " + this.filename);
                
                // Another instance with the same filename already opened the file, so the shared
                // handle is reused instead of opening the file again.
                if (lock.getDb() != null)
                {
                    result = true;
                }
                else
                {
                    try
                    {
                        // Stored on the shared lock so that later read, write and delete calls on
                        // any instance with this filename find the handle there.
                        lock.setDb(StatsFileDatabase.openDatabase(this.filename));
                        
                        if (lock.getDb() != null)
                        {
                            result = true;
                        }
                        else
                        {
                            logError(Utils.valueOf("", 41 + 31) + this.filename);
                        }                    
                    }
                    catch (Exception ex)
                    {
                        logException(Utils.valueOf("", 901 / 143) + this.filename + " ", ex);
                        
                        releaseLock(this.filename);
                    }
                }
            }
        }
        else
        {
            logError(Utils.valueOf("", 116 + 23));
        }
        
        return result;
    }
    
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#read(int, int, org.joda.time.DateTime, org.joda.time.DateTime)
     */
    @SuppressWarnings("unchecked")
    public List<T> read(int levelIndex, int timeIncrement, DateTime startTime, DateTime endTime)
    {
        // Entries are appended in row order; on a failure the list is returned with whatever rows
        // were parsed so far, possibly none.
        List<T> result = new LinkedList<T>();
        StatsDatabaseLock lock = acquireLock(filename);
        synchronized(lock)
        {
            try
            {
                // Null when open has not been called for this filename or close has cleared the
                // handle.
                IStatsFileDatabase dbFile = lock.getDb();
                if (dbFile != null)
                {
                    IStatsFileDatabaseLevel levelFile = dbFile.getLevel(levelIndex);
                    if (levelFile != null)
                    {
                        // Force to normalized start time
                        
                        switch (levelIndex)
                        {
                            // Truncates the start time to the unit of the level (seconds, minutes,
                            // hours or days) so it lines up with stored row times.
                            case 0: {startTime = StatsUtilsDateTime.getNormalizedToSeconds(startTime); break;}
                            case 1: {startTime = StatsUtilsDateTime.getNormalizedToMinutes(startTime); break;}
                            case 2: {startTime = StatsUtilsDateTime.getNormalizedToHours(startTime); break;}
                            case 3: {startTime = StatsUtilsDateTime.getNormalizedToDays(startTime); break;}
                        }
                        
                        // Get last DateTime and see if we need to move the start time back to it
                        
                        StatsFileDatabaseTime lastTimeOut = new StatsFileDatabaseTime();
                        if (levelFile.getLastTime(lastTimeOut))
                        {
                            // A start later than the newest stored time is moved back to that
                            // time, so the lookup below still finds a row; for example, asking for
                            // 12:05 when the last hourly row is 11:00 reads from 11:00.
                            if (StatsUtilsDateTime.compare(startTime, toDateTime(lastTimeOut.time)) > 0)
                                startTime = toDateTime(lastTimeOut.time);
                        }
                        
                        // Open the tables and get each of the row times for the dates and times requested
                        
                        StatsFileDatabaseTime timeOut = new StatsFileDatabaseTime();
                        // findTime fills timeOut.row with the row holding this time; if it fails,
                        // nothing is read and an error is logged.
                        if (levelFile.findTime(toEpochSeconds(startTime), timeOut))
                        {
                        	// Get rows to read
                        	
                            int rowStart = timeOut.row;
                            int rowEnd = -1;
                            if (endTime != null && levelFile.findTime(toEpochSeconds(endTime), timeOut))
                            {
                                // Adding one makes the end exclusive, so the row holding endTime
                                // itself is included.
                                rowEnd = timeOut.row + 1;
                            }
                            
                        	int rowsCurrent = levelFile.getRowCountCurrent();
                        	if (rowsCurrent == levelFile.getRowCountMax() && lastTimeOut.row == 0)
                        	{
                        		rowsCurrent = levelFile.getRowCountMax();
                        	}

                        	// With no end time, or one that is not found, reading runs up to the
                        	// current row count.
                        	if (rowEnd == -1)
                                rowEnd = rowsCurrent;

                        	int rowsMax = levelFile.getRowCountMax();
                            
                            int rowCount;
                            // Levels are rings, so an end row before the start row means the range
                            // wraps past the last row. For example, with 720 rows, start 700 and
                            // end 20 give 720 - 680 = 40 rows: 700 to 719, then 0 to 19.
                            if (rowEnd < rowStart)
                                rowCount = rowsMax - (rowStart - rowEnd);
                            else
                                rowCount = rowEnd - rowStart;
                            
                            logDebug(Severity.getChars(126 - 9, "") + rowStart + Severity.getChars(693 / 204, "") + rowEnd + Utils.valueOf("", 17 + 112) + rowCount);

                            // getTimes returns how many timestamps it filled; rowsRead, not
                            // rowCount, sizes everything after this.
                            long[] timeBuffer = new long[rowCount];
                            int rowsRead = levelFile.getTimes(rowStart, rowCount, timeBuffer);
                            
                            // Setup buffer to read the data
                            
                            int rowStorageSize = levelFile.getRowStorageSize();
                            // One row takes rowStorageSize bytes, so the buffer holds exactly
                            // rowsRead rows.
                            int bufferSize = rowsRead * rowStorageSize;
                            int fieldSize = levelFile.getBytesPerField();
                            
                            byte[] buffer = new byte[bufferSize];
                            
                            // Read the data
                            
                            if (levelFile.readRows(timeIncrement, rowStart, rowsRead, buffer, 0))
                            {
                                long dbTimestamp;
                                DateTime timeDateTime;
                                T resultEntry;
                                int parseOffset = 0;
                                
                                // Parse the results & build result entry
                                
                                for (int rowIndex = 0; rowIndex < rowsRead; rowIndex++)
                                {
                                	try
                                	{
	                                    // Get date
	                                    
	                                    dbTimestamp = timeBuffer[rowIndex];
	                                    // Stored times are seconds since the epoch, turned into
	                                    // UTC DateTime values.
	                                    timeDateTime = toDateTime(dbTimestamp);
	                                    
	                                    // Parse entry
										
	                                    resultEntry = getTypeParameterClass().newInstance();
	                                    // The entry class comes from the subclass's type argument
	                                    // and needs an accessible no-argument constructor for
	                                    // newInstance.
	                                    resultEntry.setDateTime(timeDateTime);

	                                    // Each row is split into fields of fieldSize bytes; for
	                                    // example, 24 bytes per row with 4-byte fields gives six
	                                    // ints.
	                                    int entrySize = rowStorageSize / fieldSize;
	                                    int[] entryData = new int[entrySize];
	                                    for (int fieldIndex = 0; fieldIndex < entrySize; fieldIndex++)
	                                    {
	                                        // parseOffset is not reset between rows, so each row
	                                        // continues where the previous row's fields ended.
	                                        entryData[fieldIndex] = BufferUtils.byteArrayToInt(buffer, parseOffset, fieldSize);
	                                        parseOffset += fieldSize;
	                                    }
	                                    
	                                    resultEntry.setFieldData(entryData);
	
	                                    logDebug(Severity.getChars(29 * 31, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Utils.valueOf("", 482 / 90) + startTime + Utils.valueOf("", -2 - 39) + resultEntry + Utils.valueOf("", 29 - 55) + this.filename);
	                                    
	                                    // Add to the list
	                                    
	                                    result.add(resultEntry);
                                	}
                                	catch (Exception ex)
                                	{
                                		// A row that throws is logged and left out of the list;
                                		// the remaining rows are still processed.
                                		logException(Utils.valueOf("", 616 / 144) + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Severity.getChars(-13 - 23, "") + startTime + Severity.getChars(-47 - 14, ""), ex);
                                	}
                                }
                            }
                            else
                            {
                                logError(Severity.getChars(34 - -47, "") + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Utils.valueOf("", 50 + 54) + startTime + Severity.getChars(27 * 49, "") + rowStart + Severity.getChars(545 / 158, "") + rowsRead + Severity.getChars(561 / 93, "") + rowStorageSize + Utils.valueOf("", 35 - 9) + bufferSize + Utils.valueOf("", 57 + 114) + fieldSize);
                            }
                        }
                        else
                        {
                            logError(Utils.valueOf("", 25 * 29) + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Utils.valueOf("", -6 + 105) + startTime + Utils.valueOf("", 5 * 63) + this.filename);
                        }
                    }
                    else
                    {
                        logError(Utils.valueOf("", 909 / 180) + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Utils.valueOf("", 47 + 6) + this.filename);
                    }
                }
                else
                {
                    logError(Utils.valueOf("", -44 - 50) + this.filename);
                }
                
            }
            catch (Exception ex)
            {
                logException(Utils.valueOf("", 24 - 9) + StatsUtilsStrings.getTableAndLevelName(levelIndex, timeIncrement) + Utils.valueOf("", 35 - 10) + startTime + Utils.valueOf("", 1383 / 218) + endTime + Severity.getChars(-28 - 57, "") + this.filename + " ", ex);
            }
            
            // Drops the reference taken at the top of read; the reference held by open keeps the
            // handle alive.
            releaseLock(filename);
        }
        
        return result;
    }

    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#write(int, StatsEntry[])
     */
    public boolean write(int levelIndex, StatsEntry[] entries)
    {
        // Writes one row at the time of entries[0] and returns false on any failure, including an
        // empty array, whose entries[0] access throws and is caught below.
        boolean result = false;
        StatsDatabaseLock lock = acquireLock(filename);
        synchronized(lock)
        {
            try
            {
	            IStatsFileDatabase dbFile = lock.getDb();
	            if (dbFile != null)
	            {
	                IStatsFileDatabaseLevel levelFile = dbFile.getLevel(levelIndex);
	                if (levelFile != null)
	                {
	                    // See if the first time in our list matches the last time in the file
	                    
                        StatsEntry entryFistInList = null;
	                    // A negative value means the level holds no written row yet, so there is
	                    // nothing to overwrite.
	                    long timeLong = levelFile.getLastWriteTime();
	                    if (timeLong >= 0)
	                    {
	                        DateTime timeDateTime = toDateTime(timeLong);
	                        int timeDiff = StatsUtilsDateTime.compare(timeDateTime, entries[0].getDateTime());
	                        // When the newest stored time is equal to or later than the new row's
	                        // time, the stored row at the new time is deleted first so the write
	                        // replaces it; a strictly later stored time is also warned about.
	                        if (timeDiff >= 0) // If we are the same we will overwrite the last entry
	                        {
	                            if (timeDiff > 0) logWarn(Severity.getChars(19 * 15, "") + StatsUtilsStrings.getLevelName(levelIndex) + Utils.valueOf("", 265 / 47) + this.filename);
	                            // deleteRowAt synchronizes on the same lock again; Java monitors
	                            // are reentrant, so this nested block does not stall the current
	                            // thread.
	                            deleteRowAt(levelIndex, entries[0].getDateTime(), Utils.valueOf("", 23 * 47));
	                        }
	                    }

	                    // Write the current time
	                    
	                    int[][] fieldData = new int[entries.length][entries[0].getFieldData().length];
	                    for(int i = 0; i < entries.length; i++)
	                    {
	                    	// Row i holds the fields of entries[i], and every entry shares the
	                    	// single timestamp of entries[0]; each entry's own array replaces the
	                    	// one preallocated above.
	                    	fieldData[i] = entries[i].getFieldData();
	                    }
	                    result = levelFile.writeRow(toEpochSeconds(entries[0].getDateTime()), fieldData);
	                    if (result)
                        {
	                    	logDebug(Severity.getChars(1247 / 237, "") + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(-14 + 44, "") + entries.length + Utils.valueOf("", 69 - 37) + this.filename);

	                        // Debug output names entry i with getTableAndLevelName(levelIndex, i),
	                        // pairing each entry with table i of the level.
	                        for(int i = 0; i < entries.length; i++)
	                            logDebug(Utils.valueOf("", 498 / 162) + StatsUtilsStrings.getTableAndLevelName(levelIndex, i) + Severity.getChars(19 * 3, "") + entries[i].toString());
                        }
	                    else
	                    {
	                        logError(Utils.valueOf("", 30 + 6) + StatsUtilsStrings.getLevelName(levelIndex) + Utils.valueOf("", 13 * 19) + this.filename);
	                    }
	                }
	                else
	                {
	                    logError(Utils.valueOf("", 7 * 25) + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(512 / 115, "") + this.filename);
	                }
	            }
	            else
	            {
                    logError(Severity.getChars(39 * 59, "") + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(401 / 129, "") + this.filename);
	            }
            }
            catch (Exception ex)
            {
                logException(Utils.valueOf("", 41 - -26) + this.filename + " ", ex);
            }
            
            releaseLock(filename);
        }
        
        return result;
    }
    
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#delete(int, org.joda.time.DateTime)
     */
    public boolean delete(int levelIndex, DateTime date)
    {
        // Returns the result of deleteRowAt, or false if that call throws.
        boolean result = false;
        StatsDatabaseLock lock = acquireLock(filename);
        synchronized(lock)
        {
            try
            {
                result = deleteRowAt(levelIndex, date, Utils.valueOf("", 22 + 10));
            }
            catch (Exception ex)
            {
                logException(Utils.valueOf("", 347 / 54) + StatsUtilsStrings.getLevelName(levelIndex) + " " + date + Utils.valueOf("", 10 - 14) + this.filename + " ", ex);
            }
            
            releaseLock(filename);
        }
                
        return result;
    }

    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#close()
     */
    public void close()
    {
        // Uses lookupLock without incrementing because the reference being given back is the one
        // open took; releaseLock below drops it.
        StatsDatabaseLock lock = lookupLock(filename, false);
        synchronized(lock)
        {
            logDebug(Severity.getChars(1571 / 246, "") + lock.getRefCount() + " " + this.filename);
            
            // A count of one means only that open reference is left, so this is the last user, and
            // the file is closed and detached from the lock.
            if (lock.getRefCount() == 1)
            {
                IStatsFileDatabase dbFile = lock.getDb();
                if (dbFile != null)
                {
                    try
                    {
                        dbFile.close();
                        lock.setDb(null);
                    }
                    catch (Exception ex)
                    {
                        logException(Utils.valueOf("", 61 * 5) + this.filename + " ", ex);
                    }
                }
                else
                {
                    logError(Utils.valueOf("", 6 + 101) + this.filename);
                }
            }
            else
            {
                logDebug(Severity.getChars(46 - -18, "") + lock.getRefCount());
            }
        }

        // Runs outside the synchronized block; if the count reaches zero the lock is removed from
        // lockTable, and the next debug line reads a lock that is no longer in the table.
        releaseLock(filename);
        logDebug(Severity.getChars(-48 - 51, "") + lock.getRefCount());
    }
    
    
    /**
     * @see com.lanteza.wms.stats.database.IStatsDatabase#setDebugLogging(boolean)
     */
    public void setDebugLogging(boolean debugLogging)
    {
        this.debugLogging = debugLogging;
    }

    
    /**
     * Reads T from the generic superclass of the runtime class, so it works for classes such as
     * StatsDatabaseApplication that extend StatsDatabase<X> directly; the cast throws
     * ClassCastException when the direct superclass is not parameterized.
     */
    @SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass()
    {
        Type type = getClass().getGenericSuperclass();
        ParameterizedType paramType = (ParameterizedType)type;
        return (Class<T>)paramType.getActualTypeArguments()[0];
    }
    
    
    /**
     * Reports the references held on this filename's lock, excluding the temporary one this method
     * takes; for example, after a single open it returns 2 - 1 = 1.
     */
    public int getRefCount()
    {
        int result = -1;
        
        StatsDatabaseLock lock = acquireLock(this.filename);
        result = lock.getRefCount() - 1;
        releaseLock(this.filename);
        
        return result;
    }
    
    
    // ---- PRIVATE METHODS
    
    
    private final StatsDatabaseLock acquireLock(String filename)
    {
        // Each acquireLock must be matched by a releaseLock on the same filename so that the count
        // can return to zero.
        return lookupLock(filename, true);
    }
    
    
    private final StatsDatabaseLock lookupLock(String filename, boolean incrementRefCount)
    {
        // Synchronizing on the map makes lookup, creation and counting atomic across threads; the
        // per-file lock object is created on first use.
        synchronized (lockTable)
        {
            StatsDatabaseLock result = lockTable.get(filename);
            if (result == null)
            {
                result = new StatsDatabaseLock();
                lockTable.put(filename, result);
            }
            
            if (incrementRefCount)
                result.incrementRefcount();
            
            return result;
        }
    }
    
    
    private final int releaseLock(String filename)
    {
        int result = 0;
        
        synchronized(lockTable)
        {
            StatsDatabaseLock lock = lockTable.get(filename);
            result = lock.decrementRefCount();
            
            // A negative count means more releases than acquires for this filename; it is only
            // logged.
            if (result < 0)
            {
                logError(Severity.getChars(49 - 20, "") + filename + Utils.valueOf("", 25 * 33));
            }
            
            // At zero no caller holds the file, so the entry is dropped and the next acquire
            // creates a fresh lock.
            if (result == 0)
            {
                lockTable.remove(filename);
            }
        }
        
        return result;
    }
    

    /**
     * Shared by write and delete; messsagePrefix only labels the log lines.
     */
    private final boolean deleteRowAt(int levelIndex, DateTime startDate, String messsagePrefix)
    {
        boolean result = false;
        
        StatsDatabaseLock lock = acquireLock(filename);
        synchronized(lock)
        {
            IStatsFileDatabase dbFile = lock.getDb();
            if (dbFile != null)
            {
                IStatsFileDatabaseLevel levelFile = dbFile.getLevel(levelIndex);
                if (levelFile != null)
                {
                    StatsFileDatabaseTime timeOut = new StatsFileDatabaseTime();
                    // Looks up the row stored at startDate and passes that row to deleteRows.
                    if (levelFile.findTime(toEpochSeconds(startDate), timeOut))
                    {                    
                        levelFile.deleteRows(timeOut.row);
                        logDebug(messsagePrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Utils.valueOf("", 769 / 163) + startDate + Severity.getChars(1043 / 197, "") + timeOut.row + Severity.getChars(-64 - 35, "") + filename);
                    }
                    else
                    {
                        // Start date does not exist in DB
                        
                        logWarn(messsagePrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(41 - 8, "") + startDate + Severity.getChars(49 * 45, "") + filename);
                    }
                    
                    // Set to true whenever the level exists, even when the date was not found,
                    // because that case is only warned about.
                    result = true;
                }
                else
                {
                    logError(messsagePrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(731 / 204, "") + filename);
                }
            }
            else
            {
                logError(messsagePrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Severity.getChars(98 + 55, "") + filename);
            }

            releaseLock(filename);
        }
                
        return result;
    }
        

    private final int toEpochSeconds(DateTime date)
    {
        // Integer division drops the milliseconds (for example, 1500 ms gives 1), and the result
        // is narrowed to int, the form findTime and writeRow take.
        return (int)(date.getMillis() / 1000);
    }

    
    private final DateTime toDateTime(long secondsSinceEpoch)
    {
        // Inverse of toEpochSeconds, always in UTC so results do not depend on the default time
        // zone.
        return new DateTime(secondsSinceEpoch * 1000, DateTimeZone.UTC);
    }

    
    private final void logDebug(String message)
    {
        // Skipped unless setDebugLogging(true) was called on this instance; debug text is written
        // at info level.
        if (debugLogging)
            WMSLoggerFactory.getLogger(null).info(Utils.valueOf("", 27 * 41) + className + "" + message);
    }
    
    private final void logInfo(String message)
    {
        WMSLoggerFactory.getLogger(null).info(Utils.valueOf("", 13 * 39) + className + "" + message);
    }
    
    private final void logWarn(String message)
    {
        WMSLoggerFactory.getLogger(null).warn(Utils.valueOf("", 1346 / 226) + className + "" + message);
    }

    private final void logError(String message)
    {
        WMSLoggerFactory.getLogger(null).error(Utils.valueOf("", -8 - 24) + className + "" + message);
    }

    private final void logException(String message, Exception ex)
    {
        WMSLoggerFactory.getLogger(null).error(Utils.valueOf("", -9 - -12) + className + "" + message, ex);
    }
    
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Identifies the instance by its filename.
        return Severity.getChars(892 / 166, "") + filename;
    }
    
    
    /**
     * Log all data for database
     */
    public void dumpDebug()
    {
        // Holds a reference but does not synchronize on the lock; it expects an open database with
        // all four levels, since dbFile and each level are used without null checks.
        StatsDatabaseLock lock = acquireLock(filename);
        
        IStatsFileDatabase dbFile = lock.getDb();
        for(int levelIndex = 0; levelIndex < 4; levelIndex++)
        {
            IStatsFileDatabaseLevel levelFile = dbFile.getLevel(levelIndex);
            logInfo(levelFile.toString());            
        }

        releaseLock(filename);
    }
}
