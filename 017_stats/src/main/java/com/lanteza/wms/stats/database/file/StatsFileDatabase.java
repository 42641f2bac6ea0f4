/*
 * Reads and writes a single-file statistics store that holds a signature followed by atoms.
 * openDatabase opens an existing file, hands the RandomAccessFile to a storage context and scans
 * every atom. It rebuilds each atom carrying the fixed level id into a StatsFileDatabaseLevel and
 * registers it with putLevel. writeEmptyDatabase replaces any file with a signature, a header
 * (version, flags, epoch, padding) and an empty form of each registered level, so levels must be
 * put first. Times are stored as offsets from epoch that have to fit in a positive int.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// manages the databases file,header,and context. 
public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels keyed by index. levelIndexes keeps put order for writing, and putLevel appends every
	 * time, so a repeated index is listed twice while the map keeps only the last level.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();

	private int version = 0;
	private int flags = 0;
	/**
	 * secondsToDBTime subtracts this base in seconds and dbTimeToSeconds adds it back.
	 */
	private long epoch = 1341360000L;
	/**
	 * Counted in headerSize, so changing it changes the size written in the header atom.
	 */
	private int headerPadding = 40;

	// the file i/o is wrapped in our own storage context
	private StatsFileDatabaseStorageContext storageContext = null;

	protected String path = Severity.getChars(11 + 46, "");
	
	
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase database = null;

		logDebug(Severity.getChars(1436 / 213, "")+path+"");
		
		// file stays non-null only if an exception occurred after it was opened, so the block
		// below closes it; on success the handle passes to the storage context.
		RandomAccessFile file = null;
		File f = new File(path);
		// A missing file returns null without logging an error.
		if (f.exists()) 
		{
			try 
			{
				file = new RandomAccessFile(f,Severity.getChars(-49 - 41, ""));
				
				StatsFileDatabase newDatabase = new StatsFileDatabase();
				newDatabase.storageContext = new StatsFileDatabaseStorageContext();
				newDatabase.storageContext.setFileIO(file);
				newDatabase.path = path;
				newDatabase.readDatabase();
				
				logDebug(Utils.valueOf("", 63 * 55)+path+Severity.getChars(27 * 35, ""));
				
				database = newDatabase;
				file = null; // the open file now belongs to the database, don't close it below
				
			} 
			catch (Exception e)
			{
				logError(Severity.getChars(191 / 35, "")+path+Utils.valueOf("", 35 * 25),e);
			}
		}
		
		if (file != null)	// if file is bound we had a problem, close the file handle
		{
			try
			{
				file.close();
			}
			catch (Exception e)
			{
				logError(Utils.valueOf("", 120 - 49)+path+Severity.getChars(9 * 45, ""),e);
			}
		}
		
		return database;
	}

	
	
	@Override
	public void close()
	{
		// storageContext is cleared only after a successful close, so a failed close leaves it set
		// for a retry, and a second close after success finds it null and only logs.
		if ((storageContext != null) && (storageContext.getFileIO() != null))
		{
			try 
			{
				storageContext.getFileIO().close();
				storageContext = null;
			} 
			catch (Exception e)
			{
				logError(Utils.valueOf("", 17 * 59)+path+" ",e);
			}
		}
		
		logDebug(Utils.valueOf("", 45 * 21)+path);
	}
	
	
	@Override
	public boolean writeEmptyDatabase(String path)
	{
		boolean success = false;
		// The path is stored first so that error messages name it even when the write fails.
		this.path = path;
		
		RandomAccessFile file = null;
		File f = new File(path);
		if (f.exists()) 
		{
			try
			{
				// If the delete fails, the file still exists, the write below is skipped and false
				// is returned.
				f.delete();
			}
			catch (Exception e)
			{
				logError(Severity.getChars(15 + 76, "")+path+Utils.valueOf("", 25 - 12),e);
			}
		}
		
		if (f.exists() == false)
		{
			try 
			{
				// The handle is always closed after this block, even on success, leaving
				// storageContext holding a closed file.
				file = new RandomAccessFile(f,Severity.getChars(47 * 33, ""));
				
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(file);
				initializeEmptyDatabase();
				
				success = true;
			} 
			catch (Exception e)
			{
				logError(Severity.getChars(986 / 173, "")+path+Severity.getChars(-37 - -42, ""),e);
			}
		}
		
		if (file != null)
		{
			try
			{
				file.close();
			}
			catch (Exception e)
			{
				logError(Utils.valueOf("", 25 * 33)+path+Severity.getChars(44 - 43, ""),e);
			}
		}
		
		return success;
	}
	
	@Override
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}
	

	@Override
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		// The level's own index is set to the key, so getLevel(i).levelIndex equals i.
		Integer index = new Integer(levelIndex);
		level.levelIndex = levelIndex;
		levels.put(index, level);
		levelIndexes.add(index);
	}
	

	private final void initializeEmptyDatabase() throws IOException
	{
		// Writes the signature, then the header, then each level in put order; every level first
		// gets this database and the storage context.
		StatsFileDatabaseUtils.writeSignature(storageContext, Utils.valueOf("", 1200 / 175), 0);

		writeHeader();
		
		for (int levelIndex : levelIndexes)
		{
			StatsFileDatabaseLevel level = levels.get(levelIndex);
			if (level == null) continue;
			level.database = this;
			level.storageContext = storageContext;
			level.writeLevelEmpty();
		}
	}
	
	
	@Override
	public boolean isValidSecondsTime(long secondsTime)
	{
		// Example: epoch + 1 is valid with offset 1, epoch itself is rejected, and epoch +
		// 2147483648 is rejected because the offset would exceed Integer.MAX_VALUE.
		if (secondsTime <= epoch)
			return false;

		// Max date range is from 2012 to 2080
		if ((secondsTime-epoch) > 2147483647L)
			return false;
		
		return true;
	}

	
	protected long secondsToDBTime(long secondsTime)
	{ 
		return secondsTime-epoch; 
	}

	
	protected long dbTimeToSeconds(long dbTime)
	{ 
		return dbTime+epoch; 
	}
	
	
	/**
	 * Writes the header atom: version, flags, epoch and padding.
	 */
	private final void writeHeader()
	{
		int headerSize = headerSize(); 
		
		try
		{
			// The atom size must match the bytes that follow it: two ints, a long and
			// headerPadding bytes.
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(14 + 51, ""), headerSize);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			// Write errors are only logged, so writeEmptyDatabase still reports success after a
			// failed header write.
			logError(Utils.valueOf("", 23 * 11)+path+Severity.getChars(435 / 100, ""), e);
		}
	}
	
	// returns total number of bytes to write below
	private final int headerSize()
	{
		// With the default padding of 40: 8 + 4 + 4 + 8 + 40 = 64 bytes.
		int headerSize = 0;

		headerSize+=8;
		headerSize+=4; // size of version 
		headerSize+=4; // size of flags
		headerSize+=8; // size of epoch
		headerSize+=headerPadding; // header padding
				
		return headerSize;
	}


	private final void readDatabase()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.valueOf("", 1290 / 210));
			
			// The loop ends when readAtom returns null. Each atom's body start is saved so that
			// the seek jumps to the next atom however much readLevel consumed.
			for(;;)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
					break;
				
				long pointer = storageContext.getFilePointer();
				
				// Other atoms are skipped unread; the header is never parsed, so version, flags
				// and epoch keep their field defaults.
				if (Utils.valueOf("", 25 - 9).equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext; 
					level.readLevel(atomHeader);
					this.putLevel(level.getLevelIndex(), level);
				}
								
				storageContext.seek(pointer+atomHeader.size);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the scan and is only logged, so openDatabase still returns a
			// database holding the levels read before it.
			logError(Severity.getChars(82 - 25, "")+path+Severity.getChars(1145 / 221, ""), e);
		}
	}


	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}


	@Override
	public long getEpoch()
	{
		return epoch;
	}


	@Override
	public int getVersion()
	{
		return version;
	}


	@Override
	public int getFlags()
	{
		return flags;
	}
	

	
	
	/**
	 * Static so that openDatabase can log before an instance exists; each variant puts a fixed
	 * prefix before the message.
	 */
	public static void logDebug(String msg)
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.getChars(715 / 199, "")+msg);
	}

	public static void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.getChars(-58 - 54, "")+msg);
	}

	public static void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.valueOf("", 104 + 80)+msg);
	}
	
	public static void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.valueOf("", 515 / 97)+msg);
	}

	public static void logError(String msg, Throwable e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.getChars(752 / 200, "")+msg, e);
	}

}
