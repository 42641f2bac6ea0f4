/*
 * Base node for a tree of boxes, each with a four-character id, an optional payload byte array and
 * an ordered list of child boxes. Lookups and removals scan the children in insertion order and
 * act only on the first box whose id matches, and the prefix variants also require the payload to
 * start with the given bytes. getChildrenAtomLength sums each child's own getAtomLength, so
 * container subclasses can report their size from their children.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	private byte data[] = null;
	/**
	 * getAtoms hands out this list itself, so a caller that edits it changes the tree.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();

	public AtomBase(String id)
	{
		atomId = id;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public int getDataLen()
	{
		// A null payload counts as length 0.
		return data == null ? 0 : data.length;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	/**
	 * For example, children of length 16 and 24 give 40; with no children the result is 0.
	 */
	public int getChildrenAtomLength()
	{
		int length = 0;
		Iterator<IAtom> childrenIter = children.iterator();
		while (childrenIter.hasNext())
		{
			IAtom child = childrenIter.next();
			length += child.getAtomLength();
		}
		return length;
	}

	public List<IAtom> getAtoms()
	{
		return children;
	}

	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}

	/**
	 * Returns the first child with an equal id, or null; id must be non-null because equals is
	 * called on it.
	 */
	public IAtom getAtom(String id)
	{
		Iterator<IAtom> childrenIter = children.iterator();
		while (childrenIter.hasNext())
		{
			IAtom childAtom = childrenIter.next();
			if (id.equals(childAtom.getId()))
			{
				return childAtom;
			}
		}
		return null;
	}

	public IAtom getAtom(String id, byte[] prefixMatch)
	{
		// A null prefix returns null even when a child's id matches, while an empty prefix falls
		// back to matching by id alone.
		if (prefixMatch == null)
			return null;

		int prefixLen = prefixMatch.length;
		if (prefixLen == 0)
			return getAtom(id);

		Iterator<IAtom> childrenIter = children.iterator();
		while (childrenIter.hasNext())
		{
			IAtom childAtom = childrenIter.next();
			if (id.equals(childAtom.getId()))
			{
				// The length check keeps startsWith from comparing against a payload shorter than
				// the prefix.
				if (prefixLen <= childAtom.getDataLen())
				{
					if (BufferUtils.startsWith(childAtom.getData(), prefixMatch))
					{
						return childAtom;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only the first matching child is removed, and an id with no match leaves the list unchanged.
	 */
	public void removeAtom(String id)
	{
		int foundIndex = -1;
		for (int i = 0; i < children.size(); i++)
		{
			IAtom childAtom = children.get(i);
			if (id.equals(childAtom.getId()))
			{
				foundIndex = i;
				break;
			}
		}

		if (foundIndex != -1)
			children.remove(foundIndex);
	}

	public void removeAtom(String id, byte[] prefixMatch)
	{
		// A null prefix removes nothing, and an empty prefix removes the first child with that id.
		if (prefixMatch == null)
			return;

		int prefixLen = prefixMatch.length;
		if (prefixLen == 0)
		{
			removeAtom(id);
			return;
		}

		int foundIndex = -1;

		for (int i = 0; i < children.size(); i++)
		{
			IAtom childAtom = children.get(i);
			if (id.equals(childAtom.getId()))
			{
				if (prefixLen <= childAtom.getDataLen())
				{
					if (BufferUtils.startsWith(childAtom.getData(), prefixMatch))
					{
						foundIndex = i;
						break;
					}
				}
			}
		}

		if (foundIndex != -1)
			children.remove(foundIndex);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.copyValueOf("", 318 / 97), getId(), getDataLen(), getDebugAtomBytes(data));
	}

	/**
	 * Shows at most the first 16 bytes, with newlines removed so the atom prints on one line.
	 */
	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";

		int len = Math.min(data.length, 16);
		return DebugUtils.formatBytes(data, 0, len).replaceAll("\n", "");
	}

}
