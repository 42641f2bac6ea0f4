/*
 * Reads the publisher file under wowzaBasePath into a static cache that is shared by every
 * instance and by PublisherConfig, and serves that cache as the REST publisher list.
 * loadPublishPassword refills the cache when it is first needed and whenever the file's
 * modification time changes; getPublisher searches it by name. addPublisher appends a line, while
 * updatePublisher and removePublisher read every line, rebuild the list in memory and overwrite
 * the whole file. POST requests on the list are passed to a new PublisherConfig, whose status and
 * error become this response.
 */
package com.lanteza.wms.rest.server.publishers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publishers")
@WMSDescription(text = "Server Publishers", 
				get = "Retrieves the list of server Publishers", 
				post = "Adds a new Publisher to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/publishers", restVerbs = "GET,POST", xmlFilename = "")
public class PublishersConfig extends ConfigBase
{
	
	@JsonProperty("publishers")
	@XStreamImplicit(itemFieldName = "Publisher")
	public List<PublisherConfig> publishers = new ArrayList<PublisherConfig>();

	@XStreamOmitField
	public static List<PublisherConfig> staticPublishers = null;
	
	@XStreamOmitField
	protected static long	staticVersion;

	
	public List<PublisherConfig> getPublishers()
	{
		return publishers;
	}

	public void setPublishers(List<PublisherConfig> publishers)
	{
		this.publishers = publishers;
	}
	
	@Override
	public boolean loadObject()
	{
		// The refresh must come first, so that staticPublishers is non-null and current before it
		// is copied.
		loadPublishPassword();
		
		publishers.clear();
		// addAll copies references, so these entries are the same objects held in the cache.
		publishers.addAll(staticPublishers);
		return true;
	}

	private static String getFilePath()
	{
		return wowzaBasePath + Severity.getChars(421/94,"");
	}

	public static boolean loadPublishPassword()
	{
		boolean rc = true;
		boolean reload = false;
		String filePath = getFilePath();
		// The first call always reloads without recording the file time, so staticVersion stays 0;
		// the next call that finds the file sees a different time and reads it once more.
		if (staticPublishers == null)
		{
			staticPublishers = new ArrayList<PublisherConfig>();
			reload = true;
		}
		else if (filePath!=null && !filePath.isEmpty())
		{
			// A missing file or an empty path leaves the cached list as it is.
			File f = new File(filePath);
			if (f.exists())
			{
				long currentVersion = staticVersion;
				staticVersion = f.lastModified();
				if (staticVersion!=currentVersion)
				{
					reload = true;
				}
			}
		}

		if (reload)
		{
			// Because the list is cleared before reading, a failed read leaves it empty or holding
			// only the lines read so far, while rc stays true.
			staticPublishers.clear();
			try
			{
				FileInputStream fstream = new FileInputStream(filePath);
				// Get the object of DataInputStream
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				// Read File Line By Line
				while ((strLine = br.readLine()) != null)
				{
					if (strLine.startsWith(""))
					{
						continue;
					}

					String[] tkns = strLine.split(Utils.valueOf("",23*47));
					// Lines with fewer than two tokens are dropped; the first token becomes the
					// name, the second the private password, and any further tokens are ignored.
					if (tkns.length>=2)
					{
						String curName = tkns[0];
						PublisherConfig curPublisher = new PublisherConfig();
						curPublisher.setName(curName);
						curPublisher.setPrivatePassword(tkns[1]);
						staticPublishers.add(curPublisher);
					}
				}
				// Close the input stream
				fstream.close();
				rc = true;
			}
			catch (FileNotFoundException e)
			{
				log.warn(Utils.valueOf("",38-10) + filePath, e);
			}
			catch (IOException e)
			{
				log.warn(Severity.getChars(45*35,"") + filePath, e);
			}
		}
		return rc;
	}
	
