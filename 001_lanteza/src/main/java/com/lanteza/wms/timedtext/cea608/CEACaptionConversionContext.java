package com.lanteza.wms.timedtext.cea608;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings of a virtual host for converting text to CEA-608 captions: the characters to replace, with their replacements
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new ConcurrentHashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
