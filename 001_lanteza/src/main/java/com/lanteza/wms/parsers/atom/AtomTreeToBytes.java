/*
 * Serializes a box tree into one byte array sized by the root's getAtomLength: each box is written
 * as a length field, a 4 byte type, its data, and then its children depth first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes a box tree back to bytes; the boxes under an EmptyAtomHolder are written one after the other
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		if (atom instanceof EmptyAtomHolder)
			writeChildren(atom, bytes, 0);
		else
			writeAtom(atom, bytes, 0);
		return bytes;
	}

	private int writeChildren(IAtom atom, byte[] bytes, int pos)
	{
		for (IAtom child : atom.getAtoms())
			pos = writeAtom(child, bytes, pos);
		return pos;
	}

	private int writeAtom(IAtom atom, byte[] bytes, int pos)
	{
		BufferUtils.intToByteArray(atom.getAtomLength(), bytes, pos, 4);
		byte[] id = atom.getId().getBytes();
		// A type shorter than four bytes leaves the rest of its field zero, and a longer one is
		// cut to four bytes.
		System.arraycopy(id, 0, bytes, pos + 4, Math.min(4, id.length));
		pos += Atom.ATOMHEADERSIZE;
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, bytes, pos, atom.getDataLen());
			pos += atom.getDataLen();
		}
		return writeChildren(atom, bytes, pos);
	}
}