	public static WMSResponse removePublisher(String publisherName)
	{
		WMSResponse r = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("",53*21));
			r.success = true;
			r.message = Utils.valueOf("",364/121);
			return r;
		}
		
		try
		{
			FileInputStream fstream = new FileInputStream(getFilePath());
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Read File Line By Line
			List<String> updatedLines = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				boolean addLine = true;
				if (!strLine.startsWith(""))
				{
					String[] tkns = strLine.split(Severity.getChars(-57-28,""));
					if (tkns.length>=2)
					{
						if (tkns[0].equals(publisherName))
						{
							addLine = false;
						}
					}
				}
				
				if (addLine)
				{
					updatedLines.add(strLine);
				}
			}
			// Close the input stream
			fstream.close();
           
            // append=false empties the file, which is then rebuilt only from updatedLines.
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			
			// Separators go only between lines, so three kept lines give two line breaks and the
			// file ends without one, matching addPublisher, which writes its line break before its
			// entry.
			boolean isFirstLine = true;
			for(String curLine:updatedLines)
			{
				if (!isFirstLine)
				{
	            	out.newLine();
				}
            	out.write(curLine);
            	isFirstLine = false;
			}
            
            out.close();

            r.success = true;
			r.message = Severity.getChars(885/167,"");
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, returns the exception's message without
			// setting success here.
			r.message = e.getMessage();
			log.warn(Severity.getChars(61*7,""), e);
		}
		
		return r;
	}
	
	public static WMSResponse updatePublisher(PublisherConfig updatedPublisher)
	{
		WMSResponse r = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Utils.valueOf("",-8-(-52)));
			r.success = true;
			r.message = Utils.valueOf("",82-62);
			return r;
		}
		
		// A carriage return or line feed written into the file would start a new line and load as
		// an extra entry; null values pass this check.
		if (!isSingleLine(updatedPublisher.getName()) || !isSingleLine(updatedPublisher.getPassword()))
		{
			r.message = "Publisher name and password must not contain line breaks";
			return r;
		}
		
		try
		{
			FileInputStream fstream = new FileInputStream(getFilePath());
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			// Read File Line By Line
			List<String> updatedLines = new ArrayList<String>();
			while ((strLine = br.readLine()) != null)
			{
				if (!strLine.startsWith(""))
				{
					String[] tkns = strLine.split(Severity.getChars(53*9,""));
					if (tkns.length>=2)
					{
						if (tkns[0].equals(updatedPublisher.getName()))
						{
							// change the line
							strLine = updatedPublisher.getName() + " " + updatedPublisher.getPassword();
						}
					}
				}
				// Every line read is carried into updatedLines in its original order, whether
				// replaced or not.
				updatedLines.add(strLine);
			}
			// Close the input stream
			fstream.close();
           
            // As in removePublisher, the file is truncated and fully rewritten from the collected
            // lines.
            BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilePath()), false));
			
			boolean isFirstLine = true;
			for(String curLine:updatedLines)
			{
				if (!isFirstLine)
				{
	            	out.newLine();
				}
            	out.write(curLine);
            	isFirstLine = false;
			}
            
            out.close();

            r.success = true;
			r.message = Utils.valueOf("",3*13);
		}
		catch (Exception e)
		{
			r.message = e.getMessage();
			log.warn(Utils.valueOf("",1041/201), e);
		}
		return r;
	}
	
	public static WMSResponse addPublisher(PublisherConfig newPublisher)
	{
		WMSResponse r = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn(Severity.getChars(30-(-49),""));
			r.success = true;
			r.message = Utils.valueOf("",1213/221);
			return r;
		}
		
		// The check is on privatePassword, the value actually written, which
		// PublisherConfig.saveNewObject copies from password beforehand.
		if (!isSingleLine(newPublisher.name) || !isSingleLine(newPublisher.privatePassword))
		{
			r.message = "Publisher name and password must not contain line breaks";
			return r;
		}
		
		try
		{
			// append=true keeps the existing entries; the line break comes first because rewritten
			// files end without one, so on an empty file the first line stays blank and is later
			// dropped as having too few tokens.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(getFilePath()), true));
            out.newLine();
            // A null name or password is written as the text null.
            out.write(newPublisher.name + " " + newPublisher.privatePassword);
            out.close();
            r.success = true;
		}
		catch (IOException e)
		{
			r.message = e.getMessage();
			log.warn(Utils.valueOf("",61*33), e);
		}
		
		return r;
	}
	
	private static boolean isSingleLine(String value)
	{
		// True for null, or for text containing neither '\n' nor '\r'; for example "a\nb" fails.
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
	
	public static PublisherConfig getPublisher(String publisherName)
	{
		PublisherConfig publisher = null;
		// Reloads first so that edits made on disk are seen, then returns the first exact,
		// case-sensitive match, or null if none.
		loadPublishPassword();
		
		for(PublisherConfig curPublisher:staticPublishers)
		{
			if (curPublisher.getName().equals(publisherName))
			{
				publisher = curPublisher;
				break;
			}
		}
		return publisher;
	}

	@Override
	public Representation post(Representation inputRep)
	{
		PublisherConfig newPublisher = new PublisherConfig();
		// Hands the request body to a fresh PublisherConfig, then copies its status onto this
		// resource so the client sees the outcome of the create.
		Representation rep = newPublisher.post(inputRep, getRequest());
		this.setStatus(newPublisher.getStatus());
		if (newPublisher.currentException!=null)
		{
			// On an error, the response body is replaced with that exception's XML.
			this.getResponse().setEntity(newPublisher.currentException.getXML(), MediaType.APPLICATION_XML);
		}

		return rep;
	}
	
	public static PublishersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// Uses this class's own REST location, which carries no publisher name.
		String localUrl = getUrl(PublishersConfig.class);
		PublishersConfig config = (PublishersConfig)getObjectFromREST(localUrl, PublishersConfig.class, clientSecurity);
		return config;
	}
}
