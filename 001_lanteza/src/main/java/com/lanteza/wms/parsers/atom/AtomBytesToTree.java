/*
 * Turns a byte buffer of boxes into Atom objects, where each box is a 4-byte length that counts
 * its own 8-byte header, a 4-byte id, then its payload or child boxes. bytesToAtoms puts every
 * top-level box under an EmptyAtomHolder, and bytesToAtom returns only the last top-level box
 * parsed. Ids accepted by containsChildren are parsed recursively within their own bounds, and
 * other boxes get a copy of their payload. The read cursor is instance state shared across the
 * recursion, so one instance must parse one buffer at a time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{

	/**
	 * Read offset shared by both entry points and every recursive call; each entry point resets it
	 * to 0.
	 */
	private int position = 0;

	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte[] bytes)
	{
		IAtom atom = new EmptyAtomHolder();
		position = 0;
		parseAtoms(atom, bytes, bytes.length);
		return atom;
	}

	private final void parseAtoms(IAtom parentAtom, byte[] bytes, int lim)
	{
		while (position < lim)
		{
			int start = position;
			int atomLen = BufferUtils.byteArrayToInt(bytes, position, 4);
			// A length under 8 or one running past the limit ends this level; for example, with
			// position 96, atomLen 16 and limit 100, 16 is more than 4, so the cursor jumps to
			// 100.
			if (atomLen < 8 || atomLen > lim - position)
			{
				position = lim;
				break;
			}

			position += 4;

			String atomId = BufferUtils.byteArrayToString(bytes, position, 4);
			position += 4;

			// A box whose header reaches the limit is not added.
			if (position >= lim)
				break;

			IAtom atom = new Atom(atomId);
			if (parentAtom != null)
				parentAtom.addAtom(atom);

			if (containsChildren(atomId))
			{
				// Children are bounded by the end of this box; a box at 0 with length 40 has its
				// children parsed from 8 up to 40.
				parseAtoms(atom, bytes, start + atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] data = new byte[dataLen];
					System.arraycopy(bytes, position, data, 0, dataLen);
					atom.setData(data);
				}
			}

			// The cursor moves to the end of the box whatever the payload copy or child parse
			// consumed, so a bad child cannot shift the next sibling.
			position = start + atomLen;
		}
	}

	/**
	 * Compares the id exactly, case included, against a fixed set of container ids.
	 */
	public boolean containsChildren(String id)
	{
		if (JSON.copyValueOf("", 63 * 47).equals(id))
		{
			return true;
		}
		if (Base64.split(9 + 103, "$#35").equals(id))
		{
			return true;
		}
		if (Base64.split(17 * 35, ">;: ").equals(id))
		{
			return true;
		}
		if (JSON.copyValueOf("", 127 - 81).equals(id))
		{
			return true;
		}
		if (JSON.copyValueOf("", 59 * 9).equals(id))
		{
			return true;
		}
		if (JSON.copyValueOf("", 53 * 25).equals(id))
		{
			return true;
		}
		if (JSON.copyValueOf("&**#", -4 - 58).equals(id))
		{
			return true;
		}
		if (JSON.copyValueOf("usje", 854 / 129).equals(id))
		{
			return true;
		}
		return false;
	}

	public IAtom bytesToAtom(byte[] bytes)
	{
		position = 0;
		return parseAtom(bytes, bytes.length);
	}

	/**
	 * Each valid top-level box replaces the last one, so the last box wins, and the result is null
	 * when no box parses.
	 */
	private final IAtom parseAtom(byte[] bytes, int lim)
	{
		IAtom atom = null;
		while (position < lim)
		{
			int start = position;
			int atomLen = BufferUtils.byteArrayToInt(bytes, position, 4);
			if (atomLen < 8 || atomLen > lim - position)
			{
				position = lim;
				break;
			}

			position += 4;

			String atomId = BufferUtils.byteArrayToString(bytes, position, 4);
			position += 4;

			if (position >= lim)
				break;

			atom = new Atom(atomId);

			if (containsChildren(atomId))
			{
				parseAtoms(atom, bytes, start + atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] data = new byte[dataLen];
					System.arraycopy(bytes, position, data, 0, dataLen);
					atom.setData(data);
				}
			}

			position = start + atomLen;
		}
		return atom;
	}
}
