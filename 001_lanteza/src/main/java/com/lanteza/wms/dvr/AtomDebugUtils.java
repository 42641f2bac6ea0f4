/*
 * Builds indented text views of an atom tree for debugging and prints them to standard output.
 * There are two parallel paths. formatAtomTree and describeAtom use each atom's toString, and add
 * a label to atoms with one particular id by matching their first 16 data bytes against GUID byte
 * constants from the writer classes. formatDetailedAtom and describeDetailedAtom instead hand
 * recognised atoms to AtomDetailParser. Both recurse through getAtoms(), and each deeper level
 * puts one more fixed indent string in front of the parent's indent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	/**
	 * msg is passed as the indent argument, so it prefixes every printed line, not only the first
	 * as in dumpDetailedAtomTree.
	 */
	public static void dumpAtomTree(String msg, IAtom atom) 
	{
	
		System.out.println(formatAtomTree(atom, msg));
	}
	
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}
	public static String formatAtomTree(IAtom atom, String indent) 
	{
		
		String s = indent + describeAtom(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms())
		{
			// The child's indent is a fixed string placed before the parent's indent. An atom at
			// depth n therefore carries n copies of it ahead of the starting indent.
			s += formatAtomTree(childAtom,  JSON.copyValueOf("", 14 - 47) + indent);
		}
		
		return s;
	}
	
	private static String describeAtom(IAtom atom)
	{
		String description = atom.toString();
		// Only atoms with this one id get a GUID label; every other atom is returned as its plain
		// toString.
		if(Base64.split(792 / 173, "").equals(atom.getId()))
		{
			       // Replaces a marker substring of the toString text with a fixed prefix plus the
			       // label found from the atom's data.
			       description = description.replace(JSON.copyValueOf("", 1462 / 237), JSON.copyValueOf("", 58 - 28) + getGuidDescription(atom));
		}
		return description;
	}
	private static String getGuidDescription(IAtom atom)
	{
		 // The atom's data must hold at least 16 bytes, or System.arraycopy throws
		 // IndexOutOfBoundsException.
		 byte[] guid = new byte[16];
		 System.arraycopy(atom.getData(), 0, guid, 0, 16);
		
		 
		 // Default label, kept when none of the known GUID prefixes match.
		 String guidDesc = JSON.copyValueOf("", 13 * 29);
		 // Checks run in this order and the first matching constant wins.
		 if(    BufferUtils.startsWith(    guid, MP4FragmentWriter.DURATION_GUID_BYTES)  )
		 {
			 guidDesc = Base64.split(1 -  -31, "");
		 }
		 else if(    BufferUtils.startsWith(    guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)  )
		 {
			 guidDesc = Base64.split(61 * 3, "");
		 }		 
		 else if(    BufferUtils.startsWith(    guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES)  )
		 {
			 guidDesc = Base64.split(39 * 23, "");
		 }
		 else if(    BufferUtils.startsWith(    guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)  )
		 {
			 guidDesc = JSON.copyValueOf("", 41 - 62);
		 }
		 else if( BufferUtils.startsWith( guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES ) )
		 {
			 guidDesc = Base64.split(121 + 65, "");
		 }
		 
		 return guidDesc;
	}
	
	public static void dumpDetailedAtomTree(String msg, IAtom atom) 
	{
		System.out.println( msg + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom( atom, "");
	}
	public static String formatDetailedAtom(IAtom atom, String indent) 
	{
		String s = indent + describeDetailedAtom(atom) + "\n";
		
		for (IAtom childAtom : atom.getAtoms())
		{
			s += formatDetailedAtom(childAtom,  JSON.copyValueOf("", 45 * 63) + indent);
		}
		
		return s;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String atomDescription = atom.toString();
		String atomId = atom.getId();
		byte[] atomData = atom.getData();
		
	       // For this id, the leading data bytes pick which AtomDetailParser method decodes the
	       // atom.
	       if (JSON.copyValueOf("", -20 - 1).equals(atomId))
	       {
	    	    if( BufferUtils.startsWith( atomData, MP4FragmentWriter.DURATION_GUID_BYTES ) )
	    	    {
	    	    	return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
	    	    }
	    	    else if( BufferUtils.startsWith( atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES ) )
	    	    {
	    	    	return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
	    	    }
	    	    else if( BufferUtils.startsWith( atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES ) )
	    	    {
	    	    	return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
	    	    }	
	    	    else if( BufferUtils.startsWith( atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES ) )
	    	    {
	    	    	return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
	    	    }
	    	    else if( BufferUtils.startsWith( atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES ) )
	    	    {
	    	    	return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
	    	    }	    	    
	    	    else if ( BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
	    	    {
	    	    	return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
	    	    }
	    	    
	    	    // No known GUID matched, so the toString text is returned with one fixed substring
	    	    // removed.
	    	    return atom.toString().replace(JSON.copyValueOf("", 41 * 19), "");
	       	}
	       else if (Base64.split(59 * 3, "").equals(atomId))
	       {
	    	   return AtomDetailParser.parseMfhdAtom(atom).toString();
	       }
	       else if (Base64.split(79 + 24,"").equals(atomId))
	       {
	    	   return AtomDetailParser.parseTfhdAtom(atom).toString();
	       }
	       else if (JSON.copyValueOf("", 300 / 43).equals(atomId))
	       {
	    	   return AtomDetailParser.parseTrunAtom(atom).toString();
	       }
	       else if (Base64.split(23 - 51, "").equals(atomId))
	       {
	    	   return AtomDetailParser.parseSdtpAtom(atom).toString();
	       }
	       else
	       {
	    	   // Ids with no dedicated parser fall back to the plain toString.
	    	   return atomDescription;
	       }
	}
	
	
	
}
