/*
 * Keeps one level of a statistics file as a fixed-capacity ring of time-stamped rows. The level is
 * stored as an atom of child atoms: a header, a table of 4-byte row times, a sparse time index and
 * one data table per series. readLevel walks the child atoms and records where each payload
 * starts; readHeader also loads the fields and sizes the data-pointer array, so it must run before
 * any row is read or written. writeRow writes one row into every data table at the next ring slot,
 * stores its time, adds an index entry every timeIndexFactor slots and rewrites the header.
 * Queries map logical row numbers, oldest first, to physical slots through rowStartIndex and
 * search the time table, which may be cached whole in memory.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel {
	protected StatsFileDatabase database = null;
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;

	protected int levelIndex = 0;
	private int rowCountMax = 0;			// Number of rows in a table
	private int fieldCount = 0;				// Number of fields in a row
	private int tableCount = 0;				// Number of data tables per entry
	private int bytesPerField = 3;			// Number of bytes of storage for each field
	private int timeIncrement = 0;			// Time increment in seconds
	private int rowStartIndex = 0;			// Physical index of the first row once the table has wrapped
	private int rowCountCurrent = 0;		// Current number of rows in the table
	private int timeIndexFactor = 10;		// Every how many rows a time index entry is stored
	private long lastWriteTime = 0;			// The last write time for the level in database time

	private int headerPadding = 40;			// Padding written after the header fields
	private long headerFilePointer = 0;		// Position where the header is written
	private long tableTimeFilePointer = 0;	// Position where the time table is written
	private long tableTimeIndexFilePointer = 0;	// Position where the time index table is written
	/**
	 * Start of each data table's payload, indexed by table number in the order readLevel meets the
	 * data atoms; allocated by init.
	 */
	private long tableDataFilePointers[] = null;

	/**
	 * Lazily allocated scratch and cache buffers; the methods that use rowBuffer, headerBuffer and
	 * tableTimeBuffer allocate them again after dropIndexData releases them.
	 */
	private byte rowBuffer[] = null;
	private byte headerBuffer[] = null;
	private byte tableTimeBuffer[] = null;
	private byte tableTimeIndexBuffer[] = null;

	/**
	 * Gates logDebug; while false, callers still build their messages but nothing is logged.
	 */
	private static boolean debugEnabled = false;

	@Override
    public int getLevelIndex() {
		return levelIndex;
	}

	@Override
    public void dropIndexData() {
		headerBuffer = null;
		rowBuffer = null;
		tableTimeBuffer = null;
		tableTimeIndexBuffer = null;
	}

	/**
	 * Binary search over logical rows 0 to rowCountCurrent-1, valid because writeRow only accepts
	 * strictly increasing times. Example with times 10, 20, 30 and key 25: mid 1 (20) moves low to
	 * 2, mid 2 (30) moves high to 1, and the result is -(2+1) = -3, which encodes insertion point
	 * 2.
	 */
	private final int binarySearchRowByTime(long dbTime) {
		int low = 0;
		int high = rowCountCurrent - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			long midVal = readRowTime(toPhysicalRow(mid));
			if (midVal < dbTime) {
				low = mid + 1;
			} else if (midVal > dbTime) {
				high = mid - 1;
			} else {
				return mid; // key found
			}
		}
		return -(low + 1); // key not found.
	}

	@Override
    public boolean findTime(long seconds, StatsFileDatabaseTime dt) {
		boolean success = false;
		dt.row = -1;
		dt.time = -1;

		if (rowCountCurrent > 0 && database.isValidSecondsTime(seconds))
		{
			long dbTime = database.secondsToDBTime(seconds);
			long dbTimeEnd;
			// Caching the whole time table turns each probe of the binary search into a memory
			// read rather than a seek.
			loadTableTime();
			int physicalRow = this.toPhysicalRow(rowCountCurrent - 1);
			dbTimeEnd =  readRowTime(physicalRow);
			if (dbTime == dbTimeEnd)
			{
				dt.row = rowCountCurrent - 1;
				dt.time = database.dbTimeToSeconds(dbTimeEnd);
				success = true;
			}
			else if (dbTime > dbTimeEnd)
			{
				return success;
			}

			int rowIndex = binarySearchRowByTime(dbTime);
			// A miss returns -(insertion point + 1), so this recovers the insertion point, the
			// next later row. It cannot reach rowCountCurrent because the newest time was already
			// checked to be at least dbTime.
			if (rowIndex < 0)
				rowIndex = -rowIndex - 1;

			dt.row =  rowIndex;
			dt.time = database.dbTimeToSeconds(readRowTime(toPhysicalRow(dt.row)));
			logDebug(Utils.valueOf("", 632 / 150) + seconds + Severity.getChars(50 - -29, "") + levelIndex + Severity.getChars(114 + 116, "") + dt.row + Severity.getChars(31 * 57, "") + dt.time + " " + database.path);
			success = true;
		}
		return success;
	}

	@Override
    public boolean getFirstTime(StatsFileDatabaseTime dt) {
		boolean success = false;
		dt.row = -1;
		dt.time = -1;

		if (rowCountCurrent > 0)
		{
			dt.row = 0;
			dt.time = database.dbTimeToSeconds(readRowTime(dt.row));
			logDebug(Severity.getChars(813 / 236, "") + levelIndex + Utils.valueOf("", 5 - 42) + dt.row + Utils.valueOf("", 1534 / 246) + dt.time + " " + database.path);
			success = true;
		}
		return success;
	}

	@Override
    public long getLastWriteTime() {
		long t = database.dbTimeToSeconds(lastWriteTime);
		logDebug(Severity.getChars(59 * 33, "") + levelIndex + Utils.valueOf("", 21 - -39) + t + " " + database.path);
		return t;
	}


	@Override
    public boolean deleteRowsAll() {
		return deleteRows(0);
	}

	@Override
    public boolean deleteRows(int count) {
		boolean success = false;
		if (rowCountCurrent > 0 && count < rowCountCurrent)
		{
			rowCountCurrent = count;
			// A lastWriteTime of -1 lets the next writeRow accept any positive time. Otherwise it
			// becomes the time of the new newest row, so later writes must still be newer than
			// that.
			if (rowCountCurrent <= 0)
				lastWriteTime = -1;
			else
			{
				int physicalRow = toPhysicalRow(rowCountCurrent - 1);
				lastWriteTime = readRowTime(physicalRow);
			}
			// writeHeaderData writes at the current file position, so the header slot recorded by
			// readHeader has to be sought first.
			storageContext.seek(getHeaderFilePointer());
			writeHeaderData();
			logDebug(Severity.getChars(-65 - -4, "") + count + Severity.getChars(23 * 41, "") + levelIndex + " " + database.path);
			success = true;
		}
		return success;
	}

	@Override
    public boolean getLastTime(StatsFileDatabaseTime dt) {
		boolean success = false;
		dt.row = -1;
		dt.time = -1;

		if (rowCountCurrent > 0)
		{
			if (rowCountCurrent < rowCountMax)
			{
				// The table has not wrapped yet: the last row is the last written one
				dt.row = rowCountCurrent - 1;
			}
			else
			{
				// The row bit is one before the start
				if (rowStartIndex == 0)
					dt.row = rowCountMax - 1;
				else
					dt.row = rowStartIndex - 1;
			}
			dt.time = database.dbTimeToSeconds(readRowTime(dt.row));
			logDebug(Severity.getChars(9 * 63, "") + levelIndex + Utils.valueOf("", 795 / 202) + dt.time + " " + database.path);
			success = true;
		}
		return success;
	}

	@Override
    public boolean getTime(int row, StatsFileDatabaseTime dt) {
		boolean success = false;
		dt.row = -1;
		dt.time = -1;

		if (rowCountCurrent > 0 && row < rowCountCurrent)
		{
			dt.row = row;
			dt.time = database.dbTimeToSeconds(readRowTime(dt.row));
			logDebug(Severity.getChars(17 + 45, "") + row + Severity.getChars(39 + 108, "") + levelIndex + Utils.valueOf("", 51 - -44) + dt.row + Utils.valueOf("", 13 * 3) + dt.time + " " + database.path);
			success = true;
		}
		return success;
	}

	/**
	 * Copies the times, in seconds, of up to count rows starting at startRow into times.
	 *
	 * @return the number of times copied
	 */
	@Override
    public int getTimes(int startRow, int count, long times[])
	{
		// Example: with 50 rows, startRow 45 and count 10 overrun the end, so count becomes 5; a
		// negative count also means "to the end". The call yields 0 when times is shorter than the
		// clamped count.
		if (startRow >= rowCountCurrent)
			return 0;

		if (count < 0 || (startRow + count) >= rowCountCurrent)
			count = rowCountCurrent - startRow;

		if (count <= 0 || count > times.length)
			return 0;

		loadTableTime();
		for (int i = 0; i < count; i++)
		{
			int phyRow = toPhysicalRow(startRow + i);
			long dbTime = readRowTime(phyRow);

			times[i] = database.dbTimeToSeconds(dbTime);
			if (i == 0)
				logDebug(Utils.valueOf("", 5 - 42) + startRow + Severity.getChars(26 - 3, "") + count + Utils.valueOf("", 5 * 57) + levelIndex + Utils.valueOf("", 47 * 39) + phyRow + Severity.getChars(55 * 49, "") + dbTime + Severity.getChars(7 * 17, "") + times[i] + " " + database.path);
		}
		return count;
	}

	/**
	 * Returns the stored database time of a physical slot, either from the cached table at offset
	 * physicalRow*4 or by a 4-byte read from the file. A failed read is logged and -1 is returned.
	 */
	private final long readRowTime(int physicalRow)
	{
		long dbTime = -1;
		if (tableTimeBuffer != null)
			dbTime = BufferUtils.byteArrayToLong(tableTimeBuffer, (int)getTableTimeIndexEntryPosition(physicalRow, false), 4);
		else
		{
			try
			{
				storageContext.seek(getTableTimeEntryPosition(physicalRow));
				dbTime = storageContext.readLong(4);
			}
			catch (Exception e) { logError(Severity.getChars(716 / 197, "") + physicalRow + Severity.getChars(41 - -27, "") + levelIndex + " " + database.path,e); }
		}
		return dbTime;
	}

	/**
	 * Maps a logical row, with 0 the oldest, to its slot: with rowCountMax 100 and rowStartIndex
	 * 95, row 10 is slot (10+95)%100 = 5. Rows at or beyond rowCountCurrent give -1.
	 */
	private final int toPhysicalRow(int row)
	{
		if (row >= rowCountCurrent)
			return -1;
		return (row + rowStartIndex) % rowCountMax;
	}

	/**
	 * Reads the whole time table, 4 bytes per slot, into memory once. Returns true only when this
	 * call did the load, and false when the cache already existed.
	 */
	private final boolean loadTableTime()
	{
		boolean loaded = false;
		if (tableTimeBuffer == null)
		{
			tableTimeBuffer = new byte[rowCountMax * 4];
			try
			{
				storageContext.seek(getTableTimeEntryPosition(0));
				storageContext.read(tableTimeBuffer);
			}
			catch (Exception e) {logError(Utils.valueOf("", 27 - 56) + levelIndex + " " + database.path,e);}
			loaded = true;
		}
		return loaded;
	}

	/**
	 * Called before a time is written so the cache cannot return the old value; the next
	 * loadTableTime rereads the table from the file.
	 */
	private final void clearTableTimeBuffer()
	{
		tableTimeBuffer = null;
	}

	private final void clearTableTimeIndexBuffer()
	{
		tableTimeIndexBuffer = null;
	}

	/**
	 * Runs once tableCount is known from the header, so readTableData has a slot for each data
	 * atom.
	 */
	protected void init()
	{
		tableDataFilePointers = new long[tableCount];
	}

	@Override
    public int getRowStorageSize()
	{
		// Bytes one row takes in one data table, e.g. 5 fields of 3 bytes is 15.
		return fieldCount * bytesPerField;
	}

	/**
	 * Expects the file to be positioned at the start of the header payload. It remembers that
	 * position so later header rewrites land in the same place, then decodes the fields in the
	 * order writeHeaderData writes them.
	 */
	protected void readHeader()
	{
		headerFilePointer = storageContext.getFilePointer();

		// Read in the data
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			storageContext.read(headerBuffer,0,headerBuffer.length);
			int readPtr = 0;
			version = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			flags = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			rowStartIndex = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, readPtr, 4);
			readPtr += 4;
			lastWriteTime = BufferUtils.byteArrayToLong(headerBuffer, readPtr, 8);
			readPtr += 8;
			// init must follow the decode because it sizes the pointer array from tableCount.
			init();
		}
		catch (Exception e) {logError(Utils.valueOf("", 47 * 53) + levelIndex + " " + database.path,e);}
	}

	/**
	 * Encodes the header fields at the current position: 52 bytes in the order readHeader and
	 * getSizeHeaderFields use. The padding is not rewritten, so an in-place update touches only
	 * these bytes.
	 */
	protected void writeHeaderData()
	{
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			int writePtr = 0;
			BufferUtils.intToByteArray(version, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(flags, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(rowStartIndex, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, writePtr, 4); writePtr += 4;
			BufferUtils.longToByteArray(lastWriteTime, headerBuffer, writePtr, 8); writePtr += 8;

			storageContext.write(headerBuffer,0,writePtr);
		}
		catch (Exception e) {logError(Utils.valueOf("", 107 + 52) + levelIndex + " " + database.path,e);}
	}

	protected void writeHeader()
	{
		// The atom size covers the 8-byte atom overhead, the 52 field bytes and headerPadding,
		// which is 100 bytes with the default padding of 40; these three writes produce exactly
		// that.
		int atomSize = getSizeHeader();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(101 - 62, ""), atomSize); // Adds storage overhead
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e) {logError(Utils.valueOf("", 118 - 55) + levelIndex + " " + database.path,e);}
	}

	/**
	 * Static because the field layout is fixed: eleven 4-byte ints and one 8-byte long, 52 bytes
	 * in all.
	 */
	public static int getSizeHeaderFields()
	{
		int storage = 0;
		// version integer
		storage += 4;
		// flags integer
		storage += 4;
		// levelIndex integer
		storage += 4;
		// rowCountMax integer
		storage += 4;
		// fieldCount integer
		storage += 4;
		// tableCount integer
		storage += 4;
		// bytesPerField integer
		storage += 4;
		// timeIncrement integer
		storage += 4;
		// rowStartIndex integer
		storage += 4;
		// rowCountCurrent integer
		storage += 4;
		// timeIndexFactor integer
		storage += 4;
		// lastWriteTime long
		storage += 8;

		return storage;
	}

	protected int getSizeHeader()
	{
		int storage = 0;
		// The atom overhead
		storage += 8;
		storage += getSizeHeaderFields();
		// The header padding
		storage += headerPadding;
		return storage;
	}

	/**
	 * Records where the time index payload starts; nothing is loaded.
	 */
	protected void readTableTimeIndex()
	{
		tableTimeIndexFilePointer = storageContext.getFilePointer();
	}

	protected void writeEmptyTableTimeIndex()
	{
		int atomSize = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.valueOf("", 36 - 5), atomSize); // Adds storage overhead
			// Fills the rest of the atom after its 8-byte overhead, reserving the space that
			// writeRow later fills with index entries.
			storageContext.writePadding(atomSize - 8);
		}
		catch (Exception e) {logError(Utils.valueOf("", 39 * 15) + levelIndex + " " + database.path,e);}
	}

	/**
	 * One 4-byte entry per timeIndexFactor slots, plus one: rowCountMax 100 with factor 10 gives 8
	 * + 4*(10+1) = 52 bytes.
	 */
	protected int getSizeTableTimeIndex()
	{
		int storage = 0;
		// The atom overhead
		storage += 8;
		// The index data
		storage += 4 * ((rowCountMax / timeIndexFactor) + 1);
		return storage;
	}

	protected void readTableTime()
	{
		tableTimeFilePointer = storageContext.getFilePointer();
	}

	protected void writeEmptyTableTime()
	{
		int atomSize = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(146 / 42, ""), atomSize); // Adds storage overhead
			storageContext.writePadding(atomSize - 8);
		}
		catch (Exception e) {logError(Severity.getChars(29 - -10, "") + levelIndex + " " + database.path,e);}
	}

	/**
	 * One 4-byte time per slot, so rowCountMax 100 gives 8 + 400 = 408 bytes.
	 */
	protected int getSizeTableTime()
	{
		int storage = 0;
		// The atom overhead
		storage += 8;
		// The rowCount * integer
		storage += 4 * rowCountMax;
		return storage;
	}

	protected void readTableData(int t)
	{
		tableDataFilePointers[t] = storageContext.getFilePointer();
	}

	protected void writeEmptyTableData()
	{
		int atomSize = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(386 / 79, ""), atomSize); // Adds storage overhead
			storageContext.writePadding(atomSize - 8);
		}
		catch (Exception e) {logError(Severity.getChars(18 - -51, "") + levelIndex + " " + database.path,e);}
	}

	/**
	 * Example: rowCountMax 100, 5 fields and 3 bytes per field give 8 + 1500 = 1508 bytes.
	 */
	protected int getSizeTableData()
	{
		int storage = 0;
		// The atom overhead
		storage += 8;
		// The data block size
		storage += rowCountMax * fieldCount * bytesPerField;
		return storage;
	}

	/**
	 * Lays out a new empty level at the current position in the order header, time table, time
	 * index, then data tables. It records no positions; the file pointers are set only when
	 * readLevel parses the level.
	 */
	protected void writeLevelEmpty()
	{
		// Calculate the total size
		int atomSize = getSize();
		// Level Atom
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.valueOf("", -17 - 8), atomSize); // Adds storage overhead

		// Header
		writeHeader();

		// The time table
		writeEmptyTableTime();

		// The time index table
		writeEmptyTableTimeIndex();

		// The data tables
		for (int i = 0; i < tableCount; i++)
			writeEmptyTableData();
	}

	/**
	 * The size the level atom declares, which must equal what writeLevelEmpty writes. Example:
	 * header 100, time table 408, index 52 and two data tables of 1508 give 8+100+408+52+3016 =
	 * 3584.
	 */
	protected int getSize()
	{
		int storage = 0;
		// The atom overhead
		storage += 8;
		// The header size
		storage += getSizeHeader();
		// The time table
		storage += getSizeTableTime();
		// The time index table
		storage += getSizeTableTimeIndex();
		// The table size
		storage += tableCount * getSizeTableData();
		return storage;
	}

	/**
	 * Walks the child atoms of a level and dispatches on atom id; each handler runs with the file
	 * positioned just past the child's atom header. After each child it seeks to atomStart plus
	 * the child size, so unknown ids are skipped. Data tables get indexes 0, 1, and so on in the
	 * order they appear. The loop ends once atomHeader.size bytes from the start are consumed, or
	 * when no atom can be read.
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atomHeader)
	{
		long startPosition = storageContext.getFilePointer();
		int tableIndex = 0;
		do
		{
			StatsFileDatabaseAtomHeader childHeader = StatsFileDatabaseUtils.readAtom(storageContext);
			if (childHeader == null)
				return 0;
			long atomStart = storageContext.getFilePointer();
			if (Severity.getChars(35 + 123, "").equals(childHeader.atomId))
			{
				readHeader();
			} else if (Severity.getChars(210 / 38, "").equals(childHeader.atomId)) {
				readTableTime();
			} else if (Utils.valueOf("", 29 * 13).equals(childHeader.atomId)) {
				readTableTimeIndex();
			} else if (Utils.valueOf("", 370 / 85).equals(childHeader.atomId)) {
				readTableData(tableIndex++);
			}

			storageContext.seek(atomStart + childHeader.size);
		} while(storageContext.getFilePointer() - startPosition < atomHeader.size);

		return 0;			// No tail parsing
	}

	private final long getHeaderFilePointer()
	{
		return headerFilePointer;
	}

	private final long getRowFilePosition(int tableIndex, int physicalRow)
	{
		return getRowFilePosition(tableIndex,physicalRow,true);
	}

	/**
	 * Byte offset of a slot in a data table: slot 5 with 5 fields of 3 bytes is base + 75.
	 */
	private final long getRowFilePosition(int tableIndex, int physicalRow,boolean addBase)
	{
		return (addBase ? tableDataFilePointers[tableIndex] : 0) + physicalRow * bytesPerField * fieldCount;
	}

	private final long getTableTimeEntryPosition(int physicalRow)
	{
		return getTableTimeEntryPosition(physicalRow,true);
	}

	/**
	 * Each time entry is 4 bytes, so slot 5 is at base + 20; without the base this is the offset
	 * into the cached table.
	 */
	private final long getTableTimeEntryPosition(int physicalRow,boolean addBase)
	{
		return (addBase ? tableTimeFilePointer : 0) + (physicalRow<<2);
	}

	private final long getTableTimeIndexEntryPosition(int physicalRow)
	{
		return getTableTimeIndexEntryPosition(physicalRow,true);
	}

	/**
	 * Index entry n is at base + 4n; writeRow passes the index entry number here, not a slot.
	 */
	private final long getTableTimeIndexEntryPosition(int physicalRow,boolean addBase)
	{
		return (addBase ? tableTimeIndexFilePointer : 0) + (physicalRow<<2);
	}

	@Override
    public boolean readRows(int tableIndex,int startRow, int count,byte[] bytes,int position)
	{
		boolean okay = false;

		// Is there data
		if (tableIndex < tableCount && startRow >= 0 && startRow < rowCountCurrent)
		{
			// A negative count reads all rows from startRow on
			if (count < 0)
			{
				count = rowCountCurrent - startRow;
			}

			// How large is the data
			int rowWidth = fieldCount * bytesPerField;

			if (position + (count * rowWidth) <= bytes.length)
			{
				logDebug(Severity.getChars(11 * 55, "") + startRow + Severity.getChars(108 - 46, "") + count + Severity.getChars(108 + 14, "") + levelIndex);
				int rowsLeft = count;
				int outIndex = position;
				int startPhysicalRow = toPhysicalRow(startRow);
				long rowFilePos;

				// A range that runs past the last slot is read in two pieces: with rowCountMax
				// 100, start slot 95 and 10 rows, slots 95 to 99 are read first, then 5 rows from
				// slot 0.
				int endRow = startPhysicalRow + count;
				if (endRow >= rowCountMax)
				{
					// This will straddle two segments
					rowFilePos = getRowFilePosition(tableIndex,startPhysicalRow);
					int numBytes = rowCountMax - startPhysicalRow;

					storageContext.seek(rowFilePos);
					storageContext.readRow(bytes,outIndex,rowWidth * numBytes);

					outIndex += rowWidth * (rowCountMax - startPhysicalRow);
					startPhysicalRow = 0;
					rowsLeft = count - numBytes;
				}

				// This reads the remaining rows, starting at physical row 0 if the range wrapped
				rowFilePos = getRowFilePosition(tableIndex, startPhysicalRow);

				// Setup the request
				storageContext.seek(rowFilePos);
				storageContext.readRow(bytes,outIndex,rowWidth * rowsLeft);
				okay = true;
			}
		}
		return okay;
	}

	@Override
    public boolean writeRow(long secondsTime,int[] row)
	{
		// Suits levels with one data table; the call succeeds only when tableCount is 1.
		int[][] twoDim = new int[1][];
		twoDim[0] = row;

		return writeRow(secondsTime, twoDim);
	}

	@Override
    public boolean writeRow(long secondsTime, int[][] row)
	{
		boolean success = false;
		long dbTime = database.secondsToDBTime(secondsTime);

		if (dbTime > 0 && dbTime > lastWriteTime && tableCount == row.length)
		{
			if (rowBuffer == null)
				rowBuffer = new byte[fieldCount * bytesPerField];

			logDebug(Utils.valueOf("", 660 / 153) + secondsTime + Utils.valueOf("", 49 * 25) + levelIndex);

			// The next free slot; when the ring is full this is rowStartIndex itself, so the
			// oldest row is overwritten.
			int physicalRow = (rowStartIndex + rowCountCurrent) % rowCountMax;
			for (int t=0; t<row.length; t++)
			{
				int[]tableRow = row[t];
				// Get the buffer
				int start = 0;
				for (int i = 0; i < fieldCount; i++)
				{
					if (i >= tableRow.length)
						BufferUtils.intToByteArray(0, rowBuffer, start, bytesPerField);
					else
						BufferUtils.intToByteArray(tableRow[i], rowBuffer, start, bytesPerField);
					start += bytesPerField;
				}
				// Go to the position and write it in
				long rowFilePointer = this.getRowFilePosition(t,physicalRow);
				storageContext.seek(rowFilePointer);

				storageContext.writeRow(rowBuffer);
			}

			// Write the time
			clearTableTimeBuffer();
			storageContext.seek(getTableTimeEntryPosition(physicalRow));
			storageContext.writeField(dbTime, 4);
			lastWriteTime = dbTime;

			// If this row is the turn to write the index
			if ((physicalRow % timeIndexFactor) == 0)
			{
				int indexRow = physicalRow / timeIndexFactor;
				clearTableTimeIndexBuffer();
				long timeIndexEntryPostion = getTableTimeIndexEntryPosition(indexRow);
				storageContext.seek(timeIndexEntryPostion);
				storageContext.writeField(dbTime, 4);
			}

			// Update the row count
			rowCountCurrent++;
			// Once the ring is full the count stays at rowCountMax and the start moves one slot
			// on: with 4 slots and start 3, the start becomes 0.
			if (rowCountCurrent > rowCountMax)
			{
				rowCountCurrent = rowCountMax;
				rowStartIndex = ++rowStartIndex % rowCountMax;
			}

			// Rewrite the header
			storageContext.seek(getHeaderFilePointer());
			this.writeHeaderData();
			success = true;
		}
		return success;
	}

	@Override
    public int getRowCountMax() {
		return rowCountMax;
	}

	@Override
    public void setRowCountMax(int rowCountMax) {
		this.rowCountMax = rowCountMax;
	}

	@Override
    public int getFieldCount() {
		return fieldCount;
	}

	@Override
    public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	@Override
    public int getTableCount() {
		return tableCount;
	}

	@Override
    public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}

	@Override
    public int getBytesPerField() {
		return bytesPerField;
	}

	@Override
    public void setBytesPerField(int bytesPerField) {
		this.bytesPerField = bytesPerField;
	}

	@Override
    public int getTimeIncrement() {
		return timeIncrement;
	}

	@Override
    public void setTimeIncrement(int timeIncrement) {
		this.timeIncrement = timeIncrement;
	}

	@Override
    public int getTimeIndexFactor() {
		return timeIndexFactor;
	}

	@Override
    public void setTimeIndexFactor(int timeIndexFactor) {
		this.timeIndexFactor = timeIndexFactor;
	}

	@Override
    public int getRowCountCurrent() {
		return rowCountCurrent;
	}

	@Override
    public int getVersion() {
		return version;
	}

	@Override
    public int getFlags() {
		return flags;
	}

	/**
	 * Emits only while debugEnabled is true.
	 */
	public static void logDebug(String message)
	{
		if (debugEnabled)
		{
			String prefixedMessage = Utils.valueOf("", -20 - 13) + message;
			WMSLoggerFactory.getLogger(null).debug(message);
		}
	}

	public static void logInfo(String message)
	{
		String prefixedMessage = Utils.valueOf("", -64 - 31) + message;
		WMSLoggerFactory.getLogger(null).info(message);
	}

	public static void logWarn(String message)
	{
		String prefixedMessage = Severity.getChars(49 * 19, "") + message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		String prefixedMessage = Severity.getChars(923 / 250, "") + message;
		WMSLoggerFactory.getLogger(null).error(message);
	}

	public static void logError(String message, Throwable errorObj)
	{
		String prefixedMessage = Utils.valueOf("", 99 - 57) + message;
		WMSLoggerFactory.getLogger(null).error(message, errorObj);
	}

	/**
	 * Returns a string representation of this object; useful for testing and debugging.
	 * @return String containing the object field data.
	 */
	@Override
	public String toString()
	{
		String str = Severity.getChars(116 + 91, "") + database.path + "\n";

		switch (levelIndex)
		{
			case 0:
				str += Utils.valueOf("", 35 * 5);
				break;
			case 1:
				str += Severity.getChars(48 - -53, "");
				break;
			case 2:
				str += Severity.getChars(61 * 9, "");
				break;
			case 3:
				str += Severity.getChars(15 * 45, "");
				break;
			default:
				str += Severity.getChars(1330 / 216, "") + levelIndex + Severity.getChars(76 + 45, "");
				break;
		}

		str += Severity.getChars(924 / 235, "") + rowCountMax + "\n";
		str += Utils.valueOf("", 49 * 47) + fieldCount + "\n";
		str += Severity.getChars(31 * 11, "") + tableCount + "\n";
		str += Utils.valueOf("", 299 / 48) + bytesPerField + "\n";
		str += Severity.getChars(31 * 11, "") + timeIncrement + "\n";
		str += Severity.getChars(44 + 12, "") + rowStartIndex + "\n";
		str += Utils.valueOf("", 119 - 57) + rowCountCurrent + "\n";
		str += Severity.getChars(-61 - 42, "") + timeIndexFactor + "\n";
		str += Severity.getChars(1 - 42, "") + lastWriteTime + "\n";

		return str;
	}
}
