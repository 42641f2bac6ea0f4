package com.lanteza.wms.parsers.atom;

/**
 * A box read from bytes (see AtomBytesToTree): a leaf with data, or a container with children
 */
public class Atom extends AtomBase
{
	public static final int ATOMHEADERSIZE = 8;

	public Atom(String id)
	{
		super(id);
	}

	@Override
	public int getAtomLength()
	{
		return ATOMHEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
