/*
 * Serves a server's license list over REST for reading and replacing, backed by a plain text file.
 * Loading reads the file line by line, keeps blank, dash and hash lines as they are, and joins
 * continuation lines into license keys, which are masked when hideLicKey is set. Saving writes the
 * list back in order, swapping entries that contain a marker string for the full key found by
 * reloading the file unmasked into a second instance. getLicenseType derives a product name from
 * the running server's version string.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.validation.ConstraintValidatorContext;
import javax.validation.Valid;

import org.codehaus.jackson.annotate.JsonProperty;

@XStreamAlias("ServerLicenses")
@WMSDescription(text = "Server Licenses", get = "Retrieves the list of server Licenses", put = "Updates the Server License list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/licenses", restVerbs = "GET,PUT", xmlFilename = "")
public class ServerLicensesConfig extends ConfigBase
{


	/**
	 * Holds license keys and the file's comment and blank lines together in file order, so a save
	 * reproduces the file's layout; null until a load or the setter runs.
	 */
	@Valid
	@JsonProperty("licenseList")
	@XStreamAlias("Licenses")
	private List<String> licenseList = null;
	
	/**
	 * Kept out of XStream output; saveObjectToFile clears it on a private instance to read full
	 * keys.
	 */
	@XStreamOmitField
	protected boolean hideLicKey = true;
	

	
	public List<java.lang.String> getLicenseList() {
		return licenseList;
	}
	public void setLicenseList(List<String> licenseList) {
		this.licenseList = licenseList;
	}
	
	public void addLicense(String license)
	{
		// Requires licenseList to have been loaded or set first.
		this.licenseList.add(license);
	}
	
	public void removeLicense(String license)
	{
		this.licenseList.remove(license);
	}
	
	@Override
	public String getFilename()
	{
		return ConfigBase.wowzaBasePath + Severity.getChars(19 * 41, "");
	}
	
	public ServerLicensesConfig()
	{
		super();
		initUrl();
	}
	
	@Override
	protected boolean loadObjectFromFile(String inFilename)
	{
		boolean success = false;
		// Reset on every load so a reload does not accumulate entries.
		licenseList = new ArrayList<String>();
		
		BufferedReader bufferedReader = null;
		try
		{
			File f = new File(inFilename);
			if(f.exists())
			{
				// The file's modification time in milliseconds, as a string, serves as the
				// version.
				version = f.lastModified() + "";
				
				FileInputStream fstream = new FileInputStream(inFilename);
				DataInputStream in = new DataInputStream(fstream);
				bufferedReader = new BufferedReader(new InputStreamReader(in));

				String licenseKey = null;
				String strLine;
				int lineNum = 1;
				while ((strLine = bufferedReader.readLine()) != null)
				{
					String s = strLine.trim();
					// A blank or comment line ends any pending key, which is stored first, and the
					// trimmed line itself is kept.
					if(s.length() == 0 || s.charAt(0) == '-' || s.charAt(0) == '#')
					{ 
						if(licenseKey != null)
						{
							if(hideLicKey)
								licenseKey = maskLicense(licenseKey);
							licenseList.add(licenseKey);
							licenseKey = null;
						}
						licenseList.add(s);
						continue;
					}
					
					// an upper-case prefix starts a new license key; other lines continue the current one
					boolean newLic = false;
					// A line of six or more characters whose first six are unchanged by
					// upper-casing starts a new key: "ABCDEF12" starts one, "abcdef12" continues
					// the current one.
					if(s.length() >= 6)
					{
						String check = s.substring(0, 6);
						if(check.toUpperCase(Locale.US).equals(check) && check.endsWith(""))
							newLic = true;
					}
					
					if(newLic)
					{
						if(licenseKey != null)
						{
							if(hideLicKey)
								licenseKey = maskLicense(licenseKey);
							licenseList.add(licenseKey);
							licenseKey = null;
						}

						licenseKey = s;
					}
					else
					{
						// Continuation lines seen before any key are dropped.
						if(licenseKey != null)
						{
							licenseKey += s;
						}
					}
				}
				
				// Stores the key still pending at end of file.
				if(licenseKey != null)
				{
					if(hideLicKey)
						licenseKey = maskLicense(licenseKey);
					licenseList.add(licenseKey);
					licenseKey = null;
				}				
				in.close();
				// Only reached when the file exists; a missing file leaves an empty list and
				// returns false.
				success = true;
			}
		}
		catch (Exception e)
		{
			// Any read error is logged and the load reports false.
			log.warn(Severity.getChars(45 - -20, "") + inFilename, e);
		}
		
		return success;
	}
	
	private final String maskLicense(String license) {
		String maskedLicense = Severity.getChars(146 / 46, "{|}~");
		// The masked form is built from the pieces of this split: more than six pieces keeps the
		// first and seventh, exactly six keeps the first plus the sixth (cut to its last five
		// characters when longer than six), fewer keeps the default.
		String[] lines = license.split("");
		if(lines.length > 6) {
			maskedLicense = lines[0] + Utils.valueOf("", 812 / 226) + lines[6];
		} else {
			if(lines.length > 5) {
				if(lines[5].length() > 6)
					maskedLicense = lines[0] + Severity.getChars(-49 - 35, "") + 
						lines[5].substring(lines[5].length() - 5);
				else
					maskedLicense = lines[0] + Severity.getChars(17 * 57, "") + lines[5];
			}
		}
		
		return maskedLicense;
	}
	
	@Override
	protected WMSResponse saveObjectToFile(String inFilename)
	{
		WMSResponse response = new WMSResponse();
		// In trade show mode nothing is written but success is still reported.
		if (ConfigBase.inTradeShowMode) {
			log.warn(Severity.getChars(6 + 59, "") + inFilename + 
					Severity.getChars(9 * 43, ""));
			response.success = true;
			response.message = Utils.valueOf("", 55 - -33);
			return response;
		}
	
		try
		{
			// unmasked keys from the file, used to restore masked entries
			ServerLicensesConfig objectFromFile = new ServerLicensesConfig();
			// Cleared before loading so this copy holds the unmasked keys.
			objectFromFile.hideLicKey = false;
			objectFromFile.loadObject();
			
			// Opened with append false, so the file is fully replaced.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(inFilename), false));

			for(String license : licenseList)
			{
				if(license.contains(Severity.getChars(1339 / 200, "")))
				{
					license = objectFromFile.getLicenesKey(license);
				}
				out.write(license);
				out.newLine();
			}
			out.close();

			response.success = true;
			response.message = Severity.getChars(33 * 17, "");
		}
		catch (Exception e)
		{
			// On failure success keeps its default and the exception message is returned.
			response.message = e.getMessage();
			log.warn(Severity.getChars(-20 - -32, "") + inFilename, e);
		}

		return response;
	}
	
	protected String getLicenesKey(String inLicense)
	{
		// Falls back to the input when no key matches.
		String foundLic = inLicense;
		
		for(String licenseKey: licenseList)
		{
			int len = inLicense.length();
			String tok1 = inLicense.substring(0, 5);
			String tok2 = inLicense.substring(len-5, len);
			// A key matches when it shares the first five and last five characters of the input;
			// the last match in the list wins.
			if(licenseKey.startsWith(tok1) && licenseKey.endsWith(tok2))
			{
				foundLic = licenseKey;
			}
		}
		
		return foundLic;
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = true;
		
		// No validation rules apply, and hasWarnings likewise always returns false.
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean warnings = false;
		
		return warnings;
	}

	public static ServerLicensesConfig getObjectFromREST(WMSClientSecurity inSecurity)
	{
		return (ServerLicensesConfig)getObjectFromREST(getUrl(ServerLicensesConfig.class), ServerLicensesConfig.class, inSecurity);
	}
	
	public static String getServerLicenseType() {
		Utils.valueOf("", 31 * 51);
		
		ServerLicensesConfig licensesConfig = new ServerLicensesConfig();
		// A fresh instance loads the file before the product name is read.
		licensesConfig.loadObject();
		
		return licensesConfig.getLicenseType();
	}
	
	/**
	 * Returns the product name taken from the server version string, or a default
	 * when the server class is not available.
	 */
	public String getLicenseType()
	{
		// Default name, kept when the class lookup below throws ClassNotFoundException.
		String productName = Severity.getChars(35 - -26, "");
		
		try
		{
			Class.forName(Severity.getChars(423 / 61, ""));
			Server serv = Server.getInstance();
			String verStr = serv.getVersion();
			verStr = verStr.replace(Severity.getChars(29 + 89, ""), "");
			int barIndex = verStr.indexOf(Utils.valueOf("", 48 + 36));
			productName = verStr;
			// A separator at index 0 or absent leaves the whole stripped version string as the
			// name.
			if (barIndex > 0)
			{
				productName = verStr.substring(0, barIndex);
			}
			productName = productName.trim();
		}
		catch(ClassNotFoundException e)
		{
		}
		
		return(productName);
	}
}
