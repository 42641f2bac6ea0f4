/*
 * Holds one caption row as a fixed array of character cells with its own cursor column. Drawing
 * writes at the cursor and advances it; once the cursor reaches the end, later characters
 * overwrite the last cell. The hasCharacters flag is set on each draw, cleared by clear, and
 * recomputed after a backspace by scanning the cells.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

public class CEA608DisplayRow
{
	private int columnCount = 32;
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;

	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		this.currentColumn = 0;
		clear();
	}
	
	/**
	 * Replaces every cell but keeps the cursor column where it was.
	 */
	public void clear()
	{
		hasCharacters = false;
		characters = new CEA608Character[columnCount];
	}

	/**
	 * Returns the new cursor. A negative cursor sets and returns -1 without drawing. With 32
	 * columns, drawing at 31 leaves the cursor at 32, and the next draw steps back and overwrites
	 * cell 31.
	 */
	public int drawCharacter(Character c)
	{
		if (!canDrawCharacter())
		{
			currentColumn = -1;
			return currentColumn;
		}

		if (currentColumn == columnCount)
			currentColumn--;

		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();
		
		characters[currentColumn].drawCharacter(c);

		this.hasCharacters = true;
		
		currentColumn++;
		
		return currentColumn;
	}

	
	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int currentColumn)
	{
		this.currentColumn = currentColumn;
	}
	
	/**
	 * Moving right in a row that already holds text fills the gap with spaces; moving from 2 to 5
	 * draws three spaces. Moving left, or any move in an empty row, only sets the cursor. Either
	 * way the result is capped at the last column.
	 */
	public void moveCursor(int moveToColumn)
	{
		if (hasCharacters && moveToColumn > currentColumn)
		{
			for(int i=currentColumn;i<moveToColumn;i++)
			{
				if (i < columnCount)
					drawCharacter(' ');
			}
		}
		else
			currentColumn = moveToColumn;

		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}
	

	private final boolean canDrawCharacter()
	{
		if (characters == null)
			return false;
		
		if (currentColumn < 0)
		{
			System.out.println(JSON.copyValueOf("", 49 + 98) + currentColumn);
			return false;
		}
		
		return true;
	}

	@Override
	public String toString()
	{
		String s = "";
		
		for(CEA608Character c : characters)
		{
			if (c == null)
				s += "";
			else
				s += c.getCharacter();
		}
		
		return s;
	}
	
	public String getCaption()
	{
		String s = "";
		
		for(CEA608Character c : characters)
		{
			if (c != null)
				s += c.getCharacter();
		}

		return s;
	}

	public CEA608Character getCharacter(int col)
	{
		CEA608Character c = null;
		try
		{
			c = characters[col];
		}
		catch (Exception e)
		{
			c = null;
		}
		
		return c;
	}

	/**
	 * At column 0 nothing changes. Otherwise it clears the cell left of the cursor and moves onto
	 * it.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;
		
		currentColumn--;
		characters[currentColumn] = null;
		this.hasCharacters = containsCharacters();
		return currentColumn;
	}

	private final boolean containsCharacters()
	{
		for(CEA608Character c : characters)
		{
			if (c != null)
				return true;
		}
		return false;
	}
	
	public boolean hasCharacters()
	{
		return hasCharacters;
	}
}
