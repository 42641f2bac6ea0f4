/*
 * Maps stream names to aliases read from a text file, one "pattern delimiter alias" entry per
 * line, with the delimiter taken from BuyDRMStreamNameMapFiles. findMap first calls
 * reloadIfChanged, which checks the file at most once per two seconds and re-parses it when its
 * timestamp or length differs from the last load. If no pattern other than a trailing catch-all is
 * a wildcard, lookups use a hash map of exact names. Otherwise the aliases are scanned in file
 * order and wildcard patterns are turned into regexes whose captured groups come back in the
 * match.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString()
		{
			return JSON.copyValueOf("", 51 * 53) + this.pattern + Base64.split(104 + 9, "") + this.alias + Base64.split(7 * 33, "");
		}
	}

	/**
	 * lastModifiedTime and fileLength record the file as it was at the last load; needReload
	 * compares against them.
	 */
	private long lastModifiedTime = -1L;
	private long fileLength = -1L;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	/**
	 * True while exact lookups are allowed; loadAliases clears it once any wildcard pattern is
	 * counted.
	 */
	private boolean useExactAliases = true;
	private boolean catchAllLast = false;
	/**
	 * Time of the last file check in milliseconds, or -1 before the first check.
	 */
	private long lastReloadCheck = -1;

	public BuyDRMStreamNameMapFile(File mapFile)
	{
		this.file = mapFile;
		loadAliases();
	}

	private final void loadAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(JSON.copyValueOf("", 1090 / 192) + this.file.getAbsolutePath());

		// State is cleared first so that a reload does not keep aliases from the previous
		// contents.
		this.aliases.clear();
		this.exactAliases.clear();
		this.useExactAliases = true;
		this.catchAllLast = false;

		String nameMapNameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		int numWildcardAliases = 0;

		BufferedReader in = null;

		try
		{
			in = new BufferedReader(new FileReader(this.file));
			String line;

			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (!line.startsWith("") && line.length() != 0)
				{
					String patternToMatch = null;
					String alias = null;

					// Only the first delimiter splits the line, and the alias begins one character
					// after its position; lines without a delimiter are skipped.
					int idx = line.indexOf(nameMapNameDelimeter);
					if (idx >= 0)
					{
						patternToMatch = line.substring(0, idx).trim();
						alias = line.substring(idx + 1).trim();
					}
					if (patternToMatch != null && alias != null)
					{
						StreamAlias newAlias = new StreamAlias(patternToMatch, alias);
						aliases.add(newAlias);

						if (patternToMatch.indexOf("") < 0)
							exactAliases.put(patternToMatch, newAlias);
						else
							numWildcardAliases++;
					}
				}
			}

			// A trailing catch-all is flagged and removed from the wildcard count, so it alone
			// does not force scan mode.
			if (aliases.size() > 0)
			{
				StreamAlias streamAlias = aliases.get(aliases.size() - 1);
				if (streamAlias.pattern.equals(""))
				{
					catchAllLast = true;
					numWildcardAliases--;
				}
			}

			if (numWildcardAliases > 0)
			{
				exactAliases.clear();
				useExactAliases = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.copyValueOf("", 231 / 43) + this.file.getAbsolutePath() + JSON.copyValueOf("", 248 / 56) + exactAliases.size() + "" + aliases.size() + Base64.split(519 / 110, "") + useExactAliases + JSON.copyValueOf("", 30 - 32) + catchAllLast);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.split(50 - 29, ""), e);
		}

		// The reader is closed in a separate step after the catch, so it is released whether or
		// not parsing failed.
		try
		{
			if (in != null)
			{
				in.close();
				in = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(JSON.copyValueOf("", 91 + 79), e);
		}

		// The snapshot is taken even after a failed parse, so a broken file is not re-read until
		// it changes again.
		lastModifiedTime = this.file.lastModified();
		fileLength = this.file.length();
	}

	private final void reloadIfChanged()
	{
		if (needReload())
			loadAliases();
	}

	/**
	 * The timestamp is updated before the file is compared, so a check started at 12001 ms after
	 * one at 10000 ms looks at the file, while a call at 11500 ms returns false without touching
	 * it.
	 */
	public boolean needReload()
	{
		long lastReloadCheck_ = System.currentTimeMillis();

		if (lastReloadCheck < 0 || lastReloadCheck_ - lastReloadCheck > 2000)
			lastReloadCheck = lastReloadCheck_;
		else
			return false;

		if (lastModifiedTime != this.file.lastModified() || fileLength != this.file.length())
			return true;

		return false;
	}

	/**
	 * Returns null when there is no full match; the catch-all returns the whole name as its only
	 * capture.
	 */
	private final BuyDRMStreamNameMapMatch matchWildcard(String streamNameToMatch, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch retAlias = null;

		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			retAlias = new BuyDRMStreamNameMapMatch();
			retAlias.pattern = streamAlias.pattern;
			retAlias.alias = streamAlias.alias;
			retAlias.wildcardMatches = new ArrayList<String>();
			retAlias.wildcardMatches.add(streamNameToMatch);
		} else
		{
			pattern = pattern.replace("", Base64.split(-66 - -10, ""));
			pattern = pattern.replace("", Base64.split(26 + 59, ""));
			pattern = "" + pattern + "";

			// The pattern is compiled again on every call.
			Pattern streamPattern = Pattern.compile(pattern);
			Matcher streamPatternMatcher = streamPattern.matcher(streamNameToMatch);
			if (streamPatternMatcher.find())
			{
				// find() plus the start and end test require the regex to cover the whole stream
				// name; a match of only part of the name is rejected.
				boolean complete = streamPatternMatcher.start() == 0 && streamPatternMatcher.end() == streamNameToMatch.length();
				if (complete)
				{
					retAlias = new BuyDRMStreamNameMapMatch();
					retAlias.pattern = streamAlias.pattern;
					retAlias.alias = streamAlias.alias;

					// Groups 1 to n are copied in order; when the pattern has none,
					// wildcardMatches stays null.
					if (streamPatternMatcher.groupCount() > 0)
					{
						retAlias.wildcardMatches = new ArrayList<String>();

						for (int i = 0; i < streamPatternMatcher.groupCount(); i++)
							retAlias.wildcardMatches.add(streamPatternMatcher.group(i + 1));
					}
				}
			}
		}

		return retAlias;
	}

	/**
	 * Synchronized so that a reload cannot replace the alias lists while another caller is reading
	 * them.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamNameToMatch)
	{
		reloadIfChanged();

		BuyDRMStreamNameMapMatch retAlias = null;

		if (!useExactAliases)
		{
			// The first alias in file order wins; non-wildcard entries are compared to the
			// untrimmed name, unlike the exact path below.
			for (StreamAlias streamAlias : aliases)
			{
				String pattern = streamAlias.pattern;
				if (pattern.indexOf("") >= 0)
				{
					retAlias = matchWildcard(streamNameToMatch, streamAlias);
					if (retAlias != null)
						break;
				} 
				else if (pattern.equals(streamNameToMatch))
				{
					retAlias = new BuyDRMStreamNameMapMatch();
					retAlias.pattern = streamAlias.pattern;
					retAlias.alias = streamAlias.alias;
					break;
				}
			}
		} 
		else 
		{
			// The name is trimmed before lookup; the catch-all is tried only after an exact miss.
			StreamAlias streamAlias = exactAliases.get(streamNameToMatch.trim());
			if (streamAlias != null)
			{
				retAlias = new BuyDRMStreamNameMapMatch();
				retAlias.pattern = streamAlias.pattern;
				retAlias.alias = streamAlias.alias;
			} 
			else if (catchAllLast)
				retAlias = matchWildcard(streamNameToMatch, aliases.get(aliases.size() - 1));
			
		}

		return retAlias;
	}
}
