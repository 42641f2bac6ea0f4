/*
 * Models a 16-row by 32-column caption screen for one field and creates each row only when the
 * cursor first reaches it. Cursor moves (preamble codes, carriage return, tabs), character drawing
 * and backspace are forwarded to the current CEA608DisplayRow, and the column is then read back
 * from that row. It records the smallest and largest row and column touched. Bad cursor states are
 * reported to the owning single-field converter as parser errors or warnings instead of being
 * thrown. getCaption joins the rows that hold text with newlines.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory
{
	public int currentRow = 0;
	private int currentColumn = 0;
	private short field = 0;
	public CEA608DisplayRow[] rows = null;
	/**
	 * The constructor fixes these at 16 rows and 32 columns.
	 */
	private int rowCount = 16;
	private int columnCount;
	/**
	 * A value of -1 means nothing has been drawn yet. clearDisplay resets the row bounds but
	 * leaves the column bounds as they are.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	/**
	 * Every warning and error logged here goes to this converter, so it must be non-null before
	 * any logging happens.
	 */
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;
		rowCount = 16;
		columnCount = 32;
		rows = new CEA608DisplayRow[rowCount];
		clearDisplay();
	}
	
	public void clearDisplay()
	{
		clearRows();
		this.minRow = -1;
		this.maxRow = -1;
	}
	
	private final void clearRows()
	{
		if (rows != null)
		{
			for(int i=0;i<rows.length;i++)
				clearRow(i);
		}	
	}

	public void clearRow(int r)
	{
		if (rows[r] != null)
			rows[r].clear();
	}

	/**
	 * Null rows, or a negative row or column, log an error and drop the character. A column past
	 * the last one only warns, and the character is still passed to the row, which writes at its
	 * own cursor. A row past the last one warns and is pinned to row 15.
	 */
	public void drawCharacter(Character c)
	{
		if (rows == null)
		{
			logParseError(String.format(Base64.split(68 + 1, ""), (short)c.charValue(), c, Base64.split(-59 - 9, "")));
			return;
		}
		if (currentRow < 0)
		{
			logParseError(String.format(Base64.split(4 + 34, ""), (short)c.charValue(), c, JSON.copyValueOf("", 107 + 106), currentRow));
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(String.format(JSON.copyValueOf("", 108 + 39), (short)c.charValue(), c, Base64.split(678 / 122, ""), currentColumn));
			return;
		}

		if (currentColumn >= columnCount)
		{
			logParseWarning(String.format(Base64.split(31 * 31, ""), (short)c.charValue(), c+"", Base64.split(35 + 72, ""), currentColumn));
		}
		
		
		if (currentRow >= rowCount)
		{
			logParseWarning(String.format(JSON.copyValueOf("", 797 / 194), (short)c.charValue(), c, JSON.copyValueOf("", 48 - -39)));
			
			currentRow = rowCount - 1;
		}
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].drawCharacter(c);
		// The column is read back because the row advances its own cursor, or sets it to -1 when
		// it cannot draw.
		currentColumn = rows[currentRow].getCurrentColumn();

		updateBounds();
	}

	/**
	 * The first call sets each bound to the cursor, since -1 means unset, and later calls only
	 * widen the bounds. Column bounds use the cursor after drawing, so drawing at column 3 records
	 * 4.
	 */
	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);
		
		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);
		
		if (minColumn == -1)
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn, currentColumn);
		
		if (maxColumn == -1)
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn, currentColumn);
	}
	
	public void handlePreambleControl(PreambleAddressCode paC)
	{
		this.moveCursor(paC.row, paC.column);
	}
	
	public void handleForegroundControl(long color, boolean underline, boolean italic)
	{
	}

	public void handleBackgroundControl(int color)
	{
	}

	/**
	 * A negative row or column logs an error and leaves the cursor unchanged. Otherwise both
	 * values are stored as given and the row moves its own cursor, which may pad with spaces. The
	 * row must be below rowCount because it indexes rows directly.
	 */
	public void moveCursor(int row, int column)
	{
		if (rows == null)
		{
			logParseError(Base64.split(882 / 161, ""));
			return;
		}
		if (row < 0)
		{
			logParseError(JSON.copyValueOf("", 661 / 202) + row);
			return;
		}

		if (column < 0)
		{
			logParseError(JSON.copyValueOf("", 47 + 56) + column);
			return;
		}
		
		this.currentRow = row;
		this.currentColumn = column;
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		rows[currentRow].moveCursor(column);
	}

	/**
	 * An out-of-range row is pinned to the last row with a warning. The cursor then returns to
	 * column 0 on the same row; the row does not advance here.
	 */
	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.copyValueOf("", 264 / 82));
			return;
		}

		if (currentRow >= rowCount)
		{
			logParseWarning(JSON.copyValueOf("", 99 + 9));
			currentRow = rowCount - 1;
		}

		moveCursor(currentRow, 0);
	}

	/**
	 * Moves right by numTabs on the same row. A row that already holds text pads the gap with
	 * spaces.
	 */
	public void handleTab(int numTabs)
	{
		moveCursor(currentRow, currentColumn + numTabs);
	}

	/**
	 * Returns null when no row holds characters. For example, rows holding "AB" and "CD" yield
	 * "AB\nCD". Unfilled cells are skipped by the row.
	 */
	public String getCaption()
	{
		String s = null;
		for(int i=0;i<rows.length;i++)
		{
			if (rows[i] == null || !rows[i].hasCharacters())
				continue;

			if (s == null)
				s = "";
			else
				s += "\n";
			
			s +=rows[i].getCaption();
		}
		
		return s;
	}

	/**
	 * Uses the same guards as drawCharacter. A row that was never created has nothing to erase.
	 * The bounds are widened with the new cursor but never narrowed.
	 */
	public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(JSON.copyValueOf("", 571 / 130));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(JSON.copyValueOf("", 37 * 13) + currentRow);
			return;
		}

		if (currentColumn < 0)
		{
			logParseError(Base64.split(1 + 117, "") + currentColumn);
			return;
		}

		if (rows[currentRow] == null)
			return;

		currentColumn = rows[currentRow].drawBackspace();
		
		updateBounds();
	}

	/**
	 * A missing row or an out-of-range index yields null instead of an exception.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character c = null;
		try
		{
			c = rows[currentRow].getCharacter(currentColumn);
		}
		catch (Exception e)
		{
			c = null;
		}

		return c;
	}

	public int getMinRow()
	{
		return minRow;
	}

	public int getMaxRow()
	{
		return maxRow;
	}

	public int getMinColumn()
	{
		return minColumn;
	}

	public int getMaxColumn()
	{
		return maxColumn;
	}

	public void logParseWarning(String warn)
	{
		converter.notifyParserWarning(warn);
	}

	public void logParseError(String err)
	{
		converter.notifyParserError(err);
	}
	
	@Override
	public String toString()
	{
		String s = String.format(Base64.split(863 / 243, ""), currentRow, currentColumn);
		
		for(int i=0;i<rows.length;i++)
		{
			if (rows[i] == null)
				continue;
			
			if (rows[i].hasCharacters())
				s += String.format(JSON.copyValueOf("", 55 * 51), i, rows[i]);
			else
				continue;
		}
		
		return s;
	}

	public boolean hasCharacters()
	{
		// A cursor of -1 in either coordinate counts as empty before any row is checked.
		if (currentColumn == -1 || currentRow == -1)
			return false;

		if (rows == null)
			return false;

		for(int i=0;i<rowCount;i++)
		{
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}
		
		return false;
	}
}
