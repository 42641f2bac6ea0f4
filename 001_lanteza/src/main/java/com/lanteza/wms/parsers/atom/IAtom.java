package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * One box of an ISO base media file (ISO/IEC 14496-12): its type, its data and its child boxes
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * Size of the whole box: header, data and children
	 */
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] prefixMatch);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] prefixMatch);
}
