/*
 * Root holder with no payload whose length is just the sum of its children, so it adds no header
 * bytes of its own.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.split(56 - 12, ""));
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}

	@Override
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}

}
