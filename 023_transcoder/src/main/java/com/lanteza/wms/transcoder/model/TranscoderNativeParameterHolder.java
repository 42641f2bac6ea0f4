/*
 * Adds a setting's variable name, group, description and native type to the value fields it
 * inherits, and converts between those fields and text. dataTypeToString and valueToString render
 * the type and the current value. toParamValue parses text into a new value that carries this
 * setting's index, type and array length. A parse failure is logged with the group and variable
 * name and gives null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Locale;

// The description of one native setting (from the parameter tables of TranscoderNativeParameterInfo);
// it turns a setting's text from a template into the value handed to the native transcoder.
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Any type other than the four known ones renders as "unknown". An array gets its length
	 * appended, e.g. a double with dataArrLength 3 gives "double[3]".
	 */
	public String dataTypeToString()
	{
		String ret = "unknown";
		switch (dataType)
		{
			case DATATYPE_INTEGER:
				ret = "integer";
				break;
			case DATATYPE_DOUBLE:
				ret = "double";
				break;
			case DATATYPE_STRING:
				ret = "string";
				break;
			case DATATYPE_BOOLEAN:
				ret = "boolean";
				break;
		}
		if (dataArrLength > 0)
			ret += "[" + dataArrLength + "]";
		return ret;
	}

	/**
	 * Strings come back as stored, or "" if null. Numbers are joined by commas with no spaces, and
	 * booleans print as true for nonzero and false for zero, e.g. boolean longValues {1, 0} gives
	 * "true,false". A null array gives "".
	 */
	public String valueToString()
	{
		StringBuffer ret = new StringBuffer();
		int count = dataType == DATATYPE_DOUBLE ? (doubleValues == null ? 0 : doubleValues.length) : (longValues == null ? 0 : longValues.length);
		if (dataType == DATATYPE_STRING)
			return stringValue == null ? "" : stringValue;
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				ret.append(",");
			if (dataType == DATATYPE_DOUBLE)
				ret.append(doubleValues[i]);
			else if (dataType == DATATYPE_BOOLEAN)
				ret.append(longValues[i] != 0);
			else
				ret.append(longValues[i]);
		}
		return ret.toString();
	}

	// the value of this setting given as text (numbers of an array setting split by commas); null if it isn't one
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue ret = new TranscoderNativeParameterValue();
		ret.settingIndex = settingIndex;
		ret.dataType = dataType;
		ret.dataArrLength = dataArrLength;
		try
		{
			// Null is read as empty text and outer blanks are dropped. A string setting keeps the
			// trimmed text, while empty text for a number fails to parse.
			String str = valueStr == null ? "" : valueStr.trim();
			if (dataType == DATATYPE_STRING)
			{
				ret.stringValue = str;
				return ret;
			}

			// A scalar setting parses the whole text as one value, so "1,2" fails for a scalar
			// integer. An array setting needs exactly dataArrLength parts, so "1,2" for length 3
			// is rejected.
			String[] parts = dataArrLength > 0 ? str.split(",") : new String[] {str};
			if (dataArrLength > 0 && parts.length != dataArrLength)
				throw new NumberFormatException("expected " + dataArrLength + " values");

			if (dataType == DATATYPE_DOUBLE)
				ret.doubleValues = new double[parts.length];
			else
				ret.longValues = new long[parts.length];

			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				switch (dataType)
				{
					case DATATYPE_INTEGER:
						// Long.decode also reads hex and octal forms: "0x1F" gives 31 and "010"
						// gives 8.
						ret.longValues[i] = Long.decode(part).longValue();
						break;
					case DATATYPE_DOUBLE:
						ret.doubleValues[i] = Double.parseDouble(part);
						break;
					case DATATYPE_BOOLEAN:
						// Accepts true, false, 1 or 0 in any case; any other text is rejected.
						String lower = part.toLowerCase(Locale.ENGLISH);
						if (lower.equals("true") || lower.equals("1"))
							ret.longValues[i] = 1;
						else if (lower.equals("false") || lower.equals("0"))
							ret.longValues[i] = 0;
						else
							throw new NumberFormatException(part);
						break;
					default:
						// A type with no parser returns null without logging a warning.
						return null;
				}
			}
		}
		catch (Exception e)
		{
			// The warning shows the text as it was given, before trimming.
			WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn("TranscoderNativeParameterHolder.toParamValue[" + groupName + "/" + variableName + "]: not a " + dataTypeToString() + ": " + valueStr);
			return null;
		}
		return ret;
	}
}
