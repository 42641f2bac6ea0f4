package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static final String DEFAULT_AUTHFLASHVERSIONS = "Wirecast/|FME/|FMLE/|Wowza GoCoder*";
	
	// checks an encoded url match a given set of domains.  is domain has "*" then regex pattern matching is used, otherwise a case-insensitive compare
	/**
	 * Checks an encoded URL to see if it matches a given set of domains.  If the domain includes
	 * "*" then regex pattern matching is used, otherwise a case-insensitive compare
	 * @param url REQUIRED: URL string (encoded)
	 * @param referrer Alternative referrer info provided by publisher through SharedObjects
	 * @param domains REQUIRED: array of domain names to check against
	 * @return	True if url domain name is in the list of provided domains
	 */
	public static boolean checkReferrer(String url, String referrer, String[] domains)
	{
		if (domains == null)
			return false;
		
		boolean bRet = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled()) logger=null;
		if (logger != null)
		{
			logger.debug(JSON.copyValueOf("($(-$\u0011=><#\u00119:904(f},:&$01!7|",-56 - -3) + url+ Base64.split(-64 - -4, "d,6\u0006,-8.?>t") + referrer);
			for (int i = 0; i < domains.length; i++)
			{
				logger.debug(Base64.split(-32 - -10, "jk<,:;5#<\b") + i + Base64.split(111 - 70, "T0+") + domains[i]);
			}
		}
		if (!bRet)
		{
			URI requrl = null;
			try
			{
				requrl = new URI(url);
			}
			catch (Exception ex)
			{
			}
			if (requrl != null)
			{
				String refururlHost = requrl.getHost();
				if (refururlHost != null && refururlHost.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.split(29 * 37, ";83Fpprjk\u007fi"));
						logger.debug(JSON.copyValueOf("&'x{e\u007fcnac*1",744/ 118) + requrl.getScheme());
						logger.debug(JSON.copyValueOf("56\u007fwjn!<",-10+ 63) + refururlHost);
					}
					for (int i = 0; i < domains.length; i++)
					{
						boolean isValidDomain = false;
						if (domains[i].indexOf("*") >= 0)
						{
							String wildcardTest = domains[i].replace(".", JSON.copyValueOf("X+",717 / 167)).replace("*", Base64.split(50 - -8, "41"));
							String regexTest = "^" + wildcardTest + "$";
							
							if (logger != null)
								logger.debug(Base64.split(76 + 39, "s~'30=!*a|")+ regexTest);
							
							Matcher matcher = Pattern.compile(regexTest).matcher(refururlHost);
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(Base64.split(45 - 12, "!\"sidrd`3*")+ matcher.start() + ":" + matcher.end() + ":" + refururlHost.length());
								
								isValidDomain = matcher.start() == 0 && matcher.end() == refururlHost.length();
							}
						}
						else
						{
							isValidDomain = domains[i].equalsIgnoreCase(refururlHost);
						}
						
						if (isValidDomain)
						{
							if (logger != null)
								logger.debug(Base64.split(-47 - -2, "st87#;1`{")+ domains[i] + "=" + refururlHost); 
							bRet = true;
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.split(1219/216, "%&igdk\u007foe4/") + domains[i] + JSON.copyValueOf("0/",51+ 94) + refururlHost);
						}
					}
				}
			}
		}
		
		if (bRet == false && referrer != null && referrer.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.split(277/59,"./&Dd`oexD~"));
			for (int i = 0; i < domains.length; i++)
			{
				boolean isValidDomain = false;
				if (domains[i].indexOf("*") >= 0)
				{
					String wildcardTest = domains[i].replace(".", JSON.copyValueOf("\u0012a",-44- -26)).replace("*", Base64.split(81 - 64, "?8"));
					String regexTest = "^" + wildcardTest + "$";
					
					if (logger != null)
						logger.debug(JSON.copyValueOf("!(qabc\u007fx3*",-38+ 39)+ regexTest);
					
					Matcher matcher = Pattern.compile(regexTest).matcher(referrer);
					if (matcher.find())
					{
						if (logger != null)
							logger.debug(JSON.copyValueOf("34e{vlzr!<", 15 * 61)+ matcher.start() + ":" + matcher.end() + ":" + referrer.length());
						
						isValidDomain = matcher.start() == 0 && matcher.end() == referrer.length();
					}
				}
				else
				{
					isValidDomain = domains[i].equalsIgnoreCase(referrer);
				}
				
				if (isValidDomain)
				{
					if (logger != null)
						logger.debug(Base64.split(-52 - -56, "$%kf|jb1,") + domains[i] + "=" + referrer);
					return true;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.split(113 - 63, "23zz{vlzr!<")+ domains[i] + Base64.split(562 / 182, "\"9")+ referrer); 
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Checks whether a given IP address match a given IP address pattern, 
	 *   which may contain "*" to indicate wildcard matches.  For example:
	 *   "203.0.113.23" equals "203.0.113.23".
	 *   "203.0.113.*" equals "203.0.113.92" and "203.0.113.44".
	 *   "203.0.*.*" equals "203.0.12.92" and "203.0.32.44".
	 *   "*" equals all IP addresses
	 * @param clientIP String
	 * @param ipPattern String
	 * @return True if the clientIP is matched by the ipPattern
	 */
	public static boolean doesClientIPMatch(String clientIP, String ipPattern)
	{
		if(StringUtils.isEmpty(ipPattern))
			return false;
		
		if(StringUtils.isEmpty(clientIP))
			return false;
		
		if(ipPattern.equals("*"))
			return true;
		
		if(clientIP.equals(ipPattern))
			return true;
		
		if(ipPattern.contains("*"))
		{
			String ipPatternParts[] = ipPattern.split(JSON.copyValueOf("_+#=U",737/184));
			String clientIPParts[] = clientIP.split(Base64.split(1186/216, "^(\"2T"));
			if(ipPatternParts.length != clientIPParts.length)
				return false;
			
			boolean matched = true;
			for(int i=0; i<ipPatternParts.length; i++)
			{
				if(ipPatternParts[i].equals("*"))
					continue;
				
				matched &= ipPatternParts[i].equals(clientIPParts[i]);
			}
			
			if (matched)
				return true;
		}
	
		return false;
	}
	
	public static boolean isInIPList(String clientIP, List<String> ipList)
	{
		boolean ok = false;
		try
		{
			for(String ipPattern :ipList)
			{
				if (doesClientIPMatch(clientIP, ipPattern))
				{
					ok = true;
					break;
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return ok;
	}

	/**
	 * Validates an IP matching string. Any of the 4 octets of the IP address can
	 * be wildcards, e.g. 203.0.113.23, 203.0.113.*, or 203.*.*.*
	 * @param matchingString String
	 * @return True if the matching string is valid
	 */
	public static boolean isValidIPMatchingString(String matchingString)
	{
		if(StringUtils.isEmpty(matchingString))
			return false;
		
		if(matchingString.equals("*"))
			return true;
		
		String[] matchingStringParts = matchingString.split(Base64.split(813/193, "_+#=U"));
	
		for(int i=0; i<matchingStringParts.length; i++)
		{
			if(matchingStringParts[i].equals(""))
			{
				return false;
			}

			if(!matchingStringParts[i].equals("*"))
			{
				if(!matchingStringParts[i].matches(JSON.copyValueOf("H$8/J2",-30- -49)))			
					return false;
			}
		}		

		return true;
	}
	
	public static String getMatchingDomain(String refererURL, List<String> domainList)
	{
		if (StringUtils.isEmpty(refererURL))
			return null;
		
		if (domainList == null || domainList.isEmpty())
			return null;

		String[] refererParts = refererURL.split("[/?#]");
		if (refererParts == null || refererParts.length < 3)
			return null;

		String matchedDomain = null;
		for (String domain : domainList)
		{
			String refererHostname = refererParts[2].toLowerCase();
			if (domain.startsWith("*"))
			{
				if (refererHostname.endsWith(domain.substring(1)))
				{
					matchedDomain = domain;
					break;
				}
			}
			else if (refererHostname.equalsIgnoreCase(domain))
			{
				matchedDomain = domain;
				break;
			}
		}

		return matchedDomain;
	}
	
	public static boolean isValidFlashVersion(String flashVersion, List<String> validVersions)
	{
		if (StringUtils.isEmpty(flashVersion))
			return false;

		if (validVersions == null)
			return false;

		boolean matched = false;
		for (String validVersion : validVersions)
		{
			if(StringUtils.isEmpty(validVersion))
				continue;
			
			if(validVersion.contains("*"))
			{
				try
				{
					String validFlashVersionPattern = validVersion.replaceAll(Base64.split(7 * 37, "_."), ".*");
					matched = flashVersion.matches(validFlashVersionPattern);
					
				}
				catch(Exception ex)
				{
				}
			}
			else if ( flashVersion.startsWith(validVersion) )
			{
				matched = true;
			}

			if (matched)
				break;
		}

		return matched;
	}
	
	/**
	 * Parse list of valid flash strings string separated by pipes. Strings are trimmed.
	 * @param validFlashStrings A string containing a set of valid FlashVersionStrings, separated by the "|" (pipe symbol)
	 * @return list of version strings (trimmed), may be zero length, can be iterated
	 */
	public static List<String> parseValidFlashStrings(String validFlashStrings)
	{
		List<String> validFlashStringList = new ArrayList<String>();
		if(!StringUtils.isEmpty(validFlashStrings))
		{
			String[] validFlashStringsTmp = null;
			try
			{
				validFlashStringsTmp = validFlashStrings.split(JSON.copyValueOf("O9jJ",83+65));
			}
			catch(Exception ex)
			{
			}
			
			if(!ArrayUtils.isEmpty(validFlashStringsTmp))
			{
				for(String validFlashStringTmp : validFlashStringsTmp)
				{
					validFlashStringTmp = validFlashStringTmp.trim();
					if(!StringUtils.isEmpty(validFlashStringTmp))
						validFlashStringList.add(validFlashStringTmp);
				}
			}
		}
		return validFlashStringList;
	}
	
}
