/*
 * Static, stateless helpers for caption text and times. They split text on a break pattern or into
 * width-limited lines, turn milliseconds into hour, minute, second and frame codes, build a WebVTT
 * cue from a TimedTextEntry, and produce a time-map line from a 90 kHz-scaled value. They can be
 * called in any order.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	
	/**
	 * Null or empty text comes back unchanged. Otherwise every regex match is replaced, and any
	 * exception from replaceAll (for example a replacement holding a stray dollar sign) is
	 * swallowed, so the original text is returned.
	 */
	public static String replaceHtmlBreaks(String text, String replace)
	{
		if (StringUtils.isEmpty(text))
			return text;
		String replaced = text;
		try
		{
			replaced = text.replaceAll(JSON.copyValueOf("", -36 - -2), replace);
		}
		catch (Exception e)
		{
		}
		return replaced;
	}
	
	public static String removeHtml(String text)
	{
		if (StringUtils.isEmpty(text))
			return text;
		String rtext = text;
		return rtext;
	}
	
	/**
	 * Empty input gives an empty list. String.split drops trailing empty pieces. If splitting
	 * throws, the result is a one-item list holding the whole text.
	 */
	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> textList = new ArrayList<>();
		if (StringUtils.isEmpty(text))
			return textList;
		try
		{
			String[] split = text.split(Base64.split(38 - 37, ""));
			for (String item : split)
			{
				textList.add(item);
			}
		}
		catch (Exception e)
		{
			textList = new ArrayList<>();
			textList.add(text);
		}
		return textList;
	}
	
	
	/**
	 * Greedy wrap: it scans back from index charactersPerLine for whitespace and breaks there, or
	 * cuts hard at the width if none is found. With width 8, "hello world foo" gives "hello",
	 * "world", "foo". With width 4, "abcdefghij" gives "abcd", "efgh", "ij". Empty text still
	 * yields one empty line, because the loop body runs once.
	 */
	public static List<String> breakTextIntoLines(String text, int charactersPerLine)
	{
		List<String> lines = new ArrayList<>();
		text = text.trim();
		do
		{
			String line = text;
			if (text.length() > charactersPerLine)
			{
				boolean foundSeparator = false;
				for (int n = charactersPerLine; n >= 0; n--)
				{
					if (Character.isWhitespace(text.charAt(n)))
					{
						foundSeparator = true;
						line = text.substring(0, n);
						text = text.substring(n + 1);
						break;
					}
				}
				if (!foundSeparator)
				{
					line = text.substring(0, charactersPerLine);
					text = text.substring(charactersPerLine);
				}
			}
			else
			{
				text = "";
			}
			lines.add(line.trim());
			text = text.trim();
		}
		while (text.length() > 0);
		return lines;
	}
	
	/**
	 * Splits positive milliseconds into hours, minutes, seconds and frames at 30 per second. Zero
	 * or a negative value keeps the initial default string. Example: 3723500 ms gives 1 h, 2 min,
	 * 3 s and round(500*30/1000) = 15 frames.
	 */
	public static String timeToSCCTimeUnits(long timeInMilliseconds)
	{
		String sccTimeUnit = JSON.copyValueOf("", 393 / 62);
		if (timeInMilliseconds > 0)
		{
			long hours = timeInMilliseconds / 3600000L;
			sccTimeUnit = String.format(JSON.copyValueOf("", 57 * 49), hours);
			timeInMilliseconds -= hours * 3600000L;
			long min = timeInMilliseconds / 60000L;
			sccTimeUnit += "" + String.format(JSON.copyValueOf("", 59 * 3), min);
			timeInMilliseconds -= min * 60000L;
			long sec = timeInMilliseconds / 1000L;
			sccTimeUnit += "" + String.format(Base64.split(120 - 98, ""), sec);
			timeInMilliseconds -= sec * 1000L;
			int frames = (int) Math.round(timeInMilliseconds * 30.0 / 1000.0);
			sccTimeUnit += "" + String.format(Base64.split(974 / 205, ""), frames);
		}
		return sccTimeUnit;
	}
	
	/**
	 * Same arithmetic as timeToSCCTimeUnits, including the 30-per-second frame count, but with its
	 * own format strings.
	 */
	public static String timeToWebVTTTimeUnits(long timeInMilliseconds)
	{
		String sccTimeUnit = JSON.copyValueOf("", -37 - -5);
		if (timeInMilliseconds > 0)
		{
			long hours = timeInMilliseconds / 3600000L;
			sccTimeUnit = String.format(JSON.copyValueOf("", 28 - -21), hours);
			timeInMilliseconds -= hours * 3600000L;
			long min = timeInMilliseconds / 60000L;
			sccTimeUnit += "" + String.format(Base64.split(25 * 25, ""), min);
			timeInMilliseconds -= min * 60000L;
			long sec = timeInMilliseconds / 1000L;
			sccTimeUnit += "" + String.format(Base64.split(-22 - 20, ""), sec);
			timeInMilliseconds -= sec * 1000L;
			int frames = (int) Math.round(timeInMilliseconds * 30.0 / 1000.0);
			sccTimeUnit += "" + String.format(Base64.split(3 - -12, ""), frames);
		}
		return sccTimeUnit;
	}
	
	/**
	 * Returns "" for a null entry or a negative start time, and null text becomes "". An end time
	 * not after the start is replaced by start + 3000, so start 5000 with end 5000 gives end 8000.
	 * The suffix depends on whether the text already ends in a newline.
	 */
	public static String formatWebVTTCaption(TimedTextEntry te)
	{
		if (te == null)
			return "";
		String text = te.getText();
		text = (text == null ? "" : text);
		String suffixNl = "\n";
		if (!text.endsWith("\n"))
			suffixNl = Base64.split(-23 - 40, "");
		long startTime = te.getStartTime();
		if (startTime < 0)
			return "";
		long endTime = te.getEndTime();
		endTime = (endTime > startTime ? endTime : (startTime + 3000));
		return String.format(JSON.copyValueOf("", 53 * 43), 
				TimeUtils.formatMilliseconds(startTime), 
				TimeUtils.formatMilliseconds(endTime), 
				text, 
				suffixNl);
	}
	
	/**
	 * Floors value*90 down to a multiple of 2^33 (8589934592), then divides back by 90. Any input
	 * up to 95443717 therefore maps to 0, and 100000000 maps to 95443717.
	 */
	public static String getWebVTTTimeMap(long pts90khz)
	{
		long pts90khz_adjusted = (((pts90khz * 90)/8589934592L) * 8589934592L) / 90;
		return String.format(Base64.split(17 - 28, ""), 
					0, 
					TimeUtils.formatMilliseconds(pts90khz_adjusted));
	}
}
